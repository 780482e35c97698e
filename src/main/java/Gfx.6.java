import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx extends Canvas implements Runnable {
   public static int gameState;
   private static boolean initialized;
   private static boolean loaded;
   private static int[] workBuffer;
   public static int score;
   public static int bestScore;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static boolean musicEnabled;
   public static boolean paused;
   private static int[] scoreTable;
   public static int lives;
   public static int level;
   static int currentStage;
   static byte[] saveData;
   static int hitCount;
   static int retryCount;
   static int missCount;
   private static byte[] actionTable;
   private static byte[] speedTable;
   private static byte[] hpTable;
   private static byte[] damageTable;
   public static final byte[][] levelLayouts;
   private static byte[][] stageData;
   private static Sprite mainSprite;
   private static byte[] itemTable;
   private static int[] offsets;
   static int tick;
   private static Screen[] overlays;
   private static long startTime;
   private static long lastTime;
   private static long elapsedTime;
   private static long frameTime2;
   static int pendingState;
   public static InputHandler activeTask;
   public static boolean fadeEnabled;
   public static boolean hasFocus;
   public static int frameCounter;
   public static short[] mapIndex;
   private static boolean transitionActive;
   public static boolean completed;
   public static boolean confirmShown;
   private static short[] gridCells;
   public static int selection;
   public static int entityCount;
   private static boolean inputLocked;
   private static int fadeHeight;
   private static int[] rowBuffer;
   private static int[] columnBuffer;
   public static boolean isFiring;
   private static int tickCounter;
   private static int scrollSpeed;
   private static int shakeTimer;
   private static int fadeStep;
   private static int fadeMax;
   public static int shakeFrames;
   private static Image borderHorizontal;
   private static Image borderVertical;
   public static int combo;
   public static boolean messageActive;
   public static boolean fireHeld;
   public static int activeSlot;
   public static boolean effectActive;
   public static int effectIndex;
   private static int animFrame;
   private static int animLength;
   private static int animDelta;
   private static int animValue;
   private static int playerHp;
   private static int playerMaxHp;
   private static int playerLevel;
   static int keysDown;
   static int pendingKeys;
   private static int soundVolume;
   private static int musicVolume;
   private static int difficulty;
   private static int stageNumber;
   public static int cameraLeft;
   public static int cameraPosY;
   public static int buttonY;
   public static int followMode;
   public static Screen activeSprite;
   public static Cursor activeScene;
   private static int bufferSize;
   static boolean needsRedraw;
   public static int gameFlags;
   public static Graphics screenGraphics = null;
   static int cursorPos;
   static final int frameDelay;
   private static boolean hasBackBuffer;
   static Image backBuffer;

   private static void resetTimers() {
      lastTime = 0L;
      elapsedTime = 0L;
      startTime = System.currentTimeMillis();
      frameTime2 = 0L;
   }

   static boolean isUpdating() {
      return Screen.testFlag(gameFlags, 2);
   }

   private static void clearBuffer() {
      for (int i = 0; i < gridCells.length; i++) gridCells[i] = 0;
   }

   public static void beginTransition() {
      transitionActive = true;
      confirmShown = false;
      // Completion and the grid are kept only while a task exists, flag 2 is set and the task's
      // stage is below 10.
      if (activeTask == null || !Screen.testFlag(gameFlags, 2) || activeTask.stage >= 10) {
         completed = false;
         clearBuffer();
      }
   }

   public static void endTransition() {
      transitionActive = false;
      completed = true;
      confirmShown = false;
      clearBuffer();
   }

   public static void resetState() {
      transitionActive = false;
      confirmShown = false;
      clearBuffer();
   }

   public static boolean hasBusyScreen(boolean skipIgnored) {
      for (int i = 0; i < Screen.count; i++) {
         Screen screen = Screen.instances[i];
         if (skipIgnored) {
            // With skipIgnored, screens marked ignored never count as busy.
            if (screen.isActive() && !screen.isIgnored() && !screen.isInState(0)) {
               return true;
            }
         } else if (screen.isActive() && !screen.isInState(0)) {
            return true;
         }
      }
      return false;
   }

   public static void decayShake() {
      // Never goes below zero.
      entityCount -= cursorPos;
      if (entityCount < 0) {
         entityCount = 0;
      }
   }

   public static void lockInput() {
      // Only the first lock resets fadeHeight, so locking twice keeps its progress.
      if (!inputLocked) {
         inputLocked = true;
         fadeHeight = 0;
      }
   }

   public static void unlockInput() {
      inputLocked = false;
   }

   static boolean isReady() {
      // While locked this is always true. Otherwise activeTask must be non-null, since its slot
      // indexes mapIndex.
      return inputLocked ? true : currentStage == 0 && mapIndex[activeTask.slot] == 1;
   }

   public static Screen createFadeOverlay(int fromColor, int toColor, int step, int layer) {
      // These fields hold the current colour, the target colour and the step that updateFade uses.
      tickCounter = fromColor;
      scrollSpeed = toColor;
      shakeTimer = step;
      Screen overlay = Screen.create(0, 0, -1, -1, 0, layer, 100);
      overlay.renderFlags = 128;
      overlay.kind = 6005;
      isFiring = true;
      return overlay;
   }

   public static void clearOverlay() {
      isFiring = false;
   }

   // Steps each ARGB channel of the current colour toward the target colour
   public static void updateFade() {
      if (isFiring) {
         if (tickCounter != scrollSpeed) {
            // Unsigned shift, so an opaque alpha reads 255 rather than a negative value.
            int alpha = tickCounter >>> 24;
            int red = tickCounter >> 16 & 255;
            int green = tickCounter >> 8 & 255;
            int blue = tickCounter & 255;
            int targetAlpha = scrollSpeed >>> 24;
            int targetRed = scrollSpeed >> 16 & 255;
            int targetGreen = scrollSpeed >> 8 & 255;
            int targetBlue = scrollSpeed & 255;
            int diffAlpha;
            if ((diffAlpha = targetAlpha - alpha) != 0) {
               if (Math.abs(diffAlpha) < shakeTimer) {
                  alpha = targetAlpha;
               } else if (diffAlpha > 0) {
                  alpha += shakeTimer;
               } else {
                  alpha -= shakeTimer;
               }
            }

            int diffRed;
            if ((diffRed = targetRed - red) != 0) {
               if (Math.abs(diffRed) < shakeTimer) {
                  red = targetRed;
               } else if (diffRed > 0) {
                  red += shakeTimer;
               } else {
                  red -= shakeTimer;
               }
            }

            int diffGreen;
            if ((diffGreen = targetGreen - green) != 0) {
               if (Math.abs(diffGreen) < shakeTimer) {
                  green = targetGreen;
               } else if (diffGreen > 0) {
                  green += shakeTimer;
               } else {
                  green -= shakeTimer;
               }
            }

            int diffBlue;
            if ((diffBlue = targetBlue - blue) != 0) {
               if (Math.abs(diffBlue) < shakeTimer) {
                  blue = targetBlue;
               } else if (diffBlue > 0) {
                  blue += shakeTimer;
               } else {
                  blue -= shakeTimer;
               }
            }

            tickCounter = alpha << 24 | red << 16 | green << 8 | blue;
         }
         // The fade ends only once the current alpha reaches zero; until then the overlay keeps
         // its colour.
         if ((tickCounter & -16777216) != 0) {
            // The top byte of the target is all ones only for a fully opaque target such as
            // 0xFF000000, and only then is the screen filled.
            if (scrollSpeed >> 24 == -1) {
               int color = tickCounter;
               screenGraphics.setColor(color);
               fillRectMirrored(screenGraphics, 0, 0, 800, 480, true);
            }
         } else {
            isFiring = false;
         }
      }
   }

   /**
    * Counting down from 5 takes six calls. The screen is filled red on the second call and white
    * on the fourth. Java's -1 % 4 is -1, so the last call draws nothing.
    */
   private static void updateBlink() {
      if (fadeStep >= 0) {
         fadeStep--;
         if (fadeStep % 4 == 3) {
            screenGraphics.setColor(16711680);
            fillRectMirrored(screenGraphics, 0, 0, 800, 480, true);
         }

         if (fadeStep % 4 == 1) {
            screenGraphics.setColor(-1);
            fillRectMirrored(screenGraphics, 0, 0, 800, 480, true);
         }
      }
   }

   public static void startBlink() {
      fadeStep = 5;
   }

   public static void startShake() {
      shakeFrames = 5;
   }

   public static void setShakeFrames(int frames) {
      shakeFrames = frames;
   }

   private static void drawShakeFrame(int color) {
      if (shakeFrames > 0) {
         shakeFrames--;
         // The border alpha runs 60, 50 ... 10 percent, then wraps back to 60. At 60 the alpha
         // byte is 255 * 60 / 100 = 153.
         fadeMax -= 10;
         if (fadeMax <= 0) {
            fadeMax = 60;
         }

         if (isSolidAt(currentStage)) {
            // With either image missing, the frame still uses up a shake frame but draws nothing.
            if (borderHorizontal == null || borderVertical == null) {
               return;
            }

            screenGraphics.drawImage(borderHorizontal, 0, 0, 0);
            screenGraphics.drawImage(borderHorizontal, 475, 0, 0);
            screenGraphics.drawImage(borderVertical, 0, 0, 0);
            screenGraphics.drawImage(borderVertical, 0, 795, 0);
         } else {
            // The colour is ORed under the computed alpha, so its own top byte should be zero.
            createSolidImage(255 * fadeMax / 100 << 24 | color);
            // A 5-pixel band around the 800 by 480 screen. The top and bottom bands start at x 5
            // so they do not overlap the side bands.
            drawTiledRegion(screenGraphics, 5, 0, 790, 5);
            drawTiledRegion(screenGraphics, 5, 475, 790, 5);
            drawTiledRegion(screenGraphics, 0, 0, 5, 480);
            drawTiledRegion(screenGraphics, 795, 0, 5, 480);
         }
      }
   }

   public static void updateMessage(boolean confirm) {
      // The message closes only when confirmed with a combo of at least 20. Otherwise it stays
      // active.
      if (combo >= 20 && confirm) {
         messageActive = false;
         combo = 0;
         setGameState(15);
      } else {
         messageActive = true;
      }
   }

   public static void resetGame2() {
      clearFlag(0);
      fireHeld = false;
      activeSlot = -1;
      Screen.suspended = false;
      messageActive = false;
      combo = 0;
      resetEffects();
   }

   // Copies the screen in strips and sets green and blue to the red channel
   private static final void drawGrayscale(Graphics g, int[] pixels) {
      if (!messageActive) {
         return;
      }
      // The buffer is read as rows of 480 pixels. It must hold at least two rows, or the strip
      // size is zero and the offset never advances.
      int stripLimit = pixels.length / 480;
      int offset = 0;

      boolean lastStrip = false;
      while (!lastStrip) {
         int stripSize;
         if ((stripSize = 800 - offset) > stripLimit) {
            // Full strips take one row less than the buffer holds. Only the last strip, once the
            // rest fits, uses the exact remainder.
            stripSize = stripLimit - 1;
         } else {
            lastStrip = true;
         }
         drawBitmap(pixels, 480, 0, offset, 480, stripSize);
         int[] buffer = pixels;
         int index = stripSize * 480;
         while (--index >= 0) {
            int pixel = buffer[index];
            int red = pixel >> 16 & 255 & 255;
            buffer[index] = pixel & ~0xffff | red << 8 | red;
         }

         drawFrame(g, pixels, 480, 0, offset, 480, stripSize, false);
         offset += stripSize;
      }
   }

   public static final void drawBitmap(int[] pixels, int scanLength, int x, int y, int width, int height) {
      if (hasBackBuffer) {
         drawPixels(backBuffer, pixels, 0, scanLength, x, y, width, height);
      }
   }

   private static void drawFrame(Graphics g, int[] pixels, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      drawRgb(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
   }

   public static void resetEffects() {
      stopEffect(13);
      effectIndex = -1;
      effectActive = false;
   }

   public static void selectFirstSlot() {
      activeSlot = 0;
   }

   /**
    * Any running animation is first folded into animValue. At frame 5 of 10 with delta 50 from 20,
    * the value becomes 45.
    */
   static void startFade(int delta, int length) {
      if (animFrame > 0) {
         animValue = clamp(animValue + animDelta * animFrame / animLength, 0, 100);
      }

      // A new animation is refused when it has no length or would push past 100 or below 0.
      // animFrame of -1 marks no animation.
      if (length <= 0 || animValue == 100 && delta > 0 || animValue == 0 && delta < 0) {
         animFrame = -1;
         return;
      }
      animDelta = delta;
      animLength = length;
      animFrame = 0;
   }

   static void cancelFade() {
      animFrame = -1;
      animValue = 0;
   }

   // Maps a key code to its bit in the key masks
   private static int keyToMask(int keyCode) {
      switch (keyCode) {
         case -8:
            return 131072;
         case -7:
            return 65536;
         case -6:
            return 32768;
         case -5:
            return 16384;
         case -4:
            return 8192;
         case -3:
            return 4096;
         case -2:
            return 2048;
         case -1:
            return 1024;
         case 35:
            return 524288;
         case 42:
            return 262144;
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
         case 1009:
            return 1048576;
         case 1010:
            return 2097152;
         default:
            return 0;
      }
   }

   protected final void keyPressed(int keyCode) {
      // Press bits accumulate until clearKeys. A key that is pressed stays set in keysDown until
      // then.
      playerMaxHp |= keyToMask(keyCode);
      keysDown |= playerMaxHp;
      playerLevel |= playerMaxHp;
   }

   protected final void keyReleased(int keyCode) {
      musicVolume |= keyToMask(keyCode);
      // A released key leaves the held set playerLevel but stays recorded in musicVolume.
      playerLevel &= ~musicVolume;
   }

   public static boolean isKeyHeld(int mask) {
      return (keysDown & mask) != 0;
   }

   public static boolean areKeysHeld(int mask1, int mask2) {
      return (keysDown & mask1) != 0 && (keysDown & mask2) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (playerHp & mask) != 0;
   }

   public static boolean isKeyActive(int mask) {
      return (playerHp & mask) != 0 || (keysDown & mask) != 0;
   }

   public static boolean wasKeyReleased(int mask) {
      return (soundVolume & mask) != 0;
   }

   public static boolean isKeyTapped(int mask) {
      // This is true only when the pressed set equals difficulty exactly and stageNumber is under
      // 5.
      return (playerHp & mask) != 0 && playerHp == difficulty && stageNumber < 5;
   }

   public static boolean hasAnyKey() {
      return playerHp != 0;
   }

   public static void clearKeys() {
      playerLevel = 0;
      keysDown = 0;
      playerHp = 0;
      playerMaxHp = 0;
      soundVolume = 1;
      musicVolume = 1;
      pendingKeys = 0;
   }

   public static int toWorldX(int value) {
      // The arithmetic shift drops 8 fraction bits and floors negatives, so -1 becomes -1, not 0.
      return (value >> 8) - Sprite.metrics[0][13];
   }

   public static int toWorldY(int value) {
      return (value >> 8) - Sprite.originY();
   }

   static int deltaX(int value) {
      return roundShift8(value) - roundShift8(cameraLeft);
   }

   static int deltaY(int value) {
      return roundShift8(value) - roundShift8(cameraPosY);
   }

   public static void setEntityTarget(Screen target) {
      // A null target is ignored and the previous target remains.
      if (target != null) {
         activeSprite = target;
         buttonY = 5;
         bufferSize = 3072;
      }
   }

   public static void setSceneTarget(Cursor target) {
      if (target != null) {
         // A scene target clears the sprite target. Setting a sprite target leaves activeScene as
         // it was.
         activeSprite = null;
         activeScene = target;
         buttonY = 5;
         bufferSize = 3072;
      }
   }

   /**
    * The result is limited to plus or minus limit, and the division truncates toward zero. A value
    * of -7 gives -3, and 30 with limit 10 gives 10.
    */
   private static int clampHalf(int value, int limit) {
      int half = value / 2;
      if (half > limit) {
         half = limit;
      } else if (half < -limit) {
         half = -limit;
      }

      return half;
   }
}
