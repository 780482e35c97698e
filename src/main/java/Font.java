import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (rectangles of the sheet's indexed pixels), frames (modules placed at
 * offsets, with flips) and animations (frames with durations), drawn through palettes. A sheet
 * with a character map is also a bitmap font, one frame per character.
 * <p>
 * Everything is drawn onto the portrait device frame: the logical picture is 800x480, the device
 * frame 480x800, and logical (x, y) lands on device (screenWidth - y, x), turned a quarter to the
 * right, as the canvas's *Mirrored helpers do.
 */
final class Font {

    /**
     * Width of the device frame, which is the logical height: logical y lands on device x =
     * screenWidth - y. The canvas's mirrored helpers, drawTiledRegion and the blend path of
     * transformPixels flip against it.
     */
    static int screenWidth = 480;

    /** Shared buffer of 11000 bytes that the canvas allocates before loading a sheet. */
    static byte[] loadBuffer;

    /** Width in pixels of the widest line last measured or wrapped. */
    static int textWidth;
    /** Height in pixels of one line of the font last measured or wrapped, spacing left out. */
    static int lineHeight;

    /** Two ints that the canvas's rotation helpers write a point or an extent into. */
    static int[] rotateBuffer = new int[2];
    static int[] rotateResult = new int[2];
    /** One of the shared pixel buffers, made by initCache; the canvas fills 100x100 from it. */
    static int[] pixelCache;

    /** Ints in each shared pixel buffer: the whole 480x800 device frame. */
    private static final int BUFFER_SIZE = 480 * 800;
    private static int[] bufferA;
    private static int[] bufferB;
    /** The buffers that transform and transformPixels write into when given none. */
    private static int[] turnA;
    private static int[] turnB;
    private static int[] turned;

    /**
     * The drawing effect: while it is above 0, a sheet that has a palette of that number draws
     * with it instead of its current one. 0 and -1 draw normally.
     */
    static int effect;

    /** Device transforms for module flags 0..3 (1 flip X, 2 flip Y), each turned a quarter right. */
    private static final int[] TURN = {5, 7, 4, 6};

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
    /** Opacity 0..255 that each palette's images are built with. */
    int[] paletteAlpha;
    /** The palette that drawing uses. */
    int currentPalette;
    /** The palette in use before the last setCurrentPalette, which restorePalette puts back. */
    int previousPalette;
    /** The last image built for this sheet; null until one is built and after release. */
    Image image;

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
     * A character's advance is its frame's width (getFrameWidth) plus spacing; the origin of a
     * character frame is its top left. In text, a backslash and a digit d switch the following
     * characters to palette d and are not drawn; '\n' starts a new line.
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
        paletteAlpha = new int[paletteCount];
        for (int q = 0; q < paletteCount; q++) {
            paletteAlpha[q] = 255;
        }
    }

    private static int u16(byte[] data, int p) {
        return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    }

    // ── Images of the palettes ───────────────────────────────────────────────

    /**
     * Builds the images of palette p for count modules from first (count -1: to the last module).
     * The palette gets a fresh array, so a palette that shared another's images keeps them apart.
     * Nothing is built once the raw data is freed. The fourth argument is -1 at every call and
     * nothing reads it.
     */
    void buildPalette(int p, int first, int count, int unused) {
        if (pixels == null) {
            return;
        }
        allocatePalettes();
        int last = count < 0 ? moduleCount - 1 : first + count - 1;
        Image[] old = paletteImages[p];
        Image[] built = new Image[moduleCount];
        if (old != null) {
            System.arraycopy(old, 0, built, 0, Math.min(old.length, moduleCount));
        }
        for (int m = first; m <= last; m++) {
            built[m] = makeModule(p, m);
        }
        paletteImages[p] = built;
    }

    /** Builds palettes a to b whole. */
    void buildPaletteRange(int a, int b) {
        for (int p = a; p <= b; p++) {
            buildPalette(p, 0, -1, -1);
        }
    }

    /** Builds module m in palette p. The last two arguments are -1 at every call. */
    void buildModule(int m, int p, int unused1, int unused2) {
        if (pixels == null) {
            return;
        }
        allocatePalettes();
        Image[] old = paletteImages[p];
        Image[] built = new Image[moduleCount];
        if (old != null) {
            System.arraycopy(old, 0, built, 0, Math.min(old.length, moduleCount));
        }
        built[m] = makeModule(p, m);
        paletteImages[p] = built;
    }

    /**
     * Builds in palette p the modules of the frames of animation anim: entry's frame, or every
     * entry's when entry is -1.
     */
    void buildAnimation(int p, int anim, int entry) {
        if (pixels == null) {
            return;
        }
        ensurePalette(p);
        allocatePalettes();
        Image[] old = paletteImages[p];
        Image[] built = new Image[moduleCount];
        if (old != null) {
            System.arraycopy(old, 0, built, 0, Math.min(old.length, moduleCount));
        }
        short[] frames = animFrames[anim];
        for (int i = 0; i < frames.length; i++) {
            if (entry < 0 || entry == i) {
                short[] mods = frameModules[frames[i]];
                for (int j = 0; j < mods.length; j++) {
                    if (built[mods[j]] == null) {
                        built[mods[j]] = makeModule(p, mods[j]);
                    }
                }
            }
        }
        paletteImages[p] = built;
    }

    /**
     * Makes room for an image array per palette (the cache of the palettes' images), keeping the
     * images already built.
     */
    void allocatePalettes() {
        if (paletteImages == null || paletteImages.length < paletteCount) {
            Image[][] room = new Image[paletteCount][];
            if (paletteImages != null) {
                System.arraycopy(paletteImages, 0, room, 0, paletteImages.length);
            }
            paletteImages = room;
        }
    }

    /** Drops the images of every palette, so they are built again from the current colours. */
    void clearPalettes() {
        for (int p = 0; p < paletteCount; p++) {
            dropImages(p);
        }
    }

    /** Frees the indexed pixels; from then on only the images already built can be drawn. */
    void freeRawData() {
        pixels = null;
        palettes[1] = null;
    }

    /** Frees everything the sheet holds. */
    void release() {
        pixels = null;
        paletteImages = null;
        palettes = null;
        paletteCount = 0;
        image = null;
    }

    /** Palette b becomes a copy of palette a: its colours, opacity and the images built of a. */
    void copyPalette(int a, int b) {
        ensurePalette(b);
        int[] from = palettes[0][a];
        int[] to = new int[from.length];
        System.arraycopy(from, 0, to, 0, from.length);
        palettes[0][b] = to;
        paletteAlpha[b] = paletteAlpha[a];
        allocatePalettes();
        Image[] images = paletteImages[a];
        if (images != null) {
            Image[] copy = new Image[images.length];
            System.arraycopy(images, 0, copy, 0, images.length);
            images = copy;
        }
        paletteImages[b] = images;
    }

    /**
     * Palette b's colours move toward palette a's by weight eighths (a negative weight takes a's
     * colours whole), and b's images are built again from them.
     */
    void mixPalette(int a, int b, int weight) {
        ensurePalette(b);
        if (weight < 0 || weight > 8) {
            weight = 8;
        }
        int[] from = palettes[0][a];
        int[] to = palettes[0][b];
        for (int c = 0; c < to.length; c++) {
            int x = from[c];
            int y = to[c];
            int mixed = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int cx = (x >>> shift) & 0xff;
                int cy = (y >>> shift) & 0xff;
                mixed |= ((cy + (cx - cy) * weight / 8) & 0xff) << shift;
            }
            to[c] = mixed;
        }
        dropImages(b);
    }

    /** Gives every visible colour of palette p the alpha given (0..255). */
    void fadePalette(int p, int alpha) {
        int[] colours = palettes[0][p];
        for (int c = 0; c < colours.length; c++) {
            if ((colours[c] >>> 24) != 0) {
                colours[c] = (alpha << 24) | (colours[c] & 0xffffff);
            }
        }
        dropImages(p);
    }

    /**
     * Sets the colours from a table of 16-bit ARGB 4444 entries, palette by palette: entry i is
     * colour i % colourCount of palette i / colourCount.
     */
    void setPaletteData(short[] table) {
        int colours = palettes[0][0].length;
        for (int i = 0; i < table.length; i++) {
            int p = i / colours;
            ensurePalette(p);
            int s = table[i];
            palettes[0][p][i % colours] = ((s >> 12) & 15) * 0x11000000 | ((s >> 8) & 15) * 0x110000
                    | ((s >> 4) & 15) * 0x1100 | (s & 15) * 0x11;
            if (i % colours == 0) {
                dropImages(p);
            }
        }
    }

    /** Palette slot takes the colours in data, each a u32 ARGB as in the sheet. */
    void replacePalette(byte slot, byte[] data) {
        ensurePalette(slot);
        int[] colours = palettes[0][slot];
        for (int c = 0; c < colours.length && c * 4 + 3 < data.length; c++) {
            colours[c] = (u16(data, c * 4) << 16) | u16(data, c * 4 + 2);
        }
        dropImages(slot);
    }

    /** Selects the palette that the drawing and text after it use. */
    void setCurrentPalette(int p) {
        previousPalette = currentPalette;
        currentPalette = p;
    }

    /** Puts back the palette that was in use before the last setCurrentPalette. */
    void restorePalette() {
        currentPalette = previousPalette;
    }

    /** Draws palette p at opacity alpha (0..255) from now on. */
    void setAlpha(int p, int alpha) {
        if (paletteAlpha[p] != alpha) {
            paletteAlpha[p] = alpha;
            dropImages(p);
        }
    }

    /**
     * Swaps palettes a and b of palette set 'set' (0: the colours drawn with), with their images
     * and opacity; a second call with the same palettes swaps them back.
     */
    void swapPalettes(int set, int a, int b) {
        int[] colours = palettes[set][a];
        palettes[set][a] = palettes[set][b];
        palettes[set][b] = colours;
        if (set == 0) {
            Image[] images = paletteImages[a];
            paletteImages[a] = paletteImages[b];
            paletteImages[b] = images;
            int alpha = paletteAlpha[a];
            paletteAlpha[a] = paletteAlpha[b];
            paletteAlpha[b] = alpha;
        }
    }

    /** Sets the drawing effect of every sheet (see {@link #effect}). */
    static void setEffect(int mode) {
        effect = mode;
    }

    /** Adds palettes, copies of palette 0, until palette p exists. */
    private void ensurePalette(int p) {
        if (p < paletteCount) {
            return;
        }
        int[][] set = new int[p + 1][];
        int[] alpha = new int[p + 1];
        System.arraycopy(palettes[0], 0, set, 0, paletteCount);
        System.arraycopy(paletteAlpha, 0, alpha, 0, paletteCount);
        for (int q = paletteCount; q <= p; q++) {
            set[q] = new int[palettes[0][0].length];
            System.arraycopy(palettes[0][0], 0, set[q], 0, set[q].length);
            alpha[q] = 255;
        }
        palettes[0] = set;
        paletteAlpha = alpha;
        paletteCount = p + 1;
        allocatePalettes();
    }

    /** Drops palette p's images so they are built again, while the raw data is there to do it. */
    private void dropImages(int p) {
        if (pixels != null && paletteImages != null && p < paletteImages.length) {
            paletteImages[p] = null;
        }
    }

    /** Makes module m's image in palette p from the indexed pixels. */
    private Image makeModule(int p, int m) {
        int w = moduleW[m];
        int h = moduleH[m];
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] rgb = new int[w * h];
        moduleArgb(p, m, rgb, 0, w, 0);
        image = Image.createRGBImage(rgb, w, h, true);
        return image;
    }

    /**
     * Writes module m in palette p into out at offset, stride scan, flipped by flags (1 X, 2 Y).
     */
    private void moduleArgb(int p, int m, int[] out, int offset, int scan, int flags) {
        int w = moduleW[m];
        int h = moduleH[m];
        int[] colours = palettes[0][p];
        int alpha = paletteAlpha[p];
        for (int y = 0; y < h; y++) {
            int from = (moduleY[m] + y) * width + moduleX[m];
            int row = offset + ((flags & 2) != 0 ? h - 1 - y : y) * scan;
            for (int x = 0; x < w; x++) {
                int c = colours[pixels[from + x] & 0xff];
                if (alpha < 255) {
                    c = ((c >>> 24) * alpha / 255) << 24 | (c & 0xffffff);
                }
                out[row + ((flags & 1) != 0 ? w - 1 - x : x)] = c;
            }
        }
    }

    /** Module m's image in palette p, built now if it is missing and the raw data is there. */
    private Image moduleImage(int p, int m) {
        if (paletteImages == null || p >= paletteImages.length) {
            return null;
        }
        Image[] images = paletteImages[p];
        if (images != null && images[m] != null) {
            return images[m];
        }
        if (pixels == null) {
            return null;
        }
        buildPalette(p, 0, -1, -1);
        return paletteImages[p][m];
    }

    // ── Frames and animations ────────────────────────────────────────────────

    /**
     * Draws frame f with its origin at logical (x + dx, y + dy), mirrored about the origin by
     * flags (1 flip X, 2 flip Y), in the current palette. The canvas passes 0 for flags, dx and
     * dy; Sprite passes a tile's flip flags.
     */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        int p = effect > 0 && effect < paletteCount ? effect : currentPalette;
        x += dx;
        y += dy;
        short[] mods = frameModules[f];
        for (int i = 0; i < mods.length; i++) {
            int m = mods[i];
            int w = moduleW[m];
            int h = moduleH[m];
            int mx = frameX[f][i];
            int my = frameY[f][i];
            if ((flags & 1) != 0) {
                mx = -mx - w;
            }
            if ((flags & 2) != 0) {
                my = -my - h;
            }
            Image img = moduleImage(p, m);
            if (img != null) {
                // The module turns a quarter right, so logical (x, y, w, h) covers device
                // (screenWidth - y - h, x, h, w), as fillRectMirrored fills it.
                g.drawRegion(img, 0, 0, w, h, TURN[(frameFlags[f][i] ^ flags) & 3],
                        screenWidth - (y + my) - h, x + mx, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws the frame of entry e of animation a, as drawFrame does. */
    void drawAnimFrame(Graphics g, int a, int e, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, animFrames[a][e], x, y, flags, dx, dy);
    }

    /** Number of entries of animation a. */
    int getFrameCount(int a) {
        return animFrames[a].length;
    }

    /** The frame that entry e of animation a shows. */
    int getFrameIndex(int a, int e) {
        return animFrames[a][e];
    }

    int getFrameWidth(int f) {
        int[] box = new int[4];
        frameBox(f, 0, box);
        return box[2] - box[0];
    }

    int getFrameHeight(int f) {
        int[] box = new int[4];
        frameBox(f, 0, box);
        return box[3] - box[1];
    }

    /** Left edge of frame f against its origin. */
    int getFrameOffsetX(int f) {
        int[] box = new int[4];
        frameBox(f, 0, box);
        return box[0];
    }

    /**
     * Writes the box of a frame into out at offset: x, y, width, height. index is a frame when
     * isFrame is set, else an animation whose first entry's frame is taken. flags mirror it as in
     * drawFrame. With mode 1, x and y are the box's centre; otherwise its top left, against the
     * origin.
     */
    void getBounds(int index, int flags, int mode, int[] out, int offset, boolean isFrame) {
        int f = isFrame ? index : animFrames[index][0];
        int[] box = new int[4];
        frameBox(f, flags, box);
        int w = box[2] - box[0];
        int h = box[3] - box[1];
        out[offset] = mode == 1 ? box[0] + w / 2 : box[0];
        out[offset + 1] = mode == 1 ? box[1] + h / 2 : box[1];
        out[offset + 2] = w;
        out[offset + 3] = h;
    }

    /** Left, top, right and bottom of frame f, mirrored by flags; all 0 for an empty frame. */
    private void frameBox(int f, int flags, int[] box) {
        short[] mods = frameModules[f];
        box[0] = box[1] = box[2] = box[3] = 0;
        for (int i = 0; i < mods.length; i++) {
            int w = moduleW[mods[i]];
            int h = moduleH[mods[i]];
            int left = (flags & 1) != 0 ? -frameX[f][i] - w : frameX[f][i];
            int top = (flags & 2) != 0 ? -frameY[f][i] - h : frameY[f][i];
            if (i == 0 || left < box[0]) {
                box[0] = left;
            }
            if (i == 0 || top < box[1]) {
                box[1] = top;
            }
            if (i == 0 || left + w > box[2]) {
                box[2] = left + w;
            }
            if (i == 0 || top + h > box[3]) {
                box[3] = top + h;
            }
        }
    }

    /**
     * Frame f in palette p as one image the size of its box (unturned), mirrored by flags. It is
     * made from the indexed pixels, or from the module images once those are freed.
     */
    Image getFrameImage(int f, int p, int flags) {
        int[] box = new int[4];
        frameBox(f, flags, box);
        int w = box[2] - box[0];
        int h = box[3] - box[1];
        int[] rgb = new int[w * h];
        short[] mods = frameModules[f];
        for (int i = 0; i < mods.length; i++) {
            int m = mods[i];
            int mw = moduleW[m];
            int mh = moduleH[m];
            int left = ((flags & 1) != 0 ? -frameX[f][i] - mw : frameX[f][i]) - box[0];
            int top = ((flags & 2) != 0 ? -frameY[f][i] - mh : frameY[f][i]) - box[1];
            int mf = (frameFlags[f][i] ^ flags) & 3;
            int[] part = new int[mw * mh];
            if (pixels != null) {
                moduleArgb(p, m, part, 0, mw, mf);
            } else {
                Image img = moduleImage(p, m);
                if (img == null) {
                    continue;
                }
                img.getRGB(part, 0, mw, 0, 0, mw, mh);
                part = transformPixels(part, mw, mh, mf, new int[mw * mh]);
            }
            for (int y = 0; y < mh; y++) {
                for (int x = 0; x < mw; x++) {
                    int c = part[y * mw + x];
                    if ((c >>> 24) != 0) {
                        rgb[(top + y) * w + left + x] = c;
                    }
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // ── Text ─────────────────────────────────────────────────────────────────

    /** The frame that draws c, or -1 when the font has none. */
    private int charFrame(char c) {
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (chars[mid] < c) {
                lo = mid + 1;
            } else if (chars[mid] > c) {
                hi = mid - 1;
            } else {
                return charFrames[mid];
            }
        }
        return -1;
    }

    /** Advance in pixels of c. */
    private int advance(char c) {
        int f = charFrame(c);
        return (f < 0 ? spaceWidth : getFrameWidth(f)) + spacing;
    }

    /** Whether a palette switch (a backslash and a digit) starts at i. */
    private static boolean isSwitch(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
    }

    /** Width in pixels of s from start to end, palette switches left out. */
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isSwitch(s, i)) {
                i++;
            } else {
                w += advance(s.charAt(i));
            }
        }
        return w > 0 ? w - spacing : 0;
    }

    /** Draws with palette digit from here on; a palette the font lacks leaves it as it is. */
    private void switchPalette(char digit) {
        if (digit - '0' < paletteCount) {
            currentPalette = digit - '0';
        }
    }

    int getHeight() {
        return fontHeight;
    }

    int getSpacing() {
        return spacing;
    }

    /** Distance from one line's top to the next. */
    int getLineHeight() {
        return fontHeight + spacing;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces where it can, at '\n' always, and
     * inside a word that is wider than a line alone (anywhere when anywhere is set). The result
     * is [0] the line count, then for each line its start, its end (exclusive) and its width.
     * Sets textWidth to the widest line and lineHeight to the font's height.
     */
    short[] wrapText(String text, int maxWidth, boolean anywhere) {
        short[] out = breakLines(text, maxWidth, anywhere);
        measureText(text, out);
        return out;
    }

    /** The lines of wrapText, leaving textWidth and lineHeight as they are. */
    private short[] breakLines(String text, int maxWidth, boolean anywhere) {
        short[] out = new short[1 + 3 * 8];
        int count = 0;
        int n = text.length();
        int start = 0;
        while (start <= n) {
            int w = 0;
            int lastSpace = -1;
            int end = start;
            int next;
            while (true) {
                if (end >= n) {
                    next = n + 1;
                    break;
                }
                char c = text.charAt(end);
                if (c == '\n') {
                    next = end + 1;
                    break;
                }
                if (isSwitch(text, end)) {
                    end += 2;
                    continue;
                }
                int a = advance(c);
                if (w + a - spacing > maxWidth && end > start) {
                    if (c == ' ') {
                        next = end + 1;
                    } else if (lastSpace > start && !anywhere) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        next = end;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                w += a;
                end++;
            }
            if (1 + 3 * (count + 1) > out.length) {
                short[] grown = new short[out.length * 2];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
            }
            out[1 + 3 * count] = (short) start;
            out[2 + 3 * count] = (short) end;
            out[3 + 3 * count] = (short) width(text, start, end);
            count++;
            start = next;
        }
        out[0] = (short) count;
        return out;
    }

    /**
     * Sets textWidth to the width of the widest line of text and lineHeight to the font's height.
     * lines, when given, is a wrapText result whose widths are taken instead.
     */
    void measureText(String text, short[] lines) {
        if (lines == null) {
            lines = breakLines(text, Integer.MAX_VALUE, false);
        }
        int widest = 0;
        for (int i = 0; i < lines[0]; i++) {
            if (lines[3 + 3 * i] > widest) {
                widest = lines[3 + 3 * i];
            }
        }
        textWidth = widest;
        lineHeight = fontHeight;
    }

    /** Draws text at logical (x, y) with a Graphics anchor; '\n' starts a new line. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        short[] lines = breakLines(text, Integer.MAX_VALUE, false);
        drawWrappedText(g, text, lines, x, y, 0, lines[0], anchor, -1, false);
    }

    /**
     * Draws count lines of a wrapText result from line first, each placed by the anchor on its
     * own width, the block placed by the anchor's vertical part. When maxChars is not negative,
     * only that many characters are drawn. The last argument is false at every call and nothing
     * reads it.
     */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count,
                         int anchor, int maxChars, boolean unused) {
        if (first + count > lines[0]) {
            count = lines[0] - first;
        }
        if (count <= 0) {
            return;
        }
        int step = getLineHeight();
        int blockHeight = count * step - spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= blockHeight;
        }
        int saved = currentPalette;
        // A palette switch before the first line shown still counts.
        int begin = lines[1 + 3 * first];
        for (int i = 0; i < begin; i++) {
            if (isSwitch(text, i)) {
                switchPalette(text.charAt(++i));
            }
        }
        int left = maxChars < 0 ? Integer.MAX_VALUE : maxChars;
        for (int line = first; line < first + count && left > 0; line++) {
            int start = lines[1 + 3 * line];
            int end = lines[2 + 3 * line];
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= lines[3 + 3 * line] / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= lines[3 + 3 * line];
            }
            for (int i = start; i < end && left > 0; i++) {
                if (isSwitch(text, i)) {
                    switchPalette(text.charAt(++i));
                    continue;
                }
                char c = text.charAt(i);
                int f = charFrame(c);
                if (f >= 0) {
                    drawFrame(g, f, cx, y, 0, 0, 0);
                }
                cx += advance(c);
                left--;
            }
            y += step;
        }
        currentPalette = saved;
    }

    // ── Shared pixel buffers ─────────────────────────────────────────────────

    /** Makes the shared pixel buffers afresh; pixelCache is one of them. */
    static void initCache() {
        bufferA = new int[BUFFER_SIZE];
        bufferB = new int[BUFFER_SIZE];
        pixelCache = bufferA;
    }

    /**
     * One of the two shared pixel buffers of 480x800 ints, the one that is not inUse, so a caller
     * can hold one while it fills the other.
     */
    static int[] scratchBuffer(int[] inUse) {
        if (bufferA == null) {
            initCache();
        }
        return inUse == bufferA ? bufferB : bufferA;
    }

    /**
     * Copies pixels into dest, transformed as transformPixels does; when dest is null, into one of
     * two buffers kept for this, the one that is not src. The canvas's own transformPixels holds
     * this result while drawRgb turns the strips it makes through Font.transformPixels, so the two
     * write to buffers of their own.
     */
    static int[] transform(int[] src, int w, int h, int transform, int[] dest) {
        if (dest == null) {
            if (src != turnA && (turnA == null || turnA.length < w * h)) {
                turnA = new int[w * h];
            } else if (src == turnA && (turnB == null || turnB.length < w * h)) {
                turnB = new int[w * h];
            }
            dest = src != turnA ? turnA : turnB;
        }
        return transformPixels(src, w, h, transform, dest);
    }

    /**
     * Copies pixels into dest (when null, a buffer kept for this, grown to w * h), transformed:
     * bit 1 flips X, bit 2 flips Y, then bit 4 turns the picture a quarter right. w and h are the
     * result's size, so with bit 4 the source is h wide and w high.
     */
    static int[] transformPixels(int[] src, int w, int h, int transform, int[] dest) {
        if (dest == null) {
            if (turned == null || turned.length < w * h) {
                turned = new int[w * h];
            }
            dest = turned;
        }
        boolean turn = (transform & 4) != 0;
        int sw = turn ? h : w;
        int sh = turn ? w : h;
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int px = turn ? oy : ox;
                int py = turn ? sh - 1 - ox : oy;
                int sx = (transform & 1) != 0 ? sw - 1 - px : px;
                int sy = (transform & 2) != 0 ? sh - 1 - py : py;
                dest[oy * w + ox] = src[sy * sw + sx];
            }
        }
        return dest;
    }
}
