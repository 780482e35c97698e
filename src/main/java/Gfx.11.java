import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Gfx extends Canvas implements Runnable {
    public static int frameCounter;
    public static int currentState;
    public static int gameState;
    private static boolean fadeActive;
    private static boolean blinkActive;
    private static int cameraX;
    private static int cameraY;
    private static int countdownTicks;
    static boolean settingEnabled;
    public static SoundManager soundManager;
    private static int lastX;
    private static int lastY;
    private static boolean resetPending;
    public static final byte[] fixedData;
    public static int selectedIndex2;
    private static byte[][] frames;
    public static boolean inputLocked;
    private static int currentLevel;
    static GameWorld gameWorld;
    static int currentStage;
    private static byte[] actionTable;
    private static byte[] actionDelays;
    public static final byte[][] levelLayouts;
    private static boolean[] actionFlags;
    private static int[] cursorTable;
    private static long startTime;
    private static long pauseTime;
    public static MessageBox messageBox;
    public static byte[][][] levelMaps;
    static final byte[] lookupBytes;
    public static int blinkTimer;
    public static int selectedOffset;
    private static int[] rowOffsets;
    private static int[] colOffsets;
    private static int playerHp;
    private static int playerMaxHp;
    private static int playerLevel;
    static int boostTicks;
    static int bonusCounter;
    private static int releasedKeys;
    private static int soundVolume;
    private static int difficulty;
    private static int stageNumber;
    public static int cameraLeft;
    public static int cameraPosY;
    public static int[] colorTable;
    private static int exitCode;
    private static TouchInput dialog;
    private static int[] levelScores;
    private static int comboTimer;
    private static boolean blinkOn;
    private static boolean alertActive;
    private static int menuCursor;
    public static int timeBonus;
    public static boolean[] cheatEnabled;
    private static String[] labels;
    private static boolean busy;
    private static boolean isMenuLoaded;
    public static TextFont[] sprites;
    public static boolean inputTouched;
    private static int rowIndex;
    private static int colIndex;
    private static long lastInputTime;
    private static int bannerY;
    private static int bannerTimeout;
    private static int comboIndex;
    private static int bgmPending;
    private static int nextTickTime;
    private boolean isInitialized;
    private static int[] rangeTable;
    static String debugText;
    public static int minScore;
    public static int flashCount;
    private static int jumpHeight;
    private static boolean fadingOut;
    private static Image fillImage;
    private static int flashTimer;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics2 = null;
    public static Graphics backGraphics = null;
    static boolean hasMusic;
    static int beatTimer;
    private static long lastTimestamp;
    private static long frameStart;
    static boolean forceRedraw;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static Display display;
    private static boolean hasStarted;
    private static MIDlet midlet;
    private static int buildVersion = 66;
    private long elapsedTime2;
    static int cursorPos;
    private static long lastDrawTime;
    private static int frameStep;
    static int animTick;
    private static Gfx instance;
    private static byte[] bytePayload;
    private static byte[] loadData;
    private static int recordIndex;
    private static Hashtable stringTable;
    private static Hashtable resourceTable;
    private static int maxRecords = 25;
    private static Random random;
    static int frameIndex;
    static final int baseValue;
    static final int stepValue;
    static final int rangeValue;
    private static byte[][] patternRows;
    private static boolean isMusicLoaded;
    private static boolean bufferReady;
    static int[][] demoInputs;
    static int offsetX;
    static int offsetY;
    static Image backBuffer;
    static Graphics backBuffer2;
    static int cutsceneState;
    private static int mode;

    Gfx(Object obj, Object display) {
        super();
        boolean z = true;
        instance = this;
        this.beatTimer = -1;
        this.hasStarted = z;
        this.midlet = (MIDlet) obj;
        this.display = (Display) display;
        enableFullScreen();
        this.resourceTable = new Hashtable();
        Hashtable hashtable = new Hashtable();
        this.stringTable = hashtable;
        // key code to game key index
        hashtable.put(new Integer(48), new Integer(6));
        this.stringTable.put(new Integer(49), new Integer(7));
        this.stringTable.put(new Integer(50), new Integer(1));
        this.stringTable.put(new Integer(51), new Integer(9));
        this.stringTable.put(new Integer(52), new Integer(3));
        this.stringTable.put(new Integer(53), new Integer(5));
        this.stringTable.put(new Integer(54), new Integer(4));
        this.stringTable.put(new Integer(55), new Integer(13));
        this.stringTable.put(new Integer(56), new Integer(2));
        this.stringTable.put(new Integer(57), new Integer(15));
        this.stringTable.put(new Integer(35), new Integer(17));
        this.stringTable.put(new Integer(42), new Integer(16));
        this.stringTable.put(new Integer(-7), new Integer(18));
        this.stringTable.put(new Integer(-6), new Integer(19));
        this.stringTable.put(new Integer(-8), new Integer(24));
        this.resourceTable.put(new Integer(-5), new Integer(5));
        this.resourceTable.put(new Integer(-1), new Integer(1));
        this.resourceTable.put(new Integer(-2), new Integer(2));
        this.resourceTable.put(new Integer(-3), new Integer(3));
        this.resourceTable.put(new Integer(-4), new Integer(4));
        long currentTimeMillis = System.currentTimeMillis();
        this.lastDrawTime = currentTimeMillis;
        this.elapsedTime2 = currentTimeMillis;
        this.isInitialized = false;
        this.currentState = 0;
        this.frameCounter = -1;
        this.gameState = -1;
        this.fadeActive = false;
        this.blinkActive = z;
        this.cameraX = 0;
        this.cameraY = 0;
        this.dialog = TouchInput.create(this);
    }

    private void suspendGame() {
        if (!hasMusic) {
            this.hasMusic = true;
            SoundManager.pauseAll();
        }
        clearKeys();
        if (this.currentState == 5) {
            clearState(0, true);
        }
        this.selectedIndex2 = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        dispatchState(5);
        if (this.currentState == 10) {
            this.busy = true;
            clearState(0, true);
            this.isInitialized = true;
            Gfx.setGameState(7);
        }
    }

    private void resumeGame() {
        if (hasMusic) {
            this.lastTimestamp = this.lastDrawTime = this.elapsedTime2 = System.currentTimeMillis();
            hasMusic = false;
            enableFullScreen();
            forceRedraw = true;
            if (!this.hasStarted) {
                repaint();
            }
            clearKeyStates();
        }
        clearKeys();
        this.selectedIndex2 = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        if (!hasMusic) {
            return;
        }
        dispatchState(4);
        if (this.currentState == 3) {
            this.isMenuLoaded = true;
        }
    }

    public final void hideNotify() {
        this.selectedIndex2 = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        clearKeys();
        if (hasMusic) {
            return;
        }
        this.bgmPending = this.currentLevel;
        if (isSoundOn()) {
            this.bgmPending = SoundManager.currentTrack();
            this.nextTickTime = -1;
        }
        suspendGame();
        dispatchState(5);
        if (this.currentState == 10) {
            this.busy = true;
            Gfx.setGameState(7);
        }
        clearKeys();
    }

    public final void showNotify() {
        this.selectedIndex2 = -1;
        if (TouchInput.active != null) {
            TouchInput.active.touchState = -1;
        }
        clearKeys();
        if (!hasMusic) {
            return;
        }
        inputTouched = true;
        if (this.nextTickTime != -1) {
            this.nextTickTime = animTick + 4;
        }
        resumeGame();
        dispatchState(4);
        if (this.currentState == 3) {
            this.isMenuLoaded = true;
        }
    }

    public static void showTimedMessage(int textId, int duration) {
        String text = Gfx.getString2(textId);
        char type = '\u0004';
        boolean isTemp = true;
        Gfx.setMessageText(text, type, duration, isTemp);
        if (duration <= 0 || duration > 10000) {
            if (messageBox != null) {
                messageBox.open();
            }
        }
    }

    public static void showStageCounter(int n) {
        if (Gfx.currentStage == 7) {
            if (n > 8) {
                return;
            }
        }
        if (rangeTable != null) {
            if (rangeTable.length < 14) {
                rangeTable = null;
            }
        }
        if (rangeTable == null) {
            rangeTable = new int[14];
        }
        int temp0 = 11264;
        rangeTable[0] = temp0;
        int temp1 = 0;
        rangeTable[12] = temp1;
        int temp3 = 0;
        rangeTable[13] = temp3;
        int id = 22;
        Gfx.playSound(id);
        StringBuffer sb = new StringBuffer();
        sb.append(Gfx.getString2(11264));
        sb.append(" ");
        sb.append(n);
        sb.append('/');
        sb.append(Gfx.currentStage == 7 ? 8 : 5);
        String temp8 = sb.toString();
        char type = '\u0004';
        int duration = 40;
        boolean isTemp = true;
        Gfx.setMessageText(temp8, type, duration, isTemp);
    }

    private static void setMessageText(String textToDisplay, int animationType, int duration, boolean isTemporary) {
        if (textToDisplay == null) {
            clearMessageText();
            return;
        }

        Gfx.initializeMessageRange();

        rangeTable[1] = textToDisplay.length();
        rangeTable[2] = 0;
        rangeTable[4] = 100;
        rangeTable[5] = 1;

        // out-of-range durations make the message stay fully shown
        if (duration <= 0 || duration > 10000) {
            rangeTable[9] = 1;
            rangeTable[3] = 10000;
            rangeTable[2] = rangeTable[1];
            animationType = 5;
        } else {
            rangeTable[3] = duration;
        }

        debugText = textToDisplay;

        switch (animationType) {
            case 5:
                rangeTable[6] = 400;
                rangeTable[7] = 270;
                rangeTable[8] = 33;
                break;
            default:
                rangeTable[6] = 400;
                rangeTable[7] = 180;
                rangeTable[8] = 3;
                break;
        }
    }

    private static void initializeMessageRange() {
        if (rangeTable != null) {
            if (rangeTable.length < 14) {
                rangeTable = null;
            }
        }

        if (rangeTable == null) {
            rangeTable = new int[14];
        }
    }

    private static void clearMessageText() {
        debugText = null;

        // show the next queued message, if any
        if (isTypeThreeCurrent()) {
            if (rangeTable[0] != 0 && rangeTable[12] != 0 && rangeTable[13] != 0) {
                rangeTable[0] = 0;
                setMessageText(getString2(rangeTable[12]), 4, 40, true);
                rangeTable[12] = 0;
            } else if (rangeTable[0] != 0 && rangeTable[12] != 0 && rangeTable[13] == 0) {
                rangeTable[0] = 0;
                setMessageText(getString2(rangeTable[12]), 4, 40, true);
                rangeTable[12] = 0;
            } else if (rangeTable[0] == 0 && rangeTable[12] == 0 && rangeTable[13] != 0) {
                setMessageText(getString2(rangeTable[13]), 4, 40, true);
                rangeTable[13] = 0;
            } else if (rangeTable[0] == 0 && rangeTable[12] == 0 && rangeTable[13] == 0) {
                blinkTimer = 5000;
                Hud.messagePending = false;
            }
        }

        sprites[1].setFade(0, 255);

        if (rangeTable == null) {
            return;
        }

        rangeTable[4] = 100;
        rangeTable[3] = 0;
        rangeTable[9] = 0;

        if (messageBox != null) {
            messageBox.close();
        }
    }

    public static int updateScrollBar() {
        if (fadingOut) {
            jumpHeight = 50;
            flashCount = 100;
            minScore = jumpHeight;
            fadingOut = false;
        }
        --minScore;
        int istouch = 16416;
        if (Gfx.isKeyTapped(istouch)) {
            int temp3 = 15;
            minScore += temp3;
        }
        if (minScore >= flashCount) {
            minScore = flashCount;
            fadingOut = true;
            return 1;
        }
        if (minScore <= 0) {
            int temp = 0;
            minScore = temp;
            boolean temp3 = true;
            fadingOut = temp3;
            return temp;
        }
        int temp = 2;
        return temp;
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int max, int value) {
        int temp0 = x - 29;
        int width = value * 58 / max;
        int clipX = temp0;
        int clipY = 0;
        int clipWidth = width;
        int clipHeight = 480;

        setClipMirrored(graphics, clipX, clipY, clipWidth, clipHeight, true);

        TextFont proBarImg = sprites[43];
        int temp9 = 147;
        int temp10 = 0;
        int temp11 = x;
        int temp12 = y;
        int temp13 = 0;
        int temp14 = 0;
        int temp15 = 0;
        proBarImg.drawFrame(graphics, temp9, temp10, temp11, temp12, temp13, temp14, temp15);

        int temp2 = 0;
        int temp8 = 0;
        int temp16 = 800;
        int temp17 = 480;
        setClipMirrored(graphics, temp2, temp8, temp16, temp17, true);
    }

    public static void startFade() {
        int count = 2;
        Gfx.flashTimer = count;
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
            boolean processAlpha = true;
            int height = 480;
            int temp0 = 400;
            fillImage = Image.createRGBImage(pixels, temp0, height, processAlpha);
        }
        int i = 0;

        while (i < 2) {
            int j = 0;

            while (j < 4) {
                int temp0 = 20;
                boolean processAlpha = true;
                Image temp1 = fillImage;
                int temp2 = j * 480;
                int temp3 = i * 400;
                Graphics g = screenGraphics;
                drawImage2(g, temp1, temp3, temp2, temp0, processAlpha);
                ++j;
            }
            ++i;
        }
        fillImage = null;
    }

    public static void clearFade() {
        Image temp = null;
        fillImage = temp;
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

    protected final void startApp() {
        int i = this.beatTimer;
        if (i < 0) {
            this.screenWidth = 800;
            this.screenHeight = 480;
            this.bytePayload = new byte[maxRecords];
            this.loadData = new byte[maxRecords];
            this.mode = 0;
            long currentTimeMillis = System.currentTimeMillis();
            Random random = this.random;
            if (random == null) {
                this.random = new Random(currentTimeMillis);
            } else {
                random.setSeed(currentTimeMillis);
            }
            this.beatTimer = 0;
            Display display = this.display;
            if (display != null) {
                display.callSerially(this);
            }
        }
    }

    public final void sizeChanged(int i, int width) {
    }

    private void enableFullScreen() {
        boolean mode = true;
        setFullScreenMode(mode);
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
            if (beatTimer >= 0) {
                if (!hasMusic) {
                    repaint();
                    if (dialog != null) {
                        dialog.update();
                    }
                    comboIndex++;
                    if (playerHp != 0) {
                        difficulty = playerHp;
                        stageNumber = 0;
                    }
                    stageNumber++;
                    if (boostTicks != playerLevel) {
                        bonusCounter = -1;
                    }
                    if (boostTicks != 0) {
                        bonusCounter++;
                    }
                    // latch this frame's key bits
                    boostTicks = playerLevel;
                    playerHp = playerMaxHp & ~soundVolume;
                    releasedKeys = soundVolume;
                    playerLevel &= ~soundVolume;
                    playerMaxHp = 0;
                    soundVolume = 0;
                    if (dialog != null && dialog.touchState == 1 && (boostTicks & 0x1ffff) != 0) {
                        playerLevel = 0;
                        boostTicks = 0;
                    }
                    if (alertActive) {
                        if (isKeyPressed(1028)) {
                            if (--menuCursor < 0) {
                                menuCursor = labels.length - 1;
                            }
                        } else if (isKeyPressed(2304)) {
                            if (++menuCursor >= labels.length) {
                                menuCursor = 0;
                            }
                        } else if (isKeyPressed(16416)) {
                            cheatEnabled[menuCursor] = !cheatEnabled[menuCursor];
                            blinkOn = false;
                            for (int i = 0; i < labels.length; i++) {
                                blinkOn |= cheatEnabled[i];
                            }
                        } else if (hasAnyKey()) {
                            alertActive = false;
                            inputTouched = true;
                            clearKeys();
                        }
                    } else if (blinkOn && isKeyPressed(262144)) {
                        clearKeys();
                        alertActive = true;
                    } else if (isKeyPressed(levelScores[comboTimer])) {
                        // key sequence that opens the debug menu
                        if (++comboTimer == levelScores.length) {
                            comboTimer = 0;
                            clearKeys();
                            alertActive = true;
                        }
                    } else if (hasAnyKey()) {
                        comboTimer = 0;
                    }
                    if (!alertActive) {
                        if (exitCode > 0) {
                            exitCode--;
                        } else {
                            if (countdownTicks >= 0 && currentState != 10 && currentState != 4 && currentState != 3
                                    && --countdownTicks < 0) {
                                inputTouched = true;
                            }
                            updateMode();
                            if (fadeActive) {
                                dispatchState(3);
                                fadeActive = false;
                                blinkActive = true;
                                frameCounter = currentState;
                                currentState = gameState;
                                gameState = -1;
                            }
                            if (blinkActive) {
                                blinkActive = false;
                                cameraX = 0;
                                cameraY = 0;
                                dispatchState(0);
                            }
                            if (dialog != null) {
                                dialog.update();
                            }
                            dispatchState(1);
                            cameraX++;
                            cameraY += cursorPos;
                        }
                    }
                    long l = System.currentTimeMillis();
                    elapsedTime2 = Math.min(elapsedTime2, l);
                    Thread.sleep(Math.max(1L, buildVersion - (l - elapsedTime2)));
                    elapsedTime2 = System.currentTimeMillis();
                } else {
                    elapsedTime2 = Math.min(elapsedTime2, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            beatTimer = -1;
        }
        bytePayload = null;
        loadData = null;
        patternRows = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        backGraphics = graphics;
        long l = System.currentTimeMillis() - frameStart;
        frameStart = System.currentTimeMillis();
        if (l > 3000 && frameStart != 0L) {
            suspendGame();
            resumeGame();
        }
        if (!hasMusic && !hasStarted) {
            hasStarted = true;
            // age the key counters; keys from index 18 on are cleared on the next frame
            for (int i = 0; i < maxRecords; i++) {
                bytePayload[i] = loadData[i];
                if (loadData[i] != 0) {
                    if (loadData[i] < 0) {
                        loadData[i] = 0;
                    } else if (loadData[i] < 126) {
                        loadData[i]++;
                        if (i >= 18) {
                            loadData[i] = (byte) -loadData[i];
                        }
                    }
                }
            }
            if (recordIndex > 0) {
                if (recordIndex != Integer.MAX_VALUE) {
                    recordIndex -= cursorPos;
                }
                clearKeyStates();
            }
            switch (mode) {
                case 1:
                    mode = 4;
                    break;
                case 2:
                    mode = 0;
                    break;
                default:
                    break;
            }
            updateMode();
            // frame delta, clamped to 0..1000 ms
            if ((cursorPos = (int) ((lastTimestamp = System.currentTimeMillis()) - lastDrawTime)) < 0) {
                cursorPos = 0;
            }
            if (cursorPos > 1000) {
                cursorPos = 1000;
            }
            lastDrawTime = lastTimestamp;
            frameStep += cursorPos;
            animTick++;
            try {
                if (isMusicLoaded && hasAnyFlag()) {
                    screenGraphics = backGraphics2 = backBuffer2;
                } else {
                    backGraphics2 = graphics;
                    screenGraphics = graphics;
                }
                int index = maxRecords;
                int pressedKey;
                while (true) {
                    if (--index < 0) {
                        pressedKey = -1;
                        break;
                    }
                    if (bytePayload[index] == 1) {
                        pressedKey = index;
                        break;
                    }
                }
                if (pressedKey != -1) {
                    bannerY = frameStep;
                }
                if (frameStep - bannerY > bannerTimeout) {
                    bannerY = 0;
                }
                if (alertActive) {
                    drawDebugMenu();
                } else {
                    if (currentState != 10 && (inputTouched || forceRedraw)) {
                        if (forceRedraw) {
                            pointerReleased(-1000, -1000);
                            countdownTicks = 0;
                        }
                        screenGraphics.setColor(0);
                        fillRectMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                    }
                    dispatchState(2);
                    if (sprites != null && sprites[1] != null) {
                        sprites[1].setColorIndex(0);
                        if (lastX != -1) {
                            if (lastX == -2) {
                                int x = 0 + (dialog.isPressed(12) ? 5 : 0);
                                int y = 480 - (dialog.isPressed(12) ? 5 : 0);
                                sprites[7].drawFrame(screenGraphics, 3, 0, x, y, 0, 0, 0);
                            } else {
                                sprites[1].drawString(screenGraphics, getString2(lastX), 3, screenHeight - 3, 36);
                            }
                        }
                        if (lastY != -1) {
                            int frame;
                            if (lastY == -3) {
                                frame = 4;
                            } else {
                                frame = 5;
                            }
                            int x = 800 - (dialog.isPressed(13) ? 5 : 0);
                            int y = 480 - (dialog.isPressed(13) ? 5 : 0);
                            sprites[7].drawFrame(screenGraphics, frame, 0, x, y, 0, 0, 0);
                        }
                    }
                    if (cheatEnabled[1]) {
                        int free = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                        int total = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                        if (sprites != null && sprites[1] != null && sprites[1].image != null) {
                            setClipMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                            screenGraphics.setColor(-16777216);
                            fillRectMirrored(screenGraphics, 0, 0, screenWidth, 20, true);
                            screenGraphics.setColor(-1);
                            drawText(new StringBuffer().append("HEAP = ").append(total - free).append("K / ")
                                    .append(total).append("K").append("    usetime :").append(formatTime())
                                    .toString(), 5, 5, 20);
                        }
                    }
                    if (cheatEnabled[4]) {
                        screenGraphics.setColor(0);
                        fillRectMirrored(screenGraphics, 0, 0, 70, 14, true);
                        screenGraphics.setColor(-1);
                        drawText(new StringBuffer().append("CAM::").append(Integer.toString(timeBonus)).toString(),
                                478, 2, 20);
                    }
                    if (cheatEnabled[0]) {
                        rowIndex++;
                        long now;
                        if ((now = System.currentTimeMillis()) - lastInputTime > 1000L) {
                            colIndex = 1000 * rowIndex / (int) (now - lastInputTime);
                            rowIndex = 0;
                            lastInputTime = now;
                        }
                        if (sprites != null && sprites[1] != null && sprites[1].image != null) {
                            int y = cheatEnabled[1] ? 20 : 0;
                            setClipMirrored(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                            screenGraphics.setColor(-16777216);
                            fillRectMirrored(screenGraphics, 0, y, screenWidth / 3, 20, true);
                            screenGraphics.setColor(-1);
                            drawText(new StringBuffer().append("FPS = ").append(colIndex).toString(), 5, y + 5, 20);
                        }
                    }
                    SoundManager.tick();
                    if (blinkOn) {
                        drawDebugMenu();
                    }
                }
                if (isMusicLoaded && bufferReady) {
                    int skipCopy = 0;
                    if (demoInputs[1][4] != 0) {
                        skipCopy = 1;
                    }
                    demoInputs[1][4] = 0;
                    if (hasAnyFlag()) {
                        if (skipCopy == 0) {
                            backGraphics2 = graphics;
                            screenGraphics = graphics;
                            drawImage2(graphics, backBuffer, 0, 0, 20, false);
                        }
                        cutsceneState = 0;
                    }
                }
            } catch (Exception e) {
                beatTimer = -1;
            }
            hasStarted = false;
            backGraphics = null;
        }
        forceRedraw = false;
    }

    public static void clearKeyStates() {
        if (bytePayload == null || loadData == null) {
        } else {
            int i = 0;
            while (i < maxRecords) {
                bytePayload[i] = 0;
                loadData[i] = 0;
                ++i;
            }
        }
    }

    static final int roundShift8(int value) {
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

}
