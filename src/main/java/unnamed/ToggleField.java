/*
 * Input control whose look and tap behaviour depend on kind: text fields (0, 2, 13), a masked
 * field (1), a checkbox (3), a radio button (4) and panel-drawn kinds (5, 6, 7, 14). Text kinds
 * scroll the page toward the field and open a text box dialog; the checkbox flips its value
 * between "0" and "1", and a radio button sets "1" and clears the rest of its group. Kinds 5, 7
 * and 8 submit the scene at once under their uid, and kind 14 calls its listener.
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

final public class ToggleField
    extends PageRegion
    implements Clickable, StateListener
{
  private int uid;
  private byte kind;
  private String value;
  private String prefix;
  private boolean dirty;
  private Scene container;
  private Listener listener = null;

  ToggleField() {
    super();
    // 96 is 64 | 32: bit 6 (64) identifies a ToggleField in the radio-group loop, and bit 5 marks
    // it for listener removal in BaseForm.disposeItems.
    setFlags(96);
  }

  public ToggleField(Scene container) {
    container.addListener(this);
    setFlags(96);
    this.container = container;
  }

  public ToggleField(Scene container, int x, int y, int width, int height, byte kind, String value, String prefix) {
    container.addListener(this);
    this.container = container;
    setX(x);setY(y);setWidth(width);setHeight(height);
    setFlags(96);
    this.kind = kind;
    this.value = value;
    this.prefix = prefix;

    // A random uid; readFrom replaces it with the value from the stream.
    this.uid = ViewUtils.randomInt();
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  public final void draw(GraphicsWrapper g) {
    int x;
    int y;
    int w;
    int h;
    switch (kind) {
    case 0:
    case 2:
    case 13:
      paintField(g, false);
      break;
    case 1:
      // masked input
      paintField(g, true);
      break;

    case 3:
      // checkbox
      x = getX(); y = getY(); w = getWidth(); h = getHeight();
      g.setColor(0x8080FF);
      g.fillRect(x, y, w, h);
      g.setColor(0x404080);
      g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
      g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + 1);
      g.setColor(0xF0F0FF);
      g.drawRect(x + 2, y + 2, w - 4, h - 4);
      // The value must be non-empty for checkbox and radio kinds, since its first character
      // decides the checked mark.
      if (value.charAt(0) == '1') {
        g.setColor(0x444488);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
      }
      break;
    case 4:
      // radio button
      x = getX(); y = getY(); w = getWidth(); h = getHeight();
      g.setColor(0xB0B0FF);
      g.drawEllipse(x,y,w,h,0,360);
      g.setColor(0x808088);
      g.fillEllipse(x+1,y+1,w-1,h-1,0,360);
      if (value.charAt(0) == '1') {
        g.setColor(0x444488);
        g.drawEllipse(x+4,y+4,w-8,h-8,0,360);
      }
      break;
    case 5:
    case 6:
    case 7:
    case 14:
      // The panel is drawn 2 pixels wider and taller than the field.
      ViewUtils.drawPanel(g, getX(), getY(), getWidth() + 2, getHeight() + 2, 2);
      g.setColor(0xFF000000);
      g.setFont(AppController.getInstance().getFont(0));
      paintText(g, value);
      break;
    }
  }

  private void paintField(GraphicsWrapper g, boolean mask) {
    int x = getX(), y = getY(),w = getWidth(), h = getHeight();
    g.setColor(0xFF8080BB);
    g.fillRect(x,y,w,h);
    g.setColor(0xFFB0B0E0);
    g.drawLine(x + 1,y + 1,x + w - 1,y + 1);
    g.drawLine(x + 1,y + 1,x + 1,y + h - 1);
    g.setColor(0xFFF0F0FF);
    g.drawRect(x + 2,y + 2,w - 4,h - 4);
    g.setColor(0xFF000000);
    g.setFont(AppController.getInstance().getFont(0));
    // An empty value leaves just the frame; masked fields show six asterisks whatever the value's
    // length.
    if(value.length()==0)
      return;

    paintText(g, mask ? "******" : value);
  }

  private void paintText(GraphicsWrapper g, String str) {
    int x = getX(), y = getY(), w = getWidth(), h = getHeight();
    int aa_x = g.getClipX();
    int aa_y = g.getClipY();
    int aa_w = g.getClipWidth();
    int aa_h = g.getClipHeight();

    // Clips to the field so long text is cut at its edges; the saved clip is restored afterwards
    // so later drawing is unaffected.
    g.setClip((short)x, (short)y, (short)w, (short)h);
    int ty = y + ((h - AppController.getInstance().getFont(0).getHeight()) / 2);
    if (g.getScale() > 1) {
      ViewUtils.drawText(str, (short)(x + 4), (short)ty, g);
    } else {
      g.drawString(str, x + 4, ty, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(aa_x,aa_y,aa_w,aa_h); // restore clipping rectangle
  }

  /**
   * Stream layout: an ignored int, uid, a kind byte, then x, y, width and height as shorts, then
   * the value as UTF.
   */
  public final void readFrom(DataInputStream in) throws IOException {
    in.readInt(); // skipped
    uid = in.readInt();
    kind = in.readByte();
    setX(in.readShort());
    setY(in.readShort());
    setWidth(in.readShort());
    setHeight(in.readShort());
    value = in.readUTF();
  }

  /* interface Clickable */
  public final boolean hitTest(int x, int y) {
    if (ViewUtils.pointInRect(getX(), getY(), getWidth(), getHeight(), x, y)) {
      switch (kind) {
      case 0:
      case 1:
      case 2:
        break;
      case 3:
        value = (value.charAt(0) == '0' ? "1" : "0");
        AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(), getHeight());
        // The field is marked dirty and the tap reported as handled only when the container's
        // hasItemKind check on this uid is false.
        if (!container.hasItemKind(uid)) {
          dirty = true;
          return true;
        }
        return false;
      case 4:
        if (value.charAt(0) == '0') {
          value = "1";
          // Radio groups share the high 16 bits of uid: 0x00030002 and 0x00030005 are both in
          // group 0x00030000.
          int group = this.uid&0xFFFF0000;
          Scene s = this.container;

          // unselect the others in the group
          for(int i = 0; i < s.items.size(); ++i) {
            StateListener ia = (StateListener) s.items.elementAt(i);
            if(ia.getUid()==this.uid)
              continue;
            if((ia.getUid()&0xFFFF0000)!=group)
              continue;
            Control control = (Control)ia;
            // Only ToggleFields (flag 64) are cleared; ChoiceFields in the same group, with flags
            // 1056, lack that bit and are skipped.
            if((control.getFlags()&64)==64)
              ((ToggleField)control).setValue("0");
          }
          AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(), getHeight());
          if (!container.hasItemKind(uid)) {
            dirty = true;
            return true;
          }
          return false;
        }
        // Tapping an already selected radio button only repaints it.
        AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(), getHeight());
        return true;

      case 5:
      case 7:
      case 8:
        dirty = true;
        // Kinds 5, 7 and 8 submit the whole scene right away, naming this field's uid.
        SyncClient sync = new SyncClient();
        sync.sendItem(uid, EvdeNix.instance().m_pageView.scene);
        return true;
      case 13:
        // Kind 13 clears its value, then goes on to open the text box like the other text kinds.
        value = "";
        break;
      case 14:
        if (this.listener != null) {
          this.listener.handle(this);
        }
        AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(), getHeight());
        return true;
      // Any other kind, such as 6, only repaints.
      default:
        AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(), getHeight());
        return true;
      }

      Page page = AppController.getInstance().getCurrentPage();
      // Scrolls the navigator by the horizontal gap between field and view: a field at x 150 with
      // scroll 100 gives advance(3, 50), one at x 40 gives advance(2, 60).
      if (getX()>page.getScrollX()) {
        AppController.getInstance().getNavigator().advance((byte) 3,getX()-page.getScrollX());
      } else if (getX()<page.getScrollX()) {
        AppController.getInstance().getNavigator().advance((byte) 2,page.getScrollX()-getX());
      }

      Display.getDisplay(EvdeNix.instance()).setCurrent(DialogController.getInstance().createTextBox(this));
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

  public final void setValue(String value) {
    if (value != this.value) {
      this.value = value;
      AppController.getInstance().getCurrentPage().repaint(getX(), getY(), getWidth(),getHeight());
      dirty = true;
      // For kind 13 each new value is sent right away as a URL formed from prefix plus value.
      if (this.kind == 13) {
        String url = this.prefix + this.value;
        SyncClient sync2 = new SyncClient();
        sync2.sendUrl(url, null);
      }
    }
  }

  public final String getValue() {
    return value;
  }

  public final byte getKind() {
    return kind;
  }

  /* interface Object */
  public final void writeTo(DataOutputStream out) throws IOException {
    // Writes uid and value whether or not the field is dirty.
    out.writeInt(uid);
    out.writeUTF(value);
  }
  /* interface Object */
  public final boolean isDirty() {
    return dirty;
  }

}
