import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx extends Canvas implements Runnable {
   public static int frameCounter;
   public static int currentState;
   private static boolean optionFlag;
   private static boolean menuFlag;
   static boolean loadFlag;
   public static Sprite effectPack;
   public static Sprite hudSprite;
   private static String dataName;
   private static int lastY;
   private static int delayFrames;
   private static int delayLimit;
   private static boolean dirty;
   private static byte[] rawData;
   private static int[] paletteData;
   public static byte[] dataBuffer;
   private static int[] frameIndices;
   private static int[] shopIds;
   private static int[] menuIds;
   private static int[] levelIds;
   public static int[] menuItems;
   public static int selectedIndex;
   public static int scrollOffset;
   static Scene activeScene;
   private static byte[][] frames;
   public static boolean gameOver;
   public static boolean gameRunning;
   public static boolean endingShown;
   public static boolean actionEnabled;
   private static boolean fadeActive;
   private static int[] sizes;
   public static int buttonY;
   public static int cameraSpeed;
   static Actor core;
   static int currentStage;
   static byte[] keyMap;
   private static boolean blinkOn;
   private static byte[] cacheData;
   private static long startTime;
   private static long lastFrameTime;
   private static long pauseTime;
   private static int comboCount2;
   static int ammoMax;
   public static boolean paused;
   public static byte[][][] levelData;
   public static short[] mapIndex;
   public static int tickCount;
   public static boolean introShown;
   public static boolean tutorialShown;
   public static int anchorY;
   private static int[] keyBuffer;
   public static int cursorX;
   static int cursorY;
   public static int bonusTimer;
   public static int columnCount;
   public static int enemyCount;
   public static int comboCount;
   public static int activeLevelIndex;
   public static int bonusValue;
   public static Dialog activeDialog;
   private static int exitCode;
   private static boolean isLoading;
   private static Dialog2 dialog;
   static boolean fadeEnabled;
   static boolean jumpPressed;
   static boolean exitRequested;
   private static Sprite popupSprite;
   private static boolean hasStarted;
   public static boolean[] cheatEnabled;
   private static String[] storeLabels;
   private static int phase;
   private static int loadCount;
   private static short[] entityTable;
   private static int[] backgroundPixels;
   private static int frameTime;
   private static int lastKeyHeld;
   private static int[] bufferB;
   public static int flagBits;
   private static boolean busy;
   public static TextFont[] sprites;
   private static String statusText;
   public static int hintTimer;
   private static short[] charWidths;
   public static boolean inputTouched;
   private static Image backBuffer3;
   private static boolean blinkActive;
   public static Graphics screenGraphics = null;
   static int beatTimer;
   private static long lastTick;
   static boolean forceRedraw;
   static int screenWidth = 800;
   static int screenHeight = 480;
   private static boolean exitPending;
   static int animTick;
   private static String infoText;
   static int selectedIndex3;
   static int selectedIndex2;
   static Image backBuffer;
   static Graphics backBuffer2;
   static int cutsceneState2;
   static int cutsceneState;
   
   /**
    * Formats elapsed play time as m:ss, capped at 3599 seconds so the longest result is 59:59.
    * Here minutes first holds total seconds, then the seconds within the minute, and remainder
    * holds the minutes. For example, 125000 ms gives "2:05".
    */
   private static String formatTime() {
      int minutes;
      int remainder = (minutes = Math.min(3599, Settings.elapsedMs / 1000)) / 60;
      if ((minutes %= 60) < 10) {
         return remainder + ":0" + minutes;
      }
      StringBuffer time = new StringBuffer();
      return time.append(remainder)
         .append(":")
         .append(minutes)
         .toString();
   }
   
   private static void updateStageClear(int mode) {
      // As in the other screen handlers, mode 0 sets up, mode 1 handles input and mode 2 draws.
      if (mode == 0) {
         selectedIndex3 = 0;
         cutsceneState2 = 0;
         stopAllSounds();
         requestState(8, false);
         clearButtons();
         Screen.clearLayer(1);
         loadScript(frames[13], 1);

         for (int i = 0; i < Screen.entityCount; i++) {
            Screen sprite;
            if ((sprite = Screen.entities[i]).kind == 0) {
               if (sprite.data[4] == 65) {
                  switch (sprite.data[6]) {
                     case 0:
                     case 5: {
                        // rank the finished stage from difficulty, time, speed and volume
                        short[] data = sprite.data;
                        short index = data[6];
                        // entityTable holds three values per stage: a reference time in seconds,
                        // then the speed divisor, then the volume divisor. This runs before
                        // currentStage is incremented below, so it reads the stage just finished.
                        int multiplier = currentStage * 3;
                        // Difficulty 0 gives 5000, 1 gives 3750 and 2 gives 2500. Difficulty 3 or
                        // more gets the floor of 1250.
                        int baseScore = clamp(5000 - 1250 * Settings.difficulty, 1250, 5000);
                        // Each full 30 seconds past the stage's reference time is one step.
                        // Finishing before the reference gives zero or negative steps, which the
                        // clamps cap at the top value.
                        int elapsedSteps = (Settings.elapsedMs / 1000 - entityTable[multiplier]) / 30;
                        int score;
                        if (currentStage != 3 && currentStage != 4 && currentStage != 8 && currentStage != 9) {
                           // Each step costs 375 out of at most 1500, never going below 375. Being
                           // 75 seconds over the reference is 2 steps and earns 750.
                           int partial = baseScore + clamp(1500 - elapsedSteps * 375, 375, 1500);
                           if (currentStage != 2 && currentStage != 7) {
                              // The divisor is a quarter of the table entry, so entries below 4
                              // make it zero and the division throws. Integer division makes this
                              // part rise in steps of 125, capped at 500.
                              partial += clamp(125 + Settings.volume / (entityTable[multiplier + 2] / 4) * 125, 0, 500);
                           } else {
                              // Stages 2 and 7 always get the full 500 here.
                              partial += 500;
                           }
                           // Regular stages top out at 5000 + 1500 + 500 + 3000 = 10000.
                           score = partial + clamp(750 + Settings.speed / (entityTable[multiplier + 1] / 4) * 750, 0, 3000);
                        } else {
                           // Stages 3, 4, 8 and 9 are ranked on difficulty and time only. Each
                           // step costs 1250 out of at most 5000, so the total still tops out at
                           // 10000.
                           score = baseScore + clamp(5000 - elapsedSteps * 1250, 1250, 5000);
                        }

                        // Score over 100 is a percentage of 10000. For example, difficulty 1
                        // (3750), finishing on time (1500), full volume (500) and full speed
                        // (3000) make 8750, which is 87 percent and rank 1.
                        int percent = score / 100;
                        int rank;
                        if (percent >= 90) {
                           rank = 0;
                        } else if (percent >= 70) {
                           rank = 1;
                        } else if (percent >= 40) {
                           rank = 2;
                        } else {
                           rank = 3;
                        }

                        // Frames 0 and 5 are bases. Adding rank 0 to 3 keeps the base frame or
                        // picks one of the three frames after it.
                        data[6] = (short)(index + rank);
                        sprite.setFrame(sprite.data[6], -1);
                        break;
                     }
                     default:
                        break;
                  }
               }
            } else if (sprite.kind == 1 && sprite.data[11] == 244) {
               // Shifts these entities' data[11] by the finished stage number, again before the
               // increment.
               sprite.data[11] += currentStage;
            }
         }

         phase = 0;
         // Phase 0 waits 16 animation ticks before entities start to appear.
         loadCount = animTick + 16;
         inputTouched = true;
         setPanel(-2, -2);
         // Past the last stage the index stays at 10. Bit 16 then marks the run as complete, which
         // makes confirm go to state 21 instead of state 3.
         if (++currentStage >= 11) {
            currentStage = 10;
            flagBits |= 16;
            setPanel(-1, -2);
            // Completing a run unlocks the next slot once, and slot 2 has no next slot. Bit 32
            // records the fresh unlock so the info screen can pick the matching text.
            if (Settings.currentSlot < 2 && !hasFlag(Settings.currentSlot + 1)) {
               int nextSlot = Settings.currentSlot + 1;
               Settings.setFlag(1, Settings.getFlag(1) | 1 << nextSlot);
               flagBits |= 32;
            }
         }

         // The new stage and any unlock are stored before the clear screen takes input.
         Settings.apply(true);
         Settings.save();
      }

      if (mode == 3) {
         busy = false;
      }

      phaseUpdate: {
         if (mode == 1) {
            if (isKeyPressed(32768)) {
               playSound(22);
               if (gameOver) {
                  exitCode = 8;
               }

               if ((flagBits & 16) != 0) {
                  setGameState(21);
               } else {
                  delayLimit = 10;
                  delayFrames = 1;
                  setGameState(3);
               }
            } else if (isKeyPressed(65536) && lastY != -1) {
               playSound(20);
               if (gameOver) {
                  exitCode = 8;
               }

               delayFrames = 2;
               delayLimit = 5;
               isLoading = true;
               setGameState(3);
            } else {
               Screen.updateEntities(1);
            }

            switch (phase) {
               case 0:
                  if (loadCount <= animTick) {
                     loadCount = animTick + 4;
                     phase = 1;
                     break;
                  }
                  break phaseUpdate;
               case 1:
                  // reveal one pending entity per update until none is left
                  for (int f = 0; f < Screen.entityCount; f++) {
                     Screen item;
                     if ((item = Screen.entities[f]).kind == 1 && item.data[12] == 6) {
                        item.data[12] = 0;
                        break;
                     }

                     // Reached only when the last entity was checked without a match, so phase 2
                     // starts once nothing is pending. If the last entity is the pending one, the
                     // loop breaks before this check. With no entities the loop never runs and
                     // phase stays 1.
                     if (f == Screen.entityCount - 1) {
                        loadCount = animTick + 4;
                        phase = 2;
                     }
                  }
                  break;
               default:
                  // Phase 2 leaves inputTouched alone, so the panel is no longer rebuilt every
                  // update.
                  break phaseUpdate;
            }

            inputTouched = true;
         }
      }

      if (mode == 2) {
         // The panel is rebuilt only after a change or a forced redraw. Every frame just copies
         // backBuffer to the screen.
         if (inputTouched || forceRedraw) {
            screenGraphics = backBuffer2;
            Screen.setVisible(false);
            startFade();
            // backgroundPixels is drawn only after startFade has finished its capture (frameTime
            // 2). Its 200 by 192 size matches that capture.
            if (frameTime == 2) {
               screenGraphics.drawRGB(backgroundPixels, 0, 200, 132, 13, 200, 192, false);
            }

            screenGraphics.setColor(16777215);
            drawRectMirrored(screenGraphics, 12, 148, 193, 201, true);
            createSolidImage(1073741824);
            drawTiledRegion(screenGraphics, 13, 148, 192, 200);
            createSolidImage(-16777216);
            screenGraphics = null;
            setGraphics(null);
            int width = screenWidth;
            int height = screenHeight;
            setClipMirrored(screenGraphics, 0, 0, width, height, true);
            inputTouched = false;
         }

         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         Screen.setVisible(true);
      }
   }
   
   static void resetLayout() {
      frameTime = 1;
      cutsceneState = 1;
   }

   // captures the screen at half resolution into backgroundPixels
   private static void startFade() {
      // Runs once per resetLayout, because setting frameTime to 2 at the end makes later calls
      // return here.
      if (frameTime != 1) {
         return;
      }

      int[] pixels;
      // The scratch buffer is filled in chunks of whole 400-int rows. It must hold at least two
      // rows, otherwise rows becomes 0 and y never advances.
      int chunkRows = (pixels = TextFont.loadBitmap(null)).length / 400;
      int outIndex = 0;
      int rows;

      for (int y = 0; y < 384; y += rows) {
         if ((rows = 384 - y) > chunkRows) {
            rows = chunkRows;
         }

         // Each chunk keeps an even row count so every pair of rows lands in the same chunk.
         if ((rows & 1) == 1) {
            rows--;
         }

         drawBitmap(pixels, 400, 40, y + 208, 400, rows);
         int end = rows * 400;
         int col = 0;
         int rowStart = 0;

         // Takes every second pixel of every second row: col steps by 2 across 400, and rowStart
         // steps by 800, which is two rows. Each 400 by 2 pair gives 200 values, so 384 rows give
         // 192 rows of 200, 38400 values in all.
         while (rowStart < end) {
            if (col == 400) {
               col = 0;
               rowStart += 800;
               if (rowStart >= end) {
                  break;
               }
            }

            backgroundPixels[outIndex++] = pixels[rowStart + col];
            col += 2;
         }
      }

      frameTime = 2;
   }
   
   /**
    * Draws one of four value labels (difficulty, time, speed, volume) only in state 16 and returns
    * true. Any other sprite or state returns false and draws nothing.
    */
   static boolean useItem(Screen sprite) {
      if (currentState == 16) {
         short value = sprite.data[6];
         String str;
         switch (sprite.data[11]) {
            // data[6] is shifted only for the blank label and restored right after. data[8] is set
            // to 7 only for the value text. Both steps leave the sprite's own fields as they were.
            case 268:
               sprite.data[6] -= 20;
               str = Integer.toString(Settings.difficulty);
               break;
            case 270:
               sprite.data[6] -= 40;
               str = formatTime();
               break;
            case 357:
               sprite.data[6] -= 20;
               str = Integer.toString(Settings.speed);
               break;
            case 358:
               sprite.data[6] -= 20;
               str = Integer.toString(Settings.volume);
               break;
            default:
               return false;
         }

         sprite.drawLabel(screenGraphics, sprite.data[5], null);
         sprite.data[6] = value;
         if (str != null) {
            short oldSubType = sprite.data[8];
            sprite.data[8] = 7;
            sprite.drawLabel(screenGraphics, sprite.data[5], str);
            sprite.data[8] = oldSubType;
         }

         return true;
      } else {
         return false;
      }
   }
   
   private static void updateSlotMenu(int mode) {
      if (mode == 0) {
         setMenuItems(8, levelIds, 3);
         setPanel(-2, -1);
         assignSlots(10, 48);
         selectedIndex = Settings.currentSlot;
         // Slots 1 and 2 stay locked until hasFlag reports them unlocked.
         if (!hasFlag(1)) {
            markItem(50, false);
         }

         if (!hasFlag(2)) {
            markItem(51, false);
         }

         hintTimer = 1;
         inputTouched = true;
      }

      if (mode == 1) {
         handleScroll();
         Screen.updateEntities(1);
         if (isKeyPressed(49184)) {
            playSound(22);
            Settings.currentSlot = selectedIndex;
            // Resumes the chosen slot at the stage stored in flag 8 + slot.
            currentStage = Settings.getFlag(8 + Settings.currentSlot);
            setGameState(6);
         } else if (isKeyPressed(65536)) {
            playSound(20);
            // Back returns to the state held in frameCounter.
            setGameState(frameCounter);
         }
      }

      if (mode == 2) {
         if (inputTouched || forceRedraw) {
            screenGraphics = backBuffer2;
            Screen.setVisible(false);
            screenGraphics = null;
            setGraphics(null);
            int width = screenWidth;
            int height = screenHeight;
            setClipMirrored(screenGraphics, 0, 0, width, height, true);
            inputTouched = false;
         }

         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         Screen.setVisible(true);
         Screen overlay;
         if ((overlay = Screen.overlay) != null && overlay.kind == 1) {
            overlay.drawLabel(screenGraphics, 0, null);
         }
      }
   }
   
   /**
    * Slot 0 is always unlocked. Slot n needs bit n of flag 1, which is set when the previous
    * slot's run is completed.
    */
   private static boolean hasFlag(int index) {
      if (index == 0 || (Settings.getFlag(1) >> index & 1) == 1) {
         return true;
      } else {
         return false;
      }
   }

   private static void updateShopMenu(int mode) {
      if (mode == 0) {
         setMenuItems(4, frameIndices, 6);
         setPanel(-2, -1);
         assignSlots(4, 274);
         inputTouched = true;
         flagBits |= 8;
         // Clears the top bit of the last dataBuffer byte, both on entering and on leaving this
         // menu.
         dataBuffer[dataBuffer.length - 1] = (byte)(dataBuffer[dataBuffer.length - 1] & 127);
         // With cheatEnabled[12] every stage stays selectable and selectedIndex is left as it was.
         if (cheatEnabled[12]) {
            return;
         }

         // lock the stages past the last one reached in this slot
         for (int i = Settings.getFlag(5 + Settings.currentSlot) + 1; i < 11; i++) {
            markItem(frameIndices[i], false);
         }

         selectedIndex = -1;
      }

      if (mode == 1) {
         if (isKeyPressed(49184)) {
            playSound(22);
            if (gameOver) {
               exitCode = 5;
            }

            // The low 28 bits of a menu item hold its id, so the top four bits are masked off
            // before comparing. An id not found in frameIndices leaves currentStage unchanged.
            int selectedItemId = menuItems[selectedIndex] & 0xFFFFFFF;
            blinkOn = false;

            for (int i = 0; i < frameIndices.length; i++) {
               if (selectedItemId == frameIndices[i]) {
                  currentStage = i;
                  break;
               }
            }

            delayLimit = 10;
            delayFrames = 1;
            setGameState(3);
         } else if (isKeyPressed(65536)) {
            playSound(20);
            setGameState(22);
         } else {
            handleScroll();
         }

         Screen.updateEntities(1);
      }

      if (mode == 2) {
         if (inputTouched || forceRedraw) {
            screenGraphics = backBuffer2;
            Screen.setVisible(false);
            screenGraphics = null;
            setGraphics(null);
            inputTouched = false;
         }

         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         Screen.setVisible(true);
         Screen overlay;
         if ((overlay = Screen.overlay) != null && overlay.kind == 1 && selectedIndex > -1) {
            overlay.drawLabel(screenGraphics, 0, null);
         }

         if (scrollOffset == 6) {
            if (dialog.hasItem(2)) {
               sprites[27].drawSprite(screenGraphics, 15, 0, getEntityX(4),
                  getEntityY(4) - 2, 0, 0, 0);
               playSound(21);
            } else {
               sprites[27].drawSprite(screenGraphics, 15, 0, getEntityX(4),
                  getEntityY(4), 0, 0, 0);
            }
         }

         if (scrollOffset == 0) {
            if (dialog.hasItem(8)) {
               sprites[27].drawSprite(screenGraphics, 16, 0, getEntityX(5),
                  getEntityY(5) + 2, 0, 0, 0);
               playSound(21);
            } else {
               sprites[27].drawSprite(screenGraphics, 16, 0, getEntityX(5),
                  getEntityY(5), 0, 0, 0);
            }
         }
      }

      if (mode == 3) {
         Screen.clearLayer(1);
         dataBuffer[dataBuffer.length - 1] = (byte)(dataBuffer[dataBuffer.length - 1] & 127);
      }
   }

   private static void updateOptionsMenu(int mode) {
      if (mode == 0) {
         setMenuItems(5, shopIds, 2);
         setPanel(-2, -1);
         Screen.clearLayer(1);
         loadScript(frames[7], 1);
         selectedIndex = 0;
         // Clears bit 8, which the stage menu sets on entry.
         flagBits &= -9;
         inputTouched = true;
         selectedIndex = -1;
      }

      if (mode == 1) {
         if (isKeyPressed(49184)) {
            playSound(22);
            if (gameOver) {
               exitCode = 5;
            }

            switch (menuItems[selectedIndex] & 0xFFFFFFF) {
               case 65:
                  if (isFeatureOff()) {
                     startNewGame();
                  } else {
                     startStage(44);
                  }
                  break;
               case 274:
                  setGameState(19);
                  break;
               default:
                  break;
            }
         } else if (isKeyPressed(65536)) {
            playSound(20);
            setGameState(5);
         } else {
            handleScroll();
         }

         Screen.updateEntities(1);
      }

      if (mode == 2) {
         if (inputTouched || forceRedraw) {
            screenGraphics = backBuffer2;
            Screen.setVisible(false);
            screenGraphics = null;
            setGraphics(null);
            inputTouched = false;
         }

         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         Screen.setVisible(true);
         Screen overlay;
         if ((overlay = Screen.overlay) != null && overlay.kind == 1 && selectedIndex > -1) {
            overlay.drawLabel(screenGraphics, 0, null);
         }
      }

      if (mode == 3) {
         Screen.clearLayer(1);
      }
   }
   
   private static void updateInfoScreen(int mode) {
      if (mode == 0) {
         setPanel(-1, -1);
         if ((flagBits & 32) != 0) {
            // Right after a slot unlock (bit 32) the text is 111 for slot 0 and 110 otherwise.
            // Without an unlock, each slot has its own text at 336 + slot.
            statusText = getString2(Settings.currentSlot == 0 ? 111 : 110);
         } else {
            statusText = getString2(336 + Settings.currentSlot);
         }

         // Wrapped to 20 pixels less than the screen width, then drawn centred at half the width
         // and height.
         charWidths = sprites[1].wrap(statusText, screenWidth - 20, false);
         hintTimer = 0;
         clearSlots(0, true);
      }

      if (mode == 1 && isKeyPressed(16416)) {
         playSound(22);
         if (gameOver) {
            exitCode = 5;
         }

         setGameState(12);
      }

      if (mode == 2) {
         screenGraphics.setColor(0);
         int width = screenWidth;
         int height = screenHeight;
         fillRectMirrored(screenGraphics, 0, 0, width, height, true);
         sprites[1].setAlign(0);
         sprites[1].drawText(screenGraphics, statusText, charWidths,
            screenWidth >> 1, screenHeight >> 1, 0, 999, 17, -1, false);
         sprites[1].flush();
         setEffectOff(1, 0);
      }
   }
   
   private static void updateGameMenu(int mode) {
      if (mode == 0) {
         setMenuItems(7, menuIds, 2);
         switch (lastKeyHeld) {
            case 30:
               selectedIndex = 0;
               break;
            default:
               selectedIndex = 1;
         }

         setPanel(-1, -1);
         assignSlots(5, lastKeyHeld);
         inputTouched = true;
         hintTimer = 0;
         selectedIndex = -1;
      }

      if (mode == 3) {
         Screen.clearLayer(1);
      }

      if (mode == 1) {
         if (forceRedraw) {
            menuItems[selectedIndex] = -1;
         }

         if (hintTimer == 0) {
            handleScroll();
            Screen.updateEntities(1);
            // Here the choice is taken on key release rather than on key press.
            if (wasKeyReleased(49184)) {
               switch (menuItems[selectedIndex] & 0xFFFFFFF) {
                  case 6:
                     playSound(22);
                     if (gameOver) {
                        try {
                           Thread.sleep(500L);
                        } catch (Exception ignored) {
                        }
                     }

                     if (gameOver) {
                        exitCode = 5;
                     }

                     switch (lastKeyHeld) {
                        case 41: {
                           Settings.apply(true);
                           Settings.save();
                           int count = -1;

                           // keep updating while sound is still playing, within bounds
                           do {
                              ++count;
                              Sprite.advance();
                           } while (count <= 50 && (count <= 15 || isSoundOn() || isSoundOn()));

                           beatTimer = -1;
                           break;
                        }
                        case 43:
                        case 106:
                           try {
                              Thread.sleep(400L);
                           } catch (Exception ignored) {
                           }

                           // Items 43 and 106 put the level state back to its start values before
                           // startLevel. core.lockInput must run before core is cleared, and the
                           // key map script is reloaded only after Screen.reset.
                           busy = false;
                           stopAllSounds();
                           tickCount = 0;
                           Screen.fullRedraw = false;
                           Screen.cameraY = 59;
                           Screen.cameraX = 0;
                           Screen.paletteLocked = false;
                           Actor.dirtyFlag = false;
                           Screen.bannerImage = null;
                           Screen.fadeLevel = 15;
                           ammoMax = 0;
                           comboCount2 = 0;
                           clearKeys();
                           if (core != null) {
                              core.lockInput();
                           }

                           Actor.enabled = false;
                           Actor.locked = false;
                           Screen.overlayImage = null;
                           core = null;
                           Actor.state = 0;
                           Screen.reset();
                           if (keyMap != null) {
                              flushKeys();
                              loadScript(keyMap, 0);
                           }

                           startLevel(false);
                           setGameState(10);
                           jumpPressed = false;
                           exitRequested = false;
                           return;
                        case 44:
                           startNewGame();
                           return;
                        case 97:
                           gameRunning = false;
                           // Settings are reset, saved and reloaded. Setting hintTimer to 1 then
                           // makes the next confirm leave to frameCounter.
                           Settings.reset();
                           Settings.save();
                           Settings.load();
                           hintTimer = 1;
                           setPanel(-1, -2);
                           dialog.reset();
                           dialog.start(true, false);
                           dialog.show();
                           assignSlots(6, 98);
                           inputTouched = true;
                           return;
                        case 107:
                           Settings.save();
                           delayFrames = 2;
                           delayLimit = 5;
                           isLoading = true;
                           TextFont.reset();
                           TextFont.setEffect(0);
                           busy = false;
                           setGameState(3);
                           jumpPressed = false;
                           exitRequested = false;
                           return;
                        case 393:
                           busy = false;
                           setGameState(10);
                           Settings.clearSlot();
                           jumpPressed = false;
                           exitRequested = false;
                           return;
                        default:
                           break;
                     }
                     return;
                  case 7:
                     playSound(20);
                     if (gameOver) {
                        exitCode = 5;
                     }

                     setGameState(frameCounter);
                     break;
                  default:
                     break;
               }

               inputTouched = true;
            }
         } else if (hintTimer == 1 && isKeyPressed(49184)) {
            if (frameCounter == 6) {
               clearKeys();
               playSound(22);
            }

            setGameState(frameCounter);
         }
      }

      if (mode == 2) {
         if ((inputTouched || forceRedraw) && forceRedraw) {
            selectedIndex = -1;
         }

         screenGraphics = backBuffer2;
         Screen.setVisible(false);
         screenGraphics = null;
         setGraphics(null);
         int width = screenWidth;
         int height = screenHeight;
         setClipMirrored(screenGraphics, 0, 0, width, height, true);
         inputTouched = false;
         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         Screen.setVisible(true);
         Screen overlay;
         if (hintTimer == 0
            && (overlay = Screen.overlay) != null
            && overlay.kind == 1
            && selectedIndex > -1) {
            overlay.drawLabel(screenGraphics, 0, null);
         }
      }

      if (mode == 5) {
         Screen.updateEntities(1);
      }
   }
   
   private static void startStage(int stageIndex) {
      // The id stays in lastKeyHeld for updateGameMenu, which switches on it when item 6 is
      // confirmed. There, 44 starts a new game.
      lastKeyHeld = stageIndex;
      setGameState(23);
   }

   private static void startNewGame() {
      Settings.setFlag(5 + Settings.currentSlot, 0);
      currentStage = 0;
      Settings.save();
      delayLimit = 10;
      delayFrames = 1;
      setGameState(3);
   }
   
   private static boolean isBitSet(int bitIndex) {
      // Splits the bit index into a word and a bit within it: 37 is word 1, bit 5. A negative
      // index gives a negative word index and throws.
      int index = bitIndex >> 5;
      int bit = bitIndex % 32;
      if ((bufferB[index] & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }
   
   private static void updateHelpScreen(int mode) {
      if (mode == 0) {
         setMenuItems(3, menuIds, 2);
         setPanel(-1, -1);
         Screen.clearLayer(1);
         loadScript(frames[1], 1);
         hintTimer = 1;
         inputTouched = true;
      }

      if (mode == 1) {
         handleScroll();
         Screen.updateEntities(1);
         if (isKeyPressed(49184)) {
            // Choosing the first item turns both sound settings on. gameOver and actionEnabled are
            // forced true, so musicOn and sfxOn are both saved as 1.
            if (selectedIndex == 0) {
               exitCode = 5;
               gameOver = true;
               actionEnabled = true;
               Settings.musicOn = gameOver ? 1 : 0;
               Settings.sfxOn = actionEnabled ? 1 : 0;
               Settings.save();
               playSound(22);

               try {
                  Thread.sleep(400L);
               } catch (Exception ignored) {
               }
            }

            setGameState(4);
         }
      }

      if (mode == 2) {
         if (inputTouched || forceRedraw) {
            screenGraphics = backBuffer2;
            Screen.setVisible(false);
            screenGraphics = null;
            setGraphics(null);
            int width = screenWidth;
            int height = screenHeight;
            setClipMirrored(screenGraphics, 0, 0, width, height, true);
            inputTouched = false;
         }

         screenGraphics.drawImage(backBuffer, 0, 0, 0);
         Screen.setVisible(true);
         Screen overlay;
         if ((overlay = Screen.overlay) != null && overlay.kind == 1) {
            overlay.drawLabel(screenGraphics, 0, null);
         }
      }

      if (mode == 5) {
         selectedIndex = 0;
      }
   }
   
   private static void updateControlScreen(int mode) {
      if (mode == 0) {
         setPanel(-1, -1);
         clearSlots(0, true);
         Store.open(getString2(38), 0);
      }

      if (mode == 1) {
         // Each key group maps to one code from 21 to 26, and 0 means no key this update.
         // Store.isAvailable decides whether to leave for state 5.
         int key = 0;
         if (isKeyPressed(1028)) {
            key = 21;
         } else if (isKeyPressed(2304)) {
            key = 32;
         } else if (isKeyPressed(4112)) {
            key = 23;
         } else if (isKeyPressed(8256)) {
            key = 24;
         } else if (isKeyPressed(49184)) {
            key = 25;
         } else if (isKeyPressed(65536)) {
            key = 26;
         }

         if (Store.isAvailable(key)) {
            isLoading = true;
            setGameState(5);
         }
      }

      if (mode == 2) {
         Store.draw(screenGraphics);
      }

      // Mode 4 closes the store and mode 5 reopens it.
      if (mode == 4) {
         Store.setOpen(false);
      }

      if (mode == 5) {
         Store.setOpen(true);
      }
   }
}
