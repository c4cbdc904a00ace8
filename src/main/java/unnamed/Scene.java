package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;
import java.util.Vector;

import evdenix.GraphicsWrapper;
import evdenix.ImageCache;
import evdenix.ShortTripleTable;
import evdenix.EvdeNix;
import evdenix.ViewUtils;

/**
 * đơn vị xử lý tập hợp của các thành phần
 */
public final class Scene extends Component {

    /* ---------------------------------------------
     * THUỘC TÍNH CHO MỘT PHẦN TỬ GIAO DIỆN
     ---------------------------------------------- */
    /**
     * bộ đệm của scene
     */
    private ImageCache cache;

    /* ---------------------------------------------
     * THUỘC TÍNH RIÊNG CHO MỘT MÀN HÌNH GIAO DIỆN
     ---------------------------------------------- */
    /**
     * chiều rộng nội dung của màn hình sau khi load
     */
    public int contentWidth;
    /**
     * chiều cao nội dung của màn hình sau khi load
     */
    public int contentHeight;
    /**
     * tên màn hình
     */
    public String url;
    /**
     * tên của phần tử active trong màn hình
     */
    public String label;
    /**
     * số byte của trang
     */
    public int contentLength = -1;
    /**
     * chỉ số độ sâu
     * mỗi scene sẽ có độ sâu riêng
     */
    public int depth = -1;
    /**
     * kích hoạt phần tử hiện thời
     */
    public boolean enabled = false;

    private ShortTripleTable listener;

    private NameTable nameTable;

    private OptionList feeds;

    public Vector items;

    /**
     * phần tử active trong scene hiện thời
     */
    StateListener focus;

    /**
     * cạnh chắn để render vùng bóng đổ
     */
    public ObstacleMap shadows;

    /**
     * page chứa scene này
     */
    public Page view;

    /**
     * renders queued areas of the scene in slices; cancelled when the page starts scrolling
     */
    private DirtyRectSender renderer;

    /**
     * Khởi tạo scene thuộc page
     * @param page
     */
	public Scene(Page page) {
		super();
        this.view = page;
        cache = new ImageCache();
        renderer = new DirtyRectSender(page, page);
        shadows = new ObstacleMap();
	}

    /**
     * render lại scene
     * nói chung là lần lượt render những thành phần trong scene ra màn hình
     * @param g
     * @param clipX
     * @param clipY
     * @param clipW
     * @param clipH
     * @param focused hiện tại đang focus in / out
     */
    public final void render(final GraphicsWrapper g,
            int clipX, int clipY, int clipW, int clipH,
            final boolean focused) {
        // The wrapper is unlocked only while the scene draws, then locked again at the end.
        g.setLocked(false);
        /**
         * đè vào vùng xén màn hình, đảm bảo component con không cần biết cắt thế nào?
         */
        final int currentClipX = g.getClipX();
        final int currentClipY = g.getClipY();
        final int currentClipW = g.getClipWidth();
        final int currentClipH = g.getClipHeight();
        g.setClipping(true);
        g.setClip(clipX, clipY, clipW, clipH);

        /**
         * lỗi khi vẽ được bỏ qua
         */
        try {
            ListNode node = getInner();
            while (node != null) {
                ListNode child = node.getInner();
                while (child != null) {
                    /**
                     * chỉ render phần nằm trong vùng clip đang có
                     */
                    if (((child.getFlags() & 8) == 8) &&
                            ((Control) child).acceptsRect(clipX, clipY, clipW, clipH)) {
                        ((Drawable) child).draw(g);
                    }
                    child = child.getSibling();
                }
                node = node.getSibling();
            }
        } catch (Exception ex) {
        }
        // The clip is restored even when drawing threw, because the exception was swallowed above.
        g.setClip(currentClipX, currentClipY, currentClipW, currentClipH);
        g.setLocked(true);
    }

    /**
     * đọc thông tin màn hình
     * @param dis
     */
    public final void load(final DataInputStream dis) throws IOException {
        // The field order must match the writer exactly: an int, a UTF string, two shorts, two UTF
        // strings and a byte. sceneInfo is stored globally, not on this scene.
        depth = dis.readInt();
        EvdeNix.instance().m_settings.sceneInfo = dis.readUTF();
        contentWidth = dis.readShort();
        contentHeight = dis.readShort();
        url = dis.readUTF();
        label = dis.readUTF();
        enabled = dis.readByte() == 1;
    }

    /**
     * lấy bộ đệm của scene
     * @return bộ đệm của scene
     */
    public final ImageCache getCache() {
        return cache;
    }

    public final TimerTask getRenderer() {
        return renderer;
    }

    /**
     * trả về đối tượng đang active
     * @return
     */
    public final StateListener getFocus() {
        return focus;
    }

    /**
     * xoá sạch focus và sự kiện
     */
    public final void reset() {
        // Leaving the focused group clears its effect before focus is dropped.
        if (focus != null) {
            notifyItems(focus, false);
        }
        shadows.clear();
        focus = null;
    }

    /**
     * chuyển nút active trong scene
     * @param lastX
     * @param lastY
     * @param clipX
     * @param clipY
     * @param viewWidth
     * @param viewHeight
     * @param apply
     * @param direction
     */
    public final boolean moveFocus(final int lastX, final int lastY,
            final int clipX, final int clipY,
            final int viewWidth, final int viewHeight,
            final boolean apply, final byte direction) {
        Control tried = null;
        int state = 0;
        // The current focus's owning component is tried first, so movement stays within it when
        // possible.
        if (focus != null) {
            Component candidate = ((ListNode) focus).owner;
            if ((candidate.getFlags() & 4) == 4) {
                tried = (Control) candidate;
                if (tryFocus(tried, lastX, lastY, clipX, clipY,
                        viewWidth, viewHeight, apply, direction)) {
                    return true;
                }
            }
        }
        ListNode child = getInner();
        while (child != null) {
            state = child.getFlags();
            // Only children with flag 4 set are candidates. The one already tried is skipped.
            if ((state & 4) == 4 &&
                    child != tried) {
                if (tryFocus((Control) child, lastX, lastY, clipX, clipY,
                        viewWidth, viewHeight, apply, direction)) {
                    return true;
                }
            }
            child = child.getSibling();
        }
        return false;
    }

    private boolean tryFocus(final Control fc,
            final int lastX, final int lastY,
            final int clipX, final int clipY,
            final int viewWidth, final int viewHeight,
            final boolean apply, final byte direction) {
        /**
         * điều kiện để chuyển được active:
         * có phần tử mới và khác với focus cũ
         */
        boolean valid = false;
        StateListener focusElement = focus;
        StateListener oldFocus = focus;
        if (fc.acceptsRect(clipX, clipY,
                viewWidth, viewHeight)) {

        /**
         * chọn focus từ các phần tử con
         */
        if ((fc.getFlags() & 0x800) != 0x800) {
        	focusElement = null;
        } else {
            // The comparison uses the focus of the page's active scene, which may differ from this
            // scene's focus.
            final PageRegion current = (PageRegion) AppController.getInstance().getCurrentPage().scene.focus;
            int bestDistance = -1;
            PageRegion best = null;
            ListNode child = fc.getInner();
            while (child != null) {
                if ((child.getFlags() & 0x20) == 0x20) {
                    final PageRegion region = (PageRegion) child;
                    if (ViewUtils.rectsOverlap(region.getX(), region.getY(), region.getWidth(), region.getHeight(),
                            clipX, clipY, viewWidth, viewHeight)) {
                        // điểm gần nhất của vùng so với vị trí cuối
                        int nearX = lastX < region.getX() + region.getWidth() ? lastX : region.getX() + region.getWidth();
                        nearX = nearX > region.getX() ? nearX : region.getX();
                        int nearY = lastY < region.getY() + region.getHeight() ? lastY : region.getY() + region.getHeight();
                        nearY = nearY > region.getY() ? nearY : region.getY();
                        int dx = lastX - nearX;
                        int dy = lastY - nearY;
                        // trục vuông góc với hướng di chuyển được nhân 4
                        if (direction != 3 && direction != 2) {
                            dx <<= 2;
                        } else {
                            dy <<= 2;
                        }
                        final int distance = dx * dx + dy * dy;
                        if (bestDistance == -1 || bestDistance > distance) {
                            // The current region is kept only if nothing else has been found yet.
                            // It never displaces a closer candidate.
                            if (region == current) {
                                if (bestDistance == -1) {
                                    best = region;
                                }
                            } else if (current == null || current.getX() != region.getX() || current.getY() != region.getY()
                                    || current.getWidth() != region.getWidth() || current.getHeight() != region.getHeight()) {
                                // direction: 0 lên, 1 xuống, 2 trái, 3 phải
                                boolean accept = true;
                                if (current != null) {
                                    // A candidate must lie further in the move direction than the
                                    // current region. The up and down checks replace any left or
                                    // right result.
                                    if (direction == 2) {
                                        accept = region.getX() < current.getX();
                                    } else if (direction == 3) {
                                        accept = region.getX() + region.getWidth() > current.getX() + current.getWidth();
                                    }
                                    if (direction == 0) {
                                        accept = region.getY() < current.getY();
                                    }
                                    if (direction == 1) {
                                        accept = region.getY() + region.getHeight() > current.getY() + current.getHeight();
                                    }
                                    final int group = ((StateListener) region).getUid();
                                    // A region in a group other than -1 is rejected when it shares
                                    // the current region's group.
                                    if (accept && group != -1) {
                                        accept = group != ((StateListener) current).getUid();
                                    }
                                }
                                if (accept) {
                                    bestDistance = distance;
                                    best = region;
                                }
                            }
                        }
                    }
                }
                child = child.getSibling();
            }
            focusElement = (StateListener) best;
        }

            /**
             * có được active mới không?
             */
            if (focusElement != null && oldFocus != focusElement) {
                valid = true;
            }
        /**
         * chỉ kiểm tra, không chuyển focus
         */
        if (valid && !apply) {
            return true;
        }
        }
        /**
         * nếu chuyển nút
         */
        if (valid) {
            // The old highlight rectangles are dropped. notifyItems adds those of the new group.
            shadows.clear();
            focus = focusElement;
            /**
             * focus có thay đổi?
             */
            if (oldFocus != focus) {
                /**
                 * có nút rồi, thoát khỏi nút cũ đi, thông báo mất hiệu ứng của
                 * nhóm nút cũ
                 */
                if (oldFocus != null) {
                    notifyItems(oldFocus, false);
                }
                /**
                 * tìm phần tử thay thế cho nút active
                 */
                PageRegion replace;
                // A duplicate sibling of the chosen region, if one is found, becomes the focus
                // instead.
                if ((replace = ViewUtils.findDuplicateSibling((PageRegion) focus)) != null) {
                    focus = (StateListener) replace;
                }
                /**
                 * vào nút hiện thời, thông báo hiệu ứng của nhóm nút mới
                 */
                if (focus != null) notifyItems(focus, true);
            }
        }
        return valid;
    }

    /**
     * kiểm tra xem toạ độ có nằm trong active không
     * @param x
     * @param y
     * @return
     */
    public final boolean hitTest(final int x, final int y) {
        // Without focus, no point counts as a hit.
        if (focus != null) return focus.hitTest(x, y);
        else return false;
    }

    public final void addListener(final StateListener item) {
        // The list is created on first add. notifyItems and hasItemKind assume it already exists.
        if (items == null) {
            items = new Vector(4);
        }
        items.addElement(item);
    }

    public final void removeListener(final StateListener item) {
        if (items == null) return;
        items.removeElement(item);
    }

    public final void setListener(final ShortTripleTable aListener) {
        this.listener = aListener;
    }

    public final ShortTripleTable getListener() {
        return listener;
    }

    public final void setNameTable(final NameTable aNameTable) {
        this.nameTable = aNameTable;
    }

    public final NameTable getNameTable() {
        return nameTable;
    }

    public final void setFeeds(OptionList feeds) {
        this.feeds = feeds;
    }

    public final OptionList getFeeds() {
        return feeds;
    }

    /**
     * thông báo những component trong cùng group
     * tham gia hiệu ứng của nhóm
     * @param focused
     */
    private void notifyItems(final StateListener item, final boolean focused) {
        // When gaining focus, each item in the same group adds its bounds as an obstacle. addRect
        // ignores repeats.
        for (int i = 0; i < items.size(); i++) {
            if (((StateListener) items.elementAt(i)).getUid() == item.getUid()) {
                if (focused) {
                	final PageRegion ph = (PageRegion) items.elementAt(i);
                    shadows.addRect(new Rect(ph.getX(), ph.getY(), ph.getWidth(), ph.getHeight()));
                }
            }
        }
        // Each group member's focusGained or focusLost is called, and the results are ignored.
        for (int i = 0; i < items.size(); i++) {
            final StateListener member = (StateListener) items.elementAt(i);
            if (member.getUid() == item.getUid()) {
                if (focused) {
                    member.focusGained();
                } else {
                    member.focusLost();
                }
            }
        }
    }

    /**
     * lưu thông tin của các component
     * @param dos
     */
    public final void save(final DataOutputStream dos) throws IOException {
        try {
            // The count is written before the records, so the tree is walked twice. Both walks
            // must pick the same elements: flag 0x80 children whose clickable grandchildren report
            // isDirty.
            int count = 0;
            ListNode child = this.getInner();
            while (child != null) {
                if ((child.getFlags() & 0x80) == 0x80) {
                    ListNode grandchild = child.getInner();
                    while (grandchild != null) {
                        if (grandchild.isSelectable()) {
                            final Clickable cp = (Clickable) grandchild;
                            if (cp.isDirty()) {
                                count++;
                            }

                        }
                        grandchild = grandchild.getSibling();
                    }
                }
                child = child.getSibling();
            }
            dos.writeInt(count);
            if (count > 0) {
                child = this.getInner();
                while (child != null) {
                    if ((child.getFlags() & 0x80) == 0x80) {
                        ListNode grandchild = child.getInner();
                        while (grandchild != null) {
                            if (grandchild.isSelectable()) {
                                final Clickable cp = (Clickable) grandchild;
                                if (cp.isDirty()) {
                                    cp.writeTo(dos);
                                }

                            }
                            grandchild = grandchild.getSibling();
                        }
                    }
                    child = child.getSibling();
                }
            }
        } catch (IOException ex) {
            // the caller must not send a truncated record as if it were whole
            throw ex;
        }
    }

    public final boolean hasItemKind(int kind) {
        for (int i = 0; i < items.size(); i++) {
        	StateListener p;
            // This is true when an item in the given group lacks flag 0x40.
            if ( (p = (StateListener) items.elementAt(i)).getUid() == kind &&
                    (((Control) p).getFlags() & 0x40) != 0x40) {
                return true;
            }
        }
        return false;
    }
}
