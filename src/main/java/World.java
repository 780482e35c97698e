/**
 * The stage table the canvas reads as object 0 of pack /5 when a level loads.
 */
final class World {
    /** Object 0 of pack /5 (an int[]); null until a level has loaded. */
    static int[] tileData;
}
