import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx extends Canvas implements Runnable {

    public static int appState;

    public static int screenState;

    static boolean paused;

    static boolean running;

    public static Sprite cursorSprite;

    public static Sprite arrowSprite;

    public static Sprite frameSprite;

    private static String statusText;

    private static byte[] resourceFlags;

    public static final byte[] defaultData;

    public static byte[] pageData;

    private static int[] lastSelection;

    public static int[] menuItems;

    public static int selectedIndex;

    public static int scrollOffset;

    private static int menuItemCount;

    private static int visibleItemCount;

    static Dialog dialog;

    private static byte[][] scriptCache;

    public static boolean strongFeedback;

    public static boolean inputLocked;

    public static boolean feedbackEnabled;

    public static boolean keepColors;

    private static byte[] resourceTable;

    public static int tickCount;

    static Actor player;

    static int gameMode;

    static byte[] saveData;

    static int loadStep;

    public static final byte[][] dataTables;

    private static boolean restrictedMusic;

    private static boolean[] spriteEnabled;

    private static Sprite overlaySprite;

    private static Sprite shadowSprite;

    private static byte[] maskPixels;

    private static int maskWidth;

    private static int maskHeight;

    private static int maskScaledHeight;

    private static int maskScaledWidth;

    private static Screen[] screenPool;

    private static long lastFrameTime;

    private static long startTime;

    public static InputHandler currentMusic;

    public static boolean musicDone;

    public static short[] musicFlags;

    public static int viewX;

    public static int viewY;

    public static int viewWidth;

    public static int viewHeight;

    private static int[] keyStates;

    public static int screenWidth;

    public static int screenHeight;

    public static int lineHeight;

    public static Cursor cursor;

    private static Dialog2 pageDialog;

    static boolean initialized;

    private static Sprite iconSprite;

    private static String[] texts;

    private static short[] spriteIds;

    public static TextFont[] spriteSheets;

    public static boolean menuDirty;

    static String currentText;

    public static Graphics graphics = null;

    private static Random random;

    static Image splashImage;

    private static void loadSprite(int i) {
        // Runs only for an enabled sheet that is not loaded yet, so repeated calls are no-ops.
        if (spriteSheets[i] == null && spriteEnabled[i]) {

            // One shared 11000-byte buffer, allocated on first use and reused by all sheets.
            if (TextFont.loadBuffer == null) {
                TextFont.loadBuffer = new byte[11000];
            }

            switch (i) {
                case 4:
                case 5:
                case 9:
                case 16:
                case 19:
                case 24:
                case 26:
                case 28:
                case 32:
                case 35:
                case 42:
                case 44:
                case 46:
                case 48:
                case 49:
                case 57:
                case 59:
                case 67:
     
                    if (i == 49 && useLargeSprites()) spriteSheets[i] = createSprite(i, 2, false, false);
                    else spriteSheets[i] = createSprite(i, 1, false, false);

                    // Sheet 5's target keeps its RGB 17763 (0x004563) and only gets the new top
                    // byte 0xAA. Every other sheet has RGB 0 replaced by 0x80000000.
                    if (i == 5) replaceColor(spriteSheets[i], 17763, -1442822813);
                    else replaceColor(spriteSheets[i], 0, -2147483648);

                    // Sheets of this group with no case below, such as 5, 26 and 28, keep only the
                    // color replacement.
                    switch (i) {
                        case 16:
                            spriteSheets[i].buildPalette(0, 0, -1, -1);
                            spriteSheets[i].finishPalettes();
                            return;
                        case 19:
                            spriteSheets[i].copyPalette(0, 1);
                            return;
                        case 46:
                            spriteSheets[i].copyPalette(1, 2);
                            return;

                        case 49:
                            if (useLargeSprites()) spriteSheets[i].buildPalette(1, 0, -1, -1);
                            else spriteSheets[i].buildPalette(0, 0, -1, -1);
                            spriteSheets[i].finishPalettes();
                            return;

                        case 4:
                            if (!keepColors) {
                                clearColor(spriteSheets[i], 15470592, 0, 0, false);
                                clearColor(spriteSheets[i], 16719644, 0, 0, false);

                                spriteSheets[i].buildPalette(0, 0, -1, -1);
                            }
                            spriteSheets[i].setPaletteColor(0, 114, -1);
                            // Every palette image after the first reuses palette 0's image before
                            // the full range is rebuilt.
                            if (spriteSheets[i].paletteImages != null) for (int j = 1; j < spriteSheets[i].paletteCount; j++) spriteSheets[i].paletteImages[j] = spriteSheets[i].paletteImages[0];
                            spriteSheets[i].allocatePalettes();
                            spriteSheets[i].buildPaletteRange(0, spriteSheets[i].paletteCount - 1);
                            return;

                        case 35:
                            // Full palette mode rebuilds every palette, reduced mode clears them,
                            // and any other mode only allocates.
                            if (usesFullPalette(gameMode)) {
                                int total = spriteSheets[i].paletteCount;
                                spriteSheets[i].clearPalettes();
                                for (int j = 0; j < total; j++)
                                    spriteSheets[i].buildPalette(j, 0, -1, -1);

                                spriteSheets[i].finishPalettes();
                            } else if (useReducedPalette()) {
                                spriteSheets[i].clearPalettes();
                            } else {
                                spriteSheets[i].allocatePalettes();
                            }
                            return;

                        case 44:
                            spriteSheets[i].allocatePalettes();
                            spriteSheets[i].buildPaletteRange(0, spriteSheets[i].paletteCount - 1);
                            return;

                        case 9:
                            if (!keepColors) {
                                clearColor(spriteSheets[i], 10225408, 0, 0, false);
                                clearColor(spriteSheets[i], 15597568, 0, 0, false);

                                spriteSheets[i].buildPalette(0, 0, -1, -1);
                            }

                            if (useReducedPalette()) {
                                if (i == 9) {
                                    spriteSheets[i].clearPalettes();
                                    spriteSheets[i].buildPalette(0, 0, -1, -1);
                                    spriteSheets[i].setPaletteColor(13, 2, -1);
                                } else {
                                    spriteSheets[i].clearPalettes();
                                }
                            } else {
                                spriteSheets[i].allocatePalettes();
                            }
                            return;
                        case 13:
                        case 24:
                        case 32:
                        case 42:
                        case 48:
                        case 57:
                        case 59:
                        case 67:
                            if (i == 13 && usesFullPalette(gameMode)) {
                                spriteSheets[i].copyPalette(0, 1);
                                int count = spriteSheets[i].paletteCount;
                                spriteSheets[i].clearPalettes();
                                for (int j = 0; j < count; j++)
                                    spriteSheets[i].buildPalette(j, 0, -1, -1);

                                spriteSheets[i].finishPalettes();
                            } else if (i == 13 && useReducedPalette()) {
                                spriteSheets[i].copyPalette(0, 1);
                                spriteSheets[i].clearPalettes();
                                spriteSheets[i].buildPalette(0, 0, -1, -1);
                                spriteSheets[i].finishPalettes();
                            } else {
                                spriteSheets[i].copyPalette(0, 1);
                                spriteSheets[i].buildPalette(0, 0, -1, -1);
                                spriteSheets[i].finishPalettes();
                            }
                            return;
                    }
                    return;

                case 34:
                    spriteSheets[i] = createSprite(i, 1, gameMode != 0, false);
                    return;
                case 17:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].mixPalette(0, 1, 4);
                    return;

                case 8:
                case 21:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    replaceColor(spriteSheets[i], 0, -2147483648);

                    if (useReducedPalette()) {
                        spriteSheets[i].setPaletteColor(0, i == 8 ? 46 : 27, -1);
                    } else {
                        spriteSheets[i].buildPalette(0, 0, -1, -1);
                    }
                    spriteSheets[i].finishPalettes();
                    return;

                case 65:
                case 7:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].copyPalette(0, 1);
                    return;

                case 12:
                    spriteSheets[i] = createSprite(i, 3, true, true);
                    return;

                case 13:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].copyPalette(0, 1);
                    if (!usesFullPalette(gameMode) && !useReducedPalette()) {
                        spriteSheets[i].buildPalette(0, 0, -1, -1);
                        spriteSheets[i].finishPalettes();
                        return;
                    }
                    spriteSheets[i].clearPalettes();
                    spriteSheets[i].buildPalette(0, 0, -1, -1);
                    spriteSheets[i].finishPalettes();
                    return;

                case 14:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].setPaletteColor(0, 11, -1);
                    spriteSheets[i].setPaletteColor(0, 10, -1);
                    return;
                case 68:
                    spriteSheets[i] = createSprite(i, 1, true, true);
                    iconSprite = new Sprite(spriteSheets[68], 0, 0);
                    return;
                case 25:
                case 10:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    if (i == 10) spriteSheets[i].setPaletteColor(0, 28, -1);

                    replaceColor(spriteSheets[i], 0, -2147483648);
                    return;
                case 27:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    // swap two palette entries for translucent variants
                    for (int j = 0; j < spriteSheets[i].palettes[0][0].length; j++) {
                        int color;
                        // Only these two exact values change and every other entry is skipped.
                        // Each keeps its RGB and gets a lower top byte: 0xFF000000 becomes
                        // 0xCC000000, and 0xFF0E0E0E becomes 0x7F0E0E0E.
                        switch (spriteSheets[i].palettes[0][0][j]) {
                            case -16777216:
                                color = -872415232;
                                break;
                            case -15856114:
                                color = 2131627534;
                                break;
                            default:
                                continue;
                        }
                        spriteSheets[i].palettes[0][0][j] = color;
                    }
                    spriteSheets[i].setPaletteColor(0, 17, -1);
                    return;
                case 29:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].allocatePalettes();
                    spriteSheets[i].buildPaletteRange(0, spriteSheets[i].paletteCount - 1);
                    // Fades the last palette by 128 before all palettes are rebuilt from the
                    // result.
                    spriteSheets[i].fadePalette(spriteSheets[i].paletteCount - 1, 128);
                    spriteSheets[i].clearPalettes();
                    for (int j = 0; j < spriteSheets[i].paletteCount; j++)
                        spriteSheets[i].buildPalette(j, 0, -1, -1);

                    spriteSheets[i].finishPalettes();
                    return;
                case 62:
                case 30:
                case 43:
                case 66:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    return;
                case 31:
                case 22:
                case 18:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].clearPalettes();
                    replaceColor(spriteSheets[i], 0, -2147483648, -1, true);
                    return;
                case 20:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].clearPalettes();
                    spriteSheets[i].mixPalette(0, 0, -1);
                    return;
                case 23:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    replaceColor(spriteSheets[i], 0, -2147483648, -1, true);
                    return;
                case 33:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    // Rebuilds rows 0 and 2 in game modes 2 and 10, otherwise row 0 only.
                    replaceColor(spriteSheets[i], 0, -2147483648, (gameMode == 2 || gameMode == 10) ? 5 : 1, true);
                    return;
                case 50:
                case 51:
                case 55:
                case 54:
                case 36:
                    if (useLargeSprites()) spriteSheets[i] = createSprite(i, 2, false, false);
                    else spriteSheets[i] = createSprite(i, 1, false, false);
                    return;
                case 38:
                    if (usesFullPalette(gameMode)) {
                        if (!keepColors) {
                            spriteSheets[i] = createSprite(i, 1, false, false);
                            // Entries whose RGB matches either value become 0, unless keepColors
                            // is set.
                            replaceColor(spriteSheets[i], 13369344, 0);
                            replaceColor(spriteSheets[i], 11927553, 0);
                            spriteSheets[i].clearPalettes();
                        } else {
                            spriteSheets[i] = createSprite(i, 1, false, false);
                            spriteSheets[i].clearPalettes();
                        }
                    } else {
                        if (!keepColors) {
                            spriteSheets[i] = createSprite(i, 1, false, false);
                            replaceColor(spriteSheets[i], 13369344, 0);
                            replaceColor(spriteSheets[i], 11927553, 0);
                            spriteSheets[i].buildPalette(0, 0, -1, -1);
                            spriteSheets[i].finishPalettes();
                        } else {
                            spriteSheets[i] = createSprite(i, 1, true, true);
                        }
                    }
                    return;
                case 47:
                    spriteSheets[i] = createSprite(i, 1, false, false);
                    spriteSheets[i].setPaletteColor(0, 7, -1);
                    spriteSheets[i].setPaletteColor(0, 46, -1);
                    spriteSheets[i].setPaletteColor(0, 50, -1);
                    return;
                case 61:
                    spriteSheets[i] = createSprite(i, 1, true, false);
                    return;
                case 64: {
                    // only the mask bytes are kept, the sheet itself is not stored
                    TextFont sheet = createSprite(i, 1, true, false);
                    // spriteSheets[64] stays null, so every call for 64 passes the guard above and
                    // decodes the image again.
                    Image image = sheet.getFrameImage(0, sheet.imageId, 0);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    maskWidth = width;
                    // The mask's unscaled size is kept with the bytes, since the image itself is
                    // dropped.
                    maskHeight = height;
                    // Integer math doubles, then scales by 100/150, i.e. four thirds of the size,
                    // truncated. Width 90 gives 180 * 100 / 150 = 120.
                    maskScaledWidth = (width << 1) * 100 / 150;
                    maskScaledHeight = (height << 1) * 100 / 150;
                    maskPixels = new byte[width * height];

                    int[] pixels = TextFont.getRgbBuffer((int[]) null);
                    // Each strip is as many whole rows as the shared RGB buffer holds, so one
                    // getRGB call never writes past it. With a 4096-int buffer and width 100,
                    // strips are 40 rows, so a height of 90 reads 40, 40, then 10 rows.
                    int maxRowsPerStrip = pixels.length / width;
                    int pos = 0;
                    int strHeight;
                    for (int y = 0; y < height; y += strHeight) {
                        if ((strHeight = height - y) > maxRowsPerStrip) {
                            strHeight = maxRowsPerStrip;
                        }

                        int len = width * strHeight;

                        image.getRGB(pixels, 0, width, 0, y, width, strHeight);

                        // keep the red channel of each pixel
                        for (int k = 0; k < len; k++) {
                            // Shifting by 16 and casting to byte keeps bits 16 to 23. pos runs on
                            // across strips because every strip is whole rows, so maskPixels ends
                            // up row-major, one byte per pixel.
                            maskPixels[pos++] = (byte) (pixels[k] >> 16);
                        }
                    }
                    return;
                }

                default:
                    spriteSheets[i] = createSprite(i, 1, true, true);
                    return;
            }
        }
    }

    private static void replaceColor(TextFont cur, int fromRGB, int toARGB) {
        replaceColor(cur, fromRGB, toARGB, 0, false);
    }

    private static void replaceColor(TextFont cur, int fromRGB, int toARGB, int bitRowMask, boolean reset) {
        int rows = cur.paletteCount;
        int[][] px = cur.palettes[0];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < px[y].length; x++) {
                // Only the low 24 bits are compared, so an entry matches whatever its top byte is.
                // The replacement is written as the full 32-bit value. Only palettes[0] is
                // scanned.
                if ((px[y][x] & 0xFFFFFF) == fromRGB) px[y][x] = toARGB;
            }

            // Bit y of bitRowMask asks for row y to be rebuilt: 1 means row 0, 5 means rows 0 and
            // 2, -1 means every row. Java takes shift distances mod 32, so row 32 reads bit 0
            // again.
            if (((bitRowMask >> y) & 1) == 1) cur.buildPalette(y, 0, -1, -1);
        }

        if (reset) cur.finishPalettes();
    }

    private static void clearColor(TextFont cur, int fromRGB, int toARGB, int bitRowMask, boolean reset) {
        int rows = cur.paletteCount;

        // Only the first row is searched, and the last matching column wins.
        int targetX = -1;
        for (int x = 0; x < cur.palettes[0][0].length; x++)
            if ((cur.palettes[0][0][x] & 0xFFFFFF) == fromRGB) targetX = x;

        // No matching color leaves the sheet unchanged. Otherwise that column is zeroed in every
        // row.
        if (targetX == -1) return;

        for (int y = 0; y < rows; y++) {
            cur.palettes[0][y][targetX] = 0;

            if (((0 >> y) & 1) == 1) cur.buildPalette(y, 0, -1, -1);
        }
    }

    private static boolean ensureStored(int id) {
        // A zero flag byte, or a table entry marked missing, counts as done with no action.
        if (resourceFlags[id] == 0 || isResourceMissing(id)) return true;

        // Bits 0 or 2 ask for a store. Bit 0 is cleared only when the store succeeds. A failed
        // store is swallowed, and this path returns false whether or not it worked.
        if ((resourceFlags[id] & 0x5) != 0) {
            if (Sprite.isStored(id)) return true;
            try {
                Sprite.store("/3", id, false);
                resourceFlags[id] &= ~1;
            } catch (Exception error) {
            }

            return false;
        } else if ((resourceFlags[id] & 0xA) != 0) {
            if (!Sprite.isStored(id)) return true;
            try {
                Sprite.remove(id);
            } catch (Exception error) {
            }

            return true;
        }
        return false;
    }

    private static void markUnloaded(int id) {

        if (Sprite.isStored(id)) return;

        // Overwrites all flag bits with 1, so the next ensureStored call for this id takes the
        // store path.
        resourceFlags[id] = 1;

    }

    private static void setMenuItems(int id, int items[], int visibleCount) {
        menuItemCount = items.length;
        for (int x = 0; x < menuItemCount; x++) {
            menuItems[x] = items[x];
        }
        scrollOffset = 0;
        visibleItemCount = visibleCount;
        // scroll so that the last selection of this menu is visible
        if ((selectedIndex = (id) < 0 ? 0 : lastSelection[id]) > menuItemCount) selectedIndex = 0;
        // Scrolls just far enough to show that item. Visible count 5 and item 7 give scrollOffset
        // 3.
        if (selectedIndex > visibleItemCount - 1) scrollOffset = selectedIndex - (visibleItemCount - 1);
        // Nothing is selected until the first key move, so isSelected returns false until then.
        selectedIndex = -1;
    }

    public static boolean containsItem(int id) {
        for (int x = 0; x < menuItemCount; x++) {
            // The top bit marks an item and the low 28 bits hold its id. Bits 28 to 30 are
            // ignored.
            if ((menuItems[x] & 0x0FFFFFFF) == id && (menuItems[x] & 0x80000000) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSelected(int id) {
        if (selectedIndex < 0) {
            return false;
        }
        int sItem = 0;
        // Item 0x111 also answers for id 0x67.
        if ((sItem = menuItems[selectedIndex] & 0x0FFFFFFF) == id || (sItem == 0x111 && id == 0x67)) {
            return true;
        }
        return false;
    }

    private static void markItem(int id, boolean reduceItemCount) {
        boolean replace = false;
        // Once a match is found with reduceItemCount, every later entry moves one slot left. This
        // reads menuItems[x + 1], so the array must be longer than menuItemCount.
        for (int x = 0; x < menuItemCount; x++) {
            if ((menuItems[x] & 0x0FFFFFFF) == id) {
                menuItems[x] |= 0x80000000;
                if (reduceItemCount) {
                    replace = true;
                }
            }
            if (replace) {
                menuItems[x] = menuItems[x + 1];
            }
        }

        if (replace) {
            menuItemCount--;
            if (selectedIndex > menuItemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleItemCount - 1) {
                scrollOffset = selectedIndex - (visibleItemCount - 1);
            }
        }
    }

    private static void handleScroll() {
        int ocur = selectedIndex;
        if (isKeyPressed(1028) || (screenState == 5 && isKeyPressed(4112))) {
            // Moves only with more than 6 items. The do-while skips marked items, so at least one
            // item must be unmarked or the loop never ends.
            if (menuItemCount > 6) {
                clearKeys();
                do {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItemCount - 1;
                    }
                } while ((menuItems[selectedIndex] & (0x80000000)) == (0x80000000));

                // On screen 19 the page flips between scroll offsets 0 and 6. Bit 7 of the last
                // page byte records which half is shown, and the selection is cleared before the
                // page is shown again.
                if (screenState == 19) {
                    if (scrollOffset == 6) {
                        scrollOffset = 0;
                        pageData[pageData.length - 1] &= ~(1 << 7);
                        selectedIndex = -1;
                        pageDialog.show(pageData, 53);
                    } else {
                        selectedIndex = -1;
                    }
                } else {
                    if (screenState != 19) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        } else {
                            // Moving up from the top wraps the scroll window to the last full
                            // page.
                            scrollOffset = menuItemCount - visibleItemCount;
                        }
                    }
                }

                menuDirty = true;
            }
        }

        if (isKeyPressed(2304) || (screenState == 5 && isKeyPressed(8256))) {
            if (menuItemCount > 6) {
                clearKeys();
                do {
                    selectedIndex++;
                    if (selectedIndex >= menuItemCount) {
                        selectedIndex = 0;
                    }
                } while ((menuItems[selectedIndex] & (0x80000000)) == (0x80000000));

                if (screenState == 19) {
                    if (scrollOffset == 0) {
                        scrollOffset = 6;
                        pageData[pageData.length - 1] |= (1 << 7);
                        selectedIndex = -1;
                        pageDialog.show(pageData, 53);
                    } else {
                        selectedIndex = -1;
                    }
                } else {
                    if (screenState != 19) {
                        if (scrollOffset < menuItemCount - visibleItemCount) scrollOffset++;
                        else scrollOffset = 0;
                    }
                }

                menuDirty = true;
            }
        }

        // Any change, including going back to -1 on screen 19, plays sound 21. Vibration-style
        // feedback is given only when sound is off.
        if (selectedIndex != ocur) {
            if (!isSoundOn()) {
                if (feedbackEnabled) giveFeedback(0, false);
                if (strongFeedback) giveFeedback(0, true);
            }
            playSound(21);
        }
    }

    static void loadScript(byte data[], int type) {
        try {
            int defIndex = 0;
            // Each record is a length byte N followed by N shorts, 1 + 2N bytes in all. N = 3
            // takes 7 bytes. args[0] is the opcode, so N must be at least 1.
            for (int i = 0; i < data.length; ) {
                int len = data[i++] & 0xFF;
                short args[] = new short[len];
                for (int j = 0; j < len; j++) {
                    args[j] = readShort(data, i);
                    i += 2;
                }

                short op = args[0];
                // Either opcode creates the player, shared with Screen. Full palette mode gives
                // flags 64, other modes 192.
                if (op == 6 || op == 28) {
                    player = Screen.player = (Actor) Actor.create(op, type, args);
                    if (usesFullPalette(gameMode)) {
                        player.setFlags(64);
                    } else {
                        player.setFlags(192);
                    }
                } else if (op == 128) {
                    Screen le = ZoneEntity.create(op, type, args);
                    // Only a zone with params[12] == 0 becomes the active zone. Other zones start
                    // their own music when params[19] is not -1.
                    if (le.params[12] == 0) {
                        (Screen.activeZone = (ZoneEntity) le).setFlags(128);
                    } else if (le.params[19] != -1) {
                        le.music = null;
                        le.music = new InputHandler();
                        int musicId = InputHandler.resolveId(le.params[19]);
                        le.music.load(musicId);
                        le.music.play();
                    }

                } else if (op == 93) {
                    Cursor.configure(args);
                } else if (type == 3) {
                    Screen.spriteDefs[defIndex++] = args;
                } else {
                    Screen.create(op, type, args);
                }
            }

            Screen.finishLoading();
        } catch (Exception error) {
        }


        Screen.onLoaded(type);

        if (type == 0) {
            // Only type 0 initializes entities, after every record has been created.
            for (int i = 0; i < Screen.allCount; i++) {
                Screen.allEntities[i].init();
            }
        }
    }

    public static int clamp(int mID, int minID, int maxID) {
        // When minID exceeds maxID the result is maxID.
        return Math.min(Math.max(mID, minID), maxID);
    }

    public static void playMusicById(int id) {
        playMusic(id, false);
    }

    public static void playMusic(int id, boolean playAsGiven) {
        // A negative id is ignored and the current music keeps playing.
        if (id < 0) return;

        // The previous music is stopped before the id is resolved, so an id that resolves to a
        // negative number leaves silence.
        if (currentMusic != null) {
            // stop previous music
            currentMusic.stop();
            currentMusic = null;
        }

        if (!playAsGiven) id = InputHandler.resolveId(id);
        // Entries flagged 1 are replaced by the resolved id of 3955 while restrictedMusic is set.
        if (musicFlags[id] == 1 && restrictedMusic) {
            id = InputHandler.resolveId(3955);
        }

        if (id >= 0) {
            Actor.musicTicks = 0;
            musicDone = false;

            currentMusic = new InputHandler();
            currentMusic.load(id);
            currentMusic.play();
        }
    }

    static boolean isFeatureOff() {
        // True when bit Settings.featureBit of setting 4 is clear.
        if (((Settings.get(4) >> Settings.featureBit) & 1) == 0) {
            return true;
        }
        return false;
    }

    private static void initIconCache() {
        // 18 slots. Each is read at most once by loadIcon and kept afterwards.
        scriptCache = new byte[18][];
        for (int i = 0; i < 18; i++) {
            scriptCache[i] = null;
        }
    }

    private static void loadIcon(int anim) {
        if (scriptCache[anim] != null) return;

        scriptCache[anim] = readBytes(anim);

    }

    private static void assignSlots(int anim, int id) {

        int menuItemNo = 0;
        // Layer 1 is cleared and rebuilt from the cached script on every call.
        Screen.clear(1);
        loadScript(scriptCache[anim], 1);

        for (int k = 0; k < Screen.entityCount; k++) {
            Screen le = Screen.entities[k];

            if (le.kind == 1) {
                // Entities of kind 1 with params[14] > 0 take menu items in order, so there must
                // be at least as many menu items as such entities. The cast to short keeps only
                // the low 16 bits, dropping the marker bit.
                if (le.params[14] > 0) {

                    le.params[11] = (short) menuItems[menuItemNo++];
                } else {
                    le.params[11] = (short) id;
                }
            }

        }

    }

    private static int[] getFrameRect(int spriteID, int frame, int actionID, boolean calc) {
        // getBounds fills four ints. Callers take indexes 0 and 1 as a point, and indexes 2 and 3
        // through the layer and size getters.
        int[] result = new int[4];
        spriteSheets[spriteID].getBounds(frame, 0, actionID, result, 0, calc);
        return result;
    }

    static int getCenterX() {
        // The center point comes from frame 4 of sheet 14.
        return getFrameRect(14, 4, 1, true)[0];
    }

    static int getCenterY() {
        return getFrameRect(14, 4, 1, true)[1];
    }

    static int getLayerX(int spriteID, int frame, int actionID, boolean calc) {
        return getFrameRect(spriteID, frame, actionID, calc)[2];
    }

    static int getLayerY(int spriteID, int frame, int actionID, boolean calc) {
        return getFrameRect(spriteID, frame, actionID, calc)[3];
    }

    static int getSpriteWidth(int actionID) {
        return Screen.spriteDefs[actionID][2];
    }

    static int getSpriteHeight(int actionID) {
        return Screen.spriteDefs[actionID][3];
    }

    static int getSpriteOffsetX(int actionID) {
        return Screen.spriteDefs[actionID][4];
    }

    static int getSpriteOffsetY(int id) {
        return Screen.spriteDefs[id][5];
    }

    static int getEntityWidth(int spriteOffset) {
        return getFrameRect(68, getSpriteIndex(spriteOffset), 0, false)[2];
    }

    static int getEntityHeight(int spriteOffset) {

        return getFrameRect(68, getSpriteIndex(spriteOffset), 0, false)[3];
    }

    private static int getSpriteIndex(int spriteOffset) {
        return Screen.spriteDefs[spriteOffset][6];
    }

    static int getFrameCountOf(int id, int actionID) {
        return spriteSheets[68].getFrameCount(getSpriteIndex(id), actionID);
    }

    static int getEntityX(int actr) {
        return Screen.entities[actr].params[2];
    }

    static int getEntityY(int actr) {
        return Screen.entities[actr].params[3];
    }

    private static int[] getEntityRect(int actr) {
        int[] result = new int[4];
        Screen le = Screen.entities[actr];
        // params[4] picks the entity's sheet and params[6] its frame.
        spriteSheets[Screen.entities[actr].params[4]].getBounds(le.params[6], 0, 0, result, 0, true);
        return result;
    }

    static int getEntityLeft(int actr) {
        return getEntityRect(actr)[2];
    }

    static int getEntityTop(int actr) {
        return getEntityRect(actr)[3];
    }

    public static void drawText(int spriteID, String txt, int anim, int id, int x) {
        spriteSheets[spriteID].selectPalette(0);
        spriteSheets[spriteID].drawString(graphics, txt, anim, id, x);

    }

    private static boolean isDemoMode() {
        if (gameMode == 10) return true;
        return false;
    }

    static boolean isSoundOn() {
        try {
            // Any exception from the flag read counts as sound off.
            return Sprite.isFlagSet(0);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isResourceMissing(int id) {
        // Four bytes per id, and a zero in the fourth marks the resource missing. Id 5 reads index
        // 23.
        if (resourceTable[(id << 2) + 3] == 0) {
            return true;
        }

        return false;
    }

}
