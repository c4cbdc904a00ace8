/*
 * Drives the browser's popup menus: a main menu with view, history and tools submenus, and a
 * search menu placed next to the navigator cursor, each built on its first showMenu call. While
 * the current menu is visible, handleKey and paint send input and drawing to the menu bar first
 * and then to that menu. handleEvent enables or disables items by their index, based on the
 * current page and the history stack, and accepts carries out the chosen action id. Search actions
 * collect nearby words in prepareSearch and show them in a multiple-choice List, and commandAction
 * turns the selected words into a URL request. A non-null override menu takes the main menu's
 * place for positioning and display.
 */
package evdenix;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import unnamed.AppController;
import unnamed.BookmarkEditPage;
import unnamed.BookmarksPage;
import unnamed.Component;
import unnamed.Control;
import unnamed.FeedsPage;
import unnamed.Handler;
import unnamed.HistoryPage;
import unnamed.HomePage;
import unnamed.Label;
import unnamed.ListNode;
import unnamed.Menu;
import unnamed.Page;
import unnamed.PageFlipper;
import unnamed.PageInfoPage;
import unnamed.Rect;
import unnamed.Scene;
import unnamed.SettingsPage;
import unnamed.SyncClient;

/**
 * Browser menu.
 * 
 * This object is used for handling the menu in the system navigator.
 * The menu input events should be dispatched to this menu before
 * anything else if the menu is not hidden.
 */
public final class BrowserMenu implements
	Handler,
	CommandListener,
	Listener,
	Filter
{
	/**
	 * The Cancel label carries event 2, which onAction answers by hiding the menu.
	 */
	public BrowserMenu() {
		// Create menu bar
		m_menuBar = new Menu(true);
		m_menuBar.setListener(this);
		// Each label is paired with the event byte that onAction receives. onAction acts only on
		// 2, so choosing "Menu" (event 1) does nothing here.
		m_menuBar.setLabels("Menu", 
		                    (byte)1,
		                    "",
		                    (byte)-127,
		                    "Cancel", 
		                    (byte)2);
	}
	
	/**
	 * The override menu wins over the main menu. positionMenu ignores null, so calling this before
	 * showMenu has built the main menu only resizes the bar.
	 */
	public final void layout(int menuBarWidth, int menuBarHeight) {
		// Resize the menu bar
		m_menuBar.resize(menuBarWidth, menuBarHeight);
		
		// Position the current menu
		positionMenu(m_overrideMenu != null ? m_overrideMenu
		                                    : m_mainMenu);
	}
	
	/**
	 * m_currentMenu is left unchanged, so a menu that is already showing stays current until
	 * hideMenu runs.
	 */
	public final void setOverrideMenu(PopupMenu overrideMenu) {
		m_overrideMenu = overrideMenu;
		if (overrideMenu != null) {
			if (m_mainMenu != null) {
				// Hide the main menu
				m_mainMenu.setVisible(false);
				m_mainMenu.setShown(false);
			}
			positionMenu(overrideMenu);
		}
		else {
			positionMenu(m_mainMenu);
		}
	}
	
	/**
	 * Returns true only when the chosen menu has at least one item. m_currentMenu is assigned even
	 * when false is returned.
	 */
	public final boolean showMenu(boolean searchMenu) {
		PopupMenu menu = null;
		if (searchMenu) {
			if (m_searchMenu == null) {
				// The search menu did not exist, create it now
				m_searchMenu = new PopupMenu(this, null);
				m_searchMenu.addItem(new MenuItem(
					"Google for...",
					this,
					m_searchMenu,
					SEARCHGOOGLE));
				m_searchMenu.addItem(new MenuItem(
					"Wikipedia this...",
					this,
					m_searchMenu,
					SEARCHWIKIPEDIA));
				m_searchMenu.addItem(new MenuItem(
					"Definition of",
					this,
					m_searchMenu,
					SEARCHDEFINITION));
			}
			// Position the menu
	        Page page = AppController.getInstance().getCurrentPage();
	        CursorTool nav = AppController.getInstance().getNavigator();
	        int x = page.toScreen(nav.getCursorX() - page.getScrollX());
	        int y = page.toScreen(nav.getCursorY() - page.getScrollY());
	        int h = m_searchMenu.getHeight();
	        // The menu flips to the other side of the cursor once the cursor passes the middle of
	        // the view. For example, with a view width of 240 and a cursor x of 150, the menu's
	        // right edge sits at the cursor: x = 150 - menuWidth.
	        if (x > page.getViewWidth() / 2)
	        	x -= m_searchMenu.menuWidth;
	        if (y > page.getViewHeight() / 2)
	        	y -= h;
	        // In full-screen mode the coordinates are rotated: the new y is the old x, and the new
	        // x is the screen width minus the old y minus the menu height.
	        if (EvdeNix.instance().m_settings.fullScreen) {
		        int temp = y;
		        y = x;
		        x = AppController.getInstance().getWidth() - temp - h;
	        }
	        m_searchMenu.setOrigin(x, y);
			menu = m_searchMenu;
		}
		else {
			// Item order matters because handleEvent addresses items by index: main item 2 is
			// History, view items 0 to 3 match page types 0 to 3, history items are Back, Forward
			// and List, and tools item 0 is Reload while item 2 is Add bookmark.
			if (m_mainMenu == null) {
				// Create the main menu
				m_mainMenu = new PopupMenu(this, null);
				MenuItem viewItem;
				MenuItem historyItem;
				MenuItem toolsItem;
				m_mainMenu.addItem(new MenuItem(
					"Go to", 
					this, 
					m_mainMenu, 
					GOTO));
				m_mainMenu.addItem(viewItem = new MenuItem(
					"View", 
					this, 
					m_mainMenu, 
					VIEW));
				m_mainMenu.addItem(historyItem = new MenuItem(
					"History", 
					this, 
					m_mainMenu, 
					HISTORY));
				m_mainMenu.addItem(toolsItem = new MenuItem(
					"Tools", 
					this, 
					m_mainMenu, 
					TOOLS));
				m_mainMenu.addItem(new MenuItem(
					"Exit", 
					this, 
					m_mainMenu, 
					EXIT));

				// Attach the view submenu to its item
				m_viewMenu = new PopupMenu(this, viewItem);
				m_viewMenu.addItem(new MenuItem(
					"Start page", 
					this, 
					m_viewMenu, 
					STARTPAGE));
				m_viewMenu.addItem(new MenuItem(
					"Bookmarks", 
					this, 
					m_viewMenu, 
					BOOKMARKS));
				m_viewMenu.addItem(new MenuItem(
					"Feeds", 
					this, 
					m_viewMenu, 
					FEEDS));
				m_viewMenu.addItem(new MenuItem(
					"Visited", 
					this, 
					m_viewMenu, 
					VISITED));
				viewItem.setSubmenu(m_viewMenu);

				// Attach the history submenu to its item
				m_historyMenu = new PopupMenu(this, historyItem);
				m_historyMenu.addItem(new MenuItem(
					"Back", 
					this, 
					m_historyMenu, 
					BACK));
				m_historyMenu.addItem(new MenuItem(
					"Forward", 
					this, 
					m_historyMenu, 
					FORWARD));
				m_historyMenu.addItem(new MenuItem(
					"List", 
					this, 
					m_historyMenu, 
					LIST));
				historyItem.setSubmenu(m_historyMenu);

				// Attach the tools submenu to its item
				m_toolsMenu = new PopupMenu(this, toolsItem);
				m_toolsMenu.addItem(new MenuItem(
					"Reload", 
					this, 
					m_toolsMenu, 
					RELOAD));
				m_toolsMenu.addItem(new MenuItem(
					"Find text",
					this, 
					m_toolsMenu, 
					FINDTEXT));
				m_toolsMenu.addItem(new MenuItem(
					"Add bookmark", 
					this, 
					m_toolsMenu, 
					ADDBOOKMARK));
				m_toolsMenu.addItem(new MenuItem(
					"Page Info", 
					this, 
					m_toolsMenu, 
					PAGEINFO));
				m_toolsMenu.addItem(new MenuItem(
					"Preferences", 
					this, 
					m_toolsMenu, 
					PREFERENCES));
				toolsItem.setSubmenu(m_toolsMenu);
				
				// Move the menu to the right position
				positionMenu(m_mainMenu);
			}
			// A set override menu is shown instead of the main menu, even on the call that first
			// builds the main menu.
			menu = m_overrideMenu != null ? m_overrideMenu
				                          : m_mainMenu;
		}
		m_currentMenu = menu;
		
		// Check if the menu contains any items
		if (menu.getItemCount() > 0) {
			// Show the menu
			menu.setVisible(true);
			menu.setShown(true);
			AppController.getInstance().repaint();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when no menu is visible, so the caller can route the key elsewhere. The menu
	 * bar gets the key first, which is how the Cancel label can close the menu.
	 */
	public final boolean handleKey(int keyCode) {
		if (m_currentMenu != null && m_currentMenu.isVisible()) {
			// Give the menu bar the key event
			if (m_menuBar.handleKey(keyCode))
				return true;

			// Give the key event to the menu
			boolean consumed = false;
			// The assignment is the first operand, so it always runs. && binds tighter than ||:
			// the menu closes when it consumed the keySelect key, or whenever the 1 key
			// reaches the search menu.
			boolean close = 
				(consumed = m_currentMenu.handleKey(keyCode)) &&
				keyCode == AppController.keySelect ||
				m_currentMenu == m_searchMenu &&
				keyCode == Canvas.KEY_NUM1;
			// Closing comes before the repaint check, so a consumed select key both hides the menu
			// and repaints.
			if (close)
				hideMenu();
			if (consumed)
				AppController.getInstance().repaint();
			return consumed;
		}
		return false;
	}
	
	/**
	 * Draws nothing unless a menu is current and visible, so the bar and the menu appear and
	 * disappear together.
	 */
	public final void paint(Graphics g) {
		if (m_currentMenu != null && m_currentMenu.isVisible()) {
			// Paint the menu bar
			m_menuBar.paint(g);
			
			// Paint the menu
			m_currentMenu.paint(g);
		}
	}

	/**
	 * When there is no current page, or the page claims the menu through handlesMenu, items are
	 * left as they are.
	 */
	public final void handleEvent(PopupMenu menu) {
		Page page;
		if ((page = AppController.getInstance().getCurrentPage()) == null ||
			page.handlesMenu(menu))
		{
			return;
		}
		if (menu == m_mainMenu) {
			Source history = EvdeNix.instance().m_historyStack;
			// History is disabled while the stack holds one entry or none, since there is nowhere
			// to move.
			menu.getItem(2).setDisabled(history.entries.size() <= 1);
		}
		else if (menu == m_historyMenu) {
			Source history = EvdeNix.instance().m_historyStack;
			menu.getItem(0).setDisabled(!history.canGoBack());
			menu.getItem(1).setDisabled(!history.canGoForward());
			menu.getItem(2).setDisabled(history.entries.size() <= 1);
		}
		else if (menu == m_viewMenu) {
			// The entry for the page type already on screen is disabled. For example, while page
			// type 1 is showing, Bookmarks is greyed out.
			menu.getItem(0).setDisabled(page.getPageType() == 0);
			menu.getItem(1).setDisabled(page.getPageType() == 1);
			menu.getItem(2).setDisabled(page.getPageType() == 2);
			menu.getItem(3).setDisabled(page.getPageType() == 3);
		}
		else if (menu == m_toolsMenu) {
			// Add bookmark is offered only in the page view. Reload also needs a scene that has
			// inner content.
			menu.getItem(2).setDisabled(page != EvdeNix.instance().m_pageView);
			menu.getItem(0).setDisabled(
				page != EvdeNix.instance().m_pageView ||
				page.scene == null ||
				page.scene.getInner() == null);
		}
		else if (menu == m_searchMenu) {
			Settings settings = EvdeNix.instance().m_settings;
			MenuItem mi = menu.getItem(0);
			// The engine name and searchUrls are both indexed by searchEngine, so this label matches
			// the URL used for SEARCHGOOGLE.
			String engine = settings.searchEngines[settings.searchEngine];
			// For example, an engine name of "Bing" gives the label "Bing for...".
			mi.label = engine + " for...";
		}
	}
	
	// Filter
	public final boolean accepts(int action) {
		// The page gets the first chance at every action id. Every path returns true.
		EvdeNix app = EvdeNix.instance();
		AppController appCtrl = AppController.getInstance();
		
		// First ask the page to handle the action
		Page page;
		if ((page = appCtrl.getCurrentPage()) != null &&
			page.consumesKey(action))
		{
			return true;
		}

		switch (action) {
		// The URL prompt is prefilled with the host of the current scene's URL when one exists.
		case GOTO: {
				// Stack a URL prefix command to the screen
				UrlPrefixCommand handler = new UrlPrefixCommand();
				if (page != null && page.scene != null &&
					page.scene.url != null)
				{
					handler.setText(ViewUtils.extractHost(page.scene.url));
				}
				appCtrl.setKeyHandler(handler);
			}
			break;
		// These ids belong to submenu parents. Opening the submenu is handled by the menu itself,
		// so nothing happens here.
		case VIEW:
		case HISTORY:
		case TOOLS: 
			break;
		case EXIT:
			app.destroyApp(false);
			app.notifyDestroyed();
			break;			
		// Reload re-requests the scene's URL through SyncClient.
		case RELOAD:
			if (page != null && page.scene != null && page.scene.url != null) {
				(new SyncClient()).sendUrl(page.scene.url, null);
			}
			break;
		// The navigator is hidden while the find bar owns the keys.
		case FINDTEXT:
			appCtrl.setKeyHandler(new FindTextBar());
			appCtrl.setHideNavigator(true);
			break;
		case ADDBOOKMARK:
			// The bookmark form covers the whole back buffer, prefilled with the scene label and
			// URL, or blank while the page view holds no scene. handleEvent disables this item
			// unless the current page is the page view.
			short browserWidth = (short)appCtrl.getBackBuffer().getWidth();
			short browserHeight = (short)appCtrl.getBackBuffer().getHeight();
			Scene scene = appCtrl.getCurrentPage().scene;
			BookmarkEditPage p =
				new BookmarkEditPage(null, 
					(short)0,
					(short)0,
					browserWidth, 
					browserHeight,
					scene == null ? null : scene.label,
					scene == null ? null : scene.url);
			p.buildLayout();
			appCtrl.openPage(p, true);
			break;
		case BACK:
		case FORWARD:
		case LIST:
			// The flipper phase is 1 for Back, 2 for Forward and 3 for List. The second openPage
			// argument is true unless the current page is the page view.
			PageFlipper flipper = (PageFlipper)ViewUtils.createViewByType(
				(byte)8);
			flipper.setPhase(action == BACK ? (byte)1 :
								action == FORWARD ? (byte)2 :
								(byte)3);
			appCtrl.openPage(flipper, appCtrl.getCurrentPage() != 
				app.m_pageView);
			break;
		case PAGEINFO: 
			appCtrl.openPage((PageInfoPage)ViewUtils.createViewByType(
				(byte)9), true);
			break;
		case PREFERENCES: 
			appCtrl.openPage((SettingsPage)ViewUtils.createViewByType(
				(byte)5), true);
			break;
		case STARTPAGE: 
			appCtrl.openPage((HomePage)ViewUtils.createViewByType(
				(byte)0), true);
			break;
		case BOOKMARKS: 
			appCtrl.openPage((BookmarksPage)ViewUtils.createViewByType(
				(byte)1), true);
			break;
		case FEEDS: 
			appCtrl.openPage((FeedsPage)ViewUtils.createViewByType(
				(byte)2), true);
			break;
		case VISITED: 
			appCtrl.openPage((HistoryPage)ViewUtils.createViewByType(
				(byte)3), true);
			break;
		case SEARCHGOOGLE: 
			// searchEngine indexes searchUrls, the same index handleEvent uses for the label. For
			// this action and the two below, the URL is only a prefix; commandAction appends the
			// query later.
			m_searchUrl = app.m_settings.searchUrls[app.m_settings.searchEngine];
			prepareSearch();
			break;
		case SEARCHWIKIPEDIA:
			m_searchUrl = "http://en.wikipedia.org/wiki/?search=";
			prepareSearch();
			break;
		case SEARCHDEFINITION:
			m_searchUrl = "http://www.urbandictionary.com/define.php?term=";
			prepareSearch();
			break;
		}
		return true;
	}

	// Listener
	public final void onAction(byte event) {
		if (event == 2) {
			hideMenu();
		}
	}
	public final void onSlideEnd(Menu menu, boolean show) {
	}
	
	// CommandListener
	public final void commandAction(Command c, Displayable s) {
		// The "Search" command is created with type BACK, so the BACK branch runs the search. The
		// OK branch does nothing, and Cancel goes straight to restoring the canvas.
		if (c.getCommandType() == Command.OK) {
		}
		else if (c.getCommandType() == Command.BACK) {
			boolean[] selection = new boolean[m_searchWords.size()];
			((List)s).getSelectedFlags(selection);
			// Selected words are joined with '+' and the trailing '+' is then cut. For example,
			// selecting "apple" and "cherry" from three words gives "apple+cherry+", which becomes
			// "apple+cherry".
			String query = "";
			for (int i = 0; i < m_searchWords.size(); ++i) {
				if (selection[i]) {
					query += (String)m_searchWords.elementAt(i) + "+";
				}
			}
			if (query.length() == 0)
				return;
			query = query.substring(0, query.length() - 1);
			String url = m_searchUrl + query;
			SyncClient client = new SyncClient();
			client.sendUrl(url, null);
		}
		Display.getDisplay(EvdeNix.instance()).setCurrent(AppController.getInstance());
		AppController.getInstance().repaint();
	}
	
	/**
	 * Words are gathered from a 120 by 120 rectangle centred on the navigator cursor.
	 */
	private void prepareSearch() {
		m_searchWords = null;
		CursorTool nav = AppController.getInstance().getNavigator();
		short left = (short)(nav.getCursorX() - 60);
		short top = (short)(nav.getCursorY() - 60);
		Rect rect = new Rect(left, top, (short)120, (short)120);
		Page page = AppController.getInstance().getCurrentPage();
		if (page.scene != null) {
			// Search for words near the navigator
			Vector words = new Vector(10);
			boolean found = false;
			for (ListNode n = page.scene.getInner();
				 n != null; n = n.getSibling())
			{
				// Only nodes with flag 0x100 whose area accepts the rectangle are scanned. After
				// the first match, the first sibling that fails ends the loop, so only one run of
				// neighbouring matches is read.
				if ((n.getFlags() & 0x100) == 256 &&
					((Control)n).acceptsRect(rect.left, rect.top, rect.width, rect.height))
				{
					found = true;
					for (ListNode li = n.getInner(); li != null; li = li.getSibling()) {
						// Children without flag 0x10, or lying outside the rectangle, are skipped
						// before being cast to Label.
						if ((li.getFlags() & 0x10) != 16)
							continue;
						if (!((Label)li).intersects(rect.left, rect.top, rect.width, rect.height))
							continue;
						int space, index = 0;
						String str = ((Label)li).text;
						do {
							// Extract the word
							space = str.indexOf(' ', index);
							// Only words longer than three characters are kept. For "the quick
							// brown fox", "the" and "fox" (three characters each) are dropped, and
							// "quick" and "brown" are added.
							if (space == -1 && str.length() - index > 3)
								words.addElement(str.substring(index));
							else if (space - index > 3)
								words.addElement(str.substring(index, space));
							index = space + 1;
						} while (space != -1);
					}
				}
				else if (found) {
					break;
				}
			}

			// Erase any duplicates
			for (int i = 0; i < words.size() - 1; ++i) {
				for (int j = i + 1; j < words.size(); ++j) {
					if ((((String)words.elementAt(i)).compareTo((String)words.elementAt(j))) == 0) {
						words.removeElementAt(j);
						--j;
					}
				}
			}
			m_searchWords = words;
		}

		// m_searchWords stays null when the page has no scene, so that case also shows the short
		// "nothing to search for" notice.
		if (m_searchWords == null || m_searchWords.isEmpty()) {
			Popup p = AppController.getInstance().getDialog();
			// Show a popup saying there were no words to search for
			p.setListener(null);
			p.setMenu(null, (byte)-127, null, (byte)-127, null, (byte)-127);
			p.setContent("nothing to search for", null);
			p.setDelay((short)1000);
			p.slide(true, 0);
		}
		else {
			List list = new List("Select to search:", Choice.MULTIPLE);
			for (int i = 0; i < m_searchWords.size(); ++i) {
				list.append((String)m_searchWords.elementAt(i), null);
			}
			
			// Create the basic commands
			m_searchCommand = new Command("Search", Command.BACK, 0);
			m_cancelCommand = new Command("Cancel", Command.CANCEL, 0);
			
			// Add the commands and set the listener
			list.addCommand(m_searchCommand);
			list.addCommand(m_cancelCommand);
			list.setCommandListener(this);
			
			// Bring up the list menu
			Display.getDisplay(EvdeNix.instance()).setCurrent(list);
			return;
		}
	}

	/**
	 * Does nothing when no menu is current. Clearing m_currentMenu makes handleKey and paint
	 * ignore the menu afterwards.
	 */
	private void hideMenu() {
		if (m_currentMenu == null) return;
		m_currentMenu.setShown(false);
		m_currentMenu.setVisible(false);
		m_currentMenu = null;
		AppController.getInstance().repaint();
	}
	
	/**
	 * In full-screen mode the menu sits at the left edge, shifted right by the bar height.
	 * Otherwise it sits just above the bar at the bottom: with a screen height of 320, a bar of 20
	 * and a menu of 100, top = 320 - 20 - 100 + 1 = 201.
	 */
	private void positionMenu(PopupMenu menu) {
		if (menu == null) return;
		AppController appCtrl = AppController.getInstance();
		short left, top, height = (short)m_menuBar.getBarHeight();

		if (EvdeNix.instance().m_settings.fullScreen) {
			left = (short)0;
			top = (short)0;
			left += m_menuBar.getBarHeight();
		}
		else {
			left = 0;
			top = (short)(appCtrl.getHeight() - height - menu.getHeight() + 1);
		}
		menu.setOrigin(left, top);
	}
	
	/**
	 * The five menus stay null until showMenu first builds them. The three submenus are created
	 * together with m_mainMenu.
	 */
	private PopupMenu m_searchMenu;
	private PopupMenu m_mainMenu;
	private PopupMenu m_toolsMenu;
	private PopupMenu m_historyMenu;
	private PopupMenu m_viewMenu;
	/**
	 * When non-null, this menu replaces m_mainMenu in layout and showMenu.
	 */
	private PopupMenu m_overrideMenu = null;
	private Menu m_menuBar;
	/**
	 * Non-null only between showMenu and hideMenu. It selects which menu receives keys and paints.
	 */
	private PopupMenu m_currentMenu = null;
	/**
	 * Action ids passed to each MenuItem and dispatched in accepts. Each submenu's ids share a
	 * tens range: 10 for view, 20 for history, 30 for tools and 100 for search.
	 */
	private static final int GOTO = 0;
	private static final int VIEW = 1;
	private static final int HISTORY = 2;
	private static final int TOOLS = 3;
	private static final int EXIT = 5;
	private static final int STARTPAGE = 10;
	private static final int BOOKMARKS = 11;
	private static final int FEEDS = 12;
	private static final int VISITED = 13;
	private static final int BACK = 20;
	private static final int FORWARD = 21;
	private static final int LIST = 22;
	private static final int RELOAD = 30;
	private static final int FINDTEXT = 31;
	private static final int ADDBOOKMARK = 32;
	private static final int PAGEINFO = 33;
	private static final int PREFERENCES = 34;
	private static final int SEARCHGOOGLE = 100;
	private static final int SEARCHWIKIPEDIA = 101;
	private static final int SEARCHDEFINITION = 102;		

	private Command m_searchCommand;
	private Command m_cancelCommand;
	/**
	 * Null until prepareSearch runs. Its order matches the List rows that commandAction reads the
	 * selection flags from.
	 */
	private Vector m_searchWords;
	/**
	 * URL prefix set by the search action, to which commandAction appends the joined query.
	 */
	private String m_searchUrl;
}
