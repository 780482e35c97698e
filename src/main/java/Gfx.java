import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that is also a Runnable. Nearly all of its state is static, so every instance shares
 * one set of game, input and drawing fields. Only initialized and elapsedTime2 are per instance.
 */
public final class Gfx extends Canvas implements Runnable {
    public static int frameCounter;
    public static int currentState;
    public static int gameState;
    private static boolean fadeActive;
    private static boolean blinkActive;
    private static int frameDelay;
    private static int frameSkip;
    private static int frameLimit;
    static boolean isPaused;
    static boolean isVisible;
    public static Sprite mainSprite;
    public static Sprite uiSprite;
    public static Sprite fontSprite;
    private static String playerName;
    private static int cx = -1;
    private static int cy = -1;
    private static int lineWidth;
    private static int stroke;
    public static int keyState;
    private static int pressedKeys;
    private static boolean dirty;
    private static boolean fadingOut;
    private static byte[] recordFlags;
    private static int[] keyCodes;
    /**
     * final fixes only the array reference. Its elements, like those of lookupTable, levelLayouts
     * and bitMasks, can still be overwritten.
     */
    public static final byte[] fixedData;
    public static byte[] dataBuffer;
    private static int[] frameIndices;
    private static int[] shopIds;
    private static int[] animIds;
    private static int[] optionButtons;
    private static int[] menuIds;
    private static int[] licenceButtons;
    private static int[] levelIds;
    private static int[] cursorMemory = new int[9];
    public static int[] menuItems = new int[20];
    public static int selectedIndex2;
    public static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    static Dialog activeTransition;
    private static byte[][] frames;
    public static boolean gameOver;
    public static boolean gameRunning;
    public static boolean drawEnabled;
    public static boolean actionEnabled;
    /**
     * Starts at -1, which is no valid array index, so it must be checked before it is used to
     * index.
     */
    private static int currentLevel = -1;
    public static boolean bloodEnabled;
    private static boolean dirty2;
    private static byte[] tileData;
    private static int[] colorBuffer;
    public static int bgmIndex;
    private static int animTimer;
    public static int cursorY2;
    private static byte[] animSteps;
    static Actor core;
    static int currentStage;
    static byte[] keyMap;
    static int pendingTick;
    static int hitCount;
    static int retryCount;
    static int missCount;
    private static byte[] actionTable;
    private static byte[][] enemyStats;
    private static byte[] actionDelays;
    private static byte[] speedTable;
    private static byte[] hpTable;
    private static byte[] damageTable;
    public static final byte[][] levelLayouts;
    private static byte[][] itemTable;
    private static boolean bossActive;
    private static boolean[] actionFlags;
    private static Sprite activeScreen;
    private static Sprite bannerB;
    private static byte[] alphaMask;
    private static int autoFireTimer;
    private static int fireCooldown;
    private static int[] cursorTable;
    private static int imageWidth;
    private static int comboCount;
    static int bonusTime;
    private static Screen[] enemiesA;
    private static Screen[] sprites2;
    static boolean isRunning;
    static boolean pendingRestart;
    private static long startTime;
    private static long lastTime;
    private static long elapsedTime;
    private static long frameTime2;
    private static int comboCount2;
    static int ammoMax;
    private static short[][] animFrames;
    private static short[][] spriteOffsets;
    public static InputHandler activeTask;
    public static boolean fadeEnabled;
    public static boolean hasFocus;
    public static int cursorIndex;
    public static byte[][][] levelMaps;
    public static short[] mapIndex;
    static final byte[] lookupTable;
    private static boolean pendingFlag;
    public static boolean completed;
    public static boolean confirmShown;
    private static short[] gridCells;
    public static int blinkTimer;
    public static int cameraX2;
    public static int bonusTimer;
    public static int bonusX;
    public static int actorCount;
    public static boolean licensed;
    public static boolean endingShown;
    public static int enemyCount;
    private static boolean inputLocked;
    private static int fadeHeight;
    private static int cachedSrcW;
    private static int cachedSrcH;
    private static int cachedDstW;
    private static int cachedDstH;
    private static short[] lineBuffer;
    private static short[] depthBuffer;
    private static int[] keyHeldStates;
    private static int[] bonusTable;
    public static boolean messageActive2;
    private static int fadeMode;
    private static int fadeColor;
    private static int fadeTimer;
    private static int fadeStep;
    private static int fadeMax;
    public static int entityCount;
    private static Image backgroundImage;
    private static Image logo;
    public static int highScore;
    public static boolean messageActive;
    public static boolean fireHeld;
    public static int activeSlot;
    private static int[] colorBuffer2;
    public static boolean boostActive;
    public static int activeLevelIndex;
    private static int animFrame;
    private static int animLength;
    private static int animDelta;
    private static int animValue;
    public static final int[] bitMasks;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    static int viewX;
    static int viewY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    public static int[] cameraBounds;
    public static int[] mapBounds;
    public static int cameraLeft;
    public static int cameraPosY;
    public static int ammo;
    private static int savedCameraX;
    private static int savedCameraY;
    public static int buttonY;
    private static int lives;
    public static int cursorX;
    public static int cursorY;
    public static int cameraSpeed;
    public static int anchorY;
    public static int bannerX;
    public static Screen activeSprite;
    public static Cursor activeScene;
    private static int bufferSize;
    private static int cameraShake;
    private static int clampMinY;
    private static int clampMaxX;
    private static int bottomLimit;
    private static int saveSlot;
    public static int hpBonus;
    public static int dmgBonus;
    public static int[] colorTable;
    private static byte[] packedData;
    private static int exitCode;
    private static boolean isLoading;
    private static Dialog2 dialog2;
    static boolean leftPressed;
    static boolean upPressed;
    static boolean downPressed;
    static boolean firePressed;
    static boolean jumpPressed;
    static boolean bombPressed;
    static boolean pauseRequested;
    private static boolean dirty3;
    private static boolean lockedInput;
    private static boolean resetRequired;
    static boolean isSoundOnFlag;
    private static boolean showTitle;
    static boolean bossDefeated;
    static boolean stageCleared;
    private static int cooldown;
    static int levelStep;
    static int levelTimer;
    static int levelTick;
    private static int randomSeed;
    static int selectedStage;
    private static Sprite focusSprite;
    static Screen savedScreen;
    static int shopStep;
    static int fontHeight;
    private static int[] levelScores;
    private static int comboTimer;
    private static boolean hasTarget;
    private static boolean hasBonus;
    private static int menuCursor;
    public static int flashAlpha;
    public static boolean[] cheatEnabled;
    private static String[] labels;
    private static boolean isBusy;
    static boolean needsRedraw;
    private static boolean isSaving;
    private static int phase;
    private static int loadCount;
    private static short[] entityTable;
    private static int[] backgroundPixels;
    private static int frameTime;
    private static int lastKeyHeld;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC;
    private static int bgFrame;
    public static int cameraZoom;
    private static boolean busy;
    private static boolean isMenuLoaded;
    public static TextFont[] fonts;
    public static TextFont[] smallFonts;
    private static String statusText;
    public static int maxLevel;
    private static short[] charWidths;
    public static boolean showHelp;
    public static boolean showCredits;
    private static int pixelRows;
    private static int colIndex;
    private static long lastTick;
    private static Image backBuffer3;
    private static int bannerY;
    private static int bannerTimeout;
    private static int comboIndex;
    private static int bgmPending;
    private static int nextTickTime;
    private boolean initialized;
    private static int[] rangeTable;
    static String stringCache;
    public static int minScore;
    public static int flashCount;
    private static int jumpHeight;
    private static boolean isTracking;
    private static Image iconCache;
    private static int flashTimer;
    private static int animIndex;
    static boolean introDone;
    static int introStep;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics2 = null;
    public static Graphics backGraphics = null;
    static boolean flagH2;
    static int stepCounter;
    private static long lastFrameTime;
    private static long lastSeed;
    static boolean isDirty2;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static Display display;
    private static boolean hasStarted = false;
    private static MIDlet midlet;
    private static int buildVersion = 66;
    private long elapsedTime2;
    static int cursorPos;
    private static long lastDrawTime;
    private static int frameStep;
    static int animTick;
    private static Gfx instance;
    private static byte[] saveBuffer;
    private static byte[] loadBuffer;
    private static int recordIndex;
    private static Hashtable stringTable;
    private static Hashtable resourceTable;
    private static int maxRecords = 25;
    /**
     * Also a compile-time constant inlined where used. It equals angleScale's starting value but
     * does not follow later changes to angleScale.
     */
    static final int fixedOne = 256;
    private static Random random;
    static int fixedZero;
    static int menuFrame;
    static int cutsceneFrame;
    private static int[] cosTable;
    private static int[] sqrtTable;
    private static int[] angleTable;
    private static int angleScale = 256;
    /**
     * angleScale is not final, so this is computed at class initialization in textual order: 90 *
     * 256 / 360 = 64. If angleScale were declared below these fields, all four angles would come
     * out as 0.
     */
    static final int angle90 = 90 * angleScale / 360;
    /**
     * 180 * 256 / 360 = 128. With angle270 at 192 and TOTAL_TICKS at 256, a full turn equals
     * angleScale.
     */
    static final int angle180 = 180 * angleScale / 360;
    private static int angle270 = 270 * angleScale / 360;
    static final int TOTAL_TICKS = 360 * angleScale / 360;
    static int[][] scratchGrid = new int[2][2];
    private static InputStream dataStream;
    private static String dataName;
    private static int dataIndex;
    private static int dataAvailable;
    private static int[] loadedSizes;
    private static InputStream chunkStream;
    private static int loadMode;
    private static byte[] readBuffer;
    private static int readPos;
    private static int dataOffset;
    static int cursorCount;
    private static byte[][] patternRows;
    private static long lastTimeMs;
    private static int bytesRead = 0;
    private static String encoding;
    private static int[] iconIndices;
    private static byte[][] tileRows;
    private static int[] frameIndexTable;
    private static int[][] stringOffsets;
    private static String[][] stringTables;
    private static RecordStore recordStore;
    private static int imageIndex;
    private static int[] imageKeys;
    private static int[][] gridMap;
    private static Image[] iconImages;
    private static boolean isMusicLoaded = true;
    /**
     * A compile-time constant, so other classes inline its value; changing it only affects classes
     * compiled afterwards.
     */
    static final boolean isReleaseBuild = true;
    private static boolean bufferReady = false;
    static int activeMask = 0;
    static int[][] demoInputs = null;
    static boolean hasLoaded = false;
    static int cellIndex;
    static int columnCount;
    static int destX;
    static int destY;
    static int destWidth;
    static int destHeight;
    static Image backBuffer = null;
    static Graphics backBuffer2 = null;
    static int flagMask = 0;
    static int cutsceneState = 0;
    private static int pauseIndex;
    private static int pauseMax;
    private static int soundQueue;
    private static int mode;
    private static int bufferOffset;
    private static int bufferIndex;
    private static boolean isHudVisible;
    private static boolean isMenuVisible;
    private static boolean draggedPending;

    static {
        char[] cs = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encoding = "UTF-8";
        isVisible = true;
        keyCodes = new int[]{273, 66, 75, 73, 67, 70};
        fixedData = new byte[]{4, 8, 12, 14, 16};
        dataBuffer = new byte[]{7, 11, 15, 19, 23, 27};
        frameIndices = new int[]{244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254};
        shopIds = new int[]{65, 274};
        animIds = new int[]{109, 104, 74, 235, 105, 63, 340};
        optionButtons = new int[]{235, 105, 63};
        menuIds = new int[]{6, 7};
        licenceButtons = new int[]{32, 297, 95, 48, 94, 77};
        levelIds = new int[]{49, 50, 51};
        (new int[1])[0] = 10;
        frames = null;
        bloodEnabled = true;
        dirty2 = false;
        tileData = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1,
                1, 3, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1,
                1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1};
        animTimer = 0;
        animSteps = new byte[]{0, 0, 0, 4, 2, 1, 1, 0, 1, 2, 0};
        core = null;
        currentStage = 0;
        keyMap = null;
        pendingTick = 0;
        hitCount = 0;
        retryCount = 0;
        missCount = 0;
        actionTable = new byte[]{0, 0, 3, 4, 1, 0, 0, 3, 0, 1, 0, 0};
        // Twelve rows of eight bytes, one row per actionTable entry.
        enemyStats = new byte[][]{{3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1},
                {3, 11, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1},
                {3, 9, -1, -1, 0, 0, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1},
                {3, 9, -1, -1, 0, 1, -1, -1}, {3, 10, -1, -1, 0, 0, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1}};
        // Holds -1 at indices 4 and 9, the same indices whose levelLayouts rows are empty. This
        // table and the next three have 11 entries, like levelLayouts, animSteps and frameIndices.
        actionDelays = new byte[]{0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4};
        speedTable = new byte[]{1, 2, 8, 10, 3, 5, 6, 9, 11, 4, 7};
        // Each entry is the speedTable entry at the same index minus one, e.g. 7 against 8 at
        // index 2. speedTable holds 1 to 11 once each, and this table holds 0 to 10 once each.
        hpTable = new byte[]{0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6};
        damageTable = new byte[]{1, 1, 10, 11, 3, 5, 5, 10, 12, 4, 6};
        // Eleven rows. Non-empty rows hold 12 bytes in three groups of four, whose first bytes are
        // 0, 1 and 2. Rows 4 and 9 have length 0, so reading any element there throws
        // ArrayIndexOutOfBoundsException unless the length is checked first.
        levelLayouts = new byte[][]{{0, 0, 0, 0, 1, 1, 3, 10, 2, 2, 6, 20}, {0, 0, 9, 0, 1, 1, 12, 10, 2, 2, 15, 20},
                {0, 0, 45, 0, 1, 1, 51, 10, 2, 2, 48, 20}, {0, 0, 63, 0, 1, 1, 69, 10, 2, 2, 66, 20}, new byte[0],
                {0, 3, 18, 0, 1, 4, 21, 10, 2, 5, 24, 20}, {0, 3, 30, 0, 1, 4, 33, 10, 2, 5, 27, 20},
                {0, 3, 57, 0, 1, 4, 60, 10, 2, 5, 54, 20}, {0, 3, 72, 0, 1, 4, 78, 10, 2, 5, 75, 20}, new byte[0],
                {0, 6, 39, 0, 1, 7, 42, 10, 2, 8, 36, 20}};
        // The third byte equals the row index, 0 to 17. The second byte counts up from 0 within
        // each run of rows sharing a first byte (4, 9, 29, 31).
        itemTable = new byte[][]{{4, 0, 0}, {4, 1, 1}, {4, 2, 2}, {4, 3, 3}, {4, 4, 4}, {4, 5, 5}, {4, 6, 6}, {4, 7, 7},
                {9, 0, 8}, {9, 1, 9}, {9, 2, 10}, {9, 3, 11}, {9, 4, 12}, {9, 5, 13}, {29, 0, 14}, {29, 1, 15},
                {31, 0, 16}, {31, 1, 17}};
        bossActive = false;
        actionFlags = null;
        alphaMask = null;
        autoFireTimer = 0;
        fireCooldown = 0;
        cursorTable = null;
        imageWidth = 0;
        comboCount = 0;
        bonusTime = 0;
        isRunning = false;
        pendingRestart = false;
        startTime = 0L;
        lastTime = 0L;
        elapsedTime = 0L;
        frameTime2 = 0L;
        comboCount2 = 0;
        ammoMax = 0;
        cursorIndex = -1;
        lookupTable = new byte[]{10, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1, 5, 4, 4, 2, 2, 2, 2, 2, 4, 4, 4, 2};
        pendingFlag = false;
        completed = false;
        confirmShown = false;
        gridCells = new short[400];
        blinkTimer = 0;
        cameraX2 = 0;
        bonusTimer = 0;
        bonusX = 0;
        actorCount = 0;
        licensed = false;
        inputLocked = false;
        fadeHeight = 0;
        // The length is the literal 800, not screenWidth, so the array does not grow if
        // screenWidth is reassigned.
        lineBuffer = new short[800];
        // This 480, and the one in each of the next two arrays, matches the starting screenHeight
        // only by literal. Reassigning screenHeight leaves them at 480.
        depthBuffer = new short[480];
        keyHeldStates = new int[480];
        bonusTable = new int[480];
        fadeStep = 0;
        fadeMax = 60;
        entityCount = 0;
        backgroundImage = null;
        logo = null;
        highScore = 0;
        messageActive = false;
        fireHeld = false;
        activeSlot = -1;
        colorBuffer2 = new int[]{286331141, 572662289, 858993442, 1145324595};
        boostActive = false;
        activeLevelIndex = -1;
        animFrame = 0;
        animLength = 0;
        animDelta = 0;
        animValue = 0;
        // Some masks join two bits: 1028 = 1024 | 4, 4112 = 4096 | 16, 16416 = 16384 | 32, 8256 =
        // 8192 | 64, 2304 = 2048 | 256.
        bitMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
        cameraBounds = new int[4];
        mapBounds = new int[4];
        cameraLeft = 0;
        cameraPosY = 0;
        ammo = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        buttonY = 0;
        lives = 0;
        cursorX = 0;
        cursorY = 0;
        activeSprite = null;
        activeScene = null;
        bufferSize = 2048;
        cameraShake = 0;
        clampMinY = 0;
        clampMaxX = 0;
        bottomLimit = 0;
        saveSlot = 0;
        hpBonus = 0;
        dmgBonus = 0;
        packedData = null;
        exitCode = 0;
        isLoading = false;
        dialog2 = null;
        leftPressed = false;
        upPressed = false;
        downPressed = false;
        firePressed = false;
        jumpPressed = false;
        bombPressed = false;
        pauseRequested = false;
        dirty3 = false;
        lockedInput = false;
        resetRequired = false;
        isSoundOnFlag = false;
        showTitle = false;
        bossDefeated = false;
        stageCleared = false;
        cooldown = -1;
        levelStep = 0;
        levelTimer = 0;
        levelTick = 0;
        randomSeed = 0;
        selectedStage = -1;
        savedScreen = null;
        shopStep = 0;
        fontHeight = 15;
        // Every entry is a single bit; 524288 is 1 << 19.
        levelScores = new int[]{524288, 2, 4, 8, 128, 256, 512};
        // Index i is the switch named by labels[i]. Both arrays have 15 entries and must stay the
        // same length.
        cheatEnabled = new boolean[15];
        // Labels of the debug options, one per cheatEnabled entry
        labels = new String[]{"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
                "Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
                "Unlock Levels", "Unlimited coins", "Unlimited Energy"};
        isSaving = false;
        backgroundPixels = new int[38400];
        lastKeyHeld = -1;
        bufferA = null;
        bufferB = null;
        bufferC = null;
        isMenuLoaded = false;
        bannerTimeout = 5000;
        comboIndex = 0;
        bgmPending = -1;
        stringCache = null;
        minScore = 0;
        flashCount = 100;
        jumpHeight = 50;
        isTracking = true;
        animIndex = 0;
        introDone = true;
        introStep = 0;
    }

    /**
     * Stores the new state before any cleanup, so code run from destroy() already sees the new
     * gameState.
     */
    public static void setGameState(int state) {
        gameState = state;
        // Entering state 16 discards every screen of type 17
        if (state == 16) {
            for (int i1 = 0; i1 < Screen.count; i1++) {
                if (Screen.pool[i1].type == 17) {
                    Screen.pool[i1].destroy();
                }
            }
            // Cleared whatever the current screen's type is, so after state 16 no screen is
            // current until one is set again.
            Screen.current = null;
            cutsceneState = 1;
        }
        // Set on every call: after the state-16 sweep, and also when the call repeats the current
        // state.
        fadeActive = true;
    }
}
