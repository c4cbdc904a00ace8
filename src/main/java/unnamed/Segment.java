package unnamed;

/**
 * Doan thang giua hai diem.
 */
final class Segment {
	/** Diem dau doan */
    Point start;
    /** Diem cuoi doan */
    Point end;
    /** Co nam ngang */
    boolean horizontal;
    
    /**
     * Tao doan thang moi; sao chep toa do hai diem.
     *
     * @param owner    map chua cac diem
     * @param startPos vi tri dau
     * @param endPos   vi tri cuoi
     * @param horizontal co nam ngang
     */
    Segment( ObstacleMap owner, Point startPos, Point endPos, boolean horizontal)
    {
        // New Points are made, so later changes to startPos or endPos do not move this segment.
        start = new Point(owner, startPos.x, startPos.y );
        end = new Point( owner, endPos.x, endPos.y );
        this.horizontal = horizontal;
    }
}
