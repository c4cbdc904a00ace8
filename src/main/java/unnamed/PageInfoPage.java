/*
 * Shows facts about the scene in the page view as rows of text, rebuilt from scratch on each
 * onEnter. With no scene or no address it shows a single notice in place of the page rows. The
 * traffic total row is added in both cases, and the view then scrolls to the cursor.
 */
package unnamed;

import evdenix.EvdeNix;

/**
 * Page Info: the title and address of the page in view, its size, the feeds found on it, and the
 * bytes sent and received.
 */
public final class PageInfoPage extends BaseForm {

    public PageInfoPage(short x, short y, short w, short h) {
        super(x, y, w, h, "Page Info");
    }

    void buildItems() {
    }

    public final void onEnter() {
        disposeItems();
        Scene page = EvdeNix.instance().m_pageView.scene;
        // A scene without an address counts as no page loaded, so none of its fields are shown.
        if (page == null || page.url == null) {
            addLine("No page loaded");
        } else {
            addLine("Title: " + page.label);
            addLine("Address: " + page.url);
            addLine("Size: " + page.contentLength + " bytes");
            addLine("Content: " + page.contentWidth + " x " + page.contentHeight);
            OptionList feeds = page.getFeeds();
            // A missing feed list is reported as 0 feeds found.
            addLine("Feeds found: " + (feeds == null ? 0 : feeds.size()));
            // The null check in the loop guard means a missing feed list adds no feed rows.
            for (int i = 0; feeds != null && i < feeds.size(); i++) {
                addLine("  " + feeds.getEntry(i).title);
            }
        }
        addLine("Sent and received: " + EvdeNix.instance().m_settings.trafficBytes + " bytes");
        scrollToCursor();
    }

    /**
     * Each line is placed at cursorY, which then moves down one row, so lines stack in call order.
     */
    private void addLine(String text) {
        contentPanel.addItem(new Label(10, cursorY, 0xFFFFFF, 0, text));
        cursorY += rowHeight;
    }

    public final void onExit() {
    }

    public final byte getPageType() {
        return 9;
    }

    public final String getTitle() {
        return "";
    }
}
