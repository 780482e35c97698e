import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Canvas that is also a Runnable. Nearly all of its state is static, so every instance shares
 * one set of game, input and drawing fields. Only isInitialized and tickStartTime are per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int previousState;
    public static int currentState;
    public static int gameState;
    private static boolean stateChangePending;
    private static boolean stateEnterPending;
    private static int stateTicks;
    private static int stateTime;
    private static int countdownTicks;
    static boolean isPaused;
    static boolean isVisible;
    public static Sprite mainSprite;
    public static Sprite effectPack;
    public static Sprite fontSprite;
    private static String linkUrl;
    private static int leftSoftkey = -1;
    private static int rightSoftkey = -1;
    private static int loadKind;
    private static int loadTarget;
    public static int stateStep;
    private static int loadStepCount;
    private static boolean dirty;
    private static boolean loaded;
    private static byte[] soundFlags;
    private static int[] mainMenuItems;
    /**
     * final fixes only the array reference. Its elements, like those of operandSizes, stageLayers
     * and bitMasks, can still be overwritten.
     */
    public static final byte[] fixedData;
    public static byte[] stagePage;
    private static int[] stageMenuItems;
    private static int[] playMenuItems;
    private static int[] pauseMenuItems;
    private static int[] failMenuItems;
    private static int[] yesNoItems;
    private static int[] optionsMenuItems;
    private static int[] slotMenuItems;
    private static int[] savedSelections = new int[9];
    public static int[] menuItems = new int[20];
    public static int selectedIndex;
    public static int scrollOffset;
    private static int menuItemCount;
    private static int visibleItemCount;
    static TextPanel textPanel;
    private static byte[][] layouts;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean linkOpened;
    public static boolean musicEnabled;
    /**
     * Starts at -1, which is no valid array index, so it must be checked before it is used to
     * index.
     */
    private static int currentMusic = -1;
    public static boolean bloodEnabled;
    private static boolean pausedOnTrackOne;
    private static byte[] soundTable;
    private static int[] soundCooldowns;
    public static int bgmIndex;
    private static int trackTimer;
    public static int cursorY2;
    private static byte[] stageMusic;
    static Actor player;
    static int currentStage;
    static byte[] levelScript;
    static int pendingTick;
    static int hitCount;
    static int retryCount;
    static int missCount;
    private static byte[] stageTypes;
    private static byte[][] stageSheets;
    private static byte[] cellGridEntries;
    private static byte[] levelScriptEntries;
    private static byte[] taskScriptEntries;
    private static byte[] textSets;
    public static final byte[][] stageLayers;
    private static byte[][] paletteSwaps;
    private static boolean bossActive;
    private static boolean[] sheetsInUse;
    private static Sprite mapViewBack;
    private static Sprite mapViewFront;
    private static byte[] alphaMask;
    private static int maskQuarterWidth;
    private static int maskQuarterHeight;
    private static int[] spotPixels;
    private static int spotRegionWidth;
    private static int spotRegionHeight;
    static int runSpeed;
    private static Unit[] groundUnits;
    private static Unit[] backdropUnits;
    static boolean secondPassPending;
    static boolean stageClearPending;
    private static long startTime;
    private static long lastTime;
    private static long elapsedTime;
    private static long taskTime;
    private static int barFrame;
    static int barFrames;
    private static short[][] animFrames;
    private static short[][] spriteOffsets;
    public static Animation sceneTask;
    public static boolean fadeEnabled;
    public static boolean hasFocus;
    public static int queuedTaskId;
    public static byte[][][] taskScripts;
    public static short[] taskScriptIds;
    static final byte[] operandSizes;
    private static boolean revealing;
    public static boolean covering;
    public static boolean sweepDone;
    private static short[] gridCells;
    public static int noticeTimer;
    public static int cameraX2;
    public static int extraTimer;
    public static int extraTimerX;
    public static int extraTimerY;
    public static boolean licensed;
    public static boolean endingShown;
    public static int bufferedTimer;
    private static boolean inputLocked;
    private static int letterboxHeight;
    private static int cachedSrcW;
    private static int cachedSrcH;
    private static int cachedDstW;
    private static int cachedDstH;
    private static short[] zoomSrcCols;
    private static short[] zoomSrcRows;
    private static int[] zoomSrcRowStarts;
    private static int[] zoomDstRowStarts;
    public static boolean colorFadeActive;
    private static int fadeColor;
    private static int fadeTargetColor;
    private static int fadeColorStep;
    private static int fadeStep;
    private static int fadeMax;
    public static int shakeFrames;
    private static Image borderHorizontal;
    private static Image logo;
    public static int grayscaleFrames;
    public static boolean grayscaleActive;
    public static boolean fireHeld;
    public static int brightenStep;
    private static int[] brightenLevels;
    public static boolean boostActive;
    public static int zoomLevel;
    private static int darkenFrame;
    private static int darkenLength;
    private static int darkenDelta;
    private static int darkLevel;
    public static final int[] bitMasks;
    private static int pressedKeys;
    private static int newPresses;
    private static int keysDown;
    static int heldKeys;
    static int heldTicks;
    private static int releasedKeys;
    private static int newReleases;
    private static int lastPressedKeys;
    private static int ticksSincePress;
    public static int[] cameraBounds;
    public static int[] mapBounds;
    public static int cameraX;
    public static int cameraY;
    public static int runDistance;
    private static int targetX;
    private static int targetY;
    public static int cameraMode;
    private static int speedX;
    public static int speedY;
    public static int runStep;
    public static int cameraSpeed;
    public static int anchorY;
    public static int parallaxX;
    public static Unit cameraTargetUnit;
    public static Waypoint cameraTargetPoint;
    private static int cameraMaxStep;
    private static int clampMinX;
    private static int clampMinY;
    private static int clampMaxX;
    private static int bottomLimit;
    private static int shakeTime;
    public static int shakeX;
    public static int shakeY;
    public static int[] gridInfo;
    private static byte[] cellGrid;
    private static int soundWaitTicks;
    private static boolean menuMusicPending;
    private static TouchInput touchInput;
    static boolean dialogActive;
    static boolean debugMode;
    static boolean flagV;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean jumpPressed;
    static boolean bombPressed;
    private static boolean arrowsDirty;
    private static boolean buttonsDirty;
    private static boolean hudDirty;
    static boolean backgroundChanged;
    private static boolean showTitle;
    static boolean highlight;
    static boolean atLevelExit;
    private static int blinkTimer;
    static int backgroundVariant;
    static int markerX;
    static int markerY;
    private static int selectedTab;
    static int dialogTextId;
    private static Sprite speechSprite;
    static Unit speaker;
    static int backgroundMode;
    static int backgroundParam;
    private static int[] debugSequence;
    private static int debugSequenceIndex;
    private static boolean anyCheatOn;
    private static boolean debugMenuOpen;
    private static int debugCursor;
    public static int timeBonus;
    public static boolean[] cheatEnabled;
    private static String[] cheatNames;
    private static boolean redrawForced;
    static boolean capturingFrame;
    private static boolean keepMusic;
    private static int revealPhase;
    private static int revealTick;
    private static short[] entityTable;
    private static int[] thumbnailPixels;
    private static int thumbnailState;
    private static int confirmQuestion;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC;
    private static int bgFrame;
    public static int flagBits;
    private static boolean busy;
    private static boolean loadBackdropPending;
    public static Font[] images;
    public static Font[] levelSheets;
    private static String statusText;
    public static int subScreen;
    private static short[] wrappedLines;
    public static boolean needsRedraw;
    public static boolean skipSoundPrompt;
    private static int fpsFrames;
    private static int fps;
    private static long fpsStartTime;
    private static Image backgroundImage;
    private static int lastKeyTime;
    private static int keyIdleTimeout;
    private static int hintBlinkTicks;
    private static int bgmPending;
    private static int musicRetryTick;
    private boolean isInitialized;
    private static int[] messageParams;
    static String messageText;
    public static int mashLevel;
    public static int mashMax;
    private static int mashStart;
    private static boolean mashRestart;
    private static Image fillImage;
    private static int flashTimer;
    private static int animIndex;
    static boolean swingNoticeShown;
    static int messageTimer;
    public static Graphics graphics = null;
    private static Graphics frameGraphics = null;
    public static Graphics backGraphics = null;
    static boolean isSuspended;
    static int loopState;
    private static long lastTimestamp;
    private static long frameStart;
    static boolean forceRedraw;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static Display display;
    private static boolean hasStarted = false;
    private static MIDlet midlet;
    private static int tickPeriod = 66;
    private long tickStartTime;
    static int frameDelta;
    private static long lastDrawTime;
    private static int totalTime;
    static int animTick;
    private static GameCanvas instance;
    private static byte[] keyFrameCounts;
    private static byte[] keyCounts;
    private static int keyClearTime;
    private static Hashtable keyCodeTable;
    private static Hashtable arrowKeyTable;
    private static int keySlots = 25;
    /**
     * Also a compile-time constant inlined where used. It equals angleScale's starting value but
     * does not follow later changes to angleScale.
     */
    static final int fixedOne = 256;
    private static Random random;
    static int intersectX;
    static int bezierX;
    static int bezierY;
    private static int[] sineTable;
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
     * 180 * 256 / 360 = 128. With angle270 at 192 and angle360 at 256, a full turn equals
     * angleScale.
     */
    static final int angle180 = 180 * angleScale / 360;
    private static int angle270 = 270 * angleScale / 360;
    static final int angle360 = 360 * angleScale / 360;
    static int[][] clipPoints = new int[2][2];
    private static InputStream dataStream;
    private static String dataName;
    private static int dataIndex;
    private static int dataAvailable;
    private static int[] loadedSizes;
    private static InputStream chunkStream;
    private static int loadMode;
    private static byte[] cache;
    private static int readPos;
    private static int streamPos;
    static int cursorCount;
    private static byte[][] patternRows;
    private static long lastTimeMs;
    private static int bytesRead = 0;
    private static String encoding;
    private static int[] stringSlots;
    private static byte[][] stringBytes;
    private static int[] stringCounts;
    private static int[][] stringOffsets;
    private static String[][] stringTables;
    private static RecordStore recordStore;
    private static int solidImageSlot;
    private static int[] solidColors;
    private static int[][] solidPixels;
    private static Image[] solidImages;
    private static boolean useBackBuffer = true;
    /**
     * A compile-time constant, so other classes inline its value; changing it only affects classes
     * compiled afterwards.
     */
    static final boolean isReleaseBuild = true;
    private static boolean bufferReady = false;
    static int activeEffects = 0;
    static int[][] effectParams = null;
    static boolean hasLoaded = false;
    static int cellIndex;
    static int columnCount;
    static int destX;
    static int destY;
    static int destWidth;
    static int destHeight;
    static Image backBuffer = null;
    static Graphics backBufferGraphics = null;
    static int bufferedEffects = 0;
    static int cutsceneState = 0;
    private static int backBufferWidth;
    private static int backBufferHeight;
    private static int effectTime;
    private static int pointerState;
    private static int pointerX;
    private static int pointerY;
    private static boolean pressPending;
    private static boolean releasePending;
    private static boolean draggedPending;
    static final int MAX_STRINGS = 32;
    private static long nextVibrationTime;

    static {
        char[] cs = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        encoding = "UTF-8";
        isVisible = true;
        mainMenuItems = new int[]{273, 66, 75, 73, 67, 70};
        fixedData = new byte[]{4, 8, 12, 14, 16};
        stagePage = new byte[]{7, 11, 15, 19, 23, 27};
        stageMenuItems = new int[]{244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254};
        playMenuItems = new int[]{65, 274};
        pauseMenuItems = new int[]{109, 104, 74, 235, 105, 63, 340};
        failMenuItems = new int[]{235, 105, 63};
        yesNoItems = new int[]{6, 7};
        optionsMenuItems = new int[]{32, 297, 95, 48, 94, 77};
        slotMenuItems = new int[]{49, 50, 51};
        (new int[1])[0] = 10;
        layouts = null;
        bloodEnabled = true;
        pausedOnTrackOne = false;
        soundTable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1,
                1, 3, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1,
                1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1};
        trackTimer = 0;
        stageMusic = new byte[]{0, 0, 0, 4, 2, 1, 1, 0, 1, 2, 0};
        player = null;
        currentStage = 0;
        levelScript = null;
        pendingTick = 0;
        hitCount = 0;
        retryCount = 0;
        missCount = 0;
        stageTypes = new byte[]{0, 0, 3, 4, 1, 0, 0, 3, 0, 1, 0, 0};
        // Twelve rows of eight bytes, one row per stageTypes entry.
        stageSheets = new byte[][]{{3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1},
                {3, 11, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1},
                {3, 9, -1, -1, 0, 0, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1},
                {3, 9, -1, -1, 0, 1, -1, -1}, {3, 10, -1, -1, 0, 0, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1}};
        // Holds -1 at indices 4 and 9, the same indices whose stageLayers rows are empty. This
        // table and the next three have 11 entries, like stageLayers, stageMusic and stageMenuItems.
        cellGridEntries = new byte[]{0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4};
        levelScriptEntries = new byte[]{1, 2, 8, 10, 3, 5, 6, 9, 11, 4, 7};
        // Each entry is the levelScriptEntries entry at the same index minus one, e.g. 7 against 8 at
        // index 2. levelScriptEntries holds 1 to 11 once each, and this table holds 0 to 10 once each.
        taskScriptEntries = new byte[]{0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6};
        textSets = new byte[]{1, 1, 10, 11, 3, 5, 5, 10, 12, 4, 6};
        // Eleven rows. Non-empty rows hold 12 bytes in three groups of four, whose first bytes are
        // 0, 1 and 2. Rows 4 and 9 have length 0, so reading any element there throws
        // ArrayIndexOutOfBoundsException unless the length is checked first.
        stageLayers = new byte[][]{{0, 0, 0, 0, 1, 1, 3, 10, 2, 2, 6, 20}, {0, 0, 9, 0, 1, 1, 12, 10, 2, 2, 15, 20},
                {0, 0, 45, 0, 1, 1, 51, 10, 2, 2, 48, 20}, {0, 0, 63, 0, 1, 1, 69, 10, 2, 2, 66, 20}, new byte[0],
                {0, 3, 18, 0, 1, 4, 21, 10, 2, 5, 24, 20}, {0, 3, 30, 0, 1, 4, 33, 10, 2, 5, 27, 20},
                {0, 3, 57, 0, 1, 4, 60, 10, 2, 5, 54, 20}, {0, 3, 72, 0, 1, 4, 78, 10, 2, 5, 75, 20}, new byte[0],
                {0, 6, 39, 0, 1, 7, 42, 10, 2, 8, 36, 20}};
        // The third byte equals the row index, 0 to 17. The second byte counts up from 0 within
        // each run of rows sharing a first byte (4, 9, 29, 31).
        paletteSwaps = new byte[][]{{4, 0, 0}, {4, 1, 1}, {4, 2, 2}, {4, 3, 3}, {4, 4, 4}, {4, 5, 5}, {4, 6, 6}, {4, 7, 7},
                {9, 0, 8}, {9, 1, 9}, {9, 2, 10}, {9, 3, 11}, {9, 4, 12}, {9, 5, 13}, {29, 0, 14}, {29, 1, 15},
                {31, 0, 16}, {31, 1, 17}};
        bossActive = false;
        sheetsInUse = null;
        alphaMask = null;
        maskQuarterWidth = 0;
        maskQuarterHeight = 0;
        spotPixels = null;
        spotRegionWidth = 0;
        spotRegionHeight = 0;
        runSpeed = 0;
        secondPassPending = false;
        stageClearPending = false;
        startTime = 0L;
        lastTime = 0L;
        elapsedTime = 0L;
        taskTime = 0L;
        barFrame = 0;
        barFrames = 0;
        queuedTaskId = -1;
        operandSizes = new byte[]{10, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1, 5, 4, 4, 2, 2, 2, 2, 2, 4, 4, 4, 2};
        revealing = false;
        covering = false;
        sweepDone = false;
        gridCells = new short[400];
        noticeTimer = 0;
        cameraX2 = 0;
        extraTimer = 0;
        extraTimerX = 0;
        extraTimerY = 0;
        licensed = false;
        inputLocked = false;
        letterboxHeight = 0;
        // The length is the literal 800, not screenWidth, so the array does not grow if
        // screenWidth is reassigned.
        zoomSrcCols = new short[800];
        // This 480, and the one in each of the next two arrays, matches the starting screenHeight
        // only by literal. Reassigning screenHeight leaves them at 480.
        zoomSrcRows = new short[480];
        zoomSrcRowStarts = new int[480];
        zoomDstRowStarts = new int[480];
        fadeStep = 0;
        fadeMax = 60;
        shakeFrames = 0;
        borderHorizontal = null;
        logo = null;
        grayscaleFrames = 0;
        grayscaleActive = false;
        fireHeld = false;
        brightenStep = -1;
        brightenLevels = new int[]{286331141, 572662289, 858993442, 1145324595};
        boostActive = false;
        zoomLevel = -1;
        darkenFrame = -1;
        darkenLength = 0;
        darkenDelta = 0;
        darkLevel = 0;
        // Some masks join two bits: 1028 = 1024 | 4, 4112 = 4096 | 16, 16416 = 16384 | 32, 8256 =
        // 8192 | 64, 2304 = 2048 | 256.
        bitMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
        cameraBounds = new int[4];
        mapBounds = new int[4];
        cameraX = 0;
        cameraY = 0;
        runDistance = 0;
        targetX = 0;
        targetY = 0;
        cameraMode = 0;
        speedX = 0;
        speedY = 0;
        runStep = 0;
        cameraTargetUnit = null;
        cameraTargetPoint = null;
        cameraMaxStep = 2048;
        clampMinX = 0;
        clampMinY = 0;
        clampMaxX = 0;
        bottomLimit = 0;
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
        cellGrid = null;
        soundWaitTicks = 0;
        menuMusicPending = false;
        touchInput = null;
        dialogActive = false;
        debugMode = false;
        flagV = false;
        rightPressed = false;
        firePressed = false;
        jumpPressed = false;
        bombPressed = false;
        arrowsDirty = false;
        buttonsDirty = false;
        hudDirty = false;
        backgroundChanged = false;
        showTitle = false;
        highlight = false;
        atLevelExit = false;
        blinkTimer = -1;
        backgroundVariant = 0;
        markerX = 0;
        markerY = 0;
        selectedTab = 0;
        dialogTextId = -1;
        speaker = null;
        backgroundMode = 0;
        backgroundParam = 15;
        // Every entry is a single bit; 524288 is 1 << 19.
        debugSequence = new int[]{524288, 2, 4, 8, 128, 256, 512};
        // Index i is the switch named by cheatNames[i]. Both arrays have 15 entries and must stay the
        // same length.
        cheatEnabled = new boolean[15];
        // Labels of the debug options, one per cheatEnabled entry
        cheatNames = new String[]{"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
                "Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
                "Unlock Levels", "Unlimited coins", "Unlimited Energy"};
        keepMusic = false;
        thumbnailPixels = new int[38400];
        confirmQuestion = -1;
        bufferA = null;
        bufferB = null;
        bufferC = null;
        loadBackdropPending = false;
        keyIdleTimeout = 5000;
        hintBlinkTicks = 0;
        bgmPending = -1;
        messageText = null;
        mashLevel = 0;
        mashMax = 100;
        mashStart = 50;
        mashRestart = true;
        animIndex = 0;
        swingNoticeShown = true;
        messageTimer = 0;
    }

    /**
     * Stores the new state before any cleanup, so code run from destroy() already sees the new
     * gameState.
     */
    public static void setGameState(int state) {
        gameState = state;
        // Entering state 16 discards every screen of type 17
        if (state == 16) {
            for (int i1 = 0; i1 < Unit.count; i1++) {
                if (Unit.entities[i1].kind == 17) {
                    Unit.entities[i1].destroy();
                }
            }
            // Cleared whatever the current screen's type is, so after state 16 no screen is
            // current until one is set again.
            Unit.current = null;
            cutsceneState = 1;
        }
        // Set on every call: after the state-16 sweep, and also when the call repeats the current
        // state.
        stateChangePending = true;
    }

	/**
	 * Runs one event for the current state. 0 enters the state, 1 updates it, 2 paints it and 3
	 * leaves it; 4 and 5 change busy and the pause stamp. Any exception ends the event silently
	 * through the catch at the bottom.
	 */
	private void dispatchState(int event) {
		// Pending requests are retried at most once every 4 animation ticks, and never while in
		// state 5.
		if (event == 1 && bgmPending != -1 && animTick > musicRetryTick && currentState != 5) {
			musicRetryTick = animTick + 4;
			// The pending request is applied only when returning from state 7 to a state other
			// than 6, 7, 15 or 16.
			if (currentState != 7 && currentState != 6 && previousState == 7 && currentState != 15 && currentState != 16) {
				playMusic(bgmPending, false);
			}

			int soundQueueState;
			// Values 0 and 1 stay pending and are retried. Any other value is dropped once the
			// previous state is 7.
			switch(bgmPending) {
				case 0:
				case 1:
					soundQueueState = 1;
					break;
				default:
					soundQueueState = 0;
			}

			if (soundQueueState == 0 && previousState == 7) {
				bgmPending = -1;
			}
		}

		try {
			switch(currentState) {
				case 0 -> {
					if (event == 0) {
						encoding = "UTF-8";
						// Slots go up to 68; the HUD uses images[68].
						images = new Font[69];
						markSheetsInUse(null);
						soundFlags = new byte[32];
						soundEnabled = false;
						vibrationEnabled = false;
						busy = false;
						String bloodValue;
						// A missing property leaves bloodEnabled as it was; any value other than
						// "1" turns it off.
						if ((bloodValue = midlet.getAppProperty("HAS-BLOOD")) != null) {
							bloodEnabled = bloodValue.equals("1");
						}

						linkUrl = GloftMC4M.instance.getAppProperty("URL-SUPPORT");
						bgFrame = 10;
					}

					if (event == 1) {
						setGameState(1);
					}

					if (event == 2) {
						graphics.setColor(0);
						setClipMirrored(graphics, 0, 0, 800, 480, true);
						fillRectMirrored(graphics, 0, 0, 800, 480, true);
					}

					if (event == 4) {
						busy = false;
					}

					if (event == 5) {
						busy = true;
					}
				}

				case 1 -> {
					int i;
					int word;
					if (event == 0) {
						Font.initCache();
						Font.setEffect(0);
						short[] ids = new short[]{0, 1, 3, 4, 5, 7, 9, 11, 27, 30, 65, 34, 36, 37, 40, 41, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53, 54, 55, 56, 68};
						bufferB = new int[3];

						for(i = 0; i < bufferB.length; ++i) {
							bufferB[i] = 0;
						}

						// each id sets one bit in a three-word mask
						for(i = 0; i < ids.length; ++i) {
							// The high bits pick the word and the low five bits the bit. For
							// example, id 65 sets bit 1 of word 2. Ids must stay below 96 to fit
							// the three words.
							word = ids[i] >> 5;
							int bit = ids[i] % 32;
							bufferB[word] |= 1 << bit;
						}

						// No ids are listed here or in ids3, so bufferA and bufferC stay all zero.
						short[] ids2 = new short[0];
						bufferA = new int[3];

						for(i = 0; i < bufferA.length; ++i) {
							bufferA[i] = 0;
						}

						for(i = 0; i < ids2.length; ++i) {
							word = ids2[i] >> 5;
							int bit = ids2[i] % 32;
							bufferA[word] |= 1 << bit;
						}

						short[] ids3 = new short[0];
						bufferC = new int[3];

						for(i = 0; i < bufferC.length; ++i) {
							bufferC[i] = 0;
						}

						for(i = 0; i < ids3.length; ++i) {
							word = ids3[i] >> 5;
							int bit = ids3[i] % 32;
							bufferC[word] |= 1 << bit;
						}

						selectData("/4");
						images[2] = loadSprite(2, 1, true, true);
						stateStep = 0;
						needsRedraw = true;
					}

					if (event == 1) {
						// Loading is spread across update ticks, one step per tick. Ticks 1 and 2
						// fall to the default branch, and step 6 needs the sprites from steps 3
						// and 4.
						switch(++stateStep) {
							case 3 -> {
								if (bgFrame != 15 && bgFrame != 16) {
									images[0] = loadSprite(0, 1, false, false);
								} else {
									images[0] = loadSprite(1, 1, false, false);
								}
							}

							case 4 -> {
								if (bgFrame != 15 && bgFrame != 16) {
									images[1] = loadSprite(1, 1, false, false);
								} else {
									// Here both slots hold the same sprite, so step 6 sets its
									// palette twice.
									images[1] = images[0];
								}
							}

							case 5 -> {
								loadSprite(15);
								releaseAll();
								activeEffects = 0;
								effectTime = 0;
								backBufferWidth = screenWidth;
								backBufferHeight = screenHeight;
								effectParams = new int[18][];
								effectParams[0] = new int[5];
								setEffectDefaults(0);
								effectParams[1] = new int[6];
								setEffectDefaults(1);
								effectParams[13] = new int[5];
								setEffectDefaults(13);
								effectParams[16] = new int[3];
								setEffectDefaults(16);
								effectParams[6] = new int[1];
								setEffectDefaults(6);
								// The back buffer is created only on this branch, with width and
								// height swapped: 480 × 800 for the default screen.
								if (useBackBuffer) {
									int swap = backBufferWidth;
									backBufferWidth = backBufferHeight;
									backBufferHeight = swap;
									backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
									backBufferGraphics = backBuffer.getGraphics();
								}

								bufferedEffects = 0;
								bufferReady = true;
								selectData("/6");
								initLayoutCache();
								loadLayout(0);
								releaseAll();
							}

							case 6 -> {
								selectResource("/2");
								short[] palette = (short[])loadObject(0);
								releaseAll();
								images[1].setPaletteData(palette);
								images[0].setPaletteData(palette);
							}

							case 7 -> {
								selectResource("/4");
								images[3] = loadSprite(3, 0, false, false);
								releaseAll();
							}

							default -> {
								if (stateTime > 3000) {
									needsRedraw = true;
								}
							}
						}

						// Loading ends only after step 7 and once stateTime exceeds 3000. Until then
						// this state keeps ticking.
						if (stateStep > 7 && stateTime > 3000) {
							loadKind = 0;
							setGameState(3);
						}
					}

					// The splash is drawn again only when needsRedraw or forceRedraw is set;
					// painting clears needsRedraw.
					if (event == 2 && (needsRedraw || forceRedraw)) {
						// 0xFF000000 is opaque black; the splash is centred at half the screen
						// size.
						graphics.setColor(-16777216);
						i = screenWidth;
						int height = screenHeight;
						fillRectMirrored(graphics, 0, 0, i, height, true);
						images[2].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
						needsRedraw = false;
					}

					// The splash sprite is unloaded and its slot cleared on leaving.
					if (event == 3) {
						releaseAll();
						stateStep = 0;
						Unit.graphics = graphics;
						images[2].release();
						images[2] = null;
					}
				}

				case 2 -> updateSoundPrompt(event);

				case 3 -> {
					int index;
					Unit entity;
					if (event == 0) {
						setSoftkeys(-1, -1);
						loaded = false;
						dirty = true;
						stateStep = 0;
						// loadKind picks the number of ticks for the reveal. A value of 3, as
						// set on leaving this state, keeps the previous count.
						switch(loadKind) {
							case 0 -> loadStepCount = 65;
							case 1 -> loadStepCount = 88;
							case 2 -> loadStepCount = 4;
							default -> {
							}
						}

						if (Audio.isPlaying(0) && soundWaitTicks == 0) {
							int track = Audio.currentTrack();
							if (isSoundOn()) {
								if (track <= 6 && isForwardScroll()) {
									stopMusic();
								}
							}
						}

						Unit.setRenderMode(1);
						loadScript(layouts[0], 1);
						// The scene is rendered once into the back buffer while Unit is frozen.
						// Event 2 then redraws the entities there, clears graphics and blits
						// backBuffer.
						graphics = backBufferGraphics;
						Unit.frozen = true;
						if (loadTarget != 10 && loadKind != 2) {
							if (loadKind == 0) {
								// Mode 0 keeps only entities drawn with images[15], then draws
								// images[3] and covers the screen with 0x7F000000, a half-alpha
								// black.
								for(index = 0; index < Unit.count; ++index) {
									if ((entity = Unit.entities[index]).sprite != images[15]) {
										entity.deactivate();
									}
								}

								images[3].drawAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
								createSolidImage(2130706432);
								drawTiledRegion(graphics, 0, 0, 800, 480);
								// Restore opaque black (0xFF000000) so later fills are not
								// translucent.
								createSolidImage(-16777216);
							}
						} else {
							for(index = 0; index < Unit.count; ++index) {
								if ((entity = Unit.entities[index]).layer == 1) {
									if (loadKind == 2) {
										entity.deactivate();
									} else {
										// Outside mode 2, layer-1 entities get params[11] offset
										// by the stage, or by randomRange(0, 11) for 370.
										switch(entity.params[11]) {
											case 244:
											case 359:
												entity.params[11] += currentStage;
												break;
											case 370:
												entity.params[11] += randomRange(0, 11);
										}
									}
								}
							}

							needsRedraw = true;
						}

						Unit.sortByDepth();
						Unit.draw(false);
						// Clearing graphics and calling setGraphics(null) ends drawing into
						// the back buffer.
						graphics = null;
						setGraphics(null);
					}

					if (event == 3) {
						Unit.frozen = false;
						Unit.setRenderMode(2);
						// Setting loadKind to 3 makes the next entry keep loadStepCount
						// unchanged.
						loadKind = 3;
					}

					if (event == 1) {
						// With target state 10, the confirm keys (mask 16416) act only after
						// loaded. With sound on the call waits 500 ms and sets soundWaitTicks 3.
						if (loadTarget == 10) {
							if (isKeyHeld(16416) && loaded) {
								clearFade();
								playSound(22);
								if (soundEnabled) {
									try {
										Thread.sleep(500L);
									} catch (Exception ignored) {
									}
								}

								if (soundEnabled) {
									soundWaitTicks = 3;
								}

								setGameState(loadTarget);
								loadTarget = -1;
								// Mark the current slot in setting 4 before saving. For example,
								// slot 2 ORs in 4.
								Settings.setValue(4, Settings.getValue(4) | 1 << Settings.currentSlot);
								Settings.save(true);
							}
						}

						updateStep();
						// For any other target, leave once dirty and loaded are both set; -1
						// means no target is pending.
						if (dirty && loaded) {
							if (loadTarget != 10) {
								setGameState(loadTarget);
								loadTarget = -1;
							}

							dirty = false;
						}
					}

					if (event == 2) {
						graphics = backBufferGraphics;
						Unit.draw(false);
						graphics = null;
						setGraphics(null);
						needsRedraw = false;
						graphics.drawImage(backBuffer, 0, 0, 0);

						for(index = 0; index < Unit.count; ++index) {
							Unit layerEntity;
							if ((layerEntity = Unit.entities[index]).hasFlag(64)) {
								if (!loaded && layerEntity.sprite == images[15] && layerEntity.kind == 2) {
									int revealWidth;
									// The reveal width grows with stateStep and is clamped to the
									// screen. For example, loadStepCount 88 and stateStep 44 give 400
									// px; at 88 or more it stays at 800.
									if ((revealWidth = 800 * stateStep / loadStepCount) > 800) {
										revealWidth = 800;
									}

									setClipMirrored(graphics, 0, 0, revealWidth, 480, true);
									layerEntity.draw();
									setClipMirrored(graphics, 0, 0, 800, 480, true);
								} else {
									layerEntity.draw();
									needsRedraw = true;
								}
							}
						}

						if (loadTarget == 10 && loaded) {
							// Only the 33-pixel strip starting at y 437 is redrawn with palette 1,
							// then the full clip is restored.
							setClipMirrored(graphics, 0, 437, 800, 33, true);
							images[3].setCurrentPalette(1);
							images[3].drawAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
							setClipMirrored(graphics, 0, 0, 800, 480, true);
						}

						if (loadTarget == 10 && loaded) {
							showTimedMessage(0, 3);
						}

						if (loadBackdropPending) {
							images[3].drawAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
							loadBackdropPending = false;
						}
					}
				}

				case 4 -> {
					if (event == 0) {
						int moduleCount = images[3].moduleCount;

						// Every module of images[3] and module 0 of images 0 and 1 are remapped
						// before the script loads.
						for(int i = 0; i < moduleCount; ++i) {
							images[3].buildModule(i, 0, -1, -1);
						}

						images[0].buildModule(0, 0, -1, -1);
						images[1].buildModule(0, 0, -1, -1);
						setSoftkeys(-1, -1);
						loadScript(layouts[2], 1);
						playMusic(0, false);
					}

					if (event == 1) {
						// Confirm moves on to state 5 only once stateTicks is above 1.
						if (isKeyHeld(16416) && stateTicks > 1) {
							playSound(22);
							setGameState(5);
						}

						Unit.update(1);
						needsRedraw = true;
					}

					if (event == 2) {
						Unit.render(1);
					}

					if (event == 3) {
						Unit.setRenderMode(1);
						// The script is dropped on leaving, so this state's event 0 cannot run a
						// second time without it being set again.
						layouts[2] = null;
					}
				}

				case 5 -> handleMainMenuState(event);

				case 6 -> handleOptionsState(event);

				case 7 -> {
					handlePauseMenuState(event);
				}

				case 10 -> {
					int index;
					if (event == 0) {
						busy = false;
						stopAllSounds();
						// A nonzero elapsedTime is the moment a pause began (stamped by events 3
						// and 4). Adding the gap to lastTime keeps that pause out of elapsedMs, and
						// zeroing it stops the gap being counted twice.
						if (elapsedTime != 0L) {
							lastTime += System.currentTimeMillis() - elapsedTime;
							elapsedTime = 0L;
						}

						setSoftkeys(-1, -1);

						for(index = 0; index < 5; ++index) {
							Audio.stop(index);
						}

						if (isScrollStage()) {
							images[17].drawAnimFrame(backgroundImage.getGraphics(), 0, 0, 400, 240, 0, 0, 0);
						}

						if (!revealing && isScrollStage()) {
							beginTransition();
						}

						trackTimer = 15;
						if ((previousState == 3 || previousState == 23 && confirmQuestion == 106)
							&& (sceneTask == null && textPanel == null || !isDemoMode())) {
							int track = -1;
							switch(bgmIndex) {
								case 2 -> track = randomRange(2, 6);
								default -> {
								}
							}

							if (!isEscortStage() || Unit.activeCount == 0 || cameraX2 >= 5000) {
								if (track != -1) {
									isSoundOn();
									// trackTimer was just set to 15, so this first increment
									// reaches 16 and the chosen track is always played. Only
									// bgmIndex 2 picks one, from randomRange(2, 6).
									if (++trackTimer >= 5) {
										trackTimer = 0;
										playMusic(track, false);
									}
								}
							}
						}

						clearKeys();
						loadKind = 3;
						// Coming back from state 7 keeps the play timers. pausedOnTrackOne, set when
						// track 1 was playing at pause, plays track 1 again on return.
						if (previousState != 7) {
							resetTimers();
						}

						if (pausedOnTrackOne && previousState == 7) {
							pausedOnTrackOne = false;
							playMusic(1, true);
						}
					}

					if (event == 1) {
						// Play time is wall time minus paused time (lastTime) and time spent in
						// scripted tasks (taskTime). For example, 100000 ms since start, 5000 ms
						// paused and 3000 ms in tasks gives 92000.
						Settings.elapsedMs = (int)(System.currentTimeMillis() - startTime - lastTime - taskTime);
						if (Unit.countdown > 0 && --Unit.countdown <= 0) {
							if (cameraMode == 5) {
								setCameraMode(0);
							}

							Unit.onCountdownEnd();
						}

						update: {
							// Cheat 7 is one-shot and leads to state 16 below. Cheat 8 switches to
							// state 15 every tick and skips the rest of the update, but the screen
							// selection below still runs.
							if (cheatEnabled[7]) {
								stageClearPending = true;
								cheatEnabled[7] = false;
							} else if (cheatEnabled[8]) {
								setGameState(15);
								break update;
							}

							if (stageClearPending) {
								stageClearPending = false;
								setGameState(16);
							} else if (isScrollStage() && revealing && !sweepDone) {
								updateCamera();
							} else {
								if (textPanel != null) {
									textPanel.update();
									// A skip needs the skip key or isQuickPlay(), a started task,
									// and either a skippable task or a finished transition.
									if ((isKeyPressed(65536) || isQuickPlay()) && sceneTask != null
										&& (sceneTask.skippable || !textPanel.isExpired()) && sceneTask.started) {
										if (isKeyPressed(65536)) {
											playSound(22);
										}

										sceneTask.skip();
										sceneTask.skipRequested = true;
										textPanel.clear();
										textPanel = null;
									}

									// A transition that stopped by itself is dropped here.
									if (textPanel != null && !textPanel.ready) {
										textPanel = null;
									}
								}

								fadeEnabled = false;
								if (sceneTask != null) {
									backgroundChanged = true;
									if (!isDemoMode()) {
										trackTimer = 0;
									}

									if (sceneTask.isRunning()) {
										sceneTask.update(frameDelta);
										taskTime += frameDelta;
										// The task update can clear sceneTask, so check again
										// before using it.
										if (sceneTask == null) {
											break update;
										}

										if (sceneTask.isFinished()) {
											sceneTask = null;
										} else if (sceneTask.skipRequested) {
											// soundEnabled is held false while the skipped task is
											// fast-forwarded, then restored.
											boolean savedSoundEnabled = soundEnabled;
											soundEnabled = false;
											// On stage 0 a task with script id 1 is not run out;
											// resetScreenEffects is called with queuedTaskId 2848 instead.
											if (currentStage == 0 && taskScriptIds[sceneTask.scriptId] == 1) {
												queuedTaskId = 2848;
												resetScreenEffects();
											} else {
												while(!sceneTask.isFinished()) {
													sceneTask.update(frameDelta);
												}
											}

											soundEnabled = savedSoundEnabled;
											sceneTask = null;
											activeEffects = 0;
											stopShake();
										} else {
											fadeEnabled = true;
											backgroundChanged = true;
										}

										// The task queued in queuedTaskId starts once no task remains;
										// -1 means nothing is queued.
										if (sceneTask == null && queuedTaskId != -1) {
											startSceneTaskById(queuedTaskId);
											queuedTaskId = -1;
										}
									}
								}

								updateCamera();
								// cameraX2 counts down by frameDelta only when licensed. Crossing
								// below zero sets endingShown and clamps it to 0.
								if (cameraX2 > 0 && licensed && (cameraX2 -= frameDelta) < 0) {
									endingShown = true;
									cameraX2 = 0;
									if (licensed && Actor.notifyEnabled) {
										player.setAction(3);
									}
								}

								if ((noticeTimer -= frameDelta) < 0) {
									noticeTimer = 0;
								}

								Unit.prepareUpdate();
								Unit.update(0);
								if (isScrollStage()) {
									int pass;
									Unit swap;
									if (groundUnits != null) {
										// partial sort of the pairs by distance from the view centre
										for(pass = 0; pass < 3; ++pass) {
											for(index = 0; index < groundUnits.length - 2 - pass; index += 2) {
												// 102400 is 400 << 8 and 204800 is 800 << 8. These
												// are the same offsets used for the respawn edges
												// below.
												if (Math.abs(groundUnits[index].posX - (cameraX + 102400))
													> Math.abs(groundUnits[index + 2].posX - (cameraX + 102400))) {
													swap = groundUnits[index];
													groundUnits[index] = groundUnits[index + 2];
													groundUnits[index + 2] = swap;
													swap = groundUnits[index + 1];
													groundUnits[index + 1] = groundUnits[index + 3];
													groundUnits[index + 3] = swap;
												}
											}
										}

										if (isStageFour()) {
											for(index = 0; index < groundUnits.length; index += 2) {
												// On stage four, pairs that sink past the ground
												// margin respawn at fixed x with a new animation.
												// Even entries move right and odd entries move left.
												if (groundUnits[index].posY > Config.groundLine + cameraY + (groundUnits[index].kind == 1 ? 13312 : 11008)) {
													groundUnits[index].posX = 31744;
													groundUnits[index].posY = cameraY + Config.groundLine;
													groundUnits[index].playAnimation(randomRange(1, 3), -1);
												}

												if (groundUnits[index].posX >= cameraX) {
													groundUnits[index].velX = 64;
													groundUnits[index].velY = 32;
												} else {
													groundUnits[index].velX = 64;
													groundUnits[index].velY = 0;
												}

												groundUnits[index].move();
												if (groundUnits[index + 1].posY > Config.groundLine + cameraY + (groundUnits[index + 1].kind == 1 ? 13312 : 11008)) {
													groundUnits[index + 1].posX = 173056;
													groundUnits[index + 1].posY = cameraY + Config.groundLine;
													groundUnits[index + 1].playAnimation(randomRange(1, 3), -1);
												}

												if (groundUnits[index + 1].posX <= cameraX + 204800) {
													groundUnits[index + 1].velX = -64;
													groundUnits[index + 1].velY = 32;
												} else {
													groundUnits[index + 1].velX = -64;
													groundUnits[index + 1].velY = 0;
												}

												groundUnits[index + 1].move();
											}
										} else {
											for(index = 0; index < groundUnits.length; index += 2) {
												// Elsewhere, entries that leave the view by more
												// than their margin respawn near the centre below
												// the ground, offset by a quarter of the margin, and
												// rise until they reach the ground line.
												if (groundUnits[index].posX < cameraX - (groundUnits[index].kind == 1 ? 46080 : 40960)) {
													groundUnits[index].posX = cameraX + 102400 - ((groundUnits[index].kind == 1 ? 46080 : 40960) >> 2);
													groundUnits[index].posY = cameraY + Config.groundLine + (groundUnits[index].kind == 1 ? 13312 : 11008);
													groundUnits[index].playAnimation(randomRange(1, 3), -1);
												}

												if (groundUnits[index].posY > cameraY + Config.groundLine) {
													groundUnits[index].velX = -64;
													groundUnits[index].velY = -32;
												} else {
													groundUnits[index].velX = -64;
													groundUnits[index].velY = 0;
												}

												groundUnits[index].move();
												if (groundUnits[index + 1].posX > cameraX + 204800 + (groundUnits[index + 1].kind == 1 ? 46080 : 40960)) {
													groundUnits[index + 1].posX = cameraX + 102400 + ((groundUnits[index + 1].kind == 1 ? 46080 : 40960) >> 2);
													groundUnits[index + 1].posY = cameraY + Config.groundLine + (groundUnits[index + 1].kind == 1 ? 13312 : 11008);
													groundUnits[index + 1].playAnimation(randomRange(1, 3), -1);
												}

												if (groundUnits[index + 1].posY > cameraY + Config.groundLine) {
													groundUnits[index + 1].velX = 64;
													groundUnits[index + 1].velY = -32;
												} else {
													groundUnits[index + 1].velX = 64;
													groundUnits[index + 1].velY = 0;
												}

												groundUnits[index + 1].move();
											}
										}
									}

									if (backdropUnits != null) {
										for(pass = 0; pass < 3; ++pass) {
											for(index = 0; index < backdropUnits.length - 2 - pass; index += 2) {
												if (Math.abs(backdropUnits[index].posX - (cameraX + 102400))
													> Math.abs(backdropUnits[index + 2].posX - (cameraX + 102400))) {
													swap = backdropUnits[index];
													backdropUnits[index] = backdropUnits[index + 2];
													backdropUnits[index + 2] = swap;
													swap = backdropUnits[index + 1];
													backdropUnits[index + 1] = backdropUnits[index + 3];
													backdropUnits[index + 3] = swap;
												}
											}
										}

										if (isStageFour()) {
											for(index = 0; index < backdropUnits.length; index += 2) {
												// This is the same recycling for backdropUnits. Kind 0
												// uses the larger margin (16896), others 5632.
												if (backdropUnits[index].posY > Config.groundLine + cameraY + (backdropUnits[index].kind == 0 ? 16896 : 5632)) {
													backdropUnits[index].posX = cameraX + 102400 - 51200;
													backdropUnits[index].posY = cameraY;
													backdropUnits[index].playAnimation(randomRange(0, 2), -1);
												}

												backdropUnits[index].velX = 4;
												backdropUnits[index].velY = 16;
												backdropUnits[index].move();
												if (backdropUnits[index + 1].posY > Config.groundLine + cameraY + (backdropUnits[index + 1].kind == 0 ? 16896 : 5632)) {
													backdropUnits[index + 1].posX = cameraX + 102400 + 51200;
													backdropUnits[index + 1].posY = cameraY;
													backdropUnits[index + 1].playAnimation(randomRange(0, 2), -1);
												}

												backdropUnits[index + 1].velX = -4;
												backdropUnits[index + 1].velY = 16;
												backdropUnits[index + 1].move();
											}
										} else {
											for(index = 0; index < backdropUnits.length; index += 2) {
												if (backdropUnits[index].posY < cameraY - (backdropUnits[index].kind == 0 ? 16896 : 5632)) {
													backdropUnits[index].posX = cameraX + 102400 - 25600;
													backdropUnits[index].posY = cameraY + Config.groundLine + (backdropUnits[index].kind == 0 ? 16896 : 5632);
													backdropUnits[index].playAnimation(randomRange(0, 2), -1);
												}

												backdropUnits[index].velX = -4;
												backdropUnits[index].velY = -16;
												backdropUnits[index].move();
												if (backdropUnits[index + 1].posY < cameraY - (backdropUnits[index + 1].kind == 0 ? 16896 : 5632)) {
													backdropUnits[index + 1].posX = cameraX + 102400 + 25600;
													backdropUnits[index + 1].posY = cameraY + Config.groundLine + (backdropUnits[index + 1].kind == 0 ? 16896 : 5632);
													backdropUnits[index + 1].playAnimation(randomRange(0, 2), -1);
												}

												backdropUnits[index + 1].velX = 4;
												backdropUnits[index + 1].velY = -16;
												backdropUnits[index + 1].move();
											}
										}
									}
								}

								Unit.updateEffects();
								if (isScrollStage()) {
									Unit.updateBackground();
								}

								// secondPassPending requests a second camera and entity pass in the same
								// tick, and is cleared first so it runs once.
								if (secondPassPending) {
									secondPassPending = false;
									updateCamera();
									Unit.prepareUpdate();
									Unit.update(0);
								}

								Unit.runTriggers();
								if (grayscaleActive) {
									cutsceneState = 1;
									tick(frameDelta);
								} else if (boostActive && Unit.boostTarget >= 0) {
									Unit.applyBoost();
								}
							}
						}

						// Screen priority: active transition, player state 69, player state 70, a
						// one-shot bomb press, then the normal screen unless the pause screen 8 is
						// showing.
						if (textPanel != null && textPanel.isExpired()) {
							setBackgroundMode(6);
						} else if (player.state == 69) {
							setBackgroundMode(9);
						} else if (player.state == 70) {
							setBackgroundMode(10);
						} else if (bombPressed) {
							setBackgroundMode(7);
							bombPressed = false;
						} else if (backgroundMode != 8) {
							boolean showDialog = sceneTask != null && fadeEnabled && currentState == 10 && sceneTask.started
								&& Unit.pendingDialog != null && !isQuickPlay();
							if (showDialog) {
								setBackgroundMode(5);
							} else {
								if (Unit.player.isFlipped()) {
									// The paired screen is 15 or 16 depending on which way the
									// player faces.
									setBackground(stageTypes[currentStage], 15);
								} else {
									setBackground(stageTypes[currentStage], 16);
								}

								if (player.state == 64 && currentStage == 10) {
									setBackgroundMode(11);
								} else {
									setBackgroundMode(stageTypes[currentStage]);
								}
							}
						}

						if (isKeyPressed(1) && Unit.focused != null && Unit.focused.isInteractive() && Unit.focused.state != 4
							&& (Unit.focused.bubble == null || !Unit.focused.bubble.ready) && textPanel == null
							&& Unit.focused.talkable) {
							if (Unit.focused.talkable) {
								if (!Unit.focused.talking && Unit.focused.partner == null) {
									if (Unit.focused.bubble != null) {
										Unit.focused.bubble.clear();
										Unit.focused.bubble = null;
									}

									Unit.focused.talking = true;
									Unit.focused.partner = null;
									Unit.focused.state = 0;
									Unit.focused.highlighted = false;
								}
							} else if (Unit.focused.bubble == null && !Unit.focused.talking) {
								Unit.focused.highlighted = !Unit.focused.highlighted;
								Unit.focused.hint = null;
							}
						}

						// The pause key, or forceRedraw while not busy, enters state 7. busy is
						// set so forceRedraw does not trigger it again.
						if (isKeyPressed(32768) || forceRedraw && !busy) {
							if (isKeyPressed(32768)) {
								if (musicEnabled && isSoundOn()) {
									if (Audio.currentTrack() == 1) {
										pausedOnTrackOne = true;
									} else {
										pausedOnTrackOne = false;
									}
								}

								stopMusic();
								playSound(22);
								if (soundEnabled) {
									// With sound on, pausing sets soundWaitTicks 5.
									soundWaitTicks = 5;
								}
							}

							busy = true;
							savedSelections[2] = 0;
							setGameState(7);
						}
					}

					if (event == 2) {
						drawFrame();
						switch(backgroundMode) {
							case 0, 3, 4 -> {
								if ((!dialogActive || Actor.panelOpen) && player.isAlive()) {
									if (!showTitle && !atLevelExit && Unit.player.stats[27] == 0) {
										drawOptionButton();
									}

									if ((player.stats[54] > 0 || Unit.player.stats[55] > 0 || player.weapon.isCharged())
										&& player.state != 1 && player.state != 60 && Unit.player.stats[27] == 0
										&& (dialogTextId == 5 || speaker == null || Actor.mode != 6 || !isTargetValid())
										&& (Actor.mode != 6 || Unit.findNearby(player, -1, true, true) != null
										|| speaker != null)) {
										if (rightPressed || swingNoticeShown || debugMode || highlight) {
											images[68].drawAnimFrame(graphics, getHudAnim(1), animTick % images[68].getFrameCount(getHudAnim(1)),
												getHudX(1), getHudY(1), 0, 0, 0);
										}

										if (!rightPressed && !swingNoticeShown && !debugMode && !highlight) {
											images[68].drawFrame(graphics, getHudFrame(1, touchInput.isPressed(5) ? 1 : 0),
												getHudX(1), getHudY(1), 0, 0, 0);
										}

										if (speaker != null) {
											switch(speaker.params[6]) {
												case 239 -> images[68].drawFrame(graphics, 12, getHudX(3),
													getHudY(3), 0, 0, 0);
												case 240 -> images[68].drawFrame(graphics, getHudFrame(3, 0),
													getHudX(3), getHudY(3), 0, 0, 0);
												case 241 -> images[68].drawFrame(graphics, 38,
													getHudX(3), getHudY(3), 0, 0, 0);
												default -> {
													drawActionButton();
												}
											}
										} else {
											drawActionButton();
										}

										// These one-frame flags are cleared after the button is
										// drawn.
										rightPressed = false;
										debugMode = false;
										firePressed = false;
									}

									if (player.state != 60 && player.state != 46 && player.state != 64
										&& Unit.player.stats[27] == 0 && Actor.mode != 6) {
										if (Unit.player.isFlipped() && player.state != 1) {
											if (flagV) {
												// The frame alternates with the parity of frameDelta.
												images[68].drawAnimFrame(graphics, getHudAnim(5), frameDelta % 2 == 0 ? 0 : 1, Unit.rects[5][2], Unit.rects[5][3], 0, 0, 0);
												flagV = false;
											} else if (touchInput.isPressed(15)) {
												images[68].drawFrame(graphics, getHudFrame(5, 1), Unit.rects[5][2], Unit.rects[5][3], 0, 0, 0);
											} else {
												images[68].drawFrame(graphics, getHudFrame(5, 0), Unit.rects[5][2], Unit.rects[5][3], 0, 0, 0);
											}
										} else if (player.state != 1) {
											if (flagV) {
												images[68].drawAnimFrame(graphics, getHudAnim(6), animTick % images[68].getFrameCount(getHudAnim(6)), Unit.rects[6][2], Unit.rects[6][3], 0, 0, 0);
												flagV = false;
											} else if (touchInput.isPressed(16)) {
												images[68].drawFrame(graphics, getHudFrame(6, 1), Unit.rects[6][2], Unit.rects[6][3], 0, 0, 0);
											} else {
												images[68].drawFrame(graphics, getHudFrame(6, 0), Unit.rects[6][2], Unit.rects[6][3], 0, 0, 0);
											}
										}
									}

									if (currentStage == 8 && player.state == 68) {
										drawOptionButton();
									}
								}

								if (showTitle) {
									speechSprite.update(frameDelta);
									speechSprite.posX = Unit.rects[0][2];
									speechSprite.posY = Unit.rects[0][3];
									speechSprite.draw();
								}

								if (dialogActive) {
									drawTabs();
								} else if (player.isAlive() && player.stats[42] != 0 && !Actor.panelOpen
									&& player.state != 1 && player.state != 60 && player.state != 46
									&& player.state != 64 && Unit.player.stats[27] == 0 && !player.isBusy()
									&& Actor.mode != 6) {
									drawSideButtons();
								}

								if (Actor.panelOpen) {
									drawMarker();
								}

								if (atLevelExit && player.state != 72) {
									drawCursorButton();
								}

								if (jumpPressed) {
									drawIdleHint();
								}
							}

							case 1, 2 -> {
								if (player != null && player.isAlive()) {
									if (isStageFour()) {
										switch(player.state) {
											case 0 -> {
											}
											case 1 -> {
											}
											case 5 -> {
											}
											default -> {
												drawOptionButton();
												drawCommandButton();
											}
										}
									} else {
										switch(player.state) {
											case 0, 15, 16 -> {
											}
											case 1 -> {
												// Addition binds tighter than a shift, so the y
												// position is (height + offsetY) >> 1. For example,
												// 40 and 20 give 30.
												images[68].drawAnimFrame(graphics, 12, animTick % images[68].getFrameCount(12), getHudWidth(12) >> 1, getHudY(12) + getHudHeight(12) >> 1, 0, 0, 0);
												images[68].drawAnimFrame(graphics, 13, animTick % images[68].getFrameCount(13), 800 - (getHudWidth(13) >> 1), getHudY(13) + getHudHeight(13) >> 1, 0, 0, 0);
											}
											default -> {
												images[68].drawFrame(graphics, getHudFrame(1, touchInput.isPressed(5) ? 1 : 0), getHudX(1), getHudY(1), 0, 0, 0);
												images[68].drawFrame(graphics, getHudFrame(3, 0), getHudX(3), getHudY(3), 0, 0, 0);
												drawCornerButton();
												drawOptionButton();
											}
										}
									}
								}
							}

							case 5 -> drawInfoButton();

							case 7 -> {
								drawMenuButton();
							}

							case 8 -> {
								drawTabs();
							}

							case 9 -> {
								if (sceneTask == null && !fadeEnabled) {
									// Pressed arrows shift by 5 px.
									images[68].drawFrame(backGraphics, 26, getHudX(15) + (getHudWidth(15) >> 1), (getHudHeight(15) >> 1) + (touchInput.isPressed(2) ? 5 : 0), 0, 0, 0);
									images[68].drawFrame(backGraphics, 27, getHudX(14) + (getHudWidth(14) >> 1), 480 - (getHudHeight(14) >> 1) + (touchInput.isPressed(8) ? 5 : 0), 0, 0, 0);
									images[68].drawFrame(backGraphics, 28, (getHudWidth(12) >> 1) + (touchInput.isPressed(4) ? 5 : 0), getHudY(12) + getHudHeight(12) >> 1, 0, 0, 0);
									images[68].drawFrame(backGraphics, 29, 800 - (getHudWidth(13) >> 1) + (touchInput.isPressed(6) ? 5 : 0), getHudY(13) + getHudHeight(13) >> 1, 0, 0, 0);
									drawBottomButtons();
								}
							}

							case 10 -> {
								if (player != null && player.isAlive()) {
									images[68].drawFrame(backGraphics, 26, getHudX(15) + (getHudWidth(15) >> 1), (getHudHeight(15) >> 1) + (touchInput.isPressed(2) ? 5 : 0), 0, 0, 0);
									images[68].drawFrame(backGraphics, 27, getHudX(14) + (getHudWidth(14) >> 1), 480 - (getHudHeight(14) >> 1) + (touchInput.isPressed(8) ? 5 : 0), 0, 0, 0);
									images[68].drawFrame(backGraphics, 28, (getHudWidth(12) >> 1) + (touchInput.isPressed(4) ? 5 : 0), getHudY(12) + getHudHeight(12) >> 1, 0, 0, 0);
									images[68].drawFrame(backGraphics, 29, 800 - (getHudWidth(13) >> 1) + (touchInput.isPressed(6) ? 5 : 0), getHudY(13) + getHudHeight(13) >> 1, 0, 0, 0);
									drawBottomButtonsBuffered();
								}
							}

							case 11 -> {
								images[68].drawFrame(graphics, 26, getHudX(15) + (getHudWidth(15) >> 1), (getHudHeight(15) >> 1) + (touchInput.isPressed(2) ? 5 : 0), 0, 0, 0);
								images[68].drawFrame(graphics, 27, getHudX(14) + (getHudWidth(14) >> 1), 480 - (getHudHeight(14) >> 1) + (touchInput.isPressed(8) ? 5 : 0), 0, 0, 0);
							}

							default -> {
							}
						}

						drawControls();
					}

					// Stamp only when unset, so repeated pause events keep the earliest start
					// time. Event 0 of this state consumes the stamp.
					if (event == 4 && elapsedTime == 0L) {
						elapsedTime = System.currentTimeMillis();
					}

					// Event 5 marks the state busy.
					if (event == 5) {
						busy = true;
					}

					if (event == 3 && elapsedTime == 0L) {
						elapsedTime = System.currentTimeMillis();
					}
				}

				case 11 -> handleTextPageState(event);

				case 12 -> handleAboutState(event);

				case 13 -> updateStoreScreen(event);

				case 15 -> handleFailMenuState(event);

				case 16 -> updateStageClear(event);

				case 18 -> updateSlotMenu(event);

				case 19 -> updateStageSelect(event);

				case 21 -> updateEndOfRunScreen(event);

				case 22 -> updatePlayMenu(event);

				case 23 -> updateConfirmScreen(event);

				default -> {
				}
			}
		} catch (Exception ignored) {
		}
	}

    /**
     * Note the argument order: the right softkey comes first, then the left.
     */
    private static void setSoftkeys(int right, int left)
    {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    static boolean isInputActive()
    {
        // True only in state 10, with fading enabled, an active input handler and a current
        // screen, and with bit value 2 of flagBits clear.
        if (sceneTask != null && fadeEnabled && currentState == 10 && sceneTask.active && Unit.current != null && !Unit.hasFlag(flagBits, 2)) {
            return true;
        }
        return false;
    }

    // Runs one loading step per call; loadKind selects the loading sequence and stateStep the step.
    private static void updateStep()
    {
        // Any exception ends the current step silently; the step counter below still advances, so
        // the sequence moves on either way.
        try {
            if (loadKind == 0) {
                // Steps 10 to 27 load entries 0 to 17 after step 10 opens "/6" and prepares them;
                // step 28 releases the data.
                if (stateStep >= 10 && stateStep <= 28) {
                    if (stateStep == 10) {
                        selectData("/6");
                        initLayoutCache();
                        loadLayout(0);
                    } else if (stateStep == 28) {
                        releaseAll();
                    } else {
                        loadLayout(stateStep - 10);
                    }
                }
                if (stateStep >= 30 && stateStep <= 62) {
                    if (stateStep == 30) {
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
                        Audio.allocate(32);
                        soundCooldowns = new int[23];
                        Audio.setCapacity(100);
                        markUnloaded(0);
                        ensureStored(0);
                    } else if (stateStep != 62) {
                        // Steps 31 to 61 load and register image entries 1 to 31; step 62 does
                        // nothing in this branch.
                        markUnloaded(stateStep - 30);
                        ensureStored(stateStep - 30);
                    }
                } else {
                    // Every step outside 30 to 62 reaches this switch, including 10 to 28, but
                    // only the listed steps act here.
                    switch (stateStep) {
                        case 64:
                            // loadTarget ends as 4 when skipSoundPrompt is set and 2 otherwise; each
                            // option is saved as soon as it is changed.
                            loadTarget = 4;
                            if (skipSoundPrompt) {
                                soundEnabled = true;
                                Settings.sound = 1;
                                Settings.save();
                                musicEnabled = true;
                                Settings.music = 1;
                                Settings.save();
                            } else {
                                loadTarget = 2;
                            }
                            break;

                        case 63:
                            selectData("/13");
                            byte[] data;
                            Image.createImage(data = readBytes(0), 0, data.length);
                            releaseAll();
                            Store.init(GloftMC4M.instance, instance, screenWidth, screenHeight);
                            break;

                        case 9:
                            loadSprite(5);
                            releaseAll();
                            break;

                        case 8:
                            loadSprite(27);
                            loadSprite(7);
                            loadSprite(30);
                            loadSprite(65);
                            break;

                        case 7:
                            loadSprite(14);
                            break;

                        case 5:
                            loadSprite(4);
                            break;

                        case 4:
                            selectData("/4");
                            break;

                        case 3:
                            loadStringSet("/EN", 0);
                            break;

                        case 2:
                            selectData("/1");
                            sineTable = (int[]) loadObject(1);
                            sqrtTable = (int[]) loadObject(0);
                            releaseAll();
                            break;

                        case 1:
                            Settings.load();
                            Settings.apply();
                            break;

                        case 0:
                            skipSoundPrompt = true;
                            break;
                    }
                }
            } else if (loadKind == 1) {
                // Steps 14 to 81 each load common sprite stateStep - 13 and sprite 68 as well; step
                // 13 opens "/4" first and loads sprite 0.
                if (stateStep >= 13 && stateStep <= 82) {
                    if (stateStep == 13) {
                        selectData("/4");
                        loadSprite(0);
                    } else if (stateStep == 82) {
                        releaseAll();
                    } else {
                        loadSprite(stateStep - 13);
                        loadSprite(68);
                    }
                } else {
                    int i;
                    switch (stateStep) {
                        case 87:
                            flagBits |= 64;
                            startLevel(false);
                            break;

                        case 86:
                            loadScript(levelScript, 0);
                            loadScript(layouts[16], 3);
                            break;

                        case 85:
                            initEffects();
                            Settings.buffer = new int[6400];
                            break;

                        case 84:
                            selectData("/12");
                            for (i = 0; i < paletteSwaps.length; i++) {
                                if (images[paletteSwaps[i][0]] != null) {
                                    // Each paletteSwaps row is a sprite index, the data slot to
                                    // replace and the resource to read; rows whose sprite is not
                                    // loaded are skipped.
                                    images[paletteSwaps[i][0]].replacePalette(paletteSwaps[i][1], readBytes(paletteSwaps[i][2]));
                                }
                            }
                            releaseAll();
                            break;

                        case 83:
                            selectData("/2");
                            short[] palette = (short[]) loadObject(0);
                            releaseAll();
                            images[66].setPaletteData(palette);
                            break;

                        case 12:
                            markSheetsInUse(levelScript);
                            break;

                        case 11: {
                            selectData("/8");
                            byte taskEntry;
                            // A negative taskScriptEntries value means the stage has no scripts, and
                            // taskScripts is left as it was.
                            if ((taskEntry = taskScriptEntries[currentStage]) >= 0) {
                                byte[] taskData = readBytes(taskEntry);
                                int pos = 0;
                                pos++;
                                short count;
                                // The first byte is an unsigned map count; each map then holds a
                                // 2-byte index, a signed entry count and 2 skipped bytes.
                                taskScripts = new byte[count = (short) (255 & taskData[0])][][];
                                taskScriptIds = new short[count];

                                for (i = 0; i < count; i++) {
                                    taskScriptIds[i] = readShort(taskData, pos);
                                    pos += 2;
                                    byte num = taskData[pos++];
                                    pos += 2;
                                    taskScripts[i] = new byte[num][];
                                    int[] offsets = new int[num];

                                    for (int j = 0; j < num; j++) {
                                        int startIdx = pos;
                                        byte opcode = taskData[pos++];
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

                                        short numEntries = readShort(taskData, pos);
                                        pos += 2;
                                        int entryStart = pos;

                                        // Step over every command of the entry to find its length
                                        for (int k = 0; k < numEntries; k++) {
                                            pos += 2;
                                            byte entrySize = taskData[pos++];

                                            for (int l = 0; l < entrySize; l++) {
                                                int v = taskData[pos++] & 255;
                                                if (v >= 100) {
                                                    // Codes 100 and above take their operand length from
                                                    // operandSizes, so the table must cover every such
                                                    // code the data uses.
                                                    pos += operandSizes[v - 100];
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
                                        taskScripts[i][j] = new byte[len + 2];
                                        offsets[j] = entryStart - startIdx;
                                        System.arraycopy(taskData, startIdx, taskScripts[i][j], 0, len);
                                        taskScripts[i][j][len] = (byte) offsets[j];
                                        taskScripts[i][j][len + 1] = (byte) (offsets[j] >> 8);
                                    }
                                }
                            }
                            releaseAll();
                            int r;
                            // The bars are only built while borderHorizontal is null.
                            if (isScrollStageAt(currentStage) && borderHorizontal == null) {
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
                                borderHorizontal = Image.createRGBImage(buffer, 5, 800, true);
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
                            byte scriptEntry;
                            // A negative levelScriptEntries value leaves levelScript unchanged.
                            if ((scriptEntry = levelScriptEntries[currentStage]) >= 0)
                                levelScript = readBytes(scriptEntry);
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
                            byte gridEntry;
                            if ((gridEntry = cellGridEntries[currentStage]) >= 0) {
                                cellGrid = readBytes(gridEntry);
                            }
                            releaseAll();
                            if (gridInfo != null) {
                                gridInfo = null;
                            }

                            (gridInfo = new int[10])[0] = Sprite.layerInfo[0][5];
                            gridInfo[1] = Sprite.layerInfo[0][6];
                            gridInfo[3] = gridInfo[0] / 40;
                            gridInfo[4] = gridInfo[1] / 40;
                            gridInfo[9] = gridInfo[3] * gridInfo[4];
                            gridInfo[5] = 0;
                            gridInfo[6] = 0;
                            gridInfo[7] = gridInfo[0] - 800;
                            gridInfo[8] = gridInfo[1] - 480;
                            break;

                        case 8:
                            selectData("/9");
                            Sprite.resetLayers();
                            // stageLayers rows hold groups of four bytes: slot, sprite id,
                            // resource base and a byte not read here. A slot of -1 skips the
                            // group. The three arrays come from resources base + 2, base and base
                            // + 1.
                            for (i = 0; i < stageLayers[currentStage].length; i += 4) {
                                byte slot;
                                byte[] header;
                                byte[] cells;
                                byte[] flags;
                                Font tiles;
                                if ((slot = stageLayers[currentStage][i]) != -1) {
                                    header = readBytes(stageLayers[currentStage][i + 2] + 2);
                                    cells = readBytes(stageLayers[currentStage][i + 2]);
                                    flags = readBytes(stageLayers[currentStage][i + 2] + 1);
                                    tiles = levelSheets[stageLayers[currentStage][i]];
                                    if (slot == 0) {
                                        // Slot 0 goes through loadLayer; every other slot through
                                        // loadOverlayLayer.
                                        Sprite.loadLayer(slot, header, cells, flags, tiles);
                                    } else {
                                        Sprite.loadOverlayLayer(slot, header, cells, flags, tiles);
                                    }
                                }
                            }
                            releaseAll();
                            backgroundImage = Sprite.layerImages[0][0];
                            break;

                        case 7:
                            // Starts at index 8 because the groups at 0 and 4 are loaded by steps
                            // 5 and 6.
                            for (i = 8; i < stageLayers[currentStage].length; i += 4) {
                                byte slot;
                                if ((slot = stageLayers[currentStage][i]) != -1) {
                                    if (isEscortStage()) {
                                        // Type-four stages build only palette 1 (mode 2) and use
                                        // draw mode 1; other stages build palette 0.
                                        levelSheets[slot] = loadSprite(stageLayers[currentStage][i + 1], 2, 0, 0, true, true, false, true);
                                        levelSheets[slot].setCurrentPalette(1);
                                    } else {
                                        levelSheets[slot] = loadSprite(stageLayers[currentStage][i + 1], 1, 0, 0, true, true, false, true);
                                    }
                                }
                            }
                            releaseAll();
                            break;

                        case 6:
                            if (stageLayers[currentStage][4] != -1) {
                                if (isEscortStage()) {
                                    levelSheets[stageLayers[currentStage][4]] = loadSprite(stageLayers[currentStage][5], 2, 0, 0, true, true, false, true);
                                    levelSheets[stageLayers[currentStage][4]].setCurrentPalette(1);
                                } else {
                                    levelSheets[stageLayers[currentStage][4]] = loadSprite(stageLayers[currentStage][5], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;

                        case 5:
                            if (stageLayers[currentStage][0] != -1) {
                                if (isEscortStage()) {
                                    levelSheets[stageLayers[currentStage][0]] = loadSprite(stageLayers[currentStage][1], 2, 0, 0, true, true, false, true);
                                    levelSheets[stageLayers[currentStage][0]].setCurrentPalette(1);
                                } else {
                                    levelSheets[stageLayers[currentStage][0]] = loadSprite(stageLayers[currentStage][1], 1, 0, 0, true, true, false, true);
                                }
                            }
                            break;

                        case 4:
                            if (stageSheets[currentStage][2] != -1) {
                                levelSheets[stageSheets[currentStage][2]] = loadSprite(stageSheets[currentStage][3], 1, 0, 0, true, true, false, true);
                            }
                            break;

                        case 3:
                            // levelSheets is created on first use with five slots and kept for later
                            // stages.
                            if (levelSheets == null) {
                                levelSheets = new Font[5];
                            }
                            if (isScrollStageAt(currentStage)) {
                                // The increment at the end of updateStep turns this 9 into 10, so
                                // scroll stages skip steps 4 to 9 and get a blank 480 by 800
                                // background instead.
                                stateStep = 9;
                                backgroundImage = Image.createImage(480, 800);
                            } else {
                                selectData("/11");
                                if (stageSheets[currentStage][0] != -1) {
                                    Font sheet = loadSprite(stageSheets[currentStage][1], 0, 0, 0, false, false, false, true);
                                    if (isEscortStage()) {
                                        sheet.buildAnimation(0, 0, -1);
                                        sheet.buildAnimation(0, 1, -1);
                                        sheet.buildAnimation(0, 2, -1);
                                    } else {
                                        sheet.buildAnimation(stageSheets[currentStage][4], stageSheets[currentStage][5], -1);
                                    }
                                    sheet.freeRawData();
                                    levelSheets[stageSheets[currentStage][0]] = sheet;
                                }
                            }
                            break;

                        case 2:
                            selectData("/5");
                            World.tileData = (int[]) loadObject(0);
                            entityTable = (short[]) loadObject(1);
                            releaseAll();
                            break;

                        case 1:
                            if (isTypeThreeAt(currentStage)) {
                                loadStringSet("/EN", 10);
                            } else if (isEscortStage()) {
                                loadStringSet("/EN", 11);
                            } else {
                                // Stage types three and four use string sets 10 and 11; other
                                // stages take the set from textSets.
                                loadStringSet("/EN", 0 + textSets[currentStage]);
                            }
                            break;

                        case 0:
                            unloadLevel();
                            i = 0;
                            // Sprites 0 to 68 are released unless hasSpecialFlag keeps them.
                            for (; i < 69; i++) {
                                if (!hasSpecialFlag(i) && images[i] != null) {
                                    images[i].release();
                                    images[i] = null;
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
            } else if (loadKind == 2) {
                int i;
                switch (stateStep) {
                    case 3:
                        selectData("/4");
                        images[3] = loadSprite(3, 0, false, false);
                        releaseAll();
                        // Entries 0 and 2 of savedSelections are reset once sprite 3 is loaded.
                        savedSelections[0] = 0;
                        savedSelections[2] = 0;
                        break;

                    case 2:
                        i = 0;

                        for (; i < 69; ++i) {
                            if (!hasSpecialFlag(i)) {
                                if (images[i] != null) {
                                    images[i].release();
                                }

                                images[i] = null;
                            }
                        }

                        collectGarbage();
                        break;

                    case 1:
                        resetScreen();
                        break;

                    case 0:
                        Unit.clearAll();
                        unloadLevel();
                        break;
                }
            }
        } catch (Exception ignored) {
        }

        // Once stateStep reaches loadStepCount the sequence is finished and loaded is set; after
        // that stateStep no longer changes.
        if (!loaded) {
            if (stateStep >= loadStepCount) {
                loaded = true;
            } else {
                ++stateStep;
            }
        }
    }

    /**
     * Releases every level sheet, frees layers 0 to 4 and drops the background image.
     */
    private static void resetScreen() {
        if (levelSheets != null) {
            for (int i = 0; i < levelSheets.length; i++) {
                if (levelSheets[i] != null) {
                    levelSheets[i].release();
                    levelSheets[i] = null;
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            Sprite.freeLayer(i);
        }
        backgroundImage = null;
        Unit.clear(1);
    }

    /**
     * Short form: position 0, 0 and keepReverseFlag and useBitFlag false, so the bufferA and
     * bufferC bits apply.
     */
    private static Font loadSprite(int id, int mode, boolean reverse, boolean mark) {
        return loadSprite(id, mode, 0, 0, reverse, mark, false, false);
    }

    private static Font loadSprite(int id, int mode, int x, int y, boolean reverse, boolean fitMode, boolean keepReverseFlag, boolean useBitFlag) {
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

        Font result = new Font();
        result.load(readBytes(id), 0);

        // Images are built only when isBitSet(id) is false or useBitFlag is set; otherwise only
        // palette 0 is selected.
        if (!isBitSet(id) || useBitFlag) {
            // A set bufferC bit prepares the cache and forces images on.
            if (((bufferC[bitIdx] & (1 << (id % 32))) != 0) && !useBitFlag) {
                result.allocatePalettes();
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
                    result.buildPalette(maxBits, 0, -1, -1);
                }
                maxBits++;
            }

            // Raw data is freed only when images were allowed and fitMode is set.
            if (reverse && fitMode) {
                result.freeRawData();
            }
        } else {
            result.setCurrentPalette(0);
        }

        return result;
    }

    private static void loadSprite(int i) {
        // Runs only for an enabled sheet that is not loaded yet, so repeated calls are no-ops.
        if (images[i] == null && sheetsInUse[i]) {

            // One shared 11000-byte buffer, allocated on first use and reused by all sheets.
            if (Font.loadBuffer == null) {
                Font.loadBuffer = new byte[11000];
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
     
                    if (i == 49 && isEscortStage()) images[i] = loadSprite(i, 2, false, false);
                    else images[i] = loadSprite(i, 1, false, false);

                    // Sheet 5's target keeps its RGB 17763 (0x004563) and only gets the new top
                    // byte 0xAA. Every other sheet has RGB 0 replaced by 0x80000000.
                    if (i == 5) replaceColor(images[i], 17763, -1442822813);
                    else replaceColor(images[i], 0, -2147483648);

                    // Sheets of this group with no case below, such as 5, 26 and 28, keep only the
                    // color replacement.
                    switch (i) {
                        case 16:
                            images[i].buildPalette(0, 0, -1, -1);
                            images[i].freeRawData();
                            return;
                        case 19:
                            images[i].copyPalette(0, 1);
                            return;
                        case 46:
                            images[i].copyPalette(1, 2);
                            return;

                        case 49:
                            if (isEscortStage()) images[i].buildPalette(1, 0, -1, -1);
                            else images[i].buildPalette(0, 0, -1, -1);
                            images[i].freeRawData();
                            return;

                        case 4:
                            if (!bloodEnabled) {
                                clearColor(images[i], 15470592, 0, 0, false);
                                clearColor(images[i], 16719644, 0, 0, false);

                                images[i].buildPalette(0, 0, -1, -1);
                            }
                            images[i].buildAnimation(0, 114, -1);
                            // Every palette image after the first reuses palette 0's image before
                            // the full range is rebuilt.
                            if (images[i].paletteImages != null) for (int j = 1; j < images[i].paletteCount; j++) images[i].paletteImages[j] = images[i].paletteImages[0];
                            images[i].allocatePalettes();
                            images[i].buildPaletteRange(0, images[i].paletteCount - 1);
                            return;

                        case 35:
                            // Full palette mode rebuilds every palette, reduced mode clears them,
                            // and any other mode only allocates.
                            if (isScrollStageAt(currentStage)) {
                                int total = images[i].paletteCount;
                                images[i].clearPalettes();
                                for (int j = 0; j < total; j++)
                                    images[i].buildPalette(j, 0, -1, -1);

                                images[i].freeRawData();
                            } else if (isStageSeven()) {
                                images[i].clearPalettes();
                            } else {
                                images[i].allocatePalettes();
                            }
                            return;

                        case 44:
                            images[i].allocatePalettes();
                            images[i].buildPaletteRange(0, images[i].paletteCount - 1);
                            return;

                        case 9:
                            if (!bloodEnabled) {
                                clearColor(images[i], 10225408, 0, 0, false);
                                clearColor(images[i], 15597568, 0, 0, false);

                                images[i].buildPalette(0, 0, -1, -1);
                            }

                            if (isStageSeven()) {
                                if (i == 9) {
                                    images[i].clearPalettes();
                                    images[i].buildPalette(0, 0, -1, -1);
                                    images[i].buildAnimation(13, 2, -1);
                                } else {
                                    images[i].clearPalettes();
                                }
                            } else {
                                images[i].allocatePalettes();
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
                            if (i == 13 && isScrollStageAt(currentStage)) {
                                images[i].copyPalette(0, 1);
                                int count = images[i].paletteCount;
                                images[i].clearPalettes();
                                for (int j = 0; j < count; j++)
                                    images[i].buildPalette(j, 0, -1, -1);

                                images[i].freeRawData();
                            } else if (i == 13 && isStageSeven()) {
                                images[i].copyPalette(0, 1);
                                images[i].clearPalettes();
                                images[i].buildPalette(0, 0, -1, -1);
                                images[i].freeRawData();
                            } else {
                                images[i].copyPalette(0, 1);
                                images[i].buildPalette(0, 0, -1, -1);
                                images[i].freeRawData();
                            }
                            return;
                    }
                    return;

                case 34:
                    images[i] = loadSprite(i, 1, currentStage != 0, false);
                    return;
                case 17:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].mixPalette(0, 1, 4);
                    return;

                case 8:
                case 21:
                    images[i] = loadSprite(i, 1, false, false);
                    replaceColor(images[i], 0, -2147483648);

                    if (isStageSeven()) {
                        images[i].buildAnimation(0, i == 8 ? 46 : 27, -1);
                    } else {
                        images[i].buildPalette(0, 0, -1, -1);
                    }
                    images[i].freeRawData();
                    return;

                case 65:
                case 7:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].copyPalette(0, 1);
                    return;

                case 12:
                    images[i] = loadSprite(i, 3, true, true);
                    return;

                case 13:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].copyPalette(0, 1);
                    if (!isScrollStageAt(currentStage) && !isStageSeven()) {
                        images[i].buildPalette(0, 0, -1, -1);
                        images[i].freeRawData();
                        return;
                    }
                    images[i].clearPalettes();
                    images[i].buildPalette(0, 0, -1, -1);
                    images[i].freeRawData();
                    return;

                case 14:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].buildAnimation(0, 11, -1);
                    images[i].buildAnimation(0, 10, -1);
                    return;
                case 68:
                    images[i] = loadSprite(i, 1, true, true);
                    speechSprite = new Sprite(images[68], 0, 0);
                    return;
                case 25:
                case 10:
                    images[i] = loadSprite(i, 1, false, false);
                    if (i == 10) images[i].buildAnimation(0, 28, -1);

                    replaceColor(images[i], 0, -2147483648);
                    return;
                case 27:
                    images[i] = loadSprite(i, 1, false, false);
                    // swap two palette entries for translucent variants
                    for (int j = 0; j < images[i].palettes[0][0].length; j++) {
                        int color;
                        // Only these two exact values change and every other entry is skipped.
                        // Each keeps its RGB and gets a lower top byte: 0xFF000000 becomes
                        // 0xCC000000, and 0xFF0E0E0E becomes 0x7F0E0E0E.
                        switch (images[i].palettes[0][0][j]) {
                            case -16777216:
                                color = -872415232;
                                break;
                            case -15856114:
                                color = 2131627534;
                                break;
                            default:
                                continue;
                        }
                        images[i].palettes[0][0][j] = color;
                    }
                    images[i].buildAnimation(0, 17, -1);
                    return;
                case 29:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].allocatePalettes();
                    images[i].buildPaletteRange(0, images[i].paletteCount - 1);
                    // Fades the last palette by 128 before all palettes are rebuilt from the
                    // result.
                    images[i].fadePalette(images[i].paletteCount - 1, 128);
                    images[i].clearPalettes();
                    for (int j = 0; j < images[i].paletteCount; j++)
                        images[i].buildPalette(j, 0, -1, -1);

                    images[i].freeRawData();
                    return;
                case 62:
                case 30:
                case 43:
                case 66:
                    images[i] = loadSprite(i, 1, false, false);
                    return;
                case 31:
                case 22:
                case 18:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].clearPalettes();
                    replaceColor(images[i], 0, -2147483648, -1, true);
                    return;
                case 20:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].clearPalettes();
                    images[i].mixPalette(0, 0, -1);
                    return;
                case 23:
                    images[i] = loadSprite(i, 1, false, false);
                    replaceColor(images[i], 0, -2147483648, -1, true);
                    return;
                case 33:
                    images[i] = loadSprite(i, 1, false, false);
                    // Rebuilds rows 0 and 2 in game modes 2 and 10, otherwise row 0 only.
                    replaceColor(images[i], 0, -2147483648, (currentStage == 2 || currentStage == 10) ? 5 : 1, true);
                    return;
                case 50:
                case 51:
                case 55:
                case 54:
                case 36:
                    if (isEscortStage()) images[i] = loadSprite(i, 2, false, false);
                    else images[i] = loadSprite(i, 1, false, false);
                    return;
                case 38:
                    if (isScrollStageAt(currentStage)) {
                        if (!bloodEnabled) {
                            images[i] = loadSprite(i, 1, false, false);
                            // Entries whose RGB matches either value become 0, unless bloodEnabled
                            // is set.
                            replaceColor(images[i], 13369344, 0);
                            replaceColor(images[i], 11927553, 0);
                            images[i].clearPalettes();
                        } else {
                            images[i] = loadSprite(i, 1, false, false);
                            images[i].clearPalettes();
                        }
                    } else {
                        if (!bloodEnabled) {
                            images[i] = loadSprite(i, 1, false, false);
                            replaceColor(images[i], 13369344, 0);
                            replaceColor(images[i], 11927553, 0);
                            images[i].buildPalette(0, 0, -1, -1);
                            images[i].freeRawData();
                        } else {
                            images[i] = loadSprite(i, 1, true, true);
                        }
                    }
                    return;
                case 47:
                    images[i] = loadSprite(i, 1, false, false);
                    images[i].buildAnimation(0, 7, -1);
                    images[i].buildAnimation(0, 46, -1);
                    images[i].buildAnimation(0, 50, -1);
                    return;
                case 61:
                    images[i] = loadSprite(i, 1, true, false);
                    return;
                case 64: {
                    // only the mask bytes are kept, the sheet itself is not stored
                    Font sheet = loadSprite(i, 1, true, false);
                    // images[64] stays null, so every call for 64 passes the guard above and
                    // decodes the image again.
                    Image image = sheet.getFrameImage(0, sheet.currentPalette, 0);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    maskQuarterWidth = width;
                    // The mask's unscaled size is kept with the bytes, since the image itself is
                    // dropped.
                    maskQuarterHeight = height;
                    // Integer math doubles, then scales by 100/150, i.e. four thirds of the size,
                    // truncated. Width 90 gives 180 * 100 / 150 = 120.
                    spotRegionHeight = (width << 1) * 100 / 150;
                    spotRegionWidth = (height << 1) * 100 / 150;
                    alphaMask = new byte[width * height];

                    int[] pixels = Font.scratchBuffer(null);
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
                            // across strips because every strip is whole rows, so alphaMask ends
                            // up row-major, one byte per pixel.
                            alphaMask[pos++] = (byte) (pixels[k] >> 16);
                        }
                    }
                    return;
                }

                default:
                    images[i] = loadSprite(i, 1, true, true);
                    return;
            }
        }
    }

    private static void replaceColor(Font cur, int fromRGB, int toARGB) {
        replaceColor(cur, fromRGB, toARGB, 0, false);
    }

    private static void replaceColor(Font cur, int fromRGB, int toARGB, int bitRowMask, boolean reset) {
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

        if (reset) cur.freeRawData();
    }

    private static void clearColor(Font cur, int fromRGB, int toARGB, int bitRowMask, boolean reset) {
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
        if (soundFlags[id] == 0 || isSoundMissing(id)) return true;

        // Bits 0 or 2 ask for a store. Bit 0 is cleared only when the store succeeds. A failed
        // store is swallowed, and this path returns false whether or not it worked.
        if ((soundFlags[id] & 0x5) != 0) {
            if (Audio.isStored(id)) return true;
            try {
                Audio.store("/3", id, false);
                soundFlags[id] &= ~1;
            } catch (Exception error) {
            }

            return false;
        } else if ((soundFlags[id] & 0xA) != 0) {
            if (!Audio.isStored(id)) return true;
            try {
                Audio.remove(id);
            } catch (Exception error) {
            }

            return true;
        }
        return false;
    }

    private static void markUnloaded(int id) {

        if (Audio.isStored(id)) return;

        // Overwrites all flag bits with 1, so the next ensureStored call for this id takes the
        // store path.
        soundFlags[id] = 1;

    }

    private static void setMenuItems(int id, int items[], int visibleCount) {
        menuItemCount = items.length;
        for (int x = 0; x < menuItemCount; x++) {
            menuItems[x] = items[x];
        }
        scrollOffset = 0;
        visibleItemCount = visibleCount;
        // scroll so that the last selection of this menu is visible
        if ((selectedIndex = (id) < 0 ? 0 : savedSelections[id]) > menuItemCount) selectedIndex = 0;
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
        if (isKeyPressed(1028) || (currentState == 5 && isKeyPressed(4112))) {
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
                if (currentState == 19) {
                    if (scrollOffset == 6) {
                        scrollOffset = 0;
                        stagePage[stagePage.length - 1] &= ~(1 << 7);
                        selectedIndex = -1;
                        touchInput.show(stagePage, 53);
                    } else {
                        selectedIndex = -1;
                    }
                } else {
                    if (currentState != 19) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        } else {
                            // Moving up from the top wraps the scroll window to the last full
                            // page.
                            scrollOffset = menuItemCount - visibleItemCount;
                        }
                    }
                }

                needsRedraw = true;
            }
        }

        if (isKeyPressed(2304) || (currentState == 5 && isKeyPressed(8256))) {
            if (menuItemCount > 6) {
                clearKeys();
                do {
                    selectedIndex++;
                    if (selectedIndex >= menuItemCount) {
                        selectedIndex = 0;
                    }
                } while ((menuItems[selectedIndex] & (0x80000000)) == (0x80000000));

                if (currentState == 19) {
                    if (scrollOffset == 0) {
                        scrollOffset = 6;
                        stagePage[stagePage.length - 1] |= (1 << 7);
                        selectedIndex = -1;
                        touchInput.show(stagePage, 53);
                    } else {
                        selectedIndex = -1;
                    }
                } else {
                    if (currentState != 19) {
                        if (scrollOffset < menuItemCount - visibleItemCount) scrollOffset++;
                        else scrollOffset = 0;
                    }
                }

                needsRedraw = true;
            }
        }

        // Any change, including going back to -1 on screen 19, plays sound 21. Vibration-style
        // feedback is given only when sound is off.
        if (selectedIndex != ocur) {
            if (!isSoundOn()) {
                if (musicEnabled) stopSound(0, false);
                if (soundEnabled) stopSound(0, true);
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
                // Either opcode creates the player, shared with Unit. Full palette mode gives
                // flags 64, other modes 192.
                if (op == 6 || op == 28) {
                    player = Unit.player = (Actor) Actor.create(op, type, args);
                    if (isScrollStageAt(currentStage)) {
                        player.setFlags(64);
                    } else {
                        player.setFlags(192);
                    }
                } else if (op == 128) {
                    Unit zone = ZoneEntity.create(op, type, args);
                    // Only a zone with params[12] == 0 becomes the active zone. Other zones start
                    // their own script when params[19] is not -1.
                    if (zone.params[12] == 0) {
                        (Unit.activeZone = (ZoneEntity) zone).setFlags(128);
                    } else if (zone.params[19] != -1) {
                        zone.script = new Animation();
                        int musicId = Animation.resolveId(zone.params[19]);
                        zone.script.load(musicId);
                        zone.script.play();
                    }

                } else if (op == 93) {
                    Waypoint.configure(args);
                } else if (type == 3) {
                    Unit.rects[defIndex++] = args;
                } else {
                    Unit.create(op, type, args);
                }
            }

            Unit.finishLoading();
        } catch (Exception error) {
        }


        Unit.onLoaded(type);

        if (type == 0) {
            // Only type 0 initializes entities, after every record has been created.
            for (int i = 0; i < Unit.count; i++) {
                Unit.entities[i].init();
            }
        }
    }

    public static int clamp(int mID, int minID, int maxID) {
        // When minID exceeds maxID the result is maxID.
        return Math.min(Math.max(mID, minID), maxID);
    }

    public static void startSceneTaskById(int id) {
        startSceneTask(id, false);
    }

    public static void startSceneTask(int id, boolean playAsGiven) {
        // A negative id is ignored and the current task keeps running.
        if (id < 0) return;

        // The previous task is stopped before the id is resolved, so an id that resolves to a
        // negative number leaves none running.
        if (sceneTask != null) {
            // stop the previous task
            sceneTask.stop();
            sceneTask = null;
        }

        if (!playAsGiven) id = Animation.resolveId(id);
        // Entries flagged 1 are replaced by the resolved id of 3955 while bossActive is set.
        if (id >= 0 && taskScriptIds[id] == 1 && bossActive) {
            id = Animation.resolveId(3955);
        }

        if (id >= 0) {
            Actor.scriptTicks = 0;
            fadeEnabled = false;

            sceneTask = new Animation();
            sceneTask.load(id);
            sceneTask.play();
        }
    }

    static boolean isSlotUnstarted() {
        // True when bit Settings.currentSlot of value 4 is clear.
        if (((Settings.getValue(4) >> Settings.currentSlot) & 1) == 0) {
            return true;
        }
        return false;
    }

    private static void initLayoutCache() {
        // 18 slots. Each is read at most once by loadLayout and kept afterwards.
        layouts = new byte[18][];
        for (int i = 0; i < 18; i++) {
            layouts[i] = null;
        }
    }

    private static void loadLayout(int layout) {
        if (layouts[layout] != null) return;

        layouts[layout] = readBytes(layout);

    }

    private static void assignSlots(int layout, int titleId) {

        int menuItemNo = 0;
        // Layer 1 is cleared and rebuilt from the cached script on every call.
        Unit.clear(1);
        loadScript(layouts[layout], 1);

        for (int k = 0; k < Unit.count; k++) {
            Unit entity = Unit.entities[k];

            if (entity.kind == 1) {
                // Entities of kind 1 with params[14] > 0 take menu items in order, so there must
                // be at least as many menu items as such entities. The cast to short keeps only
                // the low 16 bits, dropping the marker bit.
                if (entity.params[14] > 0) {

                    entity.params[11] = (short) menuItems[menuItemNo++];
                } else {
                    entity.params[11] = (short) titleId;
                }
            }

        }

    }

    private static int[] getFrameRect(int spriteID, int frame, int actionID, boolean calc) {
        // getBounds fills four ints. Callers take indexes 0 and 1 as a point, and indexes 2 and 3
        // through the layer and size getters.
        int[] result = new int[4];
        images[spriteID].getBounds(frame, 0, actionID, result, 0, calc);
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

    static int getHudX(int row) {
        return Unit.rects[row][2];
    }

    static int getHudY(int row) {
        return Unit.rects[row][3];
    }

    static int getHudWidth(int row) {
        return Unit.rects[row][4];
    }

    static int getHudHeight(int row) {
        return Unit.rects[row][5];
    }

    static int getHudArtWidth(int row) {
        return getFrameRect(68, getHudAnim(row), 0, false)[2];
    }

    static int getHudArtHeight(int row) {

        return getFrameRect(68, getHudAnim(row), 0, false)[3];
    }

    private static int getHudAnim(int row) {
        return Unit.rects[row][6];
    }

    static int getHudFrame(int row, int pressed) {
        return images[68].getFrameIndex(getHudAnim(row), pressed);
    }

    static int getEntityX(int actr) {
        return Unit.entities[actr].params[2];
    }

    static int getEntityY(int actr) {
        return Unit.entities[actr].params[3];
    }

    private static int[] getEntityRect(int actr) {
        int[] result = new int[4];
        Unit entity = Unit.entities[actr];
        // params[4] picks the entity's sheet and params[6] its frame.
        images[Unit.entities[actr].params[4]].getBounds(entity.params[6], 0, 0, result, 0, true);
        return result;
    }

    static int getEntityLeft(int actr) {
        return getEntityRect(actr)[2];
    }

    static int getEntityTop(int actr) {
        return getEntityRect(actr)[3];
    }

    public static void drawText(int spriteID, String txt, int x, int y, int anchor) {
        images[spriteID].setCurrentPalette(0);
        images[spriteID].drawString(graphics, txt, x, y, anchor);

    }

    private static boolean isDemoMode() {
        if (currentStage == 10) return true;
        return false;
    }

    static boolean isSoundOn() {
        try {
            // Any exception from the flag read counts as sound off.
            return Audio.isFlagSet(0);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isSoundMissing(int id) {
        // Four bytes per id, and a zero in the fourth marks the resource missing. Id 5 reads index
        // 23.
        if (soundTable[(id << 2) + 3] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Draws one frame: background layers, colour grading, zoom, overlays, grid transitions,
     * the message box, the timers and the notice banners.
     */
    private void drawFrame() {
        // While capturingFrame is set, the frame is drawn through backBufferGraphics instead of the current
        // screen graphics.
        if (capturingFrame) {
            GameCanvas.graphics = backBufferGraphics;
        }
        setClipMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
        Unit.prepareLayers();
        if (isScrollStageAt(currentStage)) {
            drawImageMirrored(GameCanvas.graphics, backgroundImage, shakeX, shakeY, 20, false);
            // The three backdrop pairs are built once and reused while backdropUnits stays non-null.
            // Each later pair is 4388 deeper than the one before.
            if (backdropUnits == null) {
                backdropUnits = new Unit[6];
                for (int i = 0; i < backdropUnits.length; i += 2) {
                    backdropUnits[i] = Unit.spawn((cameraSpeed << 8) - 8448, 0, 24, -1, randomRange(0, 2), 20, -1);
                    backdropUnits[i + 1] = Unit.spawn((cameraSpeed << 8) + 8448, 0, 24, -1, randomRange(0, 2), 20, -1);
                    backdropUnits[i].spriteId = backdropUnits[i + 1].spriteId = 6900;
                    backdropUnits[i].depth = backdropUnits[i + 1].depth = runDistance + i / 2 * 4388;
                    backdropUnits[i].init();
                    backdropUnits[i + 1].init();
                    Unit.updateAll();
                    backdropUnits[i].setScale(131072);
                    backdropUnits[i + 1].setScale(131072);
                    // Positions are in 1/256 pixel units: 102400 is 400 << 8, the horizontal
                    // centre. Each pair sits 51200 either side of it, one pair per 17152 further
                    // down, with the left sprite 8576 lower than its partner.
                    backdropUnits[i].posX = cameraX + 102400 - 51200;
                    backdropUnits[i].posY = cameraY + (i >> 1) * 17152 + 8576;
                    backdropUnits[i + 1].posX = cameraX + 102400 + 51200;
                    backdropUnits[i + 1].posY = cameraY + (i >> 1) * 17152;
                }
            }
            for (int i = 0; i < backdropUnits.length; i += 2) {
                // Every backdrop sprite is clipped to the rows above Layout.horizonY + shakeY.
                // The full-screen clip is restored after the loop.
                setClipMirrored(GameCanvas.graphics, 0, 0, 800, Layout.horizonY + shakeY, true);
                backdropUnits[i].draw();
                setClipMirrored(GameCanvas.graphics, 0, 0, 800, Layout.horizonY + shakeY, true);
                backdropUnits[i + 1].draw();
            }
            setClipMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
            if (groundUnits == null) {
                groundUnits = new Unit[6];
                for (int i = 0; i < groundUnits.length; i += 2) {
                    groundUnits[i] = Unit.spawn((cameraSpeed << 8) - 8448, 0, 17, -1, randomRange(1, 3), 20, -1);
                    groundUnits[i + 1] = Unit.spawn((cameraSpeed << 8) + 8448, 0, 17, -1, randomRange(1, 3), 20, -1);
                    groundUnits[i].spriteId = groundUnits[i + 1].spriteId = 6991;
                    groundUnits[i].depth = groundUnits[i + 1].depth = runDistance + i / 2 * 4388;
                    groundUnits[i].init();
                    groundUnits[i + 1].init();
                    Unit.updateAll();
                    groundUnits[i].setScale(131072);
                    groundUnits[i + 1].setScale(131072);
                    // Left sprites step outward from the centre by 23552 each. Right ones start
                    // half a step (11776) right of centre, so the two sides are staggered.
                    groundUnits[i].posX = 102400 - ((i >> 1) + 1) * 23552;
                    groundUnits[i].posY = cameraY + Layout.floorY;
                    groundUnits[i + 1].posX = 102400 + (i >> 1) * 23552 + 11776;
                    groundUnits[i + 1].posY = cameraY + Layout.floorY;
                }
            }
            for (int i = 0; i < groundUnits.length; i += 2) {
                setClipMirrored(GameCanvas.graphics, 0, 0, 800, Layout.horizonY + shakeY, true);
                groundUnits[i].draw();
                setClipMirrored(GameCanvas.graphics, 0, 0, 800, Layout.horizonY + shakeY, true);
                groundUnits[i + 1].draw();
            }
            setClipMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
        }
        Unit.drawLayer(0);
        if (isTypeThreeAt(currentStage) || isEscortStage()) {
            Unit.drawOverlay(GameCanvas.graphics);
        }
        Unit.finishLayers();
        if (player == null) {
            updateBlink();
            if (bloodEnabled) {
                drawShakeFrame(0xFF0000);
            } else {
                drawShakeFrame(10017639);
            }
        }
        if (isScrollStageAt(currentStage)) {
            if (bloodEnabled) {
                drawShakeFrame(0xFF0000);
            } else {
                drawShakeFrame(10017639);
            }
            updateBlink();
            if (barFrames != 0) {
                ++barFrame;
                int barHeight = images[43].getFrameHeight(images[43].getFrameIndex(188, 0));
                int barWidth = images[43].getFrameWidth(images[43].getFrameIndex(188, 0));
                int filled;
                // The bar fills over barFrames frames. With barHeight 60 and barFrames 30 it gains 2
                // rows per frame, and on frame 31 filled is 62, which clears both counters and
                // hides the bar. While barFrames is 0 nothing is drawn.
                if ((filled = barHeight * barFrame / barFrames) > barHeight) {
                    barFrame = 0;
                    barFrames = 0;
                } else {
                    images[43].drawAnimFrame(GameCanvas.graphics, 188, 0, 10, 170, 0, 0, 0);
                    images[43].drawAnimFrame(GameCanvas.graphics, 189, 0, 10, 170, 0, 0, 0);
                    // The clip limits the second draw of frame 188 to the top filled rows of the
                    // bar area. The clip is then set back to the whole screen.
                    setClipMirrored(GameCanvas.graphics, 9 - barWidth / 2, 170 - barHeight - 1, barWidth + 1, filled, true);
                    images[43].drawAnimFrame(GameCanvas.graphics, 188, 0, 10, 170, 0, 0, 0);
                    setClipMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
                }
            }
        }
        if (capturingFrame) {
            (GameCanvas.backGraphics = backgroundImage.getGraphics()).drawImage(backBuffer, 0, 0, 0);
            setGraphics(GameCanvas.backGraphics);
        }
        if (fireHeld) {
            player.draw();
        }
        if (brightenStep >= 0) {
            Graphics gradeGraphics = GameCanvas.graphics;
            if (isActive(4)) {
                int[] pixels = Font.scratchBuffer(null);
                int maxChunk = pixels.length / 480;
                int chunk;
                for (int offset = 0; offset < 800; offset += chunk) {
                    // Each strip holds as many 480-pixel columns as fit in the scratch buffer, so
                    // count = chunk × 480 never exceeds pixels.length. The buffer must hold at
                    // least 480 ints, otherwise chunk is 0 and offset never advances.
                    if ((chunk = 800 - offset) > maxChunk) {
                        chunk = maxChunk;
                    }
                    drawBitmap(pixels, 480, 0, offset, 480, chunk);
                    int count = chunk * 480;
                    // brighten the strip; higher steps brighten more
                    switch (brightenStep) {
                        case 0: {
                            int p = count;
                            while (--p >= 0) {
                                int pixel = pixels[p];
                                int red = pixel >> 16 & 0xFF;
                                int green = pixel >> 8 & 0xFF;
                                int blue = pixel & 0xFF;
                                // Each channel is scaled by adding a shifted copy of itself (here
                                // ×1.25, blue ×1.125). It saturates at 255 above the point where
                                // the sum would pass 255: 204 gives 51 + 204 = 255, and blue 226
                                // gives 254. This keeps every channel within 8 bits so it cannot
                                // spill into its neighbour when repacked.
                                red = red > 204 ? 255 : (red >> 2) + red;
                                green = green > 204 ? 255 : (green >> 2) + green;
                                blue = blue > 226 ? 255 : (blue >> 3) + blue;
                                // Alpha is forced opaque whatever the source pixel held.
                                pixels[p] = 0xFF000000 | red << 16 | green << 8 | blue;
                            }
                            break;
                        }
                        case 1: {
                            int p = count;
                            while (--p >= 0) {
                                int pixel = pixels[p];
                                int red = pixel >> 16 & 0xFF;
                                int green = pixel >> 8 & 0xFF;
                                int blue = pixel & 0xFF;
                                // Slot 1 scales by 1.5 (blue 1.25): 170 gives 85 + 170 = 255.
                                red = red > 170 ? 255 : (red >> 1) + red;
                                green = green > 170 ? 255 : (green >> 1) + green;
                                blue = blue > 204 ? 255 : (blue >> 2) + blue;
                                pixels[p] = 0xFF000000 | red << 16 | green << 8 | blue;
                            }
                            break;
                        }
                        case 2: {
                            int p = count;
                            while (--p >= 0) {
                                int pixel = pixels[p];
                                int red = pixel >> 16 & 0xFF;
                                int green = pixel >> 8 & 0xFF;
                                int blue = pixel & 0xFF;
                                // Slot 2 scales by 1.75 (blue 1.5): 145 gives 36 + 72 + 145 = 253.
                                red = red > 145 ? 255 : (red >> 2) + (red >> 1) + red;
                                green = green > 145 ? 255 : (green >> 2) + (green >> 1) + green;
                                blue = blue > 170 ? 255 : (blue >> 1) + blue;
                                pixels[p] = 0xFF000000 | red << 16 | green << 8 | blue;
                            }
                            break;
                        }
                        case 3: {
                            int p = count;
                            while (--p >= 0) {
                                int pixel = pixels[p];
                                int red = pixel >> 16 & 0xFF;
                                int green = pixel >> 8 & 0xFF;
                                int blue = pixel & 0xFF;
                                // Slot 3 doubles red and green (blue ×1.75): 127 gives 254.
                                red = red > 127 ? 255 : red << 1;
                                green = green > 127 ? 255 : green << 1;
                                blue = blue > 145 ? 255 : (blue >> 2) + (blue >> 1) + blue;
                                pixels[p] = 0xFF000000 | red << 16 | green << 8 | blue;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    drawFrame(gradeGraphics, pixels, 480, 0, offset, 480, chunk, false);
                }
            }
            // brightenStep advances every frame whether or not grading ran, and becomes -1 after
            // brightenLevels.length frames. Steps above 3 redraw their pixels unchanged.
            if (++brightenStep >= brightenLevels.length) {
                brightenStep = -1;
            }
        }
        if (boostActive && zoomLevel > 0 && zoomLevel != 100) {
            // At zoomLevel 200 the source span is 240 × 400, each strip is 100 rows, and it is
            // scaled ×2 to 480 × 200. The zoomLevel > 0 test above guards both divisions.
            int spanY = 80000 / zoomLevel;
            int spanX = 48000 / zoomLevel;
            int srcX = 480 - spanX >> 1;
            int srcY = 800 - spanY >> 1;
            Sprite target;
            if ((target = Unit.cameraTarget) != null) {
                srcX = clamp(target.posX - (spanX >> 1), 0, 480 - spanX);
                srcY = clamp(target.posY - (spanY >> 1), 0, 800 - spanY);
            }
            effectParams[1][4] = 1;
            (GameCanvas.graphics = GameCanvas.backGraphics).setColor(0);
            fillRectMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
            // Only 4 × stripHeight source rows are read, so when spanY is not a multiple of 4 the
            // last one to three rows are dropped.
            int stripHeight = spanY >> 2;
            int[] source;
            int[] scaled = Font.scratchBuffer(source = Font.scratchBuffer(null));
            // scale the zoomed region up to the screen in four strips of 480x200
            for (int strip = 0; strip < 4; ++strip) {
                backBuffer.getRGB(source, 0, spanX, srcX, srcY + strip * stripHeight, spanX, stripHeight);
                int srcH = stripHeight;
                int srcW = spanX;
                int stride = spanX;
                int[] dst = scaled;
                int[] src = source;
                if (srcW == 480 && srcH == 200) {
                    System.arraycopy(src, 0, dst, 0, srcW * srcH);
                } else {
                    // The column and row maps depend only on the source and destination sizes, so
                    // they are rebuilt only when a size changes. zoomSrcCols needs 480 entries and
                    // the three row tables need 200 each.
                    if (cachedSrcW != srcW || cachedSrcH != srcH || cachedDstW != 480 || cachedDstH != 200) {
                        for (int j = 0; j < 480; ++j) {
                            zoomSrcCols[j] = (short) (j * srcW / 480);
                        }
                        for (int j = 0; j < 200; ++j) {
                            zoomSrcRows[j] = (short) (j * srcH / 200);
                            zoomSrcRowStarts[j] = zoomSrcRows[j] * stride;
                            zoomDstRowStarts[j] = j * 480;
                        }
                    }
                    cachedSrcW = srcW;
                    cachedSrcH = srcH;
                    cachedDstW = 480;
                    cachedDstH = 200;
                    for (int j = 0; j < 200; ++j) {
                        int srcRow = zoomSrcRowStarts[j];
                        int dstRow = zoomDstRowStarts[j];
                        // When two destination rows map to the same source row, both are written
                        // in one pass and j skips the second. Adjacent columns sharing a source
                        // column are likewise filled from one read. At zoom 200 every source pixel
                        // becomes a 2 × 2 block.
                        if (j < 199 && zoomSrcRows[j] == zoomSrcRows[j + 1]) {
                            int nextRow = zoomDstRowStarts[j + 1];
                            for (int k = 0; k < 480; ++k) {
                                if (k < 479 && zoomSrcCols[k] == zoomSrcCols[k + 1]) {
                                    int color = src[zoomSrcCols[k] + srcRow];
                                    dst[k + 1 + dstRow] = color;
                                    dst[k + dstRow] = color;
                                    dst[k + 1 + nextRow] = color;
                                    dst[k + nextRow] = color;
                                    ++k;
                                } else {
                                    int color = src[zoomSrcCols[k] + srcRow];
                                    dst[k + dstRow] = color;
                                    dst[k + nextRow] = color;
                                }
                            }
                            ++j;
                        } else {
                            for (int k = 0; k < 480; ++k) {
                                if (k < 479 && zoomSrcCols[k] == zoomSrcCols[k + 1]) {
                                    int color = src[zoomSrcCols[k] + srcRow];
                                    dst[k + 1 + dstRow] = color;
                                    dst[k + dstRow] = color;
                                    ++k;
                                } else {
                                    dst[k + dstRow] = src[zoomSrcCols[k] + srcRow];
                                }
                            }
                        }
                    }
                }
                GameCanvas.graphics.drawRGB(scaled, 0, 480, 0, strip * 200, 480, 200, false);
            }
        }
        captureThumbnail();
        if (inputLocked) {
            // The letterbox bars move 4 pixels per frame between 0 and 22: 0, 4, … 20, then 24 is
            // clamped to 22.
            if (letterboxHeight < 22 && (letterboxHeight += 4) > 22) {
                letterboxHeight = 22;
            }
        } else if (letterboxHeight > 0 && (letterboxHeight -= 4) < 0) {
            letterboxHeight = 0;
        }
        if (letterboxHeight > 0) {
            GameCanvas.graphics.setColor(0);
            fillRectMirrored(GameCanvas.graphics, 0, 0, 800, letterboxHeight, true);
            fillRectMirrored(GameCanvas.graphics, 0, 480 - letterboxHeight, 800, letterboxHeight, true);
        }
        if (isEscortStage() || isStageSeven() || isDemoMode()) {
            Unit.updateEffects();
            Unit.drawEffects(GameCanvas.graphics);
        }
        if (!isStageEight()) {
            Unit.updateEffects();
        } else {
            Unit.updateHud();
            Unit.drawHud();
        }
        if (player != null && player.state == 69) {
            Graphics g3 = GameCanvas.graphics;
            createSolidImage(1694509640);
            drawTiledRegion(g3, 0, 0, 800, 480);
            // Both overlay animations are created once. mapViewBack is re-pointed if images[47]
            // has been replaced.
            if (mapViewBack == null) {
                mapViewBack = new Sprite(images[47], 0, 0);
            } else if (mapViewBack.sheet != images[47]) {
                mapViewBack.setSheet(images[47]);
            }
            mapViewBack.setAnimation(69, -1);
            mapViewBack.update(frameDelta);
            mapViewBack.posX = 400;
            mapViewBack.posY = 240;
            mapViewBack.draw();
            if (mapViewFront == null) {
                mapViewFront = new Sprite(images[47], 0, 0);
            }
            mapViewFront.setAnimation(76, -1);
            mapViewFront.update(frameDelta);
            mapViewFront.posX = 400;
            mapViewFront.posY = 240;
            mapViewFront.draw();
            if ((sceneTask == null || !sceneTask.isActive()) && (textPanel == null || textPanel != null && !textPanel.isExpired()) && cameraMode != 5) {
                // arrows towards the directions the camera can still scroll
                if (cameraX > clampMinX) {
                    mapViewBack.sheet.drawAnimFrame(g3, 72, 0, 400, 240, 0, 0, 0);
                }
                // 204800 is 800 << 8 and 0x1E000 is 480 << 8, so each arrow shows only while that
                // edge of the view is short of its clamp limit.
                if (cameraX + 204800 < clampMaxX) {
                    mapViewBack.sheet.drawAnimFrame(g3, 73, 0, 400, 240, 0, 0, 0);
                }
                if (cameraY > clampMinY) {
                    mapViewBack.sheet.drawAnimFrame(g3, 70, 0, 400, 240, 0, 0, 0);
                }
                if (cameraY + 0x1E000 < bottomLimit) {
                    mapViewBack.sheet.drawAnimFrame(g3, 71, 0, 400, 240, 0, 0, 0);
                }
                if (hintBlinkTicks < 32) {
                    GameCanvas.images[1].setCurrentPalette(0);
                    GameCanvas.images[1].drawString(g3, getLine(390), 400, 120 - 8, 17);
                } else {
                    hintBlinkTicks = 0;
                }
            }
        } else if (!boostActive) {
            Unit.updateUi();
            Unit.drawUi();
        }
        Graphics g4 = GameCanvas.graphics;
        GameCanvas.graphics.setColor(0);
        grid: {
            if (revealing) {
                if (sweepDone) {
                    break grid;
                }
            } else if (!covering && gridCells[0] == 0) {
                GameCanvas.graphics.setColor(0);
                fillRectMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
                break grid;
            }
            if (covering) {
                // Once a cover has finished, the screen stays solid black.
                if (gridCells[gridCells.length - 1] >= 40) {
                    GameCanvas.graphics.setColor(0);
                    fillRectMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
                    break grid;
                }
                if (sweepDone) {
                    break grid;
                }
            }
            g4.setColor(0);
            if (covering) {
                // growing squares that cover the screen
                if (gridCells[0] == 0) {
                    // Seeding cell 0 with 1 starts the sweep, so the first frame already has size
                    // 2.
                    gridCells[0] = 1;
                }
                int size = 1;
                // size is one more than the number of started cells in the first row. The square
                // of active cells therefore grows by one row and one column per frame from the
                // top-left, giving a diagonal sweep.
                for (int i = 0; i < 20 && gridCells[i] != 0; ++i) {
                    ++size;
                }
                for (int i = 0; i < size && i < 20; ++i) {
                    for (int j = 0; j < size && j < 20; ++j) {
                        // Each cell draws a black square of its current side, centred in its
                        // 40-pixel cell, and grows 8 per frame. It covers the cell after 5 frames.
                        // Growth is held while capturingFrame is set.
                        if (gridCells[i * 20 + j] < 40) {
                            g4.fillRect(j * 40 + (40 - gridCells[i * 20 + j] >> 1), i * 40 + (40 - gridCells[i * 20 + j] >> 1), gridCells[i * 20 + j], gridCells[i * 20 + j]);
                            if (!capturingFrame) {
                                gridCells[i * 20 + j] += 8;
                            }
                        } else {
                            g4.fillRect(j * 40, i * 40, 40, 40);
                        }
                    }
                }
                // The last cell is the furthest from the top-left, so its reaching 40 means the
                // whole grid is done.
                if (gridCells[gridCells.length - 1] >= 40) {
                    sweepDone = true;
                }
            }
            if (revealing) {
                // shrinking squares that reveal the screen
                if (gridCells[0] == 0) {
                    gridCells[0] = 1;
                }
                int size = 1;
                for (int i = 0; i < 20 && gridCells[i] != 0; ++i) {
                    ++size;
                }
                if (!capturingFrame) {
                    for (int i = 0; i < size && i < 20; ++i) {
                        for (int j = 0; j < size && j < 20; ++j) {
                            if (gridCells[i * 20 + j] < 40) {
                                gridCells[i * 20 + j] += 8;
                            }
                        }
                    }
                }
                for (int i = 0; i < 20; ++i) {
                    for (int j = 0; j < 20; ++j) {
                        if (gridCells[i * 20 + j] < 40) {
                            // The reveal draws the complement: a centred square of side 40 - value
                            // that shrinks to nothing as the cell reaches 40.
                            g4.fillRect(j * 40 + (gridCells[i * 20 + j] >> 1), i * 40 + (gridCells[i * 20 + j] >> 1), 40 - gridCells[i * 20 + j], 40 - gridCells[i * 20 + j]);
                        }
                    }
                }
                if (gridCells[gridCells.length - 1] >= 40) {
                    sweepDone = true;
                }
            }
        }
        int darkness = darkLevel;
        if (darkenFrame >= 0) {
            // darkness moves from darkLevel toward darkLevel + darkenDelta over darkenLength frames.
            // With 0, 50 and 10, darkenFrame 5 gives 25. The end value is committed clamped to
            // 0..100.
            darkness += darkenDelta * darkenFrame / darkenLength;
            if (++darkenFrame == darkenLength) {
                darkenFrame = -1;
                darkLevel = clamp(darkLevel + darkenDelta, 0, 100);
            }
        }
        if (darkness > 0) {
            // Darkness 0..100 maps to alpha 0..255 in the top byte. Afterwards the solid image is
            // set back to opaque black.
            createSolidImage(darkness * 255 / 100 << 24);
            drawTiledRegion(GameCanvas.graphics, 0, 0, 800, 480);
            createSolidImage(-16777216);
        }
        if (textPanel != null) {
            textPanel.render();
        }
        if (player != null && player.spotlight) {
            GameCanvas.backGraphics.setColor(0);
            GameCanvas.backGraphics.fillRect(0, 0, 480, 800);
            Graphics graphics = GameCanvas.backGraphics;
            Image image = backBuffer;
            if (alphaMask != null) {
                // alphaMask holds one quarter of the mask, maskQuarterWidth × maskQuarterHeight bytes. The
                // full mask is twice that in each direction.
                int maskWidth = maskQuarterWidth << 1;
                int maskHeight = maskQuarterHeight << 1;
                int maskSize = maskWidth * maskHeight;
                int left = 400 - (spotRegionWidth >> 1);
                int top = 240 - (spotRegionHeight >> 1);
                int clampedLeft = clamp(left, 0, 800 - spotRegionWidth);
                int clampedTop = clamp(top, 0, 480 - spotRegionHeight);
                // Any exception while reading or mirroring skips the mask for this frame; the rest
                // of the frame still draws.
                try {
                    int[] source;
                    spotPixels = Font.scratchBuffer(source = Font.scratchBuffer(null));
                    image.getRGB(source, 0, spotRegionWidth, clampedTop, clampedLeft, spotRegionWidth, spotRegionHeight);
                    // Nearest-neighbour scales the spotRegionWidth × spotRegionHeight region into the
                    // maskWidth × maskHeight buffer, filling it from the end.
                    for (int row = maskHeight - 1; row >= 0; --row) {
                        int srcRow = row * spotRegionHeight / maskHeight * spotRegionWidth;
                        int dst = (row + 1) * maskWidth - 1;
                        for (int col = maskWidth - 1; col >= 0; --col) {
                            spotPixels[dst--] = source[srcRow + col * spotRegionWidth / maskWidth];
                        }
                    }
                    // the mask holds one quarter; it is mirrored into all four quadrants
                    int maskIndex = 0;
                    int topRight;
                    int topLeft = topRight = maskWidth / 2;
                    int bottomLeft;
                    int bottomRight = (bottomLeft = maskSize - 1) - maskWidth + 1;
                    for (int row = 0; row < maskQuarterHeight; ++row) {
                        for (int col = 0; col < maskQuarterWidth; ++col) {
                            // A negative byte sign-extends, but the shift by 24 discards the extra
                            // bits, so alpha is just the raw byte in the top 8 bits.
                            int alpha = alphaMask[maskIndex++] << 24;
                            spotPixels[topRight] = spotPixels[topRight] & 0xFFFFFF | alpha;
                            spotPixels[topLeft] = spotPixels[topLeft] & 0xFFFFFF | alpha;
                            spotPixels[bottomRight] = spotPixels[bottomRight] & 0xFFFFFF | alpha;
                            spotPixels[bottomLeft] = spotPixels[bottomLeft] & 0xFFFFFF | alpha;
                            ++topRight;
                            --topLeft;
                            ++bottomRight;
                            --bottomLeft;
                        }
                        // After a row, topRight has reached the start of the next row. Adding half
                        // the width moves it to that row's middle, and the other cursors are
                        // recomputed from it as mirror positions.
                        topRight += maskWidth >> 1;
                        bottomLeft = maskSize - 1 - topRight;
                        topLeft = topRight - 1;
                        bottomRight = bottomLeft + 1;
                    }
                    graphics.drawRGB(spotPixels, 0, maskWidth, 240 - (maskHeight >> 1), 400 - (maskWidth >> 1), maskWidth, maskHeight, true);
                } catch (Exception ignored) {
                }
            }
            deactivate(4);
            if (images[47] != null) {
                // The spotlight animation advances one frame every third animTick and wraps at the
                // frame count of animation 68.
                if (animTick % 3 == 0) {
                    ++animIndex;
                }
                int frameCount = images[47].getFrameCount(68);
                if (animIndex >= frameCount) {
                    animIndex = 0;
                }
                images[47].drawAnimFrame(GameCanvas.backGraphics, 68, animIndex, 400, 240, 0, 0, 0);
            }
            // hintBlinkTicks is reset instead of drawing the hint whenever a task or transition is
            // active, cameraMode is 5, or hintBlinkTicks has reached 32.
            if (sceneTask != null && sceneTask.isActive() || textPanel != null && (textPanel == null || textPanel.isExpired()) || cameraMode == 5 || hintBlinkTicks >= 32) {
                hintBlinkTicks = 0;
            } else {
                images[1].drawWrappedText(GameCanvas.backGraphics, getLine(391), images[1].wrapText(getLine(391), 200, false), 120, 15 + 10 + 0, 0, 4, 17, -1, false);
                images[1].setCurrentPalette(0);
                images[1].drawString(GameCanvas.backGraphics, getLine(392), 40, 335, 20);
                images[1].drawWrappedText(GameCanvas.backGraphics, getLine(392), images[1].wrapText(getLine(392), 200, false), 98, 507, 0, 4, 17, -1, false);
            }
        }
        Graphics messageGraphics = GameCanvas.graphics;
        message: {
            // The message stays hidden while the noticeTimer banner is counting.
            if (messageText != null && noticeTimer <= 0) {
                messageParams[2]++;
                images[1].measureText(messageText, null);
                String shown;
                // While messageParams[2] is below messageParams[1], the text is revealed one character
                // per frame, followed by a random capital letter A–Z.
                if (messageParams[2] < messageParams[1] && hasMessageText()) {
                    shown = new StringBuffer().append(messageText.substring(0, messageParams[2])).append((char) (65 + randomRange(0, 25))).toString();
                } else {
                    shown = messageText;
                    messageParams[3]--;
                    boolean fading = false;
                    // Once the text is complete, messageParams[3] counts down. At zero, or on key
                    // 16416 when messageParams[9] is 1, the message starts fading.
                    if (messageParams[3] <= 0 || messageParams[9] == 1 && (isKeyPressed(16416) || isKeyHeld(16416))) {
                        fading = true;
                        messageParams[3] = 0;
                    }
                    if (fading) {
                        // messageParams[4] is an opacity percentage. Boxed messages fade 12 per frame
                        // and others 3. The message is cleared once the value would drop to 3 or
                        // less.
                        if (messageParams[5] == 1) {
                            messageParams[4] -= 12;
                        } else {
                            messageParams[4] -= 3;
                        }
                        if (messageParams[4] - 3 <= 0) {
                            clearMessageText();
                            break message;
                        }
                        images[1].setAlpha(0, messageParams[4] * 255 / 100);
                    }
                }
                if (messageParams[5] == 1) {
                    wrappedLines = images[0].wrapText(messageText, 780, false);
                    // The box has a 3-pixel margin around the text anchor point.
                    int boxX = messageParams[6] - 3;
                    int boxY = messageParams[7] - 3;
                    int anchor;
                    // 0x2B tests the MIDP anchor bits RIGHT (8), HCENTER (1), BOTTOM (32) and
                    // VCENTER (2). The box is shifted so it surrounds text drawn with the same
                    // anchor.
                    if (((anchor = messageParams[8]) & 0x2B) != 0) {
                        if ((anchor & 8) != 0) {
                            boxX -= Font.textWidth;
                        } else if ((anchor & 1) != 0) {
                            boxX -= Font.textWidth >> 1;
                        }
                        if ((anchor & 32) != 0) {
                            boxY -= Font.lineHeight * wrappedLines[0];
                        } else if ((anchor & 2) != 0) {
                            boxY -= Font.lineHeight * wrappedLines[0] >> 1;
                        }
                    }
                    // The backdrop alpha is 160 at full opacity and fades with messageParams[4]. Its
                    // corner is kept in messageParams[10] and messageParams[11].
                    createSolidImage(160 * messageParams[4] / 100 << 24);
                    drawTiledRegion(messageGraphics, boxX, boxY, Font.textWidth + 6, Font.lineHeight * wrappedLines[0] + 6 + wrappedLines[0]);
                    messageParams[10] = boxX;
                    messageParams[11] = boxY;
                }
                if (shown == messageText && messageParams[3] > 40 - messageParams[1] - 12 && (messageParams[3] & 1) == 1) {
                    images[1].setCurrentPalette(2);
                } else {
                    images[1].setCurrentPalette(0);
                }
                if (Font.textWidth >= 780) {
                    wrappedLines = images[1].wrapText(messageText, 780, false);
                    images[1].drawWrappedText(messageGraphics, messageText, wrappedLines, messageParams[6], messageParams[7], 0, 999, messageParams[8], -1, false);
                } else {
                    images[1].drawString(messageGraphics, shown, messageParams[6], messageParams[7], messageParams[8]);
                }
                images[1].setAlpha(0, 255);
            }
        }
        if (cameraX2 <= 0) {
            cameraX2 = 0;
        } else if (!isEscortStage() || licensed && Actor.hudVisible) {
            images[1].setCurrentPalette(0);
            // Times are milliseconds shown as MM:SS.cc, so 83450 gives 01:23.45. A value at or
            // below 0 is clamped to 0 and not drawn.
            int seconds = cameraX2 / 1000;
            String text = seconds / 60 <= 0 ? "00:" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("00.").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(seconds % 60)).append(".").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append(".").toString());
            text = cameraX2 / 10 % 100 <= 0 ? new StringBuffer().append(text).append("00").toString() : (cameraX2 / 10 % 100 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(cameraX2 / 10 % 100)).toString() : new StringBuffer().append(text).append(Integer.toString(cameraX2 / 10 % 100)).toString());
            GameCanvas.graphics.setColor(0);
            fillRectMirrored(GameCanvas.graphics, 665, 75, 130, 30, true);
            images[1].drawString(GameCanvas.graphics, text, 665, 75, 20);
        }
        if (extraTimer <= 0) {
            extraTimer = 0;
        } else {
            images[1].setCurrentPalette(2);
            int seconds = extraTimer / 1000;
            String text = seconds / 60 <= 0 ? "00:" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("00.").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(seconds % 60)).append(".").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append(".").toString());
            text = extraTimer / 10 % 100 <= 0 ? new StringBuffer().append(text).append("00").toString() : (extraTimer / 10 % 100 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(extraTimer / 10 % 100)).toString() : new StringBuffer().append(text).append(Integer.toString(extraTimer / 10 % 100)).toString());
            images[1].drawString(GameCanvas.graphics, text, extraTimerX, extraTimerY, 20);
            images[1].setCurrentPalette(0);
        }
        if (noticeTimer <= 0) {
            noticeTimer = 0;
        } else {
            images[1].setCurrentPalette(0);
            int seconds = noticeTimer / 1000;
            // This banner drops the minutes under one minute and does not pad seconds: 9000 shows
            // 9, and 65000 shows 01:5.
            String text = seconds / 60 <= 0 ? "" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("0").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("").append(Integer.toString(seconds % 60)).append("").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append("").toString());
            createSolidImage(-1442840576);
            drawTiledRegion(GameCanvas.graphics, 0, 105, screenWidth, 30);
            images[1].drawString(GameCanvas.graphics, text, 680, 115, 20);
        }
        // This timer draws to the back buffer, not the screen graphics.
        Graphics g5 = GameCanvas.backGraphics;
        if (bufferedTimer <= 0) {
            bufferedTimer = 0;
        } else {
            images[1].setCurrentPalette(2);
            int seconds = bufferedTimer / 1000;
            String text = seconds / 60 <= 0 ? "00:" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("00.").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(seconds % 60)).append(".").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append(".").toString());
            text = bufferedTimer / 10 % 100 <= 0 ? new StringBuffer().append(text).append("00").toString() : (bufferedTimer / 10 % 100 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(bufferedTimer / 10 % 100)).toString() : new StringBuffer().append(text).append(Integer.toString(bufferedTimer / 10 % 100)).toString());
            images[1].drawString(g5, text, 665, 75, 20);
            images[1].setCurrentPalette(0);
        }
        if (grayscaleActive) {
            // The overlay stays for 100 frames after grayscaleActive is set, and is drawn once more
            // on the frame it clears.
            if (++grayscaleFrames > 100) {
                grayscaleActive = false;
                grayscaleFrames = 0;
            }
            drawGrayscale(GameCanvas.graphics, Font.scratchBuffer(null));
        }
        if (flashTimer > 0) {
            if (bloodEnabled) {
                // player must be non-null while flashTimer is positive. When it uses the back
                // buffer, graphics is switched to it for the rest of the frame.
                if (player.usesBackBuffer()) {
                    GameCanvas.graphics = GameCanvas.backGraphics;
                    fillScreenImage(1493106688);
                } else {
                    fillScreenImage(1493106688);
                }
            } else {
                if (player.usesBackBuffer()) {
                    GameCanvas.graphics = GameCanvas.backGraphics;
                }
                fillScreenImage(1486971924);
            }
            --flashTimer;
        }
        if (swingNoticeShown) {
            images[1].setCurrentPalette(0);
            String text = getLine(383);
            images[1].measureText(text, null);
            int iconWidth = images[40].getFrameWidth(13);
            int boxWidth = Font.textWidth + iconWidth;
            int boxHeight = Font.lineHeight << 1;
            createSolidImage(-1610612736);
            drawTiledRegion(GameCanvas.graphics, 400 - boxWidth / 2 - 6, 240 - boxHeight / 2 - 2, boxWidth + 12, boxHeight + 5);
            images[40].drawFrame(GameCanvas.graphics, 13, 400 - boxWidth / 2 + images[40].getFrameWidth(13) / 2, 240, 6, 0, 0);
            images[1].drawString(GameCanvas.graphics, text, 400 - boxWidth / 2 + iconWidth, 240, 6);
        }
        if (messageTimer > 0) {
            messageTimer--;
            images[1].setCurrentPalette(0);
            int iconFrame = 5;
            // Icon frames 5 to 9 follow Player.iconIndex 0 to 4; any other index uses frame 5.
            if (Actor.iconIndex >= 0 && Actor.iconIndex <= 4) {
                iconFrame = 5 + Actor.iconIndex;
            }
            String text = getLine(389);
            images[1].measureText(text, null);
            int iconWidth = images[14].getFrameWidth(iconFrame);
            int boxWidth = Font.textWidth + iconWidth + 10;
            int halfHeight = Font.lineHeight + 3;
            int left = 400 - boxWidth / 2;
            createSolidImage(-1610612736);
            drawTiledRegion(GameCanvas.graphics, 0, 240 - halfHeight, 800, halfHeight << 1);
            images[14].drawFrame(GameCanvas.graphics, iconFrame, left - images[14].getFrameOffsetX(iconFrame), 223, 0, 0, 0);
            images[1].drawString(GameCanvas.graphics, text, left + iconWidth + 10, 239, 6);
            // Returning here skips the reset below, so messageTimer keeps counting down over later
            // frames.
            return;
        }
        // This is reached only when messageTimer is not positive, so a negative value is clamped
        // to 0.
        messageTimer = 0;
    }

   private static void resetTimers() {
      lastTime = 0L;
      elapsedTime = 0L;
      startTime = System.currentTimeMillis();
      taskTime = 0L;
   }

   static boolean isQuickPlay() {
      return Unit.hasFlag(flagBits, 2);
   }

   private static void clearGridCells() {
      for (int i = 0; i < gridCells.length; i++) gridCells[i] = 0;
   }

   public static void beginTransition() {
      revealing = true;
      sweepDone = false;
      // covering and the grid are kept only while a task exists, flag 2 is set and the task's
      // commandsRun is below 10.
      if (sceneTask == null || !Unit.hasFlag(flagBits, 2) || sceneTask.commandsRun >= 10) {
         covering = false;
         clearGridCells();
      }
   }

   public static void endTransition() {
      revealing = false;
      covering = true;
      sweepDone = false;
      clearGridCells();
   }

   public static void resetState() {
      revealing = false;
      sweepDone = false;
      clearGridCells();
   }

   public static boolean hasBusyScreen(boolean skipIgnored) {
      for (int i = 0; i < Unit.count; i++) {
         Unit screen = Unit.entities[i];
         if (skipIgnored) {
            // With skipIgnored, screens marked ignored never count as busy.
            if (screen.isActive() && !screen.isIgnored() && !screen.isInState(0)) {
               return true;
            }
         } else if (screen.isActive() && !screen.isInState(0)) {
            return true;
         }
      }
      return false;
   }

   public static void decayBufferedTimer() {
      // Never goes below zero.
      bufferedTimer -= frameDelta;
      if (bufferedTimer < 0) {
         bufferedTimer = 0;
      }
   }

   public static void lockInput() {
      // Only the first lock resets letterboxHeight, so locking twice keeps its progress.
      if (!inputLocked) {
         inputLocked = true;
         letterboxHeight = 0;
      }
   }

   public static void unlockInput() {
      inputLocked = false;
   }

   static boolean isReady() {
      // While locked this is always true. Otherwise sceneTask must be non-null, since its scriptId
      // indexes taskScriptIds.
      return inputLocked ? true : currentStage == 0 && taskScriptIds[sceneTask.scriptId] == 1;
   }

   public static Unit createFadeOverlay(int fromColor, int toColor, int step, int layer) {
      // These fields hold the current colour, the target colour and the step that updateFade uses.
      fadeColor = fromColor;
      fadeTargetColor = toColor;
      fadeColorStep = step;
      Unit overlay = Unit.spawn(0, 0, -1, -1, 0, layer, 100);
      overlay.renderFlags = 128;
      overlay.kind = 6005;
      colorFadeActive = true;
      return overlay;
   }

   public static void clearOverlay() {
      colorFadeActive = false;
   }

   // Steps each ARGB channel of the current colour toward the target colour
   public static void updateFade() {
      if (colorFadeActive) {
         if (fadeColor != fadeTargetColor) {
            // Unsigned shift, so an opaque alpha reads 255 rather than a negative value.
            int alpha = fadeColor >>> 24;
            int red = fadeColor >> 16 & 255;
            int green = fadeColor >> 8 & 255;
            int blue = fadeColor & 255;
            int targetAlpha = fadeTargetColor >>> 24;
            int targetRed = fadeTargetColor >> 16 & 255;
            int targetGreen = fadeTargetColor >> 8 & 255;
            int targetBlue = fadeTargetColor & 255;
            int diffAlpha;
            if ((diffAlpha = targetAlpha - alpha) != 0) {
               if (Math.abs(diffAlpha) < fadeColorStep) {
                  alpha = targetAlpha;
               } else if (diffAlpha > 0) {
                  alpha += fadeColorStep;
               } else {
                  alpha -= fadeColorStep;
               }
            }

            int diffRed;
            if ((diffRed = targetRed - red) != 0) {
               if (Math.abs(diffRed) < fadeColorStep) {
                  red = targetRed;
               } else if (diffRed > 0) {
                  red += fadeColorStep;
               } else {
                  red -= fadeColorStep;
               }
            }

            int diffGreen;
            if ((diffGreen = targetGreen - green) != 0) {
               if (Math.abs(diffGreen) < fadeColorStep) {
                  green = targetGreen;
               } else if (diffGreen > 0) {
                  green += fadeColorStep;
               } else {
                  green -= fadeColorStep;
               }
            }

            int diffBlue;
            if ((diffBlue = targetBlue - blue) != 0) {
               if (Math.abs(diffBlue) < fadeColorStep) {
                  blue = targetBlue;
               } else if (diffBlue > 0) {
                  blue += fadeColorStep;
               } else {
                  blue -= fadeColorStep;
               }
            }

            fadeColor = alpha << 24 | red << 16 | green << 8 | blue;
         }
         // The fade ends only once the current alpha reaches zero; until then the overlay keeps
         // its colour.
         if ((fadeColor & -16777216) != 0) {
            // The top byte of the target is all ones only for a fully opaque target such as
            // 0xFF000000, and only then is the screen filled.
            if (fadeTargetColor >> 24 == -1) {
               int color = fadeColor;
               graphics.setColor(color);
               fillRectMirrored(graphics, 0, 0, 800, 480, true);
            }
         } else {
            colorFadeActive = false;
         }
      }
   }

   /**
    * Counting down from 5 takes six calls. The screen is filled red on the second call and white
    * on the fourth. Java's -1 % 4 is -1, so the last call draws nothing.
    */
   private static void updateBlink() {
      if (fadeStep >= 0) {
         fadeStep--;
         if (fadeStep % 4 == 3) {
            graphics.setColor(16711680);
            fillRectMirrored(graphics, 0, 0, 800, 480, true);
         }

         if (fadeStep % 4 == 1) {
            graphics.setColor(-1);
            fillRectMirrored(graphics, 0, 0, 800, 480, true);
         }
      }
   }

   public static void startBlink() {
      fadeStep = 5;
   }

   public static void startShake() {
      shakeFrames = 5;
   }

   public static void setShakeFrames(int frames) {
      shakeFrames = frames;
   }

   private static void drawShakeFrame(int color) {
      if (shakeFrames > 0) {
         shakeFrames--;
         // The border alpha runs 60, 50 ... 10 percent, then wraps back to 60. At 60 the alpha
         // byte is 255 * 60 / 100 = 153.
         fadeMax -= 10;
         if (fadeMax <= 0) {
            fadeMax = 60;
         }

         if (isScrollStageAt(currentStage)) {
            // With either image missing, the frame still uses up a shake frame but draws nothing.
            if (borderHorizontal == null || logo == null) {
               return;
            }

            graphics.drawImage(borderHorizontal, 0, 0, 0);
            graphics.drawImage(borderHorizontal, 475, 0, 0);
            graphics.drawImage(logo, 0, 0, 0);
            graphics.drawImage(logo, 0, 795, 0);
         } else {
            // The colour is ORed under the computed alpha, so its own top byte should be zero.
            createSolidImage(255 * fadeMax / 100 << 24 | color);
            // A 5-pixel band around the 800 by 480 screen. The top and bottom bands start at x 5
            // so they do not overlap the side bands.
            drawTiledRegion(graphics, 5, 0, 790, 5);
            drawTiledRegion(graphics, 5, 475, 790, 5);
            drawTiledRegion(graphics, 0, 0, 5, 480);
            drawTiledRegion(graphics, 795, 0, 5, 480);
         }
      }
   }

   public static void updateFailGrayscale(boolean confirm) {
      // The grayscale ends, for the fail menu, only when confirmed after at least 20 of its
      // frames. Otherwise it stays active.
      if (grayscaleFrames >= 20 && confirm) {
         grayscaleActive = false;
         grayscaleFrames = 0;
         setGameState(15);
      } else {
         grayscaleActive = true;
      }
   }

   public static void resetScreenEffects() {
      clearFlag(0);
      fireHeld = false;
      brightenStep = -1;
      Unit.suspended = false;
      grayscaleActive = false;
      grayscaleFrames = 0;
      resetEffects();
   }

   // Copies the screen in strips and sets green and blue to the red channel
   private static final void drawGrayscale(Graphics g, int[] pixels) {
      if (!grayscaleActive) {
         return;
      }
      // The buffer is read as rows of 480 pixels. It must hold at least two rows, or the strip
      // size is zero and the offset never advances.
      int stripLimit = pixels.length / 480;
      int offset = 0;

      boolean lastStrip = false;
      while (!lastStrip) {
         int stripSize;
         if ((stripSize = 800 - offset) > stripLimit) {
            // Full strips take one row less than the buffer holds. Only the last strip, once the
            // rest fits, uses the exact remainder.
            stripSize = stripLimit - 1;
         } else {
            lastStrip = true;
         }
         drawBitmap(pixels, 480, 0, offset, 480, stripSize);
         int[] buffer = pixels;
         int index = stripSize * 480;
         while (--index >= 0) {
            int pixel = buffer[index];
            int red = pixel >> 16 & 255 & 255;
            buffer[index] = pixel & ~0xffff | red << 8 | red;
         }

         drawFrame(g, pixels, 480, 0, offset, 480, stripSize, false);
         offset += stripSize;
      }
   }

   public static final void drawBitmap(int[] pixels, int scanLength, int x, int y, int width, int height) {
      if (bufferReady) {
         getImageRgb(backBuffer, pixels, 0, scanLength, x, y, width, height);
      }
   }

   private static void drawFrame(Graphics g, int[] pixels, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      drawRgb(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
   }

   public static void resetEffects() {
      deactivate(13);
      zoomLevel = -1;
      boostActive = false;
   }

   public static void startBrighten() {
      brightenStep = 0;
   }

   /**
    * Any running animation is first folded into darkLevel. At frame 5 of 10 with delta 50 from 20,
    * the value becomes 45.
    */
   static void startFade(int delta, int length) {
      if (darkenFrame > 0) {
         darkLevel = clamp(darkLevel + darkenDelta * darkenFrame / darkenLength, 0, 100);
      }

      // A new animation is refused when it has no length or would push past 100 or below 0.
      // darkenFrame of -1 marks no animation.
      if (length <= 0 || darkLevel == 100 && delta > 0 || darkLevel == 0 && delta < 0) {
         darkenFrame = -1;
         return;
      }
      darkenDelta = delta;
      darkenLength = length;
      darkenFrame = 0;
   }

   static void cancelFade() {
      darkenFrame = -1;
      darkLevel = 0;
   }

   // Maps a key code to its bit in the key masks
   private static int keyToMask(int keyCode) {
      switch (keyCode) {
         case -8:
            return 131072;
         case -7:
            return 65536;
         case -6:
            return 32768;
         case -5:
            return 16384;
         case -4:
            return 8192;
         case -3:
            return 4096;
         case -2:
            return 2048;
         case -1:
            return 1024;
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         case 1009:
            return 1048576;
         case 1010:
            return 2097152;
         default:
            return 0;
      }
   }

   protected final void keyPressed(int keyCode) {
      // Press bits accumulate until clearKeys. A key that is pressed stays set in heldKeys until
      // then.
      newPresses |= keyToMask(keyCode);
      heldKeys |= newPresses;
      keysDown |= newPresses;
   }

   protected final void keyReleased(int keyCode) {
      newReleases |= keyToMask(keyCode);
      // A released key leaves the held set keysDown but stays recorded in newReleases.
      keysDown &= ~newReleases;
   }

   public static boolean isKeyHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   public static boolean areKeysHeld(int mask1, int mask2) {
      return (heldKeys & mask1) != 0 && (heldKeys & mask2) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static boolean isKeyActive(int mask) {
      return (pressedKeys & mask) != 0 || (heldKeys & mask) != 0;
   }

   public static boolean wasKeyReleased(int mask) {
      return (releasedKeys & mask) != 0;
   }

   public static boolean isKeyTapped(int mask) {
      // This is true only when the pressed set equals lastPressedKeys exactly and ticksSincePress is under
      // 5.
      return (pressedKeys & mask) != 0 && pressedKeys == lastPressedKeys && ticksSincePress < 5;
   }

   public static boolean hasAnyKey() {
      return pressedKeys != 0;
   }

   public static void clearKeys() {
      keysDown = 0;
      heldKeys = 0;
      pressedKeys = 0;
      newPresses = 0;
      releasedKeys = 1;
      newReleases = 1;
      heldTicks = 0;
   }

   public static int toWorldX(int value) {
      // The arithmetic shift drops 8 fraction bits and floors negatives, so -1 becomes -1, not 0.
      return (value >> 8) - Sprite.layerInfo[0][13];
   }

   public static int toWorldY(int value) {
      return (value >> 8) - Sprite.originY();
   }

   static int deltaX(int value) {
      return roundFixed(value) - roundFixed(cameraX);
   }

   static int deltaY(int value) {
      return roundFixed(value) - roundFixed(cameraY);
   }

   public static void setEntityTarget(Unit target) {
      // A null target is ignored and the previous target remains.
      if (target != null) {
         cameraTargetUnit = target;
         cameraMode = 5;
         cameraMaxStep = 3072;
      }
   }

   public static void setSceneTarget(Waypoint target) {
      if (target != null) {
         // A scene target clears the unit target. Setting a unit target leaves cameraTargetPoint as
         // it was.
         cameraTargetUnit = null;
         cameraTargetPoint = target;
         cameraMode = 5;
         cameraMaxStep = 3072;
      }
   }

   /**
    * The result is limited to plus or minus limit, and the division truncates toward zero. A value
    * of -7 gives -3, and 30 with limit 10 gives 10.
    */
   private static int clampHalf(int value, int limit) {
      int half = value / 2;
      if (half > limit) {
         half = limit;
      } else if (half < -limit) {
         half = -limit;
      }

      return half;
   }

    /**
     * Runs once per frame: picks a target for the current camera mode, clamps it to the world,
     * moves the camera toward it, then scrolls the background and recomputes the view and active
     * bounds. Positions are in world units; the view spans 204800 x 122880 (800 x 480 after >> 8).
     */
    private static void updateCamera() {
        // With no player nothing is updated, so the camera, bounds and background all keep last
        // frame's values.
        if (player == null) {
            return;
        }
        // A dead locked target is dropped first, so it never gets the signal(64) below.
        if (Unit.lockedTarget != null && !Unit.lockedTarget.isAlive()) {
            Unit.lockedTarget = null;
        }
        // Drop focus targets that no longer touch the player's bounds
        if (player.usesBodyBounds()) {
            if (Unit.focusTarget != null && !Unit.overlaps(player.bounds, Unit.focusTarget.bounds)) {
                Unit.focusTarget.signal(64);
                Unit.focusTarget = null;
            }
            if (Unit.lockedTarget != null && !Unit.overlaps(player.bounds, Unit.lockedTarget.bounds)) {
                Unit.lockedTarget.signal(64);
                Unit.lockedTarget = null;
            }
        } else {
            if (Unit.focusTarget != null && !Unit.overlaps(player.senseBounds, Unit.focusTarget.bounds)) {
                Unit.focusTarget.signal(64);
                Unit.focusTarget = null;
            }
            if (Unit.lockedTarget != null && !Unit.overlaps(player.senseBounds, Unit.lockedTarget.bounds)) {
                Unit.lockedTarget.signal(64);
                Unit.lockedTarget = null;
            }
        }
        // Scrolling levels force mode 3 on every frame, which overrides any mode set elsewhere.
        if (isScrollStageAt(currentStage)) {
            cameraMode = 3;
        } else {
            Unit.trackFocus();
        }
        // Shake flips the offset every frame until the time runs out
        if (shakeTime > 0) {
            // With startShake(3, 0, 4) the applied X offsets are -3, 3, -3, 3, then 0 once
            // shakeTime has run out.
            shakeTime--;
            shakeX = -shakeX;
            shakeY = -shakeY;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        // When centered, the player sits mid-view and the smooth follow below is skipped in favour
        // of easeToTarget.
        boolean centered = false;
        switch (cameraMode) {
            case 0:
                {
                    int focusX = player.posX;
                    int focusY = player.posY - player.height;
                    // "break offsetSelection" skips the lookDirection switch; a plain break, as
                    // for actions 31 and 37, falls through to it.
                    offsetSelection: {
                        switch (player.action) {
                            case 3:
                                centered = true;
                                break offsetSelection;
                            case 31:
                            case 37:
                                break;
                            case 46:
                                if (isStageSeven()) {
                                    if (player.mount != null && player.mount.isActive() && player.mount.isReady()) {
                                        centered = true;
                                        break offsetSelection;
                                    }
                                    if (player.target != null) {
                                        if (player.target.vars[6] < player.target.posX - 10240) {
                                            // 700<<8 (179200) keeps the player near the right edge
                                            // of the view, 25600 near the left edge, and 400<<8
                                            // (102400) at the middle.
                                            targetX = player.posX - (700 << 8);
                                            speedX = 4096;
                                            break offsetSelection;
                                        }
                                        if (player.target.vars[6] > player.target.posX + 10240) {
                                            targetX = player.posX - 25600;
                                            speedX = 4096;
                                            break offsetSelection;
                                        }
                                        targetX = player.posX - (400 << 8);
                                        speedX = 4096;
                                        break offsetSelection;
                                    }
                                    break;
                                }
                                centered = true;
                                break;
                            default:
                                {
                                    Unit companion;
                                    if ((companion = Actor.companion) != null) {
                                        int[] area = mapBounds;
                                        // The companion counts as off screen once it leaves
                                        // mapBounds shrunk by 5120 on every side.
                                        if (!Unit.contains(companion.posX, companion.posY, area[0] + 5120, area[1] + 5120, area[2] - 5120,
                                                area[3] - 5120)) {
                                            // Aim at the midpoint between the player and the companion
                                            int sumX = focusX + companion.posX;
                                            int sumY = focusY + companion.posY;
                                            focusX = sumX >> 1;
                                            focusY = sumY >> 1;
                                            centered = true;
                                        }
                                    }
                                    break offsetSelection;
                                }
                        }
                        switch (player.lookDirection) {
                            case 2:
                                if (isKeyHeld(4112)) {
                                    targetX = player.posX - (700 << 8);
                                    speedX = 4096;
                                }
                                break;
                            case 4:
                                if (isKeyHeld(8256)) {
                                    targetX = player.posX - 25600;
                                    speedX = 4096;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Status 60 always forces centering, whatever was selected above.
                    centered |= player.hasStatus(60);
                    // The lead is the player's distance from the left view edge. 68266 is about a
                    // third of 204800 and 136534 about two thirds, so the view shows more space
                    // ahead of the player. While aiming it becomes 51200 (a quarter), or 158720
                    // when facing left.
                    int lead = 68266;
                    boolean facingLeft;
                    if (facingLeft = player.isFlipped()) {
                        lead = 136534;
                    }
                    if (isTypeThreeCurrent()) {
                        lead = 51200;
                        if (facingLeft) {
                            lead = 158720;
                        }
                    }
                    if (!cheatEnabled[2]) {
                        // A lookAhead value is used only inside a range: between 10240 and the
                        // lead when facing right, and between the lead and 194560 when facing
                        // left.
                        int lookAhead = player.lookAhead << 8;
                        if (facingLeft) {
                            if (lookAhead > lead && lookAhead < 194560) {
                                lead = lookAhead;
                            }
                        } else if (lookAhead > 10240 && lookAhead < lead) {
                            lead = lookAhead;
                        }
                    }
                    if (centered) {
                        // Status 60 moves the target a further 17920 left, so the player shows 70
                        // pixels right of centre.
                        targetX = focusX - 102400;
                        if (player.hasStatus(60)) {
                            targetX -= 17920;
                        }
                    } else if (isTypeThreeAt(currentStage)) {
                        // Low-camera levels centre the player, except under state 11 or status 37,
                        // 50, 11 or 12 while vars[41] is 0 or 4; then the facing lead applies.
                        if (player.state != 11 && !player.hasStatus(37) && !player.hasStatus(50) && !player.hasStatus(11) && !player.hasStatus(12)
                                || player.vars[41] != 0 && player.vars[41] != 4) {
                            // On special stages with action 46 targetX is left as set in the
                            // action switch above.
                            if (!isStageSeven() || player.action != 46) {
                                // These calls pass horizontal only, so their leadY argument is
                                // ignored; the Y target comes from the second call below.
                                aimCamera(focusX, focusY, 102400, 97536, true, false);
                            }
                        } else {
                            aimCamera(focusX, focusY, lead, 97536, true, false);
                        }
                    } else {
                        aimCamera(focusX, focusY, lead, 61440, true, false);
                    }
                    if (!isTypeThreeAt(currentStage) && isDemoMode()) {
                        // The Y target here is focusY - 116224 + 20480 = focusY - 95744, against
                        // focusY - 92160 (61440 * 3 / 2) for the normal call.
                        aimCamera(focusX, focusY, 102400, 116224, false, true);
                        break;
                    }
                    aimCamera(focusX, focusY, 102400, 61440, false, true);
                    break;
                }
            case 1:
                {
                    Unit.dragCamera();
                    Unit vehicle;
                    if (player != null && player.vehicle != null && (vehicle = player.vehicle).kind == 48 && vehicle.vars[9] != 0) {
                        // targetX/Y still hold last frame's camera position, so the vehicle's
                        // vars[3]/vars[4] move by the same amount the camera was dragged this
                        // frame.
                        vehicle.vars[3] += cameraX - targetX;
                        vehicle.vars[4] += cameraY - targetY;
                    }
                    // Copying the camera into the target keeps the clamp and the snap below from
                    // pulling the dragged camera back.
                    targetX = cameraX;
                    targetY = cameraY;
                    break;
                }
            case 3:
                // The camera stays pinned at the origin and only runDistance advances;
                // anchorY therefore equals Config.groundLine.
                runDistance += runStep;
                cameraY = 0;
                cameraX = 0;
                cameraSpeed = 400;
                anchorY = (cameraY >> 8) + Config.groundLine;
                break;
            case 4:
                {
                    if (player.vehicle != null) {
                        player.vehicle.steerCamera();
                    }
                    // The left and top limits are never below 0. The right and bottom limits are
                    // the world edge minus one view, so the view never runs past the world.
                    int minX = Math.max(Unit.worldBounds[0], 0);
                    int right = Unit.worldBounds[2];
                    int minY = Math.max(Unit.worldBounds[1], 0);
                    int bottom = Unit.worldBounds[3];
                    int maxX = right - 204800;
                    int maxY = bottom - 122880;
                    if (cameraX < minX) {
                        cameraX = minX;
                    } else if (cameraX > maxX) {
                        cameraX = maxX;
                    }
                    if (cameraY < minY) {
                        cameraY = minY;
                        break;
                    }
                    if (cameraY > maxY) {
                        cameraY = maxY;
                    }
                    break;
                }
            case 5:
                {
                    int goalX;
                    int goalY;
                    if (cameraTargetUnit != null) {
                        goalX = cameraTargetUnit.posX;
                        goalY = cameraTargetUnit.posY;
                    } else {
                        if (cameraTargetPoint == null) {
                            // With neither a focus actor nor a focus point, mode 5 leaves the
                            // camera where it is.
                            break;
                        }
                        goalX = cameraTargetPoint.x;
                        goalY = cameraTargetPoint.y;
                    }
                    int destX = goalX - 102400;
                    int destY = goalY - 61440;
                    int dx = destX - cameraX;
                    int dy = destY - cameraY;
                    // The goal puts the focus at the middle of the view: half a view (102400 x
                    // 61440) to the right of and below the camera.
                    cameraX += clampHalf(dx, cameraMaxStep);
                    cameraY += clampHalf(dy, cameraMaxStep);
                    // Snap once both axes are within one step
                    if (Math.abs(destX - cameraX) < cameraMaxStep && Math.abs(destY - cameraY) < cameraMaxStep) {
                        cameraX = destX;
                        cameraY = destY;
                    }
                    int minX = Math.max(Unit.worldBounds[0], 0);
                    int right = Unit.worldBounds[2];
                    int minY = Math.max(Unit.worldBounds[1], 0);
                    int bottom = Unit.worldBounds[3];
                    int maxX = right - 204800;
                    int maxY = bottom - 122880;
                    if (cameraX < minX) {
                        cameraX = minX;
                    } else if (cameraX > maxX) {
                        cameraX = maxX;
                    }
                    if (cameraY < minY) {
                        cameraY = minY;
                        break;
                    }
                    if (cameraY > maxY) {
                        cameraY = maxY;
                    }
                    break;
                }
            case 6:
                // Mode 6 only moves vertically and is not clamped to the world here; only the >= 0
                // clamp further down applies.
                cameraY += speedY;
                break;
            case 7:
                {
                    // Mode 7 moves by the player's camera velocity and then clamps the whole view
                    // inside the world.
                    speedX = player.cameraVelX;
                    speedY = player.cameraVelY;
                    cameraX += speedX;
                    cameraY += speedY;
                    int minX = Math.max(Unit.worldBounds[0], 0);
                    int right = Unit.worldBounds[2];
                    int minY = Math.max(Unit.worldBounds[1], 0);
                    int bottom = Unit.worldBounds[3];
                    int viewRight = 204800 + cameraX;
                    int viewBottom = 122880 + cameraY;
                    if (cameraX < minX) {
                        cameraX = minX;
                    } else if (viewRight > right) {
                        cameraX = right - 204800;
                    }
                    if (cameraY < minY) {
                        cameraY = minY;
                        break;
                    }
                    if (viewBottom > bottom) {
                        cameraY = bottom - 122880;
                    }
                    break;
                }
            default:
                break;
        }
        // The target is clamped for every mode. Only modes 0 and 1 move the camera toward it
        // below; the other modes set cameraX/Y directly above.
        int minX = Math.max(Unit.worldBounds[0], 0);
        int right = Unit.worldBounds[2];
        int minY = Math.max(Unit.worldBounds[1], 0);
        int bottom = Unit.worldBounds[3];
        clampMinX = minX;
        clampMinY = minY;
        clampMaxX = right;
        bottomLimit = bottom;
        int maxX = right - 204800;
        int maxY = bottom - 122880;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY > maxY) {
            targetY = maxY;
        }
        switch (cameraMode) {
            case 0:
                // A non-zero vars[27] is a minimum horizontal speed, and the camera eases instead
                // of following.
                if (player.vars[27] != 0) {
                    if (speedX < player.vars[27]) {
                        speedX = player.vars[27];
                    }
                    easeToTarget();
                    break;
                }
                // The smooth follow runs only while the player moves freely and the view is not
                // centered; otherwise it falls through to easeToTarget.
                if (player.grabbedBy == null && Unit.cameraFollow && !centered && !player.isStunned() && !player.isWarping() && !player.isClimbing()) {
                    if (player.isLaunched()) {
                        easeToTarget();
                        break;
                    }
                    int dx = targetX - cameraX;
                    int dy = targetY - cameraY;
                    int distX = Math.abs(dx);
                    int distY = Math.abs(dy);
                    int stepX = Math.abs(speedX);
                    if (player.hasStatus(0)) {
                        if (distX <= 2560) {
                            if ((stepX = Math.abs(speedX = decelerate(speedX, dx))) < 512 && distX >= 512) {
                                // The step never drops below 512 while at least 512 away, so the
                                // last stretch still closes.
                                stepX = Math.abs(speedX = dx >= 0 ? 512 : -512);
                            }
                        } else {
                            // Far away the step is a fifth of the distance, so dx = 10000 gives a
                            // speed of 2000 and the camera slows as it closes in.
                            stepX = Math.abs(speedX = dx / 5);
                        }
                    } else if (player.action == 46 && isStageSeven()) {
                        // Action 46 on special stages pans at a fixed 4096 per frame; when dx is 0
                        // the old speed stays, but the snap below applies.
                        if (dx < 0) {
                            speedX = -4096;
                        } else if (dx > 0) {
                            speedX = 4096;
                        }
                    } else {
                        speedX = accelerate(speedX, dx);
                    }
                    int stepY;
                    if (player.hasStatus(0)) {
                        if (distY <= 2560) {
                            if ((stepY = Math.abs(speedY = decelerate(speedY, dy))) < 512 && distY >= 512) {
                                speedY = dy >= 0 ? 512 : -512;
                            }
                        } else {
                            stepY = Math.abs(speedY = dy / 5);
                        }
                    } else {
                        stepY = Math.abs(speedY = accelerate(speedY, dy));
                    }
                    // When the remaining distance is within one step or 512, the camera snaps to
                    // the target and stops.
                    if (distX > stepX && distX > 512) {
                        // If the player moves against the pan direction, the camera holds still
                        // this frame instead of moving away from the player.
                        if (!player.freeCamera && !sameSign(player.velX, speedX) && player.action != 11 && player.action != 0 && player.action != 46) {
                            speedX = 0;
                        } else {
                            cameraX += speedX;
                        }
                    } else {
                        cameraX = targetX;
                        speedX = 0;
                    }
                    if (distY > stepY && distY > 512) {
                        if (!player.freeCamera && !sameSign(player.velY, speedY)) {
                            speedY = 0;
                            break;
                        }
                        cameraY += speedY;
                        break;
                    }
                    cameraY = targetY;
                    speedY = 0;
                    break;
                }
                easeToTarget();
                break;
            case 1:
                cameraX = targetX;
                cameraY = targetY;
                break;
            default:
                break;
        }
        // With cheat flag 2 the camera jumps to the target every frame and the focus and lock
        // targets are dropped.
        if (cheatEnabled[2]) {
            Unit.focusTarget = null;
            Unit.lockedTarget = null;
            cameraX = targetX;
            cameraY = targetY;
        }
        // Shake is added after smoothing, straight into cameraX/Y, so it never feeds into the
        // follow speeds.
        cameraX += shakeX << 8;
        cameraY += shakeY << 8;
        // The >= 0 clamp comes after the shake, so a shake cannot push the camera into negative
        // coordinates.
        if (!allowsNegativeCamera()) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        int pixelX = roundFixed(cameraX);
        int pixelY = roundFixed(cameraY);
        // Scroll the background layers of the level; each layer entry takes four bytes
        switch (stageTypes[currentStage]) {
            case 0:
            case 3:
            case 4:
                for (int index = 0; index < stageLayers[currentStage].length; index += 4) {
                    byte layer;
                    // A layer id of -1 marks an empty slot.
                    if ((layer = stageLayers[currentStage][index]) != -1) {
                        Sprite.scrollLayer(layer, pixelX, pixelY);
                    }
                }
                break;
            case 2:
                {
                    // Mode 2 scrolls horizontally by 24 per frame regardless of the camera,
                    // wrapping at the first layer's width minus 800; a width of 2400 wraps at
                    // 1600.
                    parallaxX += 24;
                    byte firstLayer = stageLayers[currentStage][0];
                    int wrap = Sprite.layerInfo[firstLayer][5] - 800;
                    if (parallaxX > wrap) {
                        parallaxX -= wrap;
                    }
                    for (int index = 0; index < stageLayers[currentStage].length; index += 4) {
                        byte layer;
                        if ((layer = stageLayers[currentStage][index]) != -1) {
                            Sprite.scrollLayer(layer, parallaxX, pixelY);
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // cameraBounds is the visible window. mapBounds adds half a view on each side, so with
        // cameraX = 0 it spans X from -102400 to 307200.
        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 204800;
        cameraBounds[3] = cameraY + 122880;
        mapBounds[0] = cameraX - 102400;
        mapBounds[1] = cameraY - 61440;
        mapBounds[2] = cameraX + 204800 + 102400;
        mapBounds[3] = cameraY + 122880 + 61440;
    }

    public static void setCameraMode(int mode) {
        if (cameraMode != mode) {
            cameraMode = mode;
        }
    }

    public static void stopShake() {
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Also vibrates for 500. The offset flips sign every frame for duration frames.
     */
    public static void startShake(int x, int y, int duration) {
        shakeX = x;
        shakeY = y;
        shakeTime = duration;
        vibrate(500);
    }

    static int getShakeTime() {
        return shakeTime;
    }

    /**
     * Only the axes whose flag is set are written. The focus ends up leadX from the left edge and
     * leadY * 3 / 2 below the top, or leadY - 20480 below it while looking down.
     */
    private static void aimCamera(int focusX, int focusY, int leadX, int leadY, boolean horizontal, boolean vertical) {
        if (horizontal) {
            targetX = focusX - leadX;
        }
        if (vertical) {
            if (isDemoMode()) {
                targetY = focusY - leadY + 20480;
                return;
            }
            targetY = focusY - leadY * 3 / 2;
        }
    }

    /**
     * Speed restarts from zero when sameDirection reports false. It then grows by 1024 per frame
     * up to 6144, which is reached after six frames from rest.
     */
    private static int accelerate(int speed, int distance) {
        if (!sameSign(speed, distance)) {
            speed = 0;
        }
        if (distance >= 0) {
            speed += 1024;
        } else {
            speed -= 1024;
        }
        if (Math.abs(speed) > 6144) {
            if (speed >= 0) {
                speed = 6144;
            } else {
                speed = -6144;
            }
        }
        return speed;
    }

    private static int decelerate(int speed, int distance) {
        if (!sameSign(speed, distance)) {
            speed = 0;
        }
        if (distance >= 0) {
            speed -= 1536;
        } else {
            speed += 1536;
        }
        if (Math.abs(speed) > 0) {
            speed = 0;
        }
        return speed;
    }

    /**
     * speedX/speedY are kept as non-negative magnitudes here. X speeds up by 1024 per frame up to
     * 6144 and Y by 512 up to 3072; both slow down by 1536 per frame to a floor of 0.
     */
    private static void easeToTarget() {
        int dx = targetX - cameraX;
        int dy;
        int distY = Math.abs(dy = targetY - cameraY);
        // Slow down while the player is well inside the view, otherwise speed up
        if (player.vars[27] == 0 && player.bounds[0] > cameraBounds[0] && player.bounds[2] < cameraBounds[2] && player.bounds[1] > cameraBounds[1]
                && player.bounds[3] < cameraBounds[3] && (!isKeyHeld(16350) && !isTypeThreeCurrent() && !player.isMovingFast() || dx == 0 && dy == 0)) {
            speedX = Math.max(speedX -= 1536, 0);
            speedY = Math.max(speedY -= 1536, 0);
        } else {
            speedX = Math.min(speedX += 1024, 6144);
            speedY = Math.min(speedY += 512, 3072);
        }
        cameraX += clampHalf(dx, speedX);
        // Y snaps to the target once within one step or 512.
        if (distY > speedY && distY > 512) {
            cameraY += dy > 0 ? speedY : -speedY;
            return;
        }
        cameraY = targetY;
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    /**
     * x and y are world positions inside gridInfo[0] x gridInfo[1]; a cell is 40 units
     * square. The map is row-major with gridInfo[3] cells per row.
     */
    public static int tileAt(int x, int y) {
        if (x >= 0 && x < gridInfo[0] && y >= 0 && y < gridInfo[1]) {
            int column = x / 40;
            int row = y / 40;
            // The +1 makes an empty cell (-1) return 0, the same value as a position off the map.
            return cellGrid[column + row * gridInfo[3]] + 1;
        }
        return 0;
    }

    public static int tileAtCell(int column, int row) {
        if (column >= 0 && column < gridInfo[3] && row >= 0 && row < gridInfo[4]) {
            return cellGrid[column + row * gridInfo[3]] + 1;
        }
        return 0;
    }

    public static boolean clearTile(int column, int row, int tile) {
        if (column >= 0 && column < gridInfo[3] && row >= 0 && row < gridInfo[4]) {
            // Writing -1 makes tileAt and tileAtCell report 0 for this cell from now on.
            cellGrid[column + row * gridInfo[3]] = -1;
            return true;
        }
        return false;
    }

    /**
     * Besides Audio.release(false), which stops every channel, each other active clip is stopped,
     * which rewinds it.
     */
    private static void stopClips() {
        Audio.release(false);
        Audio.setTrack(0);
        // Clips 0 and 1 keep running
        for (int index = 0; index < images.length; index++) {
            if (images[index] != null && isSheetInUse(index) && index != 1 && index != 0) {
                Audio.stop(index);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        rotatePointer();
        releasePending = true;
        // State 13 takes the raw coordinates
        if (currentState == 13) {
            touchInput.release(x, y);
            return;
        }
        touchInput.release(pointerX, pointerY);
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        rotatePointer();
        pressPending = true;
        // As with release, state 13 gets the raw coordinates rather than those left by
        // rotatePointer.
        if (currentState == 13) {
            touchInput.press(x, y);
        } else {
            touchInput.press(pointerX, pointerY);
        }
        // Touch counts as used only when neither previousState nor currentState is 1.
        if (previousState != 1 && currentState != 1) {
            needsRedraw = true;
        }
    }

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        rotatePointer();
        draggedPending = true;
        if (currentState == 13) {
            touchInput.drag(x, y);
        } else {
            touchInput.drag(pointerX, pointerY);
        }
        if (previousState != 1 && currentState != 1) {
            needsRedraw = true;
        }
    }

    public static void setBackgroundMode(int mode) {
        if (backgroundMode == mode) {
            return;
        }
        backgroundChanged = true;
        backgroundMode = mode;
    }

    public static void setBackgroundVariant(int variant) {
        // The variant applies only in background mode 7; any other mode ignores the call.
        if (backgroundMode != 7) {
            return;
        }
        if (backgroundVariant == variant) {
            return;
        }
        backgroundVariant = variant;
        backgroundChanged = true;
    }

    private static void setBackground(int mode, int param) {
        // Only the parameter is compared, so a call with a new mode but the same param changes
        // nothing.
        if (backgroundParam == param) {
            return;
        }
        backgroundChanged = true;
        backgroundMode = mode;
        backgroundParam = param;
    }

    public static void requestSkip() {
        rightPressed = true;
    }

    public static void showSpeechIdle() {
        if (speechSprite.animation == getHudAnim(2)) {
            return;
        }
        speechSprite.setAnimation(getHudAnim(2), -1);
    }

    public static void showPrompt() {
        showPrompt(null, true, false);
    }

    public static void showPrompt(Unit source, boolean dimBackground, boolean silent) {
        // Repeated calls while the prompt animation is already showing keep the current speaker
        // and text.
        if (speechSprite.animation == getHudAnim(1)) {
            return;
        }
        if (source != null) {
            speaker = source;
        }
        speechSprite.setAnimation(getHudAnim(1), -1);
        // A silent prompt only sets highlight. Otherwise text 261 is shown as an active dialog.
        if (silent) {
            highlight = silent;
        } else {
            dialogTextId = 261;
            dialogActive = true;
        }
        if (dimBackground) {
            setBackgroundMode(8);
        }
    }

    public static void showAlert() {
        if (speechSprite.animation == getHudAnim(18)) {
            return;
        }
        speechSprite.setAnimation(getHudAnim(18), -1);
        dialogTextId = 517;
        dialogActive = true;
        setBackgroundMode(8);
        blinkTimer = 7;
    }

    public static void showEmote(int emote, Unit source) {
        // An actor that is already the speaker is ignored, so an emote cannot restart its own
        // bubble.
        if (source == speaker) {
            return;
        }
        // With bit 7 set the low bits pick an emote instead of a text id
        if ((emote & 0x80) != 0) {
            switch (emote & 0x7f) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                    {
                        int index = emote & 0x7f;
                        showTitle = true;
                        // Emotes 0-9 except 5 map to speech animations 26-35. Emote 5 is a silent
                        // prompt without dimming, and every other value does nothing.
                        speechSprite.setAnimation(index + 26, -1);
                        speaker = source;
                        return;
                    }
                case 5:
                    showPrompt(source, false, true);
                    return;
                case 10:
                    return;
                default:
                    return;
            }
        }
        // Without bit 7 the value is used as the dialog text id.
        openDialog(emote, true, source);
    }

    public static void showDialog(int textId) {
        openDialog(textId, true, null);
    }

    private static void openDialog(int textId, boolean blocking, Unit source) {
        // A dialog already open with a speaker is not replaced; with no speaker it is reopened
        // with the new text.
        if (speechSprite.animation == getHudAnim(9) && speaker != null) {
            return;
        }
        if (source != null) {
            speaker = source;
        }
        speechSprite.setAnimation(getHudAnim(9), -1);
        selectedTab = randomRange(0, 3);
        dialogTextId = textId;
        dialogActive = true;
        setBackgroundMode(8);
    }

    public static void endDialog(boolean early) {
        blinkTimer = 5;
        if (early) {
            speechSprite.setAnimation(18, -1);
            return;
        }
        speechSprite.setAnimation(19, -1);
    }

    public static void resetDialog() {
        dialogActive = false;
        showTitle = false;
        highlight = false;
        // The background goes back to the level's own mode, which also raises backgroundChanged if
        // it differs.
        setBackgroundMode(stageTypes[currentStage]);
        speechSprite.setAnimation(-1, -1);
        speaker = null;
    }

    public static void releaseSpeaker(Unit actor) {
        if (actor != null && actor == speaker) {
            // An actor whose dialog is open gets the early close animation instead of an instant
            // reset. Any other state tied to this speaker is cleared right away.
            if (speechSprite.animation == getHudAnim(9)) {
                endDialog(true);
                return;
            }
            dialogActive = false;
            showTitle = false;
            highlight = false;
            setBackgroundMode(stageTypes[currentStage]);
            speaker = null;
            speechSprite.setAnimation(-1, -1);
        }
    }

  /**
   * Each call counts blinkTimer down by one. Resetting it from 0 to -1 at the end makes any check
   * on 0 match for one frame only; a negative value means no countdown is running.
   */
  private static void drawActionButton()
  {
    if (blinkTimer > 0) {
      blinkTimer--;
    }
    // The animated version appears in state 81 or while highlight is set. Holding the press shows
    // static frame 0 of animation 16 instead of looping.
    if (Unit.current.state != 81 && !highlight)
    {
      images[68].drawFrame(graphics, getHudFrame(1, touchInput.isPressed(0) ? 1 : 0), Unit.rects[5][2], Unit.rects[5][3], 0, 0, 0);
      images[68].drawFrame(graphics, 37, Unit.rects[5][2] + 20, Unit.rects[5][3] + 20, 0, 0, 0);
    }
    else
    {
      images[68].drawAnimFrame(graphics, touchInput.isPressed(0) ? 16 : 38, touchInput.isPressed(0) ? 0 : animTick % images[68].getFrameCount(38), Unit.rects[5][2], Unit.rects[5][3], 0, 0, 0);
    }
    if (blinkTimer == 0) {
      blinkTimer = -1;
    }
    // highlight lasts a single frame, so whoever wants the animated button must set it again
    // before every draw.
    highlight = false;
  }

  private static void drawCornerButton()
  {
    if (!touchInput.isTouching(10000))
    {
      // Looping frame is animTick modulo the frame count, so the animation must have at least
      // one frame or the modulo throws.
      images[68].drawAnimFrame(graphics, 36, animTick % images[68].getFrameCount(36), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
      return;
    }
    // Only hover frames 2 and 7 have their own button art; any other hover value falls back to the
    // idle animation.
    switch (TouchInput.pressedZone())
    {
    case 2:
      images[68].drawFrame(graphics, getHudFrame(0, 2), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
      return;
    case 7:
      images[68].drawFrame(graphics, getHudFrame(0, 7), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
      return;
    default:
      images[68].drawAnimFrame(graphics, 36, animTick % images[68].getFrameCount(36), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
      return;
    }
  }

  private static void drawBottomButtons()
  {
    images[68].drawFrame(graphics, getHudFrame(16, touchInput.isPressed(5) ? 1 : 0), Unit.rects[16][2], Unit.rects[16][3], 0, 0, 0);
    images[68].drawFrame(graphics, getHudFrame(3, 0), Unit.rects[19][2], Unit.rects[19][3], 0, 0, 0);
  }

  /**
   * Same bottom row as drawBottomButtons, plus two more buttons, drawn into the back buffer rather
   * than the screen.
   */
  private static void drawBottomButtonsBuffered()
  {
    images[68].drawFrame(backGraphics, getHudFrame(16, touchInput.isPressed(5) ? 1 : 0), Unit.rects[16][2], Unit.rects[16][3], 0, 0, 0);
    images[68].drawFrame(backGraphics, getHudFrame(3, 0), Unit.rects[19][2], Unit.rects[19][3], 0, 0, 0);
    images[68].drawFrame(backGraphics, getHudFrame(17, touchInput.isPressed(0) ? 1 : 0), Unit.rects[17][2], Unit.rects[17][3], 0, 0, 0);
    images[68].drawFrame(backGraphics, getHudFrame(19, 0), Unit.rects[20][2], Unit.rects[20][3], 0, 0, 0);
  }

  private static void drawMenuButton()
  {
    if (touchInput.isTouching(10000))
    {
      // -9999 means no touch value is set
      if (touchInput.getTouchValue() == -9999)
      {
        images[68].drawFrame(graphics, getHudFrame(0, 0), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
        return;
      }
      // The hover frame is used directly as the sprite frame, not mapped through frameFor.
      images[68].drawFrame(graphics, TouchInput.pressedZone(), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
      return;
    }
    images[68].drawFrame(graphics, getHudFrame(0, 0), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
  }

  private static void drawCommandButton()
  {
    if (highlight)
    {
      images[68].drawAnimFrame(graphics, touchInput.isPressed(5) ? 16 : 38, touchInput.isPressed(5) ? 0 : animTick % images[68].getFrameCount(38), Unit.rects[1][2], Unit.rects[1][3], 0, 0, 0);
    }
    else
    {
      images[68].drawFrame(graphics, getHudFrame(1, touchInput.isPressed(5) ? 1 : 0), Unit.rects[1][2], Unit.rects[1][3], 0, 0, 0);
      images[68].drawFrame(graphics, isHeroReady() ? 37 : 11, Unit.rects[3][2], Unit.rects[3][3], 0, 0, 0);
    }
    highlight = false;
  }

  private static void drawCursorButton()
  {
    // An open menu takes priority over every unit or targeting condition below.
    if (rightPressed)
    {
      images[68].drawFrame(graphics, 12, Unit.rects[3][2], Unit.rects[3][3], 0, 0, 0);
      return;
    }
    // Frame 38 marks a live player unit that has not acted while nothing is busy and the phase is
    // not 6, or targeting with a legal attack or move.
    if (player.focus != null && player.focus.isAlive() && player.focus.isPlayerOwned() && !player.focus.hasActed() && !Actor.isBusy() && Actor.phase != 6
        || firePressed && (isWeaponCharged() || hasSpecialMove()))
    {
      images[68].drawFrame(graphics, 38, Unit.rects[3][2], Unit.rects[3][3], 0, 0, 0);
      return;
    }
    images[68].drawFrame(graphics, getHudFrame(3, 0), Unit.rects[3][2], Unit.rects[3][3], 0, 0, 0);
  }

  private static void drawSideButtons()
  {
    if (touchInput.isPressed(11))
    {
      images[68].drawFrame(graphics, getHudFrame(2, 1), Unit.rects[2][2], Unit.rects[2][3], 0, 0, 0);
    }
    else
    {
      images[68].drawFrame(graphics, getHudFrame(2, 0), Unit.rects[2][2], Unit.rects[2][3], 0, 0, 0);
    }
    images[68].drawFrame(graphics, getHudFrame(4, 0), Unit.rects[4][2], Unit.rects[4][3], 0, 0, 0);
  }

  private static void drawInfoButton()
  {
    if (touchInput.isPressed(13))
    {
      images[68].drawFrame(graphics, getHudFrame(7, 1), Unit.rects[7][2], Unit.rects[7][3], 0, 0, 0);
      return;
    }
    images[68].drawFrame(graphics, getHudFrame(7, 0), Unit.rects[7][2], Unit.rects[7][3], 0, 0, 0);
  }

  private static void drawOptionButton()
  {
    // In state 70 this button goes to the back buffer instead of the screen.
    if (player.state == 70)
    {
      if (touchInput.isPressed(12))
      {
        images[68].drawFrame(backGraphics, getHudFrame(8, 1), Unit.rects[8][2], Unit.rects[8][3], 0, 0, 0);
        return;
      }
      images[68].drawFrame(backGraphics, getHudFrame(8, 0), Unit.rects[8][2], Unit.rects[8][3], 0, 0, 0);
      return;
    }
    if (touchInput.isPressed(12))
    {
      images[68].drawFrame(graphics, getHudFrame(8, 1), Unit.rects[8][2], Unit.rects[8][3], 0, 0, 0);
      return;
    }
    images[68].drawFrame(graphics, getHudFrame(8, 0), Unit.rects[8][2], Unit.rects[8][3], 0, 0, 0);
  }

  private void drawTabs()
  {
    // With neither 0x100 nor 0x200 set, the selected tab gets no frame; the marker animation is
    // painted in its place.
    if ((dialogTextId & 0x100) == 0 && (dialogTextId & 0x200) == 0)
    {
      if (selectedTab != 0) {
        images[68].drawFrame(graphics, getHudFrame(9, 0), Unit.rects[9][2], Unit.rects[9][3], 0, 0, 0);
      }
      if (selectedTab != 1) {
        images[68].drawFrame(graphics, getHudFrame(10, 0), Unit.rects[10][2], Unit.rects[10][3], 0, 0, 0);
      }
      if (selectedTab != 2) {
        images[68].drawFrame(graphics, getHudFrame(11, 0), Unit.rects[11][2], Unit.rects[11][3], 0, 0, 0);
      }
      // the marker sits on the selected tab
      switch (selectedTab)
      {
      case 0:
        markerX = Unit.rects[9][2];
        markerY = Unit.rects[9][3];
        break;
      case 1:
        markerX = Unit.rects[10][2];
        markerY = Unit.rects[10][3];
        break;
      case 2:
        markerX = Unit.rects[11][2];
        markerY = Unit.rects[11][3];
        break;
      // For a selectedTab outside 0 to 2 the marker keeps last frame's position.
      default:
        break;
      }
    }
    else
    {
      markerX = Unit.rects[1][2];
      markerY = Unit.rects[1][3];
    }
    if ((dialogTextId & 0x200) != 0 && touchInput.isPressed(5))
    {
      images[68].drawFrame(graphics, getHudFrame(18, 0) + 2, Unit.rects[1][2], Unit.rects[1][3], 0, 0, 0);
    }
    else
    {
      if (blinkTimer > 0) {
        blinkTimer--;
      }
      // When the countdown ends on a locked stage, the marker switches to looping animation
      // 38. Otherwise the next scene starts, or the menu if none is queued. Setting -1 keeps this
      // from firing again.
      if (isStageLocked(currentStage) && blinkTimer == 0)
      {
        speechSprite.setAnimation(38, -1);
        blinkTimer = -1;
      }
      if (!isStageLocked(currentStage) && blinkTimer == 0)
      {
        if (speaker != null) {
          releaseSpeaker(speaker);
        } else {
          resetDialog();
        }
        blinkTimer = -1;
      }
      speechSprite.update(frameDelta);
      speechSprite.posX = markerX;
      speechSprite.posY = markerY;
      speechSprite.draw();
    }
    if ((dialogTextId & 0x100) != 0)
    {
      images[68].drawFrame(graphics, isStageLocked(currentStage) ? 37 : 38, Unit.rects[3][2], Unit.rects[3][3], 0, 0, 0);
    }
  }

  private static void drawMarker()
  {
    speechSprite.update(frameDelta);
    speechSprite.posX = Unit.rects[2][2];
    speechSprite.posY = Unit.rects[2][3];
    speechSprite.draw();
    images[68].drawFrame(graphics, 33, Unit.rects[4][2], Unit.rects[4][3], 0, 0, 0);
  }

  private static void drawIdleHint()
  {
    if (!touchInput.isTouching(10000))
    {
      images[68].drawAnimFrame(graphics, 25, animTick % images[68].getFrameCount(25), Unit.rects[0][2], Unit.rects[0][3], 0, 0, 0);
    }
  }

  private void drawControls()
  {
    // Nothing is redrawn unless some part was invalidated.
    if (!hudDirty && !buttonsDirty && !arrowsDirty) {
      return;
    }
    switch (backgroundVariant)
    {
    // Layout 1 draws no controls and leaves the dirty flags set.
    case 1:
      return;
    case 3:
      // Arrows wait while a dialog is open, and arrowsDirty stays set so they draw once it closes.
      // hudDirty is not cleared here.
      if (arrowsDirty && textPanel == null)
      {
        // direction arrows, nudged by 5 while pressed
        images[68].drawFrame(graphics, 26, Unit.rects[15][2] + (Unit.rects[15][4] >> 1), (Unit.rects[15][5] >> 1) + (touchInput.isPressed(2) ? 5 : 0), 0, 0, 0);
        images[68].drawFrame(graphics, 27, Unit.rects[14][2] + (Unit.rects[14][4] >> 1), 480 - (Unit.rects[14][5] >> 1) + (touchInput.isPressed(8) ? 5 : 0), 0, 0, 0);
        images[68].drawFrame(graphics, 28, (Unit.rects[12][4] >> 1) + (touchInput.isPressed(4) ? 5 : 0), (Unit.rects[12][3] + Unit.rects[12][5]) >> 1, 0, 0, 0);
        // The right arrow is centred in from the 800-pixel edge: width 80 gives x 760, or 765
        // while pressed. The left arrow's y is (y + h) / 2: y 100 and h 200 give 150.
        images[68].drawFrame(graphics, 29, 800 - (Unit.rects[13][4] >> 1) + (touchInput.isPressed(6) ? 5 : 0), (Unit.rects[13][3] + Unit.rects[13][5]) >> 1, 0, 0, 0);
        arrowsDirty = false;
      }
      if (buttonsDirty)
      {
        images[68].drawFrame(graphics, getHudFrame(16, touchInput.isPressed(5) ? 1 : 0), Unit.rects[16][2], Unit.rects[16][3], 0, 0, 0);
        images[68].drawFrame(graphics, getHudFrame(19, 0), Unit.rects[19][2], Unit.rects[19][3], 0, 0, 0);
        buttonsDirty = false;
      }
      break;
    case 4:
      // Layout 4 clears no flag, so the menu button redraws on every call until something else
      // clears them.
      drawMenuButton();
      return;
    default:
      break;
    }
  }

  /**
   * Marks every control part stale so the next drawControls repaints all of them.
   */
  public static void invalidateControls()
  {
    hudDirty = true;
    buttonsDirty = true;
    arrowsDirty = true;
  }

    private static void drawDebugOverlay() {
        if (debugMenuOpen) {
            graphics.setColor(0);
            fillRectMirrored(graphics, 0, 0, 800, 480, true);
            for (int i = 0; i < cheatNames.length; i++) {
                // Rows are 20 px apart starting at y = 10. The marker sits 2 px below the row's
                // baseline y.
                int y = i * 20 + 10;
                String label = cheatNames[i];
                String line;
                if (cheatEnabled[i]) {
                    line = new StringBuffer().append(label).append("->Enable").toString();
                    // setColor ignores the alpha byte, so 0xFFFF0000 is red and marks an enabled
                    // entry. White marks a disabled one.
                    graphics.setColor(-65536);
                } else {
                    line = new StringBuffer().append(label).append("->Disable").toString();
                    graphics.setColor(-1);
                }
                drawText(line, 10, y, 6);
                if (i == debugCursor) {
                    drawMarker(3, y + 2, 6);
                }
            }
            // currentTimeMillis & 0x200 flips every 512 ms, which makes the text blink at about
            // one cycle per second.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                graphics.setColor(-1);
                drawText("Press '0' to Exit", 400, 460, 3);
            }
            // The full-screen debug menu replaces the indicator and the shape outlines for this
            // frame.
            return;
        }
        if (anyCheatOn && (System.currentTimeMillis() & 0x200L) != 0L) {
            graphics.setColor(-65536);
            drawMarker(795, 10, 24);
        }
        // Outline the collision shapes of the objects
        if (cheatEnabled[5]) {
            for (int i = 0; i < Unit.count; i++) {
                Unit obj;
                if ((obj = Unit.entities[i]).kind == 95) {
                    // shapePoints go through toPixels before projection. The four corners are
                    // joined 1-2-3-4-1 as a closed outline.
                    int x1 = obj.projectX(roundFixed(obj.shapePoints[0]), false);
                    int y1 = Unit.projectY(roundFixed(obj.shapePoints[1]), false);
                    int x2 = obj.projectX(roundFixed(obj.shapePoints[2]), false);
                    int y2 = Unit.projectY(roundFixed(obj.shapePoints[3]), false);
                    int x3 = obj.projectX(roundFixed(obj.shapePoints[4]), false);
                    int y3 = Unit.projectY(roundFixed(obj.shapePoints[5]), false);
                    int x4 = obj.projectX(roundFixed(obj.shapePoints[6]), false);
                    int y4 = Unit.projectY(roundFixed(obj.shapePoints[7]), false);
                    graphics.setColor(-256);
                    drawLineMirrored(graphics, x1, y1, x2, y2, true);
                    drawLineMirrored(graphics, x2, y2, x3, y3, true);
                    drawLineMirrored(graphics, x3, y3, x4, y4, true);
                    drawLineMirrored(graphics, x4, y4, x1, y1, true);
                } else if (obj.kind == 94) {
                    // bounds are passed without toPixels and with the flag true, unlike the other
                    // two shapes. They are drawn as a rectangle from corner 1 to corner 2.
                    int x1 = obj.projectX(obj.bounds[0], true);
                    int y1 = Unit.projectY(obj.bounds[1], true);
                    int x2 = obj.projectX(obj.bounds[2], true);
                    int y2 = Unit.projectY(obj.bounds[3], true);
                    graphics.setColor(-256);
                    drawRectMirrored(graphics, x1, y1, x2 - x1, y2 - y1, true);
                } else if (obj.kind == 11) {
                    // params 7 to 14 hold the four corners as x,y pairs, joined in the same closed
                    // order.
                    int x1 = obj.projectX(obj.params[7], false);
                    int y1 = Unit.projectY(obj.params[8], false);
                    int x2 = obj.projectX(obj.params[9], false);
                    int y2 = Unit.projectY(obj.params[10], false);
                    int x3 = obj.projectX(obj.params[11], false);
                    int y3 = Unit.projectY(obj.params[12], false);
                    int x4 = obj.projectX(obj.params[13], false);
                    int y4 = Unit.projectY(obj.params[14], false);
                    graphics.setColor(-256);
                    drawLineMirrored(graphics, x1, y1, x2, y2, true);
                    drawLineMirrored(graphics, x2, y2, x3, y3, true);
                    drawLineMirrored(graphics, x3, y3, x4, y4, true);
                    drawLineMirrored(graphics, x4, y4, x1, y1, true);
                }
            }
        }
    }

    private static void drawBottomHint(int fontIndex, int palette) {
        // The hint is drawn only when animTick bit 3 is set. The palette is then reset to 0
        // for later text.
        if ((animTick & 8) != 0) {
            images[fontIndex].setCurrentPalette(palette);
            images[fontIndex].drawString(graphics, getLine(40), 400, 430, 17);
            images[fontIndex].setCurrentPalette(0);
        }
    }

    private static void removeMenuItemAndLinks(int itemId) {
        int index;
        // The index must be read before the item is removed, because it is needed to renumber the
        // slots of the later UI objects.
        if ((index = indexOfMenuItem(itemId)) == -1) {
            return;
        }
        markItem(itemId, true);
        // Hide the UI objects bound to the removed slot and shift the later slots up
        for (int i = 0; i < Unit.count; i++) {
            Unit obj;
            if ((obj = Unit.entities[i]).kind == 43) {
                if (obj.params[12] == index) {
                    if (obj.isInState(80)) {
                        obj.setFlags(131072);
                    }
                    Unit next;
                    // The type-1 object right after a hidden slot object is hidden with it.
                    if (i + 1 < Unit.count && (next = Unit.entities[i + 1]).kind == 1) {
                        next.setFlags(131072);
                    }
                } else if (obj.params[12] > index) {
                    obj.params[12]--;
                }
            }
        }
        Unit.relayout();
    }

    public static int indexOfMenuItem(int itemId) {
        // The low 28 bits of an entry hold the item id, the high bits its flags
        for (int i = 0; i < menuItemCount; i++) {
            if ((menuItems[i] & 0xfffffff) == itemId) {
                return i;
            }
        }
        return -1;
    }

    // phase: 0 enter, 1 update, 2 paint, 3 leave
    private void handleMainMenuState(int phase) {
        if (phase == 0) {
            setMenuItems(0, mainMenuItems, 9);
            setSoftkeys(-3, -1);
            subScreen = 1;
            needsRedraw = true;
            // 0x3b clears bits 0, 1, 3, 4 and 5 of flagBits and leaves bit 2 unchanged.
            flagBits &= ~0x3b;
            Unit.clear(1);
            loadScript(layouts[3], 1);
            // With no store both items 67 and 70 are removed. With a store but no offers only 70
            // is removed.
            if (!Store.isAvailable()) {
                removeMenuItemAndLinks(67);
                removeMenuItemAndLinks(70);
            } else if (!Store.hasOffers()) {
                removeMenuItemAndLinks(70);
            }
            if (Audio.currentTrack() != 0 && menuMusicPending) {
                menuMusicPending = false;
                playMusic(0, false);
            }
            selectedIndex = -1;
            // Scroll to the first item that is not disabled (high bit set)
            do {
                if (++selectedIndex > scrollOffset + visibleItemCount - 1) {
                    scrollOffset++;
                }
                if (selectedIndex == menuItemCount) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            // Only the scrollOffset found by the loop is kept. The selection goes back to -1, and
            // the focused item is not painted until it is 0 or more.
            selectedIndex = -1;
            flagBits &= ~8;
        }
        if (phase == 3) {
            savedSelections[0] = selectedIndex;
            Unit.clear(1);
        }
        if (phase == 1) {
            if (redrawForced) {
                redrawForced = false;
            }
            handleScroll();
            Unit.update(1);
            if (wasKeyReleased(49184)) {
                playSound(22);
                if (soundEnabled) {
                    soundWaitTicks = 9;
                }
                switch (menuItems[selectedIndex] & 0xfffffff) {
                    case 66:
                        setGameState(22);
                        break;
                    case 67:
                    case 68:
                    case 69:
                        setGameState(13);
                        break;
                    case 70:
                        Store.open();
                        break;
                    case 73:
                        setGameState(6);
                        savedSelections[1] = 0;
                        break;
                    case 75:
                        setGameState(11);
                        break;
                    case 103:
                        loadTarget = 10;
                        loadKind = 1;
                        setGameState(3);
                        break;
                    case 273:
                        // This is the same as case 103, except that it also sets flagBits bit 1
                        // before loading.
                        flagBits |= 2;
                        loadTarget = 10;
                        loadKind = 1;
                        setGameState(3);
                        break;
                    default:
                        break;
                }
            } else if (isKeyPressed(65536)) {
                playSound(22);
                askConfirm(41);
            }
        }
        if (phase == 2) {
            // The static layer is redrawn into backBufferGraphics only after input or a forced redraw.
            // Every frame then blits backBuffer and draws only the dynamic layer on top.
            if (needsRedraw || forceRedraw) {
                if (forceRedraw) {
                    redrawForced = true;
                }
                graphics = backBufferGraphics;
                Unit.draw(false);
                graphics = null;
                // graphics is null until this call. The drawImage below dereferences it, so
                // setGraphics(null) must leave it pointing at the screen.
                setGraphics(null);
                needsRedraw = false;
            }
            graphics.drawImage(backBuffer, 0, 0, 0);
            Unit.draw(true);
            Unit focused;
            // The focused item is painted again last, so it stays above the dynamic layer. This
            // happens only once a selection exists.
            if ((focused = Unit.focused) != null && focused.kind == 1 && selectedIndex > -1) {
                focused.drawLabel(graphics, 0, null);
            }
        }
    }

    private static void handleOptionsState(int phase) {
        if (phase == 0) {
            soundEnabled = Settings.sound == 1;
            musicEnabled = Settings.music == 1;
            setMenuItems(1, optionsMenuItems, 6);
            setSoftkeys(-2, -1);
            // In demo mode (stage 10) item 94 is disabled unless slot 1 is active.
            if (isDemoMode() && !isActive(1)) {
                markItem(94, false);
            }
            if ((flagBits & 1) != 0) {
                markItem(48, true);
                for (int i = 0; i < menuItemCount; i++) {
                    // This compares the whole entry, so it matches 94 only when no flag bits are
                    // set. The replacement 75 is written with no flags.
                    if (menuItems[i] == 94) {
                        menuItems[i] = 75;
                        break;
                    }
                }
                markItem(77, true);
                assignSlots(17, 73);
            } else {
                assignSlots(4, 73);
            }
            subScreen = 1;
            needsRedraw = true;
            selectedIndex = -1;
        }
        if (phase == 3) {
            Unit.clear(1);
        }
        if (phase == 1) {
            handleScroll();
            Unit.update(1);
            if (wasKeyReleased(49184)) {
                switch (menuItems[selectedIndex] & 0xfffffff) {
                    case 32:
                        // The current track is stopped before musicEnabled flips, then playback
                        // restarts with track 8 or track 0 depending on flagBits bit 0. The new
                        // setting is stored afterwards.
                        stopSound(0, true);
                        musicEnabled = !musicEnabled;
                        if ((flagBits & 1) != 0) {
                            playMusic(8, false);
                        } else {
                            playMusic(0, false);
                        }
                        Settings.music = musicEnabled ? 1 : 0;
                        Settings.save();
                        break;
                    case 48:
                        playSound(22);
                        if (soundEnabled) {
                            soundWaitTicks = 3;
                        }
                        setGameState(18);
                        break;
                    case 75:
                        playSound(22);
                        setGameState(11);
                        break;
                    case 77:
                        playSound(22);
                        setGameState(12);
                        break;
                    case 94:
                        playSound(22);
                        askConfirm(97);
                        break;
                    case 95:
                        playSound(22);
                        // The assignment toggles the setting. The backlight flashes only when it
                        // is switched on.
                        if (vibrationEnabled = !vibrationEnabled) {
                            vibrate(300);
                        }
                        Settings.save();
                        break;
                    case 297:
                        // The assignment toggles soundEnabled. Sound 0 is stopped only when it is
                        // switched on.
                        if (soundEnabled = !soundEnabled) {
                            stopSound(0, true);
                        }
                        playSound(22);
                        Settings.sound = soundEnabled ? 1 : 0;
                        Settings.save();
                        break;
                    default:
                        break;
                }
                needsRedraw = true;
            } else if (isKeyPressed(65536)) {
                playSound(20);
                if (soundEnabled) {
                    soundWaitTicks = 5;
                }
                // Back goes to state 7 or state 5 depending on the same flagBits bit 0 that picks
                // the track.
                if ((flagBits & 1) != 0) {
                    setGameState(7);
                } else {
                    setGameState(5);
                }
                needsRedraw = true;
            }
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                graphics = backBufferGraphics;
                if (busy) {
                    if (backgroundImage == null) {
                        backgroundImage = Sprite.layerImages[0][0];
                    }
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                }
                // Fewer items than the four slots: drop the UI objects of the unused slots
                if (menuItemCount < visibleItemCount && visibleItemCount == 4) {
                    // Java parses this as (4 - menuItemCount) << 2, so each unused slot drops four UI
                    // objects. With 2 items, 8 objects go and visibleItemCount becomes 2. After that
                    // visibleItemCount is below 4, so this runs only once per menu setup.
                    Unit.count -= 4 - menuItemCount << 2;
                    visibleItemCount = menuItemCount;
                }
                Unit.draw(false);
                graphics = null;
                setGraphics(null);
                int width = screenWidth;
                int height = screenHeight;
                setClipMirrored(graphics, 0, 0, width, height, true);
                needsRedraw = false;
            }
            graphics.drawImage(backBuffer, 0, 0, 0);
            Unit.draw(true);
            Unit focused;
            if ((focused = Unit.focused) != null && focused.kind == 1 && selectedIndex > -1) {
                focused.drawLabel(graphics, 0, null);
            }
        }
    }

    private void handlePauseMenuState(int phase) {
        if (phase == 0) {
            setMenuItems(2, pauseMenuItems, 4);
            setSoftkeys(-2, -1);
            if (previousState == 10) {
                // Capture the game frame and dim it as the menu background
                currentState = 10;
                capturingFrame = true;
                drawFrame();
                capturingFrame = false;
                // backgroundImage must be non-null here. The paint phases only fill it lazily from
                // Sprite.layerImages[0][0].
                graphics = backgroundImage.getGraphics();
                createSolidImage(-583771049);
                drawTiledRegion(graphics, 0, 0, 800, 480);
                // The fill colour goes back to opaque black (0xFF000000) so later fills are not
                // translucent.
                createSolidImage(-16777216);
                currentState = 7;
                selectedIndex = 0;
                cutsceneState = 0;
                if (isSoundOn() && !isScrollStageAt(currentStage)) {}
            } else if (savedSelections[2] != 0) {
                selectedIndex = savedSelections[2];
            }
            if (!Settings.hasAccount()) {
                markItem(235, true);
            }
            markItem(104, true);
            String appProperty;
            // The link item stays only when URL-SUPPORT is present and is not exactly "0".
            if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.compareTo("0") != 0) {
                if (previousState == 10) {
                    selectedIndex++;
                }
            } else {
                markItem(109, true);
            }
            // Layout 4 is used with an account and layout 8 without one.
            assignSlots(Settings.hasAccount() ? 4 : 8, 102);
            if (Audio.currentTrack() == 19) {
                Audio.setTrack(0);
            } else if (Audio.currentTrack() == 19) {
                Audio.setTrack(0);
            }
            clearKeys();
            subScreen = 1;
            needsRedraw = true;
            scrollOffset = 0;
            selectedIndex = -1;
        }
        if (phase == 3) {
            Unit.clear(1);
            // Returning to the game (state 10) forgets the menu position, unlocks Unit and sets
            // effect 4 again while a brightening runs. Any other exit keeps the position for next
            // time.
            if (gameState == 10) {
                savedSelections[2] = 0;
                Unit.locked = false;
                if (brightenStep >= 0) {
                    setActive(4);
                }
            } else {
                savedSelections[2] = selectedIndex;
            }
        }
        if (phase == 1) {
            if (isInitialized) {
                playSound(22);
                isInitialized = false;
            }
            handleScroll();
            Unit.update(1);
            if (wasKeyReleased(49184)) {
                playSound(22);
                switch (menuItems[selectedIndex] & 0xfffffff) {
                    case 63:
                        askConfirm(107);
                        break;
                    case 74:
                        setGameState(6);
                        break;
                    case 75:
                        setGameState(11);
                        break;
                    case 104:
                        busy = false;
                        setGameState(10);
                        break;
                    case 105:
                        askConfirm(106);
                        break;
                    case 109:
                        clearKeyStates();
                        try {
                            if (linkUrl != null) {
                                midlet.platformRequest(linkUrl);
                            }
                            // If platformRequest or the sleep throws, linkOpened is not set and the
                            // settings are not saved. A null linkUrl skips the request but still
                            // marks the URL as opened.
                            Thread.sleep(200L);
                            linkOpened = true;
                            Settings.save();
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    case 235:
                        askConfirm(393);
                        break;
                    case 340:
                        askConfirm(41);
                        break;
                    default:
                        break;
                }
            } else if (isKeyPressed(65536)) {
                playSound(20);
                if (soundEnabled) {
                    soundWaitTicks = 5;
                }
                busy = false;
                setGameState(10);
            }
        }
        if (phase == 2) {
            // Painting is skipped while a state change is pending in gameState.
            if (gameState != -1) {
                return;
            }
            if (needsRedraw || forceRedraw) {
                setClipMirrored(graphics = backBufferGraphics, 0, 0, 800, 480, true);
                if (backgroundImage == null) {
                    backgroundImage = Sprite.layerImages[0][0];
                }
                graphics.drawImage(backgroundImage, 0, 0, 0);
                Unit.draw(false);
                graphics = null;
                setGraphics(null);
                int width = screenWidth;
                int height = screenHeight;
                setClipMirrored(graphics, 0, 0, width, height, true);
                needsRedraw = false;
            }
            graphics.drawImage(backBuffer, 0, 0, 0);
            Unit.draw(true);
            Unit focused;
            if ((focused = Unit.focused) != null && focused.kind == 1 && selectedIndex > -1) {
                focused.drawLabel(graphics, 0, null);
            }
        }
    }

    private static void handleTextPageState(int phase) {
        if (phase == 0) {
            setSoftkeys(-2, -1);
            Unit.clear(1);
            loadScript(layouts[9], 1);
            needsRedraw = true;
        }
        if (phase == 1) {
            if (isKeyPressed(65536)) {
                playSound(20);
                if (soundEnabled) {
                    soundWaitTicks = 5;
                }
                // Back returns to whatever state opened the text page.
                setGameState(previousState);
                return;
            }
            // directMode is on only around this update call.
            Unit.directMode = true;
            Unit.update(1);
            Unit.directMode = false;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            Unit.directMode = true;
            Unit.render(1);
            Unit.directMode = true;
            needsRedraw = true;
        }
        if (phase == 3) {
            Unit.clear(1);
        }
    }

    private static void handleAboutState(int phase) {
        if (phase == 0) {
            Unit.clear(1);
            loadScript(layouts[14], 1);
            needsRedraw = true;
            // Arriving from state 21 uses softkey 5 instead of -2.
            setSoftkeys(previousState != 21 ? -2 : 5, -1);
            String template = statusText = getLine(152);
            String version = midlet.getAppProperty("MIDlet-Version");
            String[] args = {version};
            String source = template;
            String result = "";
            String formatted;
            // Replace each "%sN" in the text with args[N]
            if (source.indexOf(37) < 0) {
                formatted = source;
            } else {
                int start = 0;
                int pos = 0;
                // Worked example with args {"1.2"}: "v%s0!" becomes "v1.2!". A '%' that is not
                // followed by 's' and a digit is copied unchanged, and the scan moves on by one
                // character.
                do {
                    // When no '%' is left, or it is the last character, the rest of the text from
                    // start is appended and pos = -1 ends the loop.
                    if ((pos = source.indexOf(37, pos)) >= 0 && pos != source.length() - 1) {
                        if (source.charAt(pos + 1) == 's') {
                            int argIndex = -1;
                            if (pos + 2 < source.length()) {
                                // Subtracting 48 maps '0'..'9' to 0..9. Any other character falls
                                // outside that range, and the marker is left in the text.
                                argIndex = source.charAt(pos + 2) - 48;
                            }
                            if (argIndex >= 0 && argIndex <= 9) {
                                String head = new StringBuffer().append(result).append(source.substring(start, pos)).toString();
                                // args holds only the MIDlet-Version property, so %s0 is the only
                                // marker that has a value.
                                result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                // Skips the '%', the 's' and the digit. start marks where the next
                                // literal run begins.
                                pos = start = pos + 3;
                            } else {
                                pos++;
                            }
                        } else {
                            pos++;
                        }
                    } else {
                        result = new StringBuffer().append(result).append(source.substring(start)).toString();
                        pos = -1;
                    }
                } while (pos >= 0);
                formatted = result;
            }
            statusText = formatted;
            String wrappedText;
            wrappedLines = images[1].wrapText(wrappedText = statusText, 770, false);
            stateStep = screenHeight;
            subScreen = 0;
            int track = Audio.currentTrack();
            if (isSoundOn() && track == 0) {
                keepMusic = true;
            }
            // Phase 0 blocks the calling thread for 1000 ms when coming from state 21, and for 500
            // ms otherwise, before music is started.
            if (previousState == 21) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {}
                playMusic(0, false);
            } else {
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {}
                if (Audio.currentTrack() != 0) {
                    playMusic(0, false);
                }
            }
        }
        // Phases 5 and 4 reset keys. Phase 4 also restarts track 0 when another track is playing.
        if (phase == 5) {
            clearKeys();
        }
        if (phase == 4) {
            clearKeys();
            if (Audio.currentTrack() != 0) {
                playMusic(0, false);
            }
        }
        if (phase == 1) {
            if (musicEnabled && !isSoundOn() && Audio.currentTrack() == 0) {
                playMusic(0, false);
            }
            int speed = 2;
            // wrappedLines[0] is taken as the number of wrapped lines. The height is only right
            // while wrappedLines holds the wrap of statusText.
            int textHeight = wrappedLines[0] * images[1].getLineHeight();
            if (isKeyPressed(65536)) {
                // Coming from state 21, back does not leave the screen. It freezes the scroll
                // (subScreen 1) and either shows the store message or starts loading state 5.
                if (previousState == 21) {
                    if (subScreen != 1) {
                        subScreen = 1;
                        if (!keepMusic) {
                            stopSound(0, true);
                        }
                        keepMusic = false;
                        playSound(20);
                        if (soundEnabled) {
                            soundWaitTicks = 5;
                        }
                        if (Store.isAvailable()) {
                            // Jumps straight past the end of the text so nothing of it remains in
                            // view.
                            stateStep = -textHeight - screenHeight * 3 / 2;
                            setSoftkeys(-1, -1);
                        } else {
                            loadKind = 2;
                            loadTarget = 5;
                            setGameState(3);
                            menuMusicPending = true;
                        }
                    }
                } else {
                    keepMusic = false;
                    playSound(20);
                    if (soundEnabled) {
                        soundWaitTicks = 5;
                    }
                    setGameState(previousState);
                }
            } else if (subScreen == 1 && isKeyPressed(16416) && previousState == 21) {
                playSound(22);
                if (Store.isAvailable()) {
                    setGameState(13);
                } else {
                    loadKind = 2;
                    loadTarget = 5;
                    setGameState(3);
                }
            } else if (!isKeyPressed(2304) && !isKeyHeld(2304)) {
                if (isKeyHeld(1028) || isKeyPressed(1028)) {
                    speed = 1;
                }
            } else {
                speed = 4;
            }
            // subScreen 1 freezes the scroll.
            if (subScreen == 1) {
                return;
            }
            // Scroll the text up and start over once it has left the screen
            if (stateStep > -textHeight - screenHeight * 3 / 2 - 650) {
                stateStep -= speed;
            } else {
                stateStep = screenHeight;
            }
        }
        if (phase == 2) {
            if (needsRedraw || forceRedraw) {
                setClipMirrored(GameCanvas.graphics = backBufferGraphics, 0, 0, 800, 480, true);
                Unit.draw(false);
                GameCanvas.graphics = null;
                setGraphics(null);
                needsRedraw = false;
                String wrappedText;
                wrappedLines = images[1].wrapText(wrappedText = statusText, 770, false);
            }
            GameCanvas.graphics.drawImage(backBuffer, 0, 0, 0);
            images[1].setCurrentPalette(0);
            // The text is clipped to the band from y = 100 to y = 430. It is centred at
            // screenWidth / 2 with anchor HCENTER | TOP (17).
            setClipMirrored(GameCanvas.graphics, 0, 100, 800, 330, true);
            images[1].setCurrentPalette(0);
            Font font = images[1];
            Graphics target = GameCanvas.graphics;
            String text = statusText;
            short[] breaks = wrappedLines;
            int centerX = screenWidth >> 1;
            int y = stateStep;
            int x = centerX;
            short[] lines = breaks;
            String shown = text;
            Graphics graphics = target;
            font.drawWrappedText(target, shown, lines, x, y, 0, 999, 17, -1, false);
            setClipMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
            if (subScreen == 1 && previousState == 21) {
                setSoftkeys(-1, -1);
                if (Store.isAvailable()) {
                    GameCanvas.graphics.setColor(0);
                    fillRectMirrored(GameCanvas.graphics, 0, 0, 800, 480, true);
                    String message = getLine(328);
                    images[1].setCurrentPalette(0);
                    Font messageFont = images[1];
                    // At the 800 px width this is 770, the same width used to wrap the about text.
                    int wrapWidth = screenWidth - 30;
                    String messageCopy = message;
                    // This overwrites the shared wrappedLines with the wrap of the message. The next
                    // full redraw (773) wraps statusText into it again.
                    wrappedLines = messageFont.wrapText(message, wrapWidth, false);
                    Font drawFont = images[1];
                    Graphics messageTarget = GameCanvas.graphics;
                    short[] messageBreaks = wrappedLines;
                    int messageX = screenWidth >> 1;
                    short[] messageLines = messageBreaks;
                    String messageShown = message;
                    Graphics messageGraphics = messageTarget;
                    // Anchor 3 is HCENTER | VCENTER, so the message is centred on y = 240.
                    drawFont.drawWrappedText(messageTarget, messageShown, messageLines, messageX, 240, 0, 999, 3, -1, false);
                }
                drawBottomHint(1, 0);
            }
        }
    }

    private static void handleFailMenuState(int phase) {
        if (phase == 0) {
            setMenuItems(-1, failMenuItems, 3);
            busy = true;
            int layout = 10;
            if (!Settings.hasAccount()) {
                layout = 11;
                markItem(235, true);
            }
            // Without an account, item 235 is removed and layout 11 is used instead of 10.
            assignSlots(layout, 294);
            setSoftkeys(-1, -1);
            if (previousState == 10) {
                playMusic(7, false);
            }
            needsRedraw = true;
            selectedIndex = -1;
            dialogActive = false;
        }
        if (phase == 3) {
            Unit.clear(1);
        }
        if (phase == 1) {
            handleScroll();
            Unit.update(1);
            // Unlike the other menus, this one acts on key press, not release. With sound on, the
            // 700 ms sleep blocks this update before the choice is handled.
            if (isKeyPressed(49184)) {
                stopSound(0, true);
                playSound(22);
                if (soundEnabled) {
                    try {
                        Thread.sleep(700L);
                    } catch (Exception ex) {}
                }
                switch (menuItems[selectedIndex] & 0xfffffff) {
                    case 63:
                        askConfirm(107);
                        break;
                    case 105:
                        askConfirm(106);
                        break;
                    case 235:
                        // The state switch is requested before the account is reset.
                        setGameState(10);
                        Settings.resetAccount();
                        break;
                    default:
                        break;
                }
            }
        }
        if (phase == 2) {
            if (gameState != -1) {
                return;
            }
            if (needsRedraw || forceRedraw) {
                graphics = backBufferGraphics;
                int width = screenWidth;
                int height = screenHeight;
                setClipMirrored(graphics, 0, 0, width, height, true);
                Unit.draw(false);
                graphics = null;
                setGraphics(null);
                int fullWidth = screenWidth;
                int fullHeight = screenHeight;
                setClipMirrored(graphics, 0, 0, fullWidth, fullHeight, true);
                needsRedraw = false;
            }
            graphics.drawImage(backBuffer, 0, 0, 0);
            Unit.draw(true);
            Unit focused;
            if ((focused = Unit.focused) != null && focused.kind == 1 && selectedIndex > -1) {
                focused.drawLabel(graphics, 0, null);
            }
        }
    }

   /**
    * Formats elapsed play time as m:ss, capped at 3599 seconds so the longest result is 59:59.
    * Here minutes first holds total seconds, then the seconds within the minute, and remainder
    * holds the minutes. For example, 125000 ms gives "2:05".
    */
   private static String formatTime() {
      int minutes;
      int remainder = (minutes = Math.min(3599, Settings.elapsedMs / 1000)) / 60;
      if ((minutes %= 60) < 10) {
         return remainder + ":0" + minutes;
      }
      StringBuffer time = new StringBuffer();
      return time.append(remainder)
         .append(":")
         .append(minutes)
         .toString();
   }

   private static void updateStageClear(int mode) {
      // As in the other screen handlers, mode 0 sets up, mode 1 handles input and mode 2 draws.
      if (mode == 0) {
         activeEffects = 0;
         bufferedEffects = 0;
         stopAllSounds();
         playMusic(8, false);
         beginTransition();
         Unit.clear(1);
         loadScript(layouts[13], 1);

         for (int i = 0; i < Unit.count; i++) {
            Unit sprite;
            if ((sprite = Unit.entities[i]).kind == 0) {
               if (sprite.params[4] == 65) {
                  switch (sprite.params[6]) {
                     case 0:
                     case 5: {
                        // rank the finished stage from deaths, time, kills and hits
                        short[] data = sprite.params;
                        short index = data[6];
                        // entityTable holds three values per stage: a reference time in seconds,
                        // then the kills divisor, then the hits divisor. This runs before
                        // currentStage is incremented below, so it reads the stage just finished.
                        int multiplier = currentStage * 3;
                        // Deaths 0 gives 5000, 1 gives 3750 and 2 gives 2500. Deaths 3 or
                        // more gets the floor of 1250.
                        int baseScore = clamp(5000 - 1250 * Settings.deaths, 1250, 5000);
                        // Each full 30 seconds past the stage's reference time is one step.
                        // Finishing before the reference gives zero or negative steps, which the
                        // clamps cap at the top value.
                        int elapsedSteps = (Settings.elapsedMs / 1000 - entityTable[multiplier]) / 30;
                        int score;
                        if (currentStage != 3 && currentStage != 4 && currentStage != 8 && currentStage != 9) {
                           // Each step costs 375 out of at most 1500, never going below 375. Being
                           // 75 seconds over the reference is 2 steps and earns 750.
                           int partial = baseScore + clamp(1500 - elapsedSteps * 375, 375, 1500);
                           if (currentStage != 2 && currentStage != 7) {
                              // The divisor is a quarter of the table entry, so entries below 4
                              // make it zero and the division throws. Integer division makes this
                              // part rise in steps of 125, capped at 500.
                              partial += clamp(125 + Settings.hits / (entityTable[multiplier + 2] / 4) * 125, 0, 500);
                           } else {
                              // Stages 2 and 7 always get the full 500 here.
                              partial += 500;
                           }
                           // Regular stages top out at 5000 + 1500 + 500 + 3000 = 10000.
                           score = partial + clamp(750 + Settings.kills / (entityTable[multiplier + 1] / 4) * 750, 0, 3000);
                        } else {
                           // Stages 3, 4, 8 and 9 are ranked on deaths and time only. Each
                           // step costs 1250 out of at most 5000, so the total still tops out at
                           // 10000.
                           score = baseScore + clamp(5000 - elapsedSteps * 1250, 1250, 5000);
                        }

                        // Score over 100 is a percentage of 10000. For example, deaths 1
                        // (3750), finishing on time (1500), full hits (500) and full kills
                        // (3000) make 8750, which is 87 percent and rank 1.
                        int percent = score / 100;
                        int rank;
                        if (percent >= 90) {
                           rank = 0;
                        } else if (percent >= 70) {
                           rank = 1;
                        } else if (percent >= 40) {
                           rank = 2;
                        } else {
                           rank = 3;
                        }

                        // Frames 0 and 5 are bases. Adding rank 0 to 3 keeps the base frame or
                        // picks one of the three frames after it.
                        data[6] = (short)(index + rank);
                        sprite.setFrame(sprite.params[6], -1);
                        break;
                     }
                     default:
                        break;
                  }
               }
            } else if (sprite.kind == 1 && sprite.params[11] == 244) {
               // Shifts these entities' data[11] by the finished stage number, again before the
               // increment.
               sprite.params[11] += currentStage;
            }
         }

         revealPhase = 0;
         // Phase 0 waits 16 animation ticks before entities start to appear.
         revealTick = animTick + 16;
         needsRedraw = true;
         setSoftkeys(-2, -2);
         // Past the last stage the index stays at 10. Bit 16 then marks the run as complete, which
         // makes confirm go to state 21 instead of state 3.
         if (++currentStage >= 11) {
            currentStage = 10;
            flagBits |= 16;
            setSoftkeys(-1, -2);
            // Completing a run unlocks the next slot once, and slot 2 has no next slot. Bit 32
            // records the fresh unlock so the info screen can pick the matching text.
            if (Settings.currentSlot < 2 && !hasFlag(Settings.currentSlot + 1)) {
               int nextSlot = Settings.currentSlot + 1;
               Settings.setValue(1, Settings.getValue(1) | 1 << nextSlot);
               flagBits |= 32;
            }
         }

         // The new stage and any unlock are stored before the clear screen takes input.
         Settings.apply(true);
         Settings.save();
      }

      if (mode == 3) {
         busy = false;
      }

      phaseUpdate: {
         if (mode == 1) {
            if (isKeyPressed(32768)) {
               playSound(22);
               if (soundEnabled) {
                  soundWaitTicks = 8;
               }

               if ((flagBits & 16) != 0) {
                  setGameState(21);
               } else {
                  loadTarget = 10;
                  loadKind = 1;
                  setGameState(3);
               }
            } else if (isKeyPressed(65536) && rightSoftkey != -1) {
               playSound(20);
               if (soundEnabled) {
                  soundWaitTicks = 8;
               }

               loadKind = 2;
               loadTarget = 5;
               menuMusicPending = true;
               setGameState(3);
            } else {
               Unit.update(1);
            }

            switch (revealPhase) {
               case 0:
                  if (revealTick <= animTick) {
                     revealTick = animTick + 4;
                     revealPhase = 1;
                     break;
                  }
                  break phaseUpdate;
               case 1:
                  // reveal one pending entity per update until none is left
                  for (int f = 0; f < Unit.count; f++) {
                     Unit item;
                     if ((item = Unit.entities[f]).kind == 1 && item.params[12] == 6) {
                        item.params[12] = 0;
                        break;
                     }

                     // Reached only when the last entity was checked without a match, so phase 2
                     // starts once nothing is pending. If the last entity is the pending one, the
                     // loop breaks before this check. With no entities the loop never runs and
                     // phase stays 1.
                     if (f == Unit.count - 1) {
                        revealTick = animTick + 4;
                        revealPhase = 2;
                     }
                  }
                  break;
               default:
                  // Phase 2 leaves needsRedraw alone, so the panel is no longer rebuilt every
                  // update.
                  break phaseUpdate;
            }

            needsRedraw = true;
         }
      }

      if (mode == 2) {
         // The panel is rebuilt only after a change or a forced redraw. Every frame just copies
         // backBuffer to the screen.
         if (needsRedraw || forceRedraw) {
            graphics = backBufferGraphics;
            Unit.draw(false);
            captureThumbnail();
            // thumbnailPixels is drawn only after captureThumbnail has finished its capture (thumbnailState
            // 2). Its 200 by 192 size matches that capture.
            if (thumbnailState == 2) {
               graphics.drawRGB(thumbnailPixels, 0, 200, 132, 13, 200, 192, false);
            }

            graphics.setColor(16777215);
            drawRectMirrored(graphics, 12, 148, 193, 201, true);
            createSolidImage(1073741824);
            drawTiledRegion(graphics, 13, 148, 192, 200);
            createSolidImage(-16777216);
            graphics = null;
            setGraphics(null);
            int width = screenWidth;
            int height = screenHeight;
            setClipMirrored(graphics, 0, 0, width, height, true);
            needsRedraw = false;
         }

         graphics.drawImage(backBuffer, 0, 0, 0);
         Unit.draw(true);
      }
   }

   static void requestThumbnail() {
      thumbnailState = 1;
      cutsceneState = 1;
   }

   // captures the screen at half resolution into thumbnailPixels
   private static void captureThumbnail() {
      // Runs once per requestThumbnail, because setting thumbnailState to 2 at the end makes later calls
      // return here.
      if (thumbnailState != 1) {
         return;
      }

      int[] pixels;
      // The scratch buffer is filled in chunks of whole 400-int rows. It must hold at least two
      // rows, otherwise rows becomes 0 and y never advances.
      int chunkRows = (pixels = Font.scratchBuffer(null)).length / 400;
      int outIndex = 0;
      int rows;

      for (int y = 0; y < 384; y += rows) {
         if ((rows = 384 - y) > chunkRows) {
            rows = chunkRows;
         }

         // Each chunk keeps an even row count so every pair of rows lands in the same chunk.
         if ((rows & 1) == 1) {
            rows--;
         }

         drawBitmap(pixels, 400, 40, y + 208, 400, rows);
         int end = rows * 400;
         int col = 0;
         int rowStart = 0;

         // Takes every second pixel of every second row: col steps by 2 across 400, and rowStart
         // steps by 800, which is two rows. Each 400 by 2 pair gives 200 values, so 384 rows give
         // 192 rows of 200, 38400 values in all.
         while (rowStart < end) {
            if (col == 400) {
               col = 0;
               rowStart += 800;
               if (rowStart >= end) {
                  break;
               }
            }

            thumbnailPixels[outIndex++] = pixels[rowStart + col];
            col += 2;
         }
      }

      thumbnailState = 2;
   }

   /**
    * Draws one of four value labels (difficulty, time, speed, volume) only in state 16 and returns
    * true. Any other sprite or state returns false and draws nothing.
    */
   static boolean drawResultLabel(Unit sprite) {
      if (currentState == 16) {
         short value = sprite.params[6];
         String str;
         switch (sprite.params[11]) {
            // data[6] is shifted only for the blank label and restored right after. data[8] is set
            // to 7 only for the value text. Both steps leave the sprite's own fields as they were.
            case 268:
               sprite.params[6] -= 20;
               str = Integer.toString(Settings.deaths);
               break;
            case 270:
               sprite.params[6] -= 40;
               str = formatTime();
               break;
            case 357:
               sprite.params[6] -= 20;
               str = Integer.toString(Settings.kills);
               break;
            case 358:
               sprite.params[6] -= 20;
               str = Integer.toString(Settings.hits);
               break;
            default:
               return false;
         }

         sprite.drawLabel(graphics, sprite.params[5], null);
         sprite.params[6] = value;
         if (str != null) {
            short oldSubType = sprite.params[8];
            sprite.params[8] = 7;
            sprite.drawLabel(graphics, sprite.params[5], str);
            sprite.params[8] = oldSubType;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void updateSlotMenu(int mode) {
      if (mode == 0) {
         setMenuItems(8, slotMenuItems, 3);
         setSoftkeys(-2, -1);
         assignSlots(10, 48);
         selectedIndex = Settings.currentSlot;
         // Slots 1 and 2 stay locked until hasFlag reports them unlocked.
         if (!hasFlag(1)) {
            markItem(50, false);
         }

         if (!hasFlag(2)) {
            markItem(51, false);
         }

         subScreen = 1;
         needsRedraw = true;
      }

      if (mode == 1) {
         handleScroll();
         Unit.update(1);
         if (isKeyPressed(49184)) {
            playSound(22);
            Settings.currentSlot = selectedIndex;
            // Resumes the chosen slot at the stage stored in value 8 + slot.
            currentStage = Settings.getValue(8 + Settings.currentSlot);
            setGameState(6);
         } else if (isKeyPressed(65536)) {
            playSound(20);
            // Back returns to the state held in previousState.
            setGameState(previousState);
         }
      }

      if (mode == 2) {
         if (needsRedraw || forceRedraw) {
            graphics = backBufferGraphics;
            Unit.draw(false);
            graphics = null;
            setGraphics(null);
            int width = screenWidth;
            int height = screenHeight;
            setClipMirrored(graphics, 0, 0, width, height, true);
            needsRedraw = false;
         }

         graphics.drawImage(backBuffer, 0, 0, 0);
         Unit.draw(true);
         Unit overlay;
         if ((overlay = Unit.focused) != null && overlay.kind == 1) {
            overlay.drawLabel(graphics, 0, null);
         }
      }
   }

   /**
    * Slot 0 is always unlocked. Slot n needs bit n of value 1, which is set when the previous
    * slot's run is completed.
    */
   private static boolean hasFlag(int index) {
      if (index == 0 || (Settings.getValue(1) >> index & 1) == 1) {
         return true;
      } else {
         return false;
      }
   }

   private static void updateStageSelect(int mode) {
      if (mode == 0) {
         setMenuItems(4, stageMenuItems, 6);
         setSoftkeys(-2, -1);
         assignSlots(4, 274);
         needsRedraw = true;
         flagBits |= 8;
         // Clears the top bit of the last stagePage byte, both on entering and on leaving this
         // menu.
         stagePage[stagePage.length - 1] = (byte)(stagePage[stagePage.length - 1] & 127);
         // With cheatEnabled[12] every stage stays selectable and selectedIndex is left as it was.
         if (cheatEnabled[12]) {
            return;
         }

         // lock the stages past the last one reached in this slot
         for (int i = Settings.getValue(5 + Settings.currentSlot) + 1; i < 11; i++) {
            markItem(stageMenuItems[i], false);
         }

         selectedIndex = -1;
      }

      if (mode == 1) {
         if (isKeyPressed(49184)) {
            playSound(22);
            if (soundEnabled) {
               soundWaitTicks = 5;
            }

            // The low 28 bits of a menu item hold its id, so the top four bits are masked off
            // before comparing. An id not found in stageMenuItems leaves currentStage unchanged.
            int selectedItemId = menuItems[selectedIndex] & 0xFFFFFFF;
            bossActive = false;

            for (int i = 0; i < stageMenuItems.length; i++) {
               if (selectedItemId == stageMenuItems[i]) {
                  currentStage = i;
                  break;
               }
            }

            loadTarget = 10;
            loadKind = 1;
            setGameState(3);
         } else if (isKeyPressed(65536)) {
            playSound(20);
            setGameState(22);
         } else {
            handleScroll();
         }

         Unit.update(1);
      }

      if (mode == 2) {
         if (needsRedraw || forceRedraw) {
            graphics = backBufferGraphics;
            Unit.draw(false);
            graphics = null;
            setGraphics(null);
            needsRedraw = false;
         }

         graphics.drawImage(backBuffer, 0, 0, 0);
         Unit.draw(true);
         Unit overlay;
         if ((overlay = Unit.focused) != null && overlay.kind == 1 && selectedIndex > -1) {
            overlay.drawLabel(graphics, 0, null);
         }

         if (scrollOffset == 6) {
            if (touchInput.isPressed(2)) {
               images[27].drawAnimFrame(graphics, 15, 0, getEntityX(4),
                  getEntityY(4) - 2, 0, 0, 0);
               playSound(21);
            } else {
               images[27].drawAnimFrame(graphics, 15, 0, getEntityX(4),
                  getEntityY(4), 0, 0, 0);
            }
         }

         if (scrollOffset == 0) {
            if (touchInput.isPressed(8)) {
               images[27].drawAnimFrame(graphics, 16, 0, getEntityX(5),
                  getEntityY(5) + 2, 0, 0, 0);
               playSound(21);
            } else {
               images[27].drawAnimFrame(graphics, 16, 0, getEntityX(5),
                  getEntityY(5), 0, 0, 0);
            }
         }
      }

      if (mode == 3) {
         Unit.clear(1);
         stagePage[stagePage.length - 1] = (byte)(stagePage[stagePage.length - 1] & 127);
      }
   }

   private static void updatePlayMenu(int mode) {
      if (mode == 0) {
         setMenuItems(5, playMenuItems, 2);
         setSoftkeys(-2, -1);
         Unit.clear(1);
         loadScript(layouts[7], 1);
         selectedIndex = 0;
         // Clears bit 8, which the stage menu sets on entry.
         flagBits &= -9;
         needsRedraw = true;
         selectedIndex = -1;
      }

      if (mode == 1) {
         if (isKeyPressed(49184)) {
            playSound(22);
            if (soundEnabled) {
               soundWaitTicks = 5;
            }

            switch (menuItems[selectedIndex] & 0xFFFFFFF) {
               case 65:
                  if (isSlotUnstarted()) {
                     startNewGame();
                  } else {
                     askConfirm(44);
                  }
                  break;
               case 274:
                  setGameState(19);
                  break;
               default:
                  break;
            }
         } else if (isKeyPressed(65536)) {
            playSound(20);
            setGameState(5);
         } else {
            handleScroll();
         }

         Unit.update(1);
      }

      if (mode == 2) {
         if (needsRedraw || forceRedraw) {
            graphics = backBufferGraphics;
            Unit.draw(false);
            graphics = null;
            setGraphics(null);
            needsRedraw = false;
         }

         graphics.drawImage(backBuffer, 0, 0, 0);
         Unit.draw(true);
         Unit overlay;
         if ((overlay = Unit.focused) != null && overlay.kind == 1 && selectedIndex > -1) {
            overlay.drawLabel(graphics, 0, null);
         }
      }

      if (mode == 3) {
         Unit.clear(1);
      }
   }

   private static void updateEndOfRunScreen(int mode) {
      if (mode == 0) {
         setSoftkeys(-1, -1);
         if ((flagBits & 32) != 0) {
            // Right after a slot unlock (bit 32) the text is 111 for slot 0 and 110 otherwise.
            // Without an unlock, each slot has its own text at 336 + slot.
            statusText = getLine(Settings.currentSlot == 0 ? 111 : 110);
         } else {
            statusText = getLine(336 + Settings.currentSlot);
         }

         // Wrapped to 20 pixels less than the screen width, then drawn centred at half the width
         // and height.
         wrappedLines = images[1].wrapText(statusText, screenWidth - 20, false);
         subScreen = 0;
         stopSound(0, true);
      }

      if (mode == 1 && isKeyPressed(16416)) {
         playSound(22);
         if (soundEnabled) {
            soundWaitTicks = 5;
         }

         setGameState(12);
      }

      if (mode == 2) {
         graphics.setColor(0);
         int width = screenWidth;
         int height = screenHeight;
         fillRectMirrored(graphics, 0, 0, width, height, true);
         images[1].setCurrentPalette(0);
         images[1].drawWrappedText(graphics, statusText, wrappedLines,
            screenWidth >> 1, screenHeight >> 1, 0, 999, 17, -1, false);
         images[1].restorePalette();
         drawBottomHint(1, 0);
      }
   }

   private static void updateConfirmScreen(int mode) {
      if (mode == 0) {
         setMenuItems(7, yesNoItems, 2);
         switch (confirmQuestion) {
            case 30:
               selectedIndex = 0;
               break;
            default:
               selectedIndex = 1;
         }

         setSoftkeys(-1, -1);
         assignSlots(5, confirmQuestion);
         needsRedraw = true;
         subScreen = 0;
         selectedIndex = -1;
      }

      if (mode == 3) {
         Unit.clear(1);
      }

      if (mode == 1) {
         if (forceRedraw) {
            selectedIndex = -1;
         }

         if (subScreen == 0) {
            handleScroll();
            Unit.update(1);
            // Here the choice is taken on key release rather than on key press.
            if (wasKeyReleased(49184)) {
               switch (menuItems[selectedIndex] & 0xFFFFFFF) {
                  case 6:
                     playSound(22);
                     if (soundEnabled) {
                        try {
                           Thread.sleep(500L);
                        } catch (Exception ignored) {
                        }
                     }

                     if (soundEnabled) {
                        soundWaitTicks = 5;
                     }

                     switch (confirmQuestion) {
                        case 41: {
                           Settings.apply(true);
                           Settings.save();
                           int count = -1;

                           // keep updating while sound is still playing, within bounds
                           do {
                              ++count;
                              Audio.advance();
                           } while (count <= 50 && (count <= 15 || isSoundOn() || isSoundOn()));

                           loopState = -1;
                           break;
                        }
                        case 43:
                        case 106:
                           try {
                              Thread.sleep(400L);
                           } catch (Exception ignored) {
                           }

                           // Items 43 and 106 put the level state back to its start values before
                           // startLevel. player.lockInput must run before player is cleared, and the
                           // level script is reloaded only after Unit.clearAll.
                           busy = false;
                           stopAllSounds();
                           grayscaleFrames = 0;
                           Unit.fullRedraw = false;
                           Unit.cameraY = 59;
                           Unit.cameraX = 0;
                           Unit.paletteLocked = false;
                           Actor.tookDamage = false;
                           Unit.bannerImage = null;
                           Unit.fadeLevel = 15;
                           barFrames = 0;
                           barFrame = 0;
                           clearKeys();
                           if (player != null) {
                              player.lockInput();
                           }

                           Actor.enabled = false;
                           Actor.locked = false;
                           Unit.overlayImage = null;
                           player = null;
                           Actor.phase = 0;
                           Unit.clearAll();
                           if (levelScript != null) {
                              initEffects();
                              loadScript(levelScript, 0);
                           }

                           startLevel(false);
                           setGameState(10);
                           jumpPressed = false;
                           atLevelExit = false;
                           return;
                        case 44:
                           startNewGame();
                           return;
                        case 97:
                           vibrationEnabled = false;
                           // Settings are reset, saved and reloaded. Setting subScreen to 1 then
                           // makes the next confirm leave to previousState.
                           Settings.reset();
                           Settings.save();
                           Settings.load();
                           subScreen = 1;
                           setSoftkeys(-1, -2);
                           touchInput.reset();
                           touchInput.start(true, false);
                           touchInput.show();
                           assignSlots(6, 98);
                           needsRedraw = true;
                           return;
                        case 107:
                           Settings.save();
                           loadKind = 2;
                           loadTarget = 5;
                           menuMusicPending = true;
                           Font.initCache();
                           Font.setEffect(0);
                           busy = false;
                           setGameState(3);
                           jumpPressed = false;
                           atLevelExit = false;
                           return;
                        case 393:
                           busy = false;
                           setGameState(10);
                           Settings.resetAccount();
                           jumpPressed = false;
                           atLevelExit = false;
                           return;
                        default:
                           break;
                     }
                     return;
                  case 7:
                     playSound(20);
                     if (soundEnabled) {
                        soundWaitTicks = 5;
                     }

                     setGameState(previousState);
                     break;
                  default:
                     break;
               }

               needsRedraw = true;
            }
         } else if (subScreen == 1 && isKeyPressed(49184)) {
            if (previousState == 6) {
               clearKeys();
               playSound(22);
            }

            setGameState(previousState);
         }
      }

      if (mode == 2) {
         if ((needsRedraw || forceRedraw) && forceRedraw) {
            selectedIndex = -1;
         }

         graphics = backBufferGraphics;
         Unit.draw(false);
         graphics = null;
         setGraphics(null);
         int width = screenWidth;
         int height = screenHeight;
         setClipMirrored(graphics, 0, 0, width, height, true);
         needsRedraw = false;
         graphics.drawImage(backBuffer, 0, 0, 0);
         Unit.draw(true);
         Unit overlay;
         if (subScreen == 0
            && (overlay = Unit.focused) != null
            && overlay.kind == 1
            && selectedIndex > -1) {
            overlay.drawLabel(graphics, 0, null);
         }
      }

      if (mode == 5) {
         Unit.update(1);
      }
   }

   private static void askConfirm(int questionId) {
      // The id stays in confirmQuestion for updateConfirmScreen, which switches on it when item 6 is
      // confirmed. There, 44 starts a new game.
      confirmQuestion = questionId;
      setGameState(23);
   }

   private static void startNewGame() {
      Settings.setValue(5 + Settings.currentSlot, 0);
      currentStage = 0;
      Settings.save();
      loadTarget = 10;
      loadKind = 1;
      setGameState(3);
   }

   private static boolean isBitSet(int bitIndex) {
      // Splits the bit index into a word and a bit within it: 37 is word 1, bit 5. A negative
      // index gives a negative word index and throws.
      int index = bitIndex >> 5;
      int bit = bitIndex % 32;
      if ((bufferB[index] & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void updateSoundPrompt(int mode) {
      if (mode == 0) {
         setMenuItems(3, yesNoItems, 2);
         setSoftkeys(-1, -1);
         Unit.clear(1);
         loadScript(layouts[1], 1);
         subScreen = 1;
         needsRedraw = true;
      }

      if (mode == 1) {
         handleScroll();
         Unit.update(1);
         if (isKeyPressed(49184)) {
            // Choosing the first item turns both sound settings on. soundEnabled and musicEnabled are
            // forced true, so sound and music are both saved as 1.
            if (selectedIndex == 0) {
               soundWaitTicks = 5;
               soundEnabled = true;
               musicEnabled = true;
               Settings.sound = soundEnabled ? 1 : 0;
               Settings.music = musicEnabled ? 1 : 0;
               Settings.save();
               playSound(22);

               try {
                  Thread.sleep(400L);
               } catch (Exception ignored) {
               }
            }

            setGameState(4);
         }
      }

      if (mode == 2) {
         if (needsRedraw || forceRedraw) {
            graphics = backBufferGraphics;
            Unit.draw(false);
            graphics = null;
            setGraphics(null);
            int width = screenWidth;
            int height = screenHeight;
            setClipMirrored(graphics, 0, 0, width, height, true);
            needsRedraw = false;
         }

         graphics.drawImage(backBuffer, 0, 0, 0);
         Unit.draw(true);
         Unit overlay;
         if ((overlay = Unit.focused) != null && overlay.kind == 1) {
            overlay.drawLabel(graphics, 0, null);
         }
      }

      if (mode == 5) {
         selectedIndex = 0;
      }
   }

   private static void updateStoreScreen(int mode) {
      if (mode == 0) {
         setSoftkeys(-1, -1);
         stopSound(0, true);
         Store.open(getLine(38), 0);
      }

      if (mode == 1) {
         // Each key group maps to one code from 21 to 26, and 0 means no key this update.
         // Store.isAvailable decides whether to leave for state 5.
         int key = 0;
         if (isKeyPressed(1028)) {
            key = 21;
         } else if (isKeyPressed(2304)) {
            key = 22;
         } else if (isKeyPressed(4112)) {
            key = 23;
         } else if (isKeyPressed(8256)) {
            key = 24;
         } else if (isKeyPressed(49184)) {
            key = 25;
         } else if (isKeyPressed(65536)) {
            key = 26;
         }

         if (Store.isAvailable(key)) {
            menuMusicPending = true;
            setGameState(5);
         }
      }

      if (mode == 2) {
         Store.draw(graphics);
      }

      // Mode 4 closes the store and mode 5 reopens it.
      if (mode == 4) {
         Store.setOpen(false);
      }

      if (mode == 5) {
         Store.setOpen(true);
      }
   }

    GameCanvas(Object obj, Object display) {
        super();
        instance = this;
        this.loopState = -1;
        this.hasStarted = true;
        this.midlet = (MIDlet) obj;
        this.display = (Display) display;
        enableFullScreen();
        this.arrowKeyTable = new Hashtable();
        this.keyCodeTable = new Hashtable();
        // key code to game key index
        this.keyCodeTable.put(new Integer(48), new Integer(6));
        this.keyCodeTable.put(new Integer(49), new Integer(7));
        this.keyCodeTable.put(new Integer(50), new Integer(1));
        this.keyCodeTable.put(new Integer(51), new Integer(9));
        this.keyCodeTable.put(new Integer(52), new Integer(3));
        this.keyCodeTable.put(new Integer(53), new Integer(5));
        this.keyCodeTable.put(new Integer(54), new Integer(4));
        this.keyCodeTable.put(new Integer(55), new Integer(13));
        this.keyCodeTable.put(new Integer(56), new Integer(2));
        this.keyCodeTable.put(new Integer(57), new Integer(15));
        this.keyCodeTable.put(new Integer(35), new Integer(17));
        this.keyCodeTable.put(new Integer(42), new Integer(16));
        this.keyCodeTable.put(new Integer(-7), new Integer(18));
        this.keyCodeTable.put(new Integer(-6), new Integer(19));
        this.keyCodeTable.put(new Integer(-8), new Integer(24));
        this.arrowKeyTable.put(new Integer(-5), new Integer(5));
        this.arrowKeyTable.put(new Integer(-1), new Integer(1));
        this.arrowKeyTable.put(new Integer(-2), new Integer(2));
        this.arrowKeyTable.put(new Integer(-3), new Integer(3));
        this.arrowKeyTable.put(new Integer(-4), new Integer(4));
        long currentTimeMillis = System.currentTimeMillis();
        this.lastDrawTime = currentTimeMillis;
        this.tickStartTime = currentTimeMillis;
        this.isInitialized = false;
        this.currentState = 0;
        this.previousState = -1;
        this.gameState = -1;
        this.stateChangePending = false;
        this.stateEnterPending = true;
        this.stateTicks = 0;
        this.stateTime = 0;
        this.touchInput = TouchInput.create(this);
    }

    private void suspendGame() {
        if (!isSuspended) {
            this.isSuspended = true;
            Audio.pauseAll();
        }
        clearKeys();
        if (this.currentState == 5) {
            stopSound(0, true);
        }
        this.selectedIndex = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        dispatchState(5);
        if (this.currentState == 10) {
            this.busy = true;
            stopSound(0, true);
            this.isInitialized = true;
            GameCanvas.setGameState(7);
        }
    }

    private void resumeGame() {
        if (isSuspended) {
            this.lastTimestamp = this.lastDrawTime = this.tickStartTime = System.currentTimeMillis();
            isSuspended = false;
            enableFullScreen();
            forceRedraw = true;
            if (!this.hasStarted) {
                repaint();
            }
            clearKeyStates();
        }
        clearKeys();
        this.selectedIndex = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        if (!isSuspended) {
            return;
        }
        dispatchState(4);
        if (this.currentState == 3) {
            this.loadBackdropPending = true;
        }
    }

    public final void hideNotify() {
        this.selectedIndex = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        clearKeys();
        if (isSuspended) {
            return;
        }
        this.bgmPending = this.currentMusic;
        if (isSoundOn()) {
            this.bgmPending = Audio.currentTrack();
            this.musicRetryTick = -1;
        }
        suspendGame();
        dispatchState(5);
        if (this.currentState == 10) {
            this.busy = true;
            GameCanvas.setGameState(7);
        }
        clearKeys();
    }

    public final void showNotify() {
        this.selectedIndex = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        clearKeys();
        if (!isSuspended) {
            return;
        }
        needsRedraw = true;
        if (this.musicRetryTick != -1) {
            this.musicRetryTick = animTick + 4;
        }
        resumeGame();
        dispatchState(4);
        if (this.currentState == 3) {
            this.loadBackdropPending = true;
        }
    }

    public static void showTimedMessage(int textId, int duration) {
        GameCanvas.setMessageText(GameCanvas.getLine(textId), 4, duration, true);
        if (duration <= 0 || duration > 10000) {
            if (sceneTask != null) {
                sceneTask.open();
            }
        }
    }

    public static void showStageCounter(int n) {
        if (GameCanvas.currentStage == 7) {
            if (n > 8) {
                return;
            }
        }
        if (messageParams != null) {
            if (messageParams.length < 14) {
                messageParams = null;
            }
        }
        if (messageParams == null) {
            messageParams = new int[14];
        }
        messageParams[0] = 11264;
        messageParams[12] = 0;
        messageParams[13] = 0;
        GameCanvas.playSound(22);
        StringBuffer sb = new StringBuffer();
        sb.append(GameCanvas.getLine(11264));
        sb.append(" ");
        sb.append(n);
        sb.append('/');
        sb.append(GameCanvas.currentStage == 7 ? 8 : 5);
        GameCanvas.setMessageText(sb.toString(), 4, 40, true);
    }

    private static void setMessageText(String textToDisplay, int animationType, int duration, boolean isTemporary) {
        if (textToDisplay == null) {
            clearMessageText();
            return;
        }

        GameCanvas.initializeMessageRange();

        messageParams[1] = textToDisplay.length();
        messageParams[2] = 0;
        messageParams[4] = 100;
        messageParams[5] = 1;

        // out-of-range durations make the message stay fully shown
        if (duration <= 0 || duration > 10000) {
            messageParams[9] = 1;
            messageParams[3] = 10000;
            messageParams[2] = messageParams[1];
            animationType = 5;
        } else {
            messageParams[3] = duration;
        }

        messageText = textToDisplay;

        switch (animationType) {
            case 5:
                messageParams[6] = 400;
                messageParams[7] = 270;
                messageParams[8] = 33;
                break;
            default:
                messageParams[6] = 400;
                messageParams[7] = 180;
                messageParams[8] = 3;
                break;
        }
    }

    private static void initializeMessageRange() {
        if (messageParams != null) {
            if (messageParams.length < 14) {
                messageParams = null;
            }
        }

        if (messageParams == null) {
            messageParams = new int[14];
        }
    }

    private static void clearMessageText() {
        messageText = null;

        // show the next queued message, if any
        if (isTypeThreeCurrent()) {
            if (messageParams[0] != 0 && messageParams[12] != 0 && messageParams[13] != 0) {
                messageParams[0] = 0;
                setMessageText(getLine(messageParams[12]), 4, 40, true);
                messageParams[12] = 0;
            } else if (messageParams[0] != 0 && messageParams[12] != 0 && messageParams[13] == 0) {
                messageParams[0] = 0;
                setMessageText(getLine(messageParams[12]), 4, 40, true);
                messageParams[12] = 0;
            } else if (messageParams[0] == 0 && messageParams[12] == 0 && messageParams[13] != 0) {
                setMessageText(getLine(messageParams[13]), 4, 40, true);
                messageParams[13] = 0;
            } else if (messageParams[0] == 0 && messageParams[12] == 0 && messageParams[13] == 0) {
                noticeTimer = 5000;
                Unit.messagePending = false;
            }
        }

        images[1].setAlpha(0, 255);

        if (messageParams == null) {
            return;
        }

        messageParams[4] = 100;
        messageParams[3] = 0;
        messageParams[9] = 0;

        if (sceneTask != null) {
            sceneTask.close();
        }
    }

    public static int updateMashMeter() {
        if (mashRestart) {
            mashStart = 50;
            mashMax = 100;
            mashLevel = mashStart;
            mashRestart = false;
        }
        --mashLevel;
        if (GameCanvas.isKeyTapped(16416)) {
            mashLevel += 15;
        }
        if (mashLevel >= mashMax) {
            mashLevel = mashMax;
            mashRestart = true;
            return 1;
        }
        if (mashLevel <= 0) {
            mashLevel = 0;
            mashRestart = true;
            return 0;
        }
        return 2;
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int max, int value) {
        int width = value * 58 / max;

        setClipMirrored(graphics, x - 29, 0, width, 480, true);

        images[43].drawAnimFrame(graphics, 147, 0, x, y, 0, 0, 0);

        setClipMirrored(graphics, 0, 0, 800, 480, true);
    }

    public static void startFlash() {
        GameCanvas.flashTimer = 2;
    }

    private static void fillScreenImage(int color) {
        if (fillImage != null) {
        } else {
            int count = 192000;
            int[] pixels = new int[192000];
            while (count > 0) {
                --count;
                pixels[count] = color;
            }
            fillImage = Image.createRGBImage(pixels, 400, 480, true);
        }
        int i = 0;

        while (i < 2) {
            int j = 0;

            while (j < 4) {
                drawImageMirrored(graphics, fillImage, i * 400, j * 480, 20, true);
                ++j;
            }
            ++i;
        }
        fillImage = null;
    }

    public static void clearFade() {
        fillImage = null;
        flashTimer = 0;
    }

    static void drawThickLine(Graphics graphics, int thickness, int x1, int y1, int x2, int y2, int colour) {
        int i = Math.abs(x2 - x1);
        int j = Math.abs(y2 - y1);
        int halfThickness = thickness >> 1;
        graphics.setColor(colour);

        // offset vertically for flat lines, horizontally for steep ones
        for (int k = -halfThickness; k < halfThickness; k++) {
            if (i > j) {
                drawLineMirrored(graphics, x1, y1 + k, x2, y2 + k, true);
            } else {
                drawLineMirrored(graphics, x1 + k, y1, x2 + k, y2, true);
            }
        }
    }

    protected final void start() {
        if (this.loopState < 0) {
            this.screenWidth = 800;
            this.screenHeight = 480;
            this.keyFrameCounts = new byte[keySlots];
            this.keyCounts = new byte[keySlots];
            this.pointerState = 0;
            long currentTimeMillis = System.currentTimeMillis();
            Random random = this.random;
            if (random == null) {
                this.random = new Random(currentTimeMillis);
            } else {
                random.setSeed(currentTimeMillis);
            }
            this.loopState = 0;
            Display display = this.display;
            if (display != null) {
                display.callSerially(this);
            }
        }
    }

    public final void sizeChanged(int i, int width) {
    }

    private void enableFullScreen() {
        setFullScreenMode(true);
        Display display = this.display;
        if (display == null) {
            return;
        }
        Displayable current = display.getCurrent();
        if (current != this) {
            display.setCurrent(this);
        }
    }

    public final void run() {
        try {
            hasStarted = false;
            if (loopState >= 0) {
                if (!isSuspended) {
                    repaint();
                    if (touchInput != null) {
                        touchInput.update();
                    }
                    hintBlinkTicks++;
                    if (pressedKeys != 0) {
                        lastPressedKeys = pressedKeys;
                        ticksSincePress = 0;
                    }
                    ticksSincePress++;
                    if (heldKeys != keysDown) {
                        heldTicks = -1;
                    }
                    if (heldKeys != 0) {
                        heldTicks++;
                    }
                    // latch this frame's key bits
                    heldKeys = keysDown;
                    pressedKeys = newPresses & ~newReleases;
                    releasedKeys = newReleases;
                    keysDown &= ~newReleases;
                    newPresses = 0;
                    newReleases = 0;
                    if (touchInput != null && touchInput.touchState == 1 && (heldKeys & 0x1ffff) != 0) {
                        keysDown = 0;
                        heldKeys = 0;
                    }
                    if (debugMenuOpen) {
                        if (isKeyPressed(1028)) {
                            if (--debugCursor < 0) {
                                debugCursor = cheatNames.length - 1;
                            }
                        } else if (isKeyPressed(2304)) {
                            if (++debugCursor >= cheatNames.length) {
                                debugCursor = 0;
                            }
                        } else if (isKeyPressed(16416)) {
                            cheatEnabled[debugCursor] = !cheatEnabled[debugCursor];
                            anyCheatOn = false;
                            for (int i = 0; i < cheatNames.length; i++) {
                                anyCheatOn |= cheatEnabled[i];
                            }
                        } else if (hasAnyKey()) {
                            debugMenuOpen = false;
                            needsRedraw = true;
                            clearKeys();
                        }
                    } else if (anyCheatOn && isKeyPressed(262144)) {
                        clearKeys();
                        debugMenuOpen = true;
                    } else if (isKeyPressed(debugSequence[debugSequenceIndex])) {
                        // key sequence that opens the debug menu
                        if (++debugSequenceIndex == debugSequence.length) {
                            debugSequenceIndex = 0;
                            clearKeys();
                            debugMenuOpen = true;
                        }
                    } else if (hasAnyKey()) {
                        debugSequenceIndex = 0;
                    }
                    if (!debugMenuOpen) {
                        if (soundWaitTicks > 0) {
                            soundWaitTicks--;
                        } else {
                            if (countdownTicks >= 0 && currentState != 10 && currentState != 4 && currentState != 3
                                    && --countdownTicks < 0) {
                                needsRedraw = true;
                            }
                            updatePointerState();
                            if (stateChangePending) {
                                dispatchState(3);
                                stateChangePending = false;
                                stateEnterPending = true;
                                previousState = currentState;
                                currentState = gameState;
                                gameState = -1;
                            }
                            if (stateEnterPending) {
                                stateEnterPending = false;
                                stateTicks = 0;
                                stateTime = 0;
                                dispatchState(0);
                            }
                            if (touchInput != null) {
                                touchInput.update();
                            }
                            dispatchState(1);
                            stateTicks++;
                            stateTime += frameDelta;
                        }
                    }
                    long l = System.currentTimeMillis();
                    tickStartTime = Math.min(tickStartTime, l);
                    Thread.sleep(Math.max(1L, tickPeriod - (l - tickStartTime)));
                    tickStartTime = System.currentTimeMillis();
                } else {
                    tickStartTime = Math.min(tickStartTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            loopState = -1;
        }
        keyFrameCounts = null;
        keyCounts = null;
        patternRows = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        backGraphics = graphics;
        long l = System.currentTimeMillis() - frameStart;
        if (l > 3000 && frameStart != 0L) {
            suspendGame();
            resumeGame();
        }
        frameStart = System.currentTimeMillis();
        if (!isSuspended && !hasStarted) {
            hasStarted = true;
            // age the key counters; keys from index 18 on are cleared on the next frame
            for (int i = 0; i < keySlots; i++) {
                keyFrameCounts[i] = keyCounts[i];
                if (keyCounts[i] != 0) {
                    if (keyCounts[i] < 0) {
                        keyCounts[i] = 0;
                    } else if (keyCounts[i] < 126) {
                        keyCounts[i]++;
                        if (i >= 18) {
                            keyCounts[i] = (byte) -keyCounts[i];
                        }
                    }
                }
            }
            if (keyClearTime > 0) {
                if (keyClearTime != Integer.MAX_VALUE) {
                    keyClearTime -= frameDelta;
                }
                clearKeyStates();
            }
            switch (pointerState) {
                case 1:
                    pointerState = 4;
                    break;
                case 2:
                    pointerState = 0;
                    break;
                default:
                    break;
            }
            updatePointerState();
            // frame delta, clamped to 0..1000 ms
            if ((frameDelta = (int) ((lastTimestamp = System.currentTimeMillis()) - lastDrawTime)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastDrawTime = lastTimestamp;
            totalTime += frameDelta;
            animTick++;
            try {
                if (useBackBuffer && hasBufferedEffect()) {
                    GameCanvas.graphics = frameGraphics = backBufferGraphics;
                } else {
                    frameGraphics = graphics;
                    GameCanvas.graphics = graphics;
                }
                int index = keySlots;
                int pressedKey;
                while (true) {
                    if (--index < 0) {
                        pressedKey = -1;
                        break;
                    }
                    if (keyFrameCounts[index] == 1) {
                        pressedKey = index;
                        break;
                    }
                }
                if (pressedKey != -1) {
                    lastKeyTime = totalTime;
                }
                if (totalTime - lastKeyTime > keyIdleTimeout) {
                    lastKeyTime = 0;
                }
                if (debugMenuOpen) {
                    drawDebugOverlay();
                } else {
                    if (currentState != 10 && (needsRedraw || forceRedraw)) {
                        if (forceRedraw) {
                            pointerReleased(-1000, -1000);
                            countdownTicks = 0;
                        }
                        GameCanvas.graphics.setColor(0);
                        fillRectMirrored(GameCanvas.graphics, 0, 0, screenWidth, screenHeight, true);
                    }
                    dispatchState(2);
                    if (images != null && images[1] != null) {
                        images[1].setCurrentPalette(0);
                        if (leftSoftkey != -1) {
                            if (leftSoftkey == -2) {
                                int x = 0 + (touchInput.isPressed(12) ? 5 : 0);
                                int y = 480 - (touchInput.isPressed(12) ? 5 : 0);
                                images[7].drawAnimFrame(GameCanvas.graphics, 3, 0, x, y, 0, 0, 0);
                            } else {
                                images[1].drawString(GameCanvas.graphics, getLine(leftSoftkey), 3, screenHeight - 3, 36);
                            }
                        }
                        if (rightSoftkey != -1) {
                            int frame;
                            if (rightSoftkey == -3) {
                                frame = 4;
                            } else {
                                frame = 5;
                            }
                            int x = 800 - (touchInput.isPressed(13) ? 5 : 0);
                            int y = 480 - (touchInput.isPressed(13) ? 5 : 0);
                            images[7].drawAnimFrame(GameCanvas.graphics, frame, 0, x, y, 0, 0, 0);
                        }
                    }
                    if (cheatEnabled[1]) {
                        int free = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                        int total = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                        if (images != null && images[1] != null && images[1].image != null) {
                            setClipMirrored(GameCanvas.graphics, 0, 0, screenWidth, screenHeight, true);
                            GameCanvas.graphics.setColor(-16777216);
                            fillRectMirrored(GameCanvas.graphics, 0, 0, screenWidth, 20, true);
                            GameCanvas.graphics.setColor(-1);
                            drawText(new StringBuffer().append("HEAP = ").append(total - free).append("K / ")
                                    .append(total).append("K").append("    usetime :").append(formatTime())
                                    .toString(), 5, 5, 20);
                        }
                    }
                    if (cheatEnabled[4]) {
                        GameCanvas.graphics.setColor(0);
                        fillRectMirrored(GameCanvas.graphics, 0, 0, 70, 14, true);
                        GameCanvas.graphics.setColor(-1);
                        drawText(new StringBuffer().append("CAM::").append(Integer.toString(timeBonus)).toString(),
                                478, 2, 20);
                    }
                    if (cheatEnabled[0]) {
                        fpsFrames++;
                        long now;
                        if ((now = System.currentTimeMillis()) - fpsStartTime > 1000L) {
                            fps = 1000 * fpsFrames / (int) (now - fpsStartTime);
                            fpsFrames = 0;
                            fpsStartTime = now;
                        }
                        if (images != null && images[1] != null && images[1].image != null) {
                            int y = cheatEnabled[1] ? 20 : 0;
                            setClipMirrored(GameCanvas.graphics, 0, 0, screenWidth, screenHeight, true);
                            GameCanvas.graphics.setColor(-16777216);
                            fillRectMirrored(GameCanvas.graphics, 0, y, screenWidth / 3, 20, true);
                            GameCanvas.graphics.setColor(-1);
                            drawText(new StringBuffer().append("FPS = ").append(fps).toString(), 5, y + 5, 20);
                        }
                    }
                    Audio.tick();
                    if (anyCheatOn) {
                        drawDebugOverlay();
                    }
                }
                if (useBackBuffer && bufferReady) {
                    int skipCopy = 0;
                    if (effectParams[1][4] != 0) {
                        skipCopy = 1;
                    }
                    effectParams[1][4] = 0;
                    if (hasBufferedEffect()) {
                        if (skipCopy == 0) {
                            frameGraphics = graphics;
                            GameCanvas.graphics = graphics;
                            drawImageMirrored(graphics, backBuffer, 0, 0, 20, false);
                        }
                        cutsceneState = 0;
                    }
                }
            } catch (Exception e) {
                loopState = -1;
            }
            hasStarted = false;
            backGraphics = null;
        }
        forceRedraw = false;
    }

    public static void clearKeyStates() {
        if (keyFrameCounts == null || keyCounts == null) {
        } else {
            int i = 0;
            while (i < keySlots) {
                keyFrameCounts[i] = 0;
                keyCounts[i] = 0;
                ++i;
            }
        }
    }

    static final int roundFixed(int value) {
        return (value + 128) >> 8;
    }

    private static boolean sameSign(int a, int b) {
        return (a ^ b) >= 0;
    }

    static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int i = random.nextInt();
        if (i < 0) {
            i = -i;
        }
        return min + (i % (max - min));
    }

    static int sine(int angle) {
		if (angle < 0) {
			angle = -angle;
		}
		// The mask folds the angle into one turn only when angle360 is a power of two.
		// sineTable holds the first quarter wave, indexes 0..angle90, and the other quadrants
		// mirror it.
		angle &= angle360 - 1;
		if (angle <= angle90)
			return sineTable[angle];
		if (angle < angle180)
			return -sineTable[angle180 - angle];
		if (angle <= angle270)
			return -sineTable[angle - angle180];
		return sineTable[angle360 - angle];
	}

	static int cotangent(int u) {
		int sinus;
		if ((sinus = sine(u)) == 0)
			return Integer.MAX_VALUE;
		// Cosine is taken as sine(angle90 - u) and the result is scaled by 256. A zero sine gives
		// Integer.MAX_VALUE instead of dividing by zero.
		return (sine(angle90 - u) << 8) / sinus;
	}

	private static int searchAngle(int imin, int imax, int target) {
		// Requires imin < imax; the loop ends with the two one apart.
		while (imin + 1 < imax) {
			int imid = (imin + imax) >> 1;
			if (target > cotangent(imid))
				imin = imid;
			else
				imax = imid;
		}
		if (target >= cotangent(imax))
			return imax;
		else
			return imin;
	}

	/**
	 * Reduces (x, y) to one octant so the table index (smaller over larger, scaled by fixedOne)
	 * stays within 0..fixedOne, then mirrors the angle back. With fixedOne 256, (100, 50) reads
	 * entry 128. The origin gives 0.
	 */
	static int angleOf(int x, int y) {
		// The table is built once on first call, so fixedOne must be set before then.
		if (angleTable == null) {
			angleTable = new int[fixedOne + 1];
			for (int i = 0; i < fixedOne + 1; i++)
				angleTable[i] = (fixedOne > 0) ? ((i > 0) ? searchAngle(0, angle90, (i * fixedOne) / fixedOne) : ((i == 0) ? 0 : searchAngle(angle270, angle360, (i * fixedOne) / fixedOne))) : ((fixedOne == 0) ? ((i > 0) ? angle90 : ((i == 0) ? 0 : angle270)) : ((i > 0) ? searchAngle(angle90, angle180, (i * fixedOne) / fixedOne) : ((i == 0) ? angle180 : searchAngle(angle180, angle270, (i * fixedOne) / fixedOne))));
		}
		if (x == 0)
			if (y > 0)
				return angle90;
			else if (y == 0)
				return 0;
			else
				return angle270;
		if (x > 0)
			if (y >= 0)
				if (x >= y)
					return angleTable[(y * fixedOne) / x];
				else
					return angle90 - angleTable[(x * fixedOne) / y];
			else if (x >= -y)
				return angle360 - angleTable[(-y * fixedOne) / x];
			else
				return angle270 + angleTable[(x * fixedOne) / (-y)];
		else if (y >= 0)
			if (-x >= y)
				return angle180 - angleTable[(y * fixedOne) / (-x)];
			else
				return angle90 + angleTable[(-x * fixedOne) / y];
		else if (-x >= -y)
			return angle180 + angleTable[(-y * fixedOne) / (-x)];
		else
			return angle270 - angleTable[(-x * fixedOne) / (-y)];
	}

	/**
	 * Shifts square right by an even 2k so the index stays under 256, then scales by 2^k relative
	 * to the base case, which divides the entry by 16. For example, 10000 reads index 156 and
	 * halves it, since √10000 = 8·√156. Negative input gives 0.
	 */
	static int sqrt(int square) {
		if (square >= 65536) {
			if (square >= 16777216) {
				if (square >= 268435456)
					if (square >= 1073741824)
						return sqrtTable[square >> 24] << 8;
					else
						return sqrtTable[square >> 22] << 7;
				else if (square >= 67108864)
					return sqrtTable[square >> 20] << 6;
				else
					return sqrtTable[square >> 18] << 5;
			} else if (square >= 1048576) {
				if (square >= 4194304)
					return sqrtTable[square >> 16] << 4;
				else
					return sqrtTable[square >> 14] << 3;
			} else if (square >= 262144)
				return sqrtTable[square >> 12] << 2;
			else
				return sqrtTable[square >> 10] << 1;
		} else if (square >= 256) {
			if (square >= 4096) {
				if (square >= 16384)
					return sqrtTable[square >> 8];
				else
					return sqrtTable[square >> 6] >> 1;
			} else if (square >= 1024)
				return sqrtTable[square >> 4] >> 2;
			else
				return sqrtTable[square >> 2] >> 3;
		} else if (square >= 0)
			return sqrtTable[square] >> 4;
		return 0;

	}

	static final boolean rectOverlaps(int[] r, int minX, int minY, int maxX, int maxY) {
		if (r[2] < minX)
			return false;
		if (r[0] > maxX)
			return false;
		if (r[3] < minY)
			return false;
		if (r[1] > maxY)
			return false;
		return true;
	}

	// Returns 1 and stores the intersection x in intersectX, 0 if the
	// segments do not meet, -1 if they are parallel.
	static int intersectSegments(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		long abX = bx - ax;
		long dcX = cx - dx;
		int mnX, mxX;
		if (abX < 0) {
			mnX = bx;
			mxX = ax;
		} else {
			mnX = ax;
			mxX = bx;
		}
		// Cheap box rejection on x, then on y, runs before any multiplication. The products are
		// formed in long.
		if (dcX > 0) {
			if (mxX < dx || cx < mnX)
				return 0;
		} else if (mxX < cx || dx < mnX)
			return 0;
		long abY = by - ay;
		long dcY = cy - dy;
		int mnY, mxY;
		if (abY < 0) {
			mnY = by;
			mxY = ay;
		} else {
			mnY = ay;
			mxY = by;
		}
		if (dcY > 0) {
			if (mxY < dy || cy < mnY)
				return 0;
		} else if (mxY < cy || dy < mnY)
			return 0;
		long acX = ax - cx;
		long acY = ay - cy;
		// d/denom and u/denom are the fractions along AB and CD. The sign branches check that both
		// lie in [0, 1] without dividing.
		long d = dcY * acX - dcX * acY;
		long denom = abY * dcX - abX * dcY;
		if (denom > 0) {
			if (d < 0 || d > denom)
				return 0;
		} else if (d > 0 || d < denom)
			return 0;
		long u = abX * acY - abY * acX;
		if (denom > 0) {
			if (u < 0 || u > denom)
				return 0;
		} else if (u > 0 || u < denom)
			return 0;
		// This is reached only after both range tests, which with denom 0 leave d and u both zero.
		// So -1 means collinear segments whose boxes overlap, and parallel segments off the same
		// line return 0.
		if (denom == 0)
			return -1;
		long num = d * abX;
		long half = ((num ^ denom) >= 0) ? denom >> 1 : -denom >> 1;

		// half carries the sign of the quotient, so the division rounds to nearest instead of
		// toward zero: num 7, denom 2 gives 4, and num -7, denom 2 gives -4.
		intersectX = (int) (ax + (num + half) / denom);
		return 1;
	}

	private static final int interpolate(int u1, int u2, int u3, int a1, int a2, int a3) {
		// The weights s², 2st and t² sum to fixedOne², so dividing by 65536 gives whole
		// coordinates only when fixedOne is 256. For example, t = 128 weighs the three points 1/4,
		// 1/2, 1/4.
		return (u1 * a2 + (u2 << 1) * a1 + u3 * a3) / (1 << 16);
	}

	// Quadratic Bezier point at t; result goes to bezierX / bezierY.
	static void setControlPoint(int x1, int y1, int x2, int y2, int x3, int y3,
			int t) {
		int tt = t * t;
		int s = fixedOne - t;
		int ss = s * s;
		int st = s * t;

		bezierX = interpolate(x1, x2, x3, st, ss, tt);
		bezierY = interpolate(y1, y2, y3, st, ss, tt);
	}

	private static int mulFixed(int fnt1, int fnt2) {
		// 8.8 multiply, rounded by adding half of 256 before the shift.
		return (int) ((((long) fnt1 * fnt2) + (1 << 7)) >> 8);
	}

	private static int divFixed(int fnt1, int fnt2) {
		// 8.8 divide, rounded to nearest: 1 / 2 gives 128, that is 0.5. The divisor must be
		// non-zero, which the callers guard.
		return (int) (((((long) fnt1 << 8) << 1) / fnt2) + 1) >> 1;
	}

	/**
	 * Clips the infinite line through A and B to the rectangle and writes the ends to clipPoints.
	 * Returns 0 on a miss, 2 when both ends coincide, and 4 otherwise.
	 */
	static int clipLineToRect(int ax, int ay, int bx, int by, int rx, int ry,
			int rw, int rh) {
		if (ax - bx == 0) {
			if (bx < rx || bx > rx + rw)
				return 0;
			ax = bx;
			ay = ry;
			bx = ax;
			by = ry + rh;
		} else {
			// The slope is in 8.8 fixed point. A slope that rounds to 0 is treated as horizontal
			// at by.
			int fnt = divFixed(ay - by, ax - bx);
			if (fnt == 0) {
				if (by < ry || by > ry + rh)
					return 0;
				ax = rx;
				ay = by;
				bx = rx + rw;
				by = ay;
			} else {
				// f02 is the y where the line crosses x = 0. When the y at the left or right edge
				// falls outside, that end moves along the line to the top or bottom edge.
				int f02 = -mulFixed(fnt, bx) + by;
				ax = rx;
				ay = mulFixed(fnt, ax) + f02;
				if (ay < ry || ay > ry + rh) {
					ay = (ay < ry) ? ry : ry + rh;
					ax = divFixed(f02 - ay, -fnt);
					if (ax < rx || ax > rx + rw)
						return 0;
				}
				bx = rx + rw;
				by = mulFixed(fnt, bx) + f02;
				if (by < ry || by > ry + rh) {
					by = (by < ry) ? ry : ry + rh;
					bx = divFixed(f02 - by, -fnt);
					if (bx < rx || bx > rx + rw)
						return 0;
				}
			}
		}
		clipPoints[0][0] = ax;
		clipPoints[0][1] = ay;
		clipPoints[1][0] = bx;
		clipPoints[1][1] = by;
		return (ax == bx && ay == by) ? 2 : 4;
	}

	private static void selectData(String name) {
		// Reopening the current file is skipped, which keeps its stream position.
		if (dataStream != null && name != null
				&& name.compareTo(dataName) == 0)
			return;
		loadMode = 1;
		openData(name, 0, null, 0);
	}

	static final byte[] readBytes(int indx) {
		return readChunk(dataName, indx, false);
	}

	// Positions the data stream at the given chunk, reading its first byte
	// into cursorCount; returns the remaining chunk length.
    private static int seekChunk(int index) {
		int size = loadedSizes[index];
		// The first byte of each chunk goes to cursorCount, hence the -1. index + 1 must exist, so
		// the table's last entry only marks the end.
		int length = (loadedSizes[index + 1] - size) - 1;
		int difference = 0;
		try {
			// Offsets from part 0's size on continue in later parts, each taken to be that long.
			for (; size >= dataAvailable; ++difference) {
				size -= dataAvailable;
			}
			do {
				InputStream stream = openData(dataName, difference, null, 0);
				stream.available();
				// Streams cannot rewind, so a target behind the current position reopens the part.
				if (streamPos > size) {
					closeData();
					stream = openData(dataName, difference, null, 0);
				}
				stream.skip((size - streamPos));
				cursorCount = (stream.read() & 255);
				streamPos = size + 1;
			} while (false);
		} catch (Throwable e) {
		}
		return length;
	}

	private static int readByte() {
		int b = 0;
		try {
			b = chunkStream.read();
		} catch (Exception ex) {
		}
		// streamPos advances even when the read fails.
		streamPos++;
		return b;
	}

	private static int readFully(byte[] b, int off, int len) {
		int pos = 0;
		int left = len;
		try {
			while (left > 0) {
				int n = chunkStream.read(b, pos, left);
				left -= n;
				pos += n;
			}
		} catch (Exception ex) {
		}
		streamPos += len;
		return len;
	}

	private static Object loadObject(int index) {
		return readValue(new ByteArrayInputStream(readBytes(index)));
	}

	static String getText(int index) {
		// Indexes past the table give an empty string, as does a failed decode.
		if (index >= patternRows.length)
			return "";
		try {
			return new String(patternRows[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] readChunk(String filename, int id, boolean reserve) {
		byte[] buff = null;
		selectData(filename);
		try {
			int length = seekChunk(id);
			InputStream stream = dataStream;
			int max = stream.available();
			int pos = 0;
			buff = new byte[length];
			// Reads at most what the current part holds, and a longer chunk goes on into the next
			// part. On failure the partly filled buffer, or null, is returned.
			while (length > 0) {
				int len = readInto(stream, buff, pos, Math.min(length, max));
				pos += len;
				streamPos += len;
				length -= len;
				if (length == 0 || len == -1)
					return buff;
				// A short read with data left in the part reads the part again.
				if ((max -= len) > 0)
					continue;
				// the chunk continues in the next numbered part file
				stream = openData(filename, dataIndex + 1, null, 0);
				max = stream.available();
			}
		} catch (Throwable e) {
		}
		return buff;
	}

	private static int readInto(InputStream stream, byte[] buffer, int offset,
			int length) {
		int result;
		try {
			result = stream.read(buffer, offset, length);
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	private static void closeData() {
		try {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Throwable ex) {
				}
				chunkStream = dataStream = null;
			}
		} catch (Throwable ex) {
		}
	}

	// Opens part "id" of a data file; part 0 starts with the chunk offset table.
	private static InputStream openData(String filename, int id, byte[] data,
			int cameraMaxStep) {
		cache = null;
		readPos = 0;
		if (dataStream != null) {
			// Another file drops the offset table; another part of the same file only closes the
			// stream.
			if (filename == null || filename.compareTo(dataName) != 0)
				resetData();
			else if (dataIndex == id)
				return dataStream;
			else
				closeData();
		}
		if (dataStream == null) {
			try {
				if (id > 0) {
					// Parts after 0 are named "name.N".
					filename = new StringBuffer().append(filename).append(".")
							.append(id).toString();
				}
				InputStream stream = openResource(filename);
				dataIndex = id;
				stream.markSupported();
				if (id == 0) {
					dataName = filename;
					dataAvailable = stream.available();
					// The part 0 header is a 16-bit little-endian count, then that many 32-bit
					// little-endian offsets. dataAvailable is read before it, so it covers the
					// whole part.
					int objects = (stream.read() & 255)
							+ ((stream.read() & 255) << 8);
					stream.available();
					loadedSizes = new int[objects];
					for (int i = 0; i < objects; i++) {
						int offset = (stream.read() & 255)
								+ ((stream.read() & 255) << 8)
								+ ((stream.read() & 255) << 16)
								+ ((stream.read() & 255) << 24);
						loadedSizes[i] = offset;
					}
					// The first offset is taken as the current position, so the first chunk must
					// start right after the table.
					streamPos = loadedSizes[0];
				} else
					streamPos = 0;
				dataStream = stream;
			} catch (Throwable ex) {
			}
		}
		return dataStream;
	}

	private static void releaseAll() {
		resetData();
		if (loadMode == 3)
			cache = null;
		System.gc();
	}

	private static void resetData() {
		closeData();
		dataName = null;
		loadedSizes = null;
	}

	static final void selectResource(String id) {
		selectData(id);
	}

	private static InputStream openResource(String name) {
		InputStream stream = null;
		if (loadMode == 3)
			stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
		else if (loadMode != 2 && loadMode == 1)
			stream = GameCanvas.class.getResourceAsStream(name);
		return stream;
	}

	private static void setGraphics(Graphics g) {
		// null selects the back buffer.
		if (g == null)
			graphics = frameGraphics;
		else
			graphics = g;
	}

	private static void setColorRgb(Graphics g, int r, int g1, int b) {
		// Packs 0xRRGGBB. Components must be 0..255 or they spill into the next one.
		g.setColor((((r << 8) | g1) << 8) | b);
	}

	private static void drawText(String text, int x, int y, int anchor) {
		anchor = baselineAnchor(anchor);
		try {
			graphics.drawString(text, x, y, anchor);
		} catch (Exception ex) {
		}
	}

	private static void drawMarker(int x, int y, int anchor) {
		anchor = baselineAnchor(anchor);
		try {
			graphics.drawChar((char) 42, x, y, anchor);
		} catch (Exception ex) {
		}
	}

	// Replaces the vertical-center anchor bit (2) with BASELINE (64).
	private static final int baselineAnchor(int anchor) {
		if ((anchor & 2) != 0)
			anchor = 64 | anchor & -3;
		return anchor;
	}

	static final int getClipOrigin(Graphics g, boolean swapAxes) {
		if (swapAxes)
			return g.getClipY();
		return g.getClipX();
	}

	static final int getClipOffsetFlipped(Graphics g, boolean swapAxes) {
		// Reports the clip in logical axes: the logical y offset is the distance from the device's
		// right edge.
		if (swapAxes)
			return Font.screenWidth - g.getClipX() - g.getClipWidth();
		return g.getClipY();
	}

	static final int getClipSize(Graphics g, boolean swapAxes) {
		if (swapAxes)
			return g.getClipHeight();
		return g.getClipWidth();
	}

	static final int getClipSpan(Graphics g, boolean swap) {
		if (swap)
			return g.getClipWidth();
		return g.getClipHeight();
	}

	// The following helpers map logical (x, y) onto the rotated screen.
	static final void clipRectMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		// Logical (x, y, w, h) maps to device (screenWidth - y - h, x, h, w). The mirror flag is
		// not used.
		g.clipRect(Font.screenWidth - y - height, x, height, width);
	}

	static final void setClipMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		g.setClip(Font.screenWidth - y - height, x, height, width);
	}

	static final boolean isValid(Graphics g) {
		if (g == null)
			return false;
		return true;
	}

	static final void drawLineMirrored(Graphics g, int x1, int y1, int x2,
			int y2, boolean mirror) {
		// Single pixels sit at screenWidth - y - 1, unlike filled areas, whose far edge is
		// excluded.
		g.drawLine(Font.screenWidth - y1 - 1, x1, Font.screenWidth
				- y2 - 1, x2);
	}

	static final void fillRectMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		g.fillRect(Font.screenWidth - y - height, x, height, width);
	}

	static final void drawRectMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		g.drawRect(Font.screenWidth - y - height - 1, x, height, width);
	}

	static final void drawRoundRect(Graphics g, int x, int y, int width,
			int height, int aw) {
		g.drawRoundRect(screenHeight - y - height, x, height, width, 15, 20);
	}

	static final void fillRoundRect(Graphics g, int x, int y, int width,
			int height, int aw) {
		g.fillRoundRect(screenHeight - y - height, x, height, width, 15, 20);
	}

	static final void fillArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle, boolean mirror) {
		// Subtracting 90 turns the arc with the screen.
		g.fillArc(Font.screenWidth - y - height, x, height, width,
				startAngle - 90, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle, boolean mirror) {
		g.drawArc(Font.screenWidth - y - height, x, height, width,
				startAngle - 90, arcAngle);
	}

	static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2,
			int x3, int y3, boolean mirror) {
		drawLineMirrored(g, x1, y1, x2, y2, true);
		drawLineMirrored(g, x1, y1, x3, y3, true);
		drawLineMirrored(g, x3, y3, x2, y2, true);
		g
				.fillTriangle((Font.screenWidth - y1 - 1), x1,
						(Font.screenWidth - y2 - 1), x2,
						(Font.screenWidth - y3 - 1), x3);
	}

	static final void drawImageMirrored(Graphics g, Image img, int x, int y,
			int anchor, boolean mirror) {
		try {
			if (mirror) {
				int w = img.getWidth(), h = img.getHeight();
				int destX = Font.screenWidth - y;
				int destY = x;
				if (w >= img.getWidth())
					w += img.getWidth() - w;
				if (h >= img.getHeight())
					h += img.getHeight() - h;
				if (h <= 0 || w <= 0)
					return;
				try {
					// Transform 5 rotates the image by 90 degrees. Anchor 24 is TOP|RIGHT, so its
					// right edge lands at screenWidth - y.
					graphics.drawRegion(img, 0, 0, w, h, 5, destX, destY, 24);
				} catch (Exception ex) {
				}
				return;
			}
			g.drawImage(img, x, y, 20);
		} catch (Exception ex) {
		}
		return;
	}

	static final Image createImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		return Image.createRGBImage(rgb, width, height, processAlpha);
	}

	static final void drawRgb(Graphics g, int rgb[], int offset,
			int scanlength, int x, int y, int width, int height,
			boolean processAlpha, boolean isdskx, int transform, int anchor,
			boolean mirror) {
		int cW, cH;
		if (mirror) {
			cH = height;
			// Bit 4 swaps axes. When mirrored, bit 4 is added, or, if already present, removed
			// with the two flip bits inverted.
			if ((transform & 4) != 0) {
				cH = width;
				if (((transform & (~4)) & 2) != 0)
					transform = (transform & (~4)) & (~2);
				else
					transform = (transform & (~4)) | 2;
				if (((transform & (~4)) & 1) != 0)
					transform = (transform & (~4)) & (~1);
				else
					transform = (transform & (~4)) | 1;
			} else {
				transform |= 4;
			}
			cW = x;
			x = Font.screenWidth - y - cH;
			y = cW;
		}
		if (transform != 0) {
			cW = 0;
			// The axis swap exchanges width and height before transformPixels.
			if ((transform & 4) != 0) {
				cW = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}
			rgb = Font.transformPixels(rgb, width, height, transform, null);
			if ((transform & 4) != 0) {
				height = cW;
			}
		}
		int dX = g.getTranslateX();
		int dY = g.getTranslateY();
		// Translation is removed around drawRGB and added to the coordinates instead, then
		// restored, so the caller's Graphics state is unchanged.
		g.translate(-dX, -dY);
		g.drawRGB(rgb, 0, scanlength, x + dX, y + dY, width, height,
				processAlpha);
		g.translate(dX, dY);
	}

	static final int getDisplayColor(int color) {
		return graphics.getDisplayColor(color);
	}

	static final void getImageRgb(Image image, int[] rgbData, int offset,
			int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgbData, 0, scanlength, x, y, width, height);
	}

	static int writeByte(byte[] data, int offset, byte value) {
		data[offset++] = value;
		// Returns the next write position.
		return offset;
	}

	static byte peekByte(byte[] data, int offset) {
		return data[offset];
	}

	// Little-endian 16-bit read.
	static short readShort(byte[] data, int offset) {
		offset++;
		offset++;
		return (short) (data[(
				offset - 2)] & 0xFF | (
				data[(
						offset - 1)] & 0xFF) << 8);
	}

	// Little-endian 32-bit read.
	static int readInt(byte[] data, int offset) {
		offset++;
		offset++;
		offset++;
		offset++;
		return data[(
				offset - 4)] & 0xFF | (
				data[(
						offset - 3)] & 0xFF) << 8 | (
				data[(
						offset - 2)] & 0xFF) << 16 | (
				data[(
						offset - 1)] & 0xFF) << 24;
	}

    // Header byte: high nibble selects the element width, bit 3 a 16-bit count, low bits the value type
    private static Object readValue(InputStream stream)
    {
        Object result = null;
        try
        {
            int header;
            // A header of -1 at end of stream throws; the exception is caught below and null is
            // returned.
            int kind = (header = readCountedByte(stream)) >> 4;
            if (header < 0)
            {
                throw new IOException();
            }
            int type = header & 7;
            int count;
            // Bit 3 of the header picks a 16-bit count (up to 65535 elements) over an 8-bit one
            // (up to 255).
            if ((header & 8) != 0)
            {
                count = readShort(stream);
            }
            else
            {
                count = readCountedByte(stream);
            }
            switch (type)
            {
                case 0:
                {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++)
                    {
                        bytes[i] = (byte) readCountedByte(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1:
                {
                    short[] shorts = new short[count];
                    // Width 0 stores signed bytes widened to short; any other width reads 16-bit
                    // little-endian values.
                    if (kind == 0)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            shorts[i] = (byte) readCountedByte(stream);
                        }
                    }
                    else
                    {
                        for (int i = 0; i < count; i++)
                        {
                            shorts[i] = (short) readShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2:
                {
                    int[] ints = new int[count];
                    // Width 0 reads signed bytes, width 1 signed 16-bit values and any higher
                    // width 32-bit values, all sign-extended into int.
                    if (kind == 0)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            ints[i] = (byte) readCountedByte(stream);
                        }
                    }
                    else if (kind == 1)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            ints[i] = (short) readShort(stream);
                        }
                    }
                    else
                    {
                        for (int i = 0; i < count; i++)
                        {
                            ints[i] = readInt(stream);
                        }
                    }
                    result = ints;
                    break;
                }
                // Types 3 to 7 are arrays of nested values: type & 3 picks byte, short or int
                // elements, and width 2 gives one level of nesting, any other width two.
                default:
                {
                    Object[] objects;
                    switch (type & 3)
                    {
                        case 0:
                            if (kind == 2)
                            {
                                objects = (Object[]) new byte[count][];
                            }
                            else
                            {
                                objects = (Object[]) new byte[count][][];
                            }
                            break;
                        case 1:
                            if (kind == 2)
                            {
                                objects = (Object[]) new short[count][];
                            }
                            else
                            {
                                objects = (Object[]) new short[count][][];
                            }
                            break;
                        default:
                            if (kind == 2)
                            {
                                objects = (Object[]) new int[count][];
                            }
                            else
                            {
                                objects = (Object[]) new int[count][][];
                            }
                            break;
                    }
                    for (int i = 0; i < count; i++)
                    {
                        // Each element is a full value with its own header. A nested failure
                        // yields a null element and does not stop the outer read.
                        objects[i] = readValue(stream);
                    }
                    result = objects;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        // Any exception leaves result null, so a failed top-level read never returns a partly
        // filled array.
        return result;
    }

    /**
     * Only bytes actually read are counted; -1 at end of stream is returned as is and not counted.
     */
    private static int readCountedByte(InputStream stream) throws IOException
    {
        int value;
        if ((value = stream.read()) >= 0)
        {
            bytesRead++;
        }
        return value;
    }

    /**
     * Little-endian, low byte first: bytes 0x34, 0x12 give 0x1234. The result is unsigned (0 to
     * 65535), so callers cast to short to get a sign.
     */
    private static int readShort(InputStream stream) throws IOException
    {
        return readCountedByte(stream) & 0xff | (readCountedByte(stream) & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    private static int readInt(InputStream stream) throws IOException
    {
        return readCountedByte(stream) & 0xff | (readCountedByte(stream) & 0xff) << 8
                | ((readCountedByte(stream) & 0xff) << 16 | (readCountedByte(stream) & 0xff) << 24);
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int pos = 0;
        int remaining = length;
        try
        {
            while (remaining > 0)
            {
                int n = stream.read(buffer, pos, remaining);
                remaining -= n;
                pos += n;
            }
        }
        catch (Exception e)
        {
        }
        // Bulk reads bypass readCountedByte, so the whole requested length is added to bytesRead
        // here. The requested length is returned whatever was read.
        bytesRead += length;
        return length;
    }

    /**
     * Layout: one byte for the table slot, a 32-bit entry count, then one 32-bit end offset per
     * entry, then the string bytes. The slot comes from the data, not from the caller.
     */
    private static int loadStringChunk(InputStream stream)
    {
        int index = 0;
        try
        {
            index = readCountedByte(stream);
            stringCounts[index] = readInt(stream);
            // Capped at 1024 because getLine addresses entries with a 10-bit field.
            if (stringCounts[index] > 1024)
            {
                stringCounts[index] = 1024;
            }
            // Entry 0 stays 0, so string j spans offsets[j] to offsets[j + 1]. The last offset is
            // the total byte length.
            stringOffsets[index] = new int[stringCounts[index] + 1];
            for (int j = 1; j < stringCounts[index] + 1; j++)
            {
                stringOffsets[index][j] = readInt(stream);
            }
            stringBytes[index] = new byte[stringOffsets[index][stringCounts[index]]];
            readFully(stream, stringBytes[index], 0, stringBytes[index].length);
        }
        catch (Exception e)
        {
        }
        // On failure the slot read so far is still returned, and its tables may be partly filled.
        return index;
    }

    private static void loadStringSet(String name, int index)
    {
        // Any table already loaded for this index is released first, so reloading an index never
        // leaves two live tables.
        unloadStrings(index);
        if (stringSlots == null)
        {
            stringSlots = new int[MAX_STRINGS];
            for (int i = 0; i < MAX_STRINGS; i++)
            {
                // -1 marks an index with no table loaded; unloadStrings relies on it.
                stringSlots[i] = -1;
            }
            stringBytes = new byte[MAX_STRINGS][];
            stringOffsets = new int[MAX_STRINGS][];
            stringCounts = new int[MAX_STRINGS];
            stringTables = new String[MAX_STRINGS][];
        }
        selectData(name);
        int table = loadStringChunk(new ByteArrayInputStream(readBytes(index)));
        // stringSlots maps the caller's index to the slot named inside the data. Later lookups
        // through getLine use that slot.
        stringSlots[index] = table;
        materializeStrings(stringSlots[index]);
        releaseAll();
    }

    // High bits of the index select the table, the low 10 bits the entry
    static String getLine(int index)
    {
        int page = index >> 10;
        int slot = index & 0x3ff;
        // Decoded strings are preferred. Without them the entry is decoded from the raw bytes on
        // every call.
        if (stringTables != null && stringTables[page] != null)
        {
            return stringTables[page][slot];
        }
        try
        {
            int len;
            if ((len = stringOffsets[page][slot + 1] - stringOffsets[page][slot]) == 0)
            {
                // An empty entry reads as null, not "".
                return null;
            }
            return new String(stringBytes[page], stringOffsets[page][slot], len, encoding);
        }
        catch (Exception e)
        {
            // A missing page, an out-of-range entry or an unsupported encoding all give null.
            return null;
        }
    }

    private static void materializeStrings(int index)
    {
        if (index < 0 || stringCounts[index] == 0)
        {
            return;
        }
        // stringTables[index] is set only after the loop, so getLine still decodes from the raw
        // bytes here. Setting it earlier would make every lookup read a null table.
        String[] strings = new String[stringCounts[index]];
        for (int i = 0; i < stringCounts[index]; i++)
        {
            strings[i] = getLine(i + (index << 10));
        }
        stringTables[index] = strings;
        // The raw bytes and offsets are dropped once decoded. From then on only stringTables
        // serves lookups for this slot.
        stringOffsets[index] = null;
        stringBytes[index] = null;
        System.gc();
    }

    private static void unloadStrings(int index)
    {
        if (stringSlots != null)
        {
            int slot;
            // Nothing to release if this index was never loaded or was already unloaded.
            if ((slot = stringSlots[index]) == -1)
            {
                return;
            }
            if (stringTables[slot] != null)
            {
                for (int i = 0; i < stringCounts[slot]; i++)
                {
                    stringTables[slot][i] = null;
                }
                stringTables[slot] = null;
            }
            stringOffsets[slot] = null;
            stringBytes[slot] = null;
            stringCounts[slot] = 0;
            stringSlots[index] = -1;
        }
    }

    private static void closeRecord()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        recordStore = null;
    }

    /**
     * The store is created if it does not exist, so a read on a fresh install finds zero records,
     * not an error.
     */
    private static void openRecord(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadRecord(String name)
    {
        return readRecord(name, null);
    }

    /**
     * Only record 1 is used. The result is null when the store is empty or fails to open, and the
     * store is always closed afterwards.
     */
    private static byte[] readRecord(String name, byte[] fallback)
    {
        byte[] record = null;
        try
        {
            openRecord(name);
            if (recordStore.getNumRecords() > 0)
            {
                record = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e)
        {
            record = null;
        }
        closeRecord();
        return record;
    }

    static void saveRecord(String name, byte[] data)
    {
        try
        {
            openRecord(name);
            // Record 1 is overwritten once it exists, so the store never holds more than one
            // record.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
        }
        closeRecord();
    }

    /**
     * Single-entry cache of a 100x100 solid-colour image. Asking for the cached colour again skips
     * the 10000-pixel fill.
     */
    static void createSolidImage(int color)
    {
        if (solidColors == null)
        {
            solidColors = new int[1];
            solidPixels = new int[1][];
            solidImages = new Image[1];
        }
        int i = 0;
        int found;
        while (true)
        {
            if (i >= solidColors.length)
            {
                found = -1;
                break;
            }
            if (solidColors[i] == color)
            {
                found = i;
                break;
            }
            i++;
        }
        int slot = found;
        if (found == -1 || solidImages[found] == null)
        {
            solidImageSlot++;
            slot = 0;
            solidColors[0] = color;
            // The shared Font.pixelCache is reused when present. It must hold at least 100 *
            // 100 = 10000 ints, and its contents are overwritten.
            solidPixels[0] = Font.pixelCache;
            if (solidPixels[0] == null)
            {
                solidPixels[0] = new int[10000];
            }
            int count = 10000;
            while (count > 0)
            {
                count--;
                solidPixels[0][count] = color;
            }
            solidImages[0] = Image.createRGBImage(solidPixels[0], 100, 100, true);
        }
        solidImageSlot = slot;
    }

    static void drawTiledRegion(Graphics graphics, int x, int y, int w, int h)
    {
        // The requested rectangle is intersected with the current clip. Nothing is drawn when the
        // intersection is empty.
        int clipX = getClipOrigin(graphics, true);
        int clipY = getClipOffsetFlipped(graphics, true);
        int clipW = getClipSize(graphics, true);
        int clipH = getClipSpan(graphics, true);
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int regionW = (x + w < clipX + clipW ? x + w : clipX + clipW) - left;
        int regionH = (y + h < clipY + clipH ? y + h : clipY + clipH) - top;
        if (regionW > 0 && regionH > 0)
        {
            int rh = regionH;
            int rw = regionW;
            int rTop = top;
            int rLeft = left;
            setClipMirrored(graphics, left, rTop, rw, rh, true);
            int startX = left;
            // Vertical origin is flipped against screen height. Example: height 320, top 20,
            // region height 100 give startY 200.
            int startY = Font.screenWidth - top - regionH;
            int endY = regionH + startY;
            int endX = regionW + startX;
            for (int py = startY; py < endY; py += 100)
            {
                for (int px = startX; px < endX; px += 100)
                {
                    // Tiles step by 100, the image size. Anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    drawImageMirrored(graphics, solidImages[solidImageSlot], py, px, 20, false);
                }
            }
            // The caller's clip is restored after tiling.
            setClipMirrored(graphics, clipX, clipY, clipW, clipH, true);
            return;
        }
    }

    /**
     * Per-channel add with saturation, written over dst in place. Channels stay in their packed
     * positions, so red is clamped at 0xff0000 (16711680) and green at 0xff00. The alpha byte is
     * replaced by alpha.
     */
    private static final void blendAdditive(int[] src, int srcOffset, int srcStride, int srcRowStep, int[] dst,
                                            int dstStart, int dstRowStep, int dstEnd, int cols, int srcStep, int alpha)
    {
        int d = 0;
        int alphaBits = (alpha & 0xff) << 24;
        // Rows are counted with !=, so dstEnd must be reached exactly by steps of dstRowStep. dst
        // is written sequentially through d, which is never reset between rows.
        for (int dstRow = dstStart; dstRow != dstEnd; dstRow += dstRowStep)
        {
            int s = srcOffset + srcStride;
            // Runs cols + 1 times per row.
            for (int c = cols; c >= 0; c--)
            {
                int sp = src[s];
                int dp = dst[d];
                int sr = sp & 0xff0000;
                int sg = sp & 0xff00;
                int sb = sp & 0xff;
                int dr = dp & 0xff0000;
                int dg = dp & 0xff00;
                int db = dp & 0xff;
                int r;
                if ((r = sr + dr) > 16711680)
                {
                    r = 16711680;
                }
                int g;
                if ((g = sg + dg) > 65280)
                {
                    g = 65280;
                }
                int b;
                if ((b = sb + db) > 255)
                {
                    b = 255;
                }
                dst[d] = alphaBits | r | g | b;
                s += srcStep;
                d++;
            }
            srcOffset += srcRowStep;
        }
    }

    /**
     * Each channel becomes d + s * d / 64, clamped at 255. Example: s = 64, d = 100 gives 200; s =
     * 128, d = 100 gives 300, clamped to 255. A zero source channel leaves dst unchanged.
     */
    private static final void blendMultiply(int[] src, int srcOffset, int srcStride, int srcRowStep, int[] dst,
                                            int dstStart, int dstRowStep, int dstEnd, int cols, int srcStep, int alpha)
    {
        int d = 0;
        int alphaBits = (alpha & 0xff) << 24;
        for (int dstRow = dstStart; dstRow != dstEnd; dstRow += dstRowStep)
        {
            int s = srcOffset + srcStride;
            for (int c = cols; c >= 0; c--)
            {
                int sp = src[s];
                int dp = dst[d];
                int sr = sp >> 16 & 0xff;
                int sg = sp >> 8 & 0xff;
                int sb = sp & 0xff;
                int dr = dp >> 16 & 0xff;
                int dg = dp >> 8 & 0xff;
                int db = dp & 0xff;
                int r;
                if ((r = (sr * dr >> 6) + dr) > 255)
                {
                    r = 255;
                }
                int g;
                if ((g = (sg * dg >> 6) + dg) > 255)
                {
                    g = 255;
                }
                int b;
                if ((b = (sb * db >> 6) + db) > 255)
                {
                    b = 255;
                }
                dst[d] = alphaBits | r << 16 | g << 8 | b;
                s += srcStep;
                d++;
            }
            srcOffset += srcRowStep;
        }
    }

    /**
     * Seeds defaults for one slot. Only rows 0, 1, 6, 13 and 16 are changed; the rest keep their
     * values.
     */
    private static void setEffectDefaults(int index)
    {
        switch (index)
        {
            case 0:
                effectParams[0][4] = 250;
                return;
            case 1:
                effectParams[1][3] = 250;
                return;
            case 5:
                return;
            case 6:
                effectParams[6][0] = 255;
                break;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                // 100 marks "no override" for getScalePercentX and getScalePercentY.
                effectParams[13][1] = 100;
                effectParams[13][2] = -1;
                effectParams[13][0] = -1;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                effectParams[16][0] = 0;
                return;
            case 17:
                return;
            default:
                break;
        }
    }

    private static void setFlag(int bit)
    {
        bufferedEffects |= 1 << bit;
    }

    static final void clearFlag(int bit)
    {
        bufferedEffects &= ~(1 << bit);
    }

    static boolean hasBufferedEffect()
    {
        if (cutsceneState == 0 && bufferedEffects == 0)
        {
            return false;
        }
        return true;
    }

    static final void setActive(int slot)
    {
        activeEffects |= 1 << slot;
        // Mask 0x9ff covers slots 0 to 8 and 11. Without the back buffer, activating any of them
        // clears all of them at once.
        if (!useBackBuffer && (1 << slot & 0x9ff) != 0)
        {
            activeEffects &= ~0x9ff;
        }
        // Slots 0 to 4 are mirrored into bufferedEffects, which tick checks through hasBufferedEffect.
        if ((1 << slot & 0x1f) != 0)
        {
            setFlag(slot);
        }
    }

    static final void deactivate(int slot)
    {
        // Slot 0 stays active until its fade-out finishes. The first call only moves phase 0 or 1
        // to 2. Only once tick sets phase 3 does a call clear the slot.
        if (slot == 0 && effectParams[0][3] != 3)
        {
            if (effectParams[0][3] < 2)
            {
                effectParams[0][3] = 2;
                return;
            }
        }
        else
        {
            activeEffects &= ~(1 << slot);
            if ((1 << slot & 0x1f) != 0)
            {
                clearFlag(slot);
            }
        }
    }

    static final boolean isActive(int slot)
    {
        if ((activeEffects & 1 << slot) != 0)
        {
            return true;
        }
        return false;
    }

    static final void tick(int delta)
    {
        // Slot 0 row: [1] target, [2] current, [3] phase, [4] rate per delta unit. Phases: 0
        // rising, 1 held, 2 falling, 3 done. Example: current 0, rate 250, delta 2 move to 500.
        if (isActive(0))
        {
            int cur = effectParams[0][2];
            if (effectParams[0][3] == 0)
            {
                if (cur < effectParams[0][1])
                {
                    int next;
                    if ((next = cur + effectParams[0][4] * delta) >= effectParams[0][1])
                    {
                        next = effectParams[0][1];
                        effectParams[0][3] = 1;
                    }
                    effectParams[0][2] = next;
                }
            }
            else if (effectParams[0][3] == 2 && cur > 0)
            {
                int next;
                if ((next = cur - effectParams[0][4] * delta) <= 0)
                {
                    next = 0;
                    effectParams[0][3] = 3;
                    // Phase is set to 3 first, so this call clears slot 0 instead of restarting
                    // the fade-out.
                    deactivate(0);
                }
                effectParams[0][2] = next;
            }
        }
        if (isActive(1))
        {
            // A positive [1][5] counts down once per tick; a negative one never changes. While
            // nonzero it sets cutsceneState, and nothing here resets it to 0.
            if (effectParams[1][5] != 0)
            {
                if (effectParams[1][5] > 0)
                {
                    effectParams[1][5]--;
                }
                cutsceneState = 1;
            }
            int cur = effectParams[1][1];
            if (effectParams[1][2] == 0)
            {
                if (cur < effectParams[1][0])
                {
                    int next;
                    if ((next = cur + effectParams[1][3] * delta) >= effectParams[1][0])
                    {
                        next = effectParams[1][0];
                        effectParams[1][2] = 1;
                        // Unlike slot 0, slot 1 is also deactivated when it reaches its target on
                        // the rise.
                        deactivate(1);
                    }
                    effectParams[1][1] = next;
                }
            }
            else if (effectParams[1][2] == 2 && cur > 0)
            {
                int next;
                if ((next = cur - effectParams[1][3] * delta) <= 0)
                {
                    next = 0;
                    effectParams[1][2] = 3;
                    deactivate(1);
                }
                effectParams[1][1] = next;
            }
        }
        // While any flag or cutscene state is set and the back buffer is used, both graphics and
        // frameGraphics are redirected to backBufferGraphics.
        if (hasBufferedEffect() && useBackBuffer)
        {
            graphics = frameGraphics = backBufferGraphics;
        }
        effectTime += delta;
    }

    static final int getScalePercentX()
    {
        int value;
        // A value other than 100 in [13][1] overrides both getScalePercentX and getScalePercentY.
        if ((value = effectParams[13][1]) != 100)
        {
            return value;
        }
        return effectParams[13][3];
    }

    static final int getScalePercentY()
    {
        int value;
        if ((value = effectParams[13][1]) != 100)
        {
            return value;
        }
        return effectParams[13][4];
    }

    /**
     * All three fields are set, so the override and both fallbacks agree afterwards.
     */
    static final void setScalePercent(int value)
    {
        effectParams[13][1] = value;
        effectParams[13][3] = value;
        effectParams[13][4] = value;
    }

    static final void setRotation(int value)
    {
        effectParams[16][0] = value;
    }

    static final int getRotation()
    {
        return effectParams[16][0];
    }

    static final void setPivotY(int value)
    {
        effectParams[16][1] = value;
    }

    static final void setPivotX(int value)
    {
        effectParams[16][2] = value;
    }

    static final void rotatePoint(int angle, int x, int y, int[] out)
    {
        // The cosine is taken as sine(angle90 - angle), angle90 being the quarter turn in sine's
        // angle units.
        rotatePointInto(sine(angle90 - angle), sine(angle), x, y, out);
    }

    private static void rotatePointInto(int cos, int sin, int x, int y, int[] out)
    {
        // out[0] = x * sin - y * cos and out[1] = y * sin + x * cos, each passed through
        // roundFixed.
        out[0] = roundFixed(x * sin - y * cos);
        out[1] = roundFixed(y * sin + x * cos);
    }

    static final void getRotatedExtent(int angle, int x, int y, int[] out)
    {
        computeRotatedExtent(sine(angle90 - angle), sine(angle), x, y, out);
    }

    /**
     * Rotates the corners (0, y), (x, y) and (x, 0) of a rectangle anchored at the origin. Each
     * extent is the larger of the far corner's offset and the span between the other two.
     * Font.rotateBuffer is overwritten.
     */
    private static void computeRotatedExtent(int cos, int sin, int x, int y, int[] out)
    {
        rotatePointInto(cos, sin, 0, y, Font.rotateBuffer);
        int x0 = Font.rotateBuffer[0];
        int y0 = Font.rotateBuffer[1];
        rotatePointInto(cos, sin, x, y, Font.rotateBuffer);
        int x1 = Font.rotateBuffer[0];
        int y1 = Font.rotateBuffer[1];
        rotatePointInto(cos, sin, x, 0, Font.rotateBuffer);
        int x2 = Font.rotateBuffer[0];
        int y2 = Font.rotateBuffer[1];
        int absX;
        out[0] = Math.max(Math.abs(x1), absX = Math.abs(x2 - x0));
        int absY;
        out[1] = Math.max(Math.abs(y1), absY = Math.abs(y2 - y0));
    }

    static final int[] drawRotatedImage(Graphics graphics, Image image, int x, int y, int width, int height,
                                        int rotation, boolean flipX, boolean flipY)
    {
        // The buffer must hold at least width * height pixels for getImageRgb to fill.
        int[] buffer = Font.scratchBuffer(null);
        getImageRgb(image, buffer, 0, width, 0, 0, width, height);
        int[] copy = buffer;
        return transformPixels(graphics, buffer, x, y, width, height, rotation, flipX, flipY, true);
    }

  /**
   * Pixels are drawn when rts is set, and then null is returned. Otherwise the prepared buffer
   * comes back. destX, destY, destWidth and destHeight report the area produced. Null also means
   * nothing was visible.
   */
  static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int rot, boolean isBlend, boolean dummy, boolean rts)
  {
    hasLoaded = isBlend;
    cellIndex = w;
    columnCount = h;
    destWidth = w;
    destHeight = h;
    destX = x;
    destY = y;

    if ((activeEffects & 0x5600) != 0) {
      // Bit 4 swaps width and height, so cellIndex and columnCount keep the dimensions after the
      // transform.
      if ((rot & 4) != 0) {
        cellIndex = h;
        columnCount = w;
        w = cellIndex;
        h = columnCount;
      }
      pixels = Font.transform(pixels, w, h, rot, null);
    }
    int[] buffer = Font.scratchBuffer(pixels);

    if ((activeEffects & 0x2000) != 0) {
      // scale by a percentage, writing the result in strips that fit in the buffer
      int alphaMode = effectParams[13][0];
      // Mode 1 forces the alpha off and mode 2 forces it on. Any other mode keeps the caller's
      // flag.
      boolean keepAlpha = alphaMode == 1 ? false : alphaMode == 2 ? true : dummy;
      int scaleX = getScalePercentX();
      int scaleY = getScalePercentY();
      int alpha = effectParams[13][2];
      int write = 0;
      // Bit 1 (mirror) is applied while sampling, and the other bits are applied by transform
      // first. When bit 4 is set, the whole of rot goes to transform and mirroring is not done
      // again.
      int extra = rot & ~1;
      if ((rot & 4) != 0) {
        extra = rot;
        rot = 0;
      }
      if (extra != 0) {
        if ((extra & 4) != 0) {
          cellIndex = h;
          columnCount = w;
          w = cellIndex;
          h = columnCount;
        }
        buffer = Font.scratchBuffer(pixels = Font.transform(pixels, w, h, extra, null));
      }
      // This is the ceiling of w * scale / 100. Width 33 at 50 gives 16 remainder 50, so 17.
      int scaledW = w * scaleX / 100 + (w * scaleX % 100 != 0 ? 1 : 0);
      int scaledH = h * scaleY / 100 + (h * scaleY % 100 != 0 ? 1 : 0);
      destWidth = scaledW;
      destHeight = scaledH;
      if (scaledW > 0 && scaledH > 0) {
        // This is the source step per output pixel in 8.8 fixed point. Width 30 scaled to 45 gives
        // 7680 / 45 = 170, about 0.66 of a source pixel.
        int stepX = (w << 8) / scaledW;
        int stepY = (h << 8) / scaledH;
        int clipX = getClipOrigin(g, false);
        int clipY = getClipOffsetFlipped(g, false);
        int clipW = getClipSize(g, false);
        int clipH = getClipSpan(g, false);
        int fullW = scaledW;
        int skipLeft = 0;
        int endCol = scaledW;
        int skipTop = 0;
        if (x < clipX) {
          // The clip trims the left and top edges, then the right and bottom. Nothing is left to
          // draw once a span drops to zero.
          if ((scaledW -= clipX - x) <= 0) {
            return null;
          }
          skipLeft = clipX - x;
          x = clipX;
        }
        if (y < clipY) {
          if ((scaledH -= clipY - y) <= 0) {
            return null;
          }
          skipTop = clipY - y;
          y = clipY;
        }
        if (x + scaledW > clipX + clipW) {
          if ((scaledW = clipX + clipW - x) <= 0) {
            return null;
          }
          endCol = skipLeft + scaledW;
        }
        if (y + scaledH > clipY + clipH && (scaledH = clipY + clipH - y) <= 0) {
          return null;
        }
        int rowsPerChunk;
        // The buffer is reused for strips of whole output rows. A 1000-entry buffer with scaledW
        // 45 gives 22 rows per strip. If one row does not fit, nothing is drawn.
        if ((rowsPerChunk = buffer.length / scaledW) <= 0) {
          return null;
        }
        int rowsLeft = rowsPerChunk;
        int drawY = y;
        if (alpha < 0) {
          // filled from the bottom up, the last strip first
          int chunkSize = rowsPerChunk * scaledW;
          int srcStart;
          int srcStep;
          // Columns are written right to left here, so an unmirrored read starts at the last
          // visible column and steps back.
          if ((rot & 1) != 0) {
            srcStart = (fullW - endCol) * stepX;
            srcStep = stepX;
          } else {
            srcStart = (endCol - 1) * stepX;
            srcStep = -stepX;
          }
          int chunkRows;
          // Rows are filled bottom-up, so the first strip drawn is the remainder and every later
          // strip is full. With scaledH 50 and 22 rows per strip, the strips are 6, then 22, then
          // 22 rows.
          if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
            chunkRows = rowsPerChunk;
          }
          int drawRows = chunkRows;
          int index = chunkRows * scaledW;
          int chunkY = y + scaledH - chunkRows;
          int row = scaledH;
          int srcY = (scaledH + skipTop) * stepY;
          while (--row >= 0) {
            // The row offset is shifted into the same 8.8 fixed point as srcStart, so src >> 8
            // gives the pixel index. srcY was started one step below the bottom and is decremented
            // before use.
            int src = (((srcY -= stepY) >> 8) * w << 8) + srcStart;
            int col = endCol;
            while (--col >= skipLeft) {
              index--;
              buffer[index] = pixels[src >> 8];
              src += srcStep;
            }
            if (--chunkRows == 0) {
              if (rts) {
                drawRgb(g, buffer, 0, scaledW, x, chunkY, scaledW, drawRows, isBlend, true, 0, -1, true);
              }
              drawRows = rowsPerChunk;
              chunkY -= rowsPerChunk;
              chunkRows = rowsPerChunk;
              index = chunkSize;
            }
          }
        } else {
          int srcStart;
          int srcStep;
          if ((rot & 1) != 0) {
            // When mirrored, reading starts at the column skipLeft in from the right edge and
            // walks left.
            srcStart = (fullW - skipLeft - 1) * stepX;
            srcStep = -stepX;
          } else {
            srcStart = skipLeft * stepX;
            srcStep = stepX;
          }
          if (!keepAlpha && !isBlend) {
            // Every pixel gets this constant alpha in place of its own.
            int alphaBits = (alpha & 0xff) << 24;
            int row = 0;
            int srcY = skipTop * stepY;
            while (row < scaledH) {
              int rowStart = (srcY >> 8) * w;
              int col = 0;
              int srcX = srcStart;
              while (col < scaledW) {
                buffer[write++] = alphaBits | pixels[rowStart + (srcX >> 8)] & 0xffffff;
                col++;
                srcX += srcStep;
              }
              if (--rowsLeft == 0) {
                if (rts) {
                  drawRgb(g, buffer, 0, scaledW, x, drawY, scaledW, rowsPerChunk, true, true, 0, -1, true);
                }
                drawY += rowsPerChunk;
                rowsLeft = rowsPerChunk;
                write = 0;
              }
              row++;
              srcY += stepY;
            }
          } else if (!keepAlpha && isBlend) {
            // magenta and black are left transparent
            int alphaBits = (alpha & 0xff) << 24;
            int row = 0;
            int srcY = skipTop * stepY;
            while (row < scaledH) {
              int rowStart = (srcY >> 8) * w;
              int col = 0;
              int srcX = srcStart;
              while (col < scaledW) {
                int color;
                if ((color = pixels[rowStart + (srcX >> 8)] & 0xffffff) != 16711935 && color != 0) {
                  buffer[write++] = alphaBits | color;
                } else {
                  buffer[write++] = 0;
                }
                col++;
                srcX += srcStep;
              }
              if (--rowsLeft == 0) {
                if (rts) {
                  drawRgb(g, buffer, 0, scaledW, x, drawY, scaledW, rowsPerChunk, true, true, 0, -1, true);
                }
                drawY += rowsPerChunk;
                rowsLeft = rowsPerChunk;
                write = 0;
              }
              row++;
              srcY += stepY;
            }
          } else {
            // scale the source alpha by the given alpha
            int row = 0;
            int srcY = skipTop * stepY;
            while (row < scaledH) {
              int rowStart = (srcY >> 8) * w;
              int col = 0;
              int srcX = srcStart;
              while (col < scaledW) {
                int src = rowStart + (srcX >> 8);
                // The source alpha is scaled by alpha/256. Source 255 at alpha 128 gives 127.
                int alphaBits = ((pixels[src] >>> 24) * alpha >> 8 & 0xff & 0xff) << 24;
                buffer[write++] = alphaBits | pixels[src] & 0xffffff;
                col++;
                srcX += srcStep;
              }
              if (--rowsLeft == 0) {
                if (rts) {
                  drawRgb(g, buffer, 0, scaledW, x, drawY, scaledW, rowsPerChunk, true, true, 0, -1, true);
                }
                drawY += rowsPerChunk;
                rowsLeft = rowsPerChunk;
                write = 0;
              }
              row++;
              srcY += stepY;
            }
          }
          // This flushes the last partial strip left over after the loop.
          if (rts && rowsLeft != rowsPerChunk) {
            drawRgb(g, buffer, 0, scaledW, x, drawY, scaledW, rowsPerChunk - rowsLeft, true, true, 0, -1, true);
          }
        }
        if (rts) {
          return null;
        }
        return buffer;
      }
      return null;
    }
    if ((activeEffects & 0x20000) == 0) {
      if ((activeEffects & 0x10000) != 0) {
        // rotate around the pivot point
        int angle = getRotation();
        if ((rot & 4) != 0) {
          rot &= ~4;
          // This adds a quarter turn in units where angleScale is a full circle. With an
          // angleScale of 1024, that is 256.
          angle += 90 * angleScale / 360;
        }
        if (rot != 0) {
          buffer = Font.scratchBuffer(pixels = Font.transform(pixels, w, h, rot, null));
        }
        // The cosine is taken as the sine of the complement.
        int cosA = sine(angle90 - angle);
        int sinA = sine(angle);
        computeRotatedExtent(cosA, sinA, w, h, Font.rotateResult);
        int outW = Font.rotateResult[0];
        int outH = Font.rotateResult[1];
        // The pivot x is measured from the right edge.
        int pivotX = w - effectParams[16][2];
        int pivotY = effectParams[16][1];
        rotatePoint(angle, (w >> 1) - pivotX, (h >> 1) - pivotY, Font.rotateResult);
        int drawX = x + (Font.rotateResult[0] - outW / 2 + pivotX);
        int drawY = y + (Font.rotateResult[1] - outH / 2 + pivotY);
        int halfW = outW >> 1;
        int halfH = outH >> 1;
        int padX = outW - w >> 1;
        int padY = outH - h >> 1;
        int rowCos = halfH * cosA;
        int rowSin = -halfH * sinA;
        int colCos = halfW * cosA;
        int colSin = halfW * sinA;
        int centerX = halfW - padX;
        int centerY = halfH - padY;
        int startU = -colSin;
        int startV = -colCos;
        // Each output pixel is mapped back into the source, column by column. index steps by outW
        // per row. Points that fall outside the source stay 0.
        for (int col = 0; col < outW; col++) {
          int u = startU - rowCos;
          int v = rowSin - startV;
          int index = col;
          for (int row = 0; row < outH; row++) {
            int srcX = centerX + roundFixed(u);
            int srcY = centerY + roundFixed(v);
            u += cosA;
            v += sinA;
            if (srcX >= 0 && srcY >= 0 && srcX < w && srcY < h) {
              buffer[index] = pixels[srcY * w + srcX];
            } else {
              buffer[index] = 0;
            }
            index += outW;
          }
          startU += sinA;
          startV += cosA;
        }
        destX = drawX;
        destY = drawY;
        destWidth = outW;
        destHeight = outH;
        if (rts) {
          drawRgb(g, buffer, 0, outW, drawX, drawY, outW, outH, true, true, 0, -1, true);
        }
        if (rts) {
          return null;
        }
        return buffer;
      }
      if ((activeEffects & 0x1000) == 0 && (activeEffects & 0x200) == 0 && (activeEffects & 0x400) == 0 && (activeEffects & 0x20) == 0 && (activeEffects & 0x40) != 0) {
        // blend with the pixels already on screen
        int blendMask = activeEffects & 0x1e0;
        int alpha = effectParams[6][0];
        int skipX = 0;
        int skipY = 0;
        int fullW = w;
        int fullH = h;
        int clipX = getClipOrigin(g, true);
        int clipY = getClipOffsetFlipped(g, true);
        int clipW = getClipSize(g, true);
        int clipH = getClipSpan(g, true);
        int top = Font.screenWidth - clipY - clipH;
        if ((rot & 4) != 0) {
          fullW = h;
          fullH = w;
        }
        int copyW = fullW;
        int copyH = fullH;
        if (y + copyH > clipW + clipX) {
          copyH = clipW + clipX - y;
        }
        if (x + copyW > clipH + top) {
          copyW = clipH + top - x;
        }
        if (x < top) {
          skipX = top - x;
          copyW -= skipX;
          x += skipX;
        }
        if (y < clipX) {
          skipY = clipX - y;
          copyH -= skipY;
          y += skipY;
        }
        if (fullW > 0 && copyW > 0) {
          if (fullH > 0 && copyH > 0) {
            // The screen area is read into buffer packed at stride copyW.
            getImageRgb(backBuffer, buffer, 0, copyW, x, y, copyW, copyH);
            // Rows copied in packed at stride copyW are spread out to stride fullW. The bottom row
            // goes first because each destination lies at or after its source, so earlier rows are
            // not yet overwritten.
            if (copyW != fullW || copyH != fullH) {
              for (int row = copyH - 1; row >= 0; row--) {
                System.arraycopy(buffer, row * copyW, buffer, skipX + (row + skipY) * fullW, copyW);
              }
            }
            // In the transposed case the source is walked by columns. Each output row moves one
            // source column and each pixel moves fullH entries.
            if ((rot & 4) != 0) {
              int startRow = 0;
              int endRow = fullH;
              int rowDir = 1;
              if ((rot & 1) != 0) {
                startRow = fullH - 1;
                endRow = -1;
                rowDir = -1;
              }
              int lastCol = fullW - 1;
              int colStep = -fullH;
              int colStart = (fullW - 1) * fullH;
              if ((rot & 2) != 0) {
                colStep = fullH;
                colStart = 0;
              }
              int rowStep = rowDir;
              int rowStart = startRow;
              if ((blendMask & 0x20) != 0) blendAdditive(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x40) != 0) blendMultiply(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x80) != 0) blendScreen(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha, 0);
              if ((blendMask & 0x100) != 0) blendColorDodge(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
            } else {
              int startRow = 0;
              int endRow = fullH;
              int rowDir = 1;
              if ((rot & 2) != 0) {
                startRow = fullH - 1;
                endRow = -1;
                rowDir = -1;
              }
              int lastCol = fullW - 1;
              int colStep = 1;
              int colStart = 0;
              if ((rot & 1) != 0) {
                colStep = -1;
                colStart = fullW - 1;
              }
              int rowStep = rowDir * w;
              int rowStart = startRow * w;
              if ((blendMask & 0x20) != 0) blendAdditive(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x40) != 0) blendMultiply(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x80) != 0) blendScreen(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha, 0);
              if ((blendMask & 0x100) != 0) blendColorDodge(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
            }
            cellIndex = fullW;
            columnCount = fullH;
            // This reports whether the result still needs alpha blending.
            hasLoaded = alpha < 255;
            return buffer;
          }
          return pixels;
        }
        if (rts) {
          drawRgb(g, pixels, 0, w, x, y, w, h, isBlend, true, 0, -1, true);
          return null;
        }
        return pixels;
      }
    }
    return null;
  }

  // overlay: mode 0 decides on the source channel, any other mode on the destination channel
  private static final void blendScreen(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int from, int dir, int to, int last, int srcColStep, int alpha, int mode)
  {
    int di = 0;
    if (mode == 0)
    {
      for (int r = from; r != to; r += dir)
      {
        int si = srcRow + srcCol;
        for (int j = last; j >= 0; j--)
        {
          int dc = dst[di];
          int sc = src[si];

          int dr = dc >> 16 & 0xFF; int sr = sc >> 16 & 0xFF;
          int dg = dc >> 8 & 0xFF; int sg = sc >> 8 & 0xFF;
          int db = dc & 0xFF; int sb = sc & 0xFF;

          int er; if (sr < 128) er = sr * dr >> 7; else er = 255 - ((255 - sr) * (255 - dr) >> 7);
          int eg; if (sg < 128) eg = sg * dg >> 7; else eg = 255 - ((255 - sg) * (255 - dg) >> 7);
          int eb; if (sb < 128) eb = sb * db >> 7; else eb = 255 - ((255 - sb) * (255 - db) >> 7);

          dst[di] = (alpha << 24 | er << 16 | eg << 8 | eb);
          si += srcColStep;
          di++;
        }
        srcRow += srcRowStep;
      }
      return;
    }

    for (int r = from; r != to; r += dir)
    {
      int si = srcRow + srcCol;
      for (int j = last; j >= 0; j--)
      {
        int sc = src[si];
        int dc = dst[di];

        int sr = sc >> 16 & 0xFF; int dr = dc >> 16 & 0xFF;
        int sg = sc >> 8 & 0xFF; int dg = dc >> 8 & 0xFF;
        int sb = sc & 0xFF; int db = dc & 0xFF;

        int er; if (dr < 128) er = dr * sr >> 7; else er = 255 - ((255 - dr) * (255 - sr) >> 7);
        int eg; if (dg < 128) eg = dg * sg >> 7; else eg = 255 - ((255 - dg) * (255 - sg) >> 7);
        int eb; if (db < 128) eb = db * sb >> 7; else eb = 255 - ((255 - db) * (255 - sb) >> 7);

        dst[di] = (alpha << 24 | er << 16 | eg << 8 | eb);
        si += srcColStep;
        di++;
      }
      srcRow += srcRowStep;
    }
  }

  private static final void blendColorDodge(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int from, int dir, int to, int last, int srcColStep, int alpha)
  {
    int di = 0;
    for (int r = from; r != to; r += dir)
    {
      int si = srcRow + srcCol;

      for (int j = last; j >= 0; j--)
      {
        int dc = dst[di];
        int sc = src[si];

        int dr = dc >> 16 & 0xFF; int sr = sc >> 16 & 0xFF;
        int dg = dc >> 8 & 0xFF; int sg = sc >> 8 & 0xFF;
        int db = dc & 0xFF; int sb = sc & 0xFF;

        // A source of 255 is handled first, since it would divide by zero. Dest 100 over source
        // 155 gives 25600 / 100 = 256, which is clamped to 255.
        int er; if (sr == 255) er = 255; else if ((er = (dr << 8) / (255 - sr)) > 255) er = 255;
        int eg; if (sg == 255) eg = 255; else if ((eg = (dg << 8) / (255 - sg)) > 255) eg = 255;
        int eb; if (sb == 255) eb = 255; else if ((eb = (db << 8) / (255 - sb)) > 255) eb = 255;

        dst[di] = (alpha << 24 | er << 16 | eg << 8 | eb);
        si += srcColStep;
        di++;
      }
      srcRow += srcRowStep;
    }
  }

  /**
   * Channels step in 16.16 fixed point from col1 toward col2 over span steps, drawing span + 1
   * lines. Direction 4 starts col1 at the right edge, 8 at the left, 16 at the bottom and 32 at
   * the top. Other values draw nothing.
   */
  static void drawGradientBox(Graphics g, int x, int y, int w, int h, int col1, int col2, int dir)
  {
    int r1 = col1 >> 16 & 0xFF;
    int g1 = col1 >> 8 & 0xFF;
    int b1 = col1 & 0xFF;
    int r2 = col2 >> 16 & 0xFF;
    int g2 = col2 >> 8 & 0xFF;
    int b2 = col2 & 0xFF;

    // Red 0 to 255 across a 256-wide box gives a span of 255 and a step of 65536, which is one
    // level per column. The span must not be zero.
    int rd = (r2 - r1) * 65536;
    int gd = (g2 - g1) * 65536;
    int bd = (b2 - b1) * 65536;

    int right = x + w - 1;
    int bottom = y + h - 1;

    r1 <<= 16;
    g1 <<= 16;
    b1 <<= 16;

    if (dir == 4)
    {
      int span = right - x;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = right; i >= x; i--)
      {
        setColorRgb(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, i, y, i, bottom, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
      return;
    }
    if (dir == 8)
    {
      int span = right - x;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = x; i <= right; i++)
      {
        setColorRgb(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, i, y, i, bottom, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
      return;
    }

    if (dir == 16)
    {
      int span = bottom - y;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = bottom; i >= y; i--)
      {
        setColorRgb(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, x, i, right, i, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
      return;
    }
    if (dir == 32)
    {
      int span = bottom - y;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = y; i <= bottom; i++)
      {
        setColorRgb(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, x, i, right, i, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
    }
  }

  public final void addCommand(Command cmd)
  {
    super.addCommand(cmd);
  }

  private static final void rotatePointer() {
    // pointerY becomes screenHeight minus the old pointerX, and pointerX takes the old pointerY.
    int previous = pointerY;
    pointerY = screenHeight - pointerX;
    pointerX = previous;
  }

  /**
   * Each flag is used only once. A press comes before a release and a release before a drag. A
   * release also drops a pending drag. With no flag set, pointerState stays unchanged.
   */
  private static void updatePointerState() {
    if (pressPending) { pointerState = 1; pressPending = false; return; }
    if (releasePending) { pointerState = 2; releasePending = false; draggedPending = false; return; }
    if (draggedPending) { pointerState = 3; draggedPending = false; }
  }

    public static void playSound(int id) {
        if (soundEnabled && !isSoundMissing(id)) {
            // Cooldowns are indexed from id 9, so an id below 9 would index out of range.
            int cooldown = id - 9;
            if (animTick < soundCooldowns[cooldown]) return;
            // soundTable holds 4 bytes per sound: byte 0 is the priority and byte 3 is non-zero
            // when the sound is enabled.
            byte priority = soundTable[id << 2];
            int playing;
            // A new sound interrupts the one playing only when its priority byte is strictly lower
            // than the current sound's.
            if ((playing = Audio.currentSound(0)) != -1 && isSoundOn() && priority >= soundTable[playing << 2]) return;
            startSound(0, id, 1, priority);
            // The same sound cannot restart for 6 ticks.
            soundCooldowns[cooldown] = animTick + 6;
        }
    }

    private static void startSound(int channel, int id, int loops, int volume) {
        // The channel argument is ignored, and channel 0 is always used. A playing effect is
        // stopped even when audio is suspended.
        if (isEffectPlaying()) {
            Audio.stop(0);
            try { Thread.yield(); } catch (Exception e) {}
        }
        if (!isSuspended) {
            Audio.play(0, id, loops, volume);
            Audio.update();
            try { Thread.yield(); } catch (Exception e) {}
        }
    }

    public static void playMusic(int music, boolean loop) {
        // This returns early when the same music is already playing, so repeated calls do not
        // restart it.
        if (isSoundOn() && Audio.currentSound(0) == music) return;
        if (musicEnabled && !isSoundMissing(music)) {
            // A loop count of 0 is passed when looping and 1 for a single play.
            startSound(0, music, loop ? 0 : 1, 0);
            currentMusic = music;
        }
    }

    private static void stopSound(int channel, boolean clearPending) {
        // Sounds 22 and 20 are never cut off here. In that case currentMusic and bgmPending are
        // left unchanged as well.
        if (Audio.currentSound(0) != 22 && Audio.currentSound(0) != 20) {
            Audio.stop(0);
            Audio.update();
            currentMusic = -1;
            if (clearPending) bgmPending = -1;
        }
    }

    private static void stopAllSounds() {
        if (musicEnabled) {
            // Both branches reset the same channel 0, and only the second also clears bgmPending.
            stopSound(0, false);
        }
        if (soundEnabled) {
            stopSound(0, true);
        }
    }

    // Sounds 0..8 are the effects played on the shared channel.
    private static boolean isEffectPlaying() {
        boolean playing = false;
        int current;
        if ((current = Audio.currentSound(0)) >= 0 && current <= 8) {
            playing = true;
        }
        return playing;
    }

    private static void vibrate(int duration) {
        // Vibration is throttled to one pulse per 200 ms of lastTimestamp, so lastTimestamp must be
        // kept current elsewhere.
        if (vibrationEnabled && nextVibrationTime < lastTimestamp) {
            display.vibrate(duration);
            nextVibrationTime = lastTimestamp + 200L;
        }
    }

    /**
     * stageTypes codes used here are: 1 for scroll, 2 for chase, 3 for boss and 4 for escort.
     */
    private static boolean isScrollStageAt(int level) {
        return stageTypes[level] == 1;
    }

    static boolean allowsNegativeCamera() {
        return stageTypes[currentStage] == 2;
    }

    static boolean isStageSeven() {
        return currentStage == 7;
    }

    static boolean isStageFour() {
        return currentStage == 4;
    }

    static boolean isTypeThreeAt(int level) {
        return stageTypes[level] == 3;
    }

    static boolean isTypeThreeCurrent() {
        return stageTypes[currentStage] == 3;
    }

    static boolean isEscortStage() {
        return stageTypes[currentStage] == 4;
    }

    static boolean isStageEight() {
        return currentStage == 8;
    }

    private static boolean hasSpecialFlag(int index) {
        switch (index) {
            case 0: case 1: case 3: case 7: case 14:
            case 15: case 27: case 30: case 65:
                return true;
            default:
                return false;
        }
    }

    private static void markSheetsInUse(byte[] data) {
        if (sheetsInUse == null) {
            sheetsInUse = new boolean[69];
        }

        for (int i = 0; i < 69; i++) {
            if (hasSpecialFlag(i)) {
                sheetsInUse[i] = true;
                continue;
            }
            switch (i) {
                case 5: case 11: case 13: case 35: case 38:
                case 40: case 43: case 66: case 67:
                    sheetsInUse[i] = true;
                    continue;
                case 19:
                    sheetsInUse[i] = isScrollStageAt(currentStage);
                    continue;
                case 41: case 42:
                    sheetsInUse[i] = !isScrollStageAt(currentStage);
                    continue;
                case 47: case 64:
                    sheetsInUse[i] = isStageEight();
                    continue;
                case 59:
                    sheetsInUse[i] = isEscortStage();
                    continue;
            }
            sheetsInUse[i] = false;
        }

        // With null data, the later 47/48/68 adjustments are skipped entirely.
        if (data == null) return;

        // Each record is a count byte followed by that many 16-bit values. Any exception, such as
        // a truncated record, one with fewer than five values, or a count of zero, silently ends
        // parsing. Flags set so far are kept.
        try {
            int offset = 0;
            while (offset < data.length) {
                int numValues = data[offset++] & 0xFF;
                short[] arr = new short[numValues];
                for (int i = 0; i < numValues; i++) {
                    arr[i] = readShort(data, offset);
                    offset += 2;
                }

                // Records whose first value is in this list never mark a sheet.
                int groupKey = arr[0];
                switch (groupKey) {
                    case 1: case 7: case 8: case 11: case 93:
                    case 94: case 95: case 96: case 107:
                        continue;
                }

                if (arr[4] >= 0) {
                    sheetsInUse[arr[4]] = true;
                }
            }
        } catch (Exception e) {}

        // Sheets 47 and 48 are also needed whenever sheet 34 is, and sheet 68 is needed on every
        // level.
        sheetsInUse[47] |= sheetsInUse[34];
        sheetsInUse[48] |= sheetsInUse[34];
        sheetsInUse[68] = true;
    }

    private static void unloadLevel() {
        // The level's block index is offset by one from currentStage. The player is released
        // before the reference is dropped.
        unloadStrings(0 + currentStage + 1);
        if (player != null) player.lockInput();
        Actor.enabled = false;
        Actor.locked = false;
        bossActive = false;
        Unit.current = null;
        player = null;
        levelScript = null;
        Unit.clearAll();
        groundUnits = backdropUnits = null;
        taskScripts = null;
        taskScriptIds = null;
        gridInfo = null;
        cellGrid = null;
        animFrames = null;
        spriteOffsets = null;
        TextPanel.headerIcon = null;
        TextPanel.footerIcon = null;
        TextPanel.cursor = null;
        borderHorizontal = logo = null;
        Settings.buffer = null;
        Unit.tempList = null;
        Unit.tempTable = null;
        Actor.furthestX = 0;
        mapViewBack = mapViewFront = null;
        if (isEffectPlaying()) stopSound(0, true);
    }

    static void startLevel(boolean isRestore) {
        // Bit 1 of flagBits is set on every level start.
        flagBits |= 1;
        if (allowsNegativeCamera()) parallaxX = 0;
        if (!isRestore) {
            runStep = 0;
            runDistance = 0;
            if (isStageFour()) runDistance = 2343936;
            else runStep = 0;
        }

        cameraX = targetX = player.posX - (400 << 8);
        cameraY = targetY = player.posY - (240 << 8);

        if (!isScrollStageAt(currentStage)) updateCamera();
        else if (isStageFour()) runSpeed = -3 << 8;
        else runSpeed = 3 << 8;

        if (isRestore) {
            updateCamera();
            Unit.current.restore();
        } else {
            // A fresh start updates the entities twice before the camera is placed.
            Unit.update(0);
            Unit.update(0);
            updateCamera();
        }

        // Non-scroll levels place the camera again, then snap the anchor onto the target so the
        // view starts without easing.
        if (!isScrollStageAt(currentStage)) updateCamera();
        cameraX = targetX;
        cameraY = targetY;
        speedY = 0;
        speedX = 0;
        inputLocked = false;
        resetState();
        colorFadeActive = false;
        Unit.resetState();

        // Timers survive the start only when bit 4 of flagBits is set.
        if ((flagBits & 4) == 0) resetTimers();
        Settings.clear();

        if (isTypeThreeAt(currentStage)) {
            // pendingTick is zeroed before setBossPhase, so boss levels always begin at phase 0.
            pendingTick = 0;
            missCount = 0;
            hitCount = 0;
            Unit.setBossPhase(pendingTick);
            Unit.phaseDone = false;
            Unit.phaseTimer = 0;
            retryCount = 0;
            Unit.initPhase();
        }

        Unit.focused = null;
        Unit.inputLocked = false;
        Unit.dialogOpen = false;
        Unit.tempList = null;
        Unit.tempTable = null;
        revealing = false;
        covering = false;
    }

    static void initEffects() {
        // Each spawn row is 4 bytes. A first byte of -1 skips the row. Otherwise the entity id is
        // that pool index plus 8000, and the fourth byte is passed as the fifth parameter.
        for (int i = 0; i < stageLayers[currentStage].length; i += 4) {
            byte poolIdx = stageLayers[currentStage][i];
            if (poolIdx != -1) {
                Unit.spawn(poolIdx + 8000, new short[] {
                    (short) poolIdx, (short) (poolIdx + 8000), 0, 0,
                    (short) stageLayers[currentStage][i + 3]
                });
            }
        }

        Unit.spawn(17, new short[] {
            17, 6021, 0, 0, 14, -1, -1, 0, 64, 200, -1, 100, -1, 3
        });

        if (!isScrollStageAt(currentStage)) {
            // An stageSheets value of -1 means no unit for that slot. Escort and level-10 sprites
            // take precedence over the table for slot 1.
            if (stageSheets[currentStage][0] != -1) {
                Unit.setSprite(levelSheets[stageSheets[currentStage][0]], 0);
            }

            if (isEscortStage()) {
                Unit.setSprite(images[59], 1);
            } else if (isDemoMode()) {
                Unit.setSprite(images[62], 1);
            } else if (stageSheets[currentStage][2] != -1) {
                Unit.setSprite(levelSheets[stageSheets[currentStage][2]], 1);
            }
        }

        Unit.prepare();
        if (isTypeThreeCurrent()) Unit.resetSlots();
        if (isScrollStageAt(currentStage)) {
            if (isStageFour()) Actor.rechargeTime = 1000;
            else Actor.rechargeTime = 2000;
            groundUnits = null;
            backdropUnits = null;
            Unit.resetSlots();
        } else {
            Actor.rechargeTime = 250;
        }

        // Difficulty removes a fifth of the limit per step. For example, 2000 at difficulty 2
        // becomes 2000 - 800 = 1200, and difficulty 5 would give 0.
        Actor.rechargeTime -= Actor.rechargeTime * Settings.currentSlot / 5;
        bgmIndex = stageMusic[currentStage];
    }

    public static void stopMusic() {
        stopSound(0, true);
    }

    /**
     * Level 4 scrolls in reverse, so it counts as a scroll level but not a forward one.
     */
    static boolean isForwardScroll() {
        return isScrollStageAt(currentStage) && !isStageFour();
    }

    static boolean isScrollStage() {
        return isScrollStageAt(currentStage);
    }

    /** Lets the garbage collector reclaim the sprite sheets that were just released. */
    private static void collectGarbage() {
        System.gc();
    }

    /** Whether sheet i is in use on this level, as markSheetsInUse marked it. */
    private static boolean isSheetInUse(int i) {
        return sheetsInUse != null && sheetsInUse[i];
    }

    /** Whether a message line is set. */
    private static boolean hasMessageText() {
        return messageText != null;
    }

    /** Whether the speaker or target next to the hero can be acted on. */
    private static boolean isTargetValid() {
        return speaker != null && speaker.isInteractive();
    }

    /** The hero is alive and free to act. */
    private static boolean isHeroReady() {
        return player.isAlive() && !player.isBusy();
    }

    /** The hero's weapon is charged. */
    private static boolean isWeaponCharged() {
        return player.weapon.isCharged();
    }

    /** The hero has a special move left. */
    private static boolean hasSpecialMove() {
        return player.stats[54] > 0 || player.stats[55] > 0;
    }

    /** A stage past the highest one that the current slot has reached is locked. */
    private static boolean isStageLocked(int stage) {
        return stage > Settings.getValue(5 + Settings.currentSlot);
    }
}
