/*
 * Runs a full-screen MIDP canvas with its own game loop and also supplies the fixed-point math the
 * game uses. startLoop seeds the shared Random and starts a thread whose run loop paints
 * synchronously, folds per-frame key accumulators into held and latched state, advances a screen
 * state machine through handleScreenEvent, and sleeps to keep a target frame period. paint ages
 * the per-slot level bytes, measures the frame time, draws the current screen with event 2 plus
 * soft-key labels and debug overlays, and calls DeviceControl.setLights once no slot has been
 * newly set for lightInterval milliseconds. A fixed key sequence, or a hot key once any debug flag
 * is on, opens a debug menu that freezes the state machine while it is shown. The remaining
 * methods are table-driven sine, cotangent, angle and square root, plus rectangle and segment
 * intersection tests.
 */
import com.nokia.mid.ui.DeviceControl;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    /**
     * Receives the outgoing state value when the run loop moves nextState into state.
     */
    private static int previousState;
    public static int state;
    public static int nextState;
    /**
     * When true at a frame's update step, the run loop sends event 3, switches state and sets
     * aborted, then clears this flag in the same step.
     */
    private static boolean paused;
    /**
     * Set by a state switch so that the same frame zeroes animTick and stateTime and sends event 0
     * before event 1.
     */
    private static boolean aborted;
    /**
     * Frames since the current state was entered; stateTime counts the same span in milliseconds
     * by adding frameDelta.
     */
    private static int animTick;
    private static int stateTime;
    public static Sprite hud;
    private static int stepCounter;
    private static int lastChoice;
    private static int[] scratchInts;
    static Data data;
    private static byte[] dataBytes;
    private static byte[] infoBytes;
    private static byte[] stateBytes;
    private static byte[] cacheBytes;
    private static Sprite overlaySprite;
    private static Item[] items;
    private static Item[] itemPool;
    static boolean ready;
    private static long timestamp;
    private static short[][] shortTables;
    public static Handler handler;
    public static boolean soundEnabled;
    public static int ammo;
    public static int health;
    public static int bonusCount;
    public static int cameraX3;
    public static int cameraX4;
    private static int heldKeys;
    /**
     * pressedKeys and releaseMask gather input between frames; the run loop folds them into
     * heldKeys and pendingKeys and then zeroes both.
     */
    private static int pressedKeys;
    private static int pendingKeys;
    static int keysDown;
    /**
     * Counts frames that keysDown has stayed unchanged and nonzero, and is reset to -1 whenever it
     * changes.
     */
    static int keysLatched;
    private static int prevKeys;
    private static int releaseMask;
    private static int lastKeys;
    private static int repeatCount;
    public static int cameraY3;
    /**
     * While positive, each frame decrements it instead of running screen events, which holds the
     * state machine for that many frames.
     */
    private static int bonusTimer;
    public static int[] extraInts;
    /**
     * Key masks that must be just-pressed in order to open the debug menu; sequenceIndex points to
     * the next expected entry.
     */
    private static int[] keySequence;
    private static int sequenceIndex;
    private static boolean blinkEnabled;
    /**
     * True while the debug menu is open: paint draws the menu instead of the screen and the run
     * loop skips state updates.
     */
    private static boolean keyLatched;
    private static int menuCursor;
    public static int highScore;
    public static boolean[] debugFlags;
    private static String[] labels;
    public static int entryCount;
    public static Level[] widgets;
    private static boolean pauseRequested;
    private static int idleTicks;
    public static int displayMode;
    static boolean isPaused;
    static int runState;
    private static boolean forceRedraw;
    public static Graphics graphics = null;
    public static Graphics backBuffer = null;
    private static Graphics screenGraphics = null;

    /**
     * Only sets the counter; stopShake zeroes it again and drops the cached tile image.
     */
    public static void startShake() {
        shakeFrames = 2;
    }

    /**
     * Fills the 320x240 area with colour c by drawing one 160x60 RGB image with alpha at 2 columns
     * by 4 rows.
     */
    private static void drawColorTiles(int c) {
        if (tileImage == null) {
            // 9600 is 160 times 60, one int per pixel of the tile.
            int[] px = new int[9600];
            for (int i = px.length; i --> 0;) px[i] = c;
            tileImage = Image.createRGBImage(px, 160, 60, true);
        }
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 4; j++) drawImageAt(graphics, tileImage, i*160, j*60);
        // Dropping the image means every call allocates and fills a new one.
        tileImage = null;
    }

    public static void stopShake() {
        tileImage = null;
        shakeFrames = 0;
    }

    /**
     * Draws dx/2*2 parallel lines from (x1,y1) to (x2,y2), shifted vertically when the span is
     * wider than tall and horizontally otherwise; for dx=4 the offsets run -2..1, and dx below 2
     * draws nothing.
     */
    static void drawArc(Graphics g, int dx, int x1, int y1, int x2, int y2, int c) {
        int w = Math.abs(x2 - x1), h = Math.abs(y2 - y1), n = dx >> 1;
        g.setColor(c);
        for (int i = -n; i < n; i++) {
            if (w > h) drawLine(g, x1, y1+i, x2, y2+i);
            else {int a = x1+i; int b = x2+i; drawLine(g, a, y1, b, y2);}
        }
    }
    private static int shakeFrames = 0;
    private static Image tileImage = null;

    static int screenWidth = 320;
    static int screenHeight = 240;
    private static Display display;
    private static boolean firstRun;
    private long frameStartTime;
    /**
     * -1 selects the adaptive sleep in run, 0 makes each frame just yield, and a positive value is
     * a fixed sleep in milliseconds.
     */
    private static int lastAction = -1;
    private static Game instance;
    /**
     * Does nothing unless runState is negative; otherwise it resets the screen size, allocates the
     * slot arrays and starts the loop thread.
     */
    protected final void startLoop() {
        if (runState >= 0) return;
        screenWidth  = 320;
        screenHeight = 240;
        // Both slot arrays hold sparkCount bytes; paint and clearHistory index them by slot.
        recordBuffer = new byte[sparkCount];
        activeLevels = new byte[sparkCount];
        long nanos = System.currentTimeMillis();
        if (random == null) random = new Random(nanos);
        else random.setSeed(nanos);
        runState = 0;
        new Thread(this).start();
    }

    /**
     * startLoop sets these back to 320x240 when the loop starts.
     */
    public final void sizeChanged(int w, int h) {
        screenWidth  = w;
        screenHeight = h;
    }

    private void setupDisplay() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this)
            display.setCurrent(this);
    }

    /**
     * Loops until runState turns negative, which an exception in this loop or in paint causes; it
     * then frees the slot arrays and string data and tells the MIDlet it is destroyed.
     */
    public final void run() {
        try {
            setupDisplay();
            for (firstRun = false; runState >= 0; ) {
                boolean wasPaused = isPaused;
                if (wasPaused) {
                    // isPaused is tested again under the lock so the thread does not wait after
                    // the flag was cleared; an InterruptedException from wait falls to the outer
                    // catch and ends the loop.
                    synchronized (Game.instance) {
                        if (isPaused) wait();
                    }
                    continue;
                }
                repaint();
                // serviceRepaints blocks until paint has run, so drawing for this frame finishes
                // before input and state are advanced.
                serviceRepaints();
                idleTicks++;
                // repeatCount counts frames since heldKeys was last nonzero.
                if (heldKeys != 0) {
                    lastKeys    = heldKeys;
                    repeatCount = 0;
                }
                repeatCount++;
                // With keys going from 0 to A, the first frame sets -1 without incrementing (old
                // keysDown was 0), the second gives 0 and the third 1.
                if (keysDown != pendingKeys) keysLatched = -1;
                if (keysDown != 0)           keysLatched++;
                keysDown    = pendingKeys;
                // Keys in releaseMask are removed from both the held and pending sets before the
                // accumulators are cleared.
                heldKeys    = pressedKeys & ~releaseMask;
                prevKeys    = releaseMask;
                pendingKeys &= ~releaseMask;
                pressedKeys      = 0;
                releaseMask  = 0;
                // Menu navigation: 0x404 moves the cursor up and 0x900 down, both wrapping around
                // labels.length, and 0x4020 toggles the flag under the cursor.
                if (keyLatched) {
                    if (isJustPressed(0x404)) {
                        menuCursor--;
                        if (menuCursor < 0) menuCursor = labels.length - 1;
                    } else if (isJustPressed(0x900)) {
                        menuCursor++;
                        if (menuCursor >= labels.length) menuCursor = 0;
                    } else if (isJustPressed(0x4020)) {
                        debugFlags[menuCursor] = !debugFlags[menuCursor];
                        blinkEnabled = false;
                        // blinkEnabled is recomputed as the OR of all flags, so turning off the
                        // last flag disables the hot key.
                        for (int i = 0; i < labels.length; i++)
                            blinkEnabled |= debugFlags[i];
                    } else if (hasAnyPress()) {
                        keyLatched = false;
                        pauseRequested  = true;
                        clearInput();
                    }
                } else if (blinkEnabled && isJustPressed(262144)) {
                    clearInput();
                    keyLatched = true;
                } else if (isJustPressed(keySequence[sequenceIndex])) {
                    sequenceIndex++;
                    if (sequenceIndex == keySequence.length) {
                        sequenceIndex = 0;
                        clearInput();
                        keyLatched = true;
                    }
                } else if (hasAnyPress()) {
                    sequenceIndex = 0;
                }
                if (!keyLatched) {
                    if (bonusTimer > 0) {
                        bonusTimer--;
                    } else {
                        // Event 3 runs while state still holds the old value; then state takes
                        // nextState, previousState the old value, and event 0 runs for the new one
                        // before the per-frame event 1.
                        if (paused) {
                            handleScreenEvent(3);
                            paused    = false;
                            aborted = true;
                            previousState     = state;
                            state     = nextState;
                            nextState = -1;
                        }
                        if (aborted) {
                            aborted = false;
                            animTick    = 0;
                            stateTime = 0;
                            handleScreenEvent(0);
                        }
                        // Event 1 runs once per frame whenever the state machine is not held by
                        // bonusTimer or the menu.
                        handleScreenEvent(1);
                        animTick++;
                        stateTime += frameDelta;
                    }
                }
                long now = System.currentTimeMillis();
                // Clamps frameStartTime if the clock went backwards so elapsed time is never negative.
                frameStartTime = Math.min(frameStartTime, now);
                // With the default -1, a frame at frameMillis 62 that took 50 ms sleeps 12 ms, and
                // one that took 70 ms still sleeps 1 ms.
                if (lastAction >= 0) {
                    if (lastAction == 0) Thread.yield();
                    else Thread.sleep(lastAction);
                } else {
                    Thread.sleep(Math.max(1L, frameMillis - (now - frameStartTime)));
                }
                frameStartTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            runState = -1;
        }
        recordBuffer = activeLevels = null;
        stringData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * backBuffer is set before the early returns, so it stays set when painting is skipped;
     * forceRedraw is cleared on every path.
     */
    public final void paint(Graphics g) {
        backBuffer = g;
        if (isPaused) {
            forceRedraw = false;
            return;
        }
        // guards against re-entrant painting
        if (firstRun) {
            forceRedraw = false;
            return;
        }
        firstRun = true;
        // recordBuffer keeps the values from before this frame's ageing step: a negative level
        // becomes 0, and a positive one below 126 grows by one and stays at 126 once it gets
        // there.
        for (int i = 0; i < sparkCount; i++) {
            recordBuffer[i] = activeLevels[i];
            if (activeLevels[i] != 0) {
                if (activeLevels[i] < 0) {
                    activeLevels[i] = 0;
                } else if (activeLevels[i] < 126) {
                    activeLevels[i]++;
                    // Slots 18 and up last only one frame: a 1 becomes -2 here and is cleared the
                    // next frame, so recordBuffer shows 1 and then -2.
                    if (i >= 18) {
                        activeLevels[i] = (byte)(-activeLevels[i]);
                    }
                }
            }
        }
        // While flashMillis is positive, all slot history is wiped each frame; Integer.MAX_VALUE
        // keeps it active without counting down, and the countdown uses the previous frame's
        // delta.
        if (flashMillis > 0) {
            if (flashMillis != Integer.MAX_VALUE) {
                flashMillis -= frameDelta;
            }
            clearHistory();
        }
        // Elapsed time since the last paint, clamped to 0..1000 ms; after a long stall the state
        // machine sees at most one second.
        frameDelta = (int)((pausedAt = System.currentTimeMillis()) - lastFrameTime);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastFrameTime    = pausedAt;
        totalMillis += frameDelta;
        frameTime++;
        try {
            screenGraphics = graphics = g;
            int seq = 0;
            int n = sparkCount;
            int pressedSlot = -1;
            // Scans slots from the highest index down for one whose value was exactly 1 this
            // frame, meaning it was newly set.
            do {
                if (--n < 0) {
                    break;
                }
                if (recordBuffer[n] == 1) {
                    pressedSlot = n;
                    break;
                }
            } while (true);
            if (pressedSlot != -1) {
                lastLightTime = totalMillis;
            }
            // Once totalMillis passes lightInterval beyond the last new slot, setLights(0, 100) is
            // called and the timestamp is reset to 0.
            if (totalMillis - lastLightTime > lightInterval) {
                DeviceControl.setLights(0, 100);
                lastLightTime = 0;
            }
            if (keyLatched) {
                drawDebugMenu();
            } else {
                if (state != 10) {
                    // Screens other than state 10 are cleared to black first when a redraw was
                    // asked for, such as right after the debug menu closes.
                    if (pauseRequested || forceRedraw) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    }
                }
                handleScreenEvent(2);
                if (widgets != null && widgets[1] != null) {
                    widgets[1].setPalette(seq);
                    // stepCounter -1 draws no left label, -2 draws frame 2 of widgets[7], and any
                    // other value is a string id drawn with anchor 36 (BOTTOM|LEFT) 3 px in from
                    // the corner.
                    if (stepCounter != -1) {
                        if (stepCounter == -2) {
                            widgets[7].drawFrame(graphics, 2, 0, 0, 240, 0, seq, 0);
                        } else {
                            widgets[1].drawString(graphics, getString(stepCounter), 3, screenHeight - 3, 36);
                        }
                    }
                    // lastChoice -3 and -2 draw frames 4 and 5 of widgets[7]; other values draw a
                    // string with anchor 0x28 (BOTTOM|RIGHT).
                    if (lastChoice != -1) {
                        int aid = -1;
                        if (lastChoice == -3) {
                            aid = 4;
                        } else if (lastChoice == -2) {
                            aid = 5;
                        } else {
                            widgets[1].setPalette(seq);
                            widgets[1].drawString(graphics, getString(lastChoice), screenWidth - 3, screenHeight - 3, 0x28);
                        }
                        if (aid != -1) {
                            widgets[7].drawFrame(graphics, aid, seq, 320, 240, 0, seq, 0);
                        }
                    }
                }
                if (canPlay()) {
                    String text = getString(5);
                    widgets[1].measure(text, null);
                    // The box is the measured text width plus 6 px, right-aligned at x 320 and 16
                    // px tall from y 0xE0, with the text drawn at its vertical middle.
                    int ptrWidth = Level.textWidth + 6;
                    setDrawColor(0x80000000);
                    graphics.fillRoundRect(320 - ptrWidth, 0xE0, ptrWidth, 16, 4, 4);
                    setDrawColor(0xFF000000);
                    widgets[1].setPalette(seq);
                    widgets[1].drawString(graphics, text, 317, 0xE8, 10);
                }
                // Requests garbage collection every 100 painted frames.
                if (frameTime % 100 == 0) {
                    System.gc();
                }
                if (debugFlags[1]) {
                    // Heap use is shown in KB as total minus free memory.
                    int free = (int)(Runtime.getRuntime().freeMemory() / 1024);
                    int total = (int)(Runtime.getRuntime().totalMemory() / 1024);
                    if (widgets != null && widgets[1] != null && widgets[1].image != null) {
                        setClip(graphics, seq, seq, screenWidth, screenHeight);
                        graphics.setColor(-16777216);
                        fillRect(graphics, 0, 0, screenWidth, 20);
                        graphics.setColor(-1);
                        drawText("HEAP = " + (total - free) + "K / " + total + "K" + "    usetime :" + formatElapsed(), 5, 5, 20);
                    }
                }
                if (debugFlags[4]) {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 70, 14);
                    graphics.setColor(-1);
                    drawText("CAM::" + Integer.toString(highScore), 2, 2, 20);
                }
                // Runs after all screen drawing, so the debug menu drawn below when blinkEnabled
                // lies on top of it.
                Sprite.endFrame();
                if (blinkEnabled) {
                    drawDebugMenu();
                }
            }
        } catch (Exception e) {
            runState = -1;
        }
        // Clearing the re-entry guard lets the next paint run.
        firstRun = false;
        backBuffer  = null;
        forceRedraw = false;
    }

    /**
     * Skips the clear when startLoop has not yet allocated the arrays.
     */
    private static void clearHistory() {
        if (recordBuffer != null && activeLevels != null) {
            for (int i = 0; i < sparkCount; i++) {
                recordBuffer[i] = 0;
                activeLevels[i] = 0;
            }
        }
    }

    private static int totalMillis = 0;
    /**
     * Target frame period in milliseconds for the adaptive sleep in run.
     */
    private static int frameMillis = 62;
    /**
     * Number of slots in recordBuffer and activeLevels.
     */
    private static int sparkCount    = 25;
    private static byte[] recordBuffer;
    private static byte[] activeLevels;
    private static long pausedAt       = 0;
    private static long lastFrameTime     = 0;
    static int frameDelta = 0;
    static int frameTime = 0;
    private static Random random;
    /**
     * Remaining time in milliseconds during which paint wipes slot history; Integer.MAX_VALUE
     * means it never counts down.
     */
    private static int flashMillis   = 0;
    private static int lastLightTime = 0;
    private static int lightInterval;
    private static MIDlet midlet;
    private static byte[][] stringData;

    // rounds an 8.8 fixed-point value to an integer
    static final int fromFixed(int n) {
        // 0x180 (1.5) gives (0x180 + 0x80) >> 8 = 2, and -0x180 gives -1, so halves round toward
        // positive infinity.
        return n + 0x80 >> 8;
    }

    /**
     * Compares sign bits; zero counts as non-negative, so sameSign(-3, 0) is false.
     */
    private static boolean sameSign(int a, int b) {
        return (a ^ b) >= 0;
    }

    /**
     * For hi above lo the result lies in lo..hi-1: with lo=2 and hi=5, val % 3 gives 0..2 and the
     * result 2..4; equal bounds return hi.
     */
    static int randomRange(int lo, int hi) {
        if (hi == lo) return hi;
        int val = random.nextInt();
        if (val < 0) val = -val;
        return lo + val % (hi - lo);
    }

    static int tableSize;
    private static int[] atanTable;

    static int quarterPeriod;
    static int halfPeriod;
    private static int threeQuarterMark;
    static int fullPeriod;

    /**
     * Reads modPeriod, which covers angles 0..quarterPeriod, and folds the other quadrants onto it
     * with sign changes; the mask only works as a modulo when fullPeriod is a power of two.
     */
    static int sine(int a) {
        if (a < 0) a = -a;
        a &= fullPeriod - 1;
        if (a <= quarterPeriod) return modPeriod[a];
        // A value between quarterPeriod and halfPeriod is mirrored to halfPeriod - a, and one in
        // the third quadrant is shifted back by halfPeriod and negated.
        if (a < halfPeriod) return -modPeriod[halfPeriod - a];
        if (a <= threeQuarterMark) return -modPeriod[a - halfPeriod];
        return modPeriod[fullPeriod - a];
    }

    /**
     * Returns the sine a quarter period earlier divided by sine(a), scaled by 256, and
     * Integer.MAX_VALUE when the sine is 0.
     */
    static int cotangent(int a) {
        int s = sine(a);
        if (s == 0) return Integer.MAX_VALUE;
        return ((sine(quarterPeriod - a) << 8) / s);
    }

    /**
     * Bisects between lo and hi on cotangent, keeping lo+1 < hi, and finally picks hi when target
     * is at least cotangent(hi), otherwise lo.
     */
    private static int searchAngle(int lo, int hi, int target) {
        while (lo + 1 < hi) {
            int mid = (lo + hi) >> 1;
            if (target > cotangent(mid)) lo = mid;
            else                               hi = mid;
        }
        return target >= cotangent(hi) ? hi : lo;
    }

    static int angleOf(int dx, int dy) {
        // Built on first use with tableSize+1 entries: entry 0 is 0, and for a positive tableSize
        // entry h is searchAngle(0, quarterPeriod, h).
        if (atanTable == null) {
            atanTable = new int[tableSize + 1];
            for (int h = 0; h < tableSize + 1; h++) {
                atanTable[h] = tableSize > 0 ?
                        (h > 0 ? searchAngle(0,                 quarterPeriod, (h * tableSize) / tableSize)
                        : h == 0 ? 0
                        : searchAngle(threeQuarterMark, fullPeriod, (h * tableSize) / tableSize))
                        : (tableSize == 0 ?
                        (h > 0 ? quarterPeriod
                        : h == 0 ? 0
                        : threeQuarterMark)
                        : (h > 0 ? searchAngle(quarterPeriod, halfPeriod, (h * tableSize) / tableSize)
                        : h == 0 ? halfPeriod
                        : searchAngle(halfPeriod, threeQuarterMark, (h * tableSize) / tableSize)));
            }
        }
        // A zero dx gives quarterPeriod for positive dy, threeQuarterMark for negative dy, and 0
        // for the origin.
        if (dx == 0) {
            if (dy > 0) return quarterPeriod;
            if (dy == 0) return 0;
            return threeQuarterMark;
        }
        if (dx > 0) {
            if (dy >= 0) {
                // In each octant the smaller component over the larger, scaled by tableSize,
                // indexes atanTable; dx=10, dy=5 reads entry tableSize/2, and the quadrant's base
                // angle is added or subtracted.
                if (dx >= dy) return atanTable[(dy * tableSize) / dx];
                return quarterPeriod - atanTable[(dx * tableSize) / dy];
            }
            int ndy = -dy;
            if (dx >= ndy) return fullPeriod - atanTable[(ndy * tableSize) / dx];
            return threeQuarterMark + atanTable[(dx * tableSize) / ndy];
        }
        int ndx = -dx;
        if (dy >= 0) {
            if (ndx >= dy) return halfPeriod - atanTable[(dy * tableSize) / ndx];
            return quarterPeriod + atanTable[(ndx * tableSize) / dy];
        }
        int ndy = -dy;
        if (ndx >= ndy) return halfPeriod + atanTable[(ndy * tableSize) / ndx];
        return threeQuarterMark - atanTable[(ndx * tableSize) / ndy];
    }

    private static int[] sqrtTable;

    /**
     * Each branch shifts n right by an even count so the index falls in 64..255 (64..127 at the
     * top), and scales the entry back by half that count; the shifts fit a table holding 16 times
     * the root of the index, so n=0x10000 reads entry 64 and doubles it.
     */
    static int sqrtFixed(int n) {
        if (n >= 0x10000) {
            if (n >= 0x1000000) {
                if (n >= 0x10000000) {
                    if (n >= 0x40000000) return sqrtTable[n >> 24] << 8;
                    else                                 return sqrtTable[n >> 22] << 7;
                } else if (n >= 0x4000000) return sqrtTable[n >> 20] << 6;
                else                                     return sqrtTable[n >> 18] << 5;
            } else if (n >= 0x100000) {
                if (n >= 0x400000) return sqrtTable[n >> 16] << 4;
                else                                 return sqrtTable[n >> 14] << 3;
            } else if (n >= 0x40000) return sqrtTable[n >> 12] << 2;
            else                                     return sqrtTable[n >> 10] << 1;
        } else if (n >= 0x100) {
            if (n >= 0x1000) {
                if (n >= 0x4000) return sqrtTable[n >> 8];
                else                                 return sqrtTable[n >> 6] >> 1;
            } else if (n >= 0x400) return sqrtTable[n >> 4] >> 2;
            else                                     return sqrtTable[n >> 2] >> 3;
        } else if (n >= 0) return sqrtTable[n] >> 4;
        // Negative input returns 0.
        return 0;
    }

    /**
     * r is read as {left, top, right, bottom}, and edges are inclusive: a rectangle ending at x 10
     * overlaps a range starting at 10.
     */
    static final boolean rectOverlaps(int[] r, int px1, int py1, int px2, int py2) {
        if (r[2] < px1) return false;
        if (r[0] > px2) return false;
        if (r[3] < py1) return false;
        if (r[1] > py2) return false;
        return true;
    }

    static int intersectX;

    /**
     * Returns 0 when segments AB and CD do not meet, -1 when they pass the tests but are parallel,
     * and 1 when they cross, with the crossing's rounded x stored in intersectX.
     */
    static int segmentIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long segLenX = bx - ax;
        long cdx = cx - dx;
        int maxAx;
        // After this swap bx holds the smaller x of AB and is no longer B's coordinate; later
        // steps use segLenX, which was taken first.
        if (segLenX < 0) { maxAx = ax; }
        else                  { maxAx = bx; bx = ax; }
        // bx now holds the smaller x of segment AB
        if (cdx > 0) {
            if (maxAx < dx || cx < bx) return 0;
        } else if (maxAx < cx || dx < bx) return 0;
        long segLenY = by - ay;
        long cdy = cy - dy;
        int minAy;
        if (segLenY < 0) { minAy = by; by = ay; }
        else                  { minAy = ay; }
        // by now holds the larger y of segment AB
        if (cdy > 0) {
            if (by < dy || cy < minAy) return 0;
        } else if (by < cy || dy < minAy) return 0;
        long ax_cx = ax - cx;
        long ay_cy = ay - cy;
        // segT1/segDiffX is the crossing's position along AB and segT2/segDiffX its position along
        // CD; each must lie in 0..1, compared with the sign of segDiffX taken into account.
        long segT1 = cdy * ax_cx - cdx * ay_cy;
        long segDiffX = segLenY * cdx - segLenX * cdy;
        if (segDiffX > 0) {
            if (segT1 < 0 || segT1 > segDiffX) return 0;
        } else if (segT1 > 0 || segT1 < segDiffX) return 0;
        long segT2 = segLenX * ay_cy - segLenY * ax_cx;
        if (segDiffX > 0) {
            if (segT2 < 0 || segT2 > segDiffX) return 0;
        } else if (segT2 > 0 || segT2 < segDiffX) return 0;
        // Parallel segments reach this point only when their extents overlap.
        if (segDiffX == 0) return -1;
        long num = segT1 * segLenX;
        // rounds the division to the nearest integer
        long half = (num ^ segDiffX) >= 0 ? segDiffX >> 1 : -segDiffX >> 1;
        intersectX = (int) (ax + (num + half) / segDiffX);
        return 1;
    }
    private static int[] modPeriod;

    /**
     * Truncates the weighted sum toward zero after dividing by 65536, and b counts twice: a=c=0,
     * b=1000, d=32768 gives 1000.
     */
    private static final int bilinearSum(int a, int b, int c, int d, int e, int f) {
        return (a * e + (b << 1) * d + c * f) / (1 << 16);
    }

}
