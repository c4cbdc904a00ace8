/*
 * Drop-down selection field: it is read from a stream, draws a bevelled box with an arrow button
 * and the selected option, and on a tap opens a list dialog built from it. setSelectedIndex stores
 * a new choice, marks the field dirty and, when submitMode is 1, submits the scene at once under
 * id -2. The static activeChoice marks the field being submitted, so other fields sharing its uid
 * report clean and write nothing during that submission.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import evdenix.DialogController;
import evdenix.GraphicsWrapper;
import evdenix.EvdeNix;
import evdenix.ViewUtils;

final public class ChoiceField
    extends PageRegion
    implements Clickable, StateListener
{
  private int uid;
  public short selectedIndex;
  private String[] options;
  private boolean dirty;
  private byte submitMode;

  /**
   * Set only for the duration of an immediate submit in setSelectedIndex.
   */
  private static ChoiceField activeChoice = null;

  public ChoiceField(Scene scene) {
    // 1056 is 1024 | 32; bit 5 (32) tells BaseForm.disposeItems to remove this listener from the
    // scene.
    setFlags(1056);
    scene.addListener(this);
  }

  public ChoiceField(Scene scene, int uid, int x, int y, int width, int height, String[] options) {
    setFlags(1056);
    scene.addListener(this);
    this.uid = uid;
    setX(x);setY(y);setWidth(width);setHeight(height);
    this.options = options;
  }

  public final void draw(GraphicsWrapper g) {
    int x = getX(),y = getY(),w = getWidth(),h = getHeight();
    g.setColor(0xFF8080BB);
    g.fillRect(x,y,w,h);
    g.setColor(0xFFB0B0E0);
    g.drawLine(x + 1,y + 1,x + w - 1,y + 1);
    g.drawLine(x + 1,y + 1,x + 1,y + h - 1);
    g.setColor(0xFFF0F0FF);
    g.drawRect(x + 2,y + 2, w-4, h-4);
    h = h - 2;
    y = y + 2;
    
    int bx;
    // Square button sized from the inner height: a 24-pixel field gives h = 22 and a 20-pixel
    // button at x + w - 21.
    int bw = (h-2); //width and height
    bx = (x + w - bw) - 1;
    ViewUtils.drawPanel(g,bx, y + 1, bw, bw, 1);

    // drop-down arrow
    g.setColor(0x8080DD);
    g.fillTriangle(bx + 3, y + 1 + bw / 2 - 3, bx + (bw/2), y +1 + (bw/2) + 3, bx+bw - 3,y + 1 + (bw/2) - 3);

    g.setColor(0);
    g.setFont(AppController.getInstance().getFont(0));

    // Centres the text vertically: a 22-pixel inner height and a 16-pixel font give ty = y + 3.
    int ty = y + ((h - AppController.getInstance().getFont(0).getHeight()) / 2);

    if (g.getScale() > 1) {
      ViewUtils.drawText(options[selectedIndex], (short) x, (short) ty, g);
    } else {
      g.drawString(options[selectedIndex], x + 4, ty, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Stream layout: an ignored int, uid, then x, y, width and height as shorts, an option count,
   * that many UTF strings, the selected index as a short and submitMode as a byte. draw indexes
   * options with selectedIndex, so it must lie within the option count.
   */
  public final void readFrom(DataInputStream in) throws IOException {
    in.readInt(); // skipped
    uid = in.readInt();
    setX(in.readShort());
    setY(in.readShort());
    setWidth(in.readShort());
    setHeight(in.readShort());
    short len = in.readShort();
    if (len < 0) {
      throw new IOException("invalid option count");
    }
    options = new String[len];
    for (int i = 0; i < len; ++i) {
      options[i] = in.readUTF();
    }

    selectedIndex = in.readShort();
    submitMode = in.readByte();

    // A submitMode of 1 means the field counts as dirty from the moment it loads and submits whenever
    // the selection changes.
    if (submitMode == 1) {
      dirty = true;
    }
  }

  public final String[] getOptions() {
    return options;
  }
  public final void setSelectedIndex(int toSet) {
    // Setting the current index again does nothing: no repaint, no dirty flag and no submit.
    if (toSet != selectedIndex) {
      selectedIndex = (short) toSet;
      AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(),getHeight());
      dirty = true;
      if (submitMode == 1) {
        // activeChoice is set around the send so that other fields with this uid are left out of
        // the request, then cleared.
        activeChoice = this;
        SyncClient sync = new SyncClient();
        sync.sendItem(-2, EvdeNix.instance().m_pageView.scene);
        activeChoice = null;
      }
    }
  }

  /* interface Clickable */

  public final boolean hitTest(int x, int y) {
    if (ViewUtils.pointInRect(getX(), getY(), getWidth(), getHeight(), x, y)) {
      Display.getDisplay(EvdeNix.instance()).setCurrent(DialogController.getInstance().createList(this));
      return true;
    } else {
      return false;
    }
  }

  public final boolean focusGained() {
    ViewUtils.invalidateArea(this);
    return false;
  }

  public final boolean focusLost() {
    ViewUtils.invalidateArea(this);
    return false;
  }

  public final int getUid() {
    return uid;
  }

  public final void writeTo(DataOutputStream out) throws IOException {
    // A clean field writes nothing; a dirty one writes its uid and the index as decimal text, e.g.
    // index 2 as "2".
    if (!dirty) {
      return;
    }
    // while another field with the same id is being submitted, skip this one
    if ((activeChoice != null) && (activeChoice != this)) {
      if (activeChoice.uid == uid) {
        return;
      }
    }
    out.writeInt(uid);
    out.writeUTF(new Integer(selectedIndex).toString());
  }

  public final boolean isDirty() {
    // Mirrors the check in writeTo, so a same-uid twin of the submitting field looks clean.
    if ((activeChoice != null) && (activeChoice != this)) {
      if (activeChoice.uid == uid) {
        return false;
      }
    }
    return dirty;
  }

}
