package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evdenix.CursorTool;
import evdenix.EvdeNix;
import evdenix.GraphicsWrapper;
import evdenix.Popup;
import evdenix.PopupMenu;
import evdenix.ScrollPosition;

/**
 * A screen of the browser. It shows its scene in the canvas back buffer, scrolled by scroll and
 * scaled by the renderer's scale: document units are view pixels times the scale.
 */
public abstract class Page implements Handler
{
	public Scene scene;
	public AppController app;
	protected Menu menu;
	/**
	 * Document units, kept between 0 and the maxX and maxY that relayout sets.
	 */
	public ScrollPosition scroll = new ScrollPosition();
	/** Horizontal position of a sliding page, used by PageFlipper. */
	protected short position;
	/** Where the cursor starts when the page is shown; 0, 0 centres it. */
	protected short focusX, focusY;
	protected PopupMenu pendingMenu, activeMenu;
	protected Popup overlay, tooltip;

	/**
	 * The view size is in screen pixels; the scroll bars are rebuilt from it on each resize.
	 */
	private short screenX, screenY, viewWidth, viewHeight;
	private ScrollBar verticalBar, horizontalBar;

	public Page(short x, short y, short width, short height)
	{
		this.app = AppController.getInstance();
		screenX = x;
		screenY = y;
		setSize(width, height);
	}

	public abstract byte getPageType();

	/** Text of the # help popup. */
	public abstract String getTitle();

	/** Builds the page's content. */
	public abstract void buildLayout();

	public final Scene getScene()
	{
		return scene;
	}

	public void setScene(Scene scene)
	{
		this.scene = scene;
	}

	public void onResize(short width, short height)
	{
		setSize(width, height);
		if (menu != null)
			menu.resize(width, height);
	}

	private void setSize(short width, short height)
	{
		viewWidth = width;
		viewHeight = height;
		// The bars are 4 pixels thick along the right and bottom edges. They are replaced here, so
		// earlier bar state is dropped.
		verticalBar = new ScrollBar(this, false, new Rect(width - 4, 0, 4, height));
		horizontalBar = new ScrollBar(this, true, new Rect(0, height - 4, width, 4));
	}

	public final short getScrollX()
	{
		return scroll.getX();
	}

	public final short getScrollY()
	{
		return scroll.getY();
	}

	public final void scrollTo(short x, short y)
	{
		scroll.setPosition(x, y);
	}

	public final void scrollTo(ScrollPosition position)
	{
		scrollTo(position.getX(), position.getY());
	}

	public final ScrollPosition getPosition()
	{
		return scroll;
	}

	/** The scroll offset kept within the range of the current scale. */
	public final ScrollPosition getDefaultScroll()
	{
		scroll.clampScroll();
		return scroll;
	}

	/** How much more a content size can scroll at the current scale than at scale 1. */
	public final int fitScroll(int size)
	{
		// Example: size 100 at scale 2 gives 200 - 100 = 100.
		return toDocument(size) - size;
	}

	public final short getViewWidth()
	{
		return viewWidth;
	}

	public final short getViewHeight()
	{
		return viewHeight;
	}

	public final short getScreenX()
	{
		return screenX;
	}

	public final short getScreenY()
	{
		return screenY;
	}

	public final int getRight()
	{
		return getScrollX() + toDocument(viewWidth);
	}

	public final int getBottom()
	{
		return getScrollY() + toDocument(viewHeight);
	}

	public final short getCenterX()
	{
		// Cut to short, like the scroll offsets.
		return (short) (getScrollX() + toDocument(viewWidth) / 2);
	}

	public final short getCenterY()
	{
		return (short) (getScrollY() + toDocument(viewHeight) / 2);
	}

	/** The visible document rectangle. */
	public final Rect getViewport()
	{
		return new Rect(getScrollX(), getScrollY(), toDocument(viewWidth), toDocument(viewHeight));
	}

	/** The zoom frame: the area of one unscaled view around the cursor. */
	public final Rect getCursorRect()
	{
		CursorTool nav = app.getNavigator();
		return new Rect(nav.getCursorX() - viewWidth / 2, nav.getCursorY() - viewHeight / 2, viewWidth, viewHeight);
	}

	public final int toScreen(int value)
	{
		// Integer division: at scale 3, 10 units give 3 pixels.
		return value / getWrapper().getScale();
	}

	public final int toDocument(int value)
	{
		return value * getWrapper().getScale();
	}

	public final GraphicsWrapper getWrapper()
	{
		return app.getRenderer();
	}

	/** The back buffer the page is rendered into. */
	public final Image getImage()
	{
		return app.getBackBuffer();
	}

	/**
	 * Recomputes the scroll range for the scene and scale, keeps the offset in it and renders the
	 * whole view again.
	 */
	public final void relayout()
	{
		if (scene != null)
		{
			// Example: content 1000 wide, view 240 at scale 2 gives maxX 520. Content smaller than
			// the view gives 0.
			scroll.maxX = (short) Math.max(0, scene.contentWidth - toDocument(viewWidth));
			scroll.maxY = (short) Math.max(0, scene.contentHeight - toDocument(viewHeight));
			verticalBar.setExtent(toDocument(viewHeight), scene.contentHeight);
			horizontalBar.setExtent(toDocument(viewWidth), scene.contentWidth);
		}
		// Also runs with no scene, against the range set last.
		scroll.clampScroll();
		// Moves drawing by the scroll, so the scene can render in document coordinates.
		getWrapper().setOrigin(-getScrollX(), -getScrollY());
		repaintAll();
	}

	/** Renders a document rectangle into the back buffer, over a white ground. */
	public final void renderArea(int x, int y, int width, int height)
	{
		GraphicsWrapper g = getWrapper();
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		if (scene != null)
			scene.render(g, x, y, width, height, true);
	}

	/** Renders a document rectangle again, unless drawing is held off, and shows it. */
	public final void repaint(int x, int y, int width, int height)
	{
		// Only the page on screen draws; another page renders when setActive calls relayout.
		if (app.getCurrentPage() != this)
			return;
		// With drawing held off the buffer is left as it is, but the screen is still repainted.
		if (getWrapper().isEnabled())
			renderArea(x, y, width, height);
		app.repaint();
	}

	public final void repaintAll()
	{
		Rect r = getViewport();
		repaint(r.left, r.top, r.width, r.height);
	}

	/** Repaints the part of a document rectangle that is in view and returns that part. */
	public final Rect clipRect(short x, short y, short width, short height)
	{
		Rect r = new Rect(x, y, width, height);
		Rect view = getViewport();
		// An empty rect stays as it is, and then nothing is repainted.
		r.intersect(view.left, view.top, view.width, view.height);
		if (!r.isEmpty())
			repaint(r.left, r.top, r.width, r.height);
		return r;
	}

	/** Renders one slice of a page for DirtyRectSender; true once it is drawn. */
	static boolean renderSlice(Page page, int x, int y, int width, int height)
	{
		page.repaint(x, y, width, height);
		// Always true, because repaint finishes before it returns.
		return true;
	}

	/** Draws what lies over the rendered scene: the focus outline, scroll bars and soft keys. */
	public void paint(Graphics g)
	{
		if (scene != null)
		{
			scene.shadows.draw(g);
			// A bar is drawn only when the content is longer than the visible extent.
			if (verticalBar.getRange() > toDocument(viewHeight))
			{
				verticalBar.setScrollPosition(getScrollY());
				verticalBar.paint(g);
			}
			if (horizontalBar.getRange() > toDocument(viewWidth))
			{
				horizontalBar.setScrollPosition(getScrollX());
				horizontalBar.paint(g);
			}
		}
		if (menu != null)
			menu.paint(g);
	}

	public void setActive(boolean active)
	{
		if (!active)
			return;
		// Every page but the page view is shown at scale 1; the page view keeps its zoom.
		if (this != EvdeNix.instance().m_pageView)
			getWrapper().setScale(1);
		CursorTool nav = app.getNavigator();
		// 0, 0 means centre, so a focus at the exact origin cannot be asked for.
		if (focusX != 0 || focusY != 0)
			nav.setCursorPosition(focusX, focusY);
		else
			nav.centerCursor();
		// Runs after the cursor is placed, so the whole view renders with it in place.
		relayout();
		if (scene != null)
			nav.tryMove((byte) 4);
	}

	/**
	 * A key that no overlay took: soft keys go to the menu, then the page's own keys; select goes
	 * to the item under the cursor, and an item that does not act itself is sent to the server.
	 */
	public boolean onKey(int key)
	{
		// The menu sees soft keys before the page's own handler; either one taking the key ends
		// it.
		if ((menu != null && menu.handleKey(key)) || handleKeyPress(key))
			return true;
		if (key == AppController.keySelect && scene != null)
		{
			CursorTool nav = app.getNavigator();
			StateListener focus = scene.getFocus();
			// An item that acts on its own through hitTest stops here. Otherwise the focused
			// item's uid goes to the server with the form values. Select is consumed either way.
			if (!scene.hitTest(nav.getCursorX(), nav.getCursorY()) && focus != null)
				new SyncClient().sendItem(focus.getUid(), scene);
			return true;
		}
		return false;
	}

	protected boolean handleKeyPress(int key)
	{
		return false;
	}

	/** Whether the page handles a BrowserMenu action itself. */
	public boolean consumesKey(int action)
	{
		return false;
	}

	/** Whether the page sets the state of a menu's items itself. */
	public boolean handlesMenu(PopupMenu menu)
	{
		return false;
	}

	/** A soft-key action of the page's menu; pages act on their own actions. */
	public void onAction(byte action)
	{
	}

	public void onSlideEnd(Menu source, boolean shown)
	{
	}

	/** A network load started with the given total length. */
	public void onReceiveProgress(long total)
	{
		app.repaint();
	}

	public void refreshProgress()
	{
		app.repaint();
	}

	public void onImagesLoaded()
	{
		refreshProgress();
	}

	/** A network load ended: 1 finished, 2 failed, 3 cancelled. */
	public void onResponse(byte state, boolean push, byte[] data)
	{
		// Only a finished load lays the view out again; a failed or cancelled load leaves it as it
		// was.
		if (state == 1 && scene != null)
			relayout();
	}

	public void onScrollStarted()
	{
		app.repaint();
	}

	public void onScrollChanged()
	{
		app.repaint();
	}
}
