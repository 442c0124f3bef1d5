package app.battle;

/**
 * One tile in GameState.findPath's A* search: its cost from the start, the estimate to the end,
 * their sum, and the tile it was reached from.
 */
final class PathNode {
    int x;
    int y;
    int cost;
    int heuristic;
    int total;
    PathNode parent;

    PathNode(int x, int y, int cost, int heuristic) {
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.heuristic = heuristic;
        // total is fixed here, so a later change to cost must update it too. Cost 3 and heuristic
        // 4 give 7.
        this.total = cost + heuristic;
    }
}
