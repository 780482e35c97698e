/**
 * The ground line of the ambient sprites of the "solid" stages.
 */
final class Config {
    /**
     * Distance in world units (256 to the pixel) below the camera's top at which ambient sprites
     * come up out of, or sink into, the ground: the horizon of Layout.
     */
    static final int groundLine = Layout.horizonY << 8;
}
