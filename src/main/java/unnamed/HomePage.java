package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import evdenix.Settings;
import evdenix.StringPair;
import evdenix.EvdeNix;
import evdenix.ViewUtils;

/**
 * Trang chủ: ô tìm kiếm, bookmark và lịch sử truy cập.
 */
public final class HomePage extends BaseForm {

  
    /**
     * Action id 2 on the right-hand label is handled by onAction as "Page".
     */
    public final void buildItems() {
        menu.setLabels("Menu", (byte) -127, "", (byte) -127, "Page", (byte) 2);
    }
    
    /** Khởi tạo trang home mới. */
    public HomePage(short x, short y, short w, short h) {
        // DEFAULT HOME PAGE
        super((short) 0, (short) 0, w, h, "Firefox");
    }

 
   

    /** Bố trí trang: search bar -> bookmarks -> lịch sử truy cập.
     */
    public final void onEnter() {
        // Previous items are cleared first so re-entering the page does not duplicate them.
        disposeItems();
        short cw = getViewWidth();
        short ch = getViewHeight();
        
        
       Font font = AppController.getInstance().getFont(1);
        
        int itemH =    font.getHeight();
        int spaceTop = font.getBaselinePosition();
        
        Settings settings = EvdeNix.instance().m_settings;
       
        // The search field uses the engine selected by settings.searchEngine. Its top is raised by
        // the font baseline.
        ToggleField field = new ToggleField(scene, 20, cursorY - spaceTop,cw - 40, rowHeight, (byte) 13,
                settings.searchEngines[settings.searchEngine] + "Search", settings.searchUrls[settings.searchEngine]);
       
        contentPanel.addItem(field);
        

        cursorY += rowHeight + 5;

        // --- Bookmarks section with "[Bookmarks]" title ---
        String title = "[Bookmarks]";
        int titleW =   font.stringWidth(title);
        // Each section header is a region 10 wide before the title and another from the title's
        // end to the right edge, both placed at cursorY - (itemH - spaceTop) / 2.
        contentPanel.addItem(new PageRegion(0x80, 0, cursorY - ((itemH - spaceTop) / 2), 10, 1));
        contentPanel.addItem(new FocusTarget(scene, 10, cursorY, 0x80, 1, title, "bookmark:",
                null, ViewUtils.randomInt()));
        contentPanel.addItem(new PageRegion(0x80, 10 + titleW, cursorY - ((itemH - spaceTop) / 2), cw - 10 - titleW, 1));

        Vector bookmarks = EvdeNix.instance().getTopBookmarks();
        cursorY += rowHeight - 2;
        // At most five bookmarks are shown.
        for (int i = 0; i < bookmarks.size() && i < 5; i++) {
            contentPanel.addItem(new FocusTarget(scene, 20, cursorY, 8388608, 0, ((StringPair)bookmarks
                    .elementAt(i)).key, ((StringPair) bookmarks.elementAt(i)).value, null, ViewUtils.randomInt()));
             cursorY += rowHeight;
        }

         title = "[ Lich Su ]";
         titleW =   font.stringWidth(title);
         contentPanel.addItem(new PageRegion(0x80, 0, cursorY - ((itemH - spaceTop) / 2), 10,1));
         contentPanel.addItem(new FocusTarget(scene, 10, cursorY, 0x80, 1, title, "history:",
                 null, ViewUtils.randomInt()));

         contentPanel.addItem(new PageRegion(0x80, 10 + titleW, cursorY - ((itemH - spaceTop) / 2), cw - 10
                 - titleW, 1));

        cursorY += rowHeight - 2;
        // History rows fill the remaining height, with a minimum of 3. Example: ch=300,
        // cursorY=180 and rowHeight=20 give 7.
        int n_item = (ch - cursorY) / rowHeight + 1;
        n_item = Math.max(n_item, 3); // tối thiểu 3 top URL
        Vector topHosts = ViewUtils.topAutoUrls((byte) n_item);
        for (int i = 0; i < topHosts.size(); i++) {
            String host = ((evdenix.Domain) topHosts.elementAt(i)).getDisplayHost();
            contentPanel.addItem(new FocusTarget(scene, 20, cursorY, 8388608, 0, host, "http://"
                    + host, null, ViewUtils.randomInt()));

          cursorY += rowHeight;
        }
        // This steps back to the last row added, so scrolling targets that row.
        cursorY -=rowHeight;
         scrollToCursor();
    }


    /** Thoát trang — không cần cleanup. */
    public final void onExit() {
        // Nothing to do
    }

    /** Trả về loại trang home (0). */
    public final byte getPageType() {
        return 0;
    }

    /** Trả về chuỗi rỗng (trang home không có tiêu đề cụ thể). */
    public final String getTitle() {
        return "";
    }

    /** Không xử lý phím đặc biệt — để base class xử lý. */
    protected final boolean handleKeyPress(int keyCode) {
        return false;
    }

    /**
     * Xử lý hành động phím: nút 2 ("Page") mở lại trang web đang xem,
     * các nút khác để base class xử lý.
     */
    public final void onAction(byte action) {
        // Action 2 is the "Page" label from buildItems. It reopens the shared page view.
        if (action == 2) {

            app.openPage(EvdeNix.instance().m_pageView,true);
            return;
        }
        super.onAction(action);
    }
}
