/**
 * Where the ambient sprites of the "solid" stages live: they are drawn only above the horizon and
 * start on the floor line.
 */
final class Layout {
    /** Height in pixels of the band above the horizon to which the ambient sprites are clipped. */
    static final int horizonY = 240;
    /** Line, below the camera's top in world units (256 to the pixel), where the ambient pairs start. */
    static final int floorY = horizonY << 8;
}
