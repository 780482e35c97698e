/*
 * Runs a staged loader on a Canvas. Each call to loadStep runs one numbered step: menuState picks
 * the phase and scrollY picks the step. It then advances scrollY until maxStep is reached and sets
 * loadComplete. Phase 0 reads settings, math tables, text, sprite data, common data and the
 * splash. Phase 1 builds one level from per-level tables indexed by levelIndex. Phase 2 tears that
 * level down. A pack is often opened in one step and closed in a later one, so steps must run in
 * rising order. Results go into static fields shared with the rest of the game, such as sprites,
 * unitSlots, mapSize and animParts.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    public static int frame;

    /**
     * Compared with 10 in isBannerVisible; the banner shows only in that state.
     */
    public static int gameState;

    static boolean paused;

    private static String statusText;

    private static int leftIcon;

    private static int menuMode;

    private static int menuState;

    private static int menuDepth;

    /**
     * Used by loadStep as the current step number, not as a scroll offset. It rises by one per
     * call until it reaches maxStep.
     */
    public static int scrollY;

    /**
     * Upper bound for scrollY. When scrollY reaches this value, loadStep sets loadComplete and
     * stops advancing.
     */
    private static int maxStep;

    private static boolean loadComplete;

    /**
     * In the shown code this acts as a one-shot guard: it becomes true once the first group of
     * sprite 18 frames has been bound on a special level. It is never cleared here.
     */
    private static boolean needsRedraw;

    /**
     * One-shot guard for binding frames 17 and 20 from sprite 31 on special levels.
     */
    private static boolean dirtyTop;

    /**
     * One-shot guard for the second pass of sprite 18 frame bindings on special levels.
     */
    private static boolean dirtyMiddle;

    /**
     * One-shot guard for binding frame 21 from sprite 29 on special levels.
     */
    private static boolean dirtyBottom;

    private static int[] mainMenuCodes;

    public static final byte[] colorBuffer;

    private static int[] savedSelection;

    /**
     * Allocated with 34 slots at phase 1 step 13 on special levels, and set to null at phase 1
     * step 0.
     */
    private static Image[][][] frameImages;

    private static int[][][] frameData;

    private static int[] workBuffer;

    private static byte[][] scripts;

    public static boolean musicOn;

    public static boolean cheatsEnabled;

    public static boolean soundOn;

    public static boolean bloodEnabled;

    /**
     * Allocated with 23 entries at phase 0 step 30. Any earlier contents are discarded.
     */
    private static int[] levelStats;

    static int levelIndex;

    /**
     * The script entry read from pack "/7" at phase 1 step 10. It is parsed at step 12 and run at
     * step 86. If the level's scriptIndex entry is negative, the previous level's script stays in
     * place.
     */
    static byte[] levelScript;

    /**
     * Per-level rows read in phase 1. Byte 0 is a unit slot for the first sprite (-1 for none) and
     * byte 1 is its sprite id. Byte 2 is a second slot and byte 3 its sprite id. Bytes 4 and 5 are
     * the animation and frame set on the first sprite.
     */
    private static byte[][] charData;

    /**
     * Per-level entry index into pack "/10" for mapBytes. A negative value means the level has no
     * entry.
     */
    private static byte[] actionTable;

    /**
     * Per-level entry index into pack "/7" for levelScript. A negative value leaves levelScript
     * unchanged.
     */
    private static byte[] scriptIndex;

    /**
     * Per-level entry index into pack "/8" for the animation data parsed at phase 1 step 11. A
     * negative value skips parsing and keeps the old animParts.
     */
    private static byte[] keyData;

    /**
     * Per-level text table number, passed to loadText for ordinary levels at phase 1 step 1.
     */
    private static byte[] levelOrder;

    public static final byte[][] levelLayers;

    /**
     * Rows of three bytes: sprite index, image slot on that sprite, and entry in pack "/12".
     * Applied at phase 1 step 84 only to sprites that already exist.
     */
    private static byte[][] recordTable;

    private static boolean dirtyModalOverlay;

    private static MenuScreen[] dataBlocks;

    private static long startTime;

    /**
     * Seven slots holding type-1004 records from pack "/7" entry 0. Each record is stored at the
     * index given by its own element 4.
     */
    static short[][] animFrames;

    /**
     * Every type-1006 record from pack "/7" entry 0, in file order. Capacity is limited by a
     * 100-slot scratch array.
     */
    static short[][] levelCodes;

    public static Banner activeLevel;

    public static boolean enemyNearby;

    /**
     * Per animation, one byte array per part. Each array is the raw part bytes followed by two
     * bytes holding the offset of the part's step list, low byte first.
     */
    public static byte[][][] animParts;

    /**
     * The id of each animation in animParts, at the same index.
     */
    public static short[] animIds;

    /**
     * Operand byte counts for animation opcodes 100 and above, indexed by opcode minus 100.
     */
    static final byte[] animSizes;

    public static int eventMask;

    /**
     * A percentage from 0 to 100 that is turned into the alpha byte of the bar images. At 85,
     * alpha is 255*85/100 = 216.
     */
    private static int overlayAlpha;

    private static Image verticalBarImage;

    private static Image horizontalBarImage;

    public static int playerX;

    static int playerXPrev;

    public static int cameraBase;

    public static int bonus;

    public static int bounceX;

    public static int bounceY;

    public static MenuScreen activeEntity;

    /**
     * Ten-entry layout built at phase 1 step 9. [0] and [1] are the base layer extent. [3] and [4]
     * are those values divided by 30, and [9] is their product. [5] and [6] are zero. [7] and [8]
     * are how far the extent exceeds 640 by 360.
     */
    public static int[] mapSize;

    /**
     * The level's entry from pack "/10", read only when actionTable gives a non-negative index.
     */
    private static byte[] mapBytes;

    private static short[] enemyParams;

    /**
     * Bit flags. Bit value 2 is tested in isBannerVisible and cleared for levels above 0. Bit
     * value 0x40 is set just before the level resumes.
     */
    public static int stateFlags;

    private static boolean interrupted;

    /**
     * Sixty-nine sprite slots indexed by sprite id. Phases 1 and 2 dispose every slot that
     * isPersistentSprite does not protect.
     */
    public static TextRenderer[] sprites;

    /**
     * Five unit slots filled from charData and levelLayers. releaseLayers disposes them.
     */
    public static TextRenderer[] unitSlots;

    public static boolean introFlag;

    /**
     * A fresh 640 by 360 image on special levels; otherwise the first image of layer 0. Set to
     * null by releaseLayers.
     */
    private static Image backBuffer;

    /**
     * Fixed at 640 by 360 here, and the same numbers are written directly into the loader's image
     * and map sizes.
     */
    static int screenWidth = 640;

    static int screenHeight = 360;

    private static long lastFrameStamp;

    static MainCanvas instance;

    private static int[] sinTable;

    private static int[] sqrtTable;

    private static InputStream dataStream;

    /**
     * Size-prefixed blobs from "/0". They are read once and kept across later loads, because step
     * 30 skips reading while this is non-null.
     */
    private static byte[][] commonData;

    static int auxState;

    /**
     * Gives other threads a turn. Any exception is ignored, so callers never see a failure from
     * this call.
     */
    static void yieldThread() {
        try {
            Thread.yield();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The first argument goes to menuMode and the second to leftIcon, the reverse of the field
     * order above.
     */
    private static void setPointer(int right, int left) {
        leftIcon = left;
        menuMode = right;
    }

    /**
     * True only when all of these hold: a banner is set and marked visible, an enemy is nearby,
     * gameState is 10, a current MenuScreen exists, and stateFlags lacks bit value 2. If any one
     * fails, the result is false.
     */
    static boolean isBannerVisible() {
        if (activeLevel != null && enemyNearby && gameState == 10 && activeLevel.visible && MenuScreen.current != null && !MenuScreen.hasFlag(stateFlags, 2)) {
            return true;
        }
        return false;
    }

    // Performs one step of the staged resource loading for the current phase.
    private static void loadStep() {
        try {
            // Phase 0. Steps 10 to 28 load image slots, steps 30 to 62 prepare level entries, and
            // the switch covers the remaining steps. Steps 6 and 29 do nothing.
            if (menuState == 0) {
                if (scrollY >= 10 && scrollY <= 28) {
                    // Pack "/6" stays open from step 10 to step 28. Steps 11 to 27 load image
                    // slots 1 to 17 from it, so these steps must run in order without another pack
                    // being opened between them.
                    if (scrollY == 10) {
                        openPack("/6");
                        initImageSlots();
                        loadImageSlot(0);
                    } else if (scrollY == 28) {
                        closePack();
                    } else {
                        loadImageSlot(scrollY - 10);
                    }
                }
                if (scrollY >= 30 && scrollY <= 62) {
                    if (scrollY == 30) {
                        String path = "/0";
                        // Reads a count and then that many size-prefixed blobs. dataStream is
                        // swapped to the "/0" stream and restored afterwards, so a stream that was
                        // open before this step is current again when it ends.
                        if (commonData == null) {
                            InputStream previousStream = dataStream;
                            dataStream = openStream(path);
                            int count;
                            commonData = new byte[count = readInt()][];
                            for (int index = 0; index < count; index++) {
                                int size = readInt();
                                commonData[index] = new byte[size];
                                readFully(commonData[index], 0, size);
                            }
                            try {
                                dataStream.close();
                            } catch (Exception e) {}
                            dataStream = previousStream;
                        }
                        // Sets up tiles, stats and cache before entry 0, then steps 31 to 61
                        // prepare entries 1 to 31. Step 62 falls through to nothing.
                        Layers.initTiles(32);
                        levelStats = new int[23];
                        Layers.initCache(100);
                        initLevelEntry(0);
                        validateLevelEntry(0);
                    } else if (scrollY != 62) {
                        initLevelEntry(scrollY - 30);
                        validateLevelEntry(scrollY - 30);
                    }
                } else {
                    switch (scrollY) {
                        case 0:
                            introFlag = true;
                            break;
                        case 1:
                            // Settings and progress are read here, before step 64 looks at
                            // introFlag and sets the audio options.
                            Options.readSettings();
                            Options.readProgress();
                            break;
                        case 2:
                            // Pack "/1" holds the integer tables: object 1 becomes sinTable and
                            // object 0 becomes sqrtTable.
                            openPack("/1");
                            sinTable = (int[]) readPackObject(1);
                            sqrtTable = (int[]) readPackObject(0);
                            closePack();
                            break;
                        case 3:
                            loadText("/EN", 0);
                            break;
                        case 4:
                            // Pack "/4" is opened here and closed only at step 9. Steps 5, 7, 8
                            // and 9 read sprite data from it, and step 6 does nothing.
                            openPack("/4");
                            break;
                        case 5:
                            loadSpriteData(4);
                            break;
                        case 7:
                            loadSpriteData(14);
                            break;
                        case 8:
                            loadSpriteData(27);
                            loadSpriteData(7);
                            loadSpriteData(30);
                            loadSpriteData(65);
                            break;
                        case 9:
                            loadSpriteData(5);
                            closePack();
                            break;
                        case 63:
                            {
                                openPack("/13");
                                byte[] data;
                                // The decoded image is not kept. Only the read and decode of entry
                                // 0 happen before the splash is shown.
                                Image.createImage(data = readPackEntry(0), 0, data.length);
                                closePack();
                                Splash.show(GloftMC4M.instance, instance, screenWidth, screenHeight);
                                break;
                            }
                        case 64:
                            // menuDepth ends as 4 when introFlag is set; music and sound are then
                            // switched on at volume 1, with apply called after each change.
                            // Otherwise menuDepth is 2.
                            menuDepth = 4;
                            if (introFlag) {
                                musicOn = true;
                                Options.musicVolume = 1;
                                Options.apply();
                                soundOn = true;
                                Options.soundVolume = 1;
                                Options.apply();
                                break;
                            }
                            menuDepth = 2;
                            break;
                        default:
                            break;
                    }
                }
            } else if (menuState == 1) {
                // Phase 1, level load. Pack "/4" is open from step 13 to step 82. Steps 14 to 81
                // load sprites 1 to 68, and each of those steps also loads sprite 68.
                if (scrollY >= 13 && scrollY <= 82) {
                    if (scrollY == 13) {
                        openPack("/4");
                        // Special levels get 34 fresh frame slots before any sprite is loaded, so
                        // the later bindFrame calls have room.
                        if (isSpecialLevel(levelIndex)) {
                            frameImages = new Image[34][][];
                            frameData = new int[34][][];
                        }
                        loadSpriteData(0);
                    } else if (scrollY == 82) {
                        closePack();
                    } else {
                        loadSpriteData(scrollY - 13);
                        loadSpriteData(68);
                        if (isSpecialLevel(levelIndex)) {
                            // On special levels, each frame group is bound in the first step where
                            // its source sprite exists. The guard flags stop the same group from
                            // binding again in later steps.
                            if (sprites[18] != null && !needsRedraw) {
                                bindFrame(1, 18, 3, -1, -1, 5);
                                bindFrame(2, 18, 6, -1, -1, 5);
                                bindFrame(3, 18, 9, -1, -1, 5);
                                bindFrame(4, 18, 10, -1, -1, 5);
                                bindFrame(5, 18, 13, -1, -1, 5);
                                bindFrame(6, 18, 14, -1, -1, 5);
                                bindFrame(7, 18, 15, -1, -1, 5);
                                bindFrame(8, 18, 16, -1, -1, 5);
                                bindFrame(9, 18, 18, -1, -1, 5);
                                bindFrame(10, 18, 19, -1, -1, 5);
                                bindFrame(11, 18, 20, -1, -1, 5);
                                bindFrame(12, 18, 28, -1, -1, 5);
                                bindFrame(13, 18, 29, -1, -1, 5);
                                bindFrame(14, 18, 32, -1, -1, 5);
                                needsRedraw = true;
                            }
                            if (sprites[31] != null && !dirtyTop) {
                                bindFrame(17, 31, 10, -1, -1, 5);
                                bindFrame(20, 31, 0, -1, -1, 5);
                                dirtyTop = true;
                            }
                            if (sprites[18] != null && !dirtyMiddle) {
                                bindFrame(1, 18, 3, -1, -1, 5);
                                bindFrame(2, 18, 6, -1, -1, 5);
                                bindFrame(3, 18, 9, -1, -1, 5);
                                bindFrame(4, 18, 10, -1, -1, 5);
                                bindFrame(5, 18, 13, -1, -1, 5);
                                bindFrame(6, 18, 14, -1, -1, 5);
                                bindFrame(7, 18, 15, -1, -1, 5);
                                bindFrame(8, 18, 16, -1, -1, 5);
                                bindFrame(9, 18, 18, -1, -1, 5);
                                bindFrame(10, 18, 19, -1, -1, 5);
                                bindFrame(11, 18, 20, -1, -1, 5);
                                bindFrame(12, 18, 28, -1, -1, 5);
                                bindFrame(13, 18, 29, -1, -1, 5);
                                bindFrame(14, 18, 32, -1, -1, 5);
                                dirtyMiddle = true;
                            }
                            if (sprites[29] != null && !dirtyBottom) {
                                bindFrame(21, 29, 0, -1, -1, 5);
                                dirtyBottom = true;
                            }
                        }
                    }
                } else {
                    switch (scrollY) {
                        case 0:
                            // Step 0 frees caches and every non-persistent sprite left from the
                            // previous level. Each freed slot is set to null so the later loading
                            // steps refill it.
                            releaseCaches();
                            frameImages = null;
                            for (int index = 0; index < 69; index++) {
                                if (!isPersistentSprite(index) && sprites[index] != null) {
                                    sprites[index].dispose();
                                    sprites[index] = null;
                                }
                            }
                            // Clearing bit value 2 for any level above 0 makes isBannerVisible
                            // able to return true again.
                            if (levelIndex > 0) {
                                stateFlags &= ~2;
                            }
                            if (levelIndex == 1) {
                                dirtyModalOverlay = true;
                            }
                            break;
                        case 1:
                            // Text table 10 is used for intro levels and 11 for boss stages;
                            // otherwise the table comes from levelOrder. Intro levels are checked
                            // first, so they take 10 even if they are also boss stages.
                            if (isIntroLevel(levelIndex)) {
                                loadText("/EN", 10);
                                break;
                            }
                            if (isBossStage()) {
                                loadText("/EN", 11);
                                break;
                            }
                            loadText("/EN", levelOrder[levelIndex]);
                            break;
                        case 2:
                            openPack("/5");
                            // Pack "/5" object 0 becomes the enemy stats and object 1 becomes
                            // enemyParams.
                            Enemy.stats = (int[]) readPackObject(0);
                            enemyParams = (short[]) readPackObject(1);
                            closePack();
                            break;
                        case 3:
                            if (unitSlots == null) {
                                unitSlots = new TextRenderer[5];
                            }
                            // Special levels set scrollY to 9, and the increment at the end of
                            // loadStep makes it 10. That skips steps 4 to 9, which build character
                            // sprites, layers and map data.
                            if (isSpecialLevel(levelIndex)) {
                                scrollY = 9;
                                backBuffer = Image.createImage(640, 360);
                                break;
                            }
                            // Pack "/11" stays open through steps 4 to 7, which also create
                            // sprites from it, and is closed at step 7.
                            openPack("/11");
                            if (charData[levelIndex][0] != -1) {
                                TextRenderer layer = createSprite(charData[levelIndex][1], 0, 0, 0, false, false, false, true);
                                // The first character sprite gets three setAnim calls on boss
                                // stages. Otherwise it takes the animation and frame from bytes 4
                                // and 5 of charData.
                                if (isBossStage()) {
                                    layer.setAnim(0, 0, -1);
                                    layer.setAnim(0, 1, -1);
                                    layer.setAnim(0, 2, -1);
                                } else {
                                    byte anim = charData[levelIndex][4];
                                    byte animFrame = charData[levelIndex][5];
                                    layer.setAnim(anim, animFrame, -1);
                                }
                                layer.start();
                                unitSlots[charData[levelIndex][0]] = layer;
                            }
                            break;
                        case 4:
                            // The second character sprite goes into the unit slot named by byte 2
                            // of charData. It is skipped when that byte is -1.
                            if (charData[levelIndex][2] != -1) {
                                unitSlots[charData[levelIndex][2]] = createSprite(charData[levelIndex][3], 1, 0, 0, true, true, false, true);
                            }
                            break;
                        case 5:
                            // levelLayers rows hold groups of four bytes: unit slot (-1 for none),
                            // sprite id, base entry in pack "/9", and a fourth byte not read here.
                            // Boss stages create these sprites with type 2 and flag 1 instead of
                            // type 1.
                            if (levelLayers[levelIndex][0] != -1) {
                                if (isBossStage()) {
                                    unitSlots[levelLayers[levelIndex][0]] = createSprite(levelLayers[levelIndex][1], 2, 0, 0, true, true, false, true);
                                    unitSlots[levelLayers[levelIndex][0]].setFlags(1);
                                    break;
                                }
                                unitSlots[levelLayers[levelIndex][0]] = createSprite(levelLayers[levelIndex][1], 1, 0, 0, true, true, false, true);
                            }
                            break;
                        case 6:
                            // Same handling as step 5, but for the second four-byte group, read at
                            // offset 4.
                            if (levelLayers[levelIndex][4] != -1) {
                                if (isBossStage()) {
                                    unitSlots[levelLayers[levelIndex][4]] = createSprite(levelLayers[levelIndex][5], 2, 0, 0, true, true, false, true);
                                    unitSlots[levelLayers[levelIndex][4]].setFlags(1);
                                    break;
                                }
                                unitSlots[levelLayers[levelIndex][4]] = createSprite(levelLayers[levelIndex][5], 1, 0, 0, true, true, false, true);
                            }
                            break;
                        case 7:
                            // Levels 0 and 1 use only the first two layer groups. Other levels
                            // create sprites for every further group, starting at offset 8.
                            if (levelIndex != 0 && levelIndex != 1) {
                                for (int offset = 8; offset < levelLayers[levelIndex].length; offset += 4) {
                                    byte slot;
                                    if ((slot = levelLayers[levelIndex][offset]) != -1) {
                                        if (isBossStage()) {
                                            unitSlots[slot] = createSprite(levelLayers[levelIndex][offset + 1], 2, 0, 0, true, true, false, true);
                                            unitSlots[slot].setFlags(1);
                                        } else {
                                            unitSlots[slot] = createSprite(levelLayers[levelIndex][offset + 1], 1, 0, 0, true, true, false, true);
                                        }
                                    }
                                }
                            }
                            closePack();
                            break;
                        case 8:
                            openPack("/9");
                            Layers.clearLayers();
                            for (int offset = 0; offset < levelLayers[levelIndex].length; offset += 4) {
                                byte slot;
                                if ((slot = levelLayers[levelIndex][offset]) != -1) {
                                    // Each group reads three consecutive entries from pack "/9"
                                    // starting at its base entry. For example, base 6 yields
                                    // mapData from 6, extraData from 7 and tileData from 8.
                                    byte[] tileData = readPackEntry(levelLayers[levelIndex][offset + 2] + 2);
                                    byte[] mapData = readPackEntry(levelLayers[levelIndex][offset + 2]);
                                    byte[] extraData = readPackEntry(levelLayers[levelIndex][offset + 2] + 1);
                                    TextRenderer layer = unitSlots[levelLayers[levelIndex][offset]];
                                    // Slot 0 is the base layer, whose image later becomes
                                    // backBuffer. Other slots load as ordinary layers.
                                    if (slot == 0) {
                                        Layers.loadBaseLayer(slot, tileData, mapData, extraData, layer);
                                    } else {
                                        Layers.loadLayer(slot, tileData, mapData, extraData, layer);
                                    }
                                    // Levels 0 and 1 stop after the group at offset 4, in line
                                    // with step 7 creating sprites only for their first two
                                    // groups.
                                    if ((levelIndex == 0 || levelIndex == 1) && offset == 4) {
                                        break;
                                    }
                                }
                            }
                            closePack();
                            backBuffer = Layers.layerImages[0][0];
                            break;
                        case 9:
                            {
                                openPack("/10");
                                byte entry;
                                if ((entry = actionTable[levelIndex]) >= 0) {
                                    mapBytes = readPackEntry(entry);
                                }
                                closePack();
                                if (mapSize != null) {
                                    mapSize = null;
                                }
                                (mapSize = new int[10])[0] = Layers.layerInfo[0][5];
                                mapSize[1] = Layers.layerInfo[0][6];
                                mapSize[3] = mapSize[0] / 30;
                                mapSize[4] = mapSize[1] / 30;
                                mapSize[9] = mapSize[3] * mapSize[4];
                                mapSize[5] = 0;
                                mapSize[6] = 0;
                                mapSize[7] = mapSize[0] - 640;
                                mapSize[8] = mapSize[1] - 360;
                                break;
                            }
                        case 10:
                            {
                                openPack("/7");
                                byte entry;
                                if ((entry = scriptIndex[levelIndex]) >= 0) {
                                    levelScript = readPackEntry(entry);
                                }
                                byte[] data = readPackEntry(0);
                                // The records in entry 0 are parsed only on the first load, while
                                // animFrames or levelCodes is null. Each record is a length byte
                                // followed by that many shorts. Its first short is the type: 1004
                                // goes to animFrames, 1006 to levelCodes, and any other type is
                                // dropped.
                                if (animFrames == null || levelCodes == null) {
                                    int pos = 0;
                                    animFrames = new short[7][];
                                    int codeCount = 0;
                                    short[][] codes = new short[100][];
                                    while (pos < data.length) {
                                        int start = pos;
                                        pos++;
                                        int length;
                                        short[] record = new short[length = data[start] & 0xff];
                                        for (int k = 0; k < length; k++) {
                                            record[k] = readShort(data, pos);
                                            pos += 2;
                                        }
                                        short type;
                                        if ((type = record[0]) == 1004) {
                                            animFrames[record[4]] = record;
                                            continue;
                                        }
                                        if (type == 1006) {
                                            codes[codeCount++] = record;
                                        }
                                    }
                                    levelCodes = new short[codeCount][];
                                    for (int k = 0; k < codeCount; k++) {
                                        levelCodes[k] = codes[k];
                                    }
                                }
                                closePack();
                                break;
                            }
                        case 11:
                            {
                                openPack("/8");
                                byte entry;
                                if ((entry = keyData[levelIndex]) >= 0) {
                                    byte[] data = readPackEntry(entry);
                                    int pos = 0;
                                    pos++;
                                    short animCount;
                                    // Layout: a count byte, then for each animation a short id, a
                                    // part count byte and two skipped bytes. Each part starts with
                                    // a kind byte and one more byte. Kinds 2 and 3 add two bytes,
                                    // and a short step count follows.
                                    animParts = new byte[animCount = (short) (0xff & data[0])][][];
                                    animIds = new short[animCount];
                                    for (int anim = 0; anim < animCount; anim++) {
                                        animIds[anim] = readShort(data, pos);
                                        pos += 2;
                                        byte partCount = data[pos++];
                                        pos += 2;
                                        animParts[anim] = new byte[partCount][];
                                        int[] bodyOffsets = new int[partCount];
                                        for (int part = 0; part < partCount; part++) {
                                            int partStart = pos;
                                            byte kind = data[pos++];
                                            pos++;
                                            switch (kind) {
                                                case 2:
                                                    pos += 2;
                                                    break;
                                                case 3:
                                                    pos += 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            short stepCount = readShort(data, pos);
                                            pos += 2;
                                            int bodyStart = pos;
                                            // Skip over each step's operations to find the part's length
                                            for (int step = 0; step < stepCount; step++) {
                                                pos += 2;
                                                byte opCount = data[pos++];
                                                for (int op = 0; op < opCount; op++) {
                                                    int opcode;
                                                    // Operand sizes: opcodes from 100 take
                                                    // animSizes[opcode - 100] bytes. 11, 12, 21, 31, 41,
                                                    // 23, 24, 43 and 44 take 4 bytes; 22 and 42 take 3;
                                                    // 32 takes 2. 34, 35 and 36 take 4, 6 and 8; 37, 38
                                                    // and 39 take 2, 4 and 6. Any other opcode takes 0.
                                                    if ((opcode = data[pos++] & 0xff) >= 100) {
                                                        pos += animSizes[opcode - 100];
                                                    } else {
                                                        switch (opcode) {
                                                            case 11:
                                                            case 12:
                                                            case 21:
                                                            case 31:
                                                            case 41:
                                                                pos += 2;
                                                                pos += 2;
                                                                break;
                                                            case 22:
                                                            case 42:
                                                                pos += 3;
                                                                break;
                                                            case 23:
                                                            case 24:
                                                            case 43:
                                                            case 44:
                                                                pos += 4;
                                                                break;
                                                            case 32:
                                                                pos += 2;
                                                                break;
                                                            case 34:
                                                            case 35:
                                                            case 36:
                                                                pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                                                break;
                                                            case 37:
                                                            case 38:
                                                            case 39:
                                                                pos += (opcode - 34) % 3 + 1 << 1;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                            int partLength = pos - partStart;
                                            animParts[anim][part] = new byte[partLength + 2];
                                            // The body offset is the header size: 4 for most
                                            // kinds, and 6 for kind 2 or 3. It is stored in the
                                            // last two bytes, low byte first.
                                            bodyOffsets[part] = bodyStart - partStart;
                                            System.arraycopy(data, partStart, animParts[anim][part], 0, partLength);
                                            animParts[anim][part][partLength] = (byte) bodyOffsets[part];
                                            animParts[anim][part][partLength + 1] = (byte) (bodyOffsets[part] >> 8);
                                        }
                                    }
                                }
                                closePack();
                                // The bar images are built once, on the first special level. When
                                // blood is off, a second color is used and overlayAlpha is set to
                                // 85; otherwise overlayAlpha keeps its current value.
                                if (isSpecialLevel(levelIndex) && verticalBarImage == null) {
                                    int color = 16711680;
                                    if (!bloodEnabled) {
                                        color = 10017639;
                                        overlayAlpha = 85;
                                    }
                                    int[] pixels = new int[1800];
                                    for (int k = 0; k < pixels.length; k++) {
                                        pixels[k] = 255 * overlayAlpha / 100 << 24 | color;
                                    }
                                    // The vertical bar is 5 by 360, which matches the 1800 pixels
                                    // filled above.
                                    verticalBarImage = Image.createRGBImage(pixels, 5, 360, true);
                                    int[] horizontalPixels = new int[3200];
                                    for (int k = 0; k < horizontalPixels.length; k++) {
                                        horizontalPixels[k] = 255 * overlayAlpha / 100 << 24 | color;
                                    }
                                    horizontalBarImage = Image.createRGBImage(horizontalPixels, 630, 5, true);
                                }
                                break;
                            }
                        case 12:
                            loadScript(levelScript);
                            break;
                        case 83:
                            {
                                openPack("/2");
                                short[] colors = (short[]) readPackObject(0);
                                closePack();
                                // Pack "/2" object 0 becomes the color table for sprite 66, which
                                // must already exist from the sprite steps.
                                sprites[66].setColors(colors);
                                break;
                            }
                        case 84:
                            openPack("/12");
                            // Image data is applied only to sprites loaded earlier, so this step
                            // must come after steps 13 to 82.
                            for (int row = 0; row < recordTable.length; row++) {
                                if (sprites[recordTable[row][0]] != null) {
                                    sprites[recordTable[row][0]].setImageData(recordTable[row][1], readPackEntry(recordTable[row][2]));
                                }
                            }
                            closePack();
                            break;
                        case 85:
                            initEffects();
                            Options.pixelBuffer = new int[6400];
                            break;
                        case 86:
                            // The level script runs first with argument 0, then the shared script
                            // 16 with argument 3.
                            runScript(levelScript, 0);
                            runScript(scripts[16], 3);
                            break;
                        case 87:
                            // Bit value 0x40 is set before resume(false), which ends the level
                            // load.
                            stateFlags |= 0x40;
                            resume(false);
                            break;
                        default:
                            break;
                    }
                }
            } else if (menuState == 2) {
                // Phase 2, level teardown. It clears screens and caches, releases layers and
                // non-persistent sprites, then restores sprite 3 and resets two saved selection
                // entries.
                switch (scrollY) {
                    case 0:
                        MenuScreen.clearAll();
                        releaseCaches();
                        break;
                    case 1:
                        releaseLayers();
                        break;
                    case 2:
                        for (int index = 0; index < 69; index++) {
                            if (!isPersistentSprite(index)) {
                                if (sprites[index] != null) {
                                    sprites[index].dispose();
                                }
                                // Every non-persistent slot ends as null, whether or not it held a
                                // sprite.
                                sprites[index] = null;
                            }
                        }
                        break;
                    case 3:
                        openPack("/4");
                        sprites[3] = makeSprite(3, 0, false, false);
                        closePack();
                        savedSelection[0] = 0;
                        savedSelection[2] = 0;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {}
        // Any exception in a step is swallowed above, so loading still moves on. Once scrollY
        // reaches maxStep, loadComplete is set, and later calls rerun the final step without
        // advancing.
        if (!loadComplete) {
            if (scrollY >= maxStep) {
                loadComplete = true;
                return;
            }
            scrollY++;
        }
    }

    /**
     * Disposes all unit sprites, frees layer slots 0 to 4, drops the back buffer and resets
     * MenuScreen. It is a no-op for unitSlots when that array was never created.
     */
    private static void releaseLayers() {
        if (unitSlots != null) {
            for (int index = 0; index < unitSlots.length; index++) {
                if (unitSlots[index] != null) {
                    unitSlots[index].dispose();
                    unitSlots[index] = null;
                }
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            Layers.freeLayer(slot);
        }
        backBuffer = null;
        MenuScreen.reset();
    }

    /**
     * Creates a sprite at position 0, 0 with the two given flags, and passes false for the last
     * two createSprite flags.
     */
    private static TextRenderer makeSprite(int id, int type, boolean flagA, boolean flagB) {
        return createSprite(id, type, 0, 0, flagA, flagB, false, false);
    }
}
