/*
 * Holds the game's shared state in static fields and provides helpers for scene flags, screen
 * overlays, key input and position conversion. Key events arrive through keyPressed and
 * keyReleased, which turn each key code into a bit through keyBit and collect those bits in masks.
 * The static query methods test these masks until resetInput clears them. Overlay effects are
 * armed by one call (startFade, startFlash, startBlink or setBlinkTimer) and then advanced once
 * per call by updateFade, updateFlash or drawFrame, which paint onto screenGraphics, so that field
 * must be set before they draw. toMapX and toMapY shift a position right by eight bits and then
 * subtract an offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    public static int mode;

    private static boolean initialized;

    private static boolean dirty;

    private static boolean finished;

    public static int viewWidth;
    public static int viewHeight;

    private static int[][][] mapTiles;

    private static int[] cellIndex;

    public static boolean musicEnabled;

    public static boolean fullscreen;
    public static boolean bloodEnabled;

    private static int[] colorBuffer;

    public static int lastKey;
    public static int coins;
    static Player player;
    static int currentAction;
    static byte[] saveBytes;
    static int loadIndex;
    static int loadCount;
    static int loadTotal;
    private static byte[] actionCodes;
    private static byte[] scriptIndex;
    private static byte[] keyData;
    private static byte[] levelOrder;
    private static byte[][] frameBytes;
    private static Sprite backStorage;
    private static Sprite cacheStorage;
    private static byte[] levelBytes;
    static int stage;
    private static long startTime;
    private static long elapsedMillis;
    private static long pauseMillis;
    private static long scriptMillis;
    static int score;
    public static Banner activeLevel;
    public static boolean canSave;
    public static int queuedLevel;
    public static byte[][][] animParts;
    public static short[] animIds;
    /**
     * Set by beginScene and cleared by endScene and resetScene.
     */
    private static boolean inTransition;
    public static boolean bossDefeated;
    public static boolean flashDone;
    /**
     * Zeroed entry by entry by clearCounters, so the array keeps its length across scenes.
     */
    private static short[] blockHeights;
    public static int bonusTime;
    public static boolean hardMode;
    public static int cooldown;
    private static boolean inputLockHeld;
    private static int lockTimer;
    public static boolean fading;
    /**
     * Current ARGB overlay colour, moved towards fadeTarget by updateFade on each call.
     */
    private static int fadeColor;
    private static int fadeTarget;
    /**
     * Amount each ARGB channel of fadeColor moves per updateFade call.
     */
    private static int fadeStep;
    /**
     * Counts down once per updateFlash call while it is zero or more; startFlash sets it to 5.
     */
    private static int flashCounter;
    /**
     * Percentage used for the border alpha in drawFrame; after the first call it cycles 60, 50,
     * 40, 30, 20, 10 and then back to 60.
     */
    private static int alphaPercent;
    /**
     * Number of drawFrame calls that still draw a border; each call uses up one.
     */
    public static int borderTimer;
    private static Image cachedImage;
    private static Image overlayImageAlt;
    public static int playerX;
    public static boolean confirmPressed2;
    public static int playerY;
    public static boolean autoFire;
    public static int enemyCount;
    /**
     * Bits tested by isKeyTapped, isKeyQuick and anyKeyTapped, and cleared by resetInput.
     */
    private static int keysPressed;
    /**
     * Bits of every key pressed since the last resetInput, even if the key has since been
     * released.
     */
    private static int keysHeldRaw;
    /**
     * Pressed bits minus any bit that keyReleased has recorded since the last resetInput.
     */
    private static int keysHeld;
    static int keysDown;
    static int heldTicks;
    private static int keysReleased;
    private static int keysReleasedMask;
    private static int lastTapKey;
    private static int repeatTicks;
    public static int anchorX;
    public static int anchorY;
    public static int bonus;
    public static MenuScreen activeEntity;
    public static Camera focusPoint;
    private static int focusDistance;
    public static int stateFlags;

    /**
     * Drawn on without a null check by updateFade, updateFlash and drawFrame whenever they paint.
     */
    public static Graphics screenGraphics = null;

    /**
     * Subtracted from cooldown on each tickCooldown call.
     */
    static int frameDelta;

    static final int angleMid;

    private static void resetTimers() {
        elapsedMillis = 0;
        pauseMillis = 0;

        startTime = System.currentTimeMillis();
        scriptMillis = 0;
    }

    static boolean isPlaying() {
        return MenuScreen.hasFlag(stateFlags, 2);
    }

    private static void clearCounters() {
        for (int i = 0; i < blockHeights.length; i++) {
            blockHeights[i] = 0;
        }
    }

    /**
     * The early return leaves bossDefeated and blockHeights as they were while a level is active,
     * flag 2 of stateFlags is set and the level's progress is below 10. Otherwise the scene starts
     * from a cleared state.
     */
    public static void beginScene() {
        inTransition = true;
        flashDone = false;

        if (activeLevel != null && MenuScreen.hasFlag(stateFlags, 2)
                && activeLevel.progress < 10) {
            return;
        }

        bossDefeated = false;
        clearCounters();
    }

    /**
     * Differs from resetScene only in setting bossDefeated to true.
     */
    public static void endScene() {
        inTransition = false;
        bossDefeated = true;
        flashDone = false;
        clearCounters();
    }

    public static void resetScene() {
        inTransition = false;
        flashDone = false;
        clearCounters();
    }

    /**
     * Scans the first MenuScreen.count instances and stops at the first match. An actor matches
     * when it is active and not in state 0; when ignoreDying is true, a dying actor also fails to
     * match.
     */
    public static boolean hasActiveActor(boolean ignoreDying) {
        for (int i = 0; i < MenuScreen.count; i++) {
            MenuScreen actor = MenuScreen.instances[i];

            if (ignoreDying) {
                if (actor.isActive() && !actor.isDying()
                        && !actor.isInState(0)) {
                    return true;
                }
            } else if (actor.isActive() && !actor.isInState(0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The result is floored at zero. For example, a cooldown of 3 with a frameDelta of 5 gives -2,
     * which becomes 0.
     */
    public static void tickCooldown() {
        if ((cooldown -= frameDelta) < 0) {
            cooldown = 0;
        }
    }

    /**
     * Only the first call after unlockInput zeroes lockTimer; calls made while the lock is already
     * held leave the timer running.
     */
    public static void lockInput() {
        if (inputLockHeld) {
            return;
        }

        inputLockHeld = true;

        lockTimer = 0;
    }

    public static void unlockInput() {
        inputLockHeld = false;
    }

    /**
     * Returns true while the input lock is held, or when currentAction is 0 and the active level's
     * animation id is 1.
     */
    static boolean canAct() {
        // When inputLockHeld is false, activeLevel must be non-null, because its animIndex is read.
        // When inputLockHeld is true, that part is never evaluated.
        if (!inputLockHeld
                && !(currentAction == 0 && animIds[activeLevel.animIndex] == 1)) {
            return false;
        }

        return true;
    }

    /**
     * The entity is created each call and returned to the caller. fading is set last, so
     * updateFade starts moving fadeColor from fromArgb on its next call.
     */
    public static MenuScreen startFade(int fromArgb, int toArgb, int alphaStep,
            int images) {
        fadeColor = fromArgb;
        fadeTarget = toArgb;
        fadeStep = alphaStep;

        MenuScreen entity = MenuScreen.create(0, 0, -1, -1,
                0, images, 100);

        entity.halfTurn = 128;
        entity.pathBytes = 6005;
        fading = true;

        return entity;
    }

    public static void stopFade() {
        fading = false;
    }

    // Moves each ARGB channel of the fade colour towards the target by fadeStep.
    public static void updateFade() {
        if (!fading) {
            return;
        }

        if (fadeColor != fadeTarget) {
            int prevAlpha = fadeColor >>> 24;
            int prevRed = (fadeColor >> 16) & 0xFF;
            int prevGreen = (fadeColor >> 8) & 0xFF;
            int prevBlue = fadeColor & 0xFF;

            int toAlpha = fadeTarget >>> 24;
            int toRed = (fadeTarget >> 16) & 0xFF;
            int toGreen = (fadeTarget >> 8) & 0xFF;
            int toBlue = fadeTarget & 0xFF;

            int offset;

            if ((offset = toAlpha - prevAlpha) != 0) {
                if (Math.abs(offset) < fadeStep) {
                    prevAlpha = toAlpha;
                } else {
                    if (offset > 0) {
                        prevAlpha += fadeStep;
                    } else {
                        prevAlpha -= fadeStep;
                    }
                }
            }

            if ((offset = toRed - prevRed) != 0) {
                if (Math.abs(offset) < fadeStep) {
                    prevRed = toRed;
                } else {
                    if (offset > 0) {
                        prevRed += fadeStep;
                    } else {
                        prevRed -= fadeStep;
                    }
                }
            }

            if ((offset = toGreen - prevGreen) != 0) {
                if (Math.abs(offset) < fadeStep) {
                    prevGreen = toGreen;
                } else {
                    if (offset > 0) {
                        prevGreen += fadeStep;
                    } else {
                        prevGreen -= fadeStep;
                    }
                }
            }

            if ((offset = toBlue - prevBlue) != 0) {
                if (Math.abs(offset) < fadeStep) {
                    prevBlue = toBlue;
                } else {
                    if (offset > 0) {
                        prevBlue += fadeStep;
                    } else {
                        prevBlue -= fadeStep;
                    }
                }
            }

            fadeColor = (prevAlpha << 24) | (prevRed << 16) | (prevGreen << 8)
                    | prevBlue;
        }

        // A fade whose current alpha is zero turns itself off, so a fade down to transparent ends
        // on the call that reaches alpha 0.
        if ((fadeColor & 0xFF000000) != 0) {
            // Only an opaque target alpha paints the overlay.
            if ((fadeTarget >> 24) == -1) {
                screenGraphics.setColor(fadeColor);
                fillRectOn(screenGraphics, 0, 0, 640, 360);
            }
        } else {
            fading = false;
        }
    }

    /**
     * After startFlash the counter reads 4, 3, 2, 1, 0 and -1 on successive calls. The fill at 3
     * uses 0x00FF0000 and the fill at 1 uses white, and calls after -1 return at once. Java's
     * remainder of a negative number is negative, so -1 matches neither test.
     */
    private static void updateFlash() {
        if (flashCounter < 0) {
            return;
        }

        if (--flashCounter % 4 == 3) {
            screenGraphics.setColor(0x00FF0000);
            fillRectOn(screenGraphics, 0, 0, 640, 360);
        }

        if (flashCounter % 4 == 1) {
            screenGraphics.setColor(0xFFFFFFFF);
            fillRectOn(screenGraphics, 0, 0, 640, 360);
        }
    }

    public static void startFlash() {
        flashCounter = 5;
    }

    public static void startBlink() {
        borderTimer = 5;
    }

    public static void setBlinkTimer(int count) {
        borderTimer = count;
    }

    /**
     * With a startBlink count of 5, the border is drawn on the next five calls.
     */
    public static void drawFrame(int color) {
        if (borderTimer <= 0) {
            return;
        }

        --borderTimer;

        if ((alphaPercent -= 10) <= 0) {
            alphaPercent = 60;
        }

        // The two images are drawn only when both are loaded; otherwise nothing is painted in this
        // mode, though the timer still counts down.
        if (isBackgroundMode(currentAction)) {
            if (cachedImage != null && overlayImageAlt != null) {
                screenGraphics.drawImage(cachedImage, 0, 0, 0);
                screenGraphics.drawImage(cachedImage, 635, 0, 0);
                screenGraphics.drawImage(overlayImageAlt, 5, 0, 0);
                screenGraphics.drawImage(overlayImageAlt, 5, 355, 0);
            }
        } else {
            // color must have a zero top byte, because the alpha is ORed into bits 24 to 31.
            setPaintColor(((255 * alphaPercent / 100) << 24) | color);

            // Four 5-pixel strips form a border inside the 640x360 area: top and bottom span x 5
            // to 634, and the sides cover the full height.
            fillRect(5, 0, 630, 5);
            fillRect(5, 355, 630, 5);
            fillRect(0, 0, 5, 360);
            fillRect(635, 0, 5, 360);
        }
    }

    /**
     * Leaves playerY at -1, whereas clearCursor sets it to 0.
     */
    public static void resetGame() {
        clearDirtyBit(0);

        confirmPressed2 = false;
        playerY = -1;

        MenuScreen.frozen = false;
        playerX = 0;

        resetSelection();
    }

    private static void drawPixels(Graphics graphics, int[] rgb,
            int rgbOffset, int x, int y, int w, int h,
            int transform, boolean grayscale) {
        drawTransformedRgb(graphics, rgb, 0, x, y, w, h, transform,
                grayscale, true, 0, -1, true);
    }

    public static void resetSelection() {
        enemyCount = -1;
        autoFire = false;
    }

    public static void clearCursor() {
        playerY = 0;
    }

    // Maps a device key code to its bit in the key masks.
    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case 1009:
                return 1048576;

            case 1010:
                return 2097152;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;

            case 42:
                return 262144;

            case 35:
                return 524288;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 32768;

            case -7:
                return 65536;

            case -8:
                return 131072;
        }

        return 0;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // Pressed bits build up until resetInput, and so do released bits in keyReleased. keysDown
        // is the "down" mask read by isKeyDown and wasKeyHit.
        keysHeldRaw |= keyBit(keyCode);
        keysDown |= keysHeldRaw;
        keysHeld |= keysHeldRaw;
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // The released bit stays in keysReleasedMask until resetInput, but a later keyPressed sets
        // it again in keysHeld from keysHeldRaw.
        keysReleasedMask |= keyBit(keyCode);
        keysHeld &= ~keysReleasedMask;
    }

    public static boolean isKeyDown(int keyMask) {
        if ((keysDown & keyMask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Each mask needs at least one of its bits down, so areKeysDown(4, 16) needs both the '2' and
     * '4' bits.
     */
    public static boolean areKeysDown(int keyMask1, int keyMask2) {
        if ((keysDown & keyMask1) != 0 && (keysDown & keyMask2) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isKeyTapped(int keyMask) {
        if ((keysPressed & keyMask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * True if any bit of keyMask is in either keysPressed or keysDown.
     */
    public static boolean wasKeyHit(int keyMask) {
        if ((keysPressed & keyMask) == 0 && (keysDown & keyMask) == 0) {
            return false;
        }

        return true;
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((keysReleased & keyMask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * keysPressed must equal lastTapKey as a whole mask, so a second key pressed in the same tick
     * makes this false.
     */
    public static boolean isKeyQuick(int keyMask) {
        if ((keysPressed & keyMask) != 0 && keysPressed == lastTapKey
                && repeatTicks < 5) {
            return true;
        }

        return false;
    }

    public static boolean anyKeyTapped() {
        if (keysPressed != 0) {
            return true;
        }

        return false;
    }

    /**
     * keysReleased and keysReleasedMask restart at 1, which is the '0' key's bit from keyBit, so
     * isKeyHeld(1) reports true straight after a reset.
     */
    public static void resetInput() {
        keysHeldRaw = 0;
        keysDown = 0;
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 1;
        keysReleasedMask = 1;
        heldTicks = 0;
    }

    /**
     * For example, 4736 >> 8 is 18, from which the offset is subtracted.
     */
    public static int toMapX(int fixedX) {
        return (fixedX >> 8) - Sprite.fontData[0][13];
    }

    public static int toMapY(int fixedY) {
        return (fixedY >> 8) - Sprite.scrollY();
    }

    static int offsetX(int fixedX) {
        return fixedToInt(fixedX) - fixedToInt(anchorX);
    }

    static int offsetY(int fixedY) {
        return fixedToInt(fixedY) - fixedToInt(anchorY);
    }

    /**
     * A null actor is ignored and changes nothing. focusPoint is not cleared here, so an earlier
     * view stays stored.
     */
    public static void setFocusActor(MenuScreen actor) {
        if (actor != null) {
            activeEntity = actor;
            bonus = 5;
            focusDistance = 3072;
        }
    }

    /**
     * Clears activeEntity so that the view, not an earlier actor, is the focus target.
     */
    public static void setFocusView(Camera view) {
        if (view != null) {
            activeEntity = null;
            focusPoint = view;
            bonus = 5;
            focusDistance = 3072;
        }
    }

    /**
     * Halves value with integer division toward zero and clamps the result to the range -limit to
     * limit. For example, value 25 with limit 10 gives 12, clamped to 10, and value -7 gives -3.
     */
    private static int clampHalf(int value, int limit) {
        int half;

        if ((half = value / 2) > limit) {
            half = limit;
        } else if (half < -limit) {
            half = -limit;
        }

        return half;
    }

}
