/*
 * Draws the heads-up icons and a debug overlay for a Canvas. Most icons come from the single
 * sprite set sprites[68], placed at the x and y held in columns 2 and 3 of a MenuScreen.imageCache
 * row. The draw helpers share static state: blinkTimer counts down in drawHudTop and
 * drawBottomPanel, and needsSprites is cleared after each draw that reads it. The panel, icon and
 * arrow flags raised by markAllDirty decide what drawEndScreen repaints. Icon choice follows
 * options read from the Dialog in input, the camera of player and the debugFlags array, while
 * clearTarget and drawBottomPanel also move the current state and hudSprite.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {

   public static int mode;

   static boolean paused;
   static boolean dirty2;
   public static Sprite fontLarge;
   public static Sprite secondaryFont;
   private static boolean dirtyTop;
   private static boolean dirtyMiddle;
   private static boolean dirtyBottom;
   public static final byte[] packedData;
   private static int[] levelData;
   public static int cursor;
   public static int scrollOffset;
   static MenuPanel activeMenu;
   private static int[] cellIndex;
   private static byte[][] animationData;
   private static boolean needsRepaint;
   private static byte[] keyMap;
   static Screen player;
   static int currentAction;
   private static byte[] actionCodes;
   private static boolean confirmed;
   private static boolean[] loadedLevels;
   private static long elapsedMillis;
   private static long scriptMillis;
   private static boolean inTransition;
   public static boolean bossDefeated;
   public static int entityCount;
   public static int cameraOffsetX;
   private static boolean inputLockHeld;
   public static boolean fading;
   public static int playerX;
   public static int playerY;
   public static int bounceX;
   public static MenuScreen activeEntity;
   public static Camera focusPoint;
   private static boolean autoPlay;
   private static Dialog input;
   static boolean leftHeld;
   static boolean needRedraw;
   static boolean fireHeld;
   private static boolean arrowsDirty;
   private static boolean iconsDirty;
   private static boolean panelDirty;
   private static boolean chatOpen;
   static boolean needsSprites;
   private static int blinkTimer;
   static int screenMode;
   static int cursorColumn;
   static int cursorRow;
   private static int pickedSlot;
   static int inputFlags;
   private static Sprite hudSprite;
   static MenuScreen pendingSprite;
   private static boolean anyOptionOn;
   private static boolean debugMenuOpen;
   private static int debugSelection;
   public static boolean[] debugFlags;
   private static String[] debugLabels;
   private static short[] enemyParams;
   public static TextRenderer[] sprites;
   public static Graphics screenGraphics = null;
   private static boolean active;
   static int frameDelta;
   static int frameTick;
   private static Hashtable keyToCodeMap;
   static final int angleStart;
   static int frameLimit;

   /**
    * Only the pending target is handled, so a null or different target does nothing. If
    * hudSprite.angleEnd equals stateOf(9), showResult(true) takes over. Otherwise the held, chat
    * and sprite flags are cleared, the state becomes the code stored for currentAction in
    * actionCodes, the pending target is dropped and hudSprite is parked at -1, -1.
    */
   public static void clearTarget(MenuScreen target) {
      if(target != null && target == pendingSprite) {
         if(hudSprite.angleEnd == stateOf(9)) {
            showResult(true);
         } else {
            leftHeld = false;
            chatOpen = false;
            needsSprites = false;
            setState(actionCodes[currentAction]);
            pendingSprite = null;
            hudSprite.setPosition(-1, -1);
         }
      }
   }

   private static void drawHudTop() {
      if(blinkTimer > 0) {
         --blinkTimer;
      }

      // A pickup id of 81 or a pending sprite request shows the animated form. With option 0 on,
      // that form is frame 0 of sprite 16; otherwise it is sprite 37 cycled by frameTick, so
      // frameTick 10 over 4 frames gives frame 2. Otherwise two static icons are drawn.
      if(MenuScreen.actionEnabled.pickupIds == 81 || needsSprites) {
         sprites[68].draw(screenGraphics, input.isOptionSet(0)?16:37, input.isOptionSet(0)?0:frameTick % sprites[68].getFrameCount(37), MenuScreen.imageCache[2][2], MenuScreen.imageCache[2][3], 0, 0, 0);
      } else {
         sprites[68].draw(screenGraphics, spriteIndex(1, input.isOptionSet(0)?1:0), MenuScreen.imageCache[2][2], MenuScreen.imageCache[2][3], 0, 0, 0);
         sprites[68].draw(screenGraphics, 37, MenuScreen.imageCache[4][2], MenuScreen.imageCache[4][3], 0, 0, 0);
      }

      // A countdown that reached zero is parked at -1, so blinkTimer is never left at 0 when this
      // method returns.
      if(blinkTimer == 0) {
         blinkTimer = -1;
      }

      // Cleared after drawing, so the animated form lasts one call unless something sets the flag
      // again.
      needsSprites = false;
   }

   private static void drawStatusIcon() {
      // When not waiting, the animated sprite 36 is shown. While waiting, choices 2 and 7 get
      // their own static icon from row 0, and any other choice falls back to the animated sprite.
      if(!input.isWaiting(10000)) {
         sprites[68].draw(screenGraphics, 36, frameTick % sprites[68].getFrameCount(36), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
      } else {
         switch(Dialog.currentChoice()) {
         case 2:
            sprites[68].draw(screenGraphics, spriteIndex(0, 2), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
            break;
         case 7:
            sprites[68].draw(screenGraphics, spriteIndex(0, 7), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
            break;
         default:
            sprites[68].draw(screenGraphics, 36, frameTick % sprites[68].getFrameCount(36), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
         }
      }

   }

   /**
    * Row 16 uses variant 1 when option 5 is set and variant 0 otherwise.
    */
   private static void drawSideIcons() {
      sprites[68].draw(screenGraphics, spriteIndex(16, input.isOptionSet(5)?1:0), MenuScreen.imageCache[16][2], MenuScreen.imageCache[16][3], 0, 0, 0);
      sprites[68].draw(screenGraphics, spriteIndex(3, 0), MenuScreen.imageCache[19][2], MenuScreen.imageCache[19][3], 0, 0, 0);
   }

   private static void drawExtraIcons() {
      sprites[68].draw(screenGraphics, spriteIndex(16, input.isOptionSet(5)?1:0), MenuScreen.imageCache[16][2], MenuScreen.imageCache[16][3], 0, 0, 0);
      sprites[68].draw(screenGraphics, spriteIndex(3, 0), MenuScreen.imageCache[19][2], MenuScreen.imageCache[19][3], 0, 0, 0);
      // The two extra icons at rows 17 and 20 appear only when player.angleStart is 70, and the
      // first of them follows option 0.
      if(player.angleStart == 70) {
         sprites[68].draw(screenGraphics, spriteIndex(17, input.isOptionSet(0)?1:0), MenuScreen.imageCache[17][2], MenuScreen.imageCache[17][3], 0, 0, 0);
         sprites[68].draw(screenGraphics, spriteIndex(19, 0), MenuScreen.imageCache[20][2], MenuScreen.imageCache[20][3], 0, 0, 0);
      }

   }

   /**
    * Unlike the other helpers, a live choice is passed straight as the sprite index rather than
    * through spriteIndex. A peeked key of -9999, or not waiting at all, shows the plain row 0
    * icon.
    */
   private static void drawSignal() {
      if(input.isWaiting(10000)) {
         if(input.peekKey() == -9999) {
            sprites[68].draw(screenGraphics, spriteIndex(0, 0), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
         } else {
            sprites[68].draw(screenGraphics, Dialog.currentChoice(), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
         }
      } else {
         sprites[68].draw(screenGraphics, spriteIndex(0, 0), MenuScreen.imageCache[0][2], MenuScreen.imageCache[0][3], 0, 0, 0);
      }

   }

   private static void drawNavBar() {
      // Mirrors drawHudTop but reads option 5 and row 1 and leaves blinkTimer alone. The second
      // slot at row 3 shows 37 when idle and 11 otherwise.
      if(needsSprites) {
         sprites[68].draw(screenGraphics, input.isOptionSet(5)?16:37, input.isOptionSet(5)?0:frameTick % sprites[68].getFrameCount(37), MenuScreen.imageCache[1][2], MenuScreen.imageCache[1][3], 0, 0, 0);
      } else {
         sprites[68].draw(screenGraphics, spriteIndex(1, input.isOptionSet(5)?1:0), MenuScreen.imageCache[1][2], MenuScreen.imageCache[1][3], 0, 0, 0);
         sprites[68].draw(screenGraphics, isIdle()?37:11, MenuScreen.imageCache[3][2], MenuScreen.imageCache[3][3], 0, 0, 0);
      }

      needsSprites = false;
   }

   private static void drawFooterIcon() {
      // needRedraw wins outright with sprite 12.
      if(needRedraw) {
         sprites[68].draw(screenGraphics, 12, MenuScreen.imageCache[3][2], MenuScreen.imageCache[3][3], 0, 0, 0);
      } else if((player.camera == null || !player.camera.isVisible() || !player.camera.isMoving() || player.camera.isZoomed() || Screen.isBusyScreen() || Screen.hasBomb == 6) && (!fireHeld || !isLadderAhead() && !isShieldOn())) {
         sprites[68].draw(screenGraphics, spriteIndex(3, 0), MenuScreen.imageCache[3][2], MenuScreen.imageCache[3][3], 0, 0, 0);
      } else {
         sprites[68].draw(screenGraphics, 38, MenuScreen.imageCache[3][2], MenuScreen.imageCache[3][3], 0, 0, 0);
      }

   }

   private static void drawSlotIcon() {
      // Option 12 selects variant 1 of the row 8 icon.
      if(input.isOptionSet(12)) {
         sprites[68].draw(screenGraphics, spriteIndex(8, 1), MenuScreen.imageCache[8][2], MenuScreen.imageCache[8][3], 0, 0, 0);
      } else {
         sprites[68].draw(screenGraphics, spriteIndex(8, 0), MenuScreen.imageCache[8][2], MenuScreen.imageCache[8][3], 0, 0, 0);
      }

   }

   private void drawBottomPanel() {
      // Either flag 256 or flag 512 skips the slot icons and pins the cursor to the row 1
      // position.
      if((inputFlags & 256) != 0 || (inputFlags & 512) != 0) {
         cursorColumn = MenuScreen.imageCache[1][2];
         cursorRow = MenuScreen.imageCache[1][3];
      } else {
         // pickedSlot names one of three slots (0..2). The picked slot's icon is skipped and the
         // cursor takes its position. Any other value draws all three icons and leaves the cursor
         // where it was.
         if(pickedSlot != 0) {
            sprites[68].draw(screenGraphics, spriteIndex(9, 0), MenuScreen.imageCache[9][2], MenuScreen.imageCache[9][3], 0, 0, 0);
         }

         if(pickedSlot != 1) {
            sprites[68].draw(screenGraphics, spriteIndex(10, 0), MenuScreen.imageCache[10][2], MenuScreen.imageCache[10][3], 0, 0, 0);
         }

         if(pickedSlot != 2) {
            sprites[68].draw(screenGraphics, spriteIndex(11, 0), MenuScreen.imageCache[11][2], MenuScreen.imageCache[11][3], 0, 0, 0);
         }

         switch(pickedSlot) {
         case 0:
            cursorColumn = MenuScreen.imageCache[9][2];
            cursorRow = MenuScreen.imageCache[9][3];
            break;
         case 1:
            cursorColumn = MenuScreen.imageCache[10][2];
            cursorRow = MenuScreen.imageCache[10][3];
            break;
         case 2:
            cursorColumn = MenuScreen.imageCache[11][2];
            cursorRow = MenuScreen.imageCache[11][3];
         }
      }

      // With flag 512 and option 5 both on, a fixed icon two past row 18's first variant is drawn.
      // In that case hudSprite is not advanced and blinkTimer does not count down this call.
      if((inputFlags & 512) != 0 && input.isOptionSet(5)) {
         sprites[68].draw(screenGraphics, spriteIndex(18, 0) + 2, MenuScreen.imageCache[1][2], MenuScreen.imageCache[1][3], 0, 0, 0);
      } else {
         if(blinkTimer > 0) {
            --blinkTimer;
         }

         // When the countdown hits zero on a locked stage, hudSprite moves to 37, -1. On an
         // unlocked stage, the pending target is cleared, or the state is reset if there is none.
         // Either way blinkTimer is parked at -1 so this fires once.
         if(isStageLocked(currentAction) && blinkTimer == 0) {
            hudSprite.setPosition(37, -1);
            blinkTimer = -1;
         }

         if(!isStageLocked(currentAction) && blinkTimer == 0) {
            if(pendingSprite != null) {
               clearTarget(pendingSprite);
            } else {
               resetState();
            }

            blinkTimer = -1;
         }

         // hudSprite is fed frameDelta and the cursor coordinates chosen above before advancing.
         // It therefore uses this call's cursor, including the row 1 position forced by flags 256
         // or 512.
         hudSprite.setSpeed(frameDelta);
         hudSprite.resumed = cursorColumn;
         hudSprite.quarterTurn = cursorRow;
         hudSprite.advance();
      }

      // Flag 256 adds a row 3 icon: 37 on a locked stage, 38 otherwise.
      if((inputFlags & 256) != 0) {
         sprites[68].draw(screenGraphics, isStageLocked(currentAction)?37:38, MenuScreen.imageCache[3][2], MenuScreen.imageCache[3][3], 0, 0, 0);
      }

   }

   private void drawEndScreen() {
      // The three flags are set together by markAllDirty. arrowsDirty and iconsDirty are cleared
      // once their part has drawn, so each part draws once per call. panelDirty is never cleared
      // here, so mode 4 keeps drawing every frame.
      if(panelDirty || iconsDirty || arrowsDirty) {
         // Mode 1 and any mode other than 3 or 4 draw nothing and leave all three flags set. Mode
         // 4 redraws only the signal icon.
         switch(screenMode) {
         case 1:
            return;
         case 3:
            // While a menu is open the arrows wait, and arrowsDirty stays set so they draw once
            // the menu closes.
            if(arrowsDirty && activeMenu == null) {
               // Each arrow is centred on half of its cell's width or height, and is pushed 5
               // pixels when its option is set. For example, a row 15 width of 40 places the up
               // arrow 20 pixels right of the cell's x.
               sprites[68].draw(screenGraphics, 26, MenuScreen.imageCache[15][2] + (MenuScreen.imageCache[15][4] >> 1), (MenuScreen.imageCache[15][5] >> 1) + (input.isOptionSet(2)?5:0), 0, 0, 0);
               // The down arrow is measured up from y 360 and the right arrow in from x 640, the
               // same extent the debug menu fills.
               sprites[68].draw(screenGraphics, 27, MenuScreen.imageCache[14][2] + (MenuScreen.imageCache[14][4] >> 1), 360 - (MenuScreen.imageCache[14][5] >> 1) + (input.isOptionSet(8)?5:0), 0, 0, 0);
               // Addition binds tighter than the shift, so the left arrow's x is half of row 12's
               // width plus any 5-pixel push.
               sprites[68].draw(screenGraphics, 28, (0 + MenuScreen.imageCache[12][4] >> 1) + (input.isOptionSet(4)?5:0), MenuScreen.imageCache[12][3] + (MenuScreen.imageCache[12][5] >> 1), 0, 0, 0);
               sprites[68].draw(screenGraphics, 29, 640 - (MenuScreen.imageCache[13][4] >> 1) + (input.isOptionSet(6)?5:0), MenuScreen.imageCache[13][3] + (MenuScreen.imageCache[13][5] >> 1), 0, 0, 0);
               arrowsDirty = false;
            }

            // Drawn independently of the open menu, so these icons can repaint while the arrows
            // still wait.
            if(iconsDirty) {
               sprites[68].draw(screenGraphics, spriteIndex(16, input.isOptionSet(5)?1:0), MenuScreen.imageCache[16][2], MenuScreen.imageCache[16][3], 0, 0, 0);
               sprites[68].draw(screenGraphics, spriteIndex(19, 0), MenuScreen.imageCache[19][2], MenuScreen.imageCache[19][3], 0, 0, 0);
               iconsDirty = false;
            }
            break;
         case 4:
            drawSignal();
            return;
         default:
            return;
         }
      }

   }

   /**
    * Call this before drawEndScreen so its next call repaints arrows, icons and panel.
    */
   public static void markAllDirty() {
      panelDirty = true;
      iconsDirty = true;
      arrowsDirty = true;
   }

   private static void drawDebugMenu() {
      int index;
      // The open menu covers the 640 by 360 area in black. It lists each label 20 pixels apart
      // from y 10, so index 3 sits at y 70. Enabled entries are red and disabled ones white, and a
      // marker flags debugSelection.
      if(debugMenuOpen) {
         screenGraphics.setColor(0);
         fillRect(screenGraphics, 0, 0, 640, 360);

         int lineY;
         for(index = 0; index < debugLabels.length; ++index) {
            lineY = index * 20 + 10;
            String label = debugLabels[index];
            String text;
            if(debugFlags[index]) {
               text = label + "->Enable";
               screenGraphics.setColor(-65536);
            } else {
               text = label + "->Disable";
               screenGraphics.setColor(-1);
            }

            drawText(text, 10, lineY, 6);
            if(index == debugSelection) {
               drawMarker(3, lineY + 2, 6);
            }
         }

         // Bit 512 of the clock flips every 512 ms, so the exit hint blinks on for about half of
         // each second.
         if((System.currentTimeMillis() & 512L) != 0L) {
            screenGraphics.setColor(-1);
            drawText("Press \'0\' to Exit", 320, 340, 3);
         }
      } else {
         // With the menu closed, a blinking red marker in the top right shows when anyOptionOn is
         // set.
         if(anyOptionOn && (System.currentTimeMillis() & 512L) != 0L) {
            screenGraphics.setColor(-65536);
            drawMarker(635, 10, 24);
         }

         // debug overlay: outline the shapes of certain entity types
         if(debugFlags[5]) {
            // Entities of type 95 are outlined as a four-sided shape from fixed-point hud values
            // converted with fixedToInt. Type 94 draws a rectangle from frameWidths, and type 11
            // draws four sides from player entries 7 to 14, all in yellow.
            for(index = 0; index < MenuScreen.velocityY; ++index) {
               MenuScreen entity;
               if((entity = MenuScreen.lastTime[index]).mapRows == 95) {
                  int x1 = entity.toScreenX(fixedToInt(entity.hud[0]), false);
                  int y1 = MenuScreen.toScreenY(fixedToInt(entity.hud[1]), false);
                  int x2 = entity.toScreenX(fixedToInt(entity.hud[2]), false);
                  int y2 = MenuScreen.toScreenY(fixedToInt(entity.hud[1]), false);
                  int x3 = entity.toScreenX(fixedToInt(entity.hud[4]), false);
                  int y3 = MenuScreen.toScreenY(fixedToInt(entity.hud[5]), false);
                  int x4 = entity.toScreenX(fixedToInt(entity.hud[6]), false);
                  int y4 = MenuScreen.toScreenY(fixedToInt(entity.hud[7]), false);
                  screenGraphics.setColor(-256);
                  drawLine(screenGraphics, x1, y1, x2, y2);
                  drawLine(screenGraphics, x2, y2, x3, y3);
                  drawLine(screenGraphics, x3, y3, x4, y4);
                  drawLine(screenGraphics, x4, y4, x1, y1);
               } else if(entity.mapRows == 94) {
                  int left = entity.toScreenX(entity.frameWidths[0], true);
                  int top = MenuScreen.toScreenY(entity.frameWidths[1], true);
                  int right = entity.toScreenX(entity.frameWidths[2], true);
                  int bottom = MenuScreen.toScreenY(entity.frameWidths[3], true);
                  screenGraphics.setColor(-256);
                  drawRect(screenGraphics, left, top, right - left, bottom - top);
               } else if(entity.mapRows == 11) {
                  int x1 = entity.toScreenX(entity.player[7], false);
                  int y1 = MenuScreen.toScreenY(entity.player[8], false);
                  int x2 = entity.toScreenX(entity.player[9], false);
                  int y2 = MenuScreen.toScreenY(entity.player[10], false);
                  int x3 = entity.toScreenX(entity.player[11], false);
                  int y3 = MenuScreen.toScreenY(entity.player[12], false);
                  int x4 = entity.toScreenX(entity.player[13], false);
                  int y4 = MenuScreen.toScreenY(entity.player[14], false);
                  screenGraphics.setColor(-256);
                  drawLine(screenGraphics, x1, y1, x2, y2);
                  drawLine(screenGraphics, x2, y2, x3, y3);
                  drawLine(screenGraphics, x3, y3, x4, y4);
                  drawLine(screenGraphics, x4, y4, x1, y1);
               }
            }
         }
      }

   }

}
