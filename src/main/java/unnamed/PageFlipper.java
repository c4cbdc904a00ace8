/*
 * Shows the browsing history as pages that slide in one strip at a time, drawing each history
 * entry's scene, or a placeholder scene when it has none, into the page image. The soft keys and
 * left/right start a turn through beginTurn, whose timer calls onTimeout with tag 10 for each
 * strip until finishTurn. finishTurn shows the page indicator and, unless phase is already 3,
 * schedules tag 11 to open the current page after two seconds. A shimmer timer with tag 12
 * animates the edge highlights while the page is at rest. openCurrentPage hands the entry's scene
 * to the main page view and opens that view.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import evdenix.CursorTool;
import evdenix.GraphicsWrapper;
import evdenix.HideTask;
import evdenix.Link;
import evdenix.Source;
import evdenix.EvdeNix;
import evdenix.TimeoutListener;
import evdenix.ViewUtils;

public final class PageFlipper extends Page implements TimeoutListener {

	/**
	 * animTimer drives either the turn (tag 10) or the delayed open (tag 11); shimmerTimer drives
	 * the edge highlights (tag 12).
	 */
	private Timer animTimer, shimmerTimer;
	private Source history;
	
	/** Action to start with: 1) turn back, 2) turn forward, 3) show the current page */
	private byte phase;
	
	/** Increment for width of animating region. */
	private short step = 0;
	
	/** Offset of animating region. */
	private short offset = 0;
	
	/**
	 * History entry whose scene and scroll position are being shown or turned to.
	 */
	private Link currentEntry;
	
	/**
	 * Direction of the last animation tick; a mismatch with direction makes the next tick load
	 * another entry.
	 */
	private byte lastDirection = 0;
	
	/** 2) turning back, 3) turning forward */
	private byte direction = 0;
	
	/** True while the timer that opens the current page is pending. */
	private boolean autoPending = false;
	
	/**
	 * Shimmer frame, cycling from 0 to 5.
	 */
	private byte frame = 0;
	
	public final boolean consumesKey(int c)
	{
		return false;
	}
	
	public PageFlipper(short x, short y, short w, short h)
	{
		super((short) 0, (short) 0, w, h);
		history = EvdeNix.instance().m_historyStack;
	}
	
	public final void buildLayout()
	{
		scene = new Scene(this);
		scrollTo((short)0, (short)0);
	}
	
	public final byte getTransitionSteps() { return 8; }
	
	public final String getTitle(){ return ""; }
	
	public final byte getPageType() { return 8; }
	
	/**
	 * Every key is reported as handled.
	 */
	public final boolean handleKeyPress(int c)
	{
		if (c == AppController.keySoft2)
		{
			turnPage(true);
		}
		else if (c == AppController.keySoft1)
		{
			turnPage(false);
		}
		else if ((c == AppController.keySelect || c == AppController.keyUp || c == AppController.keyDown) && isAtRest())
		{
			// Opening is allowed only at rest; select passes -20000 to the navigator in place of a
			// key code, while up and down pass their own codes.
			openCurrentPage(c==AppController.keySelect ? -20000 : c);
		}
		else if (c == AppController.keyLeft || c == AppController.keyRight)
		{
			byte lastDirection = direction;
			direction = c == AppController.keyLeft ? (byte)2 : (byte)3;
			// Starts a turn unless one is already animating in the same direction; a reversal
			// restarts it, and a pending auto-open is replaced by the turn.
			if (animTimer == null || autoPending || lastDirection != direction)
			{
				beginTurn();
			}
		}
		return true;
	}
	
	public final void paint(Graphics g)
	{
		super.paint(g);
		paintEdges(g);
	}
	
	public final void paintEdges(Graphics g)
	{
		int pageWidth = getImage().getWidth(), pageHeight = getImage().getHeight();
		boolean forward = direction == 3;
		boolean mirrored = EvdeNix.instance().m_settings.fullScreen;
		// The page edge is at position for forward turns and one page width to its left for
		// backward turns.
		int x = forward ? super.position : super.position - pageWidth;
		// In full-screen mode the axes are swapped, so the edge offset moves to y.
		if (mirrored)
		{
			int temp = pageWidth;
			pageWidth = pageHeight;
			pageHeight = temp;
		}
		for (int i=0; i < 6; i++)
		{
			// Six nested rectangles darken inward from 0xeeeeff by 0x222211 each, reaching
			// 0x4444aa on the sixth.
			g.setColor(0xeeeeff - i*0x222211);
			int offsetX = x + i;
			int offsetY = i;
			if (mirrored)
			{
				offsetX = i;
				offsetY = x + i;
			}
			g.drawRect(offsetX, offsetY, pageWidth - (i<<1), pageHeight - (i<<1));
			if (shimmerTimer != null)
			{
				// Each shimmer frame darkens the highlight by another 0x111100.
				g.setColor(g.getColor() - frame*0x111100);
				// Shimmering highlights on the edges that have pages to turn to.
				if (history.canGoBack())
				{
					g.drawLine(offsetX, offsetY, mirrored ? offsetX+pageWidth-(i<<1) : offsetX, mirrored ? offsetY : offsetY+pageHeight-(i<<1));
				}
				if (history.canGoForward())
				{
					g.drawLine(mirrored ? offsetX : offsetX+pageWidth-(i<<1), mirrored ? offsetY+pageHeight-(i<<1) : offsetY+i, 
							offsetX+pageWidth-(i<<1), offsetY+pageHeight-(i<<1));
				}
			}
		}
	}
	
	public final void onTimeout(int tag)
	{
		if (tag == 10)
		{
			// A step of 0 or less means the previous tick already snapped into place.
			if (step <= 0)
			{
				finishTurn();
				return;
			}
			byte direction = this.direction;
			PageFlipper t = this;
			// Local copy of step: the snap branches change it to the remaining distance for this
			// tick only, while the field is set to 0 to end the turn.
			short step = t.step;
			
			Graphics g = t.getImage().getGraphics();
			short screenWidth = t.getViewWidth(), screenHeight = t.getViewHeight();
			{
				boolean processStep = true;
				if (direction == 2)
				{
					// Navigate left - get next page if at the end position, or there has been
					// an intervening right gesture.
					boolean loadNext = t.position == screenWidth || t.lastDirection != direction;
					// With no earlier entry, the turn stops without drawing.
					if (loadNext && !t.history.canGoBack())
					{
						processStep = false;
					}
					else
					{
						if (loadNext)
						{
							// Jump to the previous page in the history.
							t.currentEntry = t.history.navigate(-1);
							t.scene = t.buildLoadingPage();
							// Fresh turn: with width 240 and step 34, position becomes 34 and
							// offset scrollX+206, so the entry's last 34 visible pixels enter from
							// the left.
							if (t.position == screenWidth)
							{
								t.offset = (short) (t.currentEntry.scrollX + screenWidth - step);
								t.position = step;
							}
							else
							{
								// Reversal mid-turn: the split keeps moving and offset is
								// recomputed so the strip lines up with the new entry.
								t.position += step;
								t.offset = (short) (t.currentEntry.scrollX + screenWidth - t.position);
							}
						}
						else if (t.position+step > screenWidth - 40)
						{
							// Skip to final position if less than 40 pixels are left
							step = (short) (screenWidth - t.position);
							t.offset = t.currentEntry.scrollX;
							t.position = screenWidth;
							t.step = 0;
						}
						else
						{
							t.position += step;
							t.offset -= step;
						}
						
						// Shifts the image right by step, then renders only the exposed left strip
						// starting at scene column offset.
						g.copyArea(0, 0, (short) (screenWidth - step), screenHeight, step, 0, Graphics.TOP | Graphics.LEFT);
						t.getWrapper().setOrigin(-t.offset, -t.currentEntry.scrollY);
						t.scrollTo(t.offset, t.currentEntry.scrollY);
						t.renderArea(t.offset, t.currentEntry.scrollY, step, screenHeight);
						t.app.repaint();
						t.lastDirection = direction;
					}
				}
				else if (direction == 3)
				{
					// Mirrors the backward case: a new entry is loaded when the split sits at 0 or
					// the direction has reversed.
					boolean loadNext = t.position == 0 || t.lastDirection != direction;
					if (loadNext && !t.history.canGoForward())
					{
						processStep = false;
					}
					else
					{
						if (loadNext)
						{
							t.currentEntry = t.history.navigate(1);
							t.scene = t.buildLoadingPage();
							if (t.position == 0)
							{
								t.offset = t.currentEntry.scrollX;
								// Example: width 240 and step 34 give position 206, and the
								// entry's first 34 pixels are drawn at screen x 206.
								t.position = (short) (screenWidth - step);
							}
							else
							{
								t.position -= step;
								t.offset = (short) (t.currentEntry.scrollX + screenWidth - t.position - step);
							}
						}
						else if (t.position-step < 40)
						{
							step = t.position;
							t.offset = (short) (t.currentEntry.scrollX + screenWidth - step);
							t.position = 0;
							t.step = 0;
						}
						else
						{
							t.position -= step;
						}
						
						g.copyArea(step, 0, (short) (screenWidth - step), screenHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
						t.getWrapper().setOrigin(-t.offset + screenWidth - step, -t.currentEntry.scrollY);
						t.scrollTo((short) 0, t.currentEntry.scrollY);
						t.renderArea(t.offset, t.currentEntry.scrollY, step, screenHeight);
						// Moves offset past the strip just rendered; a finished forward turn ends
						// at scrollX plus the width, a rest position for isAtRest.
						t.offset += step;
						t.app.repaint();
						t.lastDirection = direction;
					}
				}
				
				if (!processStep || t.step <= 0)
				{
					finishTurn();
					return;
				}
			}
		}
		else if (tag == 11)
		{
			// The auto-open passes -2000 in place of a key code.
			openCurrentPage(-2000);
		}
		else if (tag == 12)
		{
			app.repaint();
			// Six frames at 100 ms each give a 600 ms cycle.
			if (++frame >= 6) frame = 0;
		}
	}

	private void beginTurn()
	{
		// The wrapper stays disabled during the turn; finishTurn enables it again before the final
		// render.
		getWrapper().setEnabled(false);
		autoPending = false;
		// Strip width per tick: a 240-pixel image gives 34 pixels.
		step = (short) (getImage().getWidth() / 10 + 10);
		if (shimmerTimer != null) shimmerTimer.cancel();
		shimmerTimer = null;
		if (animTimer != null) animTimer.cancel();
		animTimer = null;
		animTimer = new Timer();
		animTimer.scheduleAtFixedRate(new HideTask(this, 10), 50, 80);
	}
	
	private void finishTurn()
	{
		getWrapper().setEnabled(true);
		boolean forward = direction == 3;
		// Redraws the page just turned to: forward from the entry's scrollX across width minus
		// position, backward from offset across position.
		scene.render(getWrapper(), forward ? currentEntry.scrollX : offset, 0, forward ? getViewWidth() - super.position : super.position, getViewHeight(), true);
		if (animTimer != null) animTimer.cancel();
		step = 0;
		animTimer = null;
		showPageIndicator();
		app.repaint();
		// Schedule opening the current page after a pause, once.
		if (phase != 3)
		{
			animTimer = new Timer();
			autoPending = true;
			// autoPending lets turnPage and the left/right keys replace this timer with a new
			// turn.
			animTimer.schedule(new HideTask(this, 11), 2000);
			phase = 3;
		}
	}
	
	public final void setPhase(byte c)
	{
		phase = c;
	}
	
	public final void setActive(boolean active)
	{
		if (active)
		{
			// With an empty history nothing is loaded and no timers start.
			if (history.entries.size() == 0)
			{
				return;
			}
			GraphicsWrapper wrapper = getWrapper();
			AppController.getInstance().getNavigator().setBoard(null);
			currentEntry = history.navigate(0);
			offset = currentEntry.scrollX;
			super.position = 0;
			scene = currentEntry.scene;
			scrollTo(currentEntry.scrollX, currentEntry.scrollY);
			wrapper.setOrigin(-currentEntry.scrollX, -currentEntry.scrollY);
			wrapper.setScale(1);
			// Phase 3 shows the current entry at rest; phases 1 and 2 immediately turn back or
			// forward.
			if (phase == 3)
			{
				direction = 3;
				showPageIndicator();
			}
			else if (phase == 1)
			{
				turnPage(true);
			}
			else if (phase == 2)
			{
				turnPage(false);
			}
		}
		else
		{
			if (animTimer != null) animTimer.cancel();
			animTimer = null;
			if (shimmerTimer != null) shimmerTimer.cancel();
			shimmerTimer = null;
		}
	}
	
	private void showPageIndicator()
	{
		if (shimmerTimer != null) shimmerTimer.cancel();
		shimmerTimer = null;
		// Highlights and the position label appear only once the page is at rest.
		if (!isAtRest()) return;
		shimmerTimer = new Timer();
		shimmerTimer.scheduleAtFixedRate(new HideTask(this, 12), 100, 100);
		frame = 0;
		// 1-based position, e.g. "3/7".
		String label = (history.position+1) + "/" + history.entries.size();
		super.app.status.showMessage(label, (short) 1500);
	}
	
	private boolean isAtRest()
	{
		// Rest means offset equals the entry's scrollX, after a backward turn or activation, or
		// scrollX plus the view width, after a forward turn.
		if (offset != currentEntry.scrollX 
								&& offset != currentEntry.scrollX + getViewWidth()) 
		{
			return false;
		}
		return true;
	}
	
	private Scene buildLoadingPage()
	{
		Scene page = currentEntry.scene;
		// Entries without a scene get a placeholder showing their label and whether they come from
		// the network (flags -1) or the phone cache; their scroll is reset to 0.
		if (page == null)
		{
			final int PAD = 10;
			
			currentEntry.scrollX = 0;
			currentEntry.scrollY = 0;
			page = new Scene(this);
			
			short w = getViewWidth(), h = getViewHeight();
			
			Widget root = new Widget(0, 0, w, h);
			page.addItem(root);
			
			String text = currentEntry.label;
			Font font = AppController.getInstance().getFont(0);
			short textWidth = (short) (w - PAD*2);
			text = ViewUtils.truncateToWidth(text, font, textWidth);
			short textHeight = (short) font.getHeight();
			// Centered within w minus both pads: w 240 gives textWidth 220, so a 100-pixel string
			// starts at 60.
			short textX = (short) (textWidth/2 - font.stringWidth(text)/2);
			short textY = (short) (h/2 - textHeight/2);
			
			PageRegion background = new PageRegion(0xeeeeee, 0, 0, w, h);
			root.addItem(background);
			root.addItem(new Label(textX, textY, 0x880000, 0, text));
			short labelWidth = -1;
						
			text = currentEntry.flags == -1 ? "from network" : "from phone cache";
			labelWidth = (short) (w - PAD*2);
			textHeight = (short) font.getHeight();
			textX = (short) (labelWidth/2 - font.stringWidth(text)/2);
			// The second line sits one font height plus PAD below the first.
			textY += textHeight + PAD;
			root.addItem(new Label(textX, textY, 0x880000, 0, text));
			
			// Remember cache rect as scene size.
			page.contentWidth = w;
			page.contentHeight = h;
			this.scrollTo((short)0, (short)0);
		}
		return page;
	}
	
	private void openCurrentPage(int key)
	{
		autoPending = false;
		if (animTimer != null) animTimer.cancel();
		animTimer = null;
		AppController controller = AppController.getInstance();
		Owner view = EvdeNix.instance().m_pageView;
		CursorTool navigator = controller.getNavigator();
		GraphicsWrapper wrapper = getWrapper();
		// An entry without a scene is loaded first: cached entries (flags not -1) run the client's
		// load sequence and return after repainting, while network entries request the URL and
		// continue.
		if (currentEntry.scene == null)
		{
			SyncClient client = new SyncClient();
			if (currentEntry.flags != -1)
			{
				controller.goBack(false);
				try
				{
					client.disableAutoCollect(false);
					client.onStart();
					// No record store is available here, so the lookup fails and is ignored.
					client.responseData = ((RecordStore) null).getRecord(currentEntry.flags);
					client.onTick(client.responseData.length);
					client.loadResponse();
					client.onFinish((byte) 1);
				}
				catch (Exception ex)
				{
				}
				view.repaintAll();
				return;
			}
			else
			{
				client.sendUrl(currentEntry.url, null);
			}
		}
		view.setScene(currentEntry.scene);
		// Drop the top of the page stack.
		controller.pageStack.removeElementAt(controller.pageStack.size()-1);
		controller.openPage(EvdeNix.instance().m_pageView, false);
		wrapper.setScale(1);
		wrapper.setOrigin(-currentEntry.scrollX, -currentEntry.scrollY);
		view.scrollTo(currentEntry.scrollX, currentEntry.scrollY);
		// Only a scene that exists is reset; after a URL request it may still be null here.
		if (currentEntry.scene != null)
		{
			currentEntry.scene.reset();
		}
		navigator.centerCursor();
		navigator.handleKey(key);
		view.repaintAll();
		super.scene = null;
	}
	
	private void turnPage(boolean left)
	{
		// Ignored while a turn is animating, but allowed while only the auto-open timer is
		// pending.
		if (animTimer != null && !autoPending)
		{
			return;
		}
		boolean turnPage=false;
		if (left)
		{
			if (history.canGoBack())
			{
				phase = 1;
				direction = 2;
				turnPage=true;
			}
		}
		else
		{
			if (history.canGoForward())
			{
				phase = 2;
				direction = 3;
				turnPage=true;
			}
		}
		if (turnPage)
		{
			// Clearing lastDirection makes the first tick see a direction mismatch and load the
			// neighbouring entry.
			lastDirection = 0;
			beginTurn();
		}
	}
}
