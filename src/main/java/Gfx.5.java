import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx
extends Canvas
implements Runnable {
    public static int stage;
    private static boolean blinkActive;
    static boolean paused;
    static boolean musicOn;
    public static Animation currentSprite;
    public static Animation effectPack;
    private static String playerName;
    private static boolean fadingOut;
    static Transition activeTransition;
    public static boolean gameOver;
    public static boolean drawEnabled;
    public static boolean actionEnabled;
    public static boolean bloodEnabled;
    private static int[] colorBuffer;
    public static int cursorY2;
    static Player core;
    static int currentStage;
    private static Animation activeScreen;
    private static Animation bannerB;
    private static byte[] alphaMask;
    private static int autoFireTimer;
    private static int fireCooldown;
    private static int[] cursorTable;
    private static int imageWidth;
    private static int comboCount;
    private static Entity[] enemiesA;
    private static Entity[] sprites2;
    private static long startTime;
    private static long lastTime;
    private static int comboCount2;
    static int ammoMax;
    public static Task activeTask;
    public static boolean fadeEnabled;
    static final byte[] lookupTable;
    private static boolean useGrid;
    public static boolean completed;
    public static boolean confirmShown;
    private static short[] gridCells;
    public static int timeD;
    public static int timeA;
    public static int timeB;
    public static int timeBX;
    public static int timeBY;
    public static boolean licensed;
    public static int actorCount;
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
    public static int flashCount;
    public static boolean messageActive;
    public static boolean fireHeld;
    public static int activeSlot;
    private static int[] colorBuffer2;
    public static boolean boostActive;
    public static int zoomLevel;
    private static int animFrame;
    private static int animLength;
    private static int animDelta;
    private static int animValue;
    static int shakeX;
    static int shakeY;
    public static int cameraLeft;
    public static int cameraPosY;
    public static int ammo;
    public static int buttonY;
    public static int cameraSpeed;
    public static int anchorY;
    private static int clampMinX;
    private static int clampMinY;
    private static int clampMaxX;
    private static int bottomLimit;
    public static int hpBonus;
    public static int dmgBonus;
    private static boolean dirty3;
    static boolean gameOverFlag;
    public static Sprite[] sprites;
    public static int hintTimer;
    private static short[] charWidths;
    private static Image backBuffer3;
    private static int comboIndex;
    private static int[] rangeTable;
    static String debugText;
    public static int highScore;
    private static boolean isLevelReady;
    private static int flashTimer;
    private static int animIndex;
    static boolean isFirstFrame;
    static int messageTimer;
    public static Graphics screenGraphics = null;
    public static Graphics backGraphics = null;
    static boolean hasMusic;
    static int beatTimer;
    static int screenWidth = 800;
    static int cursorPos;
    private static long lastDrawTime;
    static int animTick;
    static int cutsceneFrame;
    static final int angle90;
    static final int angle180;
    static int[][] demoInputs;
    static int cellIndex;
    static Image backBuffer;
    static Graphics backBuffer2;

    /**
     * Draws one frame: background layers, colour grading, zoom, overlays, grid transitions,
     * the message box, the timers and the notice banners.
     */
    private void drawFrame() {
        // While gameOverFlag is set, the frame is drawn through backBuffer2 instead of the current
        // screen graphics.
        if (gameOverFlag) {
            Gfx.screenGraphics = backBuffer2;
        }
        setClipMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
        Entity.prepareLayers();
        if (isSolidAt(currentStage)) {
            drawImage2(Gfx.screenGraphics, backBuffer3, hpBonus, dmgBonus, 20, false);
            // The three backdrop pairs are built once and reused while sprites2 stays non-null.
            // Each later pair is 4388 deeper than the one before.
            if (sprites2 == null) {
                sprites2 = new Entity[6];
                for (int i = 0; i < sprites2.length; i += 2) {
                    sprites2[i] = Entity.spawn((cameraSpeed << 8) - 8448, 0, 24, -1, randomRange(0, 2), 20, -1);
                    sprites2[i + 1] = Entity.spawn((cameraSpeed << 8) + 8448, 0, 24, -1, randomRange(0, 2), 20, -1);
                    sprites2[i].spriteId = sprites2[i + 1].spriteId = 6900;
                    sprites2[i].depth = sprites2[i + 1].depth = ammo + i / 2 * 4388;
                    sprites2[i].init();
                    sprites2[i + 1].init();
                    Entity.updateAll();
                    sprites2[i].setScale(131072);
                    sprites2[i + 1].setScale(131072);
                    // Positions are in 1/256 pixel units: 102400 is 400 << 8, the horizontal
                    // centre. Each pair sits 51200 either side of it, one pair per 17152 further
                    // down, with the left sprite 8576 lower than its partner.
                    sprites2[i].posX = cameraLeft + 102400 - 51200;
                    sprites2[i].posY = cameraPosY + (i >> 1) * 17152 + 8576;
                    sprites2[i + 1].posX = cameraLeft + 102400 + 51200;
                    sprites2[i + 1].posY = cameraPosY + (i >> 1) * 17152;
                }
            }
            for (int i = 0; i < sprites2.length; i += 2) {
                // Every backdrop sprite is clipped to the rows above Layout.horizonY + dmgBonus.
                // The full-screen clip is restored after the loop.
                setClipMirrored(Gfx.screenGraphics, 0, 0, 800, Layout.horizonY + dmgBonus, true);
                sprites2[i].draw();
                setClipMirrored(Gfx.screenGraphics, 0, 0, 800, Layout.horizonY + dmgBonus, true);
                sprites2[i + 1].draw();
            }
            setClipMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
            if (enemiesA == null) {
                enemiesA = new Entity[6];
                for (int i = 0; i < enemiesA.length; i += 2) {
                    enemiesA[i] = Entity.spawn((cameraSpeed << 8) - 8448, 0, 17, -1, randomRange(1, 3), 20, -1);
                    enemiesA[i + 1] = Entity.spawn((cameraSpeed << 8) + 8448, 0, 17, -1, randomRange(1, 3), 20, -1);
                    enemiesA[i].spriteId = enemiesA[i + 1].spriteId = 6991;
                    enemiesA[i].depth = enemiesA[i + 1].depth = ammo + i / 2 * 4388;
                    enemiesA[i].init();
                    enemiesA[i + 1].init();
                    Entity.updateAll();
                    enemiesA[i].setScale(131072);
                    enemiesA[i + 1].setScale(131072);
                    // Left sprites step outward from the centre by 23552 each. Right ones start
                    // half a step (11776) right of centre, so the two sides are staggered.
                    enemiesA[i].posX = 102400 - ((i >> 1) + 1) * 23552;
                    enemiesA[i].posY = cameraPosY + Layout.floorY;
                    enemiesA[i + 1].posX = 102400 + (i >> 1) * 23552 + 11776;
                    enemiesA[i + 1].posY = cameraPosY + Layout.floorY;
                }
            }
            for (int i = 0; i < enemiesA.length; i += 2) {
                setClipMirrored(Gfx.screenGraphics, 0, 0, 800, Layout.horizonY + dmgBonus, true);
                enemiesA[i].draw();
                setClipMirrored(Gfx.screenGraphics, 0, 0, 800, Layout.horizonY + dmgBonus, true);
                enemiesA[i + 1].draw();
            }
            setClipMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
        }
        Entity.drawLayer(0);
        if (isOverlayStage(currentStage) || isTypeFourCurrent()) {
            Entity.drawOverlay(Gfx.screenGraphics);
        }
        Entity.finishLayers();
        if (core == null) {
            updateBlink();
            if (bloodEnabled) {
                drawShakeFrame(0xFF0000);
            } else {
                drawShakeFrame(10017639);
            }
        }
        if (isSolidAt(currentStage)) {
            if (bloodEnabled) {
                drawShakeFrame(0xFF0000);
            } else {
                drawShakeFrame(10017639);
            }
            updateBlink();
            if (ammoMax != 0) {
                ++comboCount2;
                int barHeight = sprites[43].getFrameHeight(sprites[43].getFrameIndex(188, 0));
                int barWidth = sprites[43].getFrameWidth(sprites[43].getFrameIndex(188, 0));
                int filled;
                // The bar fills over ammoMax frames. With barHeight 60 and ammoMax 30 it gains 2
                // rows per frame, and on frame 31 filled is 62, which clears both counters and
                // hides the bar. While ammoMax is 0 nothing is drawn.
                if ((filled = barHeight * comboCount2 / ammoMax) > barHeight) {
                    comboCount2 = 0;
                    ammoMax = 0;
                } else {
                    sprites[43].drawAnimFrame(Gfx.screenGraphics, 188, 0, 10, 170, 0, 0, 0);
                    sprites[43].drawAnimFrame(Gfx.screenGraphics, 189, 0, 10, 170, 0, 0, 0);
                    // The clip limits the second draw of frame 188 to the top filled rows of the
                    // bar area. The clip is then set back to the whole screen.
                    setClipMirrored(Gfx.screenGraphics, 9 - barWidth / 2, 170 - barHeight - 1, barWidth + 1, filled, true);
                    sprites[43].drawAnimFrame(Gfx.screenGraphics, 188, 0, 10, 170, 0, 0, 0);
                    setClipMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
                }
            }
        }
        if (gameOverFlag) {
            (Gfx.backGraphics = backBuffer3.getGraphics()).drawImage(backBuffer, 0, 0, 0);
            setGraphics(Gfx.backGraphics);
        }
        if (fireHeld) {
            core.draw();
        }
        if (activeSlot >= 0) {
            Graphics gradeGraphics = Gfx.screenGraphics;
            if (isActive(4)) {
                int[] pixels = Sprite.scratchBuffer((int[]) null);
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
                    // brighten the strip; higher slots brighten more
                    switch (activeSlot) {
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
                    drawRgbRegion(gradeGraphics, pixels, 480, 0, offset, 480, chunk, false);
                }
            }
            // activeSlot advances every frame whether or not grading ran, and becomes -1 after
            // colorBuffer2.length frames. Slots above 3 redraw their pixels unchanged.
            if (++activeSlot >= colorBuffer2.length) {
                activeSlot = -1;
            }
        }
        if (boostActive && zoomLevel > 0 && zoomLevel != 100) {
            // At zoomLevel 200 the source span is 240 × 400, each strip is 100 rows, and it is
            // scaled ×2 to 480 × 200. The zoomLevel > 0 test above guards both divisions.
            int spanY = 80000 / zoomLevel;
            int spanX = 48000 / zoomLevel;
            int srcX = 480 - spanX >> 1;
            int srcY = 800 - spanY >> 1;
            Animation target;
            if ((target = Entity.cameraTarget) != null) {
                srcX = clamp(target.x - (spanX >> 1), 0, 800 - spanX);
                srcY = clamp(target.y - (spanY >> 1), 0, 480 - spanY);
            }
            demoInputs[1][4] = 1;
            (Gfx.screenGraphics = Gfx.backGraphics).setColor(0);
            fillRectMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
            // Only 4 × stripHeight source rows are read, so when spanY is not a multiple of 4 the
            // last one to three rows are dropped.
            int stripHeight = spanY >> 2;
            int[] source;
            int[] scaled = Sprite.scratchBuffer(source = Sprite.scratchBuffer((int[]) null));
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
                    // they are rebuilt only when a size changes. lineBuffer needs 480 entries and
                    // the three row tables need 200 each.
                    if (cachedSrcW != srcW || cachedSrcH != srcH || cachedDstW != 480 || cachedDstH != 200) {
                        for (int j = 0; j < 480; ++j) {
                            lineBuffer[j] = (short) (j * srcW / 480);
                        }
                        for (int j = 0; j < 200; ++j) {
                            depthBuffer[j] = (short) (j * srcH / 200);
                            keyHeldStates[j] = depthBuffer[j] * stride;
                            bonusTable[j] = j * 480;
                        }
                    }
                    cachedSrcW = srcW;
                    cachedSrcH = srcH;
                    cachedDstW = 480;
                    cachedDstH = 200;
                    for (int j = 0; j < 200; ++j) {
                        int srcRow = keyHeldStates[j];
                        int dstRow = bonusTable[j];
                        // When two destination rows map to the same source row, both are written
                        // in one pass and j skips the second. Adjacent columns sharing a source
                        // column are likewise filled from one read. At zoom 200 every source pixel
                        // becomes a 2 × 2 block.
                        if (j < 199 && depthBuffer[j] == depthBuffer[j + 1]) {
                            int nextRow = bonusTable[j + 1];
                            for (int k = 0; k < 480; ++k) {
                                if (k < 479 && lineBuffer[k] == lineBuffer[k + 1]) {
                                    int color = src[lineBuffer[k] + srcRow];
                                    dst[k + 1 + dstRow] = color;
                                    dst[k + dstRow] = color;
                                    dst[k + 1 + nextRow] = color;
                                    dst[k + nextRow] = color;
                                    ++k;
                                } else {
                                    int color = src[lineBuffer[k] + srcRow];
                                    dst[k + dstRow] = color;
                                    dst[k + nextRow] = color;
                                }
                            }
                            ++j;
                        } else {
                            for (int k = 0; k < 480; ++k) {
                                if (k < 479 && lineBuffer[k] == lineBuffer[k + 1]) {
                                    int color = src[lineBuffer[k] + srcRow];
                                    dst[k + 1 + dstRow] = color;
                                    dst[k + dstRow] = color;
                                    ++k;
                                } else {
                                    dst[k + dstRow] = src[lineBuffer[k] + srcRow];
                                }
                            }
                        }
                    }
                }
                Gfx.screenGraphics.drawRGB(scaled, 0, 480, 0, strip * 200, 480, 200, false);
            }
        }
        updateFrameState();
        if (inputLocked) {
            // The letterbox bars move 4 pixels per frame between 0 and 22: 0, 4, … 20, then 24 is
            // clamped to 22.
            if (fadeHeight < 22 && (fadeHeight += 4) > 22) {
                fadeHeight = 22;
            }
        } else if (fadeHeight > 0 && (fadeHeight -= 4) < 0) {
            fadeHeight = 0;
        }
        if (fadeHeight > 0) {
            Gfx.screenGraphics.setColor(0);
            fillRectMirrored(Gfx.screenGraphics, 0, 0, 800, fadeHeight, true);
            fillRectMirrored(Gfx.screenGraphics, 0, 480 - fadeHeight, 800, fadeHeight, true);
        }
        if (isTypeFourCurrent() || isStageSeven() || isSpecialStage()) {
            Entity.updateEffects();
            Entity.drawEffects(Gfx.screenGraphics);
        }
        if (!isStageEight()) {
            Entity.updateEffects();
        } else {
            Entity.updateHud();
            Entity.drawHud();
        }
        if (((Entity) core).state == 69) {
            Graphics g3 = Gfx.screenGraphics;
            createSolidImage(1694509640);
            drawTiledRegion(g3, 0, 0, 800, 480);
            // Both overlay animations are created once. activeScreen is re-pointed if sprites[47]
            // has been replaced.
            if (activeScreen == null) {
                activeScreen = new Animation(sprites[47], 0, 0);
            } else if (activeScreen.sprite != sprites[47]) {
                activeScreen.setSprite(sprites[47]);
            }
            activeScreen.setAnimation(69, -1);
            activeScreen.setTime(cursorPos);
            activeScreen.x = 400;
            activeScreen.y = 240;
            activeScreen.draw();
            if (bannerB == null) {
                bannerB = new Animation(sprites[47], 0, 0);
            }
            bannerB.setAnimation(76, -1);
            bannerB.setTime(cursorPos);
            bannerB.x = 400;
            bannerB.y = 240;
            bannerB.draw();
            if ((activeTask == null || !activeTask.isActive()) && (activeTransition == null || activeTransition != null && !activeTransition.isActive()) && buttonY != 5) {
                // arrows towards the directions the camera can still scroll
                if (cameraLeft > clampMinX) {
                    activeScreen.sprite.drawAnimFrame(g3, 72, 0, 400, 240, 0, 0, 0);
                }
                // 204800 is 800 << 8 and 0x1E000 is 480 << 8, so each arrow shows only while that
                // edge of the view is short of its clamp limit.
                if (cameraLeft + 204800 < clampMaxX) {
                    activeScreen.sprite.drawAnimFrame(g3, 73, 0, 400, 240, 0, 0, 0);
                }
                if (cameraPosY > clampMinY) {
                    activeScreen.sprite.drawAnimFrame(g3, 70, 0, 400, 240, 0, 0, 0);
                }
                if (cameraPosY + 0x1E000 < bottomLimit) {
                    activeScreen.sprite.drawAnimFrame(g3, 71, 0, 400, 240, 0, 0, 0);
                }
                if (comboIndex < 32) {
                    Gfx.sprites[1].setColorIndex(0);
                    Gfx.sprites[1].drawString(g3, getString2(390), 400, 120 - 8, 17);
                } else {
                    comboIndex = 0;
                }
            }
        } else if (!boostActive) {
            Entity.updateUi();
            Entity.drawUi();
        }
        Graphics g4 = Gfx.screenGraphics;
        Gfx.screenGraphics.setColor(0);
        grid: {
            if (useGrid) {
                if (confirmShown) {
                    break grid;
                }
            } else if (!completed && gridCells[0] == 0) {
                Gfx.screenGraphics.setColor(0);
                fillRectMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
                break grid;
            }
            if (completed) {
                // Once a cover has finished, the screen stays solid black.
                if (gridCells[gridCells.length - 1] >= 40) {
                    Gfx.screenGraphics.setColor(0);
                    fillRectMirrored(Gfx.screenGraphics, 0, 0, 800, 480, true);
                    break grid;
                }
                if (confirmShown) {
                    break grid;
                }
            }
            g4.setColor(0);
            if (completed) {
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
                        // Growth is held while gameOverFlag is set.
                        if (gridCells[i * 20 + j] < 40) {
                            g4.fillRect(j * 40 + (40 - gridCells[i * 20 + j] >> 1), i * 40 + (40 - gridCells[i * 20 + j] >> 1), gridCells[i * 20 + j], gridCells[i * 20 + j]);
                            if (!gameOverFlag) {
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
                    confirmShown = true;
                }
            }
            if (useGrid) {
                // shrinking squares that reveal the screen
                if (gridCells[0] == 0) {
                    gridCells[0] = 1;
                }
                int size = 1;
                for (int i = 0; i < 20 && gridCells[i] != 0; ++i) {
                    ++size;
                }
                if (!gameOverFlag) {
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
                    confirmShown = true;
                }
            }
        }
        int darkness = animValue;
        if (animFrame >= 0) {
            // darkness moves from animValue toward animValue + animDelta over animLength frames.
            // With 0, 50 and 10, animFrame 5 gives 25. The end value is committed clamped to
            // 0..100.
            darkness += animDelta * animFrame / animLength;
            if (++animFrame == animLength) {
                animFrame = -1;
                animValue = clamp(animValue + animDelta, 0, 100);
            }
        }
        if (darkness > 0) {
            // Darkness 0..100 maps to alpha 0..255 in the top byte. Afterwards the solid image is
            // set back to opaque black.
            createSolidImage(darkness * 255 / 100 << 24);
            drawTiledRegion(Gfx.screenGraphics, 0, 0, 800, 480);
            createSolidImage(-16777216);
        }
        if (activeTransition != null) {
            activeTransition.draw();
        }
        if (core != null && core.spotlight) {
            Gfx.backGraphics.setColor(0);
            Gfx.backGraphics.fillRect(0, 0, 480, 800);
            Graphics graphics = Gfx.backGraphics;
            Image image = backBuffer;
            if (alphaMask != null) {
                // alphaMask holds one quarter of the mask, autoFireTimer × fireCooldown bytes. The
                // full mask is twice that in each direction.
                int maskWidth = autoFireTimer << 1;
                int maskHeight = fireCooldown << 1;
                int maskSize = maskWidth * maskHeight;
                int left = 400 - (imageWidth >> 1);
                int top = 240 - (comboCount >> 1);
                int clampedLeft = clamp(left, 0, 800 - imageWidth);
                int clampedTop = clamp(top, 0, 480 - comboCount);
                // Any exception while reading or mirroring skips the mask for this frame; the rest
                // of the frame still draws.
                try {
                    int[] source;
                    cursorTable = Sprite.scratchBuffer(source = Sprite.scratchBuffer((int[]) null));
                    image.getRGB(source, 0, imageWidth, clampedTop, clampedLeft, imageWidth, comboCount);
                    // Nearest-neighbour scales the imageWidth × comboCount region into the
                    // maskWidth × maskHeight buffer, filling it from the end.
                    for (int row = maskHeight - 1; row >= 0; --row) {
                        int srcRow = row * comboCount / maskHeight * imageWidth;
                        int dst = (row + 1) * maskWidth - 1;
                        for (int col = maskWidth - 1; col >= 0; --col) {
                            cursorTable[dst--] = source[srcRow + col * imageWidth / maskWidth];
                        }
                    }
                    // the mask holds one quarter; it is mirrored into all four quadrants
                    int maskIndex = 0;
                    int topRight;
                    int topLeft = topRight = maskWidth / 2;
                    int bottomLeft;
                    int bottomRight = (bottomLeft = maskSize - 1) - maskWidth + 1;
                    for (int row = 0; row < fireCooldown; ++row) {
                        for (int col = 0; col < autoFireTimer; ++col) {
                            // A negative byte sign-extends, but the shift by 24 discards the extra
                            // bits, so alpha is just the raw byte in the top 8 bits.
                            int alpha = alphaMask[maskIndex++] << 24;
                            cursorTable[topRight] = cursorTable[topRight] & 0xFFFFFF | alpha;
                            cursorTable[topLeft] = cursorTable[topLeft] & 0xFFFFFF | alpha;
                            cursorTable[bottomRight] = cursorTable[bottomRight] & 0xFFFFFF | alpha;
                            cursorTable[bottomLeft] = cursorTable[bottomLeft] & 0xFFFFFF | alpha;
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
                    graphics.drawRGB(cursorTable, 0, maskWidth, 240 - (maskHeight >> 1), 400 - (maskWidth >> 1), maskWidth, maskHeight, true);
                } catch (Exception ignored) {
                }
            }
            deactivate(4);
            if (sprites[47] != null) {
                // The spotlight animation advances one frame every third animTick and wraps at the
                // frame count of animation 68.
                if (animTick % 3 == 0) {
                    ++animIndex;
                }
                int frameCount = sprites[47].getFrameCount(68);
                if (animIndex >= frameCount) {
                    animIndex = 0;
                }
                sprites[47].drawAnimFrame(Gfx.backGraphics, 68, animIndex, 400, 240, 0, 0, 0);
            }
            // comboIndex is reset instead of drawing the hint whenever a task or transition is
            // active, buttonY is 5, or comboIndex has reached 32.
            if (activeTask != null && activeTask.isActive() || activeTransition != null && (activeTransition == null || activeTransition.isActive()) || buttonY == 5 || comboIndex >= 32) {
                comboIndex = 0;
            } else {
                sprites[1].drawWrappedText(Gfx.backGraphics, getString2(391), sprites[1].wrapText(getString2(391), 200, false), 120, 15 + 10 + 0, 0, 4, 17, -1, false);
                sprites[1].setColorIndex(0);
                sprites[1].drawString(Gfx.backGraphics, getString2(392), 40, 335, 20);
                sprites[1].drawWrappedText(Gfx.backGraphics, getString2(392), sprites[1].wrapText(getString2(392), 200, false), 98, 507, 0, 4, 17, -1, false);
            }
        }
        Graphics messageGraphics = Gfx.screenGraphics;
        message: {
            // The message stays hidden while the timeD banner is counting.
            if (debugText != null && timeD <= 0) {
                rangeTable[2]++;
                sprites[1].measureText(debugText, null);
                String shown;
                // While rangeTable[2] is below rangeTable[1], the text is revealed one character
                // per frame, followed by a random capital letter A–Z.
                if (rangeTable[2] < rangeTable[1] && isTextScrambling()) {
                    shown = new StringBuffer().append(debugText.substring(0, rangeTable[2])).append((char) (65 + randomRange(0, 25))).toString();
                } else {
                    shown = debugText;
                    rangeTable[3]--;
                    boolean fading = false;
                    // Once the text is complete, rangeTable[3] counts down. At zero, or on key
                    // 16416 when rangeTable[9] is 1, the message starts fading.
                    if (rangeTable[3] <= 0 || rangeTable[9] == 1 && (isKeyPressed(16416) || isKeyHeld(16416))) {
                        fading = true;
                        rangeTable[3] = 0;
                    }
                    if (fading) {
                        // rangeTable[4] is an opacity percentage. Boxed messages fade 12 per frame
                        // and others 3. The message is cleared once the value would drop to 3 or
                        // less.
                        if (rangeTable[5] == 1) {
                            rangeTable[4] -= 12;
                        } else {
                            rangeTable[4] -= 3;
                        }
                        if (rangeTable[4] - 3 <= 0) {
                            clearMessageText();
                            break message;
                        }
                        sprites[1].setAlpha(0, rangeTable[4] * 255 / 100);
                    }
                }
                if (rangeTable[5] == 1) {
                    charWidths = sprites[0].wrapText(debugText, 780, false);
                    // The box has a 3-pixel margin around the text anchor point.
                    int boxX = rangeTable[6] - 3;
                    int boxY = rangeTable[7] - 3;
                    int anchor;
                    // 0x2B tests the MIDP anchor bits RIGHT (8), HCENTER (1), BOTTOM (32) and
                    // VCENTER (2). The box is shifted so it surrounds text drawn with the same
                    // anchor.
                    if (((anchor = rangeTable[8]) & 0x2B) != 0) {
                        if ((anchor & 8) != 0) {
                            boxX -= Sprite.textWidth;
                        } else if ((anchor & 1) != 0) {
                            boxX -= Sprite.textWidth >> 1;
                        }
                        if ((anchor & 32) != 0) {
                            boxY -= Sprite.lineHeight * charWidths[0];
                        } else if ((anchor & 2) != 0) {
                            boxY -= Sprite.lineHeight * charWidths[0] >> 1;
                        }
                    }
                    // The backdrop alpha is 160 at full opacity and fades with rangeTable[4]. Its
                    // corner is kept in rangeTable[10] and rangeTable[11].
                    createSolidImage(160 * rangeTable[4] / 100 << 24);
                    drawTiledRegion(messageGraphics, boxX, boxY, Sprite.textWidth + 6, Sprite.lineHeight * charWidths[0] + 6 + charWidths[0]);
                    rangeTable[10] = boxX;
                    rangeTable[11] = boxY;
                }
                if (shown == debugText && rangeTable[3] > 40 - rangeTable[1] - 12 && (rangeTable[3] & 1) == 1) {
                    sprites[1].setColorIndex(2);
                } else {
                    sprites[1].setColorIndex(0);
                }
                if (Sprite.textWidth >= 780) {
                    charWidths = sprites[1].wrapText(debugText, 780, false);
                    sprites[1].drawWrappedText(messageGraphics, debugText, charWidths, rangeTable[6], rangeTable[7], 0, 999, rangeTable[8], -1, false);
                } else {
                    sprites[1].drawString(messageGraphics, shown, rangeTable[6], rangeTable[7], rangeTable[8]);
                }
                sprites[1].setAlpha(0, 255);
            }
        }
        if (timeA <= 0) {
            timeA = 0;
        } else if (!isTypeFourCurrent() || licensed && Player.hudVisible) {
            sprites[1].setColorIndex(0);
            // Times are milliseconds shown as MM:SS.cc, so 83450 gives 01:23.45. A value at or
            // below 0 is clamped to 0 and not drawn.
            int seconds = timeA / 1000;
            String text = seconds / 60 <= 0 ? "00:" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("00.").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(seconds % 60)).append(".").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append(".").toString());
            text = timeA / 10 % 100 <= 0 ? new StringBuffer().append(text).append("00").toString() : (timeA / 10 % 100 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(timeA / 10 % 100)).toString() : new StringBuffer().append(text).append(Integer.toString(timeA / 10 % 100)).toString());
            Gfx.screenGraphics.setColor(0);
            fillRectMirrored(Gfx.screenGraphics, 665, 75, 130, 30, true);
            sprites[1].drawString(Gfx.screenGraphics, text, 665, 75, 20);
        }
        if (timeB <= 0) {
            timeB = 0;
        } else {
            sprites[1].setColorIndex(2);
            int seconds = timeB / 1000;
            String text = seconds / 60 <= 0 ? "00:" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("00.").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(seconds % 60)).append(".").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append(".").toString());
            text = timeB / 10 % 100 <= 0 ? new StringBuffer().append(text).append("00").toString() : (timeB / 10 % 100 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(timeB / 10 % 100)).toString() : new StringBuffer().append(text).append(Integer.toString(timeB / 10 % 100)).toString());
            sprites[1].drawString(Gfx.screenGraphics, text, timeBX, timeBY, 20);
            sprites[1].setColorIndex(0);
        }
        if (timeD <= 0) {
            timeD = 0;
        } else {
            sprites[1].setColorIndex(0);
            int seconds = timeD / 1000;
            // This banner drops the minutes under one minute and does not pad seconds: 9000 shows
            // 9, and 65000 shows 01:5.
            String text = seconds / 60 <= 0 ? "" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("0").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("").append(Integer.toString(seconds % 60)).append("").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append("").toString());
            createSolidImage(-1442840576);
            drawTiledRegion(Gfx.screenGraphics, 0, 105, screenWidth, 30);
            sprites[1].drawString(Gfx.screenGraphics, text, 680, 115, 20);
        }
        // This timer draws to the back buffer, not the screen graphics.
        Graphics g5 = Gfx.backGraphics;
        if (actorCount <= 0) {
            actorCount = 0;
        } else {
            sprites[1].setColorIndex(2);
            int seconds = actorCount / 1000;
            String text = seconds / 60 <= 0 ? "00:" : (seconds / 60 < 10 ? new StringBuffer().append("0").append(Integer.toString(seconds / 60)).append(":").toString() : new StringBuffer().append(Integer.toString(seconds / 60)).append(":").toString());
            text = seconds % 60 <= 0 ? new StringBuffer().append(text).append("00.").toString() : (seconds % 60 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(seconds % 60)).append(".").toString() : new StringBuffer().append(text).append(Integer.toString(seconds % 60)).append(".").toString());
            text = actorCount / 10 % 100 <= 0 ? new StringBuffer().append(text).append("00").toString() : (actorCount / 10 % 100 < 10 ? new StringBuffer().append(text).append("0").append(Integer.toString(actorCount / 10 % 100)).toString() : new StringBuffer().append(text).append(Integer.toString(actorCount / 10 % 100)).toString());
            sprites[1].drawString(g5, text, 665, 75, 20);
            sprites[1].setColorIndex(0);
        }
        if (messageActive) {
            // The overlay stays for 100 frames after messageActive is set, and is drawn once more
            // on the frame it clears.
            if (++flashCount > 100) {
                messageActive = false;
                flashCount = 0;
            }
            drawBufferOverlay(Gfx.screenGraphics, Sprite.scratchBuffer((int[]) null));
        }
        if (flashTimer > 0) {
            if (bloodEnabled) {
                // core must be non-null while flashTimer is positive. When it uses the back
                // buffer, screenGraphics is switched to it for the rest of the frame.
                if (core.usesBackBuffer()) {
                    Gfx.screenGraphics = Gfx.backGraphics;
                    fillScreenImage(1493106688);
                } else {
                    fillScreenImage(1493106688);
                }
            } else {
                if (core.usesBackBuffer()) {
                    Gfx.screenGraphics = Gfx.backGraphics;
                }
                fillScreenImage(1486971924);
            }
            --flashTimer;
        }
        if (isFirstFrame) {
            sprites[1].setColorIndex(0);
            String text = getString2(383);
            sprites[1].measureText(text, null);
            int iconWidth = sprites[40].getFrameWidth(13);
            int boxWidth = Sprite.textWidth + iconWidth;
            int boxHeight = Sprite.lineHeight << 1;
            createSolidImage(-1610612736);
            drawTiledRegion(Gfx.screenGraphics, 400 - boxWidth / 2 - 6, 240 - boxHeight / 2 - 2, boxWidth + 12, boxHeight + 5);
            sprites[40].drawModule(Gfx.screenGraphics, 13, 400 - boxWidth / 2 + sprites[40].getFrameWidth(13) / 2, 240, 6, 0, 0);
            sprites[1].drawString(Gfx.screenGraphics, text, 400 - boxWidth / 2 + iconWidth, 240, 6);
        }
        if (messageTimer > 0) {
            messageTimer--;
            sprites[1].setColorIndex(0);
            int iconFrame = 5;
            // Icon frames 5 to 9 follow Player.iconIndex 0 to 4; any other index uses frame 5.
            if (Player.iconIndex >= 0 && Player.iconIndex <= 4) {
                iconFrame = 5 + Player.iconIndex;
            }
            String text = getString2(389);
            sprites[1].measureText(text, null);
            int iconWidth = sprites[14].getFrameWidth(iconFrame);
            int boxWidth = Sprite.textWidth + iconWidth + 10;
            int halfHeight = Sprite.lineHeight + 3;
            int left = 400 - boxWidth / 2;
            createSolidImage(-1610612736);
            drawTiledRegion(Gfx.screenGraphics, 0, 240 - halfHeight, 800, halfHeight << 1);
            sprites[14].drawModule(Gfx.screenGraphics, iconFrame, left - sprites[14].getFrameOffsetX(iconFrame), 223, 0, 0, 0);
            sprites[1].drawString(Gfx.screenGraphics, text, left + iconWidth + 10, 239, 6);
            // Returning here skips the reset below, so messageTimer keeps counting down over later
            // frames.
            return;
        }
        // This is reached only when messageTimer is not positive, so a negative value is clamped
        // to 0.
        messageTimer = 0;
    }
}
