/*
 * MainCanvas keeps the game's shared display state in static fields and paints a frame in layers.
 * The order is: scene background and decorations, entity layers and shadows, HUD and progress bar,
 * letterbox bars, the scroll-view overlay or entity pointers, the tile transition, popup, loading
 * screen, typed message, timers, screen flash and notices. Many steps also advance their own
 * counters while painting (progressTick, letterboxHeight, transitionTiles, loadingFrame,
 * messageState, flashFrames, rankNoticeTimer), so each call moves those animations one step. Most
 * drawing here targets screenGraphics; the loading screen and lap time go to bufferGraphics, so
 * both must be set before painting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static int gameMode;
    static boolean settingsChanged;
    public static Sprite cursorSprite;
    public static Sprite menuSprite;
    public static Sprite titleSprite;
    private static String statusText;
    private static boolean initialized;
    private static int[] layoutValues;
    static Popup popup;
    private static int[] scratchValues;
    private static byte[][] resourceData;
    public static boolean showFps;
    public static boolean lowDetail;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean dangerMode;
    public static int lives;
    static Level level;
    static int gameState;
    private static Sprite scrollArrowSprite;
    private static Sprite scrollOverlaySprite;
    /**
     * Six decoration entities in left/right pairs, built lazily on the first gameplay frame and
     * reused afterwards.
     */
    private static Entity[] lowerDecorations;
    private static Entity[] upperDecorations;
    /**
     * Frames elapsed on the progress bar; compared against progressDuration, and both are reset to
     * 0 once the fill passes the bar height.
     */
    private static int progressTick;
    /**
     * Length of the progress bar in frames; 0 hides the bar and also keeps the fill calculation
     * from dividing by zero.
     */
    static int progressDuration;
    private static short[][] textIndex;
    public static Banner banner;
    public static boolean soundEnabled;
    public static byte[][][] frameData;
    static final byte[] levelData;
    private static boolean transitionOpening;
    public static boolean transitionClosing;
    public static boolean transitionFinished;
    /**
     * Per-cell square size for the transition on a 16x16 grid of 40-pixel cells, indexed (row <<
     * 4) + col; values grow from 0 to 40, and the last entry reaching 40 marks the transition
     * finished.
     */
    private static short[] transitionTiles;
    public static int countdownTime;
    /**
     * Race time in milliseconds, shown as mm:ss.hh; zero or less hides it.
     */
    public static int raceTime;
    public static int bestTime;
    public static int bestTimeX;
    public static int bestTimeY;
    public static boolean showTimerOverlay;
    public static int lapTime;
    private static boolean letterboxOn;
    /**
     * Height in pixels of the black bars at top and bottom, moved by 4 per frame towards 22 or
     * towards 0 depending on letterboxOn.
     */
    private static int letterboxHeight;
    public static boolean drawLevelOverlay;
    public static boolean hideEntityHud;
    static int mapColumns;
    static int mapRows;
    public static int cameraX;
    public static int cameraY;
    public static int decorationPhase;
    public static int controlMode;
    public static int centerColumn;
    public static int centerRow;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    public static int shakeX;
    public static int shakeY;
    private static boolean menuLocked;
    static boolean frozen;
    private static boolean overlayHidden;
    public static TextRenderer[] sprites;
    public static int frameCounter;
    private static short[] lineBreaks;
    private static Image backgroundImage;
    /**
     * Blink counter for the hint texts; at 32 or more the hint is skipped for that frame and the
     * counter reset to 0.
     */
    private static int hintBlinkTick;
    /**
     * Message state: [1] count at which typing ends, [2] characters typed, [3] hold frames left,
     * [4] opacity in percent, [5] box flag, [6]/[7] text position, [8] anchor, [9] skip-by-key
     * flag, [10]/[11] last box corner.
     */
    private static int[] messageState;
    static String message;
    public static int selectedItem;
    /**
     * Frames left for the full-screen flash; decremented once per painted frame.
     */
    private static int flashFrames;
    private static int loadingFrame;
    static boolean showNotice;
    /**
     * Frames left to show the rank notice; zero or negative values are reset to 0.
     */
    static int rankNoticeTimer;
    /**
     * Main drawing target; the flash step may overwrite this static field with bufferGraphics, and
     * nothing in this method sets it back.
     */
    public static Graphics screenGraphics = null;
    public static Graphics bufferGraphics = null;
    static int tickDelta;
    static boolean hardMode;
    static int screenWidth = 640;
    private static boolean touchActive;
    static int animationFrame;
    static int frameTick;
    static final int referenceValue;
    static int animationCounter;

    // Draws one complete frame: scene, HUD, overlays, transitions, messages and timers.
    private void paintFrame() {
        // The clip is reset to the full 640x360 screen here and after each clipped section,
        // because setClip stays in force for all later drawing.
        setClip(screenGraphics, 0, 0, 640, 360);
        Entity.beginDraw();
        if (isGameplayState(gameState)) {
            // Background and the centre sprite both move with shakeX/shakeY; animation 3 of sheet
            // 17 cycles by frameTick modulo its frame count.
            drawImage(screenGraphics, backgroundImage, shakeX, shakeY);
            sprites[17].drawFrame(screenGraphics, 3, frameTick % sprites[17].getFrameCount(3), 320 + shakeX,
                    180 + shakeY, 0, 0, 0);
            // Built only once: the left entity of each pair starts at (centerColumn << 8) - 8448
            // and the right at + 8448, both on layer 6900, with each pair's phase offset by a
            // further 4388 so the three pairs animate out of step.
            if (upperDecorations == null) {
                upperDecorations = new Entity[6];
                for (int n = 0; n < upperDecorations.length; n += 2) {
                    upperDecorations[n] = Entity.create((centerColumn << 8) - 8448, 0, 24, -1, randomBetween(0, 2), 20, -1);
                    upperDecorations[n + 1] = Entity.create((centerColumn << 8) + 8448, 0, 24, -1, randomBetween(0, 2), 20, -1);
                    upperDecorations[n].layer = upperDecorations[n + 1].layer = 6900;
                    upperDecorations[n].phase = upperDecorations[n + 1].phase = decorationPhase + n / 2 * 4388;
                    upperDecorations[n].reset();
                    upperDecorations[n + 1].reset();
                    Entity.commitAll();
                    // Scale and positions are applied after commitAll; x is centred on cameraX +
                    // 81920 with 40960 on either side, each pair sits 17152 lower than the last,
                    // and the left one is offset another 8576 (half a step); for pair 1 the left y
                    // is cameraY + 25728 and the right y is cameraY + 17152.
                    upperDecorations[n].setScale(131072);
                    upperDecorations[n + 1].setScale(131072);
                    upperDecorations[n].x = cameraX + 81920 - 40960;
                    upperDecorations[n].y = cameraY + (n >> 1) * 17152 + 8576;
                    upperDecorations[n + 1].x = cameraX + 81920 + 40960;
                    upperDecorations[n + 1].y = cameraY + (n >> 1) * 17152;
                }
            }
            for (int n = 0; n < upperDecorations.length; n += 2) {
                // The clip is re-applied before every draw so each decoration is cut off at
                // Layout.viewBottom shifted by the vertical shake.
                setClip(screenGraphics, 0, 0, 640, Layout.viewBottom + shakeY);
                upperDecorations[n].draw();
                setClip(screenGraphics, 0, 0, 640, Layout.viewBottom + shakeY);
                upperDecorations[n + 1].draw();
            }
            setClip(screenGraphics, 0, 0, 640, 360);
            // Same lazy build for the lower row, on layer 6991 and with randomBetween(1, 3)
            // instead of (0, 2).
            if (lowerDecorations == null) {
                lowerDecorations = new Entity[6];
                for (int n = 0; n < lowerDecorations.length; n += 2) {
                    lowerDecorations[n] = Entity.create((centerColumn << 8) - 8448, 0, 17, -1, randomBetween(1, 3), 20, -1);
                    lowerDecorations[n + 1] = Entity.create((centerColumn << 8) + 8448, 0, 17, -1, randomBetween(1, 3), 20, -1);
                    lowerDecorations[n].layer = lowerDecorations[n + 1].layer = 6991;
                    lowerDecorations[n].phase = lowerDecorations[n + 1].phase = decorationPhase + n / 2 * 4388;
                    lowerDecorations[n].reset();
                    lowerDecorations[n + 1].reset();
                    Entity.commitAll();
                    lowerDecorations[n].setScale(131072);
                    lowerDecorations[n + 1].setScale(131072);
                    // Lower entities spread outward from x 81920 in steps of 23552 and sit at
                    // cameraY + Layout.groundLevel; for pair 0 the left one is at 58368 and the
                    // right at 93696.
                    lowerDecorations[n].x = 81920 - ((n >> 1) + 1) * 23552;
                    lowerDecorations[n].y = cameraY + Layout.groundLevel;
                    lowerDecorations[n + 1].x = 81920 + (n >> 1) * 23552 + 11776;
                    lowerDecorations[n + 1].y = cameraY + Layout.groundLevel;
                }
            }
            for (int n = 0; n < lowerDecorations.length; n += 2) {
                setClip(screenGraphics, 0, 0, 640, Layout.viewBottom + shakeY);
                lowerDecorations[n].draw();
                setClip(screenGraphics, 0, 0, 640, Layout.viewBottom + shakeY);
                lowerDecorations[n + 1].draw();
            }
            setClip(screenGraphics, 0, 0, 640, 360);
        }
        // Layer 0 and the shadows are drawn between beginDraw and endDraw; shadows appear only in
        // entity states or while racing.
        Entity.drawLayer(0);
        if (isEntityState(gameState) || isRacing()) {
            Entity.drawShadows(screenGraphics);
        }
        Entity.endDraw();
        // Without a level the HUD is drawn before its colour is chosen, while in gameplay states
        // the colour is set first; dangerMode picks between the two colours.
        if (level == null) {
            drawHud();
            if (dangerMode) {
                setHudColor(16711680);
            } else {
                setHudColor(10017639);
            }
        }
        if (isGameplayState(gameState)) {
            if (dangerMode) {
                setHudColor(16711680);
            } else {
                setHudColor(10017639);
            }
            drawHud();
            // Example: barHeight 40, progressDuration 80 and progressTick 20 give filled = 10, so
            // the clip spans the top 10 rows; at tick 82 filled is 41, which exceeds 40, and the
            // bar switches off.
            if (progressDuration != 0) {
                progressTick++;
                int barHeight = sprites[43].getHeight(sprites[43].getFrameModule(188, 0));
                int barWidth = sprites[43].getWidth(sprites[43].getFrameModule(188, 0));
                int filled;
                if ((filled = barHeight * progressTick / progressDuration) > barHeight) {
                    progressTick = 0;
                    progressDuration = 0;
                } else {
                    sprites[43].drawFrame(screenGraphics, 188, 0, 10, 170, 0, 0, 0);
                    sprites[43].drawFrame(screenGraphics, 189, 0, 10, 170, 0, 0, 0);
                    // the empty bar is redrawn over the part that is not yet filled
                    setClip(screenGraphics, 9 - barWidth / 2, 170 - barHeight - 1, barWidth + 1, filled);
                    sprites[43].drawFrame(screenGraphics, 188, 0, 10, 170, 0, 0, 0);
                    setClip(screenGraphics, 0, 0, 640, 360);
                }
            }
        }
        if (drawLevelOverlay) {
            level.drawOverlay();
        }
        if (letterboxOn) {
            // Example: at 20 the bar grows to 24 and is clamped to 22; when shrinking from 2 it
            // drops to -2 and is clamped to 0.
            if (letterboxHeight < 22 && (letterboxHeight += 4) > 22) {
                letterboxHeight = 22;
            }
        } else if (letterboxHeight > 0 && (letterboxHeight -= 4) < 0) {
            letterboxHeight = 0;
        }
        if (letterboxHeight > 0) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 640, letterboxHeight);
            fillRect(screenGraphics, 0, 360 - letterboxHeight, 640, letterboxHeight);
        }
        if (isRacing() || isReplaying() || isFinished()) {
            Entity.drawEffects();
            Entity.drawOverlay(screenGraphics);
        }
        // With the HUD hidden only the effects are drawn; otherwise the HUD bars and icons are
        // drawn unless overlayHidden is set.
        if (!isHudVisible()) {
            Entity.drawEffects();
        } else if (!overlayHidden) {
            Entity.drawHudBars();
            Entity.drawHudIcons();
        }
        // Level state 69 dims the screen with a translucent fill and plays animations 69 and 76
        // from sheet 47 at the centre; the arrow sprite is re-pointed whenever sheet 47 changes.
        if (level != null && level.state == 69) {
            setFillColor(1694509640);
            fillTranslucentRect(0, 0, 640, 360);
            if (scrollArrowSprite == null) {
                scrollArrowSprite = new Sprite(sprites[47], 0, 0);
            } else if (scrollArrowSprite.sheet != sprites[47]) {
                scrollArrowSprite.setSheet(sprites[47]);
            }
            scrollArrowSprite.setAnimation(69, -1);
            scrollArrowSprite.update(animationFrame);
            scrollArrowSprite.x = 320;
            scrollArrowSprite.y = 180;
            scrollArrowSprite.paint();
            if (scrollOverlaySprite == null) {
                scrollOverlaySprite = new Sprite(sprites[47], 0, 0);
            }
            scrollOverlaySprite.setAnimation(76, -1);
            scrollOverlaySprite.update(animationFrame);
            scrollOverlaySprite.x = 320;
            scrollOverlaySprite.y = 180;
            scrollOverlaySprite.paint();
            // Arrows and hint are suppressed while a banner or popup is showing, or in control
            // mode 5.
            if ((banner == null || !banner.isShowing()) && (popup == null || popup != null && !popup.isShowing())
                    && controlMode != 5) {
                // arrows towards the directions in which the view can still scroll
                if (cameraX > scrollMinX) {
                    scrollArrowSprite.sheet.drawFrame(screenGraphics, 72, 0, 320, 180, 0, 0, 0);
                }
                // 163840 equals 640 << 8 and 92160 equals 360 << 8, so these tests compare the far
                // edge of a screen-sized window starting at the camera against scrollMaxX and
                // scrollMaxY.
                if (cameraX + 163840 < scrollMaxX) {
                    scrollArrowSprite.sheet.drawFrame(screenGraphics, 73, 0, 320, 180, 0, 0, 0);
                }
                if (cameraY > scrollMinY) {
                    scrollArrowSprite.sheet.drawFrame(screenGraphics, 70, 0, 320, 180, 0, 0, 0);
                }
                if (cameraY + 92160 < scrollMaxY) {
                    scrollArrowSprite.sheet.drawFrame(screenGraphics, 71, 0, 320, 180, 0, 0, 0);
                }
                if (hintBlinkTick < 32) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(screenGraphics, getText(390), 320, 60, 17);
                } else {
                    hintBlinkTick = 0;
                }
            }
        } else if (!hideEntityHud) {
            Entity.drawPointers();
            Entity.drawLabels();
        }
        screenGraphics.setColor(0);
        // One case is chosen per frame. A finished opening draws nothing. With neither transition
        // running and tile 0 still 0, the whole screen is filled black. A closing whose last tile
        // has reached 40 stays fully black. Otherwise the active animation runs.
        transition: {
            if (transitionOpening) {
                if (transitionFinished) {
                    break transition;
                }
            } else if (!transitionClosing && transitionTiles[0] == 0) {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, 640, 360);
                break transition;
            }
            if (transitionClosing) {
                if (transitionTiles[transitionTiles.length - 1] >= 40) {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 640, 360);
                    break transition;
                }
                if (transitionFinished) {
                    break transition;
                }
            }
            screenGraphics.setColor(0);
            if (transitionClosing) {
                // squares on a 16x16 grid grow diagonally until the screen is black
                if (transitionTiles[0] == 0) {
                    transitionTiles[0] = 1;
                }
                // extent is 1 plus the count of leading nonzero tiles in row 0, so the animated
                // square widens by one cell per frame; on the first frame tile 0 becomes 1, extent
                // is 2, and cells 0, 1, 16 and 17 grow by 2.
                int extent = 1;
                for (int n = 0; n < 16 && transitionTiles[n] != 0; n++) {
                    extent++;
                }
                for (int row = 0; row < extent && row < 16; row++) {
                    for (int col = 0; col < extent && col < 16; col++) {
                        if (transitionTiles[(row << 4) + col] < 40) {
                            // A square of side t is centred in its cell at offset (40 - t) >> 1; t
                            // = 10 gives a 10x10 square 15 pixels in. Growth pauses while frozen.
                            screenGraphics.fillRect(col * 40 + (40 - transitionTiles[(row << 4) + col] >> 1),
                                    row * 40 + (40 - transitionTiles[(row << 4) + col] >> 1),
                                    transitionTiles[(row << 4) + col], transitionTiles[(row << 4) + col]);
                            if (!frozen) {
                                transitionTiles[(row << 4) + col] += 2;
                            }
                        } else {
                            screenGraphics.fillRect(col * 40, row * 40, 40, 40);
                        }
                    }
                }
                // With 256 cells and no freezing, extent reaches 16 on frame 15, so the last cell
                // grows from then on and hits 40 on frame 34.
                if (transitionTiles[transitionTiles.length - 1] >= 40) {
                    transitionFinished = true;
                }
            }
            if (transitionOpening) {
                // black squares shrink until the screen is uncovered
                if (transitionTiles[0] == 0) {
                    transitionTiles[0] = 1;
                }
                int extent = 1;
                for (int n = 0; n < 16 && transitionTiles[n] != 0; n++) {
                    extent++;
                }
                // Opening tiles grow before drawing, and each black square has side 40 - t at
                // offset t >> 1, so cells the wave has not reached (t = 0) stay fully black; t =
                // 10 leaves a 30x30 square 5 pixels in.
                if (!frozen) {
                    for (int row = 0; row < extent && row < 16; row++) {
                        for (int col = 0; col < extent && col < 16; col++) {
                            if (transitionTiles[(row << 4) + col] < 40) {
                                transitionTiles[(row << 4) + col] += 2;
                            }
                        }
                    }
                }
                for (int row = 0; row < 16; row++) {
                    for (int col = 0; col < 16; col++) {
                        if (transitionTiles[(row << 4) + col] < 40) {
                            screenGraphics.fillRect(col * 40 + (transitionTiles[(row << 4) + col] >> 1),
                                    row * 40 + (transitionTiles[(row << 4) + col] >> 1),
                                    40 - transitionTiles[(row << 4) + col], 40 - transitionTiles[(row << 4) + col]);
                        }
                    }
                }
                if (transitionTiles[transitionTiles.length - 1] >= 40) {
                    transitionFinished = true;
                }
            }
        }
        if (popup != null) {
            popup.paint();
        }
        // Loading animation 68 of sheet 47 advances every third frameTick and wraps to 0 at its
        // frame count; it is drawn on bufferGraphics.
        if (level != null && level.loading && !overlayHidden) {
            if (sprites[47] != null) {
                if (frameTick % 3 == 0) {
                    loadingFrame++;
                }
                int frameCount = sprites[47].getFrameCount(68);
                if (loadingFrame >= frameCount) {
                    loadingFrame = 0;
                }
                sprites[47].drawFrame(bufferGraphics, 68, loadingFrame, 320, 180, 0, 0, 0);
                // Four black fills mask everything outside a centre window sized by computeOffset;
                // if offset[0] were -100, the left fill would cover x 0 to 220 and the right one
                // would start at 420, leaving 200 pixels open.
                int[] offset = computeOffset(64, 0, 0, false);
                bufferGraphics.setColor(0);
                fillRect(bufferGraphics, 0, 0, 320 + offset[0], 360);
                fillRect(bufferGraphics, 320 - offset[0], 0, 320, 360);
                fillRect(bufferGraphics, 0, 0, 640, 180 + offset[1]);
                fillRect(bufferGraphics, 0, 180 - offset[1], 640, 180);
                sprites[64].drawFrame(bufferGraphics, 0, 0, 320, 180, 0, 0, 0);
            }
            // Hint texts 391 and 392 are wrapped to 200 pixels and drawn near the top and bottom
            // edges, unless a banner, popup, control mode 5 or the blink counter blocks them.
            if (banner != null && banner.isShowing() || popup != null && (popup == null || popup.isShowing())
                    || controlMode == 5 || hintBlinkTick >= 32) {
                hintBlinkTick = 0;
            } else {
                sprites[1].drawWrappedString(bufferGraphics, getText(391), sprites[1].wrapString(getText(391), 200, false),
                        120, 25, 0, 4, 17, -1, false);
                sprites[1].setPalette(0);
                sprites[1].drawWrappedString(bufferGraphics, getText(392), sprites[1].wrapString(getText(392), 200, false),
                        120, 335, 0, 4, 17, -1, false);
            }
        }
        messageBlock: {
            // Messages wait until the countdown is over; each frame reveals one more character
            // through messageState[2].
            if (message != null && countdownTime <= 0) {
                messageState[2]++;
                sprites[1].measureString(message, null);
                String shown;
                if (messageState[2] < messageState[1] && isGlitchEnabled()) {
                    // while typing, the next character is shown as a random letter
                    shown = new StringBuffer().append(message.substring(0, messageState[2]))
                            .append((char) (65 + randomBetween(0, 25))).toString();
                } else {
                    shown = message;
                    messageState[3]--;
                    boolean fading = false;
                    // Once typing ends the hold counter [3] runs down; at 0, or when [9] is 1 and
                    // key mask 16416 is held or pressed, fading starts and [4] falls each frame.
                    if (messageState[3] <= 0 || messageState[9] == 1 && (isKeyDown(16416) || wasKeyPressed(16416))) {
                        fading = true;
                        messageState[3] = 0;
                    }
                    if (fading) {
                        // Boxed messages fade by 12 per frame, plain ones by 3. From 100, a boxed
                        // message clears on its 9th fading frame (100, 88, ... 4, then -8). A
                        // plain one clears on the 33rd, when it reaches 1 and 1 - 3 is no longer
                        // above 0.
                        if (messageState[5] == 1) {
                            messageState[4] -= 12;
                        } else {
                            messageState[4] -= 3;
                        }
                        if (messageState[4] - 3 <= 0) {
                            clearMessage();
                            break messageBlock;
                        }
                    }
                }
                if (messageState[5] == 1) {
                    // The box is sized from a sprites[0] wrap at 620 pixels: lineBreaks[0] serves
                    // as the line count, and TextRenderer.textWidth and lineHeight are the static
                    // values left by the preceding text calls.
                    lineBreaks = sprites[0].wrapString(message, 620, false);
                    int boxX = messageState[6] - 3;
                    int boxY = messageState[7] - 3;
                    int anchor;
                    // Anchor bits follow MIDP Graphics: RIGHT (8) moves the box left by the full
                    // text width and HCENTER (1) by half; BOTTOM (0x20) moves it up by the full
                    // height and VCENTER (2) by half. Otherwise the corner stays 3 pixels above
                    // and left of the text position.
                    if (((anchor = messageState[8]) & 0x2b) != 0) {
                        if ((anchor & 8) != 0) {
                            boxX -= TextRenderer.textWidth;
                        } else if ((anchor & 1) != 0) {
                            boxX -= TextRenderer.textWidth >> 1;
                        }
                        if ((anchor & 0x20) != 0) {
                            boxY -= TextRenderer.lineHeight * lineBreaks[0];
                        } else if ((anchor & 2) != 0) {
                            boxY -= TextRenderer.lineHeight * lineBreaks[0] >> 1;
                        }
                    }
                    // Alpha is 160 scaled by the opacity percent and shifted into the top byte, so
                    // [4] = 50 gives alpha 80; the height adds one pixel per line plus a 6-pixel
                    // margin.
                    setFillColor(160 * messageState[4] / 100 << 24);
                    fillTranslucentRect(boxX, boxY, TextRenderer.textWidth + 6,
                            TextRenderer.lineHeight * lineBreaks[0] + 6 + lineBreaks[0]);
                    messageState[10] = boxX;
                    messageState[11] = boxY;
                }
                // While the message is fully shown and the hold counter is above 40 - [1] - 12,
                // odd counter values switch to palette 2, so the text blinks; for [1] = 10 this
                // lasts while [3] is above 18.
                if (shown == message && messageState[3] > 40 - messageState[1] - 12 && (messageState[3] & 1) == 1) {
                    sprites[1].setPalette(2);
                } else {
                    sprites[1].setPalette(0);
                }
                // Text at least 620 wide is wrapped and drawn whole with sprites[1], regardless of
                // typing progress; shorter text draws the typed string on one line.
                if (TextRenderer.textWidth >= 620) {
                    lineBreaks = sprites[1].wrapString(message, 620, false);
                    sprites[1].drawWrappedString(screenGraphics, message, lineBreaks, messageState[6], messageState[7], 0,
                            999, messageState[8], -1, false);
                } else {
                    sprites[1].drawString(screenGraphics, shown, messageState[6], messageState[7], messageState[8]);
                }
            }
        }
        // Times are milliseconds formatted as mm:ss.hh with zero padding: 83450 gives 83 seconds,
        // minute "01:", second 23 and hundredths 8345 % 100 = 45, so "01:23.45". The race time
        // shows over a black box when not racing, or while racing only if showTimerOverlay and
        // Level.timerVisible are both set.
        if (raceTime <= 0) {
            raceTime = 0;
        } else if (!isRacing() || showTimerOverlay && Level.timerVisible) {
            sprites[1].setPalette(0);
            int seconds;
            int minutes;
            String minuteText;
            if ((minutes = (seconds = raceTime / 1000) / 60) <= 0) {
                minuteText = "00:";
            } else if (minutes < 10) {
                minuteText = new StringBuffer().append("0").append(Integer.toString(minutes)).append(":").toString();
            } else {
                minuteText = new StringBuffer().append(Integer.toString(minutes)).append(":").toString();
            }
            int second;
            String secondText;
            if ((second = seconds % 60) <= 0) {
                secondText = new StringBuffer().append(minuteText).append("00.").toString();
            } else if (second < 10) {
                secondText = new StringBuffer().append(minuteText).append("0").append(Integer.toString(second)).append(".")
                        .toString();
            } else {
                secondText = new StringBuffer().append(minuteText).append(Integer.toString(second)).append(".").toString();
            }
            int hundredths;
            String timeText;
            if ((hundredths = raceTime / 10 % 100) <= 0) {
                timeText = new StringBuffer().append(secondText).append("00").toString();
            } else if (hundredths < 10) {
                timeText = new StringBuffer().append(secondText).append("0").append(Integer.toString(hundredths)).toString();
            } else {
                timeText = new StringBuffer().append(secondText).append(Integer.toString(hundredths)).toString();
            }
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 545, 55, 105, 22);
            sprites[1].drawString(screenGraphics, timeText, 545, 55, 20);
        }
        // The best time uses the same format in palette 2 at bestTimeX/bestTimeY, then restores
        // palette 0.
        if (bestTime <= 0) {
            bestTime = 0;
        } else {
            sprites[1].setPalette(2);
            int seconds;
            int minutes;
            String minuteText;
            if ((minutes = (seconds = bestTime / 1000) / 60) <= 0) {
                minuteText = "00:";
            } else if (minutes < 10) {
                minuteText = new StringBuffer().append("0").append(Integer.toString(minutes)).append(":").toString();
            } else {
                minuteText = new StringBuffer().append(Integer.toString(minutes)).append(":").toString();
            }
            int second;
            String secondText;
            if ((second = seconds % 60) <= 0) {
                secondText = new StringBuffer().append(minuteText).append("00.").toString();
            } else if (second < 10) {
                secondText = new StringBuffer().append(minuteText).append("0").append(Integer.toString(second)).append(".")
                        .toString();
            } else {
                secondText = new StringBuffer().append(minuteText).append(Integer.toString(second)).append(".").toString();
            }
            int hundredths;
            String timeText;
            if ((hundredths = bestTime / 10 % 100) <= 0) {
                timeText = new StringBuffer().append(secondText).append("00").toString();
            } else if (hundredths < 10) {
                timeText = new StringBuffer().append(secondText).append("0").append(Integer.toString(hundredths)).toString();
            } else {
                timeText = new StringBuffer().append(secondText).append(Integer.toString(hundredths)).toString();
            }
            sprites[1].drawString(screenGraphics, timeText, bestTimeX, bestTimeY, 20);
            sprites[1].setPalette(0);
        }
        // The countdown has no hundredths, drops the minute part below 60 seconds and does not pad
        // seconds: 5300 shows "5" and 900 shows "0", on a translucent strip across screenWidth.
        if (countdownTime <= 0) {
            countdownTime = 0;
        } else {
            sprites[1].setPalette(0);
            int seconds;
            int minutes;
            String minuteText;
            if ((minutes = (seconds = countdownTime / 1000) / 60) <= 0) {
                minuteText = "";
            } else if (minutes < 10) {
                minuteText = new StringBuffer().append("0").append(Integer.toString(minutes)).append(":").toString();
            } else {
                minuteText = new StringBuffer().append(Integer.toString(minutes)).append(":").toString();
            }
            int second;
            String timeText;
            if ((second = seconds % 60) <= 0) {
                timeText = new StringBuffer().append(minuteText).append("0").toString();
            } else if (second < 10) {
                timeText = new StringBuffer().append(minuteText).append(Integer.toString(second)).toString();
            } else {
                timeText = new StringBuffer().append(minuteText).append(Integer.toString(second)).toString();
            }
            setFillColor(-1442840576);
            fillTranslucentRect(0, 105, screenWidth, 30);
            sprites[1].drawString(screenGraphics, timeText, 520, 115, 20);
        }
        // Lap time uses the race-time format but is drawn on bufferGraphics at the same spot, in
        // palette 2.
        if (lapTime <= 0) {
            lapTime = 0;
        } else {
            sprites[1].setPalette(2);
            int seconds;
            int minutes;
            String minuteText;
            if ((minutes = (seconds = lapTime / 1000) / 60) <= 0) {
                minuteText = "00:";
            } else if (minutes < 10) {
                minuteText = new StringBuffer().append("0").append(Integer.toString(minutes)).append(":").toString();
            } else {
                minuteText = new StringBuffer().append(Integer.toString(minutes)).append(":").toString();
            }
            int second;
            String secondText;
            if ((second = seconds % 60) <= 0) {
                secondText = new StringBuffer().append(minuteText).append("00.").toString();
            } else if (second < 10) {
                secondText = new StringBuffer().append(minuteText).append("0").append(Integer.toString(second)).append(".")
                        .toString();
            } else {
                secondText = new StringBuffer().append(minuteText).append(Integer.toString(second)).append(".").toString();
            }
            int hundredths;
            String timeText;
            if ((hundredths = lapTime / 10 % 100) <= 0) {
                timeText = new StringBuffer().append(secondText).append("00").toString();
            } else if (hundredths < 10) {
                timeText = new StringBuffer().append(secondText).append("0").append(Integer.toString(hundredths)).toString();
            } else {
                timeText = new StringBuffer().append(secondText).append(Integer.toString(hundredths)).toString();
            }
            sprites[1].drawString(bufferGraphics, timeText, 545, 55, 20);
            sprites[1].setPalette(0);
        }
        // The flash needs a non-null level because usesBuffer is called on it; when that returns
        // true, screenGraphics is pointed at bufferGraphics before flashScreen runs.
        if (flashFrames > 0) {
            if (dangerMode) {
                if (level.usesBuffer()) {
                    screenGraphics = bufferGraphics;
                }
                flashScreen(1493106688);
            } else {
                if (level.usesBuffer()) {
                    screenGraphics = bufferGraphics;
                }
                flashScreen(1486971924);
            }
            flashFrames--;
        }
        // The notice box spans the text width plus the width of module 13 on sheet 40 and two line
        // heights, centred on 320,180; icon and text are both anchored VCENTER|LEFT (6).
        if (showNotice) {
            sprites[1].setPalette(0);
            String text = getText(383);
            sprites[1].measureString(text, null);
            int iconWidth = sprites[40].getWidth(13);
            int boxWidth = TextRenderer.textWidth + iconWidth;
            int boxHeight = TextRenderer.lineHeight << 1;
            setFillColor(-1610612736);
            fillTranslucentRect(320 - boxWidth / 2 - 6, 180 - boxHeight / 2 - 2, boxWidth + 12, boxHeight + 5);
            sprites[40].drawModule(screenGraphics, 13, 320 - boxWidth / 2 + sprites[40].getWidth(13) / 2, 180, 6, 0, 0);
            sprites[1].drawString(screenGraphics, text, 320 - boxWidth / 2 + iconWidth, 180, 6);
        }
        // The rank notice counts down one per frame and uses module 5 + Level.rank for ranks 0 to
        // 4, else 5, over a full-width strip 2 * (lineHeight + 3) tall; the return skips the reset
        // below, which only clamps a finished timer to 0.
        if (rankNoticeTimer > 0) {
            rankNoticeTimer--;
            sprites[1].setPalette(0);
            int icon = 5;
            if (Level.rank >= 0 && Level.rank <= 4) {
                icon = 5 + Level.rank;
            }
            String text = getText(389);
            sprites[1].measureString(text, null);
            int iconWidth = sprites[14].getWidth(icon);
            int boxWidth = TextRenderer.textWidth + iconWidth + 10;
            int halfHeight = TextRenderer.lineHeight + 3;
            int left = 320 - boxWidth / 2;
            setFillColor(-1610612736);
            fillTranslucentRect(0, 180 - halfHeight, 640, halfHeight << 1);
            sprites[14].drawModule(screenGraphics, icon, left - sprites[14].getOffsetX(icon), 175, 0, 0, 0);
            sprites[1].drawString(screenGraphics, text, left + iconWidth + 10, 179, 6);
            return;
        }
        rankNoticeTimer = 0;
    }
}
