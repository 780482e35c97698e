/*
 * Runs a full-screen game canvas whose own thread ticks game logic, paces frames and ends the
 * MIDlet when the loop stops. Each tick of run() turns the key input gathered since the last tick
 * into pressed, held and released masks, handles a hidden debug menu, and drives the state machine
 * through handleState: 3 before gameState takes nextState, 0 once for the new state, 1 every tick.
 * paint() ages the per-key counters, measures frameDelta, calls handleState(2) and draws soft-key
 * icons and debug overlays. hideNotify and showNotify call handleState(5) and (4) and pause or
 * resume the loop through the hidden flag and wait/notify on instance. Timed messages with two
 * queued follow-ups, a gauge, a scroll bar, transition fills and fixed-point helpers are also
 * here.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Set by run() to the state that was left when a switch takes effect.
     */
    public static int mode;
    public static int gameState;
    /**
     * Target of a pending switch; run() applies it once initialized is set, then resets it to -1.
     */
    public static int nextState;
    private static boolean initialized;
    private static boolean dirty;
    /**
     * Ticks spent in the current state; run() zeroes it on entry and adds one after each
     * handleState(1).
     */
    private static int menuIndex;
    /**
     * Milliseconds spent in the current state, summed from frameDelta.
     */
    private static int elapsedTime;
    private static int idleTimer;
    static boolean paused;
    public static Sprite fontLarge;
    public static Sprite fontSmall;
    private static String statusText;
    private static int leftIcon;
    private static int menuMode;
    public static int[] frameIndices;
    public static int cursor;
    private static Image[][][] images;
    private static int[][][] mapTiles;
    private static int lastFrameState;
    static int currentAction;
    private static byte[] actionCodes;
    private static boolean[] loadedLevels;
    private static Sprite cacheStorage;
    private static long startTime;
    private static short[][] levelCodes;
    public static Banner activeLevel;
    public static boolean enemyNearby;
    public static boolean canSave;
    public static byte[][][] animParts;
    static final byte[] animSizes;
    public static int bonusTime;
    public static boolean fading;
    public static boolean confirmPressed2;
    public static boolean autoFire;
    public static int enemyCount;
    /**
     * Keys that went down during the last tick and were not released in that same tick; run()
     * rebuilds it each tick.
     */
    private static int keysPressed;
    /**
     * Presses gathered since the last tick; run() clears it once they are folded into keysPressed
     * and keysHeld.
     */
    private static int keysHeldRaw;
    private static int keysHeld;
    static int keysDown; // holds which keys are being held
    static int heldTicks;
    private static int keysReleased;
    /**
     * Releases gathered since the last tick; run() copies it to keysReleased and strips it from
     * keysHeld.
     */
    private static int keysReleasedMask;
    private static int lastTapKey;
    private static int repeatTicks;
    public static int anchorX;
    public static int bounceY;
    public static int[] mapSize;
    private static Dialog input;
    private static boolean menuOpen;
    private static int[] comboKeys;
    private static int comboIndex;
    private static boolean anyOptionOn;
    private static boolean debugMenuOpen;
    private static int debugSelection;
    public static int cameraIndex;
    public static boolean[] cheatEnabled;
    private static String[] debugLabels;
    private static int[] markedIds;
    private static boolean interrupted;
    private static boolean busy;
    public static TextRenderer[] sprites;
    public static boolean repaintNeeded;
    private static int frameCounter;
    private static int fpsValue;
    private static long fpsWindowStart;
    private static int vibrateTimer;
    private static int vibrateLimit;
    private static int loopTicks;
    private static int pendingMenu;
    private static int fadeCounter;
    /**
     * Holds at least 14 slots: 0 is a text id, 1 the text length, 2 a start value, 3 the timeout,
     * 9 a persistent flag, 6 to 8 layout values, and 12 and 13 text ids waiting to be shown next.
     */
    private static int[] messageParams;
    static String message;
    public static int menuPosition;
    public static int hitCount;
    private static int menuBase;
    private static boolean dragging;
    private static Image backgroundImage;
    private static int flashTimer;
    public static Graphics screenGraphics = null;
    private static Graphics paintGraphics = null;
    public static Graphics bufferGraphics = null;
    static boolean hidden;
    static int loopState;
    private static long nowMillis;
    static boolean forceRedraw;

    /**
     * A guard on hidden makes a second hide call a no-op, so pendingMenu keeps the state
     * saved by the first.
     */
    public final void hideNotify() {
        // Every pending input is dropped before the pause, so nothing pressed before hiding acts
        // after the next show.
        cursor = -1;
        if (Dialog.activeDialog != null) {
            Dialog.activeDialog.state = -1;
        }
        // Passes pointerReleased a point far outside the 640x360 area, the same call paint() makes
        // on a forced redraw.
        pointerReleased(-1000, -1000);
        advanceState();
        resetInput();
        if (hidden) {
            return;
        }
        // Remembers the state shown at the last frame. During a transition it is replaced by the
        // lookup, and fadeCounter = -1 tells showNotify not to restart the fade.
        pendingMenu = lastFrameState;
        if (isTransitioning()) {
            pendingMenu = Sprite.lookup(0);
            fadeCounter = -1;
        }
        if (!hidden) {
            // While hidden is true, run() waits instead of ticking and paint() draws nothing.
            hidden = true;
            Sprite.pause();
        }
        handleState(5);
        // While in state 10 a hide sets interrupted and switches to state 7, and pendingMenu = -1
        // drops the remembered state.
        if (gameState == 10) {
            interrupted = true;
            switchState(7);
            pendingMenu = -1;
        }
        resetInput();
    }

    /**
     * Only does the resume work after a matching hide; on a first show hidden is still false
     * and it returns early.
     */
    public final void showNotify() {
        cursor = -1;
        if (Dialog.activeDialog != null) {
            Dialog.activeDialog.state = -1;
        }
        pointerReleased(-1000, -1000);
        advanceState();
        resetInput();
        if (!hidden) {
            return;
        }
        // Resets both frame stamps to now so the first frameDelta after resuming does not include
        // the time spent hidden.
        repaintNeeded = true;
        if (fadeCounter != -1) {
            // Restarts a fade four frames from now, unless hideNotify set fadeCounter to -1.
            fadeCounter = frameTick + 4;
        }
        if (hidden) {
            long currentTimeMillis;
            nowMillis = currentTimeMillis = System.currentTimeMillis();
            lastFrameStamp = currentTimeMillis;
            frameStart = currentTimeMillis;
            hidden = false;
            enterFullScreen();
            forceRedraw = true;
            // Repaints here only when paint() is not already running, because active is true only
            // while paint() works.
            if (!active) {
                repaint();
            }
            // Zeroes the key counters so keys held across the hide do not count as pressed.
            clearPaintBuffers();
        }
        // Wakes the game thread blocked in run(); skipped once the loop has ended
        // (loopState < 0).
        if (loopState >= 0) {
            synchronized (instance) {
                try {
                    notifyAll();
                } catch (IllegalMonitorStateException ex) {
                }
            }
        }
        handleState(4);
        // Coming back in state 3 sets busy.
        if (gameState == 3) {
            busy = true;
        }
    }

    public static void showTimedText(int textId, int duration) {
        // A duration outside 1..10000 turns the message into a persistent one in showMessage, and
        // the level banner is hidden for as long as it stays.
        showMessage(getString2(textId), 4, duration, true);
        if ((duration <= 0 || duration > 10000) && activeLevel != null) {
            activeLevel.hide();
        }
    }

    public static void showLevelCounter(int level) {
        // With currentAction 7 the counter runs to 8 and higher levels show nothing; otherwise it
        // runs to 5, so level 3 shows the text, then " 3/5".
        if (currentAction == 7 && level > 8) {
            return;
        }
        if (messageParams == null || messageParams != null && messageParams.length < 14) {
            messageParams = null;
            messageParams = new int[14];
        }
        // Slot 0 takes the counter's text id, and both queue slots are cleared so clearMessage
        // shows no follow-up.
        messageParams[0] = 11264;
        messageParams[12] = 0;
        messageParams[13] = 0;
        showStatus(22);
        showMessage(new StringBuffer().append(getString2(11264)).append(" ").append(level).append('/').append(currentAction == 7 ? 8 : 5).toString(), 4, 40, true);
    }

    private static void showMessage(String text, int style, int timeout, boolean blocking) {
        if (text == null) {
            clearMessage();
            return;
        }
        // Recreates the parameter array when it is missing or shorter than 14, so the fixed slot
        // writes below stay in bounds.
        if (messageParams == null || messageParams != null && messageParams.length < 14) {
            messageParams = null;
            messageParams = new int[14];
        }
        messageParams[1] = text.length();
        messageParams[2] = 0;
        messageParams[4] = 100;
        messageParams[5] = 1;
        // A timeout in 1..10000 ms is kept. Any other value, including 0 or a negative one, stores
        // 10000, sets flag 9, copies the length into slot 2 and forces style 5.
        if (timeout > 0 && timeout <= 10000) {
            messageParams[3] = timeout;
        } else {
            messageParams[9] = 1;
            messageParams[3] = 10000;
            messageParams[2] = messageParams[1];
            style = 5;
        }
        message = text;
        // Style 5 gets one set of layout values in slots 6 to 8; every other style gets the other.
        switch (style) {
            case 5:
                messageParams[6] = 320;
                messageParams[7] = 270;
                messageParams[8] = 33;
                return;
            default:
                messageParams[6] = 320;
                messageParams[7] = 135;
                messageParams[8] = 3;
                return;
        }
    }

    private static void clearMessage() {
        message = null;
        // Works through the queue in slots 12 and 13. A set slot 0 with a set slot 12 shows slot
        // 12's text and clears both. When 0 and 12 are clear, slot 13's text is shown next. With
        // all three clear, bonusTime becomes 5000 and the hint is hidden. Any other mix shows
        // nothing.
        if (hasLives()) {
            if (messageParams[0] != 0 && messageParams[12] != 0 && messageParams[13] != 0) {
                messageParams[0] = 0;
                showMessage(getString2(messageParams[12]), 4, 40, true);
                messageParams[12] = 0;
            } else if (messageParams[0] != 0 && messageParams[12] != 0 && messageParams[13] == 0) {
                messageParams[0] = 0;
                showMessage(getString2(messageParams[12]), 4, 40, true);
                messageParams[12] = 0;
            } else if (messageParams[0] == 0 && messageParams[12] == 0 && messageParams[13] != 0) {
                showMessage(getString2(messageParams[13]), 4, 40, true);
                messageParams[13] = 0;
            } else if (messageParams[0] == 0 && messageParams[12] == 0 && messageParams[13] == 0) {
                bonusTime = 5000;
                MenuScreen.hintVisible = false;
            }
        }
        // When a queued text was just shown, message is set again and its timing must stay; the
        // reset and the banner only follow once nothing is left to show.
        if (messageParams == null || message != null) {
            return;
        }
        messageParams[4] = 100;
        messageParams[3] = 0;
        messageParams[9] = 0;
        if (activeLevel != null) {
            activeLevel.show();
        }
    }

    public static void setPaintColor(int color) {
        // The value is a full ARGB int, so its top byte sets alpha through the Nokia
        // DirectGraphics.
        DirectUtils.getDirectGraphics(screenGraphics).setARGBColor(color);
    }


    public static void fillRect(int x, int y, int width, int height) {
        fillRect(screenGraphics, x, y, width, height);
    }

    public static int updateScrollBar() {
        // After a call hit either end, the next call restarts at 50 with a limit of 100.
        if (dragging) {
            menuBase = 50;
            hitCount = 100;
            menuPosition = menuBase;
            dragging = false;
        }
        // Each call moves down by one, or up by a net 14 while the key mask is pressed. From 50
        // with the key held it runs 64, 78, 92, 106, clamps to 100 and returns 1. Reaching 0
        // returns 0, and 2 means still moving.
        menuPosition--;
        if (isKeyQuick(16416)) {
            menuPosition += 15;
        }
        if (menuPosition >= hitCount) {
            menuPosition = hitCount;
            dragging = true;
            return 1;
        }
        if (menuPosition <= 0) {
            menuPosition = 0;
            dragging = true;
            return 0;
        }
        return 2;
    }

    public static void drawGauge(Graphics graphics, int x, int y, int max, int value) {
        int barX = x - 29;
        // Clips the sprite to a bar up to 58 pixels wide, starting 29 left of x. For value 50 of
        // max 100 it shows 29 pixels. max must not be zero.
        int barW = value * 58 / max;
        setClipRect(graphics, barX, 0, barW, 360);
        TextRenderer icon = sprites[43];
        icon.draw(graphics, 147, 0, x, y, 0, 0, 0);
        // Restores the full 640x360 clip so later drawing is not cut to the bar.
        setClipRect(graphics, 0, 0, 640, 360);
    }

    public static void setFadeStage() {
        flashTimer = 2;
    }

    private static void drawTransitionTiles(int color) {
        if (backgroundImage == null) {
            // 28800 is 320 x 90 pixels; two columns by four rows of this tile cover 640x360.
            int pixelCount = 28800;
            int[] pixels = new int[28800];
            while (pixelCount > 0) {
                pixelCount--;
                pixels[pixelCount] = color;
            }
            backgroundImage = Image.createRGBImage(pixels, 320, 90, true);
        }
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 4; row++) {
                drawImageAt(screenGraphics, backgroundImage, col * 320, row * 90);
            }
        }
        // The tile is dropped after every call, so the next call builds it again in that call's
        // color.
        backgroundImage = null;
    }

    public static void clearTransition() {
        backgroundImage = null;
        flashTimer = 0;
    }

    static void drawThickLine(Graphics graphics, int thickness, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // Draws one line per offset from -half to half - 1, moved vertically for mostly horizontal
        // lines and horizontally otherwise. Thickness 4 gives offsets -2 to 1; a thickness below 2
        // draws nothing.
        int half = thickness >> 1;
        graphics.setColor(color);
        for (int offset = -half; offset < half; offset++) {
            if (dx > dy) {
                drawLine(graphics, x1, y1 + offset, x2, y2 + offset);
            } else {
                int startX = x1 + offset;
                int endX = x2 + offset;
                drawLine(graphics, startX, y1, endX, y2);
            }
        }
    }

    static Display display;
    private static boolean active;
    private static MIDlet midlet;

    protected final void startGameThread() {
        // A non-negative loopState means the loop is already running; this keeps a second
        // thread from starting.
        if (loopState >= 0) {
            return;
        }
        // The key arrays and the random generator must exist before the thread runs, because
        // paint() reads the arrays on every frame.
        screenWidth = 640;
        screenHeight = 360;
        prevKeyStates = new byte[keyCount];
        keyStates = new byte[keyCount];
        animState = 0;
        long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        // loopState is set before the thread starts because run() loops only while it is
        // non-negative.
        loopState = 0;
        new Thread(this).start();
    }

    public final void sizeChanged(int width, int height) {
        // Only these two fields change; the drawing code that uses fixed 640 and 360 values keeps
        // them.
        screenWidth = width;
        screenHeight = height;
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
        // Makes this canvas the current screen when the display shows something else.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    public final void run() {
        try {
            enterFullScreen();
            active = false;
            while (loopState >= 0) {
                if (!hidden) {
                    // serviceRepaints blocks until paint() has finished, so each tick draws one
                    // frame before the logic runs.
                    repaint();
                    serviceRepaints();
                    if (input != null) {
                        input.update();
                    }
                    loopTicks++;
                    if (keysPressed != 0) {
                        lastTapKey = keysPressed;
                        repeatTicks = 0;
                    }
                    repeatTicks++;
                    // heldTicks counts ticks the same key set has been held: it resets to -1 on
                    // any change and reaches 0 on the first tick with keys down.
                    if (keysDown != keysHeld) {
                        heldTicks = -1;
                    }
                    if (keysDown != 0) {
                        heldTicks++;
                    }
                    keysDown = keysHeld;
                    // A key pressed and released within the same tick is left out of keysPressed
                    // and keysHeld, but it still appears in keysReleased.
                    keysPressed = keysHeldRaw & ~keysReleasedMask;
                    keysReleased = keysReleasedMask;
                    keysHeld &= ~keysReleasedMask;
                    keysHeldRaw = 0;
                    keysReleasedMask = 0;
                    // While the dialog is in state 1, any of the low 17 key bits being down clears
                    // the held keys so the game does not see them.
                    if (input != null && input.state == 1 && (keysDown & 0x1FFFF) != 0) {
                        keysHeld = 0;
                        keysDown = 0;
                    }
                    if (debugMenuOpen) {
                        if (isKeyTapped(1028)) {
                            if (--debugSelection < 0) {
                                debugSelection = debugLabels.length - 1;
                            }
                        } else if (isKeyTapped(2304)) {
                            if (++debugSelection >= debugLabels.length) {
                                debugSelection = 0;
                            }
                        } else if (isKeyTapped(16416)) {
                            // Toggles the selected option, then recomputes anyOptionOn as the OR
                            // of every flag, which decides whether paint() keeps drawing the debug
                            // menu.
                            cheatEnabled[debugSelection] = !cheatEnabled[debugSelection];
                            anyOptionOn = false;
                            for (int index = 0; index < debugLabels.length; index++) {
                                anyOptionOn |= cheatEnabled[index];
                            }
                        } else if (anyKeyTapped()) {
                            debugMenuOpen = false;
                            repaintNeeded = true;
                            resetInput();
                        }
                    } else if (anyOptionOn && isKeyTapped(262144)) {
                        resetInput();
                        debugMenuOpen = true;
                    } else if (isKeyTapped(comboKeys[comboIndex])) {
                        if (++comboIndex == comboKeys.length) {
                            comboIndex = 0;
                            resetInput();
                            debugMenuOpen = true;
                        }
                    } else if (anyKeyTapped()) {
                        comboIndex = 0;
                    }
                    if (!debugMenuOpen) {
                        // idleTimer counts ticks down and requests a full redraw on the tick it
                        // drops below zero, except in states 10, 4 and 3.
                        if (idleTimer >= 0 && gameState != 10 && gameState != 4 && gameState != 3 && --idleTimer < 0) {
                            repaintNeeded = true;
                        }
                        updatePendingState();
                        // Switching runs handleState(3) while gameState is still the old state;
                        // dirty then makes handleState(0) run for the new state in the same tick.
                        if (initialized) {
                            handleState(3);
                            initialized = false;
                            dirty = true;
                            mode = gameState;
                            gameState = nextState;
                            nextState = -1;
                        }
                        if (dirty) {
                            dirty = false;
                            menuIndex = 0;
                            elapsedTime = 0;
                            handleState(0);
                        }
                        if (input != null) {
                            input.update();
                        }
                        handleState(1);
                        menuIndex++;
                        elapsedTime += frameDelta;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Using the minimum keeps frameStart from moving forward if the clock steps
                    // back.
                    frameStart = Math.min(frameStart, currentTimeMillis);
                    // A non-negative lastTrack replaces the cap: 0 only yields, and any larger
                    // value sleeps that many ms.
                    if (lastTrack >= 0) {
                        // custom frame limits
                        if (lastTrack == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastTrack);
                        }
                    } else {
                        // sleep until fps cap
                        while (currentTimeMillis - frameStart < frameMillis) {
                            Thread.yield();
                            currentTimeMillis = System.currentTimeMillis();
                            frameStart = Math.min(frameStart, currentTimeMillis);
                        }
                    }
                    frameStart = System.currentTimeMillis();
                    continue;
                }
                // The wait is rechecked under the lock, so a show that has already cleared hidden
                // does not leave the thread waiting.
                synchronized (instance) {
                    if (hidden) {
                        wait();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop, and the cleanup below then destroys the MIDlet.
            loopState = -1;
        }
        prevKeyStates = null;
        keyStates = null;
        levelTiles = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        bufferGraphics = graphics;
        // active keeps paint() from running twice at once and tells showNotify whether it must
        // request a repaint itself.
        if (!hidden && !active) {
            active = true;
            // prevKeyStates gets the counters before they change. A positive count grows by one
            // each frame up to 126; a negative one becomes 0. From index 18 on, the grown count is
            // negated, so such a key lasts one frame: 1 becomes -2, then 0.
            for (int index = 0; index < keyCount; index++) {
                prevKeyStates[index] = keyStates[index];
                if (keyStates[index] != 0) {
                    if (keyStates[index] < 0) {
                        keyStates[index] = 0;
                    } else if (keyStates[index] < 126) {
                        keyStates[index]++;
                        if (index >= 18) {
                            keyStates[index] = (byte) -keyStates[index];
                        }
                    }
                }
            }
            if (shakeTimer > 0) {
                // Integer.MAX_VALUE holds the timer without counting down; while it is positive
                // the key counters are cleared each frame.
                if (shakeTimer != Integer.MAX_VALUE) {
                    shakeTimer -= frameDelta;
                }
                clearPaintBuffers();
            }
            advanceState();
            updatePendingState();
            // frameDelta is the time since the last paint, kept in 0..1000 ms, so after a 3000 ms
            // stall logic advances by only 1000.
            if ((frameDelta = (int) ((nowMillis = System.currentTimeMillis()) - lastFrameStamp)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastFrameStamp = nowMillis;
            totalTicks += frameDelta;
            frameTick++;
            try {
                paintGraphics = graphics;
                screenGraphics = graphics;
                int remaining = keyCount;
                int found;
                while (true) {
                    // Scans from the last key down for one whose counter was 1 in the snapshot,
                    // which is a key pressed this frame.
                    if (--remaining < 0) {
                        found = -1;
                        break;
                    }
                    if (prevKeyStates[remaining] == 1) {
                        found = remaining;
                        break;
                    }
                }
                if (found != -1) {
                    vibrateTimer = totalTicks;
                }
                // Once no key has been freshly pressed for more than vibrateLimit ms, the light
                // level is set to 100 and the stamp goes to 0, so this repeats each frame until
                // the next press.
                if (totalTicks - vibrateTimer > vibrateLimit) {
                    DeviceControl.setLights(0, 100);
                    vibrateTimer = 0;
                }
                if (debugMenuOpen) {
                    drawDebugMenu();
                } else {
                    // The screen is cleared to black only on a requested or forced redraw and
                    // never in state 10; a forced redraw also zeroes idleTimer.
                    if (gameState != 10 && (repaintNeeded || forceRedraw)) {
                        if (forceRedraw) {
                            pointerReleased(-1000, -1000);
                            idleTimer = 0;
                        }
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    handleState(2);
                    if (menuMode != -1 && sprites[3] != null && gameState != 16 && gameState != 12 && gameState != 7 && mode != 7) {
                        int x = 640 - spriteWidth(7, 5, 0, false);
                        int y = 360 - spriteHeight(7, 5, 0, false);
                        int w = spriteWidth(7, 5, 0, false);
                        int h = spriteHeight(7, 5, 0, false);
                        setClipRect(screenGraphics, x, y, w, h);
                        // Sprite 3 is drawn clipped to the bottom-right corner area, showing frame
                        // 0 in state 5 and frame 1 otherwise.
                        if (gameState == 5) {
                            sprites[3].setFrame(0);
                        } else {
                            sprites[3].setFrame(1);
                        }
                        sprites[3].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                    }
                    if (sprites != null && sprites[1] != null) {
                        sprites[1].setFrame(0);
                        if (leftIcon != -1) {
                            if (leftIcon == -2) {
                                TextRenderer icon = sprites[7];
                                // The corner icon moves 5 pixels inward while the dialog reports
                                // flag 12, and the right icon does the same for flag 13.
                                int x = 0 + (input != null && input.hasFlag(12) ? 5 : 0);
                                int y = 360 - (input != null && input.hasFlag(12) ? 5 : 0);
                                icon.draw(screenGraphics, 3, 0, x, y, 0, 0, 0);
                            } else {
                                sprites[1].draw(screenGraphics, getString2(leftIcon), 3, screenHeight - 3, 36);
                            }
                        }
                        if (menuMode != -1) {
                            int frame;
                            // menuMode -3 selects icon frame 4 and any other value except -1
                            // selects frame 5.
                            if (menuMode == -3) {
                                frame = 4;
                            } else {
                                frame = 5;
                            }
                            TextRenderer icon = sprites[7];
                            int x = 640 - (input != null && input.hasFlag(13) ? 5 : 0);
                            int y = 360 - (input != null && input.hasFlag(13) ? 5 : 0);
                            icon.draw(screenGraphics, frame, 0, x, y, 0, 0, 0);
                        }
                    }
                    setClipRect(screenGraphics, 0, 0, 640, 360);
                    if (frameTick % 5 == 0) {
                        System.gc();
                    }
                    if (cheatEnabled[1]) {
                        int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                        int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                        if (sprites != null && sprites[1] != null && sprites[1].image != null) {
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            screenGraphics.setColor(-16777216);
                            fillRect(screenGraphics, 0, 0, screenWidth, 20);
                            screenGraphics.setColor(-1);
                            drawText(new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K").append("    usetime :").append(formatElapsedTime()).toString(), 5, 5, 20);
                        }
                    }
                    if (cheatEnabled[4]) {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, 70, 14);
                        screenGraphics.setColor(-1);
                        drawText(new StringBuffer().append("CAM::").append(Integer.toString(cameraIndex)).toString(), 2, 2, 20);
                    }
                    if (cheatEnabled[0]) {
                        frameCounter++;
                        long currentTimeMillis;
                        if ((currentTimeMillis = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                            // Frames per ms over a window just past one second: 17 frames in 1050
                            // ms gives 1000 * 17 / 1050 = 16.
                            fpsValue = 1000 * frameCounter / (int) (currentTimeMillis - fpsWindowStart);
                            frameCounter = 0;
                            fpsWindowStart = currentTimeMillis;
                        }
                        if (sprites != null && sprites[1] != null && sprites[1].image != null) {
                            // Moves the FPS box below the heap line when both are on.
                            int offsetY = cheatEnabled[1] ? 20 : 0;
                            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                            screenGraphics.setColor(-16777216);
                            int third = screenWidth / 3;
                            fillRect(screenGraphics, 0, offsetY, third, 20);
                            screenGraphics.setColor(-1);
                            drawText(new StringBuffer().append("FPS = ").append(fpsValue).toString(), 5, offsetY + 5, 20);
                        }
                    }
                    Sprite.tick();
                    if (anyOptionOn) {
                        drawDebugMenu();
                    }
                }
            } catch (Exception ex) {
                loopState = -1;
            }
            active = false;
            bufferGraphics = null;
        }
        forceRedraw = false;
    }

    public static void clearPaintBuffers() {
        // Zeroing both arrays makes every key count as up, so a held key has to be pressed again
        // to register.
        if (prevKeyStates != null && keyStates != null) {
            for (int index = 0; index < keyCount; index++) {
                prevKeyStates[index] = 0;
                keyStates[index] = 0;
            }
        }
    }

    static int screenWidth = 640;
    static int screenHeight = 360;
    /**
     * Milliseconds per frame that run() waits for when lastTrack is negative.
     */
    private static int frameMillis = 62;
    private long frameStart;
    private static int lastTrack = -1;
    /**
     * Milliseconds between the last two paints, kept in 0..1000.
     */
    static int frameDelta;
    private static long lastFrameStamp;
    /**
     * Sum of every frameDelta, used as the clock for the light timer.
     */
    private static int totalTicks;
    static int frameTick;
    static MainCanvas instance;
    private static byte[] prevKeyStates;
    private static byte[] keyStates;
    private static int shakeTimer;
    /**
     * Size of both key counter arrays; indexes from 18 up are cleared one frame after a press.
     */
    private static int keyCount = 25;
    static final int angleStart;
    static final int angleMid;
    private static int angleLow;
    static final int angleEnd;
    private static byte[][] levelTiles;
    static int auxIndex;
    static int auxValue;
    private static int animState;

    // Rounds an 8.8 fixed-point value to an integer.
    static final int roundFixed(int value) {
        // Addition binds before the shift, so 384 (1.5) gives 2 and 320 (1.25) gives 1.
        return value + 128 >> 8;
    }

    private static boolean sameDirection(int a, int b) {
        // The XOR has its sign bit set only when the signs differ, so zero counts with the
        // positives: (0, 5) gives true and (0, -1) false.
        if ((a ^ b) >= 0) {
            return true;
        }
        return false;
    }

    static int randomRange(int min, int max) {
        // The result falls in min to max - 1: min 3 and max 7 gives 3 + r % 4, so 3 to 6. Equal
        // bounds return max.
        if (max != min) {
            int r;
            if ((r = random.nextInt()) < 0) {
                r = -r;
            }
            return min + r % (max - min);
        }
        return max;
    }

    private static Random random;

    // Mirrors the angle into the table's first quadrant and applies the quadrant's sign.
    static int sinLookup(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        int index;
        // The mask wraps the angle into 0..angleEnd - 1 when angleEnd is a power of two. Up to
        // angleStart the table is read directly; up to angleMid it is read mirrored from angleMid,
        // up to angleLow shifted by angleMid, and above that mirrored from angleEnd.
        if ((index = angle & angleEnd - 1) <= angleStart) {
            return sinTable[index];
        }
        if (index < angleMid) {
            int mirror = angleMid - index;
            return -sinTable[mirror];
        }
        if (index <= angleLow) {
            int mirror = index - angleMid;
            return -sinTable[mirror];
        }
        int mirror = angleEnd - index;
        return sinTable[mirror];
    }

    private static int[] sinTable;

    static int tanLookup(int angle) {
        int sinValue;
        // A zero lookup returns Integer.MAX_VALUE instead of dividing by zero.
        if ((sinValue = sinLookup(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        // Otherwise the lookup at angleStart - angle is shifted left 8 bits into 8.8 fixed point
        // and divided by the lookup at angle.
        return (sinLookup(angleStart - angle) << 8) / sinValue;
    }

}
