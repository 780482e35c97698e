/*
 * Holds the program's shared runtime state as static fields of a Canvas that also implements
 * Runnable: the screen state machine, menu id tables, camera and scroll values, key masks,
 * resource and record-store buffers, timing values and debug switches. A static initializer fills
 * these with starting values and constant tables, and derives the angle constants from a circle of
 * 256 units. Most fields are public or package-private, so they are read and written directly
 * rather than through accessors. The one method here, setGameState, records a requested state in
 * nextState and raises paused. On state 16 it also deactivates each active entity of kind 17 and
 * clears the current target.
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
 * Only frameStartTime is an instance field, and every other field here is static, so these values
 * are shared by the whole program rather than owned by one Canvas object.
 */
public final class Game extends Canvas implements Runnable {
	private static int previousState;
	public static int state;
	/**
	 * setGameState writes only this field and never state, so after a call the two can hold
	 * different values.
	 */
	public static int nextState;
	/**
	 * Raised by every setGameState call, whatever state is requested.
	 */
	private static boolean paused;
	private static boolean aborted;

	private static int animTick;
	private static int idleTicks;
	static boolean dirty;
	static boolean savePending;
	public static Sprite hud;
	public static Sprite hud2;
	public static Sprite hud3;
	private static String currentText;
	private static int leftHint;
	private static int rightHint;
	private static int mode;
	private static int pendingAction;
	private static int scriptIndex;
	private static int scriptEnd;
	private static boolean busy;
	private static boolean fadeOut;
	private static byte[] data;
	private static int[] mainMenuIds;
	private static int[] optionIds;
	private static int[] initTable;
	private static int[] pauseMenuIds;
	private static int[] startIds;
	private static int[] soundMenuIds;
	private static int[] optionsMenuIds;
	private static int[] menuIds;
	private static int[] savedSelections;
	public static int[] entries;
	public static int menuSelection;
	public static int scrollOffset;
	private static int entryCount;
	private static int visibleRows;
	static TextPanel renderer;
	private static byte[][] scripts;
	public static boolean soundEnabled;
	public static boolean fadingOut;
	public static boolean exitRequested;
	public static boolean musicEnabled;
	private static int keyMask;
	public static boolean bloodEnabled;
	private static byte[] tileData;
	private static int[] cooldowns;
	public static int levelKind;
	private static int frameCounter2;
	public static int cameraY2;
	private static byte[] levelData;
	static Player player;
	static int gameState;
	static byte[] mapData;
	static int lastTickX;
	static int lastTickY;
	static int loadStage;
	static int actionCounter;
	private static byte[] attackTable;
	private static byte[][] entryTable;
	private static byte[] musicIds;
	private static byte[] fontIndex;
	private static byte[] scriptIds;
	private static byte[] objectData;
	public static final byte[][] actorScripts;
	private static byte[][] backups;
	private static boolean cheatEnabled;
	private static boolean[] actorActive;
	private static Sprite menuLayer;
	private static Sprite currentScene;
	static int frameIndex2;
	private static Unit[] sprites2;
	private static Unit[] actorsB;
	static boolean needsRefresh;
	static boolean pauseRequested;
	private static long startTime;
	private static long pauseTime;
	private static long gameTime;
	private static long elapsedOffset;
	private static int combo;
	static int bonusTotal;
	private static short[][] animFrames;
	private static short[][] animDurations;
	public static Animation activeScreen;
	public static boolean screenPlaying;
	public static boolean keyMode;
	public static int queuedScreen;
	public static byte[][][] tileLayers;
	public static short[] animIds;
	static final byte[] opcodeSizes;
	private static boolean inputLocked;
	public static boolean resuming;
	public static boolean gridDone;
	private static short[] animData;
	public static int hintTime;
	public static int ammo;
	public static int health;
	public static int clockTicks;
	public static int frameCount;
	public static boolean hurryUp;
	public static boolean hasBonus;
	public static int cameraX3;
	private static boolean bossAlive;
	private static int fadeLevel;
	public static boolean fadeActive;
	private static int fadeFrom;
	private static int fadeTo;
	private static int fadeStep;
	private static int flashFrames;
	private static int alpha;
	public static int cameraX4;
	private static Image logoImage;
	private static Image barImage;
	public static int cameraY3;
	public static boolean hasCheckpoint;
	public static boolean fullscreenMode;
	public static int actorCount;
	public static int activeItem;
	public static final int[] bitTable;
	private static int heldKeys;
	private static int pressedKeys;
	private static int pendingKeys;
	static int keysDown;
	static int keysLatched;
	private static int prevKeys;
	private static int releaseMask;
	private static int lastKeys;
	private static int repeatCount;
	public static int[] viewBounds;
	public static int[] actorList;
	public static int cameraX;
	public static int cameraY;
	public static int baseX;
	private static int savedCameraX;
	private static int savedCameraY;
	public static int cameraModeIndex;
	private static int speedX;
	public static int speedY;
	public static int cameraTilt;
	public static int rowOffset;
	public static int checkpoint;
	public static int autoScrollX;
	public static Unit cursorSprite;
	public static Waypoint dialog;
	private static int maxStep;
	private static int boundMinX;
	private static int boundMinY;
	private static int boundMaxX;
	private static int boundMaxY;
	private static int shakeTime;
	public static int shakeX;
	public static int shakeY;
	public static int[] mapSize;
	private static byte[] backgroundData;
	private static int bonusTimer;
	private static boolean isLevelStarted;
	private static boolean disposed;
	public static boolean isLoading;
	private static int[] preloadIds;
	private static int[] lateIds;
	public static Unit[] sprites;
	public static int entityCount;
	public static int[] frameDelays;
	private static int[] activeIds;
	private static boolean inEditor;
	private static int[] keySequence;
	private static int sequenceIndex;
	private static boolean blinkEnabled;
	private static boolean keyLatched;
	private static int menuCursor;
	public static int highScore;
	public static boolean[] debugFlags;
	private static String[] labels;
	static boolean fastMode;
	private static int subState;
	private static int subTimer;
	private static short[] shortData;
	private static int subState2;
	private static int[] bitmasks;
	private static int initPhase;
	public static int flags;
	public static boolean frameSkip;
	private static boolean restartFlag;
	public static Level[] widgets;
	public static Level[] sceneActors;
	private static String creditsText;
	private static int cutsceneStep;
	private static short[] textWidths;
	private static boolean redrawNeeded;
	private static Image backBuffer2;
	private static int lastLightTime;
	private static int lightInterval;
	private static int idleTimer;
	private static int lastBgm;
	private static int savedTime;
	private static int[] textState;
	static String currentMessage;
	public static int bonusCount;
	public static int countdownMax;
	private static int countdownStart;
	private static boolean countdownDone;
	private static Image tileImage;
	private static int shakeFrames;
	private static int frameIndex;
	static boolean lockWalk;
	static int cacheIndex;

	// ── Rendering state ──
	public static Graphics graphics = null;
	private static Graphics screenGraphics = null;
	public static Graphics backBuffer = null;
	static boolean isPaused;
	static int resultCount;
	private static long pausedAt;
	private static boolean forceRedraw;
	/**
	 * Default canvas size of 320 by 240, kept in non-final fields so it can be reassigned.
	 */
	static int screenWidth = 320;
	static int screenHeight = 240;
	private static Display display;
	private static boolean firstRun;
	private static MIDlet midlet;
	private static int frameMillis = 62;
	private long frameStartTime;
	private static int sleepYield = -1;
	static int frameDelta;
	private static long lastFrameTime;
	private static int totalMillis;
	static int frameTime;

	private static Game instance;
	private static byte[] resourceData;
	private static byte[] packData;
	private static int resourceOffset;
	private static Hashtable imageTable;
	private static Hashtable resourceTable;
	private static int lineSpacing = 25;
	/**
	 * Final but assigned in the static block rather than here; its value, 256, matches fullCircle,
	 * but the two are set separately.
	 */
	static final int tableSize;
	private static Random random;
	static int resultX;
	static int resultY;
	static int tempZ;
	private static int[] tableX;
	private static int[] tableY;
	private static int[] tableZ;
	// angles are measured in steps of a full circle of fullCircle units
	private static int fullCircle;
	/**
	 * Assigned from fullCircle in the static block, so these hold fractions of a 256-unit circle
	 * rather than degrees.
	 */
	static final int angle90;
	static final int angle180;
	private static int angle270;
	static final int angle360;
	static int[][] clipPoints;
	private static InputStream inputStream;
	private static String resourceName;
	private static int readPosition;
	private static int readLength;
	private static int[] resourceOffsets;
	private static InputStream packStream;
	private static int packIndex;
	private static byte[] packBuffer;
	private static int packPosition;
	private static int packLength;
	static int bytesRead;
	private static byte[][] cachedFiles;
	private static int cachedCount;
	private static String encoding;
	private static int[] fileSizes;
	private static byte[][] fileData;
	private static int[] fileIds;
	private static int[][] fileTable;
	private static RecordStore recordStore;
	static final boolean storageEnabled;
	static int storeIndex;
	static int[][] storeTable;
	static boolean storeOpen;
	static int recordId;
	static int recordSize;
	static int recordCount;
	static int recordOffset;
	static int recordVersion;
	static int recordFlags;
	private static int recordCursor;

	static {
		// tableSize and fullCircle are both 256 but are separate assignments, so changing one does
		// not change the other, and the angle constants follow fullCircle only.
		tableSize = 256;
		fullCircle = 256;
		// fullCircle must be set on the line above first; as a static field it would otherwise
		// still read 0, and every angle would come out 0. Multiplying before dividing keeps
		// integer precision, since 90 / 360 alone would be 0. With 256 units: 90*256/360 = 64,
		// 180*256/360 = 128, 270*256/360 = 192 and 360*256/360 = 256, all exact.
		angle90 = 90 * fullCircle / 360;
		angle180 = 180 * fullCircle / 360;
		angle270 = 270 * fullCircle / 360;
		angle360 = 360 * fullCircle / 360;
		// Two points of two coordinates each, allocated once here and zero-filled by Java.
		clipPoints = new int[2][2];
		cachedCount = 0;
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		encoding = "UTF-8";
		// Fixed at true, and being final it cannot be switched off at run time.
		storageEnabled = true;
		storeIndex = 0;
		storeTable = null;
		recordCursor = 0;
		savePending = true;
		leftHint = -1;
		rightHint = -1;
		mainMenuIds = new int[]{101, 41, 48, 46, 42, 45};
		optionIds = new int[]{81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91};
		initTable = new int[]{40, 102};
		pauseMenuIds = new int[]{66, 61, 47, 72, 62, 39, 128};
		// Same three ids, in the same order, as the fourth to sixth entries of pauseMenuIds;
		// editing one list does not update the other.
		startIds = new int[]{72, 62, 39};
		soundMenuIds = new int[]{6, 7};
		optionsMenuIds = new int[]{11, 107, 24, 53, 50};
		menuIds = new int[]{25, 26, 27};
		(new int[1])[0] = 0;
		// Nine and twenty slots, zero-filled on allocation.
		savedSelections = new int[9];
		entries = new int[20];
		scripts = null;
		// -1 sets all 32 bits in two's complement.
		keyMask = -1;
		bloodEnabled = true;
		tileData = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 2, 1, 1, 1, 3, 1, 1, 1, 2, 1, 1, 1, 3, 1, 1, 1, 5, 1, 1, 1, 5, 1, 1, 1, 4, 1, 1, 1, 2, 1, 1,
				1, 2, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 3, 1, 1, 1, 3, 1, 1, 1, 4, 1,
				1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1};
		frameCounter2 = 0;
		// levelData, musicIds, fontIndex, scriptIds, objectData and actorScripts each have 11
		// entries, so an index valid for one is valid for all of them; a row added to one table
		// but not the others puts them out of step.
		levelData = new byte[]{0, 0, 0, 4, 2, 1, 1, 0, 1, 2, 0};
		player = null;
		gameState = 0;
		mapData = null;
		lastTickX = 0;
		lastTickY = 0;
		loadStage = 0;
		actionCounter = 0;
		// attackTable has 12 entries, and entryTable below has 12 rows of 8 bytes, one more than
		// the eleven-entry tables. The entryTable rows differ only at index 5, which is 0 in rows
		// 5, 6, 10 and 11 and 1 elsewhere.
		attackTable = new byte[]{0, 0, 3, 4, 1, 0, 0, 3, 0, 1, 0, 0};
		entryTable = new byte[][]{{3, 6, -1, -1, 0, 1, -1, -1}, {3, 6, -1, -1, 0, 1, -1, -1}, {3, 6, -1, -1, 0, 1, -1, -1},
				{3, 6, -1, -1, 0, 1, -1, -1}, {3, 6, -1, -1, 0, 1, -1, -1}, {3, 6, -1, -1, 0, 0, -1, -1},
				{3, 6, -1, -1, 0, 0, -1, -1}, {3, 6, -1, -1, 0, 1, -1, -1}, {3, 6, -1, -1, 0, 1, -1, -1},
				{3, 6, -1, -1, 0, 1, -1, -1}, {3, 6, -1, -1, 0, 0, -1, -1}, {3, 6, -1, -1, 0, 0, -1, -1}};
		// Holds -1 at indices 4 and 9, the same positions where actorScripts has empty rows.
		musicIds = new byte[]{0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4};
		fontIndex = new byte[]{1, 2, 8, 10, 3, 5, 6, 9, 11, 4, 7};
		scriptIds = new byte[]{0, 1, 7, 9, 2, 4, 5, 8, 10, 3, 6};
		objectData = new byte[]{1, 1, 10, 11, 3, 5, 5, 10, 12, 4, 6};
		// The two new byte[0] rows at indices 4 and 9 have length 0, so reading any fixed offset
		// in them throws ArrayIndexOutOfBoundsException, while every other row has 12 bytes. Final
		// fixes only the outer array reference, and the rows stay writable.
		actorScripts = new byte[][]{{0, 0, 0, 0, 1, 1, 3, 10, -1, 1, -1, 20}, {0, 0, 6, 0, 1, 1, 9, 10, -1, 1, -1, 20},
				{0, 0, 30, 0, 1, 1, 51, 10, -1, 1, -1, 20}, {0, 0, 39, 0, 1, 1, 42, 10, -1, 1, -1, 20}, new byte[0],
				{0, 2, 12, 0, 1, 3, 15, 10, -1, 2, -1, 20}, {0, 2, 18, 0, 1, 3, 21, 10, -1, 2, -1, 20},
				{0, 2, 33, 0, 1, 3, 36, 10, -1, 2, -1, 20}, {0, 2, 45, 0, 1, 3, 48, 10, -1, 2, -1, 20}, new byte[0],
				{0, 4, 27, 0, -1, 5, -1, 10, 2, 5, 24, 20}};
		// 18 rows of 3 bytes. The third byte equals the row index, 0 to 17, except in rows 3 and
		// 4, which repeat 2. The second byte restarts from 0 whenever the first byte changes.
		backups = new byte[][]{{4, 0, 0}, {4, 1, 1}, {4, 2, 2}, {4, 3, 2}, {4, 4, 2}, {4, 5, 5}, {4, 6, 6}, {4, 7, 7},
				{9, 0, 8}, {9, 1, 9}, {9, 2, 10}, {9, 3, 11}, {9, 4, 12}, {9, 5, 13}, {29, 0, 14}, {29, 1, 15},
				{31, 0, 16}, {31, 1, 17}};
		cheatEnabled = false;
		actorActive = null;
		frameIndex2 = 0;
		needsRefresh = false;
		pauseRequested = false;
		startTime = 0L;
		pauseTime = 0L;
		gameTime = 0L;
		elapsedOffset = 0L;
		combo = 0;
		bonusTotal = 0;
		// -1 means no screen is queued.
		queuedScreen = -1;
		// Final table of 28 byte values; as with any final array, only the reference is fixed, not
		// the entries.
		opcodeSizes = new byte[]{10, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1, 5, 4, 4, 2, 2, 2, 2, 2, 4, 4, 4, 2};
		inputLocked = false;
		resuming = false;
		gridDone = false;
		animData = new short[256];
		hintTime = 0;
		ammo = 0;
		health = 0;
		clockTicks = 0;
		frameCount = 0;
		hurryUp = false;
		bossAlive = false;
		fadeLevel = 0;
		flashFrames = 0;
		alpha = 60;
		cameraX4 = 0;
		logoImage = null;
		barImage = null;
		cameraY3 = 0;
		hasCheckpoint = false;
		fullscreenMode = false;
		actorCount = -1;
		int[] packedValues = {286331141, 572662289, 858993442, 1145324595};
		activeItem = -1;
		bitTable = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
		viewBounds = new int[4];
		actorList = new int[4];
		cameraX = 0;
		cameraY = 0;
		baseX = 0;
		savedCameraX = 0;
		savedCameraY = 0;
		cameraModeIndex = 0;
		speedX = 0;
		speedY = 0;
		cameraTilt = 0;
		cursorSprite = null;
		dialog = null;
		maxStep = 2048;
		boundMinX = 0;
		boundMinY = 0;
		boundMaxX = 0;
		boundMaxY = 0;
		shakeTime = 0;
		shakeX = 0;
		shakeY = 0;
		backgroundData = null;
		bonusTimer = 0;
		isLevelStarted = false;
		disposed = false;
		isLoading = false;
		preloadIds = new int[0];
		lateIds = new int[0];
		// Capacity is fixed at 100 by this allocation, and entityCount starts at 0.
		sprites = new Unit[100];
		entityCount = 0;
		// frameDelays and activeIds are both sized 68, so one index covers both arrays.
		frameDelays = new int[68];
		activeIds = new int[68];
		inEditor = false;
		keySequence = new int[]{524288, 2, 4, 8, 128, 256, 512};
		// debugFlags has 15 slots and labels on the next line has 15 strings, so flag i and label
		// i line up. Adding a label without enlarging this array would leave that label without a
		// flag.
		debugFlags = new boolean[15];
		labels = new String[]{"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
				"Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
				"Unlock Levels", "Unlimited coins", "Unlimited Energy"};
		subState2 = -1;
		bitmasks = null;
		restartFlag = false;
		lightInterval = 5000;
		idleTimer = 0;
		lastBgm = -1;
		currentMessage = null;
		bonusCount = 0;
		// The countdown starts at 50 of a maximum of 100 and is already marked done before any
		// countdown runs.
		countdownMax = 100;
		countdownStart = 50;
		countdownDone = true;
		frameIndex = 0;
		lockWalk = true;
		cacheIndex = 0;
	}

	/**
	 * Stores the given state in nextState and always sets paused. State 16 also deactivates
	 * entities, as below.
	 */
	public static void setGameState( int newState ) {
		nextState = newState;
		if(nextState == 16) {
			// Scans only the first Unit.activeCount2 slots of Unit.allEntities. Each of those
			// slots must hold an object, or reading kind throws NullPointerException, and entities
			// stored beyond that count are never checked.
			for(int i = 0; i < Unit.activeCount2; i++)
				if(Unit.allEntities[i].kind == 17)
					Unit.allEntities[i].deactivate();
			// Cleared whenever the state is 16, even if no entity of kind 17 was found.
			Unit.currentTarget = null;
		}
		// Runs for every state, not only 16.
		Game.paused = true;
	}

}
