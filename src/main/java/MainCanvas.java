/*
 * Holds the whole game's shared state as fields of a MIDP Canvas: menu and game-state indices,
 * input and touch tracking, camera, fade, dialog, cheat, resource-stream and lookup-table data.
 * The declaration initializers run first, then a static block runs once at class load and fills in
 * defaults and the fixed byte and int tables, so every reader sees the same values from the start.
 * Several tables are sized to match each other, so changing one means changing its partners.
 * setNextState records the requested next state, runs an extra Actor pass for one state value, and
 * then raises the init flag.
 */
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
 * Apart from runStart, every field here is static, so all MainCanvas objects, including the one
 * stored in instance, share a single copy of this state.
 */
public final class MainCanvas extends Canvas implements Runnable
{
	//====================================================================
	//	Variable
	//====================================================================
	
	// Menu and game state
	public static int gameState;
	public static int prevState;
	public static int nextState;
	private static boolean init;
	private static boolean loading;
	private static int frameCount;
	private static int key;
	private static int delayStart;
	static boolean paused;
	static boolean initBg;
	public static Animation mainAnim;
	public static Animation menuAnim;
	public static Animation hudAnim;
	private static String message;
	private static int selectedIndex;
	private static int lastSelectedIndex;
	private static int cursorX;
	private static int cursorY;
	public static int menuSel;
	private static int oldMenuSel;
	private static boolean touchActive;
	private static boolean touchDragged;
	private static boolean showHud;
	private static boolean showControls;
	private static boolean showMap;
	private static boolean showStatus;
	private static byte[] tileData;
	private static int[] mainMenuCodes;
	public static final byte[] stageThresholds;
	public static byte[] levelOffsets;
	private static int[] pauseMenuItems;
	private static int[] inventoryMenuItems;
	private static int[] optionsMenuCodes;
	private static int[] confirmMenuCodes;
	private static int[] optionMenuItems;
	private static int[] settingsMenuCodes;
	private static int[] titleMenuItems;
	private static int[] slotValues;
	public static int[] counters;
	public static int xBG;
	public static int yBG;
	private static int offsetX;
	private static int offsetY;
	static World world;
	private static Image[][][] frameImages;
	private static int[][][] frameData;
	private static int[] palette;
	private static byte[][] spriteBytes;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	private static int keyActive;
	public static boolean loadData1;
	private static boolean showInfo;
	private static byte[] tileFlags;
	private static int[] tileValues;
	public static int scroll;
	private static int playTimes;
	public static int levelTimer;
	private static byte[] stageModes;
	static Popup popup;
	static int popupTimer;
	static byte[] popupData;
	static int popupX;
	static int popupY;
	static int popupWidth;
	static int popupHeight;
	private static byte[] enemyCounts;
	private static byte[][] enemyConfigs;
	private static byte[] stageIndex;
	private static byte[] stageMap;
	private static byte[] stageBackground;
	private static byte[] stageMusic;
	public static final byte[][] stageLayouts;
	private static byte[][] itemTable;
	private static boolean itemsLoaded;
	private static boolean[] unlocked;
	private static Animation effectAnim;
	private static Animation hitAnim;
	private static byte[] saveBuffer;
	static int saveSize;
	private static Actor[] enemies;
	private static Actor[] allies;
	static boolean levelStarted;
	static boolean levelEnded;
	private static long startTime;
	private static long pauseTime;
	private static long elapsedTime;
	private static long lastTime;
	private static int tickCount;
	static int comboCount;
	private static short[][] groundTiles;
	private static short[][] objectTiles;
	public static Player player;
	public static boolean playerDead;
	public static boolean playerWon;
	public static int selectedLevel;
	public static byte[][][] levelData;
	public static short[] levelInfo;
	static final byte[] stateDelays;
	private static boolean soundOn;
	public static boolean musicOn;
	public static boolean vibrateOn;
	private static short[] sinTable;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraSpeed;
	public static boolean cameraLocked;
	public static boolean cameraShaking;
	public static int shakeAmount;
	private static boolean shakeActive;
	private static int shakeTicks;
	public static boolean fading;
	private static int fadeStep;
	private static int fadeColor;
	private static int fadeLevel;
	private static int fadeTimer;
	private static int fadeDuration;
	public static int fadeAlpha;
	private static Image fadeImage;
	private static Image overlayImage;
	public static int overlayMode;
	public static boolean overlayVisible;
	public static int hintIndex;
	public static boolean hintVisible;
	public static int hintTimer;
	public static final int[] keyMasks;
	private static int prevKeys;
	private static int currKeys;
	private static int pressedKeys;
	static int touchX;
	static int touchY;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragEndX;
	private static int dragEndY;
	public static int[] touchXs;
	public static int[] touchYs;
	public static int dragDX;
	public static int dragDY;
	public static int eventType;
	private static int lastTouchX;
	private static int lastTouchY;
	public static int touchCount;
	private static int touchTime;
	public static int pointerX;
	public static int pointerY;
	public static int keyLeftCode;
	public static int keyRightCode;
	public static int keyFireCode;
	public static Actor currentActor;
	public static Effect currentEffect;
	private static int fixedScale;
	private static int effectX;
	private static int effectY;
	private static int effectWidth;
	private static int effectHeight;
	private static int effectFrame;
	public static int score;
	public static int coins;
	public static int[] scores;
	private static byte[] rmsBuffer;
	private static boolean rmsLoaded;
	private static Shop shop;
	static boolean showShop;
	static boolean showSkills;
	static boolean showItems;
	static boolean showMission;
	static boolean showResult;
	static boolean showTutorial;
	static boolean showDialog;
	private static boolean shopLoaded;
	private static boolean skillsLoaded;
	private static boolean itemListLoaded;
	static boolean missionLoaded;
	private static boolean resultLoaded;
	static boolean tutorialDone;
	static boolean dialogDone;
	private static int dialogIndex;
	static int dialogLine;
	static int dialogTimer;
	static int dialogPage;
	private static int dialogCount;
	static int speakerId;
	private static Animation flash;
	static Actor speaker;
	static int cheatIndex;
	static int cheatCount;
	private static int[] cheatKeyMasks;
	private static int cheatKeyStep;
	private static boolean cheatMenuOpen;
	private static boolean cheatMenuEnabled;
	private static int cheatSelection;
	public static int cheatScroll;
	// Debug cheat toggles, one per entry in cheatNames
	public static boolean[] cheats;
	private static String[] cheatNames;
	static boolean debugMode;
	private static boolean showFps;
	private static int fps;
	private static int fpsCounter;
	private static short[] xyStrings;
	private static int querIndex;
	private static int[] textColors;
	private static int textLength;
	public static int textWidth;
	private static boolean textScrolling;
	private static boolean textDone;
	public static MenuItem[] menu;
	public static MenuItem[] subMenu;
	private static String title;
	public static int currentMenu;
	private static short[] menuTexts;
	public static boolean gamePaused;
	public static boolean menuVisible;
	private static int menuOn;
	private static int keyDownUp;
	private static long dialogStartTime;
	private static Image menuImage;
	private static int dialogHeight;
	private static int dialogDuration;
	private static int dialogElapsed;
	private static int dialogChoice;
	private static int dialogLines;
	private static int[] dialogWidths;
	static String dialogText;
	public static int progress;
	public static int progressMax;
	private static int progressStep;
	private static boolean progressVisible;
	private static Image loadingImage;
	private static int loadingFrame;
	private static int loadingStep;
	static boolean firstLoad;
	static int loadStage;
	public static Graphics graphics = null;
	private static Graphics bufferGraphics = null;
	public static Graphics screenGraphics = null;
	static boolean repaintNeeded;
	static int frameDelay;
	private static long frameStart;
	static boolean running;
	/**
	 * These initializers, like frameMillis, lastTrack and keyCount below, run in declaration order
	 * before the static block, so 640 by 360 is already in place when that block starts.
	 */
	static int screenWidth = 640;
	static int screenHeight = 360;
	static Display display;
	private static boolean active;
	private static MIDlet midlet;
	private static int frameMillis = 62;
	private long runStart;
	private static int lastTrack = -1;
	static int roundCounter;
	private static long lastFrameStamp;
	private static int frameTick;
	static int hudAlpha;
	static MainCanvas instance;
	
	//Key state
	private static byte[] prevKeyStates;
	private static byte[] keyStates;
	private static int shakeTimer;
	
	// control key
	private static Hashtable keyToCodeMap;
	private static Hashtable codeToKeyMap;
	private static int keyCount = 25;
	static final int bufferSize;
	private static Random random;
	static int resourceId;
	static int resourceOffset;
	static int resourceLength;
	private static int[] resourceIds;
	private static int[] resourceOffsets;
	private static int[] resourceSizes;
	private static int trigScale;
	static final int quarterTurn;
	static final int halfTurn;
	private static int angleLow;
	static final int fullTurn;
	static int[][] levelMap;
	private static String resourceName;
	private static InputStream resourceStream;
	private static int streamPos;
	private static byte[] readBuffer;
	private static int bitBuffer;
	private static int bitCount;
	private static short codeBase;
	private static int[] codeTable;
	private static short codeLength;
	private static short[] codeLengths;
	private static int codeMask;
	static int decodedSize;
	private static byte[] packBuffer;
	private static byte[][] packEntries;
	private static long packTime;
	private static int skipPos;
	private static InputStream packStream;
	private static int bytesRead;
	private static String encoding;
	private static int[] stringOffsets;
	private static byte[][] stringData;
	private static int[] stringCounts;
	private static int[][] stringIndex;
	private static String[][] strings;
	private static RecordStore recordStore;
	static final boolean isEmulator;
	static int idleTicks;
	static boolean keyLocked;
	static int menuStep;
	static int menuLimit;
	static int menuOffset;
	static int menuWidth;
	static int menuHeight;
	static int menuSpacing;
	private static int hoverCount;
	private static int hoverTimer0;
	private static int hoverTimer1;
	private static int hoverTimer2;
	private static boolean hoverActive;
	private static boolean hoverLocked;
	private static boolean hoverDone;
	
	/**
	 * Java requires the blank finals (stageThresholds, stageLayouts, stateDelays, keyMasks,
	 * bufferSize, quarterTurn, halfTurn, fullTurn and isEmulator) to be assigned exactly once, and
	 * they are all assigned here; the block runs a single time when the class loads.
	 */
	static
	{
		bufferSize = 256;
		// trigScale must be set before the next four lines, which use integer arithmetic:
		// 90*256/360 = 64, 180*256/360 = 128, 270*256/360 = 192 and 360*256/360 = 256. If this
		// line came after them, trigScale would still hold its default 0 and all four angles would
		// come out 0.
		trigScale = 256;
		quarterTurn = (90 * trigScale) / 360;
		halfTurn = (180 * trigScale) / 360;
		angleLow = (270 * trigScale) / 360;
		fullTurn = (360 * trigScale) / 360;
		levelMap = new int[2][2];
		skipPos = 0;
		bytesRead = 0;
		encoding = "UTF-8";
		isEmulator = true;
		idleTicks = 0;
		hoverCount = 0;
		initBg = true;
		// -1 sits below every valid array index, so any code that indexes with these must check
		// for it first.
		selectedIndex = -1;
		lastSelectedIndex = -1;
		showHud = true;
		showControls = true;
		showMap = true;
		showStatus = true;
		mainMenuCodes = new int[]{273, 66, 75, 73, 67, 70};
		stageThresholds = new byte[]{4, 8, 12, 14, 16};
		levelOffsets = new byte[]{7, 11, 15, 19, 23, 27};
		pauseMenuItems = new int[]{244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254};
		inventoryMenuItems = new int[]{65, 274};
		optionsMenuCodes = new int[]{0x6d, 0x68, 0x4a, 0xeb, 0x69, 0x3f, 0x154};
		confirmMenuCodes = new int[]{0xeb, 0x69, 0x3f};
		optionMenuItems = new int[]{6, 7};
		settingsMenuCodes = new int[]{0x20, 0x129, 0x5f, 0x30, 0x5e, 0x4d};
		titleMenuItems = new int[]{49, 50, 51};
		slotValues = new int[9];
		counters = new int[20];
		palette = null;
		spriteBytes = null;
		keyActive = -1;
		loadData1 = true;
		showInfo = false;
		tileFlags = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1,
				1, 3, 1, 1, 1, 4, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 5, 1,
				1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1, 4, 1, 1, 1};
		playTimes = 0;
		// stageModes has 11 entries, the same count as stageIndex, stageMap, stageBackground,
		// stageMusic and stageLayouts, so a stage position can be looked up in each of them.
		stageModes = new byte[]{0, 0, 0, 4, 2, 1, 1, 0, 1, 2, 0};
		popup = null;
		popupTimer = 0;
		popupData = null;
		popupX = 0;
		popupY = 0;
		popupWidth = 0;
		popupHeight = 0;
		// enemyCounts and enemyConfigs both have 12 entries, one more than the 11-entry stage
		// tables. Every config row is 8 bytes and the rows differ only in the second byte (9 or
		// 12) and the sixth byte (0 or 1).
		enemyCounts = new byte[]{0, 0, 3, 4, 1, 0, 0, 3, 0, 1, 0, 0};
		enemyConfigs = new byte[][]{{3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1},
				{3, 12, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1},
				{3, 9, -1, -1, 0, 0, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 1, -1, -1},
				{3, 9, -1, -1, 0, 1, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1}, {3, 9, -1, -1, 0, 0, -1, -1}};
		// The -1 entries at positions 4 and 9 line up with the empty stageLayouts rows at the same
		// positions. The other nine positions hold 0 through 8, each value once.
		stageIndex = new byte[]{0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4};
		// stageMap holds 1 through 11 with each value once. Each stageBackground entry is the
		// stageMap entry at the same position minus one; for example, position 2 holds 8 in
		// stageMap and 7 in stageBackground.
		stageMap = new byte[]{1, 2, 8, 10, 3, 5, 6, 9, 11, 4, 7};
		stageBackground = new byte[]{0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6};
		stageMusic = new byte[]{1, 1, 10, 11, 3, 5, 5, 10, 12, 4, 6};
		// The non-empty layout rows are 12 bytes each, while positions 4 and 9 have zero length.
		// Reading any element of those two rows throws ArrayIndexOutOfBoundsException, so callers
		// must check the row length or the matching -1 in stageIndex first.
		stageLayouts = new byte[][]{{0, 0, 0, 0, 1, 2, 3, 10, -1, 2, -1, 20}, {0, 0, 6, 0, 1, 2, 9, 10, -1, 2, -1, 20},
				{0, 0, 36, 0, 1, 2, 39, 10, -1, 2, -1, 20}, {0, 0, 51, 0, 1, 2, 54, 10, -1, 2, -1, 20}, new byte[0],
				{0, 3, 12, 0, 1, 4, 15, 10, -1, 3, -1, 20}, {0, 3, 24, 0, 1, 4, 27, 10, -1, 3, -1, 20},
				{0, 3, 45, 0, 1, 4, 48, 10, -1, 3, -1, 20}, {0, 3, 57, 0, 1, 4, 63, 10, -1, 3, -1, 20}, new byte[0],
				{0, 6, 33, 0, -1, 8, -1, 10, 2, 8, 30, 20}};
		// Each itemTable row holds three bytes. The first is 4, 9, 29 or 31, the second counts up
		// from 0 within each such group, and the third runs 0 to 13 and then 15 to 18, skipping
		// 14.
		itemTable = new byte[][]{{4, 0, 0}, {4, 1, 1}, {4, 2, 2}, {4, 3, 3}, {4, 4, 4}, {4, 5, 5}, {4, 6, 6}, {4, 7, 7},
				{9, 0, 8}, {9, 1, 9}, {9, 2, 10}, {9, 3, 11}, {9, 4, 12}, {9, 5, 13}, {29, 0, 15}, {29, 1, 16},
				{31, 0, 17}, {31, 1, 18}};
		itemsLoaded = false;
		unlocked = null;
		saveBuffer = null;
		saveSize = 0;
		levelStarted = false;
		levelEnded = false;
		startTime = 0L;
		pauseTime = 0L;
		elapsedTime = 0L;
		lastTime = 0L;
		tickCount = 0;
		comboCount = 0;
		selectedLevel = -1;
		// stateDelays holds 28 entries, so any index from 28 up throws
		// ArrayIndexOutOfBoundsException.
		stateDelays = new byte[]{10, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1, 5, 4, 4, 2, 2, 2, 2, 2, 4, 4, 4, 2};
		soundOn = false;
		musicOn = false;
		vibrateOn = false;
		// sinTable has 256 entries, the same number as fullTurn, but this block leaves every entry
		// at zero.
		sinTable = new short[256];
		cameraX = 0;
		cameraY = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		cameraSpeed = 0;
		cameraLocked = false;
		shakeActive = false;
		shakeTicks = 0;
		fadeTimer = 0;
		fadeDuration = 60;
		fadeAlpha = 0;
		fadeImage = null;
		overlayImage = null;
		overlayMode = 0;
		overlayVisible = false;
		hintIndex = -1;
		hintVisible = false;
		hintTimer = -1;
		// The entries at indexes 0, 1, 3, 7 and 9 are single bits. Indexes 2, 4, 5, 6 and 8 each
		// combine two bits: 1028 is 1024|4, 4112 is 4096|16, 16416 is 16384|32, 8256 is 8192|64
		// and 2304 is 2048|256.
		keyMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
		touchXs = new int[4];
		touchYs = new int[4];
		dragDX = 0;
		dragDY = 0;
		eventType = 0;
		lastTouchX = 0;
		lastTouchY = 0;
		touchCount = 0;
		touchTime = 0;
		pointerX = 0;
		pointerY = 0;
		currentActor = null;
		currentEffect = null;
		fixedScale = 2048;
		effectX = 0;
		effectY = 0;
		effectWidth = 0;
		effectHeight = 0;
		effectFrame = 0;
		score = 0;
		coins = 0;
		rmsBuffer = null;
		rmsLoaded = false;
		shop = null;
		showShop = false;
		showSkills = false;
		showItems = false;
		showMission = false;
		showResult = false;
		showTutorial = false;
		showDialog = false;
		shopLoaded = false;
		skillsLoaded = false;
		itemListLoaded = false;
		missionLoaded = false;
		resultLoaded = false;
		tutorialDone = false;
		dialogDone = false;
		dialogIndex = -1;
		dialogLine = 0;
		dialogTimer = 0;
		dialogPage = 0;
		dialogCount = 0;
		speakerId = -1;
		speaker = null;
		cheatIndex = 0;
		// cheatCount is 15, the same as the lengths of cheats and cheatNames, so adding or
		// removing a cheat means updating all three together.
		cheatCount = 15;
		// 524288 is bit 19 (1 << 19); the other masks are single bits no higher than 512.
		cheatKeyMasks = new int[]{524288, 2, 4, 8, 128, 256, 512};
		cheats = new boolean[15];
		cheatNames = new String[]{"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
				"Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
				"Unlock Levels", "Unlimited coins", "Unlimited Energy"};
		showFps = false;
		querIndex = -1;
		textColors = null;
		textDone = false;
		dialogDuration = 5000;
		dialogElapsed = 0;
		dialogChoice = -1;
		dialogText = null;
		progress = 0;
		progressMax = 100;
		progressStep = 50;
		progressVisible = true;
		loadingStep = 0;
		firstLoad = true;
		loadStage = 0;
	}
	
	/**
	 * Stores i in nextState but leaves gameState and prevState unchanged, so whatever reads
	 * nextState makes the actual switch. Every call ends by setting init, and only i == 16
	 * triggers the extra Actor pass and the reset of Actor.loading.
	 */
	public static void setNextState(int i)
	{
		nextState = i;
		if (i == 16)
		{
			// The loop is bounded by Actor.total, not by the length of spriteIndex, so only the
			// first total slots are visited. Each of those slots must be non-null, or reading
			// mapRows throws NullPointerException.
			for (int idx = 0; idx < Actor.total; idx++)
			{
				if (Actor.spriteIndex[idx].mapRows == 17)
				{
					// tickCooldown is called only on entries whose mapRows equals 17; all other
					// entries are left as they are.
					Actor.spriteIndex[idx].tickCooldown();
				}
			}
			// Actor.loading is cleared only after the loop has finished, and only for state 16.
			Actor.loading = null;
		}
		// init is set on every call, even when i equals the current gameState or the nextState
		// already stored.
		init = true;
	}
}
