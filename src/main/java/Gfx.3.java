import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Gfx extends Canvas implements Runnable
{

    public static int frameCounter;
    public static int currentState;
    static boolean showResult;
    public static Sprite mainSprite;
    private static String playerName;
    private static int lastX;
    private static int lastY;
    private static int delayFrames;
    private static int delayLimit;
    public static int keyState;
    private static int pressedKeys;
    private static boolean fadingOut;
    private static int[] keyCodes;
    public static final byte[] fixedData;
    private static int[] cursorMemory;
    static Dialog activeTransition;
    private static byte[][] frames;
    public static boolean gameRunning;
    public static boolean drawEnabled;
    public static boolean extraEnabled;
    public static boolean actionEnabled;
    public static boolean bloodEnabled;
    private static boolean dirty2;
    private static int[] colorBuffer;
    static int currentStage;
    static byte[] keyMap;
    private static byte[][] enemyStats;
    private static byte[] actionData;
    private static byte[] speedData;
    private static byte[] hpData;
    private static byte[] eeData;
    public static final byte[][] levelLayouts;
    private static byte[][] itemTable;
    private static boolean bossActive;
    static boolean pauseMenu;
    private static long startTime;
    static int ammoMax;
    private static short[][] animFrames;
    private static short[][] spriteOffsets;
    public static InputHandler inputHandler;
    public static boolean fadeEnabled;
    public static byte[][][] levelMaps;
    public static short mapIndex[];
    static final byte[] lookupTable;
    public static int startIndex;
    public static int boostTicks;
    public static boolean firstRun;
    public static int energyRem;
    private static int fadeMax;
    private static Image verticalBar;
    private static Image logo;
    public static int ammo;
    static int cellIndex;
    public static int destX;
    public static int destY;
    public static int remainX;
    public static int remainY;
    public static Screen screen;
    public static Panel panel;
    public static int[] colorTable;
    private static byte[] packedData;
    private static Dialog2 dialog;
    private static short[] entityTable;
    private static int[] bufferA;
    private static int[] bufferC;
    public static int flagBits;
    public static TextFont sprites[];
    public static TextFont bullets[];
    public static boolean flashOn;
    private static Image backgroundImage;
    static String debugText;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static Gfx instance;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static InputStream chunkStream;
    private static byte[][] patternRows;
    static int auxValue;
    static int auxLimit;

    /**
     * Note the argument order: y comes first, then x.
     */
    private static void setLastPosition(int y, int x)
    {
        lastX = x;
        lastY = y;
    }

    static boolean isInputActive()
    {
        // True only in state 10, with fading enabled, an active input handler and a current
        // screen, and with bit value 2 of flagBits clear.
        if (inputHandler != null && fadeEnabled && currentState == 10 && inputHandler.active && Screen.current != null && !Screen.hasFlag(flagBits, 2)) {
            return true;
        }
        return false;
    }

    // Runs one loading step per call; delayFrames selects the loading sequence and keyState the step.
    private static void updateStep()
    {
        // Any exception ends the current step silently; the step counter below still advances, so
        // the sequence moves on either way.
        try {
            if (delayFrames == 0) {
                // Steps 10 to 27 load entries 0 to 17 after step 10 opens "/6" and prepares them;
                // step 28 releases the data.
                if (keyState >= 10 && keyState <= 28) {
                    if (keyState == 10) {
                        selectData("/6");
                        prepareEntries();
                        loadEntry(0);
                    } else if (keyState == 28) {
                        releaseAll();
                    } else {
                        loadEntry(keyState - 10);
                    }
                }
                if (keyState >= 30 && keyState <= 62) {
                    if (keyState == 30) {
                        String name = "/0";
                        // Pattern rows are read only once; later runs of step 30 reuse them.
                        if (patternRows == null) {
                            // chunkStream is switched to the pattern file for the reads below and
                            // then put back, so a stream opened by an earlier step is left in
                            // place.
                            InputStream prevChunkStream = chunkStream;
                            chunkStream = openResource(name);
                            int total;
                            int i;
                            total = readByte();
                            patternRows = new byte[total][];
                            // The first byte is the row count; each row is a length byte followed
                            // by that many bytes.
                            for (i = 0; i < total; i++) {
                                int len = readByte();
                                patternRows[i] = new byte[len];
                                readFully(patternRows[i], 0, len);
                            }
                            try {
                                chunkStream.close();
                            } catch (Exception ignored) {
                            }
                            chunkStream = prevChunkStream;
                        }
                        Sprite.allocate(32);
                        colorBuffer = new int[23];
                        Sprite.setCapacity(100);
                        loadImageEntry(0);
                        registerImageEntry(0);
                    } else if (keyState != 62) {
                        // Steps 31 to 61 load and register image entries 1 to 31; step 62 does
                        // nothing in this branch.
                        loadImageEntry(keyState - 30);
                        registerImageEntry(keyState - 30);
                    }
                } else {
                    // Every step outside 30 to 62 reaches this switch, including 10 to 28, but
                    // only the listed steps act here.
                    switch (keyState) {
                        case 64:
                            // delayLimit ends as 4 when flashOn is set and 2 otherwise; each
                            // option is saved as soon as it is changed.
                            delayLimit = 4;
                            if (flashOn) {
                                gameRunning = true;
                                Settings.primaryOption = 1;
                                Settings.save();
                                actionEnabled = true;
                                Settings.secondaryOption = 1;
                                Settings.save();
                            } else {
                                delayLimit = 2;
                            }
                            break;

                        case 63:
                            selectData("/13");
                            byte[] data;
                            Image.createImage(data = readBytes(0), 0, data.length);
                            releaseAll();
                            Store.init(GloftMC4M.midlet, instance, screenWidth, screenHeight);
                            break;

                        case 9:
                            loadCommonSprite(5);
                            releaseAll();
                            break;

                        case 8:
                            loadCommonSprite(27);
                            loadCommonSprite(7);
                            loadCommonSprite(30);
                            loadCommonSprite(65);
                            break;

                        case 7:
                            loadCommonSprite(14);
                            break;

                        case 5:
                            loadCommonSprite(4);
                            break;

                        case 4:
                            selectData("/4");
                            break;

                        case 3:
                            loadStringSet("/EN", 0);
                            break;

                        case 2:
                            selectData("/1");
                            sineTable = (int[]) readObject(1);
                            sqrtTable = (int[]) readObject(0);
                            releaseAll();
                            break;

                        case 1:
                            Settings.load();
                            Settings.apply();
                            break;

                        case 0:
                            flashOn = true;
                            break;
                    }
                }
            } else if (delayFrames == 1) {
                // Steps 14 to 81 each load common sprite keyState - 13 and sprite 68 as well; step
                // 13 opens "/4" first and loads sprite 0.
                if (keyState >= 13 && keyState <= 82) {
                    if (keyState == 13) {
                        selectData("/4");
                        loadCommonSprite(0);
                    } else if (keyState == 82) {
                        releaseAll();
                    } else {
                        loadCommonSprite(keyState - 13);
                        loadCommonSprite(68);
                    }
                } else {
                    int i;
                    switch (keyState) {
                        case 87:
                            flagBits |= 64;
                            startLevel(false);
                            break;

                        case 86:
                            loadScript(keyMap, 0);
                            loadScript(frames[16], 3);
                            break;

                        case 85:
                            initEffects();
                            Settings.buffer = new int[6400];
                            break;

                        case 84:
                            selectData("/12");
                            for (i = 0; i < itemTable.length; i++) {
                                if (sprites[itemTable[i][0]] != null) {
                                    // Each itemTable row is a sprite index, the data slot to
                                    // replace and the resource to read; rows whose sprite is not
                                    // loaded are skipped.
                                    sprites[itemTable[i][0]].replaceData(itemTable[i][1], readBytes(itemTable[i][2]));
                                }
                            }
                            releaseAll();
                            break;

                        case 83:
                            selectData("/2");
                            short[] temp = (short[]) readObject(0);
                            releaseAll();
                            sprites[66].applyTable(temp);
                            break;

                        case 12:
                            loadActionTable(keyMap);
                            break;

                        case 11: {
                            selectData("/8");
                            byte data4;
                            // A negative hpData value means the stage has no map data, and
                            // levelMaps is left as it was.
                            if ((data4 = hpData[currentStage]) >= 0) {
                                byte[] dataArr = readBytes(data4);
                                int pos = 0;
                                pos++;
                                short count;
                                // The first byte is an unsigned map count; each map then holds a
                                // 2-byte index, a signed entry count and 2 skipped bytes.
                                levelMaps = new byte[count = (short) (255 & dataArr[0])][][];
                                mapIndex = new short[count];

                                for (i = 0; i < count; i++) {
                                    mapIndex[i] = readShort(dataArr, pos);
                                    pos += 2;
                                    byte num = dataArr[pos++];
                                    pos += 2;
                                    levelMaps[i] = new byte[num][];
                                    int[] offsets = new int[num];

                                    for (int j = 0; j < num; j++) {
                                        int startIdx = pos;
                                        byte opcode = dataArr[pos++];
                                        // The byte after the opcode is skipped; opcodes 2 and 3
                                        // carry two more header bytes before the command count.
                                        ++pos;

                                        switch (opcode) {
                                            case 2:
                                                pos += 2;
                                                break;

                                            case 3:
                                                pos += 2;
                                                break;
                                        }

                                        short numEntries = readShort(dataArr, pos);
                                        pos += 2;
                                        int entryStart = pos;

                                        // Step over every command of the entry to find its length
                                        for (int k = 0; k < numEntries; k++) {
                                            pos += 2;
                                            byte entrySize = dataArr[pos++];

                                            for (int l = 0; l < entrySize; l++) {
                                                int v = dataArr[pos++] & 255;
                                                if (v >= 100) {
                                                    // Codes 100 and above take their operand length from
                                                    // lookupTable, so the table must cover every such
                                                    // code the data uses.
                                                    pos += lookupTable[v - 100];
                                                } else {
                                                    // Codes not listed carry no operand bytes; a wrong
                                                    // size here would misalign every command after it.
                                                    switch (v) {
                                                        case 22:
                                                        case 42:
                                                            pos += 3;
                                                            break;

                                                        case 11:
                                                        case 12:
                                                        case 21:
                                                        case 31:
                                                        case 41:
                                                            pos += 2;
                                                            pos += 2;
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
                                                            // Plus binds tighter than shift, so this is ((v -
                                                            // 34) % 3 + 1) * 2 + 2: code 34 skips 4 bytes, 35
                                                            // skips 6 and 36 skips 8.
                                                            pos += ((v - 34) % 3 + 1 << 1) + 2;
                                                            break;

                                                        case 37:
                                                        case 38:
                                                        case 39:
                                                            // Same sizes without the extra 2 bytes: 37 skips 2,
                                                            // 38 skips 4 and 39 skips 6.
                                                            pos += (v - 34) % 3 + 1 << 1;
                                                            break;
                                                    }
                                                }
                                            }
                                        }

                                        int len = pos - startIdx;
                                        // Each stored entry is its raw bytes plus two trailing
                                        // bytes holding, low byte first, the offset from the entry
                                        // start to its command list; that offset is 6 for opcodes
                                        // 2 and 3 and 4 otherwise.
                                        levelMaps[i][j] = new byte[len + 2];
                                        offsets[j] = entryStart - startIdx;
                                        System.arraycopy(dataArr, startIdx, levelMaps[i][j], 0, len);
                                        levelMaps[i][j][len] = (byte) offsets[j];
                                        levelMaps[i][j][len + 1] = (byte) (offsets[j] >> 8);
                                    }
                                }
                            }
                            releaseAll();
                            int r;
                            // The bars are only built while verticalBar is null.
                            if (isSolidAt(currentStage) && verticalBar == null) {
                                r = 16711680;
                                if (!bloodEnabled) {
                                    r = 10017639;
                                    fadeMax = 85;
                                }

                                int[] buffer = new int[4000];

                                int x;
                                for (x = 0; x < buffer.length; ++x) {
                                    // Alpha is fadeMax percent of 255; with blood disabled fadeMax
                                    // is 85, giving alpha 216 with the alternate colour, otherwise
                                    // fadeMax keeps its earlier value.
                                    buffer[x] = (0xFF * fadeMax / 100 << 24) | r;
                                }

                                // Both bars use the same 4000 pixels: 5 by 800 here and 800 by 5
                                // below.
                                verticalBar = Image.createRGBImage(buffer, 5, 800, true);
                                buffer = new int[4000];
                                for (x = 0; x < buffer.length; ++x) {
                                    buffer[x] = (0xFF * fadeMax / 100 << 24) | r;
                                }
                                logo = Image.createRGBImage(buffer, 800, 5, true);
                            }
                            break;
                        }

                        case 10: {
                            selectData("/7");
                            byte data3;
                            // A negative speedData value leaves keyMap unchanged.
                            if ((data3 = speedData[currentStage]) >= 0)
                                keyMap = readBytes(data3);
                            byte[] data = readBytes(0);

                            // Parsed only while either table is still null, so later stages reuse
                            // the first result.
                            if (animFrames == null || spriteOffsets == null) {
                                int offset = 0;
                                animFrames = new short[7][];
                                int index = 0;
                                short[][] tempArray = new short[100][];

                                while (offset < data.length) {
                                    // Each record is an unsigned count byte followed by that many
                                    // 2-byte values; a record needs at least one value for its
                                    // type.
                                    int numShorts = data[offset++] & 255;
                                    short[] shortArray = new short[numShorts];

                                    for (i = 0; i < numShorts; i++) {
                                        shortArray[i] = readShort(data, offset);
                                        offset += 2;
                                    }

                                    short firstShort = shortArray[0];
                                    if (firstShort == 1004) {
                                        // Type 1004 records go into the animFrames slot named by
                                        // their fifth value, which must be 0 to 6; type 1006
                                        // records are kept in file order, at most 100, and other
                                        // types are dropped.
                                        animFrames[shortArray[4]] = shortArray;
                                    } else if (firstShort == 1006) {
                                        tempArray[index++] = shortArray;
                                    }
                                }

                                spriteOffsets = new short[index][];

                                for (i = 0; i < index; i++) {
                                    spriteOffsets[i] = tempArray[i];
                                }
                            }
                            releaseAll();

                            break;
                        }

                        case 9:
                            selectData("/10");
                            byte data2;
                            if ((data2 = actionData[currentStage]) >= 0) {
                                packedData = readBytes(data2);
                            }
                            releaseAll();
                            if (colorTable != null) {
                                colorTable = null;
                            }

                            (colorTable = new int[10])[0] = Sprite.layerInfo[0][5];
                            colorTable[1] = Sprite.layerInfo[0][6];
                            colorTable[3] = colorTable[0] / 40;
                            colorTable[4] = colorTable[1] / 40;
                            colorTable[9] = colorTable[3] * colorTable[4];
                            colorTable[5] = 0;
                            colorTable[6] = 0;
                            colorTable[7] = colorTable[0] - 800;
                            colorTable[8] = colorTable[1] - 480;
                            break;

                        case 8:
                            selectData("/9");
                            Sprite.resetLayers();
                            // levelLayouts rows hold groups of four bytes: slot, sprite id,
                            // resource base and a byte not read here. A slot of -1 skips the
                            // group. The three arrays come from resources base + 2, base and base
                            // + 1.
                            for (i = 0; i < levelLayouts[currentStage].length; i += 4) {
                                byte slot;
                                byte[] arr1;
                                byte[] arr2;
                                byte[] arr3;
                                TextFont spriteObj;
                                if ((slot = levelLayouts[currentStage][i]) != -1) {
                                    arr1 = readBytes(levelLayouts[currentStage][i + 2] + 2);
                                    arr2 = readBytes(levelLayouts[currentStage][i + 2]);
                                    arr3 = readBytes(levelLayouts[currentStage][i + 2] + 1);
                                    spriteObj = bullets[levelLayouts[currentStage][i]];
                                    if (slot == 0) {
                                        // Slot 0 goes through loadLayer; every other slot through
                                        // loadOverlayLayer.
                                        Sprite.loadLayer(slot, arr1, arr2, arr3, spriteObj);
                                    } else {
                                        Sprite.loadOverlayLayer(slot, arr1, arr2, arr3, spriteObj);
                                    }
                                }
                            }
                            releaseAll();
                            backgroundImage = Sprite.layerImages[0][0];
                            break;

                        case 7:
                            // Starts at index 8 because the groups at 0 and 4 are loaded by steps
                            // 5 and 6.
                            for (i = 8; i < levelLayouts[currentStage].length; i += 4) {
                                byte slot;
                                if ((slot = levelLayouts[currentStage][i]) != -1) {
                                    if (isTypeFourCurrent()) {
                                        // Type-four stages build only palette 1 (mode 2) and use
                                        // draw mode 1; other stages build palette 0.
                                        bullets[slot] = loadSprite(levelLayouts[currentStage][i + 1], 2, 0, 0, true, true, false, true);
                                        bullets[slot].setDrawMode(1);
                                    } else {
                                        bullets[slot] = loadSprite(levelLayouts[currentStage][i + 1], 1, 0, 0, true, true, false, true);
                                    }
                                }
                            }
                            releaseAll();
                            break;

                        case 6:
                            if (levelLayouts[currentStage][4] != -1) {
                                if (isTypeFourCurrent()) {
                                    bullets[levelLayouts[currentStage][4]] = loadSprite(levelLayouts[currentStage][5], 2, 0, 0, true, true, false, true);
                                    bullets[levelLayouts[currentStage][4]].setDrawMode(1);
                                } else {
                                    bullets[levelLayouts[currentStage][4]] = loadSprite(levelLayouts[currentStage][5], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;

                        case 5:
                            if (levelLayouts[currentStage][0] != -1) {
                                if (isTypeFourCurrent()) {
                                    bullets[levelLayouts[currentStage][0]] = loadSprite(levelLayouts[currentStage][1], 2, 0, 0, true, true, false, true);
                                    bullets[levelLayouts[currentStage][0]].setDrawMode(1);
                                } else {
                                    bullets[levelLayouts[currentStage][0]] = loadSprite(levelLayouts[currentStage][1], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;

                        case 4:
                            if (enemyStats[currentStage][2] != -1) {
                                bullets[enemyStats[currentStage][2]] = loadSprite(enemyStats[currentStage][3], 1, 0, 0, true, true, false, true);
                            }
                            break;

                        case 3:
                            // bullets is created on first use with five slots and kept for later
                            // stages.
                            if (bullets == null) {
                                bullets = new TextFont[5];
                            }
                            if (isSolidAt(currentStage)) {
                                // The increment at the end of updateStep turns this 9 into 10, so
                                // solid stages skip steps 4 to 9 and get a blank 480 by 800
                                // background instead.
                                keyState = 9;
                                backgroundImage = Image.createImage(480, 800);
                            } else {
                                selectData("/11");
                                if (enemyStats[currentStage][0] != -1) {
                                    TextFont bulletSprite = loadSprite(enemyStats[currentStage][1], 0, 0, 0, false, false, false, true);
                                    if (isTypeFourCurrent()) {
                                        bulletSprite.setFlipXY(0, 0, -1);
                                        bulletSprite.setFlipXY(0, 1, -1);
                                        bulletSprite.setFlipXY(0, 2, -1);
                                    } else {
                                        byte slot2;
                                        byte val2;
                                        slot2 = enemyStats[currentStage][4];
                                        val2 = enemyStats[currentStage][5];
                                        bulletSprite.setFlipXY(slot2, val2, -1);
                                    }
                                    bulletSprite.freeRawData();
                                    bullets[enemyStats[currentStage][0]] = bulletSprite;
                                }
                            }
                            break;

                        case 2:
                            selectData("/5");
                            World.tileData = (int[]) readObject(0);
                            entityTable = (short[]) readObject(1);
                            releaseAll();
                            break;

                        case 1:
                            if (isTypeThreeAt(currentStage)) {
                                loadStringSet("/EN", 10);
                            } else if (isTypeFourCurrent()) {
                                loadStringSet("/EN", 11);
                            } else {
                                // Stage types three and four use string sets 10 and 11; other
                                // stages take the set from eeData.
                                loadStringSet("/EN", 0 + eeData[currentStage]);
                            }
                            break;

                        case 0:
                            unloadLevel();
                            i = 0;
                            // Sprites 0 to 68 are released unless hasSpecialFlag keeps them.
                            for (; i < 69; i++) {
                                if (!hasSpecialFlag(i) && sprites[i] != null) {
                                    sprites[i].release();
                                    sprites[i] = null;
                                }
                            }

                            if (currentStage > 0) {
                                // Clears flag value 2 for every stage after the first.
                                flagBits &= -3;
                            }

                            if (currentStage == 1) {
                                bossActive = true;
                            }
                            collectGarbage();
                            break;
                    }
                }
            } else if (delayFrames == 2) {
                int i;
                switch (keyState) {
                    case 3:
                        selectData("/4");
                        sprites[3] = loadSprite(3, 0, false, false);
                        releaseAll();
                        // Entries 0 and 2 of cursorMemory are reset once sprite 3 is loaded.
                        cursorMemory[0] = 0;
                        cursorMemory[2] = 0;
                        break;

                    case 2:
                        i = 0;

                        for (; i < 69; ++i) {
                            if (!hasSpecialFlag(i)) {
                                if (sprites[i] != null) {
                                    sprites[i].release();
                                }

                                sprites[i] = null;
                            }
                        }

                        collectGarbage();
                        break;

                    case 1:
                        resetScreen();
                        break;

                    case 0:
                        Screen.reset();
                        unloadLevel();
                        break;
                }
            }
        } catch (Exception ignored) {
        }

        // Once keyState reaches pressedKeys the sequence is finished and fadingOut is set; after
        // that keyState no longer changes.
        if (!fadingOut) {
            if (keyState >= pressedKeys) {
                fadingOut = true;
            } else {
                ++keyState;
            }
        }
    }

    /**
     * Releases every bullet sprite, frees layers 0 to 4 and drops the background image.
     */
    private static void resetScreen() {
        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++) {
                if (bullets[i] != null) {
                    bullets[i].release();
                    bullets[i] = null;
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            Sprite.freeLayer(i);
        }
        backgroundImage = null;
        Screen.clear();
    }

    /**
     * Short form: position 0, 0 and keepReverseFlag and useBitFlag false, so the bufferA and
     * bufferC bits apply.
     */
    private static TextFont loadSprite(int id, int mode, boolean reverse, boolean mark) {
        return loadSprite(id, mode, 0, 0, reverse, mark, false, false);
    }

    private static TextFont loadSprite(int id, int mode, int x, int y, boolean reverse, boolean fitMode, boolean keepReverseFlag, boolean useBitFlag) {
        // Locates the bit for id in the bufferA and bufferC bitsets: id 40 is word 1, bit 8.
        int bitIdx = id >> 5;
        int bitShift = id % 32;

        // With the bufferA bit set and useBitFlag false, images are forced on and raw data may be
        // freed, except that ids 9 and 23 get no images when blood is disabled.
        if ((bufferA[bitIdx] & (1 << bitShift)) != 0 && !useBitFlag) {
            if (9 == id || 23 == id) {
                reverse = false;
            }

            if (bloodEnabled) {
                reverse = true;
            } else if (9 == id || 23 == id) {
                reverse = false;
            } else {
                reverse = true;
            }

            fitMode = true;
        }

        TextFont result = new TextFont();
        result.load(readBytes(id), 0);

        // Images are built only when isBitSet(id) is false or useBitFlag is set; otherwise only
        // palette 0 is selected.
        if (!isBitSet(id) || useBitFlag) {
            // A set bufferC bit prepares the cache and forces images on.
            if (((bufferC[bitIdx] & (1 << (id % 32))) != 0) && !useBitFlag) {
                result.prepareCache();
                reverse = true;
            }

            int maxBits = 0;

            // Build the images of every palette whose bit is set in mode
            while (true) {
                // Stops after the highest set bit of mode: mode 3 builds palettes 0 and 1, mode 0
                // builds none.
                if ((mode >> maxBits) == 0) {
                    break;
                }
                if ((((mode >> maxBits) & 1) != 0)  && reverse) {
                    result.buildImages(maxBits, 0, -1, -1);
                }
                maxBits++;
            }

            // Raw data is freed only when images were allowed and fitMode is set.
            if (reverse && fitMode) {
                result.freeRawData();
            }
        } else {
            result.selectPalette(0);
        }

        return result;
    }

}
