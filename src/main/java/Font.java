import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (rectangles of the sheet's indexed pixels), frames (modules placed at
 * offsets, with flips) and animations (frames with durations), drawn through palettes. A sheet
 * with a character map is also a bitmap font, one frame per character.
 * <p>
 * Everything is drawn onto the portrait device frame: the logical picture is 800x480, the device
 * frame 480x800, and logical (x, y) lands on device (screenWidth - y, x), turned by 90 degrees, as
 * the canvas's *Mirrored helpers do.
 */
final class Font {

    /** Width of the device frame: the logical height. Device x = screenWidth - logical y. */
    static int screenWidth = 480;
    /** The logical height, which the canvas flips device x against (drawTiledRegion). */
    static int screenHeight = 480;
    /** The logical height, which the canvas flips the clip against when it reads the back buffer. */
    static int displayHeight = 480;

    /** Shared buffer of 11000 bytes that the canvas allocates before loading a sheet. */
    static byte[] loadBuffer;

    /** Width in pixels of the text last measured or wrapped. */
    static int textWidth;
    /** Height in pixels of one line of the font last measured. */
    static int lineHeight;
    /** Width in pixels of the text last prepared. */
    static int lastWidth;

    /** Width and height of the sheet's pixel grid. */
    int width;
    int height;
    /** Colour index of each pixel, row by row; null once freed. */
    byte[] pixels;

    /** Number of modules; module m is the rectangle moduleX/Y/W/H[m]. */
    int moduleCount;
    short[] moduleX;
    short[] moduleY;
    short[] moduleW;
    short[] moduleH;

    /** Placements of frame f: module, dx, dy and flip flags (1 flip X, 2 flip Y). */
    short[][] frameModules;
    short[][] frameX;
    short[][] frameY;
    byte[][] frameFlags;

    /** Frames of animation a and how many ticks each is shown. */
    short[][] animFrames;
    byte[][] animTimes;

    /**
     * palettes[0][p] holds palette p's colours (ARGB, alpha 0 transparent); palettes[1][p] holds
     * them as loaded.
     */
    int[][][] palettes;
    int paletteCount;
    /** paletteImages[p][m] is module m drawn in palette p, built from the indexed pixels. */
    Image[][] paletteImages;

    /** Characters of a bitmap font, sorted, and the frame that draws each. */
    char[] chars;
    short[] charFrames;
    int fontHeight;
    int spacing;
    int spaceWidth;

    /**
     * Reads a sheet from data, starting at offset. All numbers are big-endian; u8 and u16 are
     * unsigned, s8 and s16 signed, u32 a whole int.
     * <pre>
     * u16 width, u16 height                 the pixel grid
     * u16 moduleCount
     *   per module: u16 x, u16 y, u16 w, u16 h         a rectangle of the grid
     * u16 frameCount
     *   per frame: u16 placementCount
     *     per placement: u16 module, s16 dx, s16 dy, u8 flags
     *                                        dx, dy: the module's top left against the frame's
     *                                        origin; flags: 1 flip X, 2 flip Y (in the frame)
     * u16 animCount
     *   per animation: u16 entryCount
     *     per entry: u16 frame, u8 ticks     ticks: how many updates the frame is shown (1..255)
     * u16 paletteCount, u16 colourCount     colourCount at most 256
     *   per palette: colourCount x u32 ARGB  alpha 0 is transparent
     * width * height x u8                   colour index of each pixel, row by row
     * u16 charCount                         0 when the sheet is not a font
     *   per character: u16 char, u16 frame  sorted by char; the frame draws the character
     * if charCount > 0: u8 lineHeight, s8 spacing, u8 spaceWidth
     *                                        spacing: pixels between characters and between lines;
     *                                        spaceWidth: advance of a character with no frame
     * </pre>
     * A character's advance is its frame's width (getFrameWidth) plus spacing. The origin of a
     * character frame is its top left.
     */
    void load(byte[] data, int offset) {
        int p = offset;
        width = u16(data, p);
        height = u16(data, p + 2);
        p += 4;
        moduleCount = u16(data, p);
        p += 2;
        moduleX = new short[moduleCount];
        moduleY = new short[moduleCount];
        moduleW = new short[moduleCount];
        moduleH = new short[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleX[m] = (short) u16(data, p);
            moduleY[m] = (short) u16(data, p + 2);
            moduleW[m] = (short) u16(data, p + 4);
            moduleH[m] = (short) u16(data, p + 6);
            p += 8;
        }
        int frameCount = u16(data, p);
        p += 2;
        frameModules = new short[frameCount][];
        frameX = new short[frameCount][];
        frameY = new short[frameCount][];
        frameFlags = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int n = u16(data, p);
            p += 2;
            frameModules[f] = new short[n];
            frameX[f] = new short[n];
            frameY[f] = new short[n];
            frameFlags[f] = new byte[n];
            for (int i = 0; i < n; i++) {
                frameModules[f][i] = (short) u16(data, p);
                frameX[f][i] = (short) u16(data, p + 2);
                frameY[f][i] = (short) u16(data, p + 4);
                frameFlags[f][i] = data[p + 6];
                p += 7;
            }
        }
        int animCount = u16(data, p);
        p += 2;
        animFrames = new short[animCount][];
        animTimes = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = u16(data, p);
            p += 2;
            animFrames[a] = new short[n];
            animTimes[a] = new byte[n];
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = (short) u16(data, p);
                animTimes[a][i] = data[p + 2];
                p += 3;
            }
        }
        paletteCount = u16(data, p);
        int colours = u16(data, p + 2);
        p += 4;
        palettes = new int[2][paletteCount][colours];
        for (int q = 0; q < paletteCount; q++) {
            for (int c = 0; c < colours; c++) {
                palettes[0][q][c] = palettes[1][q][c] = (u16(data, p) << 16) | u16(data, p + 2);
                p += 4;
            }
        }
        pixels = new byte[width * height];
        System.arraycopy(data, p, pixels, 0, pixels.length);
        p += pixels.length;
        int charCount = u16(data, p);
        p += 2;
        chars = new char[charCount];
        charFrames = new short[charCount];
        for (int i = 0; i < charCount; i++) {
            chars[i] = (char) u16(data, p);
            charFrames[i] = (short) u16(data, p + 2);
            p += 4;
        }
        if (charCount > 0) {
            fontHeight = data[p] & 0xff;
            spacing = data[p + 1];
            spaceWidth = data[p + 2] & 0xff;
        }
        paletteImages = new Image[paletteCount][];
    }

    private static int u16(byte[] data, int p) {
        return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    }
}
