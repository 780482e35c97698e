import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Gfx extends Canvas implements Runnable {
    public static int gameState;
    public static int gameSubState;
    private static String loadingText;
    private static boolean repaintPending;
    private static boolean refreshPending;
    public static int[] keyStates;
    public static int keyPressed;
    static GameData gameData;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    private static boolean paused;
    private static byte[] saveData;
    public static int loadProgress;
    private static byte[] levelData;
    static Player player;
    static int currentLevel;
    private static byte[] levelBackgroundModes;
    private static byte[][] levelTables;
    private static byte[] levelFlags;
    public static final byte[][] levelLayers;
    private static boolean[] layerEnabled;
    private static Sprite hudSprite;
    private static Sprite cursorSprite;
    private static int[] paletteValues;
    static boolean loopRunning;
    private static long frameStart;
    private static long frameEnd;
    private static short[][] animationTable;
    public static Hud hud;
    public static boolean initialized;
    static final byte[] fontWidths;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean touchEnabled;
    public static int offsetX;
    public static int offsetY;
    private static Image bufferImage;
    public static int bufferWidth;
    public static int bufferHeight;
    private static int[] rgbBuffer;
    public static int frameCount;
    public static int[] viewBounds;
    public static int[] activeBounds;
    public static int cameraX;
    public static int cameraY;
    public static int scrollPosition;
    private static int targetX;
    private static int targetY;
    public static int cameraMode;
    private static int speedX;
    public static int speedY;
    public static int scrollSpeed;
    public static int scrollDistance;
    public static int scrollBaseY;
    public static int parallaxX;
    public static Actor focusActor;
    public static Waypoint focusPoint;
    private static int focusSpeed;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static int shakeTime;
    public static int shakeX;
    public static int shakeY;
    public static int[] tileMapInfo;
    private static byte[] tileMap;
    private static TouchInput touchInput;
    static boolean dialogActive;
    static boolean dialogWaiting;
    static boolean menuOpen;
    static boolean skipRequested;
    static boolean redrawHud;
    static boolean backgroundChanged;
    private static boolean emotePlaying;
    static boolean promptSilent;
    private static int dialogStyle;
    static int backgroundVariant;
    private static int dialogVariant;
    static int dialogTextId;
    private static Sprite speechSprite;
    static Actor speaker;
    static int backgroundMode;
    static int backgroundParam;
    public static boolean[] cheatFlags;
    private static boolean lowMemory;
    public static Clip[] clips;
    public static boolean touchUsed;
    private static long lastTouchTime;
    private static boolean firstFrame;
    private static boolean resumed;
    static int tick;
    static final int frameDelay;
    private static long startTime;
    static int loadStep;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerWasPressed;
    private static boolean pointerWasReleased;
    private static boolean pointerWasDragged;

    /**
     * Runs once per frame: picks a target for the current camera mode, clamps it to the world,
     * moves the camera toward it, then scrolls the background and recomputes the view and active
     * bounds. Positions are in world units; the view spans 204800 x 122880 (800 x 480 after >> 8).
     */
    private static void updateCamera() {
        // With no player nothing is updated, so the camera, bounds and background all keep last
        // frame's values.
        if (player == null) {
            return;
        }
        // A dead locked target is dropped first, so it never gets the signal(64) below.
        if (Actor.lockedTarget != null && !Actor.lockedTarget.isAlive()) {
            Actor.lockedTarget = null;
        }
        // Drop focus targets that no longer touch the player's bounds
        if (player.usesBodyBounds()) {
            if (Actor.focusTarget != null && !Actor.overlaps(player.bounds, Actor.focusTarget.bounds)) {
                Actor.focusTarget.signal(64);
                Actor.focusTarget = null;
            }
            if (Actor.lockedTarget != null && !Actor.overlaps(player.bounds, Actor.lockedTarget.bounds)) {
                Actor.lockedTarget.signal(64);
                Actor.lockedTarget = null;
            }
        } else {
            if (Actor.focusTarget != null && !Actor.overlaps(player.senseBounds, Actor.focusTarget.bounds)) {
                Actor.focusTarget.signal(64);
                Actor.focusTarget = null;
            }
            if (Actor.lockedTarget != null && !Actor.overlaps(player.senseBounds, Actor.lockedTarget.bounds)) {
                Actor.lockedTarget.signal(64);
                Actor.lockedTarget = null;
            }
        }
        // Scrolling levels force mode 3 on every frame, which overrides any mode set elsewhere.
        if (isScrollingLevel(currentLevel)) {
            cameraMode = 3;
        } else {
            Actor.trackFocus();
        }
        // Shake flips the offset every frame until the time runs out
        if (shakeTime > 0) {
            // With startShake(3, 0, 4) the applied X offsets are -3, 3, -3, 3, then 0 once
            // shakeTime has run out.
            shakeTime--;
            shakeX = -shakeX;
            shakeY = -shakeY;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        // When centered, the player sits mid-view and the smooth follow below is skipped in favour
        // of easeToTarget.
        boolean centered = false;
        switch (cameraMode) {
            case 0:
                {
                    int focusX = player.x;
                    int focusY = player.y - ((Actor) player).height;
                    // "break offsetSelection" skips the lookDirection switch; a plain break, as
                    // for actions 31 and 37, falls through to it.
                    offsetSelection: {
                        switch (((Actor) player).action) {
                            case 3:
                                centered = true;
                                break offsetSelection;
                            case 31:
                            case 37:
                                break;
                            case 46:
                                if (isSpecialStage()) {
                                    if (player.mount != null && player.mount.isActive() && player.mount.isReady()) {
                                        centered = true;
                                        break offsetSelection;
                                    }
                                    if (player.target != null) {
                                        if (player.target.vars[6] < player.target.x - 10240) {
                                            // 700<<8 (179200) keeps the player near the right edge
                                            // of the view, 25600 near the left edge, and 400<<8
                                            // (102400) at the middle.
                                            targetX = player.x - (700 << 8);
                                            speedX = 4096;
                                            break offsetSelection;
                                        }
                                        if (player.target.vars[6] > player.target.x + 10240) {
                                            targetX = player.x - 25600;
                                            speedX = 4096;
                                            break offsetSelection;
                                        }
                                        targetX = player.x - (400 << 8);
                                        speedX = 4096;
                                        break offsetSelection;
                                    }
                                    break;
                                }
                                centered = true;
                                break;
                            default:
                                {
                                    Actor companion;
                                    if ((companion = Player.companion) != null) {
                                        int[] area = activeBounds;
                                        // The companion counts as off screen once it leaves
                                        // activeBounds shrunk by 5120 on every side.
                                        if (!Actor.contains(companion.x, companion.y, area[0] + 5120, area[1] + 5120, area[2] - 5120,
                                                area[3] - 5120)) {
                                            // Aim at the midpoint between the player and the companion
                                            int sumX = focusX + companion.x;
                                            int sumY = focusY + companion.y;
                                            focusX = sumX >> 1;
                                            focusY = sumY >> 1;
                                            centered = true;
                                        }
                                    }
                                    break offsetSelection;
                                }
                        }
                        switch (player.lookDirection) {
                            case 2:
                                if (isKeyHeld(4112)) {
                                    targetX = player.x - (700 << 8);
                                    speedX = 4096;
                                }
                                break;
                            case 4:
                                if (isKeyHeld(8256)) {
                                    targetX = player.x - 25600;
                                    speedX = 4096;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Status 60 always forces centering, whatever was selected above.
                    centered |= player.hasStatus(60);
                    // The lead is the player's distance from the left view edge. 68266 is about a
                    // third of 204800 and 136534 about two thirds, so the view shows more space
                    // ahead of the player. While aiming it becomes 51200 (a quarter), or 158720
                    // when facing left.
                    int lead = 68266;
                    boolean facingLeft;
                    if (facingLeft = player.facesLeft()) {
                        lead = 136534;
                    }
                    if (isAiming()) {
                        lead = 51200;
                        if (facingLeft) {
                            lead = 158720;
                        }
                    }
                    if (!cheatFlags[2]) {
                        // A lookAhead value is used only inside a range: between 10240 and the
                        // lead when facing right, and between the lead and 194560 when facing
                        // left.
                        int lookAhead = player.lookAhead << 8;
                        if (facingLeft) {
                            if (lookAhead > lead && lookAhead < 194560) {
                                lead = lookAhead;
                            }
                        } else if (lookAhead > 10240 && lookAhead < lead) {
                            lead = lookAhead;
                        }
                    }
                    if (centered) {
                        // Status 60 moves the target a further 17920 left, so the player shows 70
                        // pixels right of centre.
                        targetX = focusX - 102400;
                        if (player.hasStatus(60)) {
                            targetX -= 17920;
                        }
                    } else if (hasLowCamera(currentLevel)) {
                        // Low-camera levels centre the player, except under state 11 or status 37,
                        // 50, 11 or 12 while vars[41] is 0 or 4; then the facing lead applies.
                        if (((Actor) player).state != 11 && !player.hasStatus(37) && !player.hasStatus(50) && !player.hasStatus(11) && !player.hasStatus(12)
                                || player.vars[41] != 0 && player.vars[41] != 4) {
                            // On special stages with action 46 targetX is left as set in the
                            // action switch above.
                            if (!isSpecialStage() || ((Actor) player).action != 46) {
                                // These calls pass horizontal only, so their leadY argument is
                                // ignored; the Y target comes from the second call below.
                                aimCamera(focusX, focusY, 102400, 97536, true, false);
                            }
                        } else {
                            aimCamera(focusX, focusY, lead, 97536, true, false);
                        }
                    } else {
                        aimCamera(focusX, focusY, lead, 61440, true, false);
                    }
                    if (!hasLowCamera(currentLevel) && isLookingDown()) {
                        // The Y target here is focusY - 116224 + 20480 = focusY - 95744, against
                        // focusY - 92160 (61440 * 3 / 2) for the normal call.
                        aimCamera(focusX, focusY, 102400, 116224, false, true);
                        break;
                    }
                    aimCamera(focusX, focusY, 102400, 61440, false, true);
                    break;
                }
            case 1:
                {
                    Actor.dragCamera();
                    Actor vehicle;
                    if (player != null && player.vehicle != null && (vehicle = player.vehicle).type == 48 && vehicle.vars[9] != 0) {
                        // targetX/Y still hold last frame's camera position, so the vehicle's
                        // vars[3]/vars[4] move by the same amount the camera was dragged this
                        // frame.
                        vehicle.vars[3] += cameraX - targetX;
                        vehicle.vars[4] += cameraY - targetY;
                    }
                    // Copying the camera into the target keeps the clamp and the snap below from
                    // pulling the dragged camera back.
                    targetX = cameraX;
                    targetY = cameraY;
                    break;
                }
            case 3:
                // The camera stays pinned at the origin and only scrollPosition advances;
                // scrollBaseY therefore equals Viewport.offsetY.
                scrollPosition += scrollSpeed;
                cameraY = 0;
                cameraX = 0;
                scrollDistance = 400;
                scrollBaseY = (cameraY >> 8) + Viewport.offsetY;
                break;
            case 4:
                {
                    if (player.vehicle != null) {
                        player.vehicle.steerCamera();
                    }
                    // The left and top limits are never below 0. The right and bottom limits are
                    // the world edge minus one view, so the view never runs past the world.
                    int minX = Math.max(Actor.worldBounds[0], 0);
                    int right = Actor.worldBounds[2];
                    int minY = Math.max(Actor.worldBounds[1], 0);
                    int bottom = Actor.worldBounds[3];
                    int maxX = right - 204800;
                    int maxY = bottom - 122880;
                    if (cameraX < minX) {
                        cameraX = minX;
                    } else if (cameraX > maxX) {
                        cameraX = maxX;
                    }
                    if (cameraY < minY) {
                        cameraY = minY;
                        break;
                    }
                    if (cameraY > maxY) {
                        cameraY = maxY;
                    }
                    break;
                }
            case 5:
                {
                    int goalX;
                    int goalY;
                    if (focusActor != null) {
                        goalX = focusActor.x;
                        goalY = focusActor.y;
                    } else {
                        if (focusPoint == null) {
                            // With neither a focus actor nor a focus point, mode 5 leaves the
                            // camera where it is.
                            break;
                        }
                        goalX = focusPoint.x;
                        goalY = focusPoint.y;
                    }
                    int destX = goalX - 102400;
                    int destY = goalY - 61440;
                    int dx = destX - cameraX;
                    int dy = destY - cameraY;
                    // The goal puts the focus at the middle of the view: half a view (102400 x
                    // 61440) to the right of and below the camera.
                    cameraX += approach(dx, focusSpeed);
                    cameraY += approach(dy, focusSpeed);
                    // Snap once both axes are within one step
                    if (Math.abs(destX - cameraX) < focusSpeed && Math.abs(destY - cameraY) < focusSpeed) {
                        cameraX = destX;
                        cameraY = destY;
                    }
                    int minX = Math.max(Actor.worldBounds[0], 0);
                    int right = Actor.worldBounds[2];
                    int minY = Math.max(Actor.worldBounds[1], 0);
                    int bottom = Actor.worldBounds[3];
                    int maxX = right - 204800;
                    int maxY = bottom - 122880;
                    if (cameraX < minX) {
                        cameraX = minX;
                    } else if (cameraX > maxX) {
                        cameraX = maxX;
                    }
                    if (cameraY < minY) {
                        cameraY = minY;
                        break;
                    }
                    if (cameraY > maxY) {
                        cameraY = maxY;
                    }
                    break;
                }
            case 6:
                // Mode 6 only moves vertically and is not clamped to the world here; only the >= 0
                // clamp further down applies.
                cameraY += speedY;
                break;
            case 7:
                {
                    // Mode 7 moves by the player's camera velocity and then clamps the whole view
                    // inside the world.
                    speedX = player.cameraVelX;
                    speedY = player.cameraVelY;
                    cameraX += speedX;
                    cameraY += speedY;
                    int minX = Math.max(Actor.worldBounds[0], 0);
                    int right = Actor.worldBounds[2];
                    int minY = Math.max(Actor.worldBounds[1], 0);
                    int bottom = Actor.worldBounds[3];
                    int viewRight = 204800 + cameraX;
                    int viewBottom = 122880 + cameraY;
                    if (cameraX < minX) {
                        cameraX = minX;
                    } else if (viewRight > right) {
                        cameraX = right - 204800;
                    }
                    if (cameraY < minY) {
                        cameraY = minY;
                        break;
                    }
                    if (viewBottom > bottom) {
                        cameraY = bottom - 122880;
                    }
                    break;
                }
            default:
                break;
        }
        // The target is clamped for every mode. Only modes 0 and 1 move the camera toward it
        // below; the other modes set cameraX/Y directly above.
        int minX = Math.max(Actor.worldBounds[0], 0);
        int right = Actor.worldBounds[2];
        int minY = Math.max(Actor.worldBounds[1], 0);
        int bottom = Actor.worldBounds[3];
        boundsLeft = minX;
        boundsTop = minY;
        boundsRight = right;
        boundsBottom = bottom;
        int maxX = right - 204800;
        int maxY = bottom - 122880;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY > maxY) {
            targetY = maxY;
        }
        switch (cameraMode) {
            case 0:
                // A non-zero vars[27] is a minimum horizontal speed, and the camera eases instead
                // of following.
                if (player.vars[27] != 0) {
                    if (speedX < player.vars[27]) {
                        speedX = player.vars[27];
                    }
                    easeToTarget();
                    break;
                }
                // The smooth follow runs only while the player moves freely and the view is not
                // centered; otherwise it falls through to easeToTarget.
                if (player.grabbedBy == null && Actor.cameraFollow && !centered && !player.isStunned() && !player.isWarping() && !player.isClimbing()) {
                    if (player.isLaunched()) {
                        easeToTarget();
                        break;
                    }
                    int dx = targetX - cameraX;
                    int dy = targetY - cameraY;
                    int distX = Math.abs(dx);
                    int distY = Math.abs(dy);
                    int stepX = Math.abs(speedX);
                    if (player.hasStatus(0)) {
                        if (distX <= 2560) {
                            if ((stepX = Math.abs(speedX = decelerate(speedX, dx))) < 512 && distX >= 512) {
                                // The step never drops below 512 while at least 512 away, so the
                                // last stretch still closes.
                                stepX = Math.abs(speedX = dx >= 0 ? 512 : -512);
                            }
                        } else {
                            // Far away the step is a fifth of the distance, so dx = 10000 gives a
                            // speed of 2000 and the camera slows as it closes in.
                            stepX = Math.abs(speedX = dx / 5);
                        }
                    } else if (((Actor) player).action == 46 && isSpecialStage()) {
                        // Action 46 on special stages pans at a fixed 4096 per frame; when dx is 0
                        // the old speed stays, but the snap below applies.
                        if (dx < 0) {
                            speedX = -4096;
                        } else if (dx > 0) {
                            speedX = 4096;
                        }
                    } else {
                        speedX = accelerate(speedX, dx);
                    }
                    int stepY;
                    if (player.hasStatus(0)) {
                        if (distY <= 2560) {
                            if ((stepY = Math.abs(speedY = decelerate(speedY, dy))) < 512 && distY >= 512) {
                                speedY = dy >= 0 ? 512 : -512;
                            }
                        } else {
                            stepY = Math.abs(speedY = dy / 5);
                        }
                    } else {
                        stepY = Math.abs(speedY = accelerate(speedY, dy));
                    }
                    // When the remaining distance is within one step or 512, the camera snaps to
                    // the target and stops.
                    if (distX > stepX && distX > 512) {
                        // If the player moves against the pan direction, the camera holds still
                        // this frame instead of moving away from the player.
                        if (!player.freeCamera && !sameDirection(player.velocityX, speedX) && ((Actor) player).action != 11 && ((Actor) player).action != 0 && ((Actor) player).action != 46) {
                            speedX = 0;
                        } else {
                            cameraX += speedX;
                        }
                    } else {
                        cameraX = targetX;
                        speedX = 0;
                    }
                    if (distY > stepY && distY > 512) {
                        if (!player.freeCamera && !sameDirection(player.velocityY, speedY)) {
                            speedY = 0;
                            break;
                        }
                        cameraY += speedY;
                        break;
                    }
                    cameraY = targetY;
                    speedY = 0;
                    break;
                }
                easeToTarget();
                break;
            case 1:
                cameraX = targetX;
                cameraY = targetY;
                break;
            default:
                break;
        }
        // With cheat flag 2 the camera jumps to the target every frame and the focus and lock
        // targets are dropped.
        if (cheatFlags[2]) {
            Actor.focusTarget = null;
            Actor.lockedTarget = null;
            cameraX = targetX;
            cameraY = targetY;
        }
        // Shake is added after smoothing, straight into cameraX/Y, so it never feeds into the
        // follow speeds.
        cameraX += shakeX << 8;
        cameraY += shakeY << 8;
        // The >= 0 clamp comes after the shake, so a shake cannot push the camera into negative
        // coordinates.
        if (!allowsNegativeCamera()) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        int pixelX = toPixels(cameraX);
        int pixelY = toPixels(cameraY);
        // Scroll the background layers of the level; each layer entry takes four bytes
        switch (levelBackgroundModes[currentLevel]) {
            case 0:
            case 3:
            case 4:
                for (int index = 0; index < levelLayers[currentLevel].length; index += 4) {
                    byte layer;
                    // A layer id of -1 marks an empty slot.
                    if ((layer = levelLayers[currentLevel][index]) != -1) {
                        Sprite.scrollLayer(layer, pixelX, pixelY);
                    }
                }
                break;
            case 2:
                {
                    // Mode 2 scrolls horizontally by 24 per frame regardless of the camera,
                    // wrapping at the first layer's width minus 800; a width of 2400 wraps at
                    // 1600.
                    parallaxX += 24;
                    byte firstLayer = levelLayers[currentLevel][0];
                    int wrap = Sprite.layerInfo[firstLayer][5] - 800;
                    if (parallaxX > wrap) {
                        parallaxX -= wrap;
                    }
                    for (int index = 0; index < levelLayers[currentLevel].length; index += 4) {
                        byte layer;
                        if ((layer = levelLayers[currentLevel][index]) != -1) {
                            Sprite.scrollLayer(layer, parallaxX, pixelY);
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // viewBounds is the visible window. activeBounds adds half a view on each side, so with
        // cameraX = 0 it spans X from -102400 to 307200.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 204800;
        viewBounds[3] = cameraY + 122880;
        activeBounds[0] = cameraX - 102400;
        activeBounds[1] = cameraY - 61440;
        activeBounds[2] = cameraX + 204800 + 102400;
        activeBounds[3] = cameraY + 122880 + 61440;
    }

    public static void setCameraMode(int mode) {
        if (cameraMode != mode) {
            cameraMode = mode;
        }
    }

    public static void stopShake() {
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Also vibrates for 500. The offset flips sign every frame for duration frames.
     */
    public static void startShake(int x, int y, int duration) {
        shakeX = x;
        shakeY = y;
        shakeTime = duration;
        vibrate(500);
    }

    static int getShakeTime() {
        return shakeTime;
    }

    /**
     * Only the axes whose flag is set are written. The focus ends up leadX from the left edge and
     * leadY * 3 / 2 below the top, or leadY - 20480 below it while looking down.
     */
    private static void aimCamera(int focusX, int focusY, int leadX, int leadY, boolean horizontal, boolean vertical) {
        if (horizontal) {
            targetX = focusX - leadX;
        }
        if (vertical) {
            if (isLookingDown()) {
                targetY = focusY - leadY + 20480;
                return;
            }
            targetY = focusY - leadY * 3 / 2;
        }
    }

    /**
     * Speed restarts from zero when sameDirection reports false. It then grows by 1024 per frame
     * up to 6144, which is reached after six frames from rest.
     */
    private static int accelerate(int speed, int distance) {
        if (!sameDirection(speed, distance)) {
            speed = 0;
        }
        if (distance >= 0) {
            speed += 1024;
        } else {
            speed -= 1024;
        }
        if (Math.abs(speed) > 6144) {
            if (speed >= 0) {
                speed = 6144;
            } else {
                speed = -6144;
            }
        }
        return speed;
    }

    private static int decelerate(int speed, int distance) {
        if (!sameDirection(speed, distance)) {
            speed = 0;
        }
        if (distance >= 0) {
            speed -= 1536;
        } else {
            speed += 1536;
        }
        if (Math.abs(speed) > 0) {
            speed = 0;
        }
        return speed;
    }

    /**
     * speedX/speedY are kept as non-negative magnitudes here. X speeds up by 1024 per frame up to
     * 6144 and Y by 512 up to 3072; both slow down by 1536 per frame to a floor of 0.
     */
    private static void easeToTarget() {
        int dx = targetX - cameraX;
        int dy;
        int distY = Math.abs(dy = targetY - cameraY);
        // Slow down while the player is well inside the view, otherwise speed up
        if (player.vars[27] == 0 && player.bounds[0] > viewBounds[0] && player.bounds[2] < viewBounds[2] && player.bounds[1] > viewBounds[1]
                && player.bounds[3] < viewBounds[3] && (!isKeyHeld(16350) && !isAiming() && !player.isMovingFast() || dx == 0 && dy == 0)) {
            speedX = Math.max(speedX -= 1536, 0);
            speedY = Math.max(speedY -= 1536, 0);
        } else {
            speedX = Math.min(speedX += 1024, 6144);
            speedY = Math.min(speedY += 512, 3072);
        }
        cameraX += approach(dx, speedX);
        // Y snaps to the target once within one step or 512.
        if (distY > speedY && distY > 512) {
            cameraY += dy > 0 ? speedY : -speedY;
            return;
        }
        cameraY = targetY;
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    /**
     * x and y are world positions inside tileMapInfo[0] x tileMapInfo[1]; a cell is 40 units
     * square. The map is row-major with tileMapInfo[3] cells per row.
     */
    public static int tileAt(int x, int y) {
        if (x >= 0 && x < tileMapInfo[0] && y >= 0 && y < tileMapInfo[1]) {
            int column = x / 40;
            int row = y / 40;
            // The +1 makes an empty cell (-1) return 0, the same value as a position off the map.
            return tileMap[column + row * tileMapInfo[3]] + 1;
        }
        return 0;
    }

    public static int tileAtCell(int column, int row) {
        if (column >= 0 && column < tileMapInfo[3] && row >= 0 && row < tileMapInfo[4]) {
            return tileMap[column + row * tileMapInfo[3]] + 1;
        }
        return 0;
    }

    public static boolean clearTile(int column, int row, int tile) {
        if (column >= 0 && column < tileMapInfo[3] && row >= 0 && row < tileMapInfo[4]) {
            // Writing -1 makes tileAt and tileAtCell report 0 for this cell from now on.
            tileMap[column + row * tileMapInfo[3]] = -1;
            return true;
        }
        return false;
    }

    /**
     * Besides Clip.stopAll, every other active clip is stopped, rewound and reset to state 0.
     */
    private static void stopClips() {
        Clip.stopAll();
        Clip.select(0);
        // Clips 0 and 1 keep running
        for (int index = 0; index < clips.length; index++) {
            if (clips[index] != null && isClipActive(index) && index != 1 && index != 0) {
                clips[index].stop();
                clips[index].rewind();
                clips[index].setState(0);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        updatePointer();
        pointerWasReleased = true;
        // State 13 takes the raw coordinates
        if (gameSubState == 13) {
            touchInput.release(x, y);
            return;
        }
        touchInput.release(pointerX, pointerY);
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        updatePointer();
        pointerWasPressed = true;
        // As with release, state 13 gets the raw coordinates rather than those left by
        // updatePointer.
        if (gameSubState == 13) {
            touchInput.press(x, y);
        } else {
            touchInput.press(pointerX, pointerY);
        }
        // Touch counts as used only when neither gameState nor gameSubState is 1.
        if (gameState != 1 && gameSubState != 1) {
            touchUsed = true;
        }
    }

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        updatePointer();
        pointerWasDragged = true;
        if (gameSubState == 13) {
            touchInput.drag(x, y);
        } else {
            touchInput.drag(pointerX, pointerY);
        }
        if (gameState != 1 && gameSubState != 1) {
            touchUsed = true;
        }
    }

    public static void setBackgroundMode(int mode) {
        if (backgroundMode == mode) {
            return;
        }
        backgroundChanged = true;
        backgroundMode = mode;
    }

    public static void setBackgroundVariant(int variant) {
        // The variant applies only in background mode 7; any other mode ignores the call.
        if (backgroundMode != 7) {
            return;
        }
        if (backgroundVariant == variant) {
            return;
        }
        backgroundVariant = variant;
        backgroundChanged = true;
    }

    private static void setBackground(int mode, int param) {
        // Only the parameter is compared, so a call with a new mode but the same param changes
        // nothing.
        if (backgroundParam == param) {
            return;
        }
        backgroundChanged = true;
        backgroundMode = mode;
        backgroundParam = param;
    }

    public static void requestSkip() {
        skipRequested = true;
    }

    public static void showSpeechIdle() {
        if (speechSprite.animation == speechAnimation(2)) {
            return;
        }
        speechSprite.setAnimation(speechAnimation(2), -1);
    }

    public static void showPrompt() {
        showPrompt(null, true, false);
    }

    public static void showPrompt(Actor source, boolean dimBackground, boolean silent) {
        // Repeated calls while the prompt animation is already showing keep the current speaker
        // and text.
        if (speechSprite.animation == speechAnimation(1)) {
            return;
        }
        if (source != null) {
            speaker = source;
        }
        speechSprite.setAnimation(speechAnimation(1), -1);
        // A silent prompt only sets promptSilent. Otherwise text 261 is shown as an active dialog.
        if (silent) {
            promptSilent = silent;
        } else {
            dialogTextId = 261;
            dialogActive = true;
        }
        if (dimBackground) {
            setBackgroundMode(8);
        }
    }

    public static void showAlert() {
        if (speechSprite.animation == speechAnimation(18)) {
            return;
        }
        speechSprite.setAnimation(speechAnimation(18), -1);
        dialogTextId = 517;
        dialogActive = true;
        setBackgroundMode(8);
        dialogStyle = 7;
    }

    public static void showEmote(int emote, Actor source) {
        // An actor that is already the speaker is ignored, so an emote cannot restart its own
        // bubble.
        if (source == speaker) {
            return;
        }
        // With bit 7 set the low bits pick an emote instead of a text id
        if ((emote & 0x80) != 0) {
            switch (emote & 0x7f) {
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
                        int index = emote & 0x7f;
                        emotePlaying = true;
                        // Emotes 0-9 except 5 map to speech animations 26-35. Emote 5 is a silent
                        // prompt without dimming, and every other value does nothing.
                        speechSprite.setAnimation(index + 26, -1);
                        speaker = source;
                        return;
                    }
                case 5:
                    showPrompt(source, false, true);
                    return;
                case 10:
                    return;
                default:
                    return;
            }
        }
        // Without bit 7 the value is used as the dialog text id.
        openDialog(emote, true, source);
    }

    public static void showDialog(int textId) {
        openDialog(textId, true, null);
    }

    private static void openDialog(int textId, boolean blocking, Actor source) {
        // A dialog already open with a speaker is not replaced; with no speaker it is reopened
        // with the new text.
        if (speechSprite.animation == speechAnimation(9) && speaker != null) {
            return;
        }
        if (source != null) {
            speaker = source;
        }
        speechSprite.setAnimation(speechAnimation(9), -1);
        dialogVariant = randomBetween(0, 3);
        dialogTextId = textId;
        dialogActive = true;
        setBackgroundMode(8);
    }

    public static void endDialog(boolean early) {
        dialogStyle = 5;
        if (early) {
            speechSprite.setAnimation(18, -1);
            return;
        }
        speechSprite.setAnimation(19, -1);
    }

    public static void resetDialog() {
        dialogActive = false;
        emotePlaying = false;
        promptSilent = false;
        // The background goes back to the level's own mode, which also raises backgroundChanged if
        // it differs.
        setBackgroundMode(levelBackgroundModes[currentLevel]);
        speechSprite.setAnimation(-1, -1);
        speaker = null;
    }

    public static void releaseSpeaker(Actor actor) {
        if (actor != null && actor == speaker) {
            // An actor whose dialog is open gets the early close animation instead of an instant
            // reset. Any other state tied to this speaker is cleared right away.
            if (speechSprite.animation == speechAnimation(9)) {
                endDialog(true);
                return;
            }
            dialogActive = false;
            emotePlaying = false;
            promptSilent = false;
            setBackgroundMode(levelBackgroundModes[currentLevel]);
            speaker = null;
            speechSprite.setAnimation(-1, -1);
        }
    }
}
