/*
 * Holds shared static game state and drives the camera each tick through updateCamera.
 * updateCamera first drops cursorEntity or player2 links that no longer overlap the player. It
 * then sets a target (savedCameraX/Y) or moves the camera directly according to cameraModeIndex,
 * clamps the target to Unit.limits, and steps cameraX/Y toward it. Last, it applies shake, pushes
 * scroll offsets to background layers, and rebuilds the viewBounds and actorList rectangles that
 * other code reads. The remaining methods set the camera mode and shake, read and clear background
 * tiles, reload a level in a fixed order, and reset units of one actor type.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    public static int status;
    private static byte[] stateBytes;
    private static int[] intData;
    public static int tick;
    static Renderer renderer;
    private static byte[][] byteBlocks;
    private static byte[] layerBytes;
    static Player player;
    static int gameState;
    static byte[] mapData;
    private static byte[] tileData;
    private static byte[] extraBytes;
    /**
     * Each script is read as 4-byte records; the first byte of a record is a layer id, or -1 for
     * no layer.
     */
    public static final byte[][] actorScripts;
    private static boolean[] actorActive;
    private static Unit[] sprites2;
    private static Unit[] actorsB;
    private static long startTime;
    private static short[][] animFrames;
    private static short[] animData;
    public static int score;
    private static boolean keyLatched;
    public static boolean running;
    public static boolean visible;
    /**
     * Visible rectangle as left, top, right, bottom in fixed point, 320 by 240 pixels from the
     * camera corner; rebuilt at the end of each updateCamera.
     */
    public static int[] viewBounds;
    /**
     * The visible rectangle grown by half a screen on every side (640 by 480 pixels in all); mode
     * 0 uses it, shrunk by 10 pixels, to test whether the partner is still near.
     */
    public static int[] actorList;
    // Camera coordinates are fixed point with 8 fractional bits.
    public static int cameraX;
    public static int cameraY;
    public static int baseX;
    /**
     * Target corner the camera moves toward; in mode 1 it instead holds the previous frame's
     * camera position.
     */
    private static int savedCameraX;
    private static int savedCameraY;
    /**
     * Selects the rule updateCamera applies: 0 follow the player, 1 free camera, 3 fixed at
     * origin, 4 unit-centred, 5 cursor or dialog, 6 vertical scroll, 7 player-driven velocity.
     */
    public static int cameraModeIndex;
    /**
     * Per-tick camera velocity in fixed point; the ramps cap it at 3072 (12 pixels per tick).
     */
    private static int speedX;
    public static int speedY;
    public static int cameraTilt;
    public static int rowOffset;
    public static int checkpoint;
    /**
     * Pixel offset of the self-scrolling background, advanced 24 per tick and wrapped.
     */
    public static int autoScrollX;
    public static Unit cursorSprite;
    public static Dialog dialog;
    private static int maxStep;   // max smooth-camera step
    /**
     * These four keep the clamped level limits from the latest updateCamera.
     */
    private static int boundMinX;
    private static int boundMinY;
    private static int boundMaxX;
    private static int boundMaxY;
    /**
     * Ticks left in the current shake; the offsets flip sign each tick until it reaches 0.
     */
    private static int shakeTime;
    public static int shakeX;
    public static int shakeY;
    /**
     * Entries 0 and 1 bound the coordinates getTileIndexAt accepts; entry 3 is the column count
     * (row stride) and entry 4 the row count of backgroundData.
     */
    public static int[] mapSize;
    /**
     * One byte per cell, read back plus one, so a cleared cell (-1) reads as 0, the same as an
     * out-of-range cell.
     */
    private static byte[] backgroundData;
    private static boolean disposed;
    public static boolean isLoading;
    private static int[] preloadIds;
    private static int[] lateIds;
    public static int[] animTimers;
    private static boolean bossAlive;
    /**
     * Entry 2 snaps the camera straight to its target, drops the cursor and player2 links, and
     * disables the player's own cameraLead.
     */
    public static boolean[] debugFlags;
    public static Level[] actors;
    static int pendingSlot;

    /**
     * Call once per tick. Both switches on cameraModeIndex must run in order: the first sets the
     * target or moves the camera, and the second moves the camera toward the clamped target.
     */
    private static void updateCamera() {
        if (player == null) {
            return;
        }
        // A player2 that can no longer be targeted is dropped before the overlap tests below.
        if (Unit.player2 != null && !Unit.player2.canBeTargeted2()) {
            Unit.player2 = null;
        }
        // Linked units stay linked only while their box overlaps the player's active box; on
        // release their flag 64 is cleared and the link is nulled.
        if (player.useMainBounds()) {
            if (Unit.cursorEntity != null && !Unit.boxesOverlap(player.bounds, Unit.cursorEntity.bounds)) {
                Unit.cursorEntity.clearFlags(64);
                Unit.cursorEntity = null;
            }

            if (Unit.player2 != null && !Unit.boxesOverlap(player.bounds, Unit.player2.bounds)) {
                Unit.player2.clearFlags(64);
                Unit.player2 = null;
            }
        } else {
            if (Unit.cursorEntity != null && !Unit.boxesOverlap(player.bounds2, Unit.cursorEntity.bounds)) {
                Unit.cursorEntity.clearFlags(64);
                Unit.cursorEntity = null;
            }

            if (Unit.player2 != null && !Unit.boxesOverlap(player.bounds2, Unit.player2.bounds)) {
                Unit.player2.clearFlags(64);
                Unit.player2 = null;
            }
        }

        // These states force the fixed mode 3; other states refresh Unit.limits, which the clamps
        // below read.
        if (isKindOne(gameState)) {
            cameraModeIndex = 3;
        } else {
            Unit.computeLimits();
        }

        // The sign flips every tick, so setShake(3, 0, 4) gives offsets of -3, 3, -3, 3 pixels,
        // then 0 on the fifth tick.
        if (shakeTime > 0) {
            --shakeTime;
            shakeX = -shakeX;
            shakeY = -shakeY;
        } else {
            shakeX = 0;
            shakeY = 0;
        }

        // When set, the target sits directly on the marker with no lead, and mode 0's smooth
        // stepping is replaced by followTarget.
        boolean holdCamera = false;

        switch (cameraModeIndex) {
            case 0: {
                int markerX = player.posX;
                int markerY = player.posY - ((Unit) player).height;
                // The labelled block lets a case skip the bossFlag switch below. Cases 31, 37, and
                // the plain breaks in case 46 fall through to it; the other cases jump past it.
                leadCheck: {
                    switch (((Unit) player).state) {
                        case 3:
                            holdCamera = true;
                            break leadCheck;
                        case 31:
                        case 37:
                            break;
                        // With a leader, the target corner goes 280, 40 or 160 pixels left of the
                        // player, depending on whether leader counter 6 lies more than 40 pixels
                        // (10240) left of, right of, or within the leader's x.
                        case 46:
                            if (isStateSeven()) {
                                if (player.target != null && player.target.isDead() && player.target.isMode21()) {
                                    holdCamera = true;
                                    break leadCheck;
                                }
                                if (player.leader != null) {
                                    if (player.leader.counters[6] < player.leader.posX - 10240) {
                                        savedCameraX = player.posX - 256 * 280;
                                    } else if (player.leader.counters[6] > player.leader.posX + 10240) {
                                        savedCameraX = player.posX - 256 * 40;
                                    } else {
                                        savedCameraX = player.posX - 256 * 160;
                                    }
                                    speedX = 2048;
                                    break leadCheck;
                                }
                                break;
                            }

                            holdCamera = true;
                            break;
                        default: {
                            // The partner test uses actorList from the previous tick, shrunk by 10
                            // pixels on each side.
                            Unit partner = Player.partner;
                            if (partner != null && !Unit.inRect(partner.posX, partner.posY, actorList[0] + 10 * 256, actorList[1] + 10 * 256, actorList[2] - 10 * 256, actorList[3] - 10 * 256)) {
                                // Centre between the player and the partner when the partner leaves the active area
                                markerX = (markerX + partner.posX) >> 1;
                                markerY = (markerY + partner.posY) >> 1;
                                holdCamera = true;
                            }
                            break leadCheck;
                        }
                    }

                    // Held-key checks shift the view for boss flags 2 and 4 at a fixed speed of
                    // 2048.
                    switch (player.bossFlag) {
                        case 2:
                            if (isHeld('\u1010')) {
                                savedCameraX = player.posX - 256 * 280;
                                speedX = 2048;
                            }
                            break;
                        case 4:
                            if (isHeld('\u2040')) {
                                savedCameraX = player.posX - 256 * 40;
                                speedX = 2048;
                            }
                            break;
                        default:
                            break;
                    }
                }

                holdCamera |= player.hasFlag(60);
                // Horizontal lead in fixed point: 80 pixels normally, 240 when wide (260 in
                // kind-three states).
                int xLead = 256 * 80;
                boolean wideLead = player.hasWideLead();
                if (wideLead) {
                    xLead = 256 * 240;
                }

                if (isCurrentKindThree()) {
                    xLead = 256 * 80;
                    if (wideLead) {
                        xLead = 256 * 260;
                    }
                }

                // The player's cameraLead can only move the lead within a band. Wide leads may
                // grow up to 300 pixels; narrow ones may shrink down to above 20. For example,
                // cameraLead 50 with a narrow lead of 80 gives xLead 12800.
                if (!debugFlags[2]) {
                    int playerLead = player.cameraLead * 256;
                    if (wideLead) {
                        if (playerLead > xLead && playerLead < 256 * 300) {
                            xLead = playerLead;
                        }
                    } else if (playerLead > 256 * 20 && playerLead < xLead) {
                        xLead = playerLead;
                    }
                }

                // Flag 60 moves the held target 35 pixels further left.
                if (holdCamera) {
                    savedCameraX = markerX - 256 * 160;
                    if (player.hasFlag(60)) {
                        savedCameraX += -256 * 35;
                    }
                } else if (isKindThree(gameState)) {
                    // This call sets X only. In kind-three states the centred 160-pixel lead is
                    // used unless the player shows state 11 or one of flags 37, 50, 11 or 12 while
                    // counter 41 is 0 or 4; in that case xLead is used.
                    if (((Unit) player).prevState != 11 && !player.hasFlag(37) && !player.hasFlag(50) && !player.hasFlag(11) && !player.hasFlag(12) || player.counters[41] != 0 && player.counters[41] != 4) {
                        if (!isStateSeven() || ((Unit) player).state != 46) {
                            setCameraTarget(markerX, markerY, 256 * 160, 48768, true, false);
                        }
                    } else {
                        setCameraTarget(markerX, markerY, xLead, 48768, true, false);
                    }
                } else {
                    setCameraTarget(markerX, markerY, xLead, 256 * 120, true, false);
                }

                // This call sets Y only, so it runs after the X choice above.
                if (!isKindThree(gameState) && isMenuState()) {
                    setCameraTarget(markerX, markerY, 256 * 160, 256 * 227, false, true);
                } else {
                    setCameraTarget(markerX, markerY, 256 * 160, 256 * 120, false, true);
                }
                break;
            }
            // The free camera moves cameraX/Y itself. A kind-48 leader2 with counter 9 set is
            // dragged by the camera's movement since last frame, which savedCamera still holds.
            case 1:
                Unit.updateFreeCamera();
                if (player != null) {
                    Unit leader;
                    if ((leader = player.leader2) != null && leader.kind == 48 && leader.counters[9] != 0) {
                        leader.counters[3] += cameraX - savedCameraX;
                        leader.counters[4] += cameraY - savedCameraY;
                    }
                }

                savedCameraX = cameraX;
                savedCameraY = cameraY;
                break;
            // The camera is pinned at the origin while baseX advances by cameraTilt; checkpoint
            // therefore equals Camera.baseY.
            case 3:
                baseX += cameraTilt;
                cameraY = 0;
                cameraX = 0;
                rowOffset = 10 * 16;
                checkpoint = (cameraY >> 8) + Camera.baseY;
                break;
            case 4: {
                if (player.leader2 != null) {
                    player.leader2.centerCameraOnUnit();
                }

                // The right and bottom clamps subtract one screen (320 by 240 pixels) so that the
                // view's far edge stays at the limit.
                int minX = Math.max(Unit.limits[0], 0);
                int maxX = Unit.limits[2];
                int minY = Math.max(Unit.limits[1], 0);
                int maxY = Unit.limits[3];
                int snapRight = maxX - 320 * 256;
                int snapBottom = maxY - 240 * 256;
                if (cameraX < minX) {
                    cameraX = minX;
                } else if (cameraX > snapRight) {
                    cameraX = snapRight;
                }

                if (cameraY < minY) {
                    cameraY = minY;
                } else if (cameraY > snapBottom) {
                    cameraY = snapBottom;
                }
                break;
            }
            // Eases the view toward the cursor sprite, or the dialog when there is no cursor. With
            // neither, the camera stays put, but the shared clamp after the switch still runs.
            case 5: {
                int markerX;
                int markerY;
                if (cursorSprite != null) {
                    markerX = cursorSprite.posX;
                    markerY = cursorSprite.posY;
                } else {
                    if (dialog == null) {
                        break;
                    }

                    markerX = dialog.x;
                    markerY = dialog.y;
                }

                // Subtracting half a screen centres the marker in the 320 by 240 view.
                markerX -= 160 * 256;
                markerY -= 120 * 256;
                int deltaX = markerX - cameraX;
                int deltaY = markerY - cameraY;
                cameraX += easeToward(deltaX, maxStep);
                cameraY += easeToward(deltaY, maxStep);
                // Within one maxStep on both axes the camera snaps onto the marker, so it settles
                // exactly.
                if (Math.abs(markerX - cameraX) < maxStep && Math.abs(markerY - cameraY) < maxStep) {
                    cameraX = markerX;
                    cameraY = markerY;
                }

                int minX = Math.max(Unit.limits[0], 0);
                int maxX = Unit.limits[2];
                int minY = Math.max(Unit.limits[1], 0);
                int maxY = Unit.limits[3];
                int snapRight = maxX - 320 * 256;
                int snapBottom = maxY - 240 * 256;
                if (cameraX < minX) {
                    cameraX = minX;
                } else if (cameraX > snapRight) {
                    cameraX = snapRight;
                }

                if (cameraY < minY) {
                    cameraY = minY;
                } else if (cameraY > snapBottom) {
                    cameraY = snapBottom;
                }
                break;
            }
            // Vertical scroll at the current speedY, with no target.
            case 6:
                cameraY += speedY;
                break;
            // Velocity comes from the player each tick; the clamp below keeps the whole view
            // inside the limits.
            case 7: {
                speedX = player.nextEffectSlot;
                speedY = player.baseScale;
                cameraX += speedX;
                cameraY += speedY;
                int minX = Math.max(Unit.limits[0], 0);
                int maxX = Unit.limits[2];
                int minY = Math.max(Unit.limits[1], 0);
                int maxY = Unit.limits[3];
                int viewRight = 320 * 256 + cameraX;
                int viewBottom = 240 * 256 + cameraY;
                if (cameraX < minX) {
                    cameraX = minX;
                } else if (viewRight > maxX) {
                    cameraX = maxX - 320 * 256;
                }

                if (cameraY < minY) {
                    cameraY = minY;
                } else if (viewBottom > maxY) {
                    cameraY = maxY - 240 * 256;
                }
                break;
            }
            default:
                break;
        }

        // The target is clamped to the limits in every mode, so later stepping cannot carry the
        // view past a level edge.
        int minX = Math.max(Unit.limits[0], 0);
        int maxX = Unit.limits[2];
        int minY = Math.max(Unit.limits[1], 0);
        int maxY = Unit.limits[3];
        boundMinX = minX;
        boundMinY = minY;
        boundMaxX = maxX;
        boundMaxY = maxY;
        int clampStage1X = maxX - 320 * 256;
        int clampStage1Y = maxY - 240 * 256;
        if (savedCameraX < minX) {
            savedCameraX = minX;
        } else if (savedCameraX > clampStage1X) {
            savedCameraX = clampStage1X;
        }

        if (savedCameraY < minY) {
            savedCameraY = minY;
        } else if (savedCameraY > clampStage1Y) {
            savedCameraY = clampStage1Y;
        }

        // Second pass: moves the camera toward the clamped target. Only modes 0 and 1 act here.
        switch (cameraModeIndex) {
            case 0:
                // A nonzero counter 27 acts as a minimum speedX and forces catch-up following.
                if (player.counters[27] != 0) {
                    if (speedX < player.counters[27]) {
                        speedX = player.counters[27];
                    }

                    followTarget();
                    break;
                }
                // Smooth per-axis stepping runs only when the player is free, Unit.debugMode is
                // on, the camera is not held, and no lock, pause or hold is active. Otherwise
                // followTarget is used.
                if (player.holder == null && Unit.debugMode && !holdCamera && !player.isCameraLocked() && !player.isCameraPaused() && !player.isCameraHeld()) {
                    if (player.needsCatchUp()) {
                        followTarget();
                        break;
                    }

                    int diffX = savedCameraX - cameraX;
                    int diffY = savedCameraY - cameraY;
                    int distX = Math.abs(diffX);
                    int distY = Math.abs(diffY);
                    int stepX = Math.abs(speedX);
                    // With flag 0 set, decelerate yields 0 within 5 pixels (1280), and the camera
                    // then creeps 1 pixel (256) per tick while still 1 pixel or more away. Farther
                    // out the speed is a fifth of the distance, for example 12800 gives 2560.
                    if (player.hasFlag(0)) {
                        if (distX <= 1280) {
                            stepX = Math.abs(speedX = decelerate(speedX, diffX));
                            if (stepX < 256 && distX >= 256) {
                                stepX = Math.abs(speedX = diffX >= 0 ? 256 : -256);
                            }
                        } else {
                            stepX = Math.abs(speedX = diffX / 5);
                        }
                    } else if (((Unit) player).state == 46 && isStateSeven()) {
                        if (diffX < 0) {
                            speedX = -2048;
                        } else if (diffX > 0) {
                            speedX = 2048;
                        }
                    } else {
                        speedX = accelerate(speedX, diffX);
                    }

                    int stepY;
                    if (player.hasFlag(0)) {
                        if (distY <= 1280) {
                            stepY = Math.abs(speedY = decelerate(speedY, diffY));
                            if (stepY < 256 && distY >= 256) {
                                speedY = diffY >= 0 ? 256 : -256;
                            }
                        } else {
                            stepY = Math.abs(speedY = diffY / 5);
                        }
                    } else {
                        stepY = Math.abs(speedY = accelerate(speedY, diffY));
                    }

                    // The camera snaps when the next step would reach or pass the target, or when
                    // the gap is within 1 pixel. Otherwise it moves only if free scroll, canFollow
                    // on the player's velocity, or state 0, 11 or 46 allows it; when none does,
                    // the speed is zeroed.
                    if (distX <= stepX || distX <= 256) {
                        cameraX = savedCameraX;
                        speedX = 0;
                    } else if (player.freeScroll || canFollow(player.velocityX, speedX) || ((Unit) player).state == 11 || ((Unit) player).state == 0 || ((Unit) player).state == 46) {
                        cameraX += speedX;
                    } else {
                        speedX = 0;
                    }

                    // Vertical uses the same snap rule, but only freeScroll or canFollow let the
                    // camera move.
                    if (distY > stepY && distY > 256) {
                        if (player.freeScroll || canFollow(player.velocityY, speedY)) {
                            cameraY += speedY;
                        } else {
                            speedY = 0;
                        }
                    } else {
                        cameraY = savedCameraY;
                        speedY = 0;
                    }
                    break;
                }
                followTarget();
                break;
            // The clamped target is applied, so the free camera cannot stay outside the limits.
            case 1:
                cameraX = savedCameraX;
                cameraY = savedCameraY;
                break;
            default:
                break;
        }

        // The snap overrides every mode's stepping for this tick.
        if (debugFlags[2]) {
            Unit.cursorEntity = null;
            Unit.player2 = null;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        }

        // Shake is added after stepping, in whole pixels shifted into fixed point.
        cameraX += shakeX << 8;
        cameraY += shakeY << 8;
        // Negative camera positions are allowed only in kind-two states.
        if (!isCurrentKindTwo()) {
            if (cameraX < 0) {
                cameraX = 0;
            }

            if (cameraY < 0) {
                cameraY = 0;
            }
        }

        int scrollX = toFixed(cameraX);
        int scrollY = toFixed(cameraY);
        // The background kind for this state selects how the layers scroll: 0, 3 and 4 follow the
        // camera; 2 scrolls by itself horizontally.
        switch (tileData[gameState]) {
            case 0:
            case 3:
            case 4:
                // For states 0 and 1 the loop stops after the record at index 4, so at most two
                // layers scroll.
                for (int i = 0; i < actorScripts[gameState].length; i += 4) {
                    byte layer;
                    if ((layer = actorScripts[gameState][i]) != -1) {
                        Sprite.setLayerScroll(layer, scrollX, scrollY);
                    }

                    if ((gameState == 0 || gameState == 1) && i == 4) {
                        break;
                    }
                }
                break;
            case 2: {
                // Auto-scrolling background that wraps around its width
                autoScrollX += 24;
                byte firstLayer = actorScripts[gameState][0];
                // The wrap span is entry 5 of the first layer's info minus the 320-pixel screen
                // width. If that gives 480, an offset of 490 wraps to 10.
                int wrapWidth = Sprite.layerInfo[firstLayer][5] - 320;
                if (autoScrollX > wrapWidth) {
                    autoScrollX -= wrapWidth;
                }

                for (int i = 0; i < actorScripts[gameState].length; i += 4) {
                    byte layer;
                    if ((layer = actorScripts[gameState][i]) != -1) {
                        Sprite.setLayerScroll(layer, autoScrollX, scrollY);
                    }

                    if ((gameState == 0 || gameState == 1) && i == 4) {
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Rebuilt last so that the next tick's partner test and followTarget see this tick's final
        // position.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 320 * 256;
        viewBounds[3] = cameraY + 240 * 256;
        actorList[0] = cameraX - 160 * 256;
        actorList[1] = cameraY - 120 * 256;
        actorList[2] = cameraX + 320 * 256 + 160 * 256;
        actorList[3] = cameraY + 240 * 256 + 120 * 256;
    }

    /**
     * Takes effect on the next updateCamera; the other camera fields are left as they are.
     */
    public static void setCameraMode(int mode) {
        if (cameraModeIndex != mode) {
            cameraModeIndex = mode;
        }
    }

    /**
     * Stops any shake immediately, including the offset for the current tick.
     */
    public static void resetShake() {
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * The offsets are in pixels and alternate in sign each tick for time ticks.
     */
    public static void setShake(int dx, int dy, int time) {
        shakeX = dx;
        shakeY = dy;
        shakeTime = time;
    }

    static int getShakeTimer() {
        return shakeTime;
    }

    /**
     * The target is the marker minus the offset. Outside menu states Y uses one and a half times
     * offY, for example 120 pixels (30720) gives 46080, placing the target 180 pixels above the
     * marker. In menu states Y is offY less 40 pixels instead.
     */
    private static void setCameraTarget(int x, int y, int offX, int offY, boolean setX, boolean setY) {
        if (setX) {
            savedCameraX = x - offX;
        }

        if (setY) {
            if (isMenuState()) {
                savedCameraY = y - offY + 10240;
                return;
            }
            savedCameraY = y - offY * 3 / 2;
        }
    }

    /**
     * Accelerate the camera velocity toward the target's direction.
     */
    private static int accelerate(int speed, int target) {
        // A speed that canFollow rejects against the gap is discarded, so the camera restarts from
        // rest.
        if (!canFollow(speed, target)) {
            speed = 0;
        }
        // A gap of zero counts as positive.
        if (target >= 0) {
            speed += 512;
        } else {
            speed -= 512;
        }
        // Example: speed 2816 with a positive gap becomes 3328, then is capped to 3072.
        if (Math.abs(speed) > 3072) {
            if (speed >= 0) {
                speed = 3072;
            } else {
                speed = -3072;
            }
        }
        return speed;
    }

    /**
     * Decelerate the camera velocity; the result is always a stopped camera (0).
     */
    private static int decelerate(int speed, int target) {
        // The result is zero in every case, so callers rely on their own minimum-step fallback.
        if (!canFollow(speed, target)) {
            speed = 0;
        }
        if (target >= 0) {
            speed -= 768;
        } else {
            speed += 768;
        }
        if (Math.abs(speed) > 0) {
            speed = 0;
        }
        return speed;
    }

    /**
     * Catch-up follow toward the saved target: slows down while the player stays
     * inside the view and is calm, speeds up otherwise.
     */
    private static void followTarget() {
        // The Y gap is kept as an absolute value for the snap test at the end.
        int diffX = savedCameraX - cameraX;
        int diffY;
        int absDiffY = Math.abs(diffY = savedCameraY - cameraY);

        // The camera slows only while counter 27 is 0, the player's box is strictly inside the
        // view, and either no listed key is held, the state is not kind three and the player is
        // not moving fast, or the camera is already on target.
        if (player.counters[27] == 0 && player.bounds[0] > viewBounds[0] && player.bounds[2] < viewBounds[2] && player.bounds[1] > viewBounds[1]
                && player.bounds[3] < viewBounds[3] && (!isHeld(16350) && !isCurrentKindThree() && !player.isMovingFast() || diffX == 0 && diffY == 0)) {
            // Slowing brings both speeds down by 768 and holds them at 0 or more.
            speedX = Math.max(speedX -= 768, 0);
            speedY = Math.max(speedY -= 768, 0);
        } else {
            // Speeding up grows X by 512 to at most 3072 and Y by 256 to at most 1536.
            speedX = Math.min(speedX += 512, 3072);
            speedY = Math.min(speedY += 256, 1536);
        }

        cameraX += easeToward(diffX, speedX);
        // Y moves by its speed toward the target unless that would pass it or the gap is within 1
        // pixel, in which case it snaps.
        if (absDiffY > speedY && absDiffY > 256) {
            cameraY += diffY > 0 ? speedY : -speedY;
            return;
        }
        cameraY = savedCameraY;
    }

    public static int getCameraMode() {
        return cameraModeIndex;
    }

    /**
     * Returns the tile type code {@code (bg + 1)} for the cell at
     * {@code (x, y)}, or {@code 0} if out of range.
     */
    public static int getTileIndexAt(int x, int y) {
        // Cells are 20 units square. For example, (45, 30) reads column 2, row 1, at index 2 plus
        // mapSize[3].
        if (x >= 0 && x < mapSize[0] && y >= 0 && y < mapSize[1]) {
            int col = x / 20;
            int row = y / 20;
            return backgroundData[col + row * mapSize[3]] + 1;
        }
        return 0;
    }

    /**
     * Returns the raw tile type code {@code (bg + 1)} for tile coordinates,
     * or {@code 0} if out of range.
     */
    public static int getTileTypeAt(int col, int row) {
        // The same lookup as getTileIndexAt, but in cell coordinates bounded by the column and row
        // counts.
        if (col >= 0 && col < mapSize[3] && row >= 0 && row < mapSize[4]) {
            return backgroundData[col + row * mapSize[3]] + 1;
        }
        return 0;
    }

    /**
     * Writes -1, so the tile getters then report 0. Returns false and changes nothing when the
     * cell is out of range; the third argument is not read.
     */
    public static boolean clearTile(int col, int row, int ignored) {
        if (col >= 0 && col < mapSize[3] && row >= 0 && row < mapSize[4]) {
            backgroundData[col + row * mapSize[3]] = -1;
            return true;
        }

        return false;
    }

    public static void reloadLevel() {
        // Layers and unit groups are released and references nulled before anything new loads;
        // isLoading stays true for the whole reload.
        System.gc();
        clearLayers();
        disposed = true;
        Unit.clearGroup(0);
        Unit.releaseAll(Unit.units2);
        isLoading = true;
        sprites2 = null;
        actorsB = null;
        Unit.spawnList = null;
        player = null;
        renderer = null;

        // Preloaded layers are freed, and late layers are marked active before their resource is
        // selected and they are loaded.
        for (int i = 0; i < preloadIds.length; ++i) {
            freeLayer(preloadIds[i]);
        }

        for (int i = 0; i < lateIds.length; ++i) {
            actorActive[lateIds[i]] = true;
        }

        selectResource("/4");

        for (int i = 0; i < lateIds.length; ++i) {
            loadLayer(lateIds[i]);
        }

        // Tile data loads first; spawns and the map script load only when map data exists.
        loadTileData();

        if (mapData != null) {
            loadSpawns();
            loadScript(mapData, 0);
        }

        // Unit.onLevelLoaded runs only after isLoading is cleared.
        isLoading = false;
        Unit.onLevelLoaded();
    }

    public static void refreshActorsOfType(int typeId) {
        // Resets every unit whose actorType is the same object as actors[typeId]. An empty slot
        // resets nothing.
        if (actors[typeId] == null) {
            return;
        }

        for (int i = 0; i < Unit.units.length; ++i) {
            // Identity comparison is used, so only units that share the exact actor object are
            // reset; empty unit slots are skipped.
            if (Unit.units[i] != null && Unit.units[i].actorType == actors[typeId]) {
                Unit.units[i].reset();
            }
        }
    }

    /**
     * True only for states 0 and 1, the same states that limit layer scrolling to two records.
     */
    public static boolean isSimpleView() {
        return gameState != 0 && gameState != 1 ? false : true;
    }
}
