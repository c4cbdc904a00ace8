/*
 * Finds typed text in the labels of the current page and highlights each hit by setting a
 * character selection on that label. Each edit goes to onTextEdited, which grows or shrinks the
 * current selection when the query only gained or lost its last character, and otherwise runs
 * searchAll from the visible area. Find next, Previous and the down and up keys continue from the
 * current match through searchFrom, which walks containers and wraps around the scene, while
 * matchInItem does the matching inside labels and centers the view. The field match is the state
 * all of these share, and cancelEdit leaves the cursor on it and clears its highlight.
 */
package evdenix;

import unnamed.AppController;
import unnamed.Component;
import unnamed.Control;
import unnamed.Label;
import unnamed.ListNode;
import unnamed.Page;
import unnamed.PageRegion;
import unnamed.Rect;
import unnamed.Scene;

public final class FindTextBar extends TextInputScreen {
	/**
	 * The label holding the current highlighted hit, or null; its selection start and end are
	 * inclusive character indexes, and -1, -1 means no selection.
	 */
	private Label match;
	/**
	 * Query as of the previous onTextEdited call, compared with text to tell a one-character
	 * deletion or extension from a fresh query.
	 */
	private String lastText;
	/**
	 * searchForward sets the walk direction for searchFrom and matchInItem; busy makes a nested
	 * onTextEdited call return at once while one is running.
	 */
	private boolean searchForward = false, busy = false;

	/**
	 * The query starts empty and lastText equals it, so the first typed character is treated as a
	 * fresh query; the current page's scene is reset before any search runs.
	 */
	public FindTextBar() {
		text = new String("");
		this.lastText = text;
		Page page = AppController.getInstance().getCurrentPage();
		page.scene.reset();
	}

	protected final String getMenuLabel() {
		return "Find next";
	}

	protected final String getExtraLabel() {
		return "Previous";
	}

	protected final void onTextChanged() {}

	/**
	 * Previous searches backward from the current match; with no match, searchFrom gets null and
	 * returns false without a message.
	 */
	protected final boolean onExtraAction() {
		searchForward = false;
		this.searchFrom(this.match);
		return true;
	}

	/**
	 * Find next takes the same path as Previous, but forward.
	 */
	protected final void onMainAction() {
		searchForward = true;
		this.searchFrom(this.match);
	}
	
	/**
	 * Unhides the navigator and, when there is a match, brings the view back within the content
	 * before moving the cursor onto the match; the base class then ends editing.
	 */
	protected final void cancelEdit() {
		AppController ac = AppController.getInstance();
		CursorTool cursor = ac.getNavigator();
		
		ac.setHideNavigator(false);
		if (this.match != null) {
			Page article = AppController.getInstance().getCurrentPage();
			Scene s = article.scene;
			Rect viewport = article.getViewport();
			// If the viewport reaches past the content's right or bottom edge, that axis is
			// scrolled back so the view ends at the edge: content width 800 and a view 240
			// document units wide give x 560. An axis that stays within the content keeps its
			// current scroll.
			if (viewport.getBottom() > s.contentHeight || viewport.getRight() > s.contentWidth)
			{
				cursor.scrollBoard((short)(viewport.getRight() > s.contentWidth ? s.contentWidth - article.toDocument(article.getViewWidth()) : article.getScrollX()), (short)(viewport.getBottom() > s.contentHeight ? s.contentHeight - article.toDocument(article.getViewHeight()) : article.getScrollY()));
			}
			
			// The cursor is placed at the start of the match's selection, and the highlight is
			// removed before the base class ends editing.
			cursor.setCursorPosition(this.match.getSelectionX(), this.match.getY());
			this.match.setSelection((byte)-1, (byte)-1);
			if ((this.match.getFlags() & 0x20) == 0x20) cursor.tryMove((byte) 4);
		}
		
		super.cancelEdit();
	}

	public final boolean keyPressed(int keycode) {
		// While the popup menu is shown, every key goes to it; otherwise up runs Previous and down
		// runs Find next.
		if (popupMenu.isVisible()) return super.keyPressed(keycode);
		if (keycode == AppController.keyUp) {
			this.onExtraAction();
			return true;
		} else if (keycode == AppController.keyDown) {
			this.onMainAction();
			return true;
		}
		
		return super.keyPressed(keycode);
	}
			
	protected final void onTextEdited() {
		if (busy) return;
		busy = true;
		
		// Any exception is swallowed, and lastText is still updated afterwards, so the next edit
		// is compared against this text.
		try {
			// One character deleted from the end shrinks the current selection instead of
			// searching again. The selection end is inclusive: 4..6 becomes 4..5, and a selection
			// of one character is cleared.
			if (this.text.length() == this.lastText.length() - 1 && this.lastText.startsWith(this.text) && this.match != null) {
				if (this.match.getSelectionEnd() == this.match.getSelectionStart()) this.match.setSelection((byte)-1, (byte)-1);
				else this.match.setSelection(this.match.getSelectionStart(), (byte)(this.match.getSelectionEnd() - 1));
			}
			else {
				// A single character always starts a fresh search over the scene.
				if (this.text.length() == 1) this.searchAll(this.text);
				else {
					if (this.match != null) {
						Label label = this.match;
						
						// Typing one more character keeps the current match if the label's
						// character just past the selection equals the new last character: in
						// "hello" with 1..2 selected and the text now "ell", index 3 is 'l', so
						// the selection grows to 1..3. Otherwise the whole scene is searched
						// again.
						if (label.text.length() > label.getSelectionEnd() + 1 && label.text.substring(label.getSelectionEnd() + 1).charAt(0) == this.text.charAt(this.text.length() - 1)) {
							label.setSelection(label.getSelectionStart(), (byte)(label.getSelectionEnd() + 1));
						}
						else this.searchAll(this.text);
					}
					else this.searchAll(this.text);
				}
			}
		} catch (Exception e) {
		}
		
		this.lastText = this.text;
		busy = false;
	}
	
	/**
	 * Clears any current match, then looks for the first hit at or after the visible area; it
	 * returns true when found and otherwise falls back to a wrapping forward search from the
	 * scene's first label.
	 */
	private boolean searchAll(String newText) {
		int foundItems = 0;
		// A new search always runs in the searchForward direction, continuing past each match's
		// selection end.
		this.searchForward = true;
		Page article = AppController.getInstance().getCurrentPage();
		Component scene = article.scene;
		Rect viewport = article.getViewport();
		if (this.match != null) this.match.setSelection((byte)-1, (byte)-1);
		this.match = null;
		
		for (ListNode item = scene.getInner(); item != null; item = item.getSibling()) {
			// flag 4 marks a control holding child items
			if ((item.getFlags() & 4) == 4) {
				Control itemControl = (Control)item;
				// Containers are skipped until one accepts the viewport rect; once a label in such
				// a container has qualified, every later container is searched from its first
				// child.
				if (foundItems != 0 || itemControl.acceptsRect(viewport.left, viewport.top, viewport.width, viewport.height)) {
					ListNode start = itemControl.getInner();
					if (foundItems == 0) {
						for (ListNode innerItem = item.getInner(); innerItem != null; innerItem = innerItem.getSibling()) {
							// flag 0x10 marks a text label
							if ((innerItem.getFlags() & 0x10) == 0x10) {
								Label currentItem = (Label)innerItem;
								// A label qualifies unless it lies wholly outside the viewport and
								// starts right of its right edge or below its bottom edge, so the
								// search begins at the first label not past the visible area.
								foundItems = (!ViewUtils.rectsOverlap(viewport.left, viewport.top, viewport.width, viewport.height, currentItem.getX(), currentItem.getY(), currentItem.getWidth(), currentItem.getHeight()) && (currentItem.getX() > viewport.getRight() || currentItem.getY() > viewport.getBottom())) ? 0 : 1;
								if (foundItems != 0) {
									start = currentItem;
									break;
								}
							}
						}
					}
					
					// When no label qualified, start is still the container's first child, and the
					// whole container is searched.
					if (this.matchInItem(newText, start)) return true;
				}
			}
		}

		// Nothing from the viewport onward matched, so the search restarts from the first label of
		// the first container and wraps around; with an empty scene the not-found message is shown
		// instead.
		if (scene.getInner() != null) return this.searchFrom(scene.getInner().getInner());
		else {
			AppController.getInstance().status.showMessage("NOT FOUND", (short)4000);
			return false;
		}
	}
	
	/**
	 * Searches onward from start in the searchForward direction: first the rest of start's own
	 * container, then the following or preceding containers, then from the scene's first or last
	 * container around to start's container, which is scanned again in full to cover labels on the
	 * far side of start.
	 */
	private boolean searchFrom(ListNode start) {
		if (start == null) return false;
		if (this.matchInItem(this.text, start)) return true;
		else {
			// start.owner is the container holding start; backward walks enter each container at
			// its last child via getOuter.
			ListNode iterator = this.searchForward ? start.owner.getSibling() : start.owner.getPrevious();
			
			while (iterator != null) {
				if (this.matchInItem(this.text, this.searchForward ? iterator.getInner() : iterator.getOuter())) return true;
				iterator = this.searchForward ? iterator.getSibling() : iterator.getPrevious();
			}
			
			Page page = AppController.getInstance().getCurrentPage();
			Component scene = page.scene;
			
			iterator = this.searchForward ? scene.getInner() : scene.getOuter();
			// With containers A, B, C and start in B going forward, the scan order is the rest of
			// B, then C, then A and B, stopping before C.
			ListNode stop = this.searchForward ? start.owner.getSibling() : start.owner.getPrevious();
			
			// stop lies in the old scene when the page changed since the last match
			while (iterator != null && iterator != stop) {
				if (this.matchInItem(this.text, this.searchForward ? iterator.getInner() : iterator.getOuter())) return true;
				iterator = this.searchForward ? iterator.getSibling() : iterator.getPrevious();
			}
			
			// Every container was tried, so NOT FOUND is shown on the status and false is
			// returned.
			AppController.getInstance().status.showMessage("NOT FOUND", (short)4000);
			return false;
		}
	}
	
	/**
	 * Walks labels from start and searches each one case-insensitively through toLowerCase; on a
	 * hit it moves the selection to that label, makes it the match, centers the view on it and
	 * returns true. A null start, or a null or empty query, returns false.
	 */
	private boolean matchInItem(String searchText, ListNode start) {
		if (start == null || searchText == null || searchText.length() == 0) return false;
		ListNode innerItem = start;
		
		while (innerItem != null) {
			if ((innerItem.getFlags() & 0x10) == 0x10) {
				Label currentItem = (Label)innerItem;
				// lastMatch keeps the match from before this label was examined, for the backward
				// same-spot check below.
				PageRegion lastMatch = this.match;
				boolean found = false;
				
				String checkString = currentItem.text.toLowerCase();
				String searchString = searchText.toLowerCase();
				short charPos = 0, cap = (short)checkString.length();
				
				// Inside the current match's label only part of the text is searched. With
				// selection 4..6, searchForward true scans from index 7, and otherwise only
				// indexes 0..3. A match must also end before cap.
				if (currentItem == this.match) {
					if (this.searchForward) charPos = (short)(this.match.getSelectionEnd() + 1);
					else cap = (short)this.match.getSelectionStart();
				}
				
				if (charPos < cap) {
					char firstChar = searchString.charAt(0);
					int searchLength = searchString.length();
					while (charPos < cap) {
						if (checkString.charAt(charPos++) == firstChar) {
							short searchPos = 1;
							while (charPos < cap && searchPos < searchLength) {
								if (checkString.charAt(charPos) == searchString.charAt(searchPos)) {
									++charPos;
									++searchPos;
								}
								else break;
							}
							
							if (searchPos == searchLength) {
								found = true;
								if (this.match != null) this.match.setSelection((byte)-1, (byte)-1);
								// The selection end is inclusive: finding "abc" in "xxabc" leaves
								// charPos at 5, so the selection is 2..4.
								currentItem.setSelection((byte)(charPos - searchLength), (byte)(charPos - 1));
								this.match = currentItem;
								break;
							}
							// A failed partial run is scanned again from its second character,
							// where the real occurrence may begin: "aab" in "aaab".
							charPos -= searchPos - 1;
						}
					}
				}
				
				if (found) {
					if (!this.searchForward) {
						// same spot as the previous match: clear it and keep looking
						if (lastMatch != null && lastMatch.getX() == this.match.getX() && lastMatch.getY() == this.match.getY() && lastMatch.getWidth() == this.match.getWidth() && lastMatch.getHeight() == this.match.getHeight()) {
							this.match.setSelection((byte)-1, (byte)-1);
						}
						else {
							this.centerOn(currentItem.getSelectionX(), currentItem.getY());
							return true;
						}
					}
					else {
						// Going forward, when ViewUtils.findDuplicateSibling returns a label for
						// the match, the selection is copied onto that label, cleared on the old
						// one, and the returned label becomes the match.
						Label selectClone = (Label)ViewUtils.findDuplicateSibling(this.match);
						if (selectClone != null) {
							selectClone.setSelection(this.match.getSelectionStart(), this.match.getSelectionEnd());
							this.match.setSelection((byte)-1, (byte)-1);
							this.match = selectClone;
						}
						this.centerOn(this.match.getSelectionX(), this.match.getY());
						return true;
					}
				}
			}
			// The walk direction follows searchForward, the same as the container walk in
			// searchFrom.
			innerItem = this.searchForward ? innerItem.getSibling() : innerItem.getPrevious();
		}
		
		return false;
	}
	
	/**
	 * Scrolls so the document point sits at the view's center, subtracting half the view size
	 * converted to document units and clamping at 0: x 500 with a view 240 units wide scrolls to
	 * 380, while x 50 scrolls to 0.
	 */
	private void centerOn(short x, short y) {
		Page article = AppController.getInstance().getCurrentPage();
		short centerX = (short)Math.max(0, x - (article.toDocument(article.getViewWidth()) / 2));
		short centerY = (short)Math.max(0, y - (article.toDocument(article.getViewHeight()) / 2));
		AppController.getInstance().getNavigator().scrollBoard(centerX, centerY);
	}
}
