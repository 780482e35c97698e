/*
 * Per-level setup and teardown for a canvas game whose state lives in static fields shared across
 * the class. loadFlags builds a 68-entry flag table from fixed indices, the level kind and records
 * in a byte array. resetGame drops the current level's player, units, sprites, images and tables.
 * initLevel needs player set; it places the camera from the player, runs camera and unit updates,
 * then restores the camera and clears counters. loadSpawns creates units from the per-level script
 * rows in actorScripts and sets the player cooldown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static int state;
    public static Sprite hud2;
    private static boolean inMenu;
    private static byte[] stateBytes;
    private static int[] optionsMenuIds;
    private static int[] valueTable;
    public static int[] counters;
    public static int menuSelection;
    public static int levelKind;
    public static int cameraY2;
    private static byte[] levelData;
    static Player player;
    static int gameState;
    static byte[] mapData;
    static int lastTickX;
    static int lastTickY;
    static int loadStage;
    static int actionCounter;
    private static byte[] faction;
    /**
     * Indexed by gameState; loadSpawns reads slots 0 and 2 as indices into sceneActors, with -1
     * meaning none.
     */
    private static byte[][] entryTable;
    /**
     * Indexed by gameState, in rows of four bytes; loadSpawns reads only bytes 0 and 3 of each
     * row.
     */
    public static final byte[][] actorScripts;
    private static boolean cheatEnabled;
    /**
     * Created once by loadFlags and reused; each call rewrites all 68 entries before applying
     * records.
     */
    private static boolean[] flagTable;
    private static Sprite menuLayer;
    private static Sprite currentScene;
    static int frameIndex2;
    private static Unit[] effectList;
    private static Unit[] pendingEffects;
    private static short[][] animFrames;
    private static short[][] textTable;
    public static byte[][][] animIds;
    public static short[] animFrames2;
    private static boolean inputLocked;
    public static boolean resuming;
    public static int rangeStart;
    public static int rangeEnd;
    private static boolean bossAlive;
    public static boolean fadeActive;
    private static Image logoImage;
    private static Image barImage;
    public static int cameraX;
    public static int cameraY;
    public static int baseX;
    private static int savedCameraX;
    private static int savedCameraY;
    private static int speedX;
    public static int speedY;
    public static int cameraTilt;
    public static int frameCnt;
    public static int[] mapSize;
    private static byte[] backgroundData;
    private static int pauseTicks;
    private static boolean disposed;
    public static Unit[] sprites;
    public static int entityCount;
    private static boolean busy;
    public static int tick;
    public static boolean[] debugFlags;
    public static int debugCount;
    public static Actor[] actors;
    public static Actor[] sceneActors;
    static String statusText;
    private static String messageText;

    static boolean isStateFour2() {
        if (gameState == 4)
            return true;
        return false;
    }

    // fills the 68 flags, then marks every index named by a record in data
    private static void loadFlags(byte[] data) {
        int i, j;
        short[] record;

        if (flagTable == null) {
            flagTable = new boolean[68];
        }
        for (i = 0; i < 68; i++) {
            boolean flag;
            // Indices from hasFlag take precedence; the rest fall to the switch, so index 19 is
            // true only when isKindOne(gameState) holds and 41 only when it does not.
            if (hasFlag(i)) {
                flag = true;
            } else {
                switch (i) {
                    case 5: case 11: case 13: case 35: case 38: case 40: case 43:
                    case 66: case 67: flag = true; break;
                    case 19: flag = isKindOne(gameState); break;
                    case 41: flag = !isKindOne(gameState); break;
                    case 42: flag = !isKindOne(gameState); break;
                    case 47: case 64: flag = isStateEight(); break;
                    case 59: flag = isCurrentKindFour(); break;
                    default: flag = false;
                }
            }
            flagTable[i] = flag;
        }
        // A null array returns here, so the 34-to-47/48 copy at the end is skipped too.
        if (data == null)
            return;
        try {
            // Each record is one unsigned length byte followed by that many shorts read with
            // readShort; a length byte of 5 consumes the next 10 bytes.
            for (i = 0; i < data.length;) {
                int recordLength = data[i++] & 0xFF;
                record = new short[recordLength];
                for (j = 0; j < recordLength; j++) {
                    record[j] = readShort(data, i);
                    i += 2;
                }
                // The listed record types set nothing; any other type names its flag in field 4,
                // and a negative value there is ignored.
                switch (record[0]) {
                    case 1: case 7: case 8: case 11:
                    case 93: case 94: case 95: case 96: case 107: continue;
                    default: if (record[4] >= 0) {
                        flagTable[record[4]] = true;
                    }
                }
            }
        } catch (Exception error) {
            // a malformed record ends the scan
        }
        // Running after the try block keeps this copy even when the scan stops early, so flag 34
        // always turns on 47 and 48.
        flagTable[47] |= flagTable[34];
        flagTable[48] |= flagTable[34];
    }

    /**
     * The nine indices listed here are on regardless of level or data.
     */
    private static boolean hasFlag(int i) {
        switch (i) {
            default: return false;

            case 0: case 1: case 3: case 7: case 14: case 15:
            case 27: case 30: case 65: return true;
        }
    }

    // releases everything loaded for the current level
    private static void resetGame() {
        // The player is disposed before the reference is dropped. The sprites array keeps its length
        // and only its slots are cleared.
        unloadResources(0 + gameState + 1);
        if (player != null)
            player.dispose();

        Player.moving = false;
        Player.shooting = false;
        cheatEnabled = false;
        Unit.player = null;
        player = null;
        mapData = null;
        Unit.clearAll();
        effectList = null;
        pendingEffects = null;
        disposed = false;
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
        entityCount = 0;

        animIds = null;
        animFrames2 = null;
        mapSize = null;
        backgroundData = null;
        animFrames = null;
        textTable = null;

        Hud.leftLabel = null;
        Hud.rightLabel = null;
        Hud.pointer = null;
        logoImage = null;
        barImage = null;
        Effects.pool = null;
        Unit.sentries = null;
        Unit.sentryTargets = null;
        Player.timer = 0;
        menuLayer = null;
        currentScene = null;
        // stopSlot(0, true) runs only when pauseTicks is zero.
        if (pauseTicks == 0)
            stopSlot(0, true);
    }

    static void startLevel() {
        initLevel(false);
    }

    /**
     * player must already be set, since the camera start is derived from its position.
     */
    static void initLevel(boolean isBetween) {
        for (int i = 0; i < Unit.killCountMap.length; i++) {
            Unit.killCountMap[i] = 0;
        }
        Unit.score = 0;
        // Bit 1 is set on every level start; bit 4 is tested below to decide whether resetTimers
        // runs.
        debugCount |= 1;
        if (isCurrentKindTwo())
            frameCnt = 0;
        if (!isBetween) {
            cameraTilt = 0;
            baseX = 0;
            if (isStateFour())
                baseX = 1563136;
            else cameraTilt = 0;
        }
        // The camera starts at the player position minus 0xA000 (40960) and 0x7800 (30720). The
        // saved copy lets the updateCamera calls below settle state before the camera is put back.
        cameraX = savedCameraX = player.x - 0xA000;
        cameraY = savedCameraY = player.y - 0x7800;
        // Kind-one levels skip the camera update and instead set frameIndex2 to -768 for state
        // four or 768 otherwise.
        if (!isKindOne(gameState)) {
            updateCamera();
        } else {
            if (isStateFour())
                frameIndex2 = -768;
            else frameIndex2 = 768;
        }
        // Not between levels, a non-kind-one level gets three updateCamera calls in all (here, at
        // the end of this branch, and below), with two Unit.step(0) calls before the second; a
        // kind-one level gets one.
        if (isBetween) {
            updateCamera();
            Unit.player.updateBehavior();
        } else {
            Unit.step(0);
            Unit.step(0);
            updateCamera();
        }
        if (!isKindOne(gameState))
            updateCamera();
        // Restoring the saved values drops any camera movement made by the updates above, so the
        // level opens at the player-derived position.
        cameraX = savedCameraX;
        cameraY = savedCameraY;
        speedY = 0;
        speedX = 0;
        bossAlive = false;
        reset();
        fadeActive = false;
        Unit.linkDependentUnits();
        if ((debugCount & 4) == 0)
            resetTimers();
        Effects.clear();
        // Kind-three levels also restart their tick positions, action counter, game time and stage
        // table.
        if (isKindThree(gameState)) {
            lastTickX = 0;
            actionCounter = 0;
            lastTickY = 0;
            Unit.selectHealerAbove(lastTickX);
            Unit.dormant = false;
            Unit.gameTime = 0;
            loadStage = 0;
            Unit.initStageTable();
        }
        Unit.cursor = null;
        Unit.enabled = false;
        Unit.firing = false;
        Unit.sentries = null;
        Unit.sentryTargets = null;
        inputLocked = false;
        resuming = false;
    }

    static void loadSpawns() {
        // entries of four bytes per level: spawn id at 0, parameter at 3
        for (int i1 = 0; i1 < actorScripts[gameState].length; i1 += 4) {
            byte spawnId;
            // A spawn id of -1 marks an unused row; any other id spawns unit id plus 8000, so id 3
            // gives unit 8003 with record {3, 8003, 0, 0, byte 3 of the row}.
            if ((spawnId = actorScripts[gameState][i1]) != -1)
                Unit.spawn(spawnId + 8000,
                        new short[]{spawnId, (short) (spawnId + 8000), 0, 0, actorScripts[gameState][i1 + 3]});
        }
        // Unit 17 is spawned on every level, with this fixed record.
        Unit.spawn(17, new short[]
                {17, 6021, 0, 0, 14, -1, -1, 0,
                        64, 200, -1, 100, -1, 3});
        // Slot 0 gets the scene actor from entryTable when one is set; for slot 1 the kind-four
        // and menu checks win over entryTable slot 2.
        if (!isKindOne(gameState)) {
            if (entryTable[gameState][0] != -1) {
                Unit.assign(sceneActors[entryTable[gameState][0]], 0);
            }
            if (isCurrentKindFour()) {
                Unit.assign(actors[59], 1);
            } else if (isMenuState()) {
                Unit.assign(actors[62], 1);
            } else if (entryTable[gameState][2] != -1) {
                Unit.assign(sceneActors[entryTable[gameState][2]], 1);
            }
        }
        if (isCurrentKindThree()) {
            Unit.createShield();
        }
        if (isKindOne(gameState)) {
            if (isStateFour())
                Player.cooldown = 1000;
            else Player.cooldown = 2000;
            effectList = null;
            pendingEffects = null;
            Unit.createShield();
        } else Player.cooldown = 250;
        // Integer arithmetic: a 2000 cooldown with Effects.level 2 becomes 2000 - 4000/5 = 1200,
        // and level 5 brings it to 0.
        Player.cooldown -= Player.cooldown * Effects.level / 5;
        // levelKind is copied from the byte stored for this gameState in levelData.
        levelKind = levelData[gameState];
    }
}
