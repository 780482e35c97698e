/*
 * Runs the per-frame camera, screen shake, tile-map lookups, touch capture and the dialog portrait
 * for a Canvas-based game, with nearly all state in static fields. updateCamera drops lock targets
 * that no longer overlap the player, picks a target position by cameraMode, clamps it to the world
 * bounds, moves the camera toward it by acceleration or easing, adds shake, then sets the
 * background layer offsets and rebuilds viewRect and activeRect. The dialog methods share the
 * portrait sprite, speaker, messageId and messageVisible, and can switch the HUD to mode 8;
 * closeDialog resets them. The touch callbacks store the latest pointer position and flags and
 * forward each event to the touch handler.
 */
import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas
    implements Runnable
{
    public static int gameState;
    public static int gameSubState;
    private static boolean initialized;
    private static boolean resourcesLoaded;
    private static int intBuffer[];
    public static int values[];
    public static int frameCounter;
    private static byte textData[][];
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    private static byte saveData[];
    public static int selectedIndex;
    private static byte levelFlags[];
    static Player player;
    static int levelIndex;
    private static byte levelTypes[];
    private static byte mapData[][];
    private static byte tileFlags[];
    private static byte tileTypes[];
    /**
     * One row per level; every fourth entry is a layer index for Sprite.setLayerOffset, or -1 when
     * that slot has no layer.
     */
    public static final byte levelLayers[][];
    private static boolean levelUnlocked[];
    private static Sprite backgroundSprite;
    private static Entity entities[];
    static boolean loading;
    private static long lastFrameTime;
    private static long frameStartTime;
    public static boolean keyLocked;
    public static boolean touchLocked;
    static final byte constantTable[];
    public static int score;
    public static int lives;
    public static int timer;
    public static int bonus;
    public static boolean gamePaused;
    public static int bestScore;
    public static int bestTime;
    public static int continues;
    public static int stage;
    static int tick;
    /**
     * Visible rectangle as left, top, right, bottom in 8.8 units, rebuilt at the end of each
     * updateCamera.
     */
    public static int viewRect[];
    /**
     * The view grown by half a view on each side: 320 pixels left and right, 180 pixels above and
     * below.
     */
    public static int activeRect[];
    public static int cameraX;
    public static int cameraY;
    public static int scrollDistance;
    /**
     * Where the camera wants to be, in 8.8 units, clamped so a full 640x360 view stays inside the
     * world bounds.
     */
    private static int targetX;
    private static int targetY;
    public static int cameraMode;
    /**
     * Signed horizontal camera step per frame in 8.8 units; in follow mode it is capped at ±6144,
     * which is 24 pixels.
     */
    private static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int scrollSpeed;
    public static int anchorX;
    public static int anchorY;
    /**
     * Horizontal offset in pixels for auto-scrolling backgrounds, advanced 24 per frame and
     * wrapped.
     */
    public static int backgroundScroll;
    public static Entity focusEntity;
    public static Waypoint focusPoint;
    private static int panSpeed;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    /**
     * Frames of shake still to run; each updateCamera call uses one and flips the sign of shakeX
     * and shakeY.
     */
    private static int shakeTime;
    public static int shakeX;
    public static int shakeY;
    /**
     * Index 0 and 1 hold the map size in pixels, index 3 and 4 its size in tiles (columns, rows).
     */
    public static int mapInfo[];
    /**
     * Tile values stored row by row, mapInfo[3] entries per row; -1 marks an empty or cleared
     * tile.
     */
    private static byte tileMap[];
    private static TouchHandler touchHandler;
    static boolean messageVisible;
    static boolean refreshRequested;
    static boolean hudChanged;
    private static boolean customPortrait;
    static boolean noticeMode;
    private static int dialogStyle;
    static int hudPage;
    private static int dialogVariant;
    static int messageId;
    private static Sprite portrait;
    static Entity speaker;
    static int hudMode;
    static int hudSection;
    public static boolean settings[];
    private static short shortTable[];
    private static boolean ready;
    public static boolean touchUsed;
    private static boolean keyboardUsed;
    private static boolean softKeysShown;
    private long lastTick;
    static final int frameDelay;
    private static short textOffsets[];
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static boolean pointerUp;
    private static boolean pointerMoved;

    // Camera values are 8.8 fixed point; 163840 x 92160 is the 640x360 view.
    private static void updateCamera()
    {
        // Every camera mode reads the player, so with no player the camera and view rectangles
        // keep last frame's values.
        if(player == null)
            return;
        if(Entity.secondaryTarget != null && !Entity.secondaryTarget.isActive())
            Entity.secondaryTarget = null;
        // A lock target is released, with flag 64 set on it, once it no longer overlaps the
        // player's body bounds or, in the other case, the player's range bounds.
        if(player.usesBodyBounds())
        {
            if(Entity.primaryTarget != null && !Entity.intersects(player.bounds, Entity.primaryTarget.bounds))
            {
                Entity.primaryTarget.setFlag(64);
                Entity.primaryTarget = null;
            }
            if(Entity.secondaryTarget != null && !Entity.intersects(player.bounds, Entity.secondaryTarget.bounds))
            {
                Entity.secondaryTarget.setFlag(64);
                Entity.secondaryTarget = null;
            }
        } else
        {
            if(Entity.primaryTarget != null && !Entity.intersects(player.rangeBounds, Entity.primaryTarget.bounds))
            {
                Entity.primaryTarget.setFlag(64);
                Entity.primaryTarget = null;
            }
            if(Entity.secondaryTarget != null && !Entity.intersects(player.rangeBounds, Entity.secondaryTarget.bounds))
            {
                Entity.secondaryTarget.setFlag(64);
                Entity.secondaryTarget = null;
            }
        }
        // Auto-scroll levels force mode 3 every frame, so any other mode set on them lasts only
        // until the next update.
        if(isAutoScrollLevel(levelIndex))
            cameraMode = 3;
        else
            Entity.updateTargets();
        // The shake offset flips sign each frame, so the screen jitters back and forth by the same
        // amount until shakeTime reaches zero.
        if(shakeTime > 0)
        {
            shakeTime--;
            shakeX = -shakeX;
            shakeY = -shakeY;
        } else
        {
            shakeX = 0;
            shakeY = 0;
        }
        // Set when the view should center on the focus point rather than lead ahead of the player.
        boolean centered = false;
        switch(cameraMode)
        {
        case 0:
            {
                int focusX = player.x;
                // The focus point is the player's x and the player's y less its height.
                int focusY = player.y - ((Entity)player).height;
// Breaking out of this labeled block skips the facing-based look-ahead below; a plain break from
// the inner switch, as states 31 and 37 do, still runs it.
lookAhead:
                {
                    switch(player.state)
                    {
                    case 3:
                        centered = true;
                        break lookAhead;

                    case 31:
                    case 37:
                        break;

                    // On a boss stage in state 46, a running, moving vehicle centers the view;
                    // otherwise the linked entity's vars[6] compared with its own x, with 40
                    // pixels of slack each way, places the player 560, 80 or 320 pixels from the
                    // view's left edge.
                    case 46:
                        if(isBossStage())
                        {
                            if(player.vehicle != null && player.vehicle.isRunning() && player.vehicle.isMoving())
                            {
                                centered = true;
                                break lookAhead;
                            }
                            if(player.linkedEntity != null)
                            {
                                if(player.linkedEntity.vars[6] < player.linkedEntity.x - 10240)
                                {
                                    // 560 << 8 puts the player 560 pixels from the left edge of
                                    // the 640-pixel view; 20480 below is 80 pixels.
                                    targetX = player.x - (560 << 8);
                                    // A fixed 16 pixels per frame for these forced shifts.
                                    cameraSpeedX = 4096;
                                    break lookAhead;
                                }
                                if(player.linkedEntity.vars[6] > player.linkedEntity.x + 10240)
                                {
                                    targetX = player.x - 20480;
                                    cameraSpeedX = 4096;
                                    break lookAhead;
                                }
                                targetX = player.x - (320 << 8);
                                cameraSpeedX = 4096;
                                break lookAhead;
                            }
                            break;
                        }
                        centered = true;
                        break;

                    // With a partner outside activeRect shrunk by 15 pixels on each side, the
                    // focus moves to the midpoint of player and partner and the view centers
                    // there.
                    default:
                        {
                            Entity partner;
                            if((partner = Player.partner) != null)
                            {
                                if(!Entity.isInside(partner.x, partner.y, activeRect[0] + 3840, activeRect[1] + 3840, activeRect[2] - 3840, activeRect[3] - 3840))
                                {
                                    focusX = (focusX + partner.x) >> 1;
                                    focusY = (focusY + partner.y) >> 1;
                                    centered = true;
                                }
                            }
                            break lookAhead;
                        }
                    }
                    // When facing 2 or 4 and the matching key mask is held, the camera is pushed
                    // to put the player 560 or 80 pixels from the view's left edge at 16 pixels
                    // per frame.
                    switch(player.facing)
                    {
                    case 2:
                        if(isKeyDown(4112))
                        {
                            targetX = player.x - (560 << 8);
                            cameraSpeedX = 4096;
                        }
                        break;

                    case 4:
                        if(isKeyDown(8256))
                        {
                            targetX = player.x - 20480;
                            cameraSpeedX = 4096;
                        }
                        break;

                    default:
                        break;
                    }
                }
                centered |= player.hasStatus(60);
                // Default lead is 54613, about 213 pixels, a third of the view width; when flipped
                // it is 109227, about two thirds.
                int lead = 54613;
                boolean flipped;
                if(flipped = player.isFlipped())
                    lead = 109227;
                // Fast mode widens the spread: 40960 is 160 pixels, 128000 is 500 pixels.
                if(isFastMode())
                {
                    lead = 40960;
                    if(flipped)
                        lead = 128000;
                }
                // The player's cameraLead, converted from pixels, replaces the lead only inside a
                // range: when flipped it must lie above the lead and below 156160 (610 pixels),
                // otherwise above 7680 (30 pixels) and below the lead. For example cameraLead 100
                // gives 25600, which replaces the unflipped 54613.
                if(!settings[2])
                {
                    int customLead = player.cameraLead << 8;
                    if(flipped)
                    {
                        if(customLead > lead && customLead < 156160)
                            lead = customLead;
                    } else
                    if(customLead > 7680 && customLead < lead)
                        lead = customLead;
                }
                if(centered)
                {
                    // 81920 is half the view width, so the focus lands at the horizontal center;
                    // status 60 moves the view a further 70 pixels left.
                    targetX = focusX - 81920;
                    if(player.hasStatus(60))
                        targetX -= 17920;
                } else
                if(isSpecialLevel(levelIndex))
                {
                    // These calls pass setX only, so just targetX changes here and the vertical
                    // offset argument has no effect; the vertical target is set by the calls after
                    // this chain.
                    if(((Entity)player).pose != 11 && !player.hasStatus(37) && !player.hasStatus(50) && !player.hasStatus(11) && !player.hasStatus(12) || player.vars[41] != 0 && player.vars[41] != 4)
                    {
                        if(!isBossStage() || player.state != 46)
                            setCameraTarget(focusX, focusY, 81920, 72960, true, false);
                    } else
                    {
                        setCameraTarget(focusX, focusY, lead, 72960, true, false);
                    }
                } else
                {
                    setCameraTarget(focusX, focusY, lead, 46080, true, false);
                }
                // setCameraTarget checks isCameraRaised again, so on a raised camera the focus
                // sits 280 pixels down the view (87040 less the 15360 added back), and otherwise
                // 270 pixels down (46080 times 3/2).
                if(!isSpecialLevel(levelIndex) && isCameraRaised())
                {
                    setCameraTarget(focusX, focusY, 81920, 87040, false, true);
                    break;
                }
                setCameraTarget(focusX, focusY, 81920, 46080, false, true);
                break;
            }

        case 1:
            {
                // The fixed view is expected to place cameraX and cameraY; an attached kind-48
                // object with vars[9] set is then shifted by how far the camera now sits from last
                // frame's target.
                Entity.updateFixedView();
                Entity attached;
                if(player != null && player.attached != null && (attached = player.attached).kind == 48 && attached.vars[9] != 0)
                {
                    attached.vars[3] += cameraX - targetX;
                    attached.vars[4] += cameraY - targetY;
                }
                // Making the target equal the camera lets the later clamp and the mode-1 snap in
                // the second switch keep the view inside the world.
                targetX = cameraX;
                targetY = cameraY;
                break;
            }

        case 3:
            // The camera stays at the origin while scrollDistance accumulates scrollSpeed; anchorX
            // 320 is half the view width in pixels.
            scrollDistance += scrollSpeed;
            cameraY = 0;
            cameraX = 0;
            anchorX = 320;
            anchorY = (cameraY >> 8) + Layout.offsetY;
            break;

        case 4:
            {
                // Mode 4 never sets a target; it only keeps the current camera inside the world so
                // the 640x360 view fits.
                if(player.attached != null)
                    player.attached.updatePosition();
                int minX = Math.max(Entity.worldBounds[0], 0);
                int worldRight = Entity.worldBounds[2];
                int minY = Math.max(Entity.worldBounds[1], 0);
                int worldBottom = Entity.worldBounds[3];
                int maxX = worldRight - 163840;
                int maxY = worldBottom - 92160;
                if(cameraX < minX)
                    cameraX = minX;
                else
                if(cameraX > maxX)
                    cameraX = maxX;
                if(cameraY < minY)
                {
                    cameraY = minY;
                    break;
                }
                if(cameraY > maxY)
                    cameraY = maxY;
                break;
            }

        case 5:
            {
                int focusX;
                int focusY;
                // A focus entity wins over a focus point; with neither, this mode leaves the
                // camera alone.
                if(focusEntity != null)
                {
                    focusX = focusEntity.x;
                    focusY = focusEntity.y;
                } else
                {
                    if(focusPoint == null)
                        break;
                    focusX = focusPoint.x;
                    focusY = focusPoint.y;
                }
                // The wanted position centers the focus in the view; each frame the camera moves
                // by approach(delta, panSpeed) and snaps once both axes are within panSpeed.
                int wantedX = focusX - 81920;
                int wantedY = focusY - 46080;
                int deltaX = wantedX - cameraX;
                int deltaY = wantedY - cameraY;
                cameraX += approach(deltaX, panSpeed);
                cameraY += approach(deltaY, panSpeed);
                if(Math.abs(wantedX - cameraX) < panSpeed && Math.abs(wantedY - cameraY) < panSpeed)
                {
                    cameraX = wantedX;
                    cameraY = wantedY;
                }
                int minX = Math.max(Entity.worldBounds[0], 0);
                int worldRight = Entity.worldBounds[2];
                int minY = Math.max(Entity.worldBounds[1], 0);
                int worldBottom = Entity.worldBounds[3];
                int maxX = worldRight - 163840;
                int maxY = worldBottom - 92160;
                if(cameraX < minX)
                    cameraX = minX;
                else
                if(cameraX > maxX)
                    cameraX = maxX;
                if(cameraY < minY)
                {
                    cameraY = minY;
                    break;
                }
                if(cameraY > maxY)
                    cameraY = maxY;
                break;
            }

        // Mode 6 drifts vertically by cameraSpeedY with no bounds check of its own; only the final
        // clamp at zero applies.
        case 6:
            cameraY += cameraSpeedY;
            break;

        case 7:
            {
                // Mode 7 copies the player's scroll speeds and moves the camera by them, then
                // clamps so the whole view stays inside the world.
                cameraSpeedX = player.scrollSpeedX;
                cameraSpeedY = player.scrollSpeedY;
                cameraX += cameraSpeedX;
                cameraY += cameraSpeedY;
                int minX = Math.max(Entity.worldBounds[0], 0);
                int worldRight = Entity.worldBounds[2];
                int minY = Math.max(Entity.worldBounds[1], 0);
                int worldBottom = Entity.worldBounds[3];
                int viewRight = 163840 + cameraX;
                int viewBottom = 92160 + cameraY;
                if(cameraX < minX)
                    cameraX = minX;
                else
                if(viewRight > worldRight)
                    cameraX = worldRight - 163840;
                if(cameraY < minY)
                {
                    cameraY = minY;
                    break;
                }
                if(viewBottom > worldBottom)
                    cameraY = worldBottom - 92160;
                break;
            }

        default:
            break;
        }
        // The world bounds are copied into the bounds fields, with left and top never below zero.
        int minX = Math.max(Entity.worldBounds[0], 0);
        int worldRight = Entity.worldBounds[2];
        int minY = Math.max(Entity.worldBounds[1], 0);
        int worldBottom = Entity.worldBounds[3];
        boundsLeft = minX;
        boundsTop = minY;
        boundsRight = worldRight;
        boundsBottom = worldBottom;
        // If the world is narrower or shorter than the view, the maximum falls below the minimum
        // and a target above it still ends at the maximum.
        int maxX = worldRight - 163840;
        int maxY = worldBottom - 92160;
        if(targetX < minX)
            targetX = minX;
        else
        if(targetX > maxX)
            targetX = maxX;
        if(targetY < minY)
            targetY = minY;
        else
        if(targetY > maxY)
            targetY = maxY;
        switch(cameraMode)
        {
        case 0:
            // A nonzero vars[27] acts as a minimum horizontal speed and hands movement to
            // easeCamera.
            if(player.vars[27] != 0)
            {
                if(cameraSpeedX < player.vars[27])
                    cameraSpeedX = player.vars[27];
                easeCamera();
                break;
            }
            // Direct following runs only when nothing is held, following is enabled, the view is
            // not centered, and the player is not dying, warping or frozen; otherwise the camera
            // eases.
            if(player.heldObject == null && Entity.followEnabled && !centered && !player.isDying() && !player.isWarping() && !player.isFrozen())
            {
                if(player.isLaunched())
                {
                    easeCamera();
                    break;
                }
                int deltaX = targetX - cameraX;
                int deltaY = targetY - cameraY;
                int distanceX = Math.abs(deltaX);
                int distanceY = Math.abs(deltaY);
                int stepX = Math.abs(cameraSpeedX);
                // With status 0, a gap of at most 10 pixels (2560) moves the camera 2 pixels per
                // frame, because decelerate returns zero and the minimum of 512 takes over; a
                // larger gap moves a fifth of it, so 5120 (20 pixels) gives a 1024 step.
                if(player.hasStatus(0))
                {
                    if(distanceX <= 2560)
                    {
                        if((stepX = Math.abs(cameraSpeedX = decelerate(cameraSpeedX, deltaX))) < 512 && distanceX >= 512)
                            stepX = Math.abs(cameraSpeedX = deltaX >= 0 ? 512 : -512);
                    } else
                    {
                        stepX = Math.abs(cameraSpeedX = deltaX / 5);
                    }
                } else
                if(player.state == 46 && isBossStage())
                {
                    if(deltaX < 0)
                        cameraSpeedX = -4096;
                    else
                    if(deltaX > 0)
                        cameraSpeedX = 4096;
                } else
                {
                    stepX = Math.abs(cameraSpeedX = accelerate(cameraSpeedX, deltaX));
                }
                int stepY;
                if(player.hasStatus(0))
                {
                    if(distanceY <= 2560)
                    {
                        if((stepY = Math.abs(cameraSpeedY = decelerate(cameraSpeedY, deltaY))) < 512 && distanceY >= 512)
                            cameraSpeedY = deltaY >= 0 ? 512 : -512;
                    } else
                    {
                        stepY = Math.abs(cameraSpeedY = deltaY / 5);
                    }
                } else
                {
                    stepY = Math.abs(cameraSpeedY = accelerate(cameraSpeedY, deltaY));
                }
                // Close enough (within one step or 2 pixels) snaps to the target and stops;
                // otherwise, while airborne, a camera speed not in the player's direction per
                // sameDirection is zeroed instead of applied, except in states 11, 0 and 46.
                if(distanceX > stepX && distanceX > 512)
                {
                    if(!player.onGround && !sameDirection(((Entity)player).velocityX, cameraSpeedX) && player.state != 11 && player.state != 0 && player.state != 46)
                        cameraSpeedX = 0;
                    else
                        cameraX += cameraSpeedX;
                } else
                {
                    cameraX = targetX;
                    cameraSpeedX = 0;
                }
                // The same hold-while-airborne rule applies vertically, but with no state
                // exceptions.
                if(distanceY > stepY && distanceY > 512)
                {
                    if(!player.onGround && !sameDirection(player.velocityY, cameraSpeedY))
                    {
                        cameraSpeedY = 0;
                        break;
                    }
                    cameraY += cameraSpeedY;
                    break;
                }
                cameraY = targetY;
                cameraSpeedY = 0;
                break;
            }
            easeCamera();
            break;

        case 1:
            cameraX = targetX;
            cameraY = targetY;
            break;

        default:
            break;
        }
        // settings[2] turns off smoothing and locks: the camera jumps straight to the clamped
        // target.
        if(settings[2])
        {
            Entity.primaryTarget = null;
            Entity.secondaryTarget = null;
            cameraX = targetX;
            cameraY = targetY;
        }
        // Shake is stored in pixels, so it is shifted into 8.8 units before being added after all
        // smoothing.
        cameraX += shakeX << 8;
        cameraY += shakeY << 8;
        // Unless the level allows it, shake or mode 6 drift cannot push the camera past the
        // top-left of the world.
        if(!allowsNegativeCamera())
        {
            if(cameraX < 0)
                cameraX = 0;
            if(cameraY < 0)
                cameraY = 0;
        }
        int pixelX = toPixels(cameraX);
        int pixelY = toPixels(cameraY);
        switch(levelTypes[levelIndex])
        {
        case 0:
        case 3:
        case 4:
            // Each fourth entry of the level's layer row names a layer that gets the camera's
            // pixel position; levels 0 and 1 stop after the second slot.
            for(int layerSlot = 0; layerSlot < levelLayers[levelIndex].length; layerSlot += 4)
            {
                byte layer;
                if((layer = levelLayers[levelIndex][layerSlot]) != -1)
                    Sprite.setLayerOffset(layer, pixelX, pixelY);
                if((levelIndex == 0 || levelIndex == 1) && layerSlot == 4)
                    break;
            }

            break;

        case 2:
            {
                // Type 2 scrolls the background 24 pixels per frame whatever the camera does,
                // wrapping by slot 5 of the first layer's record less the 640-pixel view width.
                backgroundScroll += 24;
                byte firstLayer = levelLayers[levelIndex][0];
                int wrapWidth = Sprite.layers[firstLayer][5] - 640;
                if(backgroundScroll > wrapWidth)
                    backgroundScroll -= wrapWidth;
                for(int layerSlot = 0; layerSlot < levelLayers[levelIndex].length; layerSlot += 4)
                {
                    byte layer;
                    if((layer = levelLayers[levelIndex][layerSlot]) != -1)
                        Sprite.setLayerOffset(layer, backgroundScroll, pixelY);
                    if((levelIndex == 0 || levelIndex == 1) && layerSlot == 4)
                        break;
                }

                break;
            }

        default:
            break;
        }
        // Both rectangles are rebuilt from the final camera, shake included, so later logic this
        // frame sees the shaken view.
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 163840;
        viewRect[3] = cameraY + 92160;
        activeRect[0] = cameraX - 81920;
        activeRect[1] = cameraY - 46080;
        activeRect[2] = cameraX + 163840 + 81920;
        activeRect[3] = cameraY + 92160 + 46080;
    }

    public static void setCameraMode(int mode)
    {
        if(cameraMode != mode)
            cameraMode = mode;
    }

    public static void stopShake()
    {
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Offsets are in pixels and duration counts updateCamera calls; each start also asks for a 500
     * vibration.
     */
    public static void startShake(int offsetX, int offsetY, int duration)
    {
        shakeX = offsetX;
        shakeY = offsetY;
        shakeTime = duration;
        vibrate(500);
    }

    static int getShakeTime()
    {
        return shakeTime;
    }

    /**
     * Returns nothing; it writes targetX and/or targetY. Without a raised camera the focus sits
     * offsetY times 3/2 down the view, e.g. 46080 puts it 270 of 360 pixels down; with a raised
     * camera it sits offsetY less 60 pixels down.
     */
    private static void setCameraTarget(int focusX, int focusY, int offsetX, int offsetY, boolean setX, boolean setY)
    {
        if(setX)
            targetX = focusX - offsetX;
        if(setY)
        {
            if(isCameraRaised())
            {
                targetY = focusY - offsetY + 15360;
                return;
            }
            targetY = focusY - offsetY * 3 / 2;
        }
    }

    /**
     * Resets the speed when it opposes the delta per sameDirection, then adds 4 pixels toward the
     * delta, capped at 24 pixels; from rest it takes six frames to reach 6144.
     */
    private static int accelerate(int speed, int delta)
    {
        if(!sameDirection(speed, delta))
            speed = 0;
        if(delta >= 0)
            speed += 1024;
        else
            speed -= 1024;
        if(Math.abs(speed) > 6144)
        {
            if(speed >= 0)
                speed = 6144;
            else
                speed = -6144;
        }
        return speed;
    }

    /**
     * Any nonzero result is reset, so this always returns zero; callers then apply their own
     * minimum step.
     */
    private static int decelerate(int speed, int delta)
    {
        if(!sameDirection(speed, delta))
            speed = 0;
        if(delta >= 0)
            speed -= 1536;
        else
            speed += 1536;
        if(Math.abs(speed) > 0)
            speed = 0;
        return speed;
    }

    /**
     * Eases the camera using cameraSpeedX and cameraSpeedY as magnitudes, never below zero here.
     */
    private static void easeCamera()
    {
        int deltaX = targetX - cameraX;
        int deltaY;
        int distanceY = Math.abs(deltaY = targetY - cameraY);
        // When the player is fully inside the view and neither the key mask, fast mode nor dashing
        // pushes the camera (or the target is already reached), both speeds drop by 1536 toward
        // zero; otherwise X grows by 1024 to 6144 and Y by 512 to 3072.
        if(player.vars[27] == 0 && player.bounds[0] > viewRect[0] && player.bounds[2] < viewRect[2] && player.bounds[1] > viewRect[1] && player.bounds[3] < viewRect[3] && (!isKeyDown(16350) && !isFastMode() && !player.isDashing() || deltaX == 0 && deltaY == 0))
        {
            cameraSpeedX = Math.max(cameraSpeedX -= 1536, 0);
            cameraSpeedY = Math.max(cameraSpeedY -= 1536, 0);
        } else
        {
            cameraSpeedX = Math.min(cameraSpeedX += 1024, 6144);
            cameraSpeedY = Math.min(cameraSpeedY += 512, 3072);
        }
        cameraX += approach(deltaX, cameraSpeedX);
        // Vertically the camera steps by the eased speed toward the target and snaps once within
        // one step or 2 pixels.
        if(distanceY > cameraSpeedY && distanceY > 512)
        {
            cameraY += deltaY > 0 ? cameraSpeedY : -cameraSpeedY;
            return;
        }
        cameraY = targetY;
    }

    public static int getCameraMode()
    {
        return cameraMode;
    }

    // Tiles are 30 pixels square.
    public static int getTileAtPixel(int x, int y)
    {
        // Takes pixel coordinates against the pixel size in mapInfo[0] and mapInfo[1]; e.g. pixel
        // (65, 31) reads column 2, row 1. The stored value plus one is returned, so 0 means
        // outside the map or an empty tile.
        if(x >= 0 && x < mapInfo[0] && y >= 0 && y < mapInfo[1])
        {
            int column = x / 30;
            int row = y / 30;
            return tileMap[column + row * mapInfo[3]] + 1;
        }
        return 0;
    }

    /**
     * Same lookup by column and row, bounded by the tile counts in mapInfo[3] and mapInfo[4].
     */
    public static int getTile(int column, int row)
    {
        if(column >= 0 && column < mapInfo[3] && row >= 0 && row < mapInfo[4])
            return tileMap[column + row * mapInfo[3]] + 1;
        return 0;
    }

    /**
     * Writes -1 to the tile, so both getters return 0 for it afterwards; returns false and changes
     * nothing for cells outside the map.
     */
    public static boolean clearTile(int column, int row, int value)
    {
        if(column >= 0 && column < mapInfo[3] && row >= 0 && row < mapInfo[4])
        {
            tileMap[column + row * mapInfo[3]] = -1;
            return true;
        }
        return false;
    }

    protected final void pointerReleased(int x, int y)
    {
        // Each pointer event stores the latest position and a flag for its kind before passing the
        // position to the touch handler.
        pointerX = x;
        pointerY = y;
        pointerUp = true;
        touchHandler.onRelease(pointerX, pointerY);
    }

    protected final void pointerPressed(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
        touchHandler.onPress(pointerX, pointerY);
        // Presses and drags mark touch as used except when gameState or gameSubState is 1;
        // releases never do.
        if(gameState != 1 && gameSubState != 1)
            touchUsed = true;
    }

    protected final void pointerDragged(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerMoved = true;
        touchHandler.onDrag(pointerX, pointerY);
        if(gameState != 1 && gameSubState != 1)
            touchUsed = true;
    }

    /**
     * hudChanged is raised only for a real change, so repeated calls with the same mode do
     * nothing.
     */
    public static void setHudMode(int mode)
    {
        if(hudMode == mode)
            return;
        hudChanged = true;
        hudMode = mode;
    }

    /**
     * Page changes are taken only while the HUD is in mode 7.
     */
    public static void setHudPage(int page)
    {
        if(hudMode != 7)
            return;
        if(hudPage == page)
            return;
        hudPage = page;
        hudChanged = true;
    }

    /**
     * Only the section decides whether anything changes; the mode is written only alongside a new
     * section.
     */
    private static void setHudState(int mode, int section)
    {
        if(hudSection == section)
            return;
        hudChanged = true;
        hudMode = mode;
        hudSection = section;
    }

    public static void requestRefresh()
    {
        refreshRequested = true;
    }

    /**
     * Starting animation 2 only when it is not already playing keeps it from restarting each call.
     */
    public static void showNeutralPortrait()
    {
        if(portrait.animation == portraitAnimation(2))
            return;
        portrait.play(portraitAnimation(2), -1);
    }

    public static void openDefaultDialog()
    {
        openDialog(null, true, false);
    }

    /**
     * Does nothing while animation 1 is already playing. A notice sets noticeMode and shows no
     * message; otherwise message 261 is shown. A null speaker keeps the current one.
     */
    public static void openDialog(Entity dialogSpeaker, boolean switchHud, boolean notice)
    {
        if(portrait.animation == portraitAnimation(1))
            return;
        if(dialogSpeaker != null)
            speaker = dialogSpeaker;
        portrait.play(portraitAnimation(1), -1);
        if(notice)
        {
            noticeMode = notice;
        } else
        {
            messageId = 261;
            messageVisible = true;
        }
        if(switchHud)
            setHudMode(8);
    }

    /**
     * Like openDialog but always shows message 517, switches the HUD and sets dialog style 7.
     */
    public static void openWarningDialog()
    {
        if(portrait.animation == portraitAnimation(18))
            return;
        portrait.play(portraitAnimation(18), -1);
        messageId = 517;
        messageVisible = true;
        setHudMode(8);
        dialogStyle = 7;
    }

    // Bit 0x80 marks a portrait command, otherwise the value is a message id.
    public static void handleDialogCommand(int command, Entity dialogSpeaker)
    {
        // Commands from the current speaker are ignored; this also holds when both are null, so a
        // null-speaker command does nothing while no speaker is set.
        if(dialogSpeaker == speaker)
            return;
        if((command & 0x80) != 0)
        {
            // The low seven bits pick an action: values 0 to 4 and 6 to 9 start portrait animation
            // value plus 26 (0x83 plays 29), 5 opens a notice dialog without a HUD switch, and 10
            // or higher is ignored.
            switch(command & 0x7f)
            {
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
                    int portraitIndex = command & 0x7f;
                    customPortrait = true;
                    portrait.play(portraitIndex + 26, -1);
                    speaker = dialogSpeaker;
                    return;
                }

            case 5:
                openDialog(dialogSpeaker, false, true);
                return;

            case 10:
                return;

            default:
                return;
            }
        }
        // A value without bit 0x80 is a message id, shown with a HUD switch.
        showMessage(command, true, dialogSpeaker);
    }

    public static void showMessage(int id)
    {
        showMessage(id, true, null);
    }

    private static void showMessage(int id, boolean switchHud, Entity dialogSpeaker)
    {
        // While animation 9 plays for a set speaker, new messages are dropped until the dialog
        // closes.
        if(portrait.animation == portraitAnimation(9) && speaker != null)
            return;
        if(dialogSpeaker != null)
            speaker = dialogSpeaker;
        portrait.play(portraitAnimation(9), -1);
        // Each message picks a fresh variant from randomBetween(0, 3).
        dialogVariant = randomBetween(0, 3);
        messageId = id;
        messageVisible = true;
        setHudMode(8);
    }

    /**
     * Sets dialog style 5 and plays animation 18 for success or 19 otherwise, without touching the
     * message or HUD.
     */
    public static void showResultPortrait(boolean success)
    {
        dialogStyle = 5;
        if(success)
        {
            portrait.play(18, -1);
            return;
        }
        portrait.play(19, -1);
    }

    /**
     * Resets every dialog flag, sends the HUD back to the mode numbered by the level type, passes
     * -1 to the portrait and forgets the speaker.
     */
    public static void closeDialog()
    {
        messageVisible = false;
        customPortrait = false;
        noticeMode = false;
        setHudMode(levelTypes[levelIndex]);
        portrait.play(-1, -1);
        speaker = null;
    }
}
