import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animations of a Font sheet and draws the current frame onto
 * {@code GameCanvas.graphics}: the speech bubble and map view of the canvas, the three cursors of
 * TextPanel and a unit's companion. The static part holds the background tile layers of a stage,
 * loaded from pack /9, scrolled with the camera and drawn into one back buffer.
 */
final class Sprite {

    /**
     * Milliseconds of one sheet tick: an animation entry is shown for its ticks times this. It is
     * the canvas's frame period (GameCanvas.tickPeriod), so an entry of one tick lasts one update
     * of the game loop.
     */
    private static final int TICK_MS = 66;

    // ── The animation player ────────────────────────────────────────────────
    /** The sheet whose animations are played. */
    Font sheet;

    /** The animation played; -1 plays none and draws nothing. */
    int animation;

    /** The entry of the animation shown now, 0 to getFrameCount(animation) - 1. */
    private int frame;

    /** Milliseconds the current entry has been shown. */
    private int time;

    /**
     * Plays of the animation still to run, the current one included: -1 loops for ever; once the
     * last play ends the last entry stays shown.
     */
    private int loops;

    /** Where the frame's origin is drawn, in logical screen pixels (800x480). */
    int posX;
    int posY;

    /**
     * A player on sheet, showing entry frame of animation anim, looping for ever.
     */
    Sprite(Font sheet, int anim, int frame) {
        this.sheet = sheet;
        this.animation = anim;
        this.frame = frame;
        this.loops = -1;
    }

    /**
     * Plays the same animation from another sheet (the canvas re-points its map view when
     * images[47] was reloaded), from its first entry.
     */
    void setSheet(Font sheet) {
        this.sheet = sheet;
        this.frame = 0;
        this.time = 0;
    }

    /**
     * Plays animation anim, loops times (-1 for ever; every caller passes -1). Setting the
     * animation that is already set, as the map view does every frame, leaves it running; -1
     * hides the sprite.
     */
    void setAnimation(int anim, int loops) {
        if (anim == this.animation) {
            this.loops = loops;
            return;
        }
        this.animation = anim;
        this.loops = loops;
        this.frame = 0;
        this.time = 0;
    }

    /**
     * Holds the animation on entry frame, from the start of that entry. TextPanel calls it with 0
     * on the speaker icon of a panel that is not the one being read, just before drawing it.
     */
    void setFrame(int frame) {
        this.frame = frame;
        this.time = 0;
    }

    /**
     * Moves the animation on by delta milliseconds, through as many entries as their ticks
     * (Font.animTimes) take. At the end of the animation it starts again while plays are left;
     * after the last play it stays on the last entry.
     */
    void update(int delta) {
        if (animation < 0) {
            return;
        }
        int count = sheet.getFrameCount(animation);
        time += delta;
        int length;
        while (time >= (length = (sheet.animTimes[animation][frame] & 0xff) * TICK_MS)) {
            time -= length;
            if (frame + 1 < count) {
                frame++;
            } else if (loops == -1 || loops > 1) {
                if (loops > 1) {
                    loops--;
                }
                frame = 0;
            } else {
                // The last play has ended: the last entry stays.
                time = 0;
                return;
            }
        }
    }

    /**
     * Draws the current entry with its origin at (posX, posY) onto GameCanvas.graphics. Nothing is
     * drawn while animation is -1.
     */
    void draw() {
        if (animation < 0) {
            return;
        }
        sheet.drawAnimFrame(GameCanvas.graphics, animation, frame, posX, posY, 0, 0, 0);
    }

    // ── The background tile layers ──────────────────────────────────────────
    /** Number of layer slots: the canvas's tilesets (levelSheets) and freeLayer(0..4). */
    private static final int SLOTS = 5;

    /**
     * layerInfo[slot] describes the layer in that slot (null while the slot is empty):
     * <pre>
     * [0] columns        [1] rows
     * [2] tile width     [3] tile height           in pixels
     * [4] 0 for the base layer (loadLayer), 1 for an overlay (loadOverlayLayer)
     * [5] width          [6] height                in pixels: columns and rows times the tile size
     * [7] first column   [8] first row             the cells in view
     * [9] column count   [10] row count
     * [11] screen x      [12] screen y             of the top left of the first cell in view
     * [13] view x        [14] view y               the layer's pixel at the screen's top left
     * </pre>
     * [7] to [14] follow scrollLayer. The canvas reads [5] and [6] (its camera limits and its
     * 40-pixel grid) and, through toWorldX and originY, the base layer's view.
     */
    static int[][] layerInfo = new int[SLOTS][];

    /**
     * layerImages[0][0] is the back buffer: a 480x800 image of the device frame holding every
     * loaded layer as it is in view, drawn by scrollLayer. The canvas takes it as its background
     * image (backgroundImage) and also draws into it. An overlay has no image of its own, so
     * layerImages[slot] is null for slots other than 0.
     */
    static Image[][] layerImages = new Image[SLOTS][];

    /** Tile of each cell, row by row; 255 is an empty cell. */
    private static byte[][] cells = new byte[SLOTS][];

    /** Drawing flags of each cell, row by row. */
    private static byte[][] flags = new byte[SLOTS][];

    /** The tileset sheet of each slot. */
    private static Font[] tilesets = new Font[SLOTS];

    /**
     * The slot loaded last. The canvas loads and scrolls the layers in the same order (the groups
     * of stageLayers), so once this slot is scrolled every layer has its view for the frame.
     */
    private static int lastSlot = -1;

    /**
     * Loads the base layer into slot (the canvas gives it slot 0) and makes the back buffer. The
     * three arrays are the stage's entries base + 2, base and base + 1 of pack /9:
     * <pre>
     * header (entry base + 2): 4 x u16 little-endian: columns, rows, tile width, tile height
     * cells  (entry base):     columns * rows bytes, row by row from the top left: the frame of
     *                          the tileset drawn in the cell (0 to 254), or 255 for an empty cell
     * flags  (entry base + 1): columns * rows bytes in the same order: the flags the cell's frame
     *                          is drawn with (Font.drawFrame: 1 flips it in X, 2 in Y, inside its
     *                          cell)
     * </pre>
     * A frame is drawn with its origin at its cell's top left. Overlay layers (loadOverlayLayer)
     * are in the same layout. The base layer is drawn first, over black where its cells are empty,
     * then the overlays in slot order, where their empty cells let the layers below show.
     */
    static void loadLayer(byte slot, byte[] header, byte[] cells, byte[] flags, Font tiles) {
        read(slot, header, cells, flags, tiles, 0);
        layerImages[slot] = new Image[] {Image.createImage(480, 800)};
        render();
    }

    /**
     * Loads an overlay layer into slot, in loadLayer's layout. It is drawn into the back buffer of
     * the base layer (loaded first, from the first group of stageLayers) over the layers of lower
     * slots.
     */
    static void loadOverlayLayer(byte slot, byte[] header, byte[] cells, byte[] flags, Font tiles) {
        read(slot, header, cells, flags, tiles, 1);
        layerImages[slot] = null;
        render();
    }

    private static void read(int slot, byte[] header, byte[] cellData, byte[] flagData, Font tiles,
            int kind) {
        int[] info = new int[15];
        info[0] = u16(header, 0);
        info[1] = u16(header, 2);
        info[2] = u16(header, 4);
        info[3] = u16(header, 6);
        info[4] = kind;
        info[5] = info[0] * info[2];
        info[6] = info[1] * info[3];
        layerInfo[slot] = info;
        cells[slot] = cellData;
        flags[slot] = flagData;
        tilesets[slot] = tiles;
        lastSlot = slot;
        setView(slot, 0, 0);
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
    }

    /**
     * Sets the view of the layer in slot: its pixel (x, y) comes to the screen's top left. Once
     * the slot loaded last is scrolled, the back buffer is drawn again with every layer's view,
     * every frame, since the canvas also draws into it (the pause menu's captured frame).
     */
    static void scrollLayer(int slot, int x, int y) {
        setView(slot, x, y);
        if (slot == lastSlot) {
            render();
        }
    }

    private static void setView(int slot, int x, int y) {
        int[] info = layerInfo[slot];
        info[13] = x;
        info[14] = y;
        info[7] = firstCell(x, info[2], info[0]);
        info[8] = firstCell(y, info[3], info[1]);
        info[9] = lastCell(x + 800, info[2], info[0]) - info[7];
        info[10] = lastCell(y + 480, info[3], info[1]) - info[8];
        info[11] = info[7] * info[2] - x;
        info[12] = info[8] * info[3] - y;
    }

    /** The first of count cells of the given size that reaches past pixel p. */
    private static int firstCell(int p, int size, int count) {
        if (p < 0) {
            return 0;
        }
        int c = p / size;
        return c < count ? c : count;
    }

    /** One past the last of count cells of the given size that starts before pixel p. */
    private static int lastCell(int p, int size, int count) {
        if (p <= 0) {
            return 0;
        }
        int c = (p + size - 1) / size;
        return c < count ? c : count;
    }

    /** Draws every loaded layer at its view into the back buffer. */
    private static void render() {
        Graphics g = layerImages[0][0].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 480, 800);
        for (int slot = 0; slot < SLOTS; slot++) {
            int[] info = layerInfo[slot];
            if (info == null) {
                continue;
            }
            byte[] tile = cells[slot];
            byte[] flag = flags[slot];
            Font tiles = tilesets[slot];
            int columns = info[0];
            int width = info[2];
            int height = info[3];
            for (int r = 0; r < info[10]; r++) {
                int row = info[8] + r;
                int y = info[12] + r * height;
                for (int c = 0; c < info[9]; c++) {
                    int cell = row * columns + info[7] + c;
                    int frame = tile[cell] & 0xff;
                    if (frame == 255) {
                        continue;
                    }
                    int f = flag[cell];
                    int x = info[11] + c * width;
                    // A flip mirrors the frame about its origin, so the origin moves to the far
                    // side of the cell.
                    tiles.drawFrame(g, frame, (f & 1) != 0 ? x + width : x,
                            (f & 2) != 0 ? y + height : y, f, 0, 0);
                }
            }
        }
    }

    /** The base layer's view y: the world y at the top of the screen (toWorldY). */
    static int originY() {
        return layerInfo[0][14];
    }

    /** Empties slot, dropping its data and, for the base layer, the back buffer. */
    static void freeLayer(int slot) {
        layerInfo[slot] = null;
        layerImages[slot] = null;
        cells[slot] = null;
        flags[slot] = null;
        tilesets[slot] = null;
        if (slot == lastSlot) {
            lastSlot = -1;
        }
    }

    /** Empties every slot before the canvas loads a stage's layers. */
    static void resetLayers() {
        for (int slot = 0; slot < SLOTS; slot++) {
            freeLayer(slot);
        }
    }
}
