/*
 * Core of a Canvas game whose state is kept in static fields shared by all callers. Key events are
 * folded into bitmasks that the isHeld/isJustPressed family reads. pause, resume and reset toggle
 * input locking and wipe the sprite slot array. startFade and updateFade blend a full-screen ARGB
 * overlay one step per frame, and drawBorder paints a pulsing frame edge. graphics must be
 * assigned before updateFade or drawBorder draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	public static int state;
	private static String currentText;
	private static int[] savedSelections;
	public static int[] entries;
	static TextPanel renderer;
	public static boolean soundEnabled;
	public static boolean fadingOut;
	public static boolean bloodEnabled;
	private static byte[] tileData;
	private static int[] cooldowns;
	public static int levelKind;
	public static int cameraY2;
	private static byte[] levelData;
	static int gameState;
	static int lastTickX;
	static int lastTickY;
	static int loadStage;
	static int actionCounter;
	private static byte[] attackTable;
	private static byte[] objectData;
	private static byte[][] backups;
	private static boolean cheatEnabled;
	static int frameIndex2;
	private static Unit[] actorsB;
	private static long startTime;
	private static long pauseTime;
	private static long gameTime;
	private static long elapsedOffset;
	static int bonusTotal;
	public static Animation activeScreen;
	public static boolean usesAlpha;
	public static int queuedScreen;
	public static short[] animIds;
	private static boolean inputLocked;
	public static boolean resuming;
	public static boolean gridDone;
	private static short[] animData;
	public static int hintTime;
	public static int selection;
	public static int levelIndex;
	public static int phaseTimer;
	private static boolean bossAlive;
	private static int fadeLevel;
	public static boolean fadeActive;
	private static int fadeFrom;
	private static int fadeTo;
	private static int fadeStep;
	private static int flashFrames;
	private static int alpha;
	public static int borderFrames;
	private static Image logoImage;
	private static Image barImage;
	public static int frameRate;
	public static boolean hasCheckpoint;
	public static boolean fullscreenMode;
	public static int actorCount;
	public static int activeItem;
	private static int keysPressed;
	private static int keysRaw;
	private static int keysHeld;
	static int keysDown;
	static int keysLatched;
	private static int keysPrevHeld;
	private static int keysReleasedMask;
	private static int prevKeysPressed;
	private static int holdTicks;
	public static int cameraX;
	public static int cameraY;
	public static int cameraModeIndex;
	public static Unit cursorSprite;
	public static Waypoint dialog;
	private static int maxStep;
	public static int[] fixedTable;
	public static int flags;
	public static Graphics graphics = null;
	static int frameDelta;
	private static byte[] activeFlags;
	static int originX;
	
	/**
	 * The accumulated times are zeroed and startTime is set to the current wall-clock
	 * milliseconds.
	 */
	private static void resetTimers() {
		pauseTime = 0L;
		gameTime = 0L;
		startTime = System.currentTimeMillis();
		elapsedOffset = 0L;
	}
	
	/**
	 * True only when Progress.amount is below 16000 and Unit.hasFlag accepts flags with 2.
	 */
	static boolean canSpawn() {
		if (Progress.amount < 16000 && Unit.hasFlag(flags, 2)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * animData must be allocated before pause, resume or reset runs, since each of them calls
	 * this.
	 */
	private static void clearSpriteSlots() {
		for (int i = 0; i < animData.length; i++) {
			animData[i] = 0;
		}
	}
	
	/**
	 * Locks input and, unless the early return below applies, clears resuming and wipes the sprite
	 * slots.
	 */
	public static void pause() {
		inputLocked = true;
		gridDone = false;
		// The early return keeps resuming and the sprite slots as they are; inputLocked and gridDone
		// are already set.
		if (activeScreen != null && canSpawn() && activeScreen.step < 10) {
			return;
		}
		resuming = false;
		clearSpriteSlots();
	}
	
	/**
	 * Unlike pause, this always wipes the slots and sets resuming.
	 */
	public static void resume() {
		inputLocked = false;
		resuming = true;
		gridDone = false;
		clearSpriteSlots();
	}
	
	public static void reset() {
		inputLocked = false;
		gridDone = false;
		clearSpriteSlots();
	}

	/**
	 * Scans the first Unit.unitCount entries of Unit.units2 and returns on the first dead unit not
	 * outside at 0; strict also skips special types.
	 */
	public static boolean hasVisibleSprite(boolean strict) {
		for (int i = 0; i < Unit.unitCount; i++) {
			Unit unit = Unit.units2[i];
			if (strict) {
				if (unit.isDead() && !unit.isSpecialType() && !unit.isOutside(0)) {
					return true;
				}
			} else {
				if (unit.isDead() && !unit.isOutside(0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Example: phaseTimer 3 with frameDelta 5 gives -2, which is clamped to 0.
	 */
	public static void decayTimer() {
		if ((phaseTimer -= frameDelta) < 0) {
			phaseTimer = 0;
		}
	}

	/**
	 * fadeLevel is reset only on the first call; repeated calls while bossAlive is set keep it.
	 */
	public static void lockInput() {
		if (bossAlive) {
			return;
		}
		bossAlive = true;
		fadeLevel = 0;
	}

	public static void unlockInput() {
		bossAlive = false;
	}

	/**
	 * True if bossAlive is set, or if gameState is 0 and the active screen's animIds entry is 1;
	 * activeScreen is read only in that second case.
	 */
	static boolean isReady() {
		if (!bossAlive && (gameState != 0 || animIds[activeScreen.id] != 1)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The returned unit is created at the origin with renderFlags 128 and typeId 6005; the colours
	 * take effect through updateFade.
	 */
	public static Unit startFade(int from, int to, int step, int kind) {
		Unit unit;
		fadeFrom = from;
		fadeTo = to;
		fadeStep = step;
		(unit = Unit.createUnit(0, 0, -1, -1, 0, kind, 100)).renderFlags = 128;
		unit.typeId = 6005;
		fadeActive = true;
		return unit;
	}

	public static void stopFade() {
		fadeActive = false;
	}

	/**
	 * Each frame moves every channel of fadeFrom toward fadeTo by fadeStep. Example: alpha 255
	 * toward 0 with step 64 goes 255, 191, 127, 63, then snaps to 0 because 63 < 64.
	 */
	public static void updateFade() {
		int color;
		if (fadeActive) {
			int fa;
			int fr;
			int fg;
			int fb;
			int ta;
			int tr;
			int tg;
			int tb;
			if (fadeFrom != fadeTo) {
				// >>> keeps alpha in 0..255; the other channels are masked with 255 instead.
				fa = fadeFrom >>> 24;
				fr = fadeFrom >> 16 & 255;
				fg = fadeFrom >> 8 & 255;
				fb = fadeFrom & 255;
				ta = fadeTo >>> 24;
				tr = fadeTo >> 16 & 255;
				tg = fadeTo >> 8 & 255;
				tb = fadeTo & 255;
				int da;
				if ((da = ta - fa) != 0) {
					// Snapping when the gap is smaller than the step stops the channel from
					// overshooting the target.
					if (Math.abs(da) < fadeStep) {
						fa = ta;
					} else if (da > 0) {
						fa += fadeStep;
					} else {
						fa -= fadeStep;
					}
				}
				int dr;
				if ((dr = tr - fr) != 0) {
					if (Math.abs(dr) < fadeStep) {
						fr = tr;
					} else if (dr > 0) {
						fr += fadeStep;
					} else {
						fr -= fadeStep;
					}
				}
				int dg;
				if ((dg = tg - fg) != 0) {
					if (Math.abs(dg) < fadeStep) {
						fg = tg;
					} else if (dg > 0) {
						fg += fadeStep;
					} else {
						fg -= fadeStep;
					}
				}
				int db;
				if ((db = tb - fb) != 0) {
					if (Math.abs(db) < fadeStep) {
						fb = tb;
					} else if (db > 0) {
						fb += fadeStep;
					} else {
						fb -= fadeStep;
					}
				}
				fadeFrom = fa << 24 | fr << 16 | fg << 8 | fb;
			}
			// A zero alpha ends the fade. The overlay is painted only when fadeTo's alpha byte is
			// 0xFF, because the arithmetic shift then yields -1.
			if ((fadeFrom & 0xFF000000) != 0) {
				if (fadeTo >> 24 == -1) {
					color = fadeFrom;
					graphics.setColor(color);
					fillRect(graphics, 0, 0, 320, 240);
				}
			}
			else fadeActive = false;
		}
	}

	public static void triggerFlash() {
		flashFrames = 5;
	}

	public static void triggerShake() {
		borderFrames = 5;
	}

	public static void setShakeTicks(int t) {
		borderFrames = t;
	}

	/**
	 * Each call uses up one border frame. alpha drops by 10 and wraps to 60 at zero, so it cycles
	 * 60, 50, 40, 30, 20, 10.
	 */
	public static void drawBorder(int rgb) {
		if (borderFrames <= 0) {
			return;
		}
		borderFrames--;
		if ((alpha -= 10) <= 0) {
			alpha = 60;
		}
		// Both branches cover a 5-pixel edge of the 320x240 frame, one with images and one with
		// filled rectangles.
		if (isKindOne(gameState)) {
			if (logoImage != null && barImage != null) {
				graphics.drawImage(logoImage, 0, 0, 0);
				graphics.drawImage(logoImage, 315, 0, 0);
				graphics.drawImage(barImage, 5, 0, 0);
				graphics.drawImage(barImage, 5, 235, 0);
			}
		} else {
			// alpha is a percentage: 60 gives 153 in the top byte, ORed with rgb, so rgb's own top
			// byte should be zero.
			setDrawColor(255 * alpha / 100 << 24 | rgb);
			drawWindow(5, 0, 310, 5);
			drawWindow(5, 235, 310, 5);
			drawWindow(0, 0, 5, 240);
			drawWindow(315, 0, 5, 240);
		}
	}
	
	public static void resetState() {
		clearFlag(0);
		hasCheckpoint = false;
		fullscreenMode = false;
		actorCount = -1;
		Unit.enabled = false;
		frameRate = 0;
		disableMode(13);
		activeItem = -1;
	}

	// The offset argument is not passed on; drawing always starts at index 0.
	private static void drawRgb(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		drawRgbExt(graphics, rgbData, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
	}

	public static void resetActorCount() {
		actorCount = 0;
	}

	/**
	 * Each recognised code maps to one bit, with each digit code sharing its bit with one other
	 * code. Unknown codes give 0 and leave the masks unchanged.
	 */
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
			case 48: case 109: return 1;
			case 49: case 114: return 2;
			case 50: case 116: return 4;
			case 51: case 121: return 8;
			case 52: case 102: return 16;
			case 53: case 103: return 32;
			case 54: case 104: return 64;
			case 55: case 118: return 128;
			case 56: case 98: return 256;
			case 57: case 110: return 512;
			case -1: return 1024;
			case -2: return 2048;
			case -3: return 4096;
			case -4: return 8192;
			case -5: return 16384;
			case -6: return 32768;
			case -7: return 65536;
			case -8: return 131072;
			case 117: return 262144;
			case 106: return 524288;
			default: return 0;
		}
	}

	/**
	 * keysRaw keeps every bit pressed until clearInput, so keysDown and keysHeld gain all of them
	 * again on each press.
	 */
	protected final void keyPressed(int keyCode) {
		keysRaw |= keyToMask(keyCode);
		keysDown |= keysRaw;
		keysHeld |= keysRaw;
	}

	/**
	 * The released mask also accumulates, so every bit released since clearInput is removed from
	 * keysHeld; keysDown is not touched.
	 */
	protected final void keyReleased(int keyCode) {
		keysReleasedMask |= keyToMask(keyCode);
		keysHeld &=~ keysReleasedMask;
	}

	/**
	 * True if any bit of mask is in keysDown, which key release does not clear.
	 */
	public static boolean isHeld(int mask) {
		if ((keysDown & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isHeldBoth(int maskA, int maskB) {
		if ((keysDown & maskA) != 0 && (keysDown & maskB) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads keysPressed rather than keysDown.
	 */
	public static boolean isJustPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPressedOrHeld(int mask) {
		if ((keysPressed & mask) != 0 || (keysDown & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isReleased(int mask) {
		if ((keysPrevHeld & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when a bit of mask is pressed, the whole pressed set equals prevKeysPressed, and
	 * holdTicks is below 5.
	 */
	public static boolean isRepeatPress(int mask) {
		if ((keysPressed & mask) != 0 && keysPressed == prevKeysPressed && holdTicks < 5) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasAnyPress() {
		if (keysPressed != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * keysPrevHeld and keysReleasedMask are set to 1, not 0, so isReleased(1) reports true right
	 * after a clear.
	 */
	public static void clearInput() {
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
		keysRaw = 0;
		keysPrevHeld = 1;
		keysReleasedMask = 1;
		keysLatched = 0;
	}

	/**
	 * World values carry 8 fractional bits. Example: worldX 5120 is 20 pixels, and with a layer
	 * scroll of 4 gives 16.
	 */
	public static int toCameraX(int worldX) {
		return (worldX >> 8) - Viewport.layers[0][13];
	}

	public static int toCameraY(int worldY) {
		return (worldY >> 8) - Viewport.getScrollY();
	}

	static int deltaX(int worldX) {
		return toFixed(worldX) - toFixed(cameraX);
	}

	static int deltaY(int worldY) {
		return toFixed(worldY) - toFixed(cameraY);
	}

	/**
	 * A null unit is ignored. dialog is left as it is.
	 */
	public static void setFocusSprite(Unit unit) {
		if (unit != null) {
			cursorSprite = unit;
			cameraModeIndex = 5;
			maxStep = 3072;
		}
	}

	/**
	 * Clearing cursorSprite makes the waypoint the only focus set here.
	 */
	public static void setFocusStage(Waypoint focus) {
		if (focus != null) {
			cursorSprite = null;
			dialog = focus;
			cameraModeIndex = 5;
			maxStep = 3072;
		}
	}

	/**
	 * Halves the value, truncating toward zero, then clamps it to plus or minus limit. Example:
	 * 8000 with limit 3072 gives 4000, then 3072; -3000 gives -1500, which is unchanged.
	 */
	private static int clampStep(int value, int limit) {
		int result;
		if ((result = value / 2) > limit) {
			result = limit;
		} else if (result < -limit) {
			result = -limit;
		}
		return result;
	}
}
