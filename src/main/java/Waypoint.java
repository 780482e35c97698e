/**
 * A route or focus point of the stage. Players walk from one to the next and run a waypoint's
 * action when they reach it; the camera can be pointed at one (GameCanvas.setSceneTarget).
 * Coordinates are in world units, 256 to the pixel, like Unit positions.
 */
final class Waypoint {
    /** The stage's waypoints by index; a null entry ends the list for Player's scan. */
    static Waypoint[] nodes = new Waypoint[0];

    int x;
    int y;
    /** What the point is for: Player looks for type 5 and type 6 points. */
    int type;
    /** Index of the waypoint that follows, negative for the end of the route. */
    int next = -1;
    /** Script id run at this point (Animation.resolveId), 0 for none. */
    int action;
    /**
     * For a path walker (Unit.buildPath makes one at the unit's place): the node it heads for next.
     */
    Waypoint anchor;

    Waypoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Adds the waypoint of a level-script record with opcode 93. The record is
     * {93, index, type, x, y, next, action}, x and y in pixels; index 0 starts a new set, so the
     * points of an earlier stage are dropped.
     */
    static void configure(short[] args) {
        int index = args[1];
        if (index < 0) {
            return;
        }
        if (index == 0) {
            nodes = new Waypoint[0];
        }
        if (index >= nodes.length) {
            Waypoint[] grown = new Waypoint[index + 1];
            System.arraycopy(nodes, 0, grown, 0, nodes.length);
            nodes = grown;
        }
        Waypoint w = new Waypoint(args[3] << 8, args[4] << 8);
        w.type = args[2];
        w.next = args[5];
        w.action = args[6];
        nodes[index] = w;
    }

    /** The waypoint at index i, or null when there is none. */
    static Waypoint get(int i) {
        if (i < 0 || i >= nodes.length) {
            return null;
        }
        return nodes[i];
    }
}
