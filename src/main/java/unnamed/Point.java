package unnamed;

/**
 * A point of an ObstacleMap edge.
 */
final class Point {
    short x;
    short y;

    /**
     * Leaves x and y at 0. The owner is not kept by either constructor.
     */
    Point(ObstacleMap owner) {
    }

    Point(ObstacleMap owner, short x, short y) {
        this.x = x;
        this.y = y;
    }

    final boolean samePoint(Point p) {
        return x == p.x && y == p.y;
    }
}
