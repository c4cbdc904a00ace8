/*
 * Base for form pages: it draws a gradient background, a header bar with the title and an HH:mm
 * clock, and separator lines, and lets subclasses add their own items through buildItems. cursorY
 * is the shared vertical layout cursor that subclasses advance and scrollToCursor turns into the
 * scene's content height. Items added after titleLabel belong to the page, and disposeItems
 * detaches them. A repeating timer refreshes the clock while the page is active.
 */
package unnamed;

import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Font;

import evdenix.HideTask;
import evdenix.PopupMenu;
import evdenix.ScrollPosition;
import evdenix.TimeoutListener;

public abstract class BaseForm extends Page implements TimeoutListener
{
  protected byte rowHeight = 20;

  protected Widget contentPanel;
  protected FocusTarget activeItem;
  protected PageRegion titleLabel = null;
  protected boolean pendingRefresh = false;
  protected PopupMenu optionsMenu;
  protected String title;

  private Timer clockTimer;
  private String clockText;
  private Label clockLabel; 

  protected short cursorY = 0;


  public BaseForm(short x, short y, short width, short height, String title) {
    super(x, y, width, height);
    // With a 14-pixel font this gives max(18, 20) = 20; with an 18-pixel font it gives 22.
    this.rowHeight = (byte) Math.max(AppController.getInstance().getFont(0).getHeight() + 4, 20);
    this.title = title;
    clockTimer = new Timer();
    clockTimer.schedule(new HideTask(this, 0), 20000, 10000);
  }

  /**
   * Rebuilds the menu, scene and content panel from scratch and clears focus state, so it can run
   * again after a resize; the Back label carries action 3.
   */
  final public void buildLayout() {
    activeItem = null;
    pendingMenu = null;
    activeMenu = null;
    menu = new Menu(true);
    menu.setLabels("Menu", (byte) -127, "", (byte) -127, "Back", (byte) 3);
    menu.setListener(this);
    scene = new Scene(this);
    contentPanel = new Widget(0, 0, getViewWidth(), getViewHeight());
    scene.addItem(contentPanel);
    // The subclass hook runs before the background and header are added, and cursorY is reset to 0
    // after it.
    buildItems();
    String title = this.title;
    cursorY = 0;
    short width = getViewWidth();
    short height = getViewHeight();
    Font font = AppController.getInstance().getFont(0);
    int fontHeight = font.getHeight() + 4;

    // shift the header labels down for fonts with a deep descent
    int titleY = 0;
    // Example: height 18 and baseline 11 give a descent of 7, above 18/3 = 6, so titleY = 7/2 + 2
    // = 5.
    if (font.getHeight() - font.getBaselinePosition() > (font.getHeight() / 3)) {
      titleY = ((font.getHeight() - font.getBaselinePosition()) / 2) + 2;
    }

    GradientRect db = new GradientRect(0x9999FF, 0x010101, 0, 0, width, height);
    contentPanel.addItem(db);
    db = new GradientRect(0x880000, 0x000202, 0, 0, width, fontHeight);
    contentPanel.addItem(db);
    clockText = new Date().toString();
    // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 15 are the
    // HH:mm time.
    clockText = clockText.substring(11, 16);
    clockLabel = new Label(width - font.stringWidth(clockText) - 5, titleY, font.stringWidth(clockText) + 5, fontHeight, 0xFFFFFF, 0, clockText);
    contentPanel.addItem(clockLabel);
    // With fontHeight 20 the three 1-pixel lines sit at y 20, 21 and 22, and after adding
    // rowHeight 20 cursorY ends at 42.
    cursorY = (short) fontHeight;
    PageRegion pr = new PageRegion(0x111111, 0, cursorY, (short)width, 1);
    contentPanel.addItem(pr);
    ++cursorY;
    pr = new PageRegion(0x444444, 0, cursorY, (short) width, 1);
    contentPanel.addItem(pr);
    ++cursorY;
    pr = new PageRegion(0x777777, 0, cursorY, (short) width, 1);
    contentPanel.addItem(pr);
    titleLabel = new Label(10, (short)titleY, font.stringWidth(title) + 10, fontHeight, 0xFFFFFF, 1, title);
    contentPanel.addItem(titleLabel);
    cursorY += rowHeight;
  }
  abstract void buildItems();

  public abstract void onEnter();

  public abstract void onExit();

  /**
   * Must run after the subclass has placed its items and advanced cursorY to their bottom, because
   * cursorY becomes the scene's content height here.
   */
  final public void scrollToCursor() {
    scene.contentHeight = cursorY;
    scene.contentWidth = contentPanel.getWidth();
    
    // When content is taller than the panel, the panel grows to cursorY, and the panel, its inner
    // node and that node's sibling are narrowed by 4 pixels.
    if (cursorY > contentPanel.getHeight()) {
      contentPanel.setHeight(cursorY);
      scene.contentWidth -= 4;
      contentPanel.setWidth(scene.contentWidth);
      ((PageRegion)contentPanel.getInner()).setWidth(scene.contentWidth);
      ((PageRegion)contentPanel.getInner().getSibling()).setWidth(scene.contentWidth);
    }
    scene.label = title;
    getScene().hitTest(0, 0);
    scrollTo((short)0, (short)0);
    AppController.getInstance().optMenu.setOverrideMenu(optionsMenu);
    relayout();
    cursorY = (short) (2 * rowHeight + 2);
  }

  /**
   * Needs buildLayout to have run first, since titleLabel starts null; the next sibling is saved
   * before each detach so the walk can go on.
   */
  final protected void disposeItems() {
    if (scene != null)
      scene.reset();
    for (ListNode n = titleLabel.getSibling(), m; n != null; n = m) {
      m = n.getSibling();
      n.detach();
      // Bit 5 (value 32) marks items registered with the scene as listeners; ChoiceField (flags
      // 1056) and ToggleField (flags 96) both set it.
      if ((n.getFlags() & (1<<5)) != 0)
        scene.removeListener((StateListener) n);
    }
  }

  public final void onResize(short width, short height) {
    super.onResize(width, height);
    buildLayout();
    onEnter();
  }

  public void setActive(boolean active) {
    if (active) {
      // A cancelled Timer cannot be scheduled again, so the clock gets a new one each time the
      // page is shown.
      clockTimer.cancel();
      clockTimer = new Timer();
      clockTimer.schedule(new HideTask(this, 0), 20000, 10000);
      onEnter();
      if (titleLabel.getSibling() != null) {
        PageRegion pr = (PageRegion) titleLabel.getSibling();
        focusX = pr.getX();
        focusY = pr.getY();
      }
    } else {
      clockTimer.cancel();
      AppController.getInstance().optMenu.setOverrideMenu(null);
      if (pendingRefresh)
        onExit();
    }
    super.setActive(active);
  }

  public boolean onItemPressed(FocusTarget item) {
    return false;
  }

  public boolean setActiveItem(boolean active, FocusTarget item) {
    if (active)
      activeItem = item;
    else
      activeItem = null;
    return false;
  }

  final protected void scrollBy(short dy) {
    ScrollPosition pos = getPosition();
    pos.setPosition(pos.getX(), (short)(pos.getY() + dy));
    pos.setMode((byte) 4);
  }

  public void onAction(byte kind) {
    // Action 3 is the one bound to the Back label in buildLayout; every other action goes to Page.
    if (kind == 3) {
      app.goBack(true);
    } else {
      super.onAction(kind);
    }
  }

  final public void onTimeout(int id) {
    Date date = new Date();
    String newText = date.toString();

    newText = newText.substring(11, 16);
    // Ticks come every 10 seconds, but the label is repainted only when the minute text changes.
    if (!newText.equals(clockText)) {
      clockLabel.text = newText;
      repaint(clockLabel.getX(), clockLabel.getY(), clockLabel.getWidth(), clockLabel.getHeight());
    }
    clockText = newText;
  }
}
