package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;

public final class ObstacleMap {

    /**
     * danh sách các hình chữ nhật vật cản
     */
    private Vector rects = null;

    /**
     * danh sách các cạnh chắn
     * một cạnh có thể gồm nhiều đoạn
     */
    private Vector edges = null;

    /**
     * Initial capacities fit a few rectangles with four edges each. Vector grows past them as
     * needed.
     */
    ObstacleMap() {
        rects = new Vector(3);
        edges = new Vector(12);
    }

    /**
     * kiểm tra cạnh vẽ bị cắt bởi hình chữ nhật nào hay không
     * cắt cạnh vẽ nếu có
     * @param point1 điểm đầu cạnh
     * @param point2 điểm cuối cạnh
     * @param index chỉ số hình chữ nhật
     */
    private void splitEdge(Point point1, Point point2, short index) {
        // An edge counts as horizontal when both endpoints share a y. point1 is expected to be the
        // lower coordinate, with point2 the higher.
        boolean horizontal = point1.y == point2.y;
        // The original far end is kept here because point2 is clipped in place and the tail of a
        // three-way split must restart from it.
        short x = point2.x;
        short y = point2.y;
        int wallAdded = 0;
        for (int i = 0; i < rects.size(); i++) {
          Rect target = (Rect) rects.elementAt(i);
          // A rectangle's own edge lies on its border, so it is never tested against itself.
          if (i == index) continue;
            // Result 1 means the edge's span overlaps the target and its fixed coordinate lies
            // strictly inside it. An edge lying on the border gives 0.
            final byte intersectResult = (byte) (horizontal ?
                    (point2.x >= target.left && point1.x <= target.getRight() && point1.y > target.top && point1.y < target.getBottom() ?
                    1
                    :
                    0) :
                    (point2.y >= target.top && point1.y <= target.getBottom() && point1.x > target.left && point1.x < target.getRight() ?
                    1
                    :
                    0));
            /**
             * 0: không hợp lệ
             * 1: nằm gọn bên trong
             * 2: cắt đôi bên trên hoặc bên phải
             * 3: cắt đôi bên dưới hoặc bên trái
             * 4: cắt ba giữa
             */
            byte crossResult = intersectResult;
            // An edge lying on the target's border, for example y equal to top, is marked 2. That
            // value is never acted on below, because only 1 leads to a split.
            if (intersectResult == 0
                    && (horizontal ?
                    point1.y >= target.top && point1.y <= target.getBottom()
                    :
                    point1.x >= target.left && point1.x <= target.getRight())) {
                crossResult = 2;
            }
            byte splitType = 0;
            if (crossResult == 1) {
                if (horizontal) {
                    if (point1.x < target.left) {
                        // If the far end lies inside the target, only the near part survives (3).
                        // Otherwise the edge passes through and leaves a part on each side (4).
                        splitType = (byte) (target.contains(point2.x, point2.y) ?
                                3
                                :
                                4);
                        point2.x = target.left;
                    } else
                        if (point1.x == target.left) {
                            // When the edge starts at or inside the target's left and ends within
                            // it, it is fully hidden (1). Otherwise only the part past getRight()
                            // survives (2).
                            if (point2.x <= target.getRight()) {
                                splitType = 1;
                            } else {
                                splitType = 2;
                                point1.x = (short) target.getRight();
                            }
                        } else {
                        	if (point2.x <= target.getRight()) {
                            	splitType = 1;
                            } else {
                            	splitType = 2;
                            	point1.x = (short) target.getRight();
                            }
                        }
                } else {
                    // This is the vertical counterpart of the horizontal case, using top and
                    // getBottom().
                    if (point1.y < target.top) {
                        splitType = (byte) (target.contains(point2.x, point2.y) ?
                                3
                                :
                                4);
                        point2.y = target.top;
                    } else
                    if (point1.y == target.top) {
                        if (point2.y <= target.getBottom()) {
                            splitType = 1;
                        } else {
                            splitType = 2;
                            point1.y = (short) target.getBottom();
                        }
                    } else {
                        if (point2.y <= target.getBottom()) {
                            splitType = 1;
                        } else {
                            splitType = 2;
                            point1.y = (short) target.getBottom();
                        }
                    }
                }
            }
            /**
             * nếu cạnh bị cắt bới hìn chữ nhật
             */
            if (splitType > 0) {
                // xóa cạnh hiện thời khỏi danh sách
                for (int j = 0; j < edges.size(); j++) {
                    final Segment seg = (Segment) edges.elementAt(j);
                    // An edge already added is matched by a shared start or end point.
                    // seg.horizontal is compared with horizontal as passed to the Segment
                    // constructor.
                    if ((seg.start.samePoint(point1) || seg.end.samePoint(point2)) && seg.horizontal == horizontal) {
                        edges.removeElementAt(j--);
                    }
                }
                // cạnh nằm gọn bên trong: không thêm gì nữa
                if (splitType <= 1) {
                    // Edges fully hidden by another rectangle add nothing. Scanning stops, so
                    // later rectangles are not tested.
                    return;
                }
                /**
                 * thêm vào danh sách cạnh chắn
                 */
                edges.addElement(new Segment(this,
                        point1,
                        point2,
                        horizontal));
                /**
                 * cắt lại cạnh cắt ba giữa
                 */
                if (splitType == 4) {

                    // After the near part is stored, the same Point objects are reused for the far
                    // part, from the target's far side to the saved end.
                    if (horizontal) {
                        point1.x = (short) target.getRight();
                        point2.x = x;
                    } else {
                        point1.y = (short) target.getBottom();
                        point2.y = y;
                    }
                    // The far part is added now: a later rectangle that splits it replaces it
                    // through the removal above, and one that misses it does not add it again.
                    wallAdded = 1;
                    /**
                     * thêm cạnh chắn
                     */
                    edges.addElement(new Segment(this,
                            point1,
                            point2,
                            horizontal));
                }
            } else {
                // wallAdded makes an unsplit edge be added at most once, however many rectangles
                // miss it.
                if (wallAdded == 0) {
                    wallAdded = 1;
                    edges.addElement(new Segment(this,
                            point1,
                            point2,
                            horizontal));
                }
            }
        }
    }

    /**
     * thêm hình chữ nhật làm vật cản
     * @param r hình chữ nhật
     */
    public final void addRect(Rect r) {
        // kiểm tra coi hình chữ nhật này đã có chưa
        for (int i = 0; i < rects.size(); i++) {
            Rect t = (Rect) rects.elementAt(i);
            // The duplicate check compares against the already padded form. For example, r at
            // (10,10,50,20) matches a stored (8,8,54,24).
            if (t.left == r.left - 2 && t.top == r.top - 2
                    && t.width == r.width + 4
                    && t.height == r.height + 4) {
                return;
            }
        }
        Rect rect = new Rect(0, 0, 0, 0);
        rect.left = (short) (r.left - 2);
        rect.top = (short) (r.top - 2);
        rect.width = (short) (r.width + 4);
        rect.height = (short) (r.height + 4);
        rects.addElement(rect);
        // A new rectangle invalidates the computed edges. Clearing them makes the next draw
        // rebuild them.
        if (!edges.isEmpty()) {
            edges.removeAllElements();
        }
    }

    /**
     * khởi dựng lại cạnh vật cản
     */
    public final void draw(Graphics g) {

        // With no rectangles, nothing is filled or outlined.
        if (rects.isEmpty()) {
            return;
        }

        /**
         * tạo lại cạnh
         */
        if (edges.isEmpty()) {

            // Only two Point objects are reused for every edge, so each Segment must not keep
            // references to them.
            Point p1 = new Point(this);
            Point p2 = new Point(this);

            // trường hợp có 1 hình chự nhật
            if (rects.size() == 1) {
                final Rect r = (Rect) rects.elementAt(0);
                /**
                 * tạo cạnh bên trên
                 */
                p1.x = r.left;
                p1.y = r.top;
                p2.x = (short) r.getRight();
                p2.y = r.top;
                edges.addElement(new Segment(this,
                        p1,
                        p2,
                        true));
                /**
                 * tạo cạnh bên dưới
                 */
                p1.x = r.left;
                p1.y = (short) r.getBottom();
                p2.x = (short) r.getRight();
                p2.y = (short) r.getBottom();
                edges.addElement(new Segment(this,
                        p1,
                        p2,
                        true));
                /**
                 * tạo cạnh bên trái
                 */
                p1.x = r.left;
                p1.y = r.top;
                p2.x = r.left;
                p2.y = (short) r.getBottom();
                edges.addElement(new Segment(this,
                        p1,
                        p2,
                        false));
                /**
                 * tạo cạnh bên phải
                 */
                p1.x = (short) r.getRight();
                p1.y = r.top;
                p2.x = (short) r.getRight();
                p2.y = (short) r.getBottom();
                edges.addElement(new Segment(this,
                        p1,
                        p2,
                        false));
            // trường hợp có N hình chữ nhật
            } else {
                // kiểm tra mỗi hình chữ nhật, xem nó bị cạnh của hình nào cắt không?
                for (short i = 0; i < rects.size(); i++) {
                    final Rect r = (Rect) rects.elementAt(i);
                    /**
                     * tạo cạnh bên trên
                     */
                    p1.x = r.left;
                    p1.y = r.top;
                    p2.x = (short) r.getRight();
                    p2.y = r.top;
                    splitEdge(p1, p2, i);
                    /**
                     * tạo cạnh bên dưới
                     */
                    p1.x = r.left;
                    p1.y = (short) r.getBottom();
                    p2.x = (short) r.getRight();
                    p2.y = (short) r.getBottom();
                    splitEdge(p1, p2, i);
                    /**
                     * tạo cạnh bên trái
                     */
                    p1.x = r.left;
                    p1.y = r.top;
                    p2.x = r.left;
                    p2.y = (short) r.getBottom();
                    splitEdge(p1, p2, i);
                    /**
                     * tạo cạnh bên phải
                     */
                    p1.x = (short) r.getRight();
                    p1.y = r.top;
                    p2.x = (short) r.getRight();
                    p2.y = (short) r.getBottom();
                    splitEdge(p1, p2, i);
                }
            }
        }

        /**
         * tô vùng phủ của các hình chữ nhật
         */
        try {
            // The fill buffer covers the bounding union of all rectangles.
            final Rect rect = (Rect) rects.elementAt(0);
            Rect area = new Rect(rect.left, rect.top, rect.width, rect.height);
            for (int i = 1; i < rects.size(); i++) {
                area.union((Rect) rects.elementAt(i));
            }
            final int t = area.width * area.height;

            // The fill is skipped above 20000 pixels, for example 200 by 100, which limits the int
            // buffer to about 80 KB.
            if (t <= 20000) {

                int[] buffer;
                try {
                    buffer = new int[area.width * area.height];
                } catch (OutOfMemoryError ex) {
                    // When allocation fails, memory is freed once and allocation is retried. A
                    // second failure is caught by the outer handler, which then skips the fill.
                    EvdeNix.instance().collectMemory(area.width * area.height);
                    buffer = new int[area.width * area.height];
                }

                for (int i = 0; i < rects.size(); i++) {
                    final Rect rectangle = (Rect) rects.elementAt(i);
                    // The row-major offset of the rectangle within the union. For example, a
                    // rectangle 5 rows down and 3 columns in within a 40-wide area starts at
                    // 5*40+3=203.
                    int offset = (rectangle.top - area.top) * area.width
                            + (rectangle.left - area.left);
                    for (int j = 0; j < rectangle.height; j++) {
                        for (int c = 0; c < rectangle.width; c++) {
                            // This is a semi-transparent ARGB colour, drawn with processAlpha set
                            // to true.
                            buffer[offset++] = 0x50DDDDFF;
                        }
                        // The offset skips the rest of the area row to reach the next row of this
                        // rectangle.
                        offset += area.width - rectangle.width;
                    }
                }
                Page page = AppController.getInstance().getCurrentPage();
                final short s = (short) AppController.getInstance().getWidth();
                short x = (short) (page.getScreenX() + page.toScreen(-page.getScrollX()));
                short y = (short) (page.getScreenY() + page.toScreen(-page.getScrollY()));
                x += area.left;
                y += area.top;
                // In landscape the image is drawn rotated by drawRegion transform 5, and the
                // origin is swapped to screen space using width s.
                if (EvdeNix.instance().m_settings.fullScreen) {
                    final short t1 = x;
                    x = (short) (s - y - area.height);
                    y = t1;
                    final Image img = Image.createRGBImage(buffer,
                            area.width,
                            area.height, true);
                    g.drawRegion(img, 0, 0,
                            area.width, area.height,
                            5,
                            x, y,
                            0);
                } else {
                    // An image blends the alpha where the device's drawRGB would replace pixels.
                    g.drawImage(Image.createRGBImage(buffer, area.width, area.height, true), x, y, 0);
                }
            }
        } catch (OutOfMemoryError ex) {
        }

        /**
         * vẽ cạnh chắn
         */
        Page page = AppController.getInstance().getCurrentPage();
        final short s = (short) AppController.getInstance().getWidth();
        int left = page.getScreenX() + page.toScreen(-page.getScrollX());
        int top = page.getScreenY() + page.toScreen(-page.getScrollY());
        g.setColor(0x999999);
        for (int i = 0; i < edges.size(); i++) {
            final Segment seg = (Segment) edges.elementAt(i);
            short x = (short) (left + seg.start.x);
            short y = (short) (top + seg.start.y);
            short x1 = (short) (left + seg.end.x);
            short y1 = (short) (top + seg.end.y);
            if (EvdeNix.instance().m_settings.fullScreen) {
                final short t = y;
                y = x;
                x = (short) (s - t);
                final short t1 = y1;
                y1 = x1;
                x1 = (short) (s - t1);
            }
            // When x differs, the line is treated as horizontal and shifted in y. Otherwise it is
            // shifted in x. The two offset lines draw a 3-pixel grey halo under the blue line.
            final boolean b = x != x1;
            g.drawLine(x + (b ? 0 : 1),
                    y + (b ? 1 : 0),
                    x1 + (b ? 0 : 1),
                    y1 + (b ? 1 : 0));
            g.drawLine(x - (b ? 0 : 1),
                    y - (b ? 1 : 0),
                    x1 - (b ? 0 : 1),
                    y1 - (b ? 1 : 0));
        }
        g.setColor(0x0000FF);
        for (int i = 0; i < edges.size(); i++) {
            final Segment seg = (Segment) edges.elementAt(i);
            short x = (short) (left + seg.start.x);
            short y = (short) (top + seg.start.y);
            short x1 = (short) (left + seg.end.x);
            short y1 = (short) (top + seg.end.y);
            // This is the same landscape mapping as the halo pass, so both passes line up.
            if (EvdeNix.instance().m_settings.fullScreen) {
                final short t = y;
                y = x;
                x = (short) (s - t);
                final short t1 = y1;
                y1 = x1;
                x1 = (short) (s - t1);
            }
            g.drawLine(x, y, x1, y1);
        }
    }

    /**
     * huỷ toàn bộ vật cản
     */
    public final void clear() {
        // Both lists are emptied, so draw returns at once until a rectangle is added.
        rects.removeAllElements();
        edges.removeAllElements();
    }
}
