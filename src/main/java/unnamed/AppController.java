package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import evdenix.BrowserMenu;
import evdenix.CursorTool;
import evdenix.GraphicsWrapper;
import evdenix.HideTask;
import evdenix.Popup;
import evdenix.ResponseListener;
import evdenix.EvdeNix;
import evdenix.TextInputScreen;
import evdenix.TimeoutListener;
import evdenix.Toast;

/**
 * Main canvas. It paints a back buffer and then overlays on top, keeps a stack of page types, and
 * offers each key to the overlays before the page and the global shortcuts.
 */
public final class AppController extends Canvas implements Handler, ResponseListener, TimeoutListener {
    
    // ========== Nút (key codes) — Tự cấu hình (set trong constructor) ==========
    
    public boolean knownPhone = false;

    /**
     * Each entry is matched as a substring of microedition.platform, so any platform string that
     * contains one of them sets knownPhone.
     */
    private String[] phoneModels = {"N95","N81","6121","6120","5700","N77","E90","E61","E65","6110","N93","N76","6290","N75","N95","E62","E50","5500","N93","N72","N73","N80","N92","N71","E60","E70","3250","N91"};
    
    /** Key code cho nút lên. Mặc định -1. */
    public static byte keyUp = -1;
    /** Key code cho nút xuống. Mặc định -2. */
    public static byte keyDown = -2;
    /** Key code cho nút trái. Mặc định -3. */
    public static byte keyLeft = -3;
    /** Key code cho nút phải. Mặc định -4. */
    public static byte keyRight = -4;
    /** Key code cho nút chọn (OK). Mặc định -5. */
    public static byte keySelect = -5;
    /** Key code cho nút Soft1 (trái). Mặc định -6. */
    public static byte keySoft1 = -6;
    /** Key code cho nút Soft2 (phải). Mặc định -7. */
    public static byte keySoft2 = -7;
    

    // ========== Các biến ==========
    private Font font;
    private Font boldFont;
    private Font italicFont;
    private Font bigFont;

    private Menu lockPanel = null;
    public Toast status = null;
    private TextInputScreen keys = null;
    private CursorTool cursor = null;
    public BrowserMenu optMenu = null;
    private Popup dialog = null;
    public Vector pageStack;
    /** Trang hiện tại     */
    private Page current;
    /** Back buffer cho double-buffering. */
    private Image memory = null;
    /** Lớp bọc Graphics cho back buffer. */
    private GraphicsWrapper graphics = null;

    private boolean hideNavigator = false;
    public int m_contentLength = -1;
    private int m_totalRecv = 0;


    /** Singleton cục bộ */
    private static AppController instance = null;

    /** Lấy instance. */
    public static AppController getInstance() {
        return instance;
    }
    
    public int lastKeyCode = 0;
    private Timer repeatTimer = null;  // === key repeat ===
    private Timer ntimer = null; // === waiting ======
    public AppController() {
        String sMobil = null;

        // Vendor probing runs in this order: Motorola classes, then the Siemens class, then the
        // platform property. The first hit picks the soft-key layout.
        try {
            Class.forName("com.motorola.multimedia.Vibrator");
            sMobil = "moto";
        } catch (Throwable e) {
            try {
                Class.forName("com.motorola.multimedia.Lighting");
                sMobil = "moto";
            } catch (Throwable e2) {
                try {
                    String sLeftKeyName = instance.getKeyName(-21).toUpperCase();
                    if (sLeftKeyName.indexOf("SOFT") != -1)
                        sMobil = "moto";

                } catch (Throwable e3) {

                }
            }
        }

        if (sMobil == null) {
            try {
                Class.forName("com.siemens.mp.io.File");
                sMobil = "siemens";
            } catch (Throwable e) {

            }
        }

        if (sMobil == null) {
            try {
                sMobil = System
                        .getProperty("microedition.platform");
            } catch (SecurityException e) {

            }
        }

        // When nothing matches, the static defaults -1 to -7 stay in place.
        if (sMobil != null) {
            String sMobile = sMobil.toLowerCase();
            if (sMobile.indexOf("moto") != -1
                    || sMobile.indexOf("panasonic") != -1) {
                keyUp = -1;
                keyDown = -6;
                keyLeft = -2;
                keyRight = -5;
                keySelect = -20;
                keySoft1 = -21;
                keySoft2 = -22;
            } else if (sMobile.indexOf("siemens") != -1) {
                keyUp = -59;
                keyDown = -60;
                keyLeft = -61;
                keyRight = -62;
                keySelect = -20;
                keySoft1 = -1;
                keySoft2 = -4;
            }
        }

        String microeditionPlatform = null;
        /* Kiểm tra model máy cụ thể qua microedition.platform */
        try {
            microeditionPlatform = System.getProperty("microedition.platform");
        } catch (SecurityException e) {
            // Bỏ qua — model sẽ giữ null
        }
        if (microeditionPlatform != null) {
            for (int i = 0; i < phoneModels.length; i++) {
                if (microeditionPlatform.indexOf(phoneModels[i]) != -1) {
                    knownPhone = true;
                    break;
                }
            }
        }
        
        // This is set before the child objects below are built, so getInstance() already returns
        // this while they are constructed.
        instance = this;
        // The canvas draws its own soft keys, so it takes the whole screen.
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        lockPanel = new Menu(false);
        cursor = new CursorTool();
        status = new Toast();
        pageStack = new Vector(5);
        optMenu=new BrowserMenu();
        
        // This must run after optMenu and lockPanel exist, because sizeChanged lays them out.
        sizeChanged(getWidth(), getHeight());
    }

    /** Khởi tạo/reinit back buffer, graphics, và gọi onResize lên page và PageView. */
    public final void sizeChanged(int width, int height) {
        // --- Preserve zoom/scroll state ---
        int oldScale = 1;
        int oldSx = 0;
        int oldSy = 0;
        // Scale and origin carry over when the buffer is recreated. On the first call they default
        // to 1 and (0,0).
        if (graphics != null) {
            oldScale = graphics.getScale();
            oldSx = graphics.getOriginX();
            oldSy = graphics.getOriginY();
        }
        memory = null;
        graphics = null;

        // --- When fullScreen, swap width and height. ---
        int rw = width;
        int rh = height;
        // Full screen draws the buffer rotated 90 degrees in paint, so the buffer takes the screen
        // height as its width. A 240x320 screen gives a 320x240 buffer.
        if (EvdeNix.instance().m_settings.fullScreen) {
            int tmp = rw;
            rw = rh;
            rh = tmp;
        }

        optMenu.layout(rw, rh);
        lockPanel.resize(rw, rh);
        if (dialog != null) {
            dialog.resize(rw, rh);
        }

        // --- back buffer & GraphicsWrapper ---
        memory = Image.createImage(rw, rh);
        graphics = new GraphicsWrapper(memory.getGraphics());
        graphics.setScale(oldScale);
        graphics.setOrigin(oldSx, oldSy);
  
        if (current != null)
        {
           current.onResize((short)rw, (short)rh);
           current.relayout();
        }
        EvdeNix ts = EvdeNix.instance();
        if (ts.m_pageView != null)
        ts.m_pageView.onResize((short)rw, (short)rh);
    }

    /**
     * Tính lại kích thước backbuffer và renderer sau khi thay đổi fullscreen.
     */
    public final void refreshLayout() {
        sizeChanged(getWidth(), getHeight());
        status.clearCache();
        // A current page is required here. Its content size becomes the cursor's area.
        Page p = current;
        cursor.cursorRect.width = p.getViewWidth();
        cursor.cursorRect.height = p.getViewHeight();
        p.relayout();
        repaint();
    }

    /** Mở trang mới và đẩy lên stack.
     */
    public final void openPage(Page page, boolean relayout) {
        // Opening a home page (type 0) starts a fresh stack, so goBack never goes back past it.
        if (page.getPageType() == 0) {
            pageStack.removeAllElements();
        }
        // Only the page type is pushed. goBack rebuilds the page from that type.
        pageStack.addElement(new Byte(page.getPageType()));
        switchPage(current, page, relayout);
    }

    /** Chuyển đổi trang hiện tại.
     */
    private void switchPage(Page away, Page coming, boolean relayout) {
        // Reopening the current page does nothing, not even a repaint.
        if (away == coming) {
            return;
        }
        if (away != null) {
            away.setActive(false);
        }
        current = coming;
        if (coming != null) {
            // The cursor is bound to the new page before the page is activated.
            cursor.setBoard(coming);
            coming.setActive(true);
            if (relayout) {
                coming.relayout();
            }
        }
        repaint();
    }

    /** Lấy trang hiện tại. */
    public final Page getCurrentPage() {
        return current;
    }

    /** Quay lại trang trước trong stack.
     */
    public final void goBack(boolean relayout) {
        // There must be an entry below the current one to return to.
        if (pageStack.size() <= 1)
            return;

        Page target = null;
        // Lấy trang đích (trước trang hiện tại)
        Byte b = (Byte) pageStack.elementAt(pageStack.size() - 2);

        target = evdenix.ViewUtils.createViewByType(b.byteValue());
        // Type 4 switches to the shared m_pageView instead of the view that was just created.
        if (b.byteValue() == 4)
        {
            target = EvdeNix.instance().m_pageView;
        }
        switchPage(current, target, relayout);
        // The top entry is removed only after the switch has happened.
        pageStack.removeElementAt(pageStack.size() - 1);
    }

    /** Lấy dialog dùng chung (lazy init). */
    public final Popup getDialog() {
        if (dialog == null) {
            dialog = new Popup();
        }
        return dialog;
    }

    /** Lấy hệ số thu phóng render hiện tại (1=100%, 2=200%, ...). */
    public final int getRenderScale() {
        return graphics.getScale();
    }

    // --- Panel / key handler accessors ---

    /** Cờ tạm ẩn cursor. */
    public final boolean getHideNavigator() {
        // When true, paint skips drawing the cursor.
        return hideNavigator;
    }

    public final void setHideNavigator(boolean b) {
        hideNavigator = b;
    }


    public final void setKeyHandler(TextInputScreen keyHandler) {
        keys = keyHandler;
    }

    /** Lấy cursor tool. */
    public final CursorTool getNavigator() {
        return cursor;
    }

    /** Lấy GraphicsWrapper cho canvas hiện tại. */
    public final GraphicsWrapper getRenderer() {
        return graphics;
    }

    /** Lấy back buffer Image (backbuffer). */
    public final Image getBackBuffer() {
        return memory;
    }
    
    
    /**
     * Lấy Font theo style.
     * Trả về font cache field, không tạo mới.
     *
     * @param style 0=plain, 1=bold, 2=italic, 3=largeBold (16px).
     */
    public final Font getFont(int style) {
        if (style == 0) {
            return font;
        }
        if (style == 1) {
            return boldFont;
        }
        if (style == 2) {
            return italicFont;
        }
        if (style == 3) {
            return bigFont;
        }
        // Fallback
        return font;
    }

    /**
     * Vẽ màn hình: back buffer -> page -> navigator -> toast -> dialog -> tools -> lockPanel -> optMenu.
     */
    public final void paint(Graphics g) {
        // --- Guard: clip rect ---
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // --- Vẽ back buffer lên màn hình ---
        try {
            short drawX = 0;
            short drawY = 0;
            boolean fullScreen = EvdeNix.instance().m_settings.fullScreen;
            int bw = memory.getWidth();
            int bh = memory.getHeight();
            // In full screen, the buffer's height becomes its on-screen width, and the image is
            // aligned to the right edge.
            if (fullScreen) {
                drawX = (short) (getWidth() - memory.getHeight());
                int tmp = bw;
                bw = bh;
                bh = tmp;
            }
            // Only the part of the clip that the buffer covers is copied.
            if (evdenix.ViewUtils.rectsOverlap(drawX, drawY, bw, bh, clipX, clipY, clipW, clipH)) {
                int x = clipX > drawX ? clipX : drawX;
                int y = clipY > drawY ? clipY : drawY;
                int x2 = (clipX + clipW < drawX + bw) ? clipX + clipW : drawX + bw;
                int y2 = (clipY + clipH < drawY + bh) ? clipY + clipH : drawY + bh;

                int sx = x - drawX, sy = y;
                int sw = x2 - x, sh = y2 - y;
                // This maps the screen rectangle back into unrotated buffer coordinates. Example:
                // on a 240x320 screen with a 240x100 clip at the top, the source is 100x240 at
                // (0,0) of the 320x240 buffer, drawn turned by TRANS_ROT90.
                if (fullScreen) {
                    sx = y;
                    sy = drawX + bw - (x + sw);
                    sw = y2 - y;
                    sh = x2 - x;
                }
                g.drawRegion(memory, sx, sy, sw, sh, fullScreen ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE, x, y, 0);
            }
        } catch (Exception e) {
            // Bỏ qua lỗi khi vẽ back buffer
        }

        // --- Vẽ trang hiện tại ---
        if (current != null) {
            // The page is drawn first. Then come the cursor, toast, dialog, key screen, lock panel
            // and menu, each drawn over the one before.
            current.paint(g);
        }

        // --- Vẽ cursor ---
        if (!hideNavigator && current != null) {
            cursor.paint(g);
        }

        // --- Vẽ toast status ---
        if (status.isShowing()) {
            status.paint(g);
        }

        // --- Vẽ dialog (nếu đang mở) ---
        if (dialog != null && dialog.isExpanded()) {
            dialog.paint(g);
        }

        // --- Vẽ tool panel (nếu đang mở) ---
        if (keys != null) {
            keys.paint(g);
        }

        // --- Vẽ lockPanel (nếu đang hiện) ---
        if (lockPanel.isShowing()) {
            lockPanel.paint(g);
        }

        // --- Vẽ optMenu ---
        optMenu.paint(g);
    }

    /** Xử lý nhấn phím. */
    public final void keyPressed(int keyCode) {
        // Every press dispatches -102 before the real code. lastKeyCode holds -100000 until the
        // real code has been handled.
        lastKeyCode = -100000;
        handleKey(-102);
        handleKey(keyCode);
        lastKeyCode = keyCode;
        if (repeatTimer != null) {
            repeatTimer.cancel();
        }
        // Repeat starts 500 ms after the press. onTimeout(101) then fires every 200 ms and replays
        // lastKeyCode until the key is released.
        repeatTimer = new Timer();
        
        repeatTimer.scheduleAtFixedRate(new HideTask(this, 101),
                500L, 200L);
    }


    /** Xử lý phím đã nhả. */
    public final void keyReleased(int keyCode) {
        // Repeating is stopped before -101 is dispatched as the release.
        if (repeatTimer != null) {
            repeatTimer.cancel();
        }
        repeatTimer = null;
        lastKeyCode = -101;
        handleKey(lastKeyCode);
    }

    /** Đặt hệ số thu phóng render; -1 để chuyển vòng 1 -> 2 -> 4 -> 1. */
    public final void setZoom(int level) {
        Page cv = getCurrentPage();
        GraphicsWrapper r = graphics;
        int curZoom = r.getScale();
        // At scale 1, the cursor takes the page's cursor rect. When already zoomed, the page first
        // scrolls to the cursor.
        if (curZoom == 1) {
            cursor.cursorRect = cv.getCursorRect();
        } else {

            cv.scrollTo(cursor.cursorRect.left, cursor.cursorRect.top);
        }

        // -1 cycles through 1 -> 2 -> 4 -> 1. Any other level is applied as given.
        int i = level != -1 ? level : (curZoom == 1 ? 2 : curZoom == 2 ? 4 : 1);
        r.setScale(i);
        if (i > 1) {
            // This puts the cursor near the top-left, with a margin of its size divided by the
            // scale. Example: x=300, width=240 and scale 2 give a scroll x of 180.
            int rsX = cursor.cursorRect.left - cursor.cursorRect.width / i;
            int rsY = cursor.cursorRect.top - cursor.cursorRect.height / i;
            // When the content already fits without scrolling, that axis stays at 0.
            if (cv.scroll.maxX <= cv.fitScroll(cv.getViewWidth()))
                rsX = 0;
            if (cv.scroll.maxY <= cv.fitScroll(cv.getViewHeight()))
                rsY = 0;
            rsX =  Math.max(0,rsX);
            rsY =   Math.max(0,rsY);
            cv.scrollTo((short) rsX, (short) rsY);
            cv.scroll.clampScroll();
        } else {
            cursor.centerCursor();

        }
        // The renderer origin is the negated scroll offset, so page content draws shifted by the
        // scroll.
        r.setOrigin(-cv.getScrollX(), -cv.getScrollY());
    }
    
    // =========================================================================
    /** Bắt đầu kết nối: hiện thông báo "Dang lien ket" với nút "Huy". */
    public final void startLoading() {
        lockPanel.slideIn(true, 0);
        lockPanel.setLabels("", (byte) -126, "", (byte) -127, "Huy", (byte) 1);
        lockPanel.setListener(this);
        lockPanel.showTitle(5, "Dang lien ket............",
                15724543);

        // Any running timer is replaced. The dots restart from zero and advance every 500 ms
        // through onTimeout(100).
        if (ntimer != null) {
            ntimer.cancel();
        }
        ntimer = null;
        ntimer = new Timer();
        dotCount = 0;
        ntimer.scheduleAtFixedRate(new HideTask(this, 100), 500, 500);
    }

    private int dotCount = 0;

    public final void onTimeout(int code) {
        if (code == 100) {
            // dotCount cycles through 0..3, so zero to three dots are appended after the fixed
            // text.
            dotCount++;
            if (dotCount == 4)
                dotCount = 0;
            String msg = "";
            for (int i = 0; i < dotCount; i++) {
                msg += ".";
            }
            lockPanel.showTitle(5, "Dang lien ket............" + msg,
                    15724543);

            // Cập nhật loading message --- 
        } else if (code == 101)// check hold
        {
            // While a key repeats, the hold sentinel is handled as a release, which stops the
            // repeat timer.
            if (lastKeyCode == keySelect) {
                keyReleased(lastKeyCode);
            } else
                handleKey(lastKeyCode);
        }
    }

    /** Bắt đầu download file, hiện progress trên toast. */
    public final void startDownload(long totalBytes) {
        // The dot animation is stopped here so it cannot overwrite the progress text.
        if (ntimer != null) {
            ntimer.cancel();
        }
        ntimer = null;
        lockPanel.showTitle(5, "Loading: 0% - 0Kb", 15724543);
        m_contentLength = (int) totalBytes;
        m_totalRecv = 0;
        getCurrentPage().onReceiveProgress(totalBytes);
    }

    /**
     * Cập nhật tiến độ download trên toast hiện tại.
     */
    public final void updateProgress(int receivedBytes) {
        // This needs an m_contentLength above zero, set by startDownload. Example: 51200 of 204800
        // bytes shows "25% - 50Kb".
        m_totalRecv += receivedBytes;
        String s_curr = Integer.toString(m_totalRecv / 1024);
        String s_pct = Integer.toString(m_totalRecv * 100 / m_contentLength);
        lockPanel.showTitle(5, "Loading: " + s_pct + "% - " + s_curr + "Kb",
                15724543);
        getCurrentPage().refreshProgress();
    }

    // =========================================================================
    // Xử lý phím
    // =========================================================================

    /**
     * Xử lý phím — phân phối theo thứ tự ưu tiên:
     * dialog -> lockPanel -> tool -> cmdMenu -> cursor -> page -> global.
     */
    private void handleKey(int keyCode) {
        Page curr = getCurrentPage();
        // Khi fullScreen, đổi các phím mũi tên theo hướng xoay màn hình
        int realKeyCode = keyCode;
        // In full screen the four arrow keys turn with the screen: up becomes left, down becomes
        // right, left becomes down, and right becomes up.
        if (EvdeNix.instance().m_settings.fullScreen)
        {
             if (realKeyCode == keyUp) {
                realKeyCode = keyLeft;
            } else if (realKeyCode == keyDown) {
                realKeyCode = keyRight;
            } else if (realKeyCode == keyLeft) {
                realKeyCode = keyDown;
            } else if (realKeyCode == keyRight) {
                realKeyCode = keyUp;
            }
        }
        /* Dispatch key sang dialog -> lockPanel -> keys -> cmd showMenu -> cursor -> page -> global */
        if (dialog != null && dialog.isExpanded()) {
            if (dialog.handleKey(realKeyCode)) 
            {
                return;
            }
        }
        if (lockPanel.isShowing()) {
            if (lockPanel.handleKey(realKeyCode)) {
                return;
            }
        }
        if (keys != null) {
            if (keys.keyPressed(realKeyCode)) {
                return;
            }
        }
        if (optMenu.handleKey(realKeyCode)) {
            return;
        }
        // if keyCode == keySoft1, try to showMenu command
        if (realKeyCode == keySoft1)
        {
            if (optMenu.showMenu(false))
                return;
        }
        if (cursor.handleKey(realKeyCode)) {
            return;
        }
        if (curr != null) {
            if (curr.onKey(realKeyCode)) {
                return;
            }
        }
        // These global keys are reached only when no overlay, the cursor or the page took the key.
        switch (realKeyCode)
        {
                case KEY_POUND://'#'
                {
                    // =======  Show menu======
                    getDialog();
                    // # toggles the help popup. The text uses current's title, so a current page
                    // is required.
                    if (!dialog.isExpanded()) {
                        dialog.setListener(this);
                        dialog.setMenu(null, (byte) -127, "Dismiss", (byte) 1, null,
                                (byte) -127);

                        String msg=" 1: search\n";
                        msg+=current.getTitle();
                        msg+=" 0: landscape/portrait";

                        dialog.centered = false;
                        dialog.setContent(msg, null);
                         dialog.setDelay((short) -1);
                         dialog.slide(true, 0);
                    } else {
                        dialog.slide(false, 0);
                    }
                    return;
                }
                case KEY_NUM0:
                {
                        // This flips orientation and rebuilds the buffer with width and height
                        // swapped.
                        EvdeNix.instance().m_settings.fullScreen = !EvdeNix.instance().m_settings.fullScreen;
                        // Recalculate backbuffer and renderer for new orientation
                        refreshLayout();
                        return;
                }
                case KEY_NUM1:
                {
                    // execute 'search
                    {
                        optMenu.showMenu(true);
                    }
                    return;
                }
        }
        // On page type 4, back-page goes home when history is empty and otherwise to a PageFlipper
        // at position 1. Both routes push onto the page stack.
        if (curr != null && realKeyCode == keySoft2
                && curr.getPageType() == 4) {
            if (EvdeNix.instance().m_historyStack.entries.size() == 0)
            {
                HomePage hp = (HomePage) evdenix.ViewUtils.createViewByType((byte) 0);
                openPage(hp, true);
            }
            else
            {
                PageFlipper pr = ( PageFlipper)evdenix.ViewUtils.createViewByType((byte) 8);
                pr.setPhase((byte) 1);
                openPage(pr, false);
            }
        }
    }

    // =========================================================================
    // Phương thức callback của ResponseListener
    // =========================================================================

    /**
     * Gỡ listener khỏi dialog khi dialog đóng.
     *
     * @param source dialog gửi sự kiện
     * @param shown false khi dialog đóng
     */
    public final void onResult(Popup source, boolean shown) {
        if (!shown)
            dialog.setListener(null);
    }
 
    /** Đóng dialog. */
    public final void onError(byte type) {
        dialog.slide(false, 0);
    }
    
    public final void onAction(byte action) {

        switch (action) {
            // 1 is the id that startLoading gives the "Huy" label. The lock panel hides at once,
            // and the network controller is sent state 3.
            case 1: {
                onDownloadState((byte) 3, true, null);
                EvdeNix.instance().m_networkController.cancel((byte) 3);
                break;
            }
            default:
                break;
        }

    }


    public final void onSlideEnd(Menu panel, boolean b) {
    }

  
    /** Xử lý trạng thái download — ẩn toast loading khi xong. */
    public final void onDownloadState(byte state, boolean clearCache, byte[] data) {
        // The panel stops reporting to this controller before it slides out, and the dot
        // animation stops, also when startDownload was never reached.
        lockPanel.setListener(null);
        if (ntimer != null) {
            ntimer.cancel();
        }
        ntimer = null;

        // State 3 hides the panel at once. Any other state keeps it up for 2000 ms.
        if (state == 3) {
            lockPanel.slideIn(false, 0);
        } else {
            lockPanel.slideIn(false, 2000);
        }

        if (state == 1) {
            // --- Cập nhật toast thành 100% ---
            lockPanel.showTitle(5, "Finished: 100% - " + (m_contentLength / 1024) + "Kb",
                    15724543);
        }
        getCurrentPage().onResponse(state, clearCache, data);
    }


}
