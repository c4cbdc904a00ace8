/*
 * Builds and runs a login page: buildLayout fills a new scene with a background, a header,
 * username and password fields, a remember checkbox, Sync and Huy buttons, and account links. The
 * order in which items are added matters, because setActive and handle reach the input fields by
 * stepping back with getPrevious from the Sync button. Activating the page installs its popup menu
 * and places the cursor. A press on Sync stores the entered values in the shared settings, and any
 * button press then returns to the bookmarks page.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import evdenix.CursorTool;
import evdenix.PopupMenu;
import evdenix.Settings;
import evdenix.EvdeNix;

public final class LoginScreen extends Page implements Listener
{
	private BookmarksPage previousScreen;
	private PopupMenu loginMenu;
	private ToggleField syncButton;
	private Settings settings;

	public LoginScreen(BookmarksPage parent, short x, short y, short width, short height)
	{
		// The page is placed at the origin; x and y are not used.
		super((short) 0, (short) 0, width, height);

		this.previousScreen = parent;
		this.settings = EvdeNix.instance().m_settings;
		this.loginMenu = new PopupMenu(null, null);
	}

	public final void buildLayout()
	{
		Font defaultFont = AppController.getInstance().getFont(0);
		// Rows are the default font height plus 4, at least 20: a 12-pixel font gives 20, and an
		// 18-pixel font gives 22.
		byte itemHeight = (byte) Math.max(AppController.getInstance().getFont(0).getHeight() + 4, 20);
		super.overlay = null;
		super.tooltip = null;

		short pageWidth = this.getViewWidth();
		short pageHeight = this.getViewHeight();
		short labelX = 10;
		short labelY = itemHeight;
		super.scene = new Scene(this);

		// Header title
		String headerText = "Login to FireFox";

		// Set header title font
		Font titleFont = AppController.getInstance().getFont(1);
		short titleWidth = (short) titleFont.stringWidth(headerText);
		int titleBaseline = 0;
		// Fonts with a large descent push the title down: height 18 with baseline 10 gives 8 > 6,
		// so the offset is 6; height 15 with baseline 12 gives 0.
		if (defaultFont.getHeight() - defaultFont.getBaselinePosition() > defaultFont.getHeight() / 3)
			titleBaseline = (defaultFont.getHeight() - defaultFont.getBaselinePosition()) / 2 + 2;

		// Build composite list
		Component base = new Widget(0, 0, pageWidth, pageHeight);
		super.scene.addItem(base);

		// Background
		base.addItem(new GradientRect(0x9999FF, 0x010101, 0, 0, pageWidth, pageHeight));
		
		// Header
		base.addItem(new GradientRect(0x880000, 0x000202, 0, 0, pageWidth, itemHeight));

		// Header outline
		int x = 0;
		int y = (short) (0 + (short) itemHeight);
		base.addItem(new PageRegion(0x111111, x, (short) y, pageWidth, 1));
		base.addItem(new PageRegion(0x444444, x, (short) (y + 1), pageWidth, 1));
		base.addItem(new PageRegion(0x777777, x, (short) (y + 1 + 1), pageWidth, 1));

		// Header text
		x = labelX;
		y = titleBaseline;
		base.addItem(new Label(x, (short) y, (short) x + titleWidth, itemHeight, 0xFFFFFF, 1, headerText));

		// Input fields
		int nLabelWidth = (short) (pageWidth - 2 * labelX);
		int nLabelHeight = itemHeight;
		String label = "";
		// Start below the header outline
		y = labelY + 2;
		final int LABEL_SPACING = 10;

		// User name
		y += itemHeight + 4;
		ToggleField tf = new ToggleField(super.scene, LABEL_SPACING, (short) y, (short) nLabelWidth, itemHeight, (byte) 0, settings.userName, null);
		base.addItem(tf);

		// Password
		y += LABEL_SPACING + itemHeight;
		tf = new ToggleField(super.scene, LABEL_SPACING, (short) y, (short) nLabelWidth, itemHeight, (byte) 1, settings.password, null);
		base.addItem(tf);

		// Check save name and password
		short checkBoxSize = 10;
		y += LABEL_SPACING + itemHeight;
		tf = new ToggleField(super.scene, LABEL_SPACING, (short) y, checkBoxSize, checkBoxSize, (byte) 3, "1", label);
		base.addItem(tf);
		Label remberLabel = new Label(LABEL_SPACING+2 * checkBoxSize, y + checkBoxSize, 0, 0, "save name/password");
		base.addItem(remberLabel);

		// Sync and Huy button
		y += LABEL_SPACING + itemHeight;
		// Two buttons and three 10-pixel gaps share the width: a width of 240 gives 105 each, with
		// the second button starting at 125.
		short buttonWidth = (short) ((pageWidth - 3 * LABEL_SPACING) / 2);
		tf = new ToggleField(super.scene, LABEL_SPACING, (short) y, buttonWidth, itemHeight, (byte) 14, "Sync", null);
		// syncButton anchors the getPrevious walks: one step back is the remember label, two is
		// the checkbox, three is the password field and four is the username field.
		syncButton = tf;
		base.addItem(tf);
		// Both buttons report to handle, which singles out only the Sync button.
		tf.setListener(this);
		tf = new ToggleField(super.scene, LABEL_SPACING * 2 + buttonWidth, (short) y, buttonWidth, itemHeight, (byte) 14, "Huy", null);
		base.addItem(tf);
		tf.setListener(this);

		// Need account
		y += LABEL_SPACING + 2 * nLabelHeight;
		final int STATUS_LABEL = 0;
		Label statusLabel = new Label(labelX, (short) y, STATUS_LABEL, 1, "Need account?");
		base.addItem(statusLabel);
		
		// Url label
		y += nLabelHeight;
		FocusTarget url = new FocusTarget(super.scene, LABEL_SPACING, (short) y, 0x800000, 1, "Click here", "http://www.browser.example/create", null, -1);
		// Removes any icon the constructor chose from the url, undoing its 18-pixel shift.
		url.setIcon(null);
		base.addItem(url);

		// Status label
		y += nLabelHeight;
		final int STATUS_LABEL_LOGIN = 0;
		statusLabel = new Label(labelX, (short) y, STATUS_LABEL_LOGIN, 1, "or visit www.browser.example");
		base.addItem(statusLabel);

		// Store the height and width
		super.scene.contentHeight = (short) (y + nLabelHeight);
		super.scene.contentWidth = pageWidth;
		this.relayout();
	}

	public final void onResize(short width, short height)
	{
		super.onResize(width, height);
		this.buildLayout();
	}

	public final byte getPageType()
	{
		return (byte) 6;
	}

	public final void setActive(boolean val)
	{
		super.setActive(val);

		// Set the command listener
		if (val)
		{
			AppController aController = AppController.getInstance();
			aController.optMenu.setOverrideMenu(this.loginMenu);

			CursorTool cTool = aController.getNavigator();
			PageRegion focusField = this.syncButton;
			// Focus goes to the username field when userName is the same String object as
			// "username", and to the Sync button otherwise.
			if (settings.userName == "username")
			{
				focusField = (PageRegion) focusField.getPrevious().getPrevious().getPrevious().getPrevious();
			}
			
			cTool.setCursorPosition((short) (focusField.getX() + (focusField.getWidth() / 2)), (short) (focusField.getY() + (focusField.getHeight() / 2)));
			cTool.tryMove((byte) 4);
		}
		else
			AppController.getInstance().optMenu.setOverrideMenu(null);
	}

	public final String getTitle()
	{
		return "";
	}

	protected final boolean handleKeyPress(int code)
	{
		return false;
	}

	public final void handle(ToggleField btn)
	{
		if (btn == this.syncButton)
		{
			this.previousScreen.pendingAction = 2;

			// Two steps back from Sync is the checkbox; its value is compared by identity with
			// "1".
			ToggleField textField = (ToggleField) syncButton.getPrevious().getPrevious();

			// Remember the user
			settings.remember = textField.getValue() == "1";

			// Password
			textField = (ToggleField) textField.getPrevious();
			settings.password = textField.getValue();

			// Username
			settings.userName = ((ToggleField) textField.getPrevious()).getValue();
		}

		// Return to the previous screen
		AppController controller = AppController.getInstance();
		
		// The top two stack entries are dropped before openPage shows the bookmarks page, so the
		// stack needs at least two entries.
		controller.pageStack.removeElementAt(controller.pageStack.size() - 1);
		controller.pageStack.removeElementAt(controller.pageStack.size() - 1);
		controller.openPage(previousScreen, true);
	}
}
