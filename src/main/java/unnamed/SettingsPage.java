/*
 * Shows a form of the stored settings: a choice of search engine, three checkboxes and a Save
 * button. The fields are rebuilt from the settings object on each onEnter. Pressing Save makes
 * handle copy every field back, save the settings, go back, and refresh the layout only when full
 * screen was switched.
 */
package unnamed;

import evdenix.EvdeNix;
import evdenix.Settings;

/**
 * The preferences: the search engine, the feeds-found notice, new pages zoomed out and full
 * screen. Save keeps them in the record store.
 */
public final class SettingsPage extends BaseForm implements Listener {
    private ChoiceField engine;
    private ToggleField notice, zoomedOut, fullScreen, saveButton;

    public SettingsPage(short x, short y, short w, short h) {
        super(x, y, w, h, "Preferences");
    }

    void buildItems() {
    }

    public final void onEnter() {
        disposeItems();
        Settings settings = EvdeNix.instance().m_settings;
        contentPanel.addItem(new Label(10, cursorY, 0xFFFFFF, 1, "Search engine"));
        // The choice field starts only 4 units below the label's cursorY.
        cursorY += 4;
        engine = new ChoiceField(scene, 0, 10, cursorY, getViewWidth() - 20, rowHeight, settings.searchEngines);
        // The stored engine index selects the initial choice.
        engine.selectedIndex = (short) settings.searchEngine;
        contentPanel.addItem(engine);
        // The extra 10 units leave a gap between the choice and the first checkbox.
        cursorY += rowHeight + 10;
        notice = addCheckbox("Feeds found notice", settings.feedsNotice);
        zoomedOut = addCheckbox("New pages zoomed out", settings.zoomOutNewPages);
        fullScreen = addCheckbox("Full screen", settings.fullScreen);
        saveButton = new ToggleField(scene, 10, cursorY, getViewWidth() / 2 - 15, rowHeight, (byte) 14, "Save", null);
        // This page listens only to the Save button, so handle ignores its argument.
        saveButton.setListener(this);
        contentPanel.addItem(saveButton);
        cursorY += rowHeight;
        scrollToCursor();
    }

    /**
     * A checkbox is a 12 by 12 ToggleField of kind 3 whose value text is 1 or 0; its label sits 20
     * units to the right and 11 lower.
     */
    private ToggleField addCheckbox(String label, boolean on) {
        ToggleField box = new ToggleField(scene, 10, cursorY, 12, 12, (byte) 3, on ? "1" : "0", null);
        contentPanel.addItem(box);
        contentPanel.addItem(new Label(30, cursorY + 11, 0xFFFFFF, 0, label));
        cursorY += rowHeight;
        return box;
    }

    public final void onExit() {
    }

    public final byte getPageType() {
        return 5;
    }

    public final String getTitle() {
        return "";
    }

    public final void handle(ToggleField button) {
        Settings settings = EvdeNix.instance().m_settings;
        // turn compares the new full-screen value with the stored one before it is overwritten
        // below; it records whether the mode changed.
        boolean full = fullScreen.getValue().charAt(0) == '1', turn = settings.fullScreen != full;
        settings.searchEngine = engine.selectedIndex;
        settings.feedsNotice = notice.getValue().charAt(0) == '1';
        settings.zoomOutNewPages = zoomedOut.getValue().charAt(0) == '1';
        settings.fullScreen = full;
        settings.save();
        // The layout is refreshed after going back, and only when full screen changed.
        app.goBack(true);
        if (turn) {
            app.refreshLayout();
        }
    }
}
