/*
 * Moves an on-screen pointer over a scrollable Page in response to direction keys. At render scale
 * 1 this is the point cursorX/cursorY; at larger scales it is the frame cursorRect. handleKey
 * either steps the cursor directly (through tryMove or the snapEnabled path) or starts a Timer
 * running a HideTask built with this listener every 100 ms. onTimeout lowers speed, may cut it to
 * land on a snap point, and calls advance; advance scrolls the page, shifts the drawn screen and
 * renders only the exposed strip, while applyMove carries the cursor along. finishMove cancels the
 * timer, redraws what scrolling left stale and, after a release, brings the cursor back into the
 * view or into a nearby region. handleKey and paint do nothing until setBoard supplies a page with
 * a scene.
 */
package evdenix;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppController;
import unnamed.Page;
import unnamed.PageRegion;
import unnamed.Rect;

public final class CursorTool implements TimeoutListener {
	/**
	 * Point cursor in document coordinates, used at render scale 1; setCursorPosition also copies
	 * it into cursorRect's corner.
	 */
	private short cursorX, cursorY;

	// 0 = up, 1 = down, 2 = left, 3 = right
	private byte direction;
	/**
	 * Direction presses since the last release (keyCode -101); from 4 on, handleKey sets a fixed
	 * top speed and onTimeout stops decaying it.
	 */
	private byte pressCount;
	/**
	 * Scroll distance per timer tick in document units; handleKey starts it at 21 and onTimeout
	 * subtracts 3 per tick, so an unaided scroll steps 18, 15, 12, 9, 6, 3 and ends when advance
	 * refuses the non-positive speed.
	 */
	private short speed = 0;
	/**
	 * Set while finishMove redraws, so a nested call returns early.
	 */
	private boolean finishing = false;

	/**
	 * Non-null only while a scroll runs; handleKey checks it to tell a new move from a change to
	 * the running one.
	 */
	private Timer timer;
	private Page page = null;

	/**
	 * Scroll position when the scroll began; finishMove compares it with the final position to
	 * choose the area to redraw.
	 */
	private short startX = 0, startY = 0;

	/**
	 * Extra units added to each cursor step in applyMove when no region has focus, set by
	 * computeSnapSteps; finishMove resets it to 0.
	 */
	private short snapSteps = 0;
	/**
	 * Horizontal scroll targets ahead of the move, ended by -1, or null when none lie in the
	 * search box or the move is vertical.
	 */
	private short[] snapPoints = null;

	/**
	 * True after a release key; only then does finishMove pull the cursor back into the view or
	 * into a region.
	 */
	private boolean released;
	/**
	 * Zoom frame used at render scales above 1; at wrapper scale above 1 advance moves it inside
	 * the view before scrolling, and paint draws it as nested frames.
	 */
	public Rect cursorRect;

	private Image selectionImage, waitImage, handImage, zoomImage;
	/**
	 * Selects handleKey's path that steps the cursor by moveStep and refocuses with moveFocus
	 * instead of calling tryMove.
	 */
	public boolean snapEnabled = false;
	/**
	 * Cursor step for the snapEnabled path: each press adds 2 before use, so successive presses
	 * step 7, 9, 11; a release or reaching a view edge sets it back to 5.
	 */
	private byte moveStep = 5;

	public CursorTool() {
		this.cursorRect = new Rect(0, 0, 0, 0);

		// All four images load in one try, so the first failure skips the rest and the exception
		// is dropped, leaving those fields null.
		try {
			selectionImage = Image.createImage("/evdenix/res/stock_draw-selection.png");
			waitImage = Image.createImage("/evdenix/res/cursor_wait.png");
			handImage = Image.createImage("/evdenix/res/stock_hand.png");
			zoomImage = Image.createImage("/evdenix/res/stock_zoom.png");
		}
		catch (Exception e) {
		}
	}

	public final void setBoard(Page page) {
		this.page = page;
	}

	public final short getCursorX() {
		return cursorX;
	}

	public final short getCursorY() {
		return cursorY;
	}

	/**
	 * Only cursorRect's top-left corner follows; its size is left as it is.
	 */
	public final void setCursorPosition(short x, short y) {
		cursorX = x;
		cursorY = y;

		cursorRect.left = cursorX;
		cursorRect.top = cursorY;
	}

	public final void centerCursor() {
		if (page != null)
			setCursorPosition(page.getCenterX(), page.getCenterY());
	}

	/**
	 * Handles a key press or release: moves the cursor, or starts or adjusts scrolling.
	 *
	 * @param keyCode
	 *          keyCode
	 */
	public final boolean handleKey(int keyCode) {
		if (page == null || page.scene == null)
			return false;

		byte prevDirection = direction;

		// -101 marks a release. A held key (4 or more presses) keeps full speed, so release sets
		// it to 0; the next tick then lowers it to -3, advance fails and the move finishes.
		if (keyCode == -101) { // release
			if (pressCount >= 4) {
				// cancel force on release
				speed = 0;
			}

			pressCount = 0;
			released = true;
			moveStep = 5;
			return true;
		}
		else if (keyCode == AppController.keyUp)
			direction = 0;
		else if (keyCode == AppController.keyDown)
			direction = 1;
		else if (keyCode == AppController.keyLeft)
			direction = 2;
		else if (keyCode == AppController.keyRight)
			direction = 3;
		else
			return false;

		// pressCount, moveStep and released change before the move, so the code below and the
		// timer see this press.
		++pressCount; // not a release, increase counter
		moveStep += 2;
		released = false;

		// A null timer means no scroll runs, so one may start; otherwise the press adjusts the
		// running scroll, and pressing the opposite direction stops it.
		if (timer == null) {
			// cursor not moving, start
			boolean moveSucceeded = false;

			if (snapEnabled) {
				final byte KEYPAD_DIRECTION = direction;
				// This stepping runs only at render scale 1; when zoomed the flag stays false here
				// and is inverted below, so a zoomed view always goes on to scroll.
				if (AppController.getInstance().getRenderScale() <= 1) {
					// move the cursor by the current step
					short cursorOldX = this.cursorX;
					short cursorOldY = this.cursorY;
					// Direction 3 adds moveStep to x, 2 subtracts it, and 1 and 0 do the same on
					// y; with moveStep 7 a right press from x 100 lands on 107 before being
					// clamped to the content with margin 0 on that axis.
					this.cursorX += (KEYPAD_DIRECTION == 3) ? this.moveStep : ((KEYPAD_DIRECTION == 2) ? -this.moveStep : 0);
					this.cursorY += (KEYPAD_DIRECTION == 1) ? this.moveStep : ((KEYPAD_DIRECTION == 0) ? -this.moveStep : 0);

					// confine to page
					this.clampCursor(true, (short) 0);

					// Focus stays if moveFocus finds a region at the new point, if nothing had
					// focus, or if the point is still inside the old focused region; otherwise
					// reset clears it.
					final PageRegion touchedRegion = (PageRegion) page.scene.getFocus();
					if (page.scene.moveFocus(this.cursorX, this.cursorY, this.cursorX, this.cursorY, 2, 2, true, this.direction) || touchedRegion == null || ViewUtils.pointInRect(touchedRegion.getX(), touchedRegion.getY(), touchedRegion.getWidth(), touchedRegion.getHeight(), this.cursorX, this.cursorY)) {
					}
					else
						page.scene.reset();

					// repaint old and new cursor areas
					this.page.repaint(cursorOldX - 15, cursorOldY - 15, 30, 30);
					// A 30 by 30 square around the old point and around the new one is redrawn,
					// erasing the icon and drawing it again.
					this.page.repaint(this.cursorX - 15, this.cursorY - 15, 30, 30);

					// nearEdge is true when the cursor came within 20 units of the view edge it is
					// heading for, e.g. moving right past x 156 with scrollX 0 and a view 176
					// wide.
					boolean nearEdge = (KEYPAD_DIRECTION == 2 && this.cursorX < this.page.getScrollX() + 20) || (KEYPAD_DIRECTION == 3 && this.cursorX > this.page.getScrollX() + this.page.getViewWidth() - 20) || (KEYPAD_DIRECTION == 0 && this.cursorY < this.page.getScrollY() + 20) || (KEYPAD_DIRECTION == 1 && this.cursorY > this.page.getScrollY() + this.page.getViewHeight() - 20);
					if (nearEdge) {
						// cursor is near a view edge, reset moveStep
						moveStep = 5;
					}

					// scroll only when the cursor has reached a view edge
					moveSucceeded = !nearEdge;
				}

				// After this inversion the flag means scrolling should start: true when the step
				// reached a view edge or the view is zoomed, false when the cursor moved freely
				// inside the view.
				moveSucceeded = !moveSucceeded;
			}
			else
				moveSucceeded = !tryMove(direction);

			// On the other path tryMove returns true when the cursor moved inside the view, so
			// scrolling starts only when it returned false and canMove finds room that way.
			if (moveSucceeded && canMove(direction)) {
				timer = new Timer();

				final int RENDERSCALE = AppController.getInstance().getRenderScale();
				speed = 21;

				// Recorded so finishMove can work out which strip the scroll exposed.
				startX = page.getScrollX();
				startY = page.getScrollY();

				GraphicsWrapper g = page.getWrapper();
				// Mirroring is turned on only at wrapper scale 2, and drawing is disabled during
				// the scroll; finishMove enables drawing again and, when mirrored, unmirrors and
				// re-renders the stale area.
				g.setMirrored(g.getScale() == 2);
				g.setEnabled(false);

				if (page.scene != null)
					page.scene.getRenderer().cancel();

				// Snap points are searched 84 units ahead at scale 1, or render scale times the
				// frame width when zoomed.
				computeSnapPoints((short) (RENDERSCALE > 1 ? RENDERSCALE * cursorRect.width : 84));
				// The task runs at once and then every 100 ms until finishMove cancels the timer.
				timer.scheduleAtFixedRate(new HideTask(this, 0), 0, 100);

				page.onScrollStarted();
			}
		}
		else {
			// cursor currently moving
			if (((prevDirection == 1 && direction == 0) || (prevDirection == 0 && direction == 1)) || ((prevDirection == 2 && direction == 3) || (prevDirection == 3 && direction == 2)))
				finishMove();
			else {
				final int RENDERSCALE = AppController.getInstance().getRenderScale();
				// A fourth or later press sets a fixed top speed of 60 (120 zoomed), which
				// onTimeout does not decay.
				if (pressCount >= 4)
					speed = (short) (RENDERSCALE > 1 ? 120 : 60); // maximum speed after repeated presses
				else {
					// Repeating the same direction adds 20 (30 zoomed), capped at 60 (80 zoomed):
					// at scale 1 a speed of 15 goes to 35, then 55, then 60.
					if (prevDirection == direction) {
						final short SPEED_STEP = (short) (RENDERSCALE > 1 ? 30 : 20);
						speed = (short) Math.min(speed + SPEED_STEP, (short) (RENDERSCALE > 1 ? 80 : 60));
					}

					// For a running scroll the snap search widens to 84 * 4 = 336 units at scale
					// 1.
					computeSnapPoints((short) (RENDERSCALE > 1 ? RENDERSCALE * cursorRect.width : 84 * 4));
				}
			}
		}

		return true;
	}

	/**
	 * One scroll tick. While pressCount is below 4 the speed drops by 3, and if a snap point lies
	 * within this tick's reach the speed is cut to land on it. advance then moves by speed; a
	 * failed advance, a snap or any exception ends the move, and the controller is repainted each
	 * tick.
	 */
	public final void onTimeout(int param) {
		try {
			int snapDistance = -1;
			final int RENDERSCALE = AppController.getInstance().getRenderScale();

			// slowdown
			if (this.pressCount < 4) {
				this.speed -= 3;

				if (speed > 0) {
					if (snapPoints != null) {
						// Zoomed, the search starts at the frame's left edge; otherwise it starts
						// at scrollX + 1.
						final short SOURCE_X = (short) (RENDERSCALE > 1 ? cursorRect.left : page.getScrollX() + 1);

						boolean found = false;
						if (direction == 3) {
							int i = 0;
							int end = 0;
							// A point counts if it lies past SOURCE_X and within speed, plus half
							// the frame width when zoomed; e.g. scrollX 100 gives SOURCE_X 101,
							// and with speed 15 a point at 110 gives snapDistance 9.
							end = SOURCE_X + speed + (RENDERSCALE > 1 ? (cursorRect.width / 2) : 0);
							do {
								// -1 ends the list; computeSnapPoints writes it after the last
								// point whenever it keeps the array, so the loop stops inside it.
								if (snapPoints[i] == -1)
									break;

								// The first qualifying entry in array order wins; moving right
								// that is the table's entry order.
								if (snapPoints[i] > SOURCE_X) {
									if (snapPoints[i] <= end) {
										snapDistance = snapPoints[i] - SOURCE_X;
										found = true;
										break;
									}
								}
								i++;
							} while (true);
						}
						else if (direction == 2) {
							int i = 0;
							int end = 0;
							// Moving left, the window runs from SOURCE_X back by speed, plus half
							// the frame width when zoomed, and entries are in reverse table order.
							end = SOURCE_X - speed - (RENDERSCALE > 1 ? (cursorRect.width / 2) : 0);
							do {
								if (snapPoints[i] == -1)
									break;

								if (snapPoints[i] < SOURCE_X) {
									if (snapPoints[i] >= end) {
										snapDistance = SOURCE_X - snapPoints[i];
										found = true;
										break;
									}
								}
								i++;
							} while (true);
						}

						// speed becomes the exact distance, and the positive snapDistance below
						// ends the move after this final step.
						if (found) {
							// next snap point found
							speed = (short) snapDistance;
						}
					}
				}
			}

			// advance is evaluated before the snap test, so the last step onto the snap point is
			// taken before finishMove runs.
			boolean failedAdvance = !this.advance(direction, speed) || snapDistance > -1;
			if (failedAdvance)
				finishMove();
		}
		catch (Exception e) {
			finishMove();
			e.printStackTrace();
		}

		((Canvas) AppController.getInstance()).repaint();
	}

	/**
	 * Jumps straight to a scroll position, moving the buffer origin with it, then notifies the
	 * page and repaints everything; exceptions from the page are dropped.
	 */
	public final void scrollBoard(short x, short y) {
		// Each axis is clamped to 0 through the largest scroll, the document's width or height
		// less the view's, as advance and relayout keep it.
		x = (short) Math.max(0, Math.min(x, page.scene.contentWidth - page.toDocument(page.getViewWidth())));
		y = (short) Math.max(0, Math.min(y, page.scene.contentHeight - page.toDocument(page.getViewHeight())));

		try {
			page.scrollTo(x, y);
			page.getWrapper().setOrigin(-x, -y);
			page.onScrollChanged();
			page.repaintAll();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Scrolls the board one step in the given direction, snapping to a nearby region.
	 *
	 * @param direction
	 */
	public final void scrollStep(byte direction) {
		// Stored first because computeSnapPoints reads the field.
		this.direction = direction;

		// collect snap points in that direction
		computeSnapPoints((short) 10000);

		final boolean RENDERSCALE_LARGER_THAN_1 = (AppController.getInstance().getRenderScale() > 1);
		// A snap point is used only within THRESHOLD of the start: the frame width when zoomed,
		// otherwise 84 * 4 = 336.
		final short THRESHOLD = (RENDERSCALE_LARGER_THAN_1 ? (cursorRect.width) : 84 * 4);
		final short START_X = (RENDERSCALE_LARGER_THAN_1 ? cursorRect.left : page.getScrollX());
		final short START_Y = (RENDERSCALE_LARGER_THAN_1 ? cursorRect.top : page.getScrollY());

		// Only the first snap point is checked. The fallback steps 84 right for direction 3 and 84
		// left for any other direction, and the vertical position is kept.
		if (snapPoints == null || snapPoints.length == 0 || Math.abs(snapPoints[0] - START_X) > THRESHOLD) {
			// no snap point nearby, scroll by a fixed step
			scrollBoard((short) (START_X + (direction == 3 ? (84) : -(84))), (short) START_Y);

			return;
		}

		scrollBoard(snapPoints[0], (short) START_Y);
	}

	/**
	 * Fills snapPoints with targets 5 units before the x of each ShortTripleTable entry that
	 * intersects a box ahead of the current position, for directions 2 and 3 only. The box spans
	 * distance units from fromX; vertically it covers the visible rows less 30 screen units at top
	 * and bottom at scale 1, or the frame's rows when zoomed. Moving right, entries are scanned
	 * first to last; moving left, last to first.
	 */
	private void computeSnapPoints(short distance) {
		snapPoints = null;

		if (direction != 3 && direction != 2)
			return;

		final boolean RENDERSCALE_LARGER_THAN_1 = (AppController.getInstance().getRenderScale() > 1);

		ShortTripleTable quads = page.scene.getListener();
		if (quads == null)
			return;

		// One slot per entry plus one for the -1 marker, so the array has room even if every entry
		// is hit.
		snapPoints = new short[quads.entries.length + 1];
		int i = 0;

		// search box
		short fromX = page.getScrollX();
		int top = page.getScrollY() + page.toDocument(30)/*i.e. region top*/;
		int bottom = (page.getScrollY() + page.toDocument(page.getViewHeight())) - page.toDocument(30);

		if (RENDERSCALE_LARGER_THAN_1) {
			fromX = (short) (cursorRect.left + (direction == 3 ? 4 : 0));
			top = cursorRect.top;
			bottom = cursorRect.getBottom();
		}

		if (direction == 3) {
			int right = fromX + distance;

			for (int j = 0; j < quads.entries.length; ++j) {
				if (quads.entries[j].intersects(fromX, top, right, bottom)) {
					// quad hit
					final short SNAP_POINT = (short) (quads.entries[j].x - 5);

					if (SNAP_POINT > fromX)
						snapPoints[i++] = SNAP_POINT;
				}
			}
		}
		else if (direction == 2) {
			int left = fromX - distance;

			for (int j = quads.entries.length - 1; j >= 0; --j) {
				if (quads.entries[j].intersects(left, top, fromX, bottom)) {
					// quad hit
					final short SNAP_POINT = (short) (quads.entries[j].x - 5);

					if (SNAP_POINT < fromX)
						snapPoints[i++] = SNAP_POINT;
				}
			}
		}

		// With no hit snapPoints becomes null rather than holding only the marker.
		if (i == 0) {
			snapPoints = null;
			return;
		}

		// end marker
		snapPoints[i] = -1;
	}

	/**
	 * One step of speed units in direction; returns true if the frame or page moved. At wrapper
	 * scale above 1 the frame moves inside the view first, and the page scrolls only once the
	 * frame stops at an edge. A scroll clamps speed to the room left, rounds it down to a multiple
	 * of the scale, shifts the drawn screen and renders only the exposed strip.
	 */
	public final boolean advance(byte direction, int speed) {
		short oldx = page.getScrollX();
		short oldy = page.getScrollY();
		final int SCALE = page.getWrapper().getScale();

		if (speed <= 0)
			return false;

		if (SCALE > 1) {
			short pixels = (short) speed;

			// 1 would round down to 0 below, so it becomes 2; an odd speed such as 7 becomes 6.
			if (pixels == 1)
				++pixels;


			boolean moved = false;

			pixels -= (pixels % 2); // odd pixel counts can't be scrolled in double size, so use steps of 2

			switch (this.direction) {
				case 0:
					this.cursorRect.top -= pixels;
					// Moving up, the frame stops at the view's top (scrollY) and falls through to
					// scroll the page.
					if (this.cursorRect.top <= oldy) {
						this.cursorRect.top = oldy;
						moved = false;
					}
					else
						moved = true;
					break;

				case 1:
					short limit = (short) (oldy + this.page.toDocument(page.getViewHeight()));
					this.cursorRect.top += pixels;
					// Moving down, a step that would push the frame's bottom past the view's
					// bottom is undone, so the page scrolls instead.
					if (this.cursorRect.getBottom() > limit) {
						this.cursorRect.top -= pixels;
						moved = false;
					}
					else
						moved = true;
					break;

				case 2:
					this.cursorRect.left -= pixels;
					if (this.cursorRect.left <= oldx) {
						this.cursorRect.left = oldx;
						moved = false;
					}
					else
						moved = true;
					break;

				case 3:
					limit = (short) (oldx + this.page.toDocument(page.getViewWidth()));
					this.cursorRect.left += pixels;
					if (this.cursorRect.getRight() > limit) {
						this.cursorRect.left -= pixels;
						moved = false;
					}
					else
						moved = true;
					break;
				default:
					moved = true;
					break;
			}

			if (moved)
				return moved;
		}

		// don't care about original pixels after this
		if ((direction != 0 && direction != 1)) {
			// AVAIL is the largest horizontal scroll; content no wider than the view puts x back
			// to 0 and reports no move.
			final int AVAIL = page.scene.contentWidth - page.toDocument(page.getViewWidth());
			if (AVAIL <= 0) {
				// everything fits, change x position
				page.scrollTo((short) 0, oldy);
				return false;
			}

			if (direction == 2) {
				if (oldx == 0)
					return false;

				// The step is clamped to the room left: e.g. moving right with oldx 190, AVAIL 200
				// and speed 18 gives 10.
				speed = (speed > oldx) ? oldx : speed;
			}
			else {
				if (oldx == AVAIL)
					return false;

				speed = (speed + oldx <= AVAIL) ? speed : (AVAIL - oldx);
			}

			// Rounded down to a multiple of the wrapper scale, e.g. 15 at scale 2 gives 14.
			speed -= (speed % SCALE);

			// x is the document column where the exposed strip starts: the new left edge when
			// moving left, the old right edge when moving right.
			int x = 0;
			short newX;
			if (direction == 2) {
				// scrolling to left
				x = oldx - speed;
				// Already drawn pixels are shifted on screen by the step, so renderArea only has
				// to draw the exposed strip.
				ViewUtils.copyScreenArea(0, 0, page.getViewWidth() - page.toScreen(speed), page.getViewHeight(), page.toScreen(speed), 0);
				newX = (short) (oldx - speed);
				cursorRect.left -= speed;
			}
			else {
				// scrolling to right
				x = oldx + page.toDocument(page.getViewWidth());
				ViewUtils.copyScreenArea(page.toScreen(speed), 0, page.getViewWidth() - page.toScreen(speed), page.getViewHeight(), 0, 0);
				cursorRect.left += speed;
				newX = (short) (oldx + speed);
			}

			// The cast keeps values up to 127; the highest speed set by handleKey is 120.
			applyMove((byte) speed);
			// The buffer origin and scroll position move to the new x before the strip is
			// rendered.
			page.getWrapper().setOrigin(-newX, -oldy);
			page.scrollTo(newX, oldy);
			page.renderArea(x, oldy, speed, page.toDocument(page.getViewHeight()));

			return true;
		}
		else {
			// everything fits, change y position
			final int AVAIL = page.scene.contentHeight - page.toDocument(page.getViewHeight());
			if (AVAIL <= 0) {
				page.scrollTo(oldx, (short) 0);
				return false;
			}

			int y = 0;
			if (direction == 0) {
				if (oldy == 0)
					return false;

				speed = (speed > oldy) ? oldy : speed;
			}
			else {
				if (oldy == AVAIL)
					return false;

				speed = (speed + oldy <= AVAIL) ? speed : (AVAIL - oldy);
			}

			// make result aligned to zoom level
			speed -= (speed % SCALE);

			short newY;
			if (direction == 0) {
				// scrolling up
				y = oldy - speed;
				ViewUtils.copyScreenArea(0, 0, page.getViewWidth(), page.getViewHeight() - page.toScreen(speed), 0, page.toScreen(speed));
				newY = (short) (oldy - speed);
				cursorRect.top -= speed;
			}
			else {
				// scrolling down
				y = oldy + page.toDocument(page.getViewHeight());
				ViewUtils.copyScreenArea(0, page.toScreen(speed), page.getViewWidth(), page.getViewHeight() - page.toScreen(speed), 0, 0);
				newY = (short) (oldy + speed);
				cursorRect.top += speed;
			}

			applyMove((byte) speed);
			page.getWrapper().setOrigin(-oldx, -newY);
			page.scrollTo(oldx, newY);
			page.renderArea(oldx, y, page.toDocument(page.getViewWidth()), speed);

			return true;
		}
	}

	/**
	 * Stops the timer, then redraws what scrolling left stale. finishing guards against re-entry.
	 * A key and a timer tick may both end the move, each on its own thread.
	 */
	private synchronized void finishMove() {
		final AppController controller = AppController.getInstance();

		// The timer is stopped before the finishing check, so even a nested call stops ticks.
		if (timer != null)
			timer.cancel();
		timer = null;

		try {
			if (finishing)
				return;

			finishing = true;
			final short PAGEX1 = page.getScrollX();
			final short PAGEY1 = page.getScrollY();
			final GraphicsWrapper buffer = page.getWrapper();
			final short EXPOSEDWIDTH = (short) page.toDocument(page.getViewWidth());
			final short EXPOSEDHEIGHT = (short) page.toDocument(page.getViewHeight());

			Rect regionToDraw = null;

			// Only a scroll shorter than the view on both axes and along a single axis leaves a
			// strip to draw: from (0,0) to (63,0) with a view 176 wide, the strip starts at x 176
			// and is 63 wide. With no scroll regionToDraw stays null; any other scroll redraws the
			// whole view.
			int dx = Math.abs(startX - PAGEX1);
			int dy = Math.abs(startY - PAGEY1);

			if (dx < EXPOSEDWIDTH && dy < EXPOSEDHEIGHT && (startX == PAGEX1 || startY == PAGEY1)) {
				if (startX < PAGEX1)
					regionToDraw = new Rect(startX + EXPOSEDWIDTH, startY, dx, EXPOSEDHEIGHT);
				else if (startX > PAGEX1)
					regionToDraw = new Rect(PAGEX1, startY, dx, EXPOSEDHEIGHT);

				if (startY < PAGEY1)
					regionToDraw = new Rect(startX, startY + EXPOSEDHEIGHT, EXPOSEDWIDTH, dy);
				else if (startY > PAGEY1)
					regionToDraw = new Rect(startX, PAGEY1, EXPOSEDWIDTH, dy);
			}
			else
				regionToDraw = new Rect(PAGEX1, PAGEY1, EXPOSEDWIDTH, EXPOSEDHEIGHT);

			// Drawing was disabled in handleKey when the scroll started.
			buffer.setEnabled(true);
			// Mirroring was set in handleKey at wrapper scale 2; then the area goes through
			// renderArea, otherwise the scene renders straight into the buffer.
			if (buffer.isMirrored()) {
				buffer.setMirrored(false);

				if (regionToDraw != null) {
					buffer.setEnabled(true);
					page.renderArea(regionToDraw.left, regionToDraw.top, regionToDraw.width, regionToDraw.height);
				}
			}
			else if (regionToDraw != null) {
				page.scene.render(buffer, regionToDraw.left, regionToDraw.top, regionToDraw.width, regionToDraw.height, true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on every exit, so snapSteps always returns to 0 after a move.
			finishing = false;
			snapSteps = 0;

			// The cursor repair below applies only at render scale 1 with the navigator shown.
			if (controller.getHideNavigator() || controller.getRenderScale() > 1)
				return;

			if (released) {
				final Rect targetArea = page.getViewport();

				// A cursor left outside the view is pulled back in, 5 units from the edge on the
				// moving axis.
				if (!targetArea.contains(cursorX, cursorY)) {
					// fix cursor position
					clampCursor(false, (short) 5);
					page.repaint(cursorX - 15, cursorY - 15, 30, 30);
				}

				// no region selected: try to snap the cursor into a nearby region
				if (page.scene.getFocus() == null && snapIntoRegion()) {
					page.repaint(cursorX - 15, cursorY - 15, 30, 30);
				}
			}
		}
	}

	/**
	 * Steps the point cursor at render scale 1 and returns true when it stays inside the view with
	 * no scroll needed. A false return makes handleKey start scrolling: when zoomed or with no
	 * current page, when a snapped region needs a scroll, when no free area lies ahead, or when
	 * the cursor leaves the view. It tries, in order, to snap into a region just ahead, to move
	 * focus within an 84-unit box ahead, and otherwise takes a plain 60-unit step.
	 */
	public final boolean tryMove(byte direction) {
		if (AppController.getInstance().getRenderScale() > 1 || AppController.getInstance().getCurrentPage() == null)
			return false;

		final short oldx = cursorX;
		final short oldy = cursorY;

		final PageRegion targetRegion = (PageRegion) page.scene.getFocus();
		this.direction = direction;

		if (snapIntoRegion()) {
			// cursor snapped into a region

			boolean scrollNeeded = false;

			// Unless hitTestPopup takes the move, a scroll is needed when the page can still move
			// and the focused region overlaps the view as it would be 89 units further on.
			if (!ViewUtils.hitTestPopup(direction, cursorX, cursorY, false)) {
				short nextScrollX = this.page.getScrollX();
				short nextScrollY = page.getScrollY();

				switch (direction) {
					case 0:
						nextScrollY -= 89;
						break;
					case 1:
						nextScrollY += 89;
						break;
					case 2:
						nextScrollX -= 89;
						break;
					case 3:
						nextScrollX += 89;
						break;
					default:
						break;
				}

				// confine to page
				clampCursor(true, (short) 5);

				Rect boardRect = new Rect(nextScrollX, nextScrollY, page.toDocument(page.getViewWidth()), page.toDocument(page.getViewHeight()));
				final PageRegion targetRegion2 = (PageRegion) page.scene.getFocus();

				if (canMove(direction) && ViewUtils.rectsOverlap(boardRect.left, boardRect.top, boardRect.width, boardRect.height, targetRegion2.getX(), targetRegion2.getY(), targetRegion2.getWidth(), targetRegion2.getHeight()))
					scrollNeeded = true;
			}
			else
				clampCursor(true, (short) 5); // confine to page

			if (!scrollNeeded) {
				page.repaint(oldx - 15, oldy - 15, 30, 30);
				page.repaint(cursorX - 15, cursorY - 15, 30, 30);
			}

			if (!scrollNeeded)
				return true;

			return false;
		}

		Rect searchBox = ViewUtils.alignedRect(cursorX, cursorY, (short) 84, (short) 84, direction);

		// moveFocus is tried only while the page can move that way; if it finds nothing, the move
		// becomes a scroll.
		if (canMove(direction) && !page.scene.moveFocus(cursorX, cursorY, searchBox.left, searchBox.top, searchBox.width, searchBox.height, false, direction)) {
			// not in a free area, see if popup target

			if (!ViewUtils.hitTestPopup(direction, cursorX, cursorY, true)) {
				short thisLocationX = cursorX;
				short thisLocationY = cursorY;

				switch (direction) {
					case 0:
						thisLocationY -= 84;
						break;
					case 1:
						thisLocationY += 84;
						break;
					case 2:
						thisLocationX -= 84;
						break;
					case 3:
						thisLocationX += 84;
						break;
					default:
						break;
				}

				// leaving the selected region
				if (targetRegion != null && !ViewUtils.pointInRect(targetRegion.getX(), targetRegion.getY(), targetRegion.getWidth(), targetRegion.getHeight(), thisLocationX, thisLocationY))
					page.scene.reset();

				// These snapSteps make applyMove draw the cursor toward the page centre during the
				// coming scroll.
				computeSnapSteps(direction);
			}

			return false;
		}

		// Reached when focus moved or the page is at its edge; the cursor then steps 60 units.
		switch (direction) {
			case 0:
				cursorY -= 60;
				break;
			case 1:
				cursorY += 60;
				break;
			case 2:
				cursorX -= 60;
				break;
			case 3:
				cursorX += 60;
				break;
			default:
				break;
		}

		// confine to page
		clampCursor(true, (short) 5);

		// Leaving the focused region's bounds clears focus.
		if (targetRegion != null && !ViewUtils.pointInRect(targetRegion.getX(), targetRegion.getY(), targetRegion.getWidth(), targetRegion.getHeight(), cursorX, cursorY))
			page.scene.reset();

		// The test area moves the viewport's left and top out by 5 and cuts its width and height
		// by 5; a cursor outside it is pulled into the view and the move becomes a scroll.
		final Rect sameArea = page.getViewport();
		sameArea.left -= 5;
		sameArea.top -= 5;
		sameArea.width -= 5;
		sameArea.height -= 5;

		if (!sameArea.contains(cursorX, cursorY)) {
			// fix cursor position
			clampCursor(false, (short) 5);
			computeSnapSteps(direction);

			return false;
		}

		// repaint old and new cursor areas
		page.repaint(oldx - 15, oldy - 15, 30, 30);
		page.repaint(cursorX - 15, cursorY - 15, 30, 30);

		return true;
	}

	/**
	 * Looks for a region in a 60 by 25 box ahead of the cursor with moveFocus. When one takes
	 * focus, the cursor goes to the centre of the box after it is intersected with the region's
	 * bounds; e.g. an intersected box with left 130 and width 30 gives cursorX 145. Otherwise it
	 * returns false and leaves the cursor alone.
	 */
	private boolean snapIntoRegion() {
		Rect searchBox = ViewUtils.alignedRect(cursorX, cursorY, (short) 60, (short) 25, direction);
		final PageRegion targetRegion;

		if (page.scene.moveFocus(cursorX, cursorY, searchBox.left, searchBox.top, searchBox.width, searchBox.height, true, direction) && (targetRegion = (PageRegion) page.scene.getFocus()) != null) {
			searchBox.intersect(targetRegion.getX(), targetRegion.getY(), targetRegion.getWidth(), targetRegion.getHeight());
			cursorX = (short) (searchBox.left + searchBox.width / 2);
			cursorY = (short) (searchBox.top + searchBox.height / 2);
			return true;
		}

		return false;
	}

	/**
	 * Sets snapSteps so that applyMove draws the cursor toward (getCenterX, getCenterY) while
	 * scrolling. Each unit is a quarter of the distance from the scroll origin to that centre.
	 * snapSteps counts such quarters from the cursor to the centre, plus one. It is positive while
	 * the cursor is behind the centre in the move direction and negative once past it; e.g. a
	 * quarter of 22 and a cursor 40 behind gives 40 / 22 + 1 = 2.
	 */
	private void computeSnapSteps(byte direction) {
		final short xStep = (short) ((page.getCenterX() - page.getScrollX()) / 4);
		final short yStep = (short) ((page.getCenterY() - page.getScrollY()) / 4);

		final short diffX = (short) Math.abs(page.getCenterX() - cursorX);
		final short diffY = (short) Math.abs(page.getCenterY() - cursorY);

		snapSteps = 0;

		switch (direction) {
			case 0:
				snapSteps = (short) (diffY / yStep + 1);
				if (cursorY < page.getCenterY()) {
					snapSteps = (short) -snapSteps;
				}
				break;
			case 1:
				snapSteps = (short) (diffY / yStep + 1);
				if (cursorY > page.getCenterY()) {
					snapSteps = (short) -snapSteps;
				}
				break;
			case 2:
				snapSteps = (short) (diffX / xStep + 1);
				if (cursorX < page.getCenterX()) {
					snapSteps = (short) -snapSteps;
				}
				break;
			case 3:
				snapSteps = (short) (diffX / xStep + 1);
				if (cursorX > page.getCenterX()) {
					snapSteps = (short) -snapSteps;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Called by advance before scrollTo, so getViewport still returns the view from before the
	 * step. With no focus, the cursor moves by amount plus snapSteps and is clamped into that view
	 * with margin amount. With a focused region, the view is shifted by amount to predict the next
	 * one; if the cursor would fall outside it, or it is empty, focus is cleared, the cursor
	 * clamped and snapSteps recomputed.
	 */
	private void applyMove(byte amount) {
		final PageRegion targetRegion;

		if ((targetRegion = (PageRegion) page.scene.getFocus()) == null) {
			switch (direction) {
				case 0:
					cursorY -= (short) (amount + snapSteps);
					break;
				case 1:
					cursorY += (short) (amount + snapSteps);
					break;
				case 2:
					cursorX -= (short) (amount + snapSteps);
					break;
				case 3:
					cursorX += (short) (amount + snapSteps);
					break;
				default:
					break;
			}

			clampCursor(false, amount);
			return;
		}

		Rect targetRegionRect = page.getViewport();

		switch (direction) {
			case 0:
				targetRegionRect.top -= amount;
				break;
			case 1:
				targetRegionRect.top += amount;
				break;
			case 2:
				targetRegionRect.left -= amount;
				break;
			case 3:
				targetRegionRect.left += amount;
				break;
			default:
				break;
		}

		boolean remove = false;

		if (!targetRegionRect.contains(cursorX, cursorY))
			remove = true;

		if (remove || targetRegionRect.isEmpty()) {
			page.scene.reset();
			clampCursor(false, amount);
			computeSnapSteps(direction);
		}
	}

	/**
	 * Clamps only the axis of the current direction, to the content (onPage) or the current
	 * viewport. It keeps the cursor val units from the low edge and 4 + val from the high edge;
	 * e.g. contentWidth 400 and val 5 allow x from 5 to 391.
	 */
	private void clampCursor(boolean onPage, short val) {
		// image region
		short left = val;
		short right = (short) (page.scene.contentWidth - 4 - val);
		short top = val;
		short bottom = (short) (page.scene.contentHeight - 4 - val);

		if (!onPage) {
			// line region
			Rect rect = page.getViewport();
			left = (short) (rect.left + val);
			right = (short) (rect.getRight() - 4 - val);
			top = (short) (rect.top + val);
			bottom = (short) (rect.getBottom() - 4 - val);
		}

		if (direction == 2 || direction == 3) {
			cursorX = (cursorX < left) ? left : ((cursorX > right) ? right : cursorX);
		}

		if (direction == 0 || direction == 1) {
			cursorY = (cursorY < top) ? top : ((cursorY > bottom) ? bottom : cursorY);
		}
	}

	/**
	 * Tells whether the page (wrapper scale 1) or the frame (other scales) still has room in
	 * direction. Up and left need a position above 0; down and right need an edge short of the
	 * content height or width. Any other direction returns true.
	 */
	private boolean canMove(byte direction) {
		final int SCALE = page.getWrapper().getScale();

		switch (direction) {
			case 0: {
				short x2 = (SCALE == 1) ? page.getScrollY() : cursorRect.top;
				if (x2 != 0)
					return true;
				return false;
			}

			case 1: {
				int x2 = (SCALE == 1) ? (page.getScrollY() + page.toDocument(page.getViewHeight())) : cursorRect.getBottom();
				if (x2 < page.scene.contentHeight)
					return true;
				return false;
			}

			case 2: {
				short x2 = (SCALE == 1) ? page.getScrollX() : cursorRect.left;
				if (x2 != 0)
					return true;
				return false;
			}

			case 3: {
				int x2 = (SCALE == 1) ? (page.getScrollX() + page.toDocument(page.getViewWidth())) : cursorRect.getRight();
				if (x2 < page.scene.contentWidth)
					return true;
				return false;
			}

			default:
				return true;
		}
	}

	/**
	 * Converts the cursor, or the frame's corner when zoomed, to screen coordinates using the
	 * scroll position. In full screen x and y become (width - y, x), and images are drawn turned
	 * 90 degrees.
	 */
	public final void paint(Graphics g) {
		if (page == null || page.scene == null)
			return;

		final AppController controller = AppController.getInstance();
		int x2;
		if (controller.getRenderScale() > 1)
			x2 = page.getScreenX() + page.toScreen(-page.getScrollX() + cursorRect.left);
		else
			x2 = page.getScreenX() + page.toScreen(-page.getScrollX() + cursorX);

		int y2 = page.getScreenY() + page.toScreen(-page.getScrollY() + (controller.getRenderScale() > 1 ? cursorRect.top : cursorY));

		// rotated display
		boolean mirrored = false;

		if (EvdeNix.instance().m_settings.fullScreen) {
			// swap x,y
			mirrored = true;

			int tmp = x2;
			x2 = ((Displayable) controller).getWidth() - y2;
			y2 = tmp;
		}

		// At render scale 1 an icon is drawn with its corner 4 pixels up and left of the point:
		// the hand over a focused region, the wait icon while the network controller is busy, and
		// the selection icon otherwise.
		if (controller.getRenderScale() == 1) {
			// center mark cursor position
			int topLeftX = x2 - 4;
			int topLeftY = y2 - 4;

			PageRegion currentRegion = (PageRegion) page.scene.getFocus();

			if (currentRegion != null)
				// show pointing finger cursor
				g.drawRegion(handImage, 0, 0, 16, 21, (mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE), topLeftX, topLeftY, 0);
			else if (EvdeNix.instance().m_networkController.busy)
				// image loading
				g.drawRegion(waitImage, 0, 0, 18, 16, (mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE), topLeftX, topLeftY, 0);
			else
				// no selection, draw rect
				g.drawRegion(selectionImage, 0, 0, 16, 16, (mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE), topLeftX, topLeftY, 0);

			return;
		}

		// zoom cursor frame
		page.getImage().getWidth();
		final int WIDTH = mirrored ? page.toScreen(cursorRect.height) : page.toScreen(cursorRect.width);
		final int HEIGHT = mirrored ? page.toScreen(cursorRect.width) : page.toScreen(cursorRect.height);

		// Four nested frames, each 1 pixel further in and 2 smaller, brighten from 0x8888AA to
		// 0xEEEEDD; when mirrored they extend to the left of x2.
		for (int i = 0; i < 4; ++i) {
			g.setColor(0x8888AA + (0x222211 * i));
			g.drawRect(x2 + i - (mirrored ? WIDTH : 0), y2 + i, WIDTH - (i << 1), HEIGHT - (i << 1));
		}

		// The zoom icon sits at the frame's centre, less 4 for its corner.
		g.drawRegion(zoomImage, 0, 0, 17, 16, (mirrored ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE), x2 - 4 + (mirrored ? -(WIDTH / 2) : (WIDTH / 2)), y2 - 4 + (HEIGHT / 2), 0);
	}
}
