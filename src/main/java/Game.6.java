/*
 * Composes one game frame on the shared static Graphics. Game keeps the game's state in static
 * fields, and other classes read and write them. renderFrame draws in layers, from bottom to top:
 * two lazily built rows of background units, the queued world units, flash, border and bonus bar,
 * letterbox fade, health and focus bars, then either camera-scroll arrows or the player HUD. After
 * those come a tiled square transition, the text panel, a ready overlay on backBuffer, a typed-out
 * message, four clocks, a damage tint and two notice boxes. Counters such as fadeLevel,
 * flashFrames, shakeFrames, cacheIndex, textState and animData move one step per call, so every
 * animation's speed is one step per rendered frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  /**
   * graphics is the main draw target. The shake tint below can reassign it to backBuffer, and that
   * assignment is still in place after the method returns.
   */
  public static Graphics graphics = null, backBuffer = null;
    static int frameTime;
    private static boolean aborted;
    private static Image backBuffer2;
    static int screenWidth = 320;
    static int frameNow, frameDelta;
    static int gameState;
    /**
     * Each array holds three left/right pairs of units. They are built on the first kind-one frame
     * and kept afterwards, so their positions persist from frame to frame.
     */
    private static Unit[] actorsB, sprites2;
    public static boolean resuming;
    public static boolean gridDone;
    /**
     * The transition reads this as a 16-by-16 grid of square sizes indexed (row << 4) + column.
     * Sizes grow by 2 up to 20 px, and the last element reaching 20 marks the whole grid as done.
     */
    private static short[] animData;
    public static boolean bloodEnabled, dirty;
    private static boolean inputLocked;
    private static boolean busy;
    private static boolean fadeOut;
    /**
     * Height in pixels of the black bars at the top and bottom of the screen. It moves by 4 per
     * frame within 0..22.
     */
    private static int fadeLevel;
    private static int lastTickY;
    static int lastW, lastH;
    public static boolean frameSkip;
    static boolean savePending, loadPending;
    public static int ammo;
    public static int score;
    private static int combo;
    static int bonusTotal;
    public static int highScore;
    public static int shakeX;
    public static int shakeY, cameraX, cameraY;
    public static int rowOffset;
    private static int shakeFrames;
    private static int frameIndex;
    public static int health;
    private static boolean bossAlive;
    public static int clockTicks;
    public static Sprite hud, hud2;
    public static Animation activeScreen;
    private static byte[] data;
    private static int[] optionsMenuIds, savedSelections;
    public static int frameCount, baseX, cameraModeIndex;
    private static int flashFrames;
    private static short[][] animDurations;
    static boolean lockWalk;
    private static int idleTimer;
    public static boolean fullscreenMode;
    private static boolean screenPlaying;
    static Player player;
    static int cacheIndex;
    private static Image logoImage;
    private static short[] textWidths;
    private static byte[] tileData, levelData;
    /**
     * Scroll limits in the same 8-bit fixed-point units as cameraX and cameraY. They decide which
     * camera arrows are drawn.
     */
    private static int boundMinX, boundMinY, boundMaxX, boundMaxY;
    public static boolean hurryUp;
    static TextPanel renderer;
    private static byte[] attackTable;
    /**
     * Message state by index, as the message block uses it: [1] length limit of the typing effect,
     * [2] characters shown, [3] hold countdown, [4] opacity in percent, [5] window flag, [6] and
     * [7] position, [8] anchor, [9] skip-allowed flag, [10] and [11] window origin written back.
     */
    private static int[] textState;
    static byte[] mapData;
    private static Sprite menuLayer, currentScene;
    static boolean fastMode;
    public static Level[] actors;
    static String currentMessage;
    public static int hintTime;
    public static int phaseTimer;

    /**
     * Draws one frame: the background units, the level, the overlays, the text messages and the timers.
     */
    private void renderFrame() {
        // The full 320x240 clip is set first so that no clip left over from the previous frame
        // limits the background.
        setClip(graphics, 0, 0, 320, 240);
        // The unit queue is emptied here and flushed by runQueue after the units are drawn, so
        // each queue holds only this frame's entries.
        Unit.clearQueue();
        if (isKindOne(gameState)) {
            drawImageAt(graphics, backBuffer2, shakeX, shakeY);
            if (actorsB == null) {
                actorsB = new Unit[6];
                for (int i = 0; i < actorsB.length; i += 2) {
                    // Coordinates are fixed-point with 8 fractional bits: 8448 is 33 px, so each
                    // pair is created 33 px either side of rowOffset. i steps 0, 2, 4, which gives
                    // three pairs.
                    actorsB[i] = Unit.createUnit((rowOffset << 8) - 8448, 0, 24, -1, randomRange(0, 2), 20, -1);
                    actorsB[i + 1] = Unit.createUnit((rowOffset << 8) + 8448, 0, 24, -1, randomRange(0, 2), 20, -1);
                    actorsB[i].kind = actorsB[i + 1].kind = 6900;
                    actorsB[i].frame = actorsB[i + 1].frame = baseX + (i / 2) * 4388;
                    actorsB[i].stopMotion();
                    actorsB[i + 1].stopMotion();
                    Unit.resetDrawState();
                    actorsB[i].clearFlags(131072);
                    actorsB[i + 1].clearFlags(131072);
                    // Left units sit 80 px (20480) left of the 160 px screen centre (40960). Rows
                    // are 67 px (17152) apart, and the left unit is dropped a further 33.5 px
                    // (8576).
                    actorsB[i].posX = cameraX + 40960 - 20480;
                    actorsB[i].posY = cameraY + (i >> 1) * 17152 + 8576;
                    actorsB[i + 1].posX = cameraX + 40960 + 20480;
                    actorsB[i + 1].posY = cameraY + (i >> 1) * 17152;
                }
            }
            int i;
            for (i = 0; i < actorsB.length; i += 2) {
                // The clip is reapplied before every tick, so that each background unit is cut off
                // at Camera.offsetY plus the shake offset whatever clip the previous tick left.
                setClip(graphics, 0, 0, 320, (Camera.offsetY + shakeY));
                actorsB[i].tick();
                setClip(graphics, 0, 0, 320, (Camera.offsetY + shakeY));
                actorsB[i + 1].tick();
            }
            setClip(graphics, 0, 0, 320, 240);
            if (sprites2 == null) {
                sprites2 = new Unit[6];
                for (i = 0; i < sprites2.length; i += 2) {
                    sprites2[i] = Unit.createUnit((rowOffset << 8) - 8448, 0, 17, -1, randomRange(1, 3), 20, -1);
                    sprites2[i + 1] = Unit.createUnit((rowOffset << 8) + 8448, 0, 17, -1, randomRange(1, 3), 20, -1);
                    sprites2[i].kind = sprites2[i + 1].kind = 6991;
                    sprites2[i].frame = sprites2[i + 1].frame = baseX + (i / 2) * 4388;
                    sprites2[i].stopMotion();
                    sprites2[i + 1].stopMotion();
                    Unit.resetDrawState();
                    sprites2[i].clearFlags(131072);
                    sprites2[i + 1].clearFlags(131072);
                    // For pair index p = i >> 1, the left unit is at 160 - 92(p+1) px and the
                    // right one at 160 + 92p + 46 px. For p = 0 that gives 68 px and 206 px.
                    sprites2[i].posX = 40960 - ((i >> 1) + 1) * 23552;
                    sprites2[i].posY = cameraY + Camera.offsetX;
                    sprites2[i + 1].posX = 40960 + (i >> 1) * 23552 + 11776;
                    sprites2[i + 1].posY = cameraY + Camera.offsetX;
                }
            }
            for (i = 0; i < sprites2.length; i += 2) {
                setClip(graphics, 0, 0, 320, (Camera.offsetY + shakeY));
                sprites2[i].tick();
                setClip(graphics, 0, 0, 320, (Camera.offsetY + shakeY));
                sprites2[i + 1].tick();
            }
            setClip(graphics, 0, 0, 320, 240);
        }
        Unit.setDrawMode(0);
        if (isKindThree(gameState) || isCurrentKindFour()) {
            Unit.drawUnits(graphics);
        }
        // Flushes what was queued since clearQueue; it runs after drawUnits, so queued drawing
        // lands on top of the units.
        Unit.runQueue();
        if (player == null) {
            if (flashFrames >= 0) {
                // The counter is decremented before the test, so a run starting at 8 gives 7
                // (red), 6, 5 (white), 4 and so on. Once it passes 0 it is -1, -1 % 4 is -1 in
                // Java, and nothing more is drawn.
                if (--flashFrames % 4 == 3) {
                    graphics.setColor(0xff0000);
                    fillRect(graphics, 0, 0, 320, 240);
                }
                if (flashFrames % 4 == 1) {
                    graphics.setColor(-1);
                    fillRect(graphics, 0, 0, 320, 240);
                }
            }
            // The border colour follows bloodEnabled: red when set, green otherwise.
            if (bloodEnabled) {
                setDrawBorder(0xff0000);
            } else {
                setDrawBorder(0x98DB67);
            }
        }
        if (isKindOne(gameState)) {
            if (bloodEnabled) {
                setDrawBorder(0xff0000);
            } else {
                setDrawBorder(0x98DB67);
            }
            // Bonus fill bar: combo counts frames, and k = i * combo / bonusTotal is the filled
            // height. With i = 40 and bonusTotal = 20, combo 1 gives 2 px; at combo 21, k = 42 >
            // 40, so both counters reset and the bar disappears.
            if (bonusTotal != 0) {
                combo++;
                int i = actors[43].widthOf(actors[43].indexOf(188, 0));
                int j = actors[43].extentOf(actors[43].indexOf(188, 0));
                int k;
                if ((k = i * combo / bonusTotal) > i) {
                    combo = 0;
                    bonusTotal = 0;
                }
                else {
                    actors[43].drawFrame(graphics, 188, 0, 10, 170, 0, 0, 0);
                    actors[43].drawFrame(graphics, 189, 0, 10, 170, 0, 0, 0);
                    int l = 9 - j / 2;
                    // The column is clipped to k pixels from its top, at 170 - i - 1, and frame
                    // 188 is redrawn through it over the full bar, so the fill grows with combo.
                    setClip(graphics, l, 170 - i - 1, j + 1, k);
                    actors[43].drawFrame(graphics, 188, 0, 10, 170, 0, 0, 0);
                    setClip(graphics, 0, 0, 320, 240);
                }
            }
        }
        if (fullscreenMode) {
            player.tick();
        }
        if (fadeOut) {
            // Fading in steps 0, 4, ..., 20, 24, and 24 is clamped to 22. Fading out steps 22, 18,
            // ..., 2, -2, which is clamped to 0.
            if (fadeLevel < 22 && (fadeLevel += 4) > 22) {
                fadeLevel = 22;
            }
        }
        else if (fadeLevel > 0 && (fadeLevel -= 4) < 0) {
            fadeLevel = 0;
        }
        if (fadeLevel > 0) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 320, fadeLevel);
            fillRect(graphics, 0, 240 - fadeLevel, 320, fadeLevel);
        }
        if (isCurrentKindFour() || isStateSeven() || isMenuState()) {
            Unit.drawSelectedHealth();
            Unit.drawConnections(graphics);
        }
        if (!isStateEight()) {
            Unit.drawSelectedHealth();
        }
        else if (!frameSkip) {
            Unit.drawFocusBar();
            Unit.drawFocusHealth();
        }
        // In unit state 69 two sprite layers are animated at screen centre (160,120), scaled by
        // frameDelta. Scroll arrows are then drawn in place of the normal player HUD.
        if (player != null && ((Unit) player).state == 69) {
            Graphics graphics1 = graphics;
            if (menuLayer == null) {
                menuLayer = new Sprite(actors[47], 0, 0);
            }
            else if (menuLayer.image != actors[47]) {
                menuLayer.setImage(actors[47]);
            }
            menuLayer.setFrame(69, -1);
            menuLayer.setScale(frameDelta);
            menuLayer.originX = 160;
            menuLayer.originY = 120;
            menuLayer.advance();
            if (currentScene == null) {
                currentScene = new Sprite(actors[47], 0, 0);
            }
            currentScene.setFrame(76, -1);
            currentScene.setScale(frameDelta);
            currentScene.originX = 160;
            currentScene.originY = 120;
            currentScene.advance();
            // The arrows and hint are skipped while activeScreen has finished, while renderer
            // reports infinite, or in camera mode 5.
            if ((activeScreen == null || !activeScreen.isFinished()) && (renderer == null || renderer != null && !renderer.isInfinite()) && cameraModeIndex != 5) {
                if (cameraX > boundMinX) {
                    menuLayer.image.drawFrame(graphics1, 72, 0, 160, 120, 0, 0, 0);
                }
                // 0x14000 is 320 px in 8-bit fixed point and 0xf000 is 240 px. So an arrow appears
                // only while the screen's far edge is still short of the bound on that side.
                if (cameraX + 0x14000 < boundMaxX) {
                    menuLayer.image.drawFrame(graphics1, 73, 0, 160, 120, 0, 0, 0);
                }
                if (cameraY > boundMinY) {
                    menuLayer.image.drawFrame(graphics1, 70, 0, 160, 120, 0, 0, 0);
                }
                if (cameraY + 0xf000 < boundMaxY) {
                    menuLayer.image.drawFrame(graphics1, 71, 0, 160, 120, 0, 0, 0);
                }
                // The hint text shows while idleTimer is below 32. Reaching 32 resets the timer to
                // 0 and drops the hint for that frame.
                if (idleTimer < 32) {
                    actors[1].setFontStyle(0);
                    actors[1].drawText(graphics1, getPageString(178), 160, 20, 17);
                }
                else {
                    idleTimer = 0;
                }
            }
        }
        else {
            Unit.paintPlayerHud();
            Unit.issueOrders();
        }
        Graphics graphics2 = graphics;
        graphics.setColor(0);
        // Tiled transition: growing squares cover the screen, shrinking squares reveal it
        transition: {
            // While covering (inputLocked), nothing is drawn once gridDone is set. With neither
            // mode active and the grid unstarted, the screen is simply painted black.
            if (inputLocked) {
                if (gridDone) {
                    break transition;
                }
            }
            else if (!resuming && animData[0] == 0) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, 320, 240);
                break transition;
            }
            // When resuming, a finished grid means a fully black screen, so it is filled directly
            // instead of drawing 256 squares.
            if (resuming) {
                if (animData[animData.length - 1] >= 20) {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, 320, 240);
                    break transition;
                }
                if (gridDone) {
                    break transition;
                }
            }
            graphics2.setColor(0);
            if (resuming) {
                if (animData[0] == 0) {
                    animData[0] = 1;
                }
                // i is one more than the count of non-zero entries at the start of row 0, so the
                // active square region grows by one cell per frame as row 0 starts up. This gives
                // a diagonal sweep from the top-left.
                int i = 1;
                int j;
                for (j = 0; j < 16 && animData[j] != 0; j++) {
                    i++;
                }
                for (j = 0; j < i && j < 16; j++) {
                    for (int k = 0; k < i && k < 16; k++) {
                        if (animData[(j << 4) + k] < 20) {
                            // The square is centred in its 20 px cell: size 6 gives an offset of
                            // (20 - 6) >> 1 = 7. Here drawing happens before the size grows, and
                            // sizes stay frozen in fastMode.
                            graphics2.fillRect(k * 20 + (20 - animData[(j << 4) + k] >> 1), j * 20 + (20 - animData[(j << 4) + k] >> 1), animData[(j << 4) + k], animData[(j << 4) + k]);
                            if (!fastMode) {
                                animData[(j << 4) + k] += 2;
                            }
                        }
                        else {
                            graphics2.fillRect(k * 20, j * 20, 20, 20);
                        }
                    }
                }
                if (animData[animData.length - 1] >= 20) {
                    gridDone = true;
                }
            }
            // In this branch the sizes grow first, and each cell then draws the remaining 20 -
            // size square, centred by size >> 1. So black cells shrink open as the grid advances.
            if (inputLocked) {
                if (animData[0] == 0) {
                    animData[0] = 1;
                }
                int i = 1;
                int j;
                for (j = 0; j < 16 && animData[j] != 0; j++) {
                    i++;
                }
                if (!fastMode) {
                    for (j = 0; j < i && j < 16; j++) {
                        for (int k = 0; k < i && k < 16; k++) {
                            if (animData[(j << 4) + k] < 20) {
                                animData[(j << 4) + k] += 2;
                            }
                        }
                    }
                }
                // All 256 cells are drawn here, not only the active region, because cells not yet
                // started (size 0) must stay fully black.
                for (j = 0; j < 16; j++) {
                    for (int k = 0; k < 16; k++) {
                        if (animData[(j << 4) + k] < 20) {
                            graphics2.fillRect(k * 20 + (animData[(j << 4) + k] >> 1), j * 20 + (animData[(j << 4) + k] >> 1), 20 - animData[(j << 4) + k], 20 - animData[(j << 4) + k]);
                        }
                    }
                }
                if (animData[animData.length - 1] >= 20) {
                    gridDone = true;
                }
            }
        }
        if (renderer != null) {
            renderer.paint();
        }
        if (player != null && player.ready && !frameSkip) {
            if (actors[47] != null) {
                // The ready overlay steps frame 68 once every third frameTime and wraps at its
                // frame count. It is drawn onto backBuffer, not graphics.
                if (frameTime % 3 == 0) {
                    frameIndex++;
                }
                int i = actors[47].countFrames(68);
                if (frameIndex >= i) {
                    frameIndex = 0;
                }
                actors[47].drawFrame(backBuffer, 68, frameIndex, 160, 120, 0, 0, 0);
                int[] offset = new int[4];
                // measureOffset fills offset, and four black rectangles are then drawn with edges
                // at 160 ± offset[0] and 120 ± offset[1] around the frame drawn by actors[64].
                actors[64].measureOffset(0, 0, 0, offset, 0, false);
                backBuffer.setColor(0);
                fillRect(backBuffer, 0, 0, 160 + offset[0], 240);
                fillRect(backBuffer, 160 - offset[0], 0, 160, 240);
                fillRect(backBuffer, 0, 0, 320, 120 + offset[1]);
                fillRect(backBuffer, 0, 120 - offset[1], 320, 120);
                actors[64].drawFrame(backBuffer, 0, 0, 160, 120, 0, 0, 0);
            }
            // The same visibility test as the camera arrows, with the idleTimer check included.
            // When it fails, idleTimer is reset.
            if ((activeScreen == null || !activeScreen.isFinished()) && (renderer == null || renderer != null && !renderer.isInfinite()) && cameraModeIndex != 5 && idleTimer < 32) {
                actors[1].drawLayout(backBuffer, getPageString(179), actors[1].layoutText(getPageString(179), 200, false), 160, 25, 0, 4, 17, -1, false);
                actors[1].setFontStyle(0);
                actors[1].drawLayout(backBuffer, getPageString(180), actors[1].layoutText(getPageString(180), 200, false), 160, 175, 0, 4, 17, -1, false);
            }
            else {
                idleTimer = 0;
            }
            Unit.paintOverlay(backBuffer);
        }
        Graphics graphics3 = graphics;
        message: {
            // Messages are suppressed while hintTime is still counting, so the hint band and a
            // message never draw together.
            if (currentMessage != null && hintTime <= 0) {
                textState[2]++;
                actors[1].setText(currentMessage, null);
                String s;
                // Typing effect: while the shown count is under textState[1], the first
                // textState[2] characters are followed by one random capital letter, so the next
                // character seems to flicker in.
                if (textState[2] < textState[1] && isTextScrambled()) {
                    s = new StringBuffer().append(currentMessage.substring(0, textState[2])).append((char) ('A' + randomRange(0, 25))).toString();
                }
                else {
                    s = currentMessage;
                    textState[3]--;
                    boolean flag = false;
                    // Mask 16416 lets the player skip the hold when textState[9] is 1. Setting
                    // textState[3] to 0 keeps the hold expired on the frames after.
                    if (textState[3] <= 0 || textState[9] == 1 && (isJustPressed(16416) || isHeld(16416))) {
                        flag = true;
                        textState[3] = 0;
                    }
                    if (flag) {
                        // Opacity falls 12 points per frame with a window and 3 without. Once it
                        // is 3 or less the message is hidden. Otherwise alpha is opacity * 255 /
                        // 100, so 50 gives 127.
                        if (textState[5] == 1) {
                            textState[4] -= 12;
                        }
                        else {
                            textState[4] -= 3;
                        }
                        if (textState[4] - 3 <= 0) {
                            hideText();
                            break message;
                        }
                        actors[1].setAlpha(0, textState[4] * 0xff / 100);
                    }
                }
                if (textState[5] == 1) {
                    // textWidths[0] is used below as a line count: it multiplies charHeight for
                    // the window height and the upward shift.
                    textWidths = actors[0].layoutText(currentMessage, 300, false);
                    int i = textState[6] - 3;
                    int j = textState[7] - 3;
                    int l = textState[8];
                    // 0x2b tests the four anchor bits. Bit 8 shifts left by the full width and bit
                    // 1 by half. Bit 0x20 shifts up by the full height and bit 2 by half.
                    if ((l & 0x2b) != 0) {
                        if ((l & 8) != 0) {
                            i -= Level.charWidth;
                        }
                        else if ((l & 1) != 0) {
                            i -= Level.charWidth >> 1;
                        }
                        if ((l & 0x20) != 0) {
                            j -= Level.charHeight * textWidths[0];
                        }
                        else if ((l & 2) != 0) {
                            j -= (Level.charHeight * textWidths[0]) >> 1;
                        }
                    }
                    // The window alpha tracks the message opacity: 100 percent gives 160 in the
                    // top byte of the colour.
                    setDrawColor(((textState[4] * 160 / 100) << 24));
                    drawWindow(i, j, 6 + Level.charWidth, 6 + textWidths[0] + Level.charHeight * textWidths[0]);
                    textState[10] = i;
                    textState[11] = j;
                }
                actors[1].setFontStyle(2);
                // From 300 px of width the message is wrapped and drawn through a layout. That
                // path draws currentMessage, so the typed prefix s is used only on the single-line
                // path.
                if (Level.charWidth >= 300) {
                    textWidths = actors[1].layoutText(currentMessage, 300, false);
                    actors[1].drawLayout(graphics3, currentMessage, textWidths, textState[6], textState[7], 0, 999, textState[8], -1, false);
                }
                else {
                    actors[1].drawText(graphics3, s, textState[6], textState[7], textState[8]);
                }
                // Restores full alpha so that later text using the same font is not drawn faded.
                actors[1].setAlpha(0, 255);
            }
        }
        // ammo is formatted as milliseconds. For 83450: 83 s gives "01:", 83 % 60 = 23 gives
        // "01:23.", and 83450 / 10 % 100 = 45 gives "01:23.45". Values at or below zero are
        // clamped and not drawn.
        if (ammo <= 0) {
            ammo = 0;
        }
        else if (!isCurrentKindFour() || hurryUp && Player.finished) {
            actors[1].setFontStyle(0);
            int i = ammo / 1000;
            String minutesText;
            if (i / 60 <= 0) {
                minutesText = "00:";
            }
            else if (i / 60 < 10) {
                minutesText = new StringBuffer().append("0").append(Integer.toString(i / 60)).append(":").toString();
            }
            else {
                minutesText = new StringBuffer().append(Integer.toString(i / 60)).append(":").toString();
            }
            String secondsText;
            if ((i %= 60) <= 0) {
                secondsText = new StringBuffer().append(minutesText).append("00.").toString();
            }
            else if (i < 10) {
                secondsText = new StringBuffer().append(minutesText).append("0").append(Integer.toString(i)).append(".").toString();
            }
            else {
                secondsText = new StringBuffer().append(minutesText).append(Integer.toString(i)).append(".").toString();
            }
            String clockText;
            if ((i = ammo / 10 % 100) <= 0) {
                clockText = new StringBuffer().append(secondsText).append("00").toString();
            }
            else if (i < 10) {
                clockText = new StringBuffer().append(secondsText).append("0").append(Integer.toString(i)).toString();
            }
            else {
                clockText = new StringBuffer().append(secondsText).append(Integer.toString(i)).toString();
            }
            graphics.setColor(0);
            // The 90x30 area is blacked out first so the new digits do not overdraw the previous
            // frame's.
            fillRect(graphics, 240, 55, 90, 30);
            actors[1].drawText(graphics, clockText, 240, 55, 20);
        }
        // Same mm:ss.hh format as above, but drawn in font style 2 at the position held in
        // clockTicks and frameCount.
        if (health <= 0) {
            health = 0;
        }
        else {
            actors[1].setFontStyle(2);
            int i;
            String minutesText;
            if ((i = health / 1000) / 60 <= 0) {
                minutesText = "00:";
            }
            else if (i / 60 < 10) {
                minutesText = new StringBuffer().append("0").append(Integer.toString(i / 60)).append(":").toString();
            }
            else {
                minutesText = new StringBuffer().append(Integer.toString(i / 60)).append(":").toString();
            }
            String secondsText;
            if ((i %= 60) <= 0) {
                secondsText = new StringBuffer().append(minutesText).append("00.").toString();
            }
            else if (i < 10) {
                secondsText = new StringBuffer().append(minutesText).append("0").append(Integer.toString(i)).append(".").toString();
            }
            else {
                secondsText = new StringBuffer().append(minutesText).append(Integer.toString(i)).append(".").toString();
            }
            String clockText;
            if ((i = health / 10 % 100) <= 0) {
                clockText = new StringBuffer().append(secondsText).append("00").toString();
            }
            else if (i < 10) {
                clockText = new StringBuffer().append(secondsText).append("0").append(Integer.toString(i)).toString();
            }
            else {
                clockText = new StringBuffer().append(secondsText).append(Integer.toString(i)).toString();
            }
            actors[1].drawText(graphics, clockText, clockTicks, frameCount, 20);
            actors[1].setFontStyle(0);
        }
        if (hintTime <= 0) {
            hintTime = 0;
        }
        else {
            actors[1].setFontStyle(0);
            int i;
            String minutesText;
            // Under a minute the minutes are omitted and the seconds are unpadded: 7500 shows "7",
            // 65000 shows "01:5", and 0 to 999 ms show "0".
            if ((i = hintTime / 1000) / 60 <= 0) {
                minutesText = "";
            }
            else if (i / 60 < 10) {
                minutesText = new StringBuffer().append("0").append(Integer.toString(i / 60)).append(":").toString();
            }
            else {
                minutesText = new StringBuffer().append(Integer.toString(i / 60)).append(":").toString();
            }
            String clockText;
            if ((i %= 60) <= 0) {
                clockText = new StringBuffer().append(minutesText).append("0").toString();
            }
            else if (i < 10) {
                clockText = new StringBuffer().append(minutesText).append("").append(Integer.toString(i)).append("").toString();
            }
            else {
                clockText = new StringBuffer().append(minutesText).append(Integer.toString(i)).append("").toString();
            }
            // The hint is drawn over a full-width translucent band 30 px high starting at y 105.
            setDrawColor(-1442840576);
            drawWindow(0, 105, screenWidth, 30);
            actors[1].drawText(graphics, clockText, 200, 115, 20);
        }
        // The phase clock uses the same format but is drawn to backBuffer at the ammo clock's
        // position.
        if (phaseTimer <= 0) {
            phaseTimer = 0;
        }
        else {
            actors[1].setFontStyle(2);
            int i;
            String minutesText;
            if ((i = phaseTimer / 1000) / 60 <= 0) {
                minutesText = "00:";
            }
            else if (i / 60 < 10) {
                minutesText = new StringBuffer().append("0").append(Integer.toString(i / 60)).append(":").toString();
            }
            else {
                minutesText = new StringBuffer().append(Integer.toString(i / 60)).append(":").toString();
            }
            String secondsText;
            if ((i %= 60) <= 0) {
                secondsText = new StringBuffer().append(minutesText).append("00.").toString();
            }
            else if (i < 10) {
                secondsText = new StringBuffer().append(minutesText).append("0").append(Integer.toString(i)).append(".").toString();
            }
            else {
                secondsText = new StringBuffer().append(minutesText).append(Integer.toString(i)).append(".").toString();
            }
            String clockText;
            if ((i = phaseTimer / 10 % 100) <= 0) {
                clockText = new StringBuffer().append(secondsText).append("00").toString();
            }
            else if (i < 10) {
                clockText = new StringBuffer().append(secondsText).append("0").append(Integer.toString(i)).toString();
            }
            else {
                clockText = new StringBuffer().append(secondsText).append(Integer.toString(i)).toString();
            }
            actors[1].drawText(backBuffer, clockText, 240, 55, 20);
            actors[1].setFontStyle(0);
        }
        Unit.paintOverlay(graphics);
        // For shakeFrames frames a tint is applied, chosen by bloodEnabled. When the player is
        // ready, graphics is first switched to backBuffer, and it stays switched.
        if (shakeFrames > 0) {
            if (bloodEnabled) {
                if (player.isReady()) {
                    graphics = backBuffer;
                    fadeTint(1493106688);
                }
                else {
                    fadeTint(1493106688);
                }
            }
            else {
                if (player.isReady()) {
                    graphics = backBuffer;
                }
                fadeTint(1486971924);
            }
            shakeFrames--;
        }
        if (lockWalk) {
            actors[1].setFontStyle(0);
            String text = getPageString(171);
            actors[1].setText(text, null);
            // The notice box is centred on (160,90) and is as wide as the text plus the icon: 6 px
            // padding each side, and two text lines high plus 5.
            int iconWidth = actors[40].extentOf(5);
            int boxWidth = Level.charWidth + iconWidth;
            int boxHeight = Level.charHeight << 1;
            setDrawColor(-1610612736);
            drawWindow(160 - boxWidth / 2 - 6, 90 - boxHeight / 2 - 2, boxWidth + 12, boxHeight + 5);
            actors[40].drawItem(graphics, 5, 160 - boxWidth / 2 + actors[40].extentOf(5) / 2, 90, 6, 0, 0);
            actors[1].drawText(graphics, text, 160 - boxWidth / 2 + iconWidth, 90, 6);
        }
        // cacheIndex counts down the frames this banner stays up. The icon is 5 + Player.stage for
        // stages 0 to 4 and 5 otherwise, and a negative count is reset to 0.
        if (cacheIndex > 0) {
            cacheIndex--;
            actors[1].setFontStyle(0);
            int item = 5;
            if (Player.stage >= 0 && Player.stage <= 4) {
                item = 5 + Player.stage;
            }
            String text = getPageString(177);
            actors[1].setText(text, null);
            int iconWidth = actors[14].extentOf(item);
            int boxWidth = Level.charWidth + iconWidth + 10;
            int halfHeight = Level.charHeight + 3;
            int left = 160 - boxWidth / 2;
            setDrawColor(-1610612736);
            // A full-width band centred on y 120, 2 * (charHeight + 3) px tall, with the icon and
            // text centred on the text plus icon width.
            drawWindow(0, 120 - halfHeight, 320, halfHeight << 1);
            actors[14].drawItem(graphics, item, left - actors[14].offsetOf(item), 115, 0, 0, 0);
            actors[1].drawText(graphics, text, left + iconWidth + 10, 119, 6);
        }
        else {
            cacheIndex = 0;
        }
    }
}
