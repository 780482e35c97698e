/*
 * Runs a phone game's menus and result screens as a state machine on a MIDP Canvas, keeping nearly
 * all of its state in static fields. Each screen handler takes an event code: 0 builds the screen,
 * 1 reads keys and updates it, 2 paints, and 3 tears it down. Some handlers also use 4 and 5, for
 * example to hide or show a panel. Handlers change screens through setState with a state number,
 * and that call often follows setup of menuState, menuDepth, phase or labelIndex, which the next
 * screen reads. Progress, difficulty unlocks and settings go through InputManager's saved values,
 * and the constructor fills the key lookup tables.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The single instance is kept in the static field instance. Every other field is static, so all
 * handlers share one copy of the screen, menu and score state.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Screen that runOptionsScreen and runMenuScreen return to when the player backs out or
     * cancels. It starts at -1.
     */
    public static int mode;
    /**
     * drawStatusLabel draws its counters only while this equals 16. It starts at 0.
     */
    public static int gameState;
    public static int nextState;
    private static boolean initialized;
    private static boolean loaded;
    private static int menuIndex;
    private static int elapsedTime;
    static boolean stateLock;
    public static Sprite mainSprite;
    private static String pendingText;
    private static int menuMode;
    private static int menuState;
    private static int menuDepth;
    private static byte[] levelData;
    private static int[] frameOffsets;
    public static byte[] packedData;
    private static int[] pauseMenuItems;
    private static int[] inventoryMenuItems;
    private static int[] optionMenuItems;
    private static int[] titleMenuItems;
    /**
     * Entries for the menu rows. Handlers mask each with 268435455 (0x0FFFFFFF) to get the item id
     * they switch on, so the top four bits never change which item is chosen.
     */
    public static int[] frameIndices;
    /**
     * Index of the selected row in frameIndices. -1 means nothing is selected, and the focused
     * item is then not highlighted on screens that test cursor > -1.
     */
    public static int cursor;
    public static int scrollOffset;
    static ResourcePack resourcePack;
    private static byte[][] animationData;
    public static boolean musicOn;
    public static boolean cheatEnabled2;
    public static boolean showMenu;
    public static int auxCounter;
    public static int auxValue;
    static Screen player;
    /**
     * Index of the current stage, from 0 to 10. It selects the three enemyParams entries used for
     * scoring and is advanced when a stage's results are scored.
     */
    static int phase;
    static byte[] saveBytes;
    public static final byte[][] byteTables;
    private static boolean confirmed;
    private static Sprite overlaySprite;
    private static byte[] bufferBytes;
    private static long startTime;
    private static int deathTimer;
    static int score;
    private static short[][] shortTables;
    private static short[][] layoutTables;
    static final byte[] constBytes;
    public static int health;
    public static int stepCount;
    public static boolean refreshFlag;
    public static int depth;
    static int originX;
    static int originY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int marginX;
    public static int marginY;
    public static MenuScreen activeItem;
    private static byte[] flagBytes;
    private static boolean autoPlay;
    private static MenuPanel activeMenu;
    static boolean uiVisible;
    static boolean isPaused;
    private static boolean pendingReset;
    private static boolean ready;
    static boolean bombReady;
    private static boolean cleared;
    public static boolean[] debugFlags;
    /**
     * Step of the result reveal in updateGameScreen: 0 waits for revealTime, 1 uncovers items one
     * per update, and 2 is done.
     */
    private static int revealStep;
    private static int revealTime;
    /**
     * Three shorts per phase, starting at phase * 3: a target time in seconds, then values whose
     * quarters divide the kill count and the hit count when scoring.
     */
    private static short[] enemyParams;
    private static int labelIndex;
    /**
     * Bit flags shared by screens. 8 is set by the pause menu and cleared by the settings screen,
     * 16 marks that the last phase is finished, and 32 makes runInfoScreen show the unlock text.
     */
    public static int stateFlags;
    private static boolean interrupted;
    public static TextRenderer[] sprites;
    private static String currentText;
    public static int menuPhase;
    private static short[] layoutData;
    public static boolean repaintNeeded;
    private static Image backgroundImage;
    public static Graphics screenGraphics = null;
    private static Graphics paintGraphics = null;
    static int loopState;
    static boolean forceRedraw;
    /**
     * Default drawing size. Layout code uses it for clip rectangles and for centring text.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    static Display display;
    private static boolean active;
    private static MIDlet midlet;
    private long frameStart;
    private static long lastFrameStamp;
    static int frameTick;
    static MainCanvas instance;
    /**
     * Built in the constructor: key characters and negative key codes mapped to internal codes.
     */
    private static Hashtable keyToCodeMap;
    private static Hashtable codeToKeyMap;
    static int repeatCount;

    /**
     * Event 0 scores the finished phase and advances it, 1 handles keys and the reveal, 2 paints,
     * and 3 clears interrupted.
     */
    private static void updateGameScreen(int event) {
        int i;
        int index;
        int lateness;
        // Scores the phase that just ended. The layout reloaded into layer 1 puts every item's
        // attributes back to their base values before the loop changes them.
        if (event == 0) {
            switchLayer(8, false);
            clearUnits();
            MenuScreen.clearLayer(1);
            loadLayout(animationData[13], 1);
            for (i = 0; i < MenuScreen.count; i++) {
                MenuScreen item;
                // A kind-0 item with attrs[4] of 65 and attrs[6] of 0 or 5 is a rank badge.
                // attrs[6] holds its base frame, and the earned rank 0 to 3 is added to it.
                if ((item = MenuScreen.items[i]).kind == 0) {
                    if (item.attrs[4] == 65) {
                        switch (item.attrs[6]) {
                            case 0:
                            case 5:
                                short[] attrs = item.attrs;
                                short baseFrame = attrs[6];
                                index = phase * 3;
                                // Survival bonus: 5000 with no deaths, then 1250 less per death,
                                // with a floor of 1250. Two deaths give 2500 and four give 1250.
                                int total = clamp(5000 - 1250 * InputManager.deaths, 1250, 5000);
                                // Seconds beyond the phase's target time, counted in whole
                                // 30-second steps. With a target of 120 and 190 s elapsed, (190 -
                                // 120) / 30 = 2. Finishing early gives zero or a negative value,
                                // which the clamps below turn into the full bonus.
                                lateness = (InputManager.elapsedMs / 1000 - enemyParams[index]) / 30;
                                int points;
                                if (phase == 3 || phase == 4 || phase == 8 || phase == 9) {
                                    // Phases 3, 4, 8 and 9 score only survival and time, each
                                    // worth up to 5000. With lateness 2 the time part is 5000 -
                                    // 2500 = 2500.
                                    points = total + clamp(5000 - lateness * 1250, 1250, 5000);
                                } else {
                                    // Other phases give at most 1500 for time, losing 375 per
                                    // 30-second step; lateness 2 leaves 750.
                                    total += clamp(1500 - lateness * 375, 375, 1500);
                                    if (phase == 2 || phase == 7) {
                                        // Phases 2 and 7 get a flat 500 in place of the hit bonus.
                                        total += 500;
                                    } else {
                                        // Hit bonus in steps of 125, capped at 500. With
                                        // enemyParams[index + 2] of 40 the divisor is 10, so 25
                                        // hits give 125 + 2 * 125 = 375.
                                        total += clamp(125 + InputManager.hits / (enemyParams[index + 2] / 4) * 125, 0, 500);
                                    }

                                    // Kill bonus in steps of 750, capped at 3000. Both branches
                                    // can reach 10000 at most: 5000 + 1500 + 500 + 3000 in this
                                    // one.
                                    points = total + clamp(750 + InputManager.kills / (enemyParams[index + 1] / 4) * 750, 0, 3000);
                                }

                                // Points out of 10000: rank 0 from 90 percent on, down to rank 3 below 40 percent.
                                int percent;
                                int rank;
                                // For example, 7600 points give percent 76 and rank 1.
                                if ((percent = points / 100) >= 90) {
                                    rank = 0;
                                } else if (percent >= 70) {
                                    rank = 1;
                                } else if (percent >= 40) {
                                    rank = 2;
                                } else {
                                    rank = 3;
                                }

                                // The badge shows its base frame plus the rank. Rank 0, the best,
                                // keeps the base frame.
                                attrs[6] = (short)(baseFrame + rank);
                                item.setFrame(item.attrs[6], -1);
                        }
                    }
                } else if (item.kind == 1 && item.attrs[11] == 244) {
                    // A kind-1 item with id 244 is shifted by the phase just finished, so phase 3
                    // shows id 247.
                    item.attrs[11] = (short)(item.attrs[11] + phase);
                }
            }

            revealStep = 0;
            // The reveal starts 16 frame ticks after the results are built.
            revealTime = frameTick + 16;
            repaintNeeded = true;
            setSoftKeys(-2, -2);
            // Phase 10 is the last. After it the value stays at 10 and flag 16 is set, so confirm
            // leads to state 21 rather than the next stage.
            if (++phase >= 11) {
                phase = 10;
                stateFlags |= 16;
                setSoftKeys(-1, -2);
                // Finishing difficulty d unlocks d + 1 by setting bit d + 1 of saved value 1, the
                // bit isDifficultyUnlocked tests. Only difficulties 0 and 1 have a next one. Flag 32 makes
                // runInfoScreen show the unlock text.
                if (InputManager.difficulty < 2 && !isDifficultyUnlocked(InputManager.difficulty + 1)) {
                    i = InputManager.difficulty + 1;
                    InputManager.setValue(1, InputManager.getValue(1) | 1 << i);
                    stateFlags |= 32;
                }
            }

            // Progress is stored and saved once per phase, after any unlock bit is written, so the
            // unlock is kept in the same save.
            InputManager.store(true);
            InputManager.save();
        }

        if (event == 3) {
            interrupted = false;
        }

        // The labelled block lets a reveal step leave with break updateBlock and skip the repaint
        // at its end.
        updateBlock: {
            if (event == 1) {
                // Confirm. After the final phase it goes to state 21. Otherwise it goes to state 3
                // with menuState 1 and menuDepth 10, the same values returnToGame uses.
                if (isKeyPressed(32768)) {
                    playSound(22);
                    if ((stateFlags & 16) != 0) {
                        setState(21);
                    } else {
                        menuDepth = 10;
                        menuState = 1;
                        setState(3);
                    }
                } else if (isKeyPressed(65536) && menuMode != -1) {
                    playSound(20);
                    menuState = 2;
                    menuDepth = 5;
                    autoPlay = true;
                    setState(3);
                } else {
                    MenuScreen.update(1);
                }

                switch (revealStep) {
                    case 0:
                        // Step 0 waits for revealTime. Until then the update ends without asking
                        // for a repaint.
                        if (revealTime <= frameTick) {
                            revealTime = frameTick + 4;
                            revealStep = 1;
                            break;
                        }
                        break updateBlock;
                    case 1:
                        // Step 1 does not wait for revealTime. Each update finds the first kind-1
                        // item whose attrs[12] is 6, sets that value to 0 and stops. Once a scan
                        // reaches the last item without a match, the step becomes 2. With no items
                        // at all, the loop never runs and the step stays 1.
                        i = 0;

                        MenuScreen item;
                        while (true) {
                            if (i >= MenuScreen.count) {
                                break;
                            }

                            if ((item = MenuScreen.items[i]).kind == 1 && item.attrs[12] == 6) {
                                item.attrs[12] = 0;
                                break;
                            }

                            if (i == MenuScreen.count - 1) {
                                revealTime = frameTick + 4;
                                revealStep = 2;
                            }

                            ++i;
                        }
                        break;
                    default:
                        break updateBlock;
                }

                repaintNeeded = true;
            }
        }

        if (event == 2) {
            // The full drawAll(false) pass runs only when a repaint or a forced redraw is due.
            // drawAll(true) runs on every paint.
            if (repaintNeeded || forceRedraw) {
                MenuScreen.drawAll(false);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            }

            MenuScreen.drawAll(true);
        }

    }


    /**
     * Draws four result counters: deaths, elapsed time, kills and hits, chosen by the item's id in
     * attrs[11]. It first draws the item with attrs[6] lowered by 20, or by 40 for the time, then
     * restores it. It then draws the value text with attrs[8] set to 7 for that one call. Returns
     * true only when it drew one of these items, and false on other screens or for other ids.
     */
    static boolean drawStatusLabel(MenuScreen item) {
        if (gameState == 16) {
            short savedY = item.attrs[6];
            String text;
            switch (item.attrs[11]) {
                case 268:
                    item.attrs[6] = (short)(item.attrs[6] - 20);
                    text = Integer.toString(InputManager.deaths);
                    break;
                case 270:
                    item.attrs[6] = (short)(item.attrs[6] - 40);
                    text = formatElapsedTime();
                    break;
                case 357:
                    item.attrs[6] = (short)(item.attrs[6] - 20);
                    text = Integer.toString(InputManager.kills);
                    break;
                case 358:
                    item.attrs[6] = (short)(item.attrs[6] - 20);
                    text = Integer.toString(InputManager.hits);
                    break;
                default:
                    return false;
            }

            item.draw(screenGraphics, item.attrs[5], null);
            item.attrs[6] = savedY;
            if (text != null) {
                short savedStyle = item.attrs[8];
                item.attrs[8] = 7;
                item.draw(screenGraphics, item.attrs[5], text);
                item.attrs[8] = savedStyle;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Difficulty picker. The cursor starts on the current difficulty, and items 50 and 51 are
     * disabled while difficulties 1 and 2 are locked.
     */
    private static void runOptionsScreen(int event) {
        if (event == 0) {
            buildMenu(8, titleMenuItems, 3);
            setSoftKeys(-2, -1);
            setHeader(10, 48);
            cursor = InputManager.difficulty;
            if (!isDifficultyUnlocked(1)) {
                setItemEnabled(50, false);
            }

            if (!isDifficultyUnlocked(2)) {
                setItemEnabled(51, false);
            }

            menuPhase = 1;
            repaintNeeded = true;
        }

        if (event == 1) {
            scrollSelection();
            MenuScreen.update(1);
            // 49184 is 32768 | 16384 | 32, so any of those key bits confirms.
            if (isKeyPressed(49184)) {
                playSound(22);
                InputManager.difficulty = cursor;
                // Each difficulty keeps its own starting phase in saved value 8 + difficulty,
                // loaded before the game moves to state 6.
                phase = InputManager.getValue(8 + InputManager.difficulty);
                setState(6);
            } else if (isKeyPressed(65536)) {
                playSound(20);
                setState(mode);
            }
        }

        if (event == 2) {
            if (repaintNeeded || forceRedraw) {
                MenuScreen.drawAll(false);
                screenGraphics = null;
                // After the full pass, screenGraphics points back at paintGraphics for the clip
                // and for the foreground pass.
                screenGraphics = paintGraphics;
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                repaintNeeded = false;
            }

            MenuScreen.drawAll(true);
            MenuScreen focused;
            if ((focused = MenuScreen.focused) != null && focused.kind == 1) {
                focused.draw(screenGraphics, 0, null);
            }
        }

    }


    // Difficulty 0 is always unlocked; the others need their bit in saved value 1.
    private static boolean isDifficultyUnlocked(int difficulty) {
        // With saved value 1 equal to 3 (binary 011), difficulty 1 is unlocked and difficulty 2 is
        // not.
        if (difficulty == 0 || (InputManager.getValue(1) >> difficulty & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Stage picker. Choosing an item sets phase to that item's position in pauseMenuItems and
     * starts play through state 3. The back key leads to state 22.
     */
    private static void runPauseMenu(int event) {
        int i;
        if (event == 0) {
            buildMenu(4, pauseMenuItems, 6);
            setSoftKeys(-2, -1);
            setHeader(4, 274);
            repaintNeeded = true;
            stateFlags |= 8;
            // Clears the top bit of the last packedData byte on entry, and again in event 3.
            packedData[packedData.length - 1] &= 127;
            // With debugFlags[12] set, no stage is disabled and the cursor keeps its value.
            if (debugFlags[12]) {
                return;
            }

            // Saved value 5 + difficulty holds the furthest stage reached. If it is 3, the items
            // at positions 4 to 10 are disabled. The loop reads pauseMenuItems up to index 10.
            for (i = InputManager.getValue(5 + InputManager.difficulty) + 1; i < 11; ++i) {
                setItemEnabled(pauseMenuItems[i], false);
            }

            cursor = -1;
        }

        if (event == 1) {
            if (isKeyPressed(49184)) {
                playSound(22);
                int itemId = frameIndices[cursor] & 268435455;
                confirmed = false;

                // If the chosen id is not in pauseMenuItems, phase keeps its previous value.
                for (i = 0; i < pauseMenuItems.length; ++i) {
                    if (itemId == pauseMenuItems[i]) {
                        phase = i;
                        break;
                    }
                }

                menuDepth = 10;
                menuState = 1;
                setState(3);
            } else if (isKeyPressed(65536)) {
                playSound(20);
                setState(22);
            } else {
                scrollSelection();
            }

            MenuScreen.update(1);
        }

        if (event == 2) {
            if (repaintNeeded || forceRedraw) {
                MenuScreen.drawAll(false);
                screenGraphics = null;
                screenGraphics = paintGraphics;
                repaintNeeded = false;
            }

            MenuScreen.drawAll(true);
            MenuScreen focused;
            if ((focused = MenuScreen.focused) != null && focused.kind == 1 && cursor > -1) {
                focused.draw(screenGraphics, 0, null);
            }

            // When scrollOffset is 6, frame 15 is drawn 90 px below anchor 4. While activeMenu
            // reports input 2 it is drawn 2 px higher and sound 21 plays. Frame 16 at anchor 5
            // works the same way, mirrored, when scrollOffset is 0.
            if (scrollOffset == 6) {
                if (activeMenu.isPressed(2)) {
                    sprites[27].drawFrame(screenGraphics, 15, 0, anchorX(4), anchorY(4) + 90 - 2, 0, 0, 0);
                    playSound(21);
                } else {
                    sprites[27].drawFrame(screenGraphics, 15, 0, anchorX(4), anchorY(4) + 90, 0, 0, 0);
                }
            }

            if (scrollOffset == 0) {
                if (activeMenu.isPressed(8)) {
                    sprites[27].drawFrame(screenGraphics, 16, 0, anchorX(5), anchorY(5) - 90 + 2, 0, 0, 0);
                    playSound(21);
                } else {
                    sprites[27].drawFrame(screenGraphics, 16, 0, anchorX(5), anchorY(5) - 90, 0, 0, 0);
                }
            }
        }

        if (event == 3) {
            MenuScreen.clearLayer(1);
            packedData[packedData.length - 1] &= 127;
        }

    }

    /**
     * Two-item menu. Item 65 resumes play when canContinue allows it, and otherwise opens the
     * confirmation for label 44. Item 274 goes to state 19 and back goes to state 5. It clears
     * flag 8, which the pause menu sets.
     */
    private static void runSettingsScreen(int event) {
        if (event == 0) {
            buildMenu(5, inventoryMenuItems, 2);
            setSoftKeys(-2, -1);
            MenuScreen.clearLayer(1);
            loadLayout(animationData[7], 1);
            cursor = 0;
            stateFlags &= -9;
            repaintNeeded = true;
            cursor = -1;
        }

        if (event == 1) {
            if (isKeyPressed(49184)) {
                playSound(22);
                switch (frameIndices[cursor] & 268435455) {
                    case 65:
                        // When play cannot continue, the player must confirm label 44, whose
                        // action in runMenuScreen is returnToGame.
                        if (canContinue()) {
                            returnToGame();
                        } else {
                            setPendingScreen(44);
                        }
                        break;
                    case 274:
                        setState(19);
                }
            } else if (isKeyPressed(65536)) {
                playSound(20);
                setState(5);
            } else {
                scrollSelection();
            }

            MenuScreen.update(1);
        }

        if (event == 2) {
            if (repaintNeeded || forceRedraw) {
                MenuScreen.drawAll(false);
                screenGraphics = null;
                screenGraphics = paintGraphics;
                repaintNeeded = false;
            }

            MenuScreen.drawAll(true);
            MenuScreen focused;
            if ((focused = MenuScreen.focused) != null && focused.kind == 1 && cursor > -1) {
                focused.draw(screenGraphics, 0, null);
            }
        }

        if (event == 3) {
            MenuScreen.clearLayer(1);
        }

    }


    private static void runInfoScreen(int event) {
        if (event == 0) {
            setSoftKeys(-1, -1);
            // After an unlock, flag 32 picks string 110 for difficulty 1 and higher or 111 for
            // difficulty 0. Otherwise the text is string 336 + difficulty.
            if ((stateFlags & 32) != 0) {
                currentText = getString2(InputManager.difficulty != 0 ? 110 : 111);
            } else {
                currentText = getString2(336 + InputManager.difficulty);
            }

            // Wraps the text to the screen width less 20 px. The wrap data is kept in layoutData
            // for every later paint.
            layoutData = sprites[1].wrap(currentText, screenWidth - 20, false);
            menuPhase = 0;
            showOverlay(0, true);
        }

        // 16416 is 32 | 16384, two of the three confirm bits. Either one leads to state 12.
        if (event == 1 && isKeyPressed(16416)) {
            playSound(22);
            setState(12);
        }

        if (event == 2) {
            // Each paint fills the whole screen with black before the text, so this screen never
            // depends on an earlier frame.
            screenGraphics.setColor(0);
            drawLine(screenGraphics, 0, 0, screenWidth, screenHeight);
            sprites[1].setStyle(0);
            sprites[1].drawText(screenGraphics, currentText, layoutData, screenWidth >> 1, screenHeight >> 1, 0, 999, 17, -1, false);
            sprites[1].resetStyle();
            drawSoftKeys(1, 0);
        }

    }

    /**
     * Yes/no confirmation whose question and action come from labelIndex, set by setPendingScreen.
     * Item 6 runs the action and item 7 cancels back to mode. menuPhase 1 is a follow-up notice,
     * used after a data reset, that only needs confirm.
     */
    private static void runMenuScreen(int event) {
        if (event == 0) {
            buildMenu(7, optionMenuItems, 2);
            switch (labelIndex) {
                case 30:
                    cursor = 0;
                    break;
                default:
                    cursor = 1;
            }

            setSoftKeys(-1, -1);
            setHeader(5, labelIndex);
            repaintNeeded = true;
            menuPhase = 0;
            cursor = -1;
        }

        if (event == 3) {
            MenuScreen.clearLayer(1);
        }

        if (event == 1) {
            // A forced redraw drops the selection, so no row stays highlighted.
            if (forceRedraw) {
                cursor = -1;
            }

            if (menuPhase == 0) {
                scrollSelection();
                MenuScreen.update(1);
                if (isKeyTriggered(49184)) {
                    switch (frameIndices[cursor] & 268435455) {
                        case 6:
                            playSound(22);
                            switch (labelIndex) {
                                case 41:
                                    InputManager.store(true);
                                    InputManager.save();

                                    // Saves, then keeps ticking sprites and yielding. It runs at
                                    // least 17 passes (tries 0 to 16). After that it stops once
                                    // isBusy returns false on both calls, and it always stops
                                    // after 52 passes, when tries reaches 51.
                                    int tries = -1;
                                    do {
                                        ++tries;
                                        Sprite.tick();

                                        try {
                                            Thread.yield();
                                        } catch (Exception ignored) {
                                        }
                                    } while (tries <= 50 && (tries <= 15 || isBusy() || isBusy()));

                                    loopState = -1;
                                    break;
                                case 43:
                                case 106:
                                    // Resets the whole session: it clears scores, timers and the
                                    // MenuScreen state, releases and drops the player, and reloads
                                    // saveBytes into layer 0 when present before going to state
                                    // 10.
                                    try {
                                        Thread.sleep(400L);
                                    } catch (Exception ignored) {
                                    }

                                    interrupted = false;
                                    health = 0;
                                    MenuScreen.timer = 59;
                                    MenuScreen.scrollY = 0;
                                    MenuScreen.dragging = false;
                                    Screen.started = false;
                                    MenuScreen.pending = null;
                                    MenuScreen.spacing = 15;
                                    score = 0;
                                    deathTimer = 0;
                                    resetGame();
                                    if (player != null) {
                                        player.release();
                                    }

                                    Screen.running = false;
                                    // player.release() runs before player is cleared, so the old
                                    // Screen is released exactly once and not left behind.
                                    Screen.finished = false;
                                    MenuScreen.entries = null;
                                    player = null;
                                    Screen.stage = 0;
                                    MenuScreen.reset();
                                    if (saveBytes != null) {
                                        prepareReload();
                                        loadLayout(saveBytes, 0);
                                    }

                                    setRunning(false);
                                    setState(10);
                                    isPaused = false;
                                    bombReady = false;
                                    return;
                                case 44:
                                    returnToGame();
                                    return;
                                case 97:
                                    // Wipes saved data, saves and reloads it. It then stays on
                                    // this screen in menuPhase 1 with header 98, and activeMenu is
                                    // reset and refreshed to match.
                                    cheatEnabled2 = false;
                                    InputManager.resetAll();
                                    InputManager.save();
                                    InputManager.reload();
                                    menuPhase = 1;
                                    setSoftKeys(-1, -2);
                                    activeMenu.reset();
                                    activeMenu.setEnabled(true, false);
                                    activeMenu.refresh();
                                    setHeader(6, 98);
                                    repaintNeeded = true;
                                    return;
                                case 107:
                                    // Same move as the back key on the results screen: state 3
                                    // with menuState 2, menuDepth 5 and autoPlay set.
                                    InputManager.save();
                                    menuState = 2;
                                    menuDepth = 5;
                                    autoPlay = true;
                                    interrupted = false;
                                    setState(3);
                                    isPaused = false;
                                    bombReady = false;
                                    return;
                                case 393:
                                    interrupted = false;
                                    setState(10);
                                    InputManager.finish();
                                    isPaused = false;
                                    bombReady = false;
                                    return;
                                default:
                                    return;
                            }
                            return;
                        case 7:
                            playSound(20);
                            // There is no break here, so cancel also falls through to the default
                            // and sets repaintNeeded.
                            setState(mode);
                        default:
                            repaintNeeded = true;
                    }
                }
            }
            else if (menuPhase == 1 && isKeyPressed(49184)) {
                if (mode == 6) {
                    resetGame();
                    playSound(22);
                }

                setState(mode);
            }
        }

        if (event == 2) {
            if (forceRedraw) {
                cursor = -1;
            }

            // This screen always redraws in full, without checking repaintNeeded as the other
            // menus do.
            MenuScreen.drawAll(false);
            screenGraphics = null;
            screenGraphics = paintGraphics;
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            repaintNeeded = false;

            MenuScreen.drawAll(true);
            MenuScreen focused;
            if (menuPhase == 0 && (focused = MenuScreen.focused) != null && focused.kind == 1 && cursor > -1) {
                focused.draw(screenGraphics, 0, null);
            }
        }

        if (event == 5) {
            MenuScreen.update(1);
        }

    }

    /**
     * Stores which question and action runMenuScreen should use, then switches to state 23.
     */
    private static void setPendingScreen(int label) {
        labelIndex = label;
        setState(23);
    }

    /**
     * Restarts the current difficulty from its first stage. It zeroes saved progress value 5 +
     * difficulty and phase, saves, and enters play through state 3 with menuState 1 and menuDepth
     * 10.
     */
    private static void returnToGame() {
        InputManager.setValue(5 + InputManager.difficulty, 0);
        phase = 0;
        InputManager.save();
        menuDepth = 10;
        menuState = 1;
        setState(3);
    }


    /**
     * Two-choice prompt. Row 0 turns both music and sound on and saves them. Either choice then
     * goes to state 4.
     */
    private static void runCharacterScreen(int event) {
        if (event == 0) {
            buildMenu(3, optionMenuItems, 2);
            setSoftKeys(-1, -1);
            MenuScreen.clearLayer(1);
            loadLayout(animationData[1], 1);
            menuPhase = 1;
            repaintNeeded = true;
        }

        if (event == 1) {
            scrollSelection();
            MenuScreen.update(1);
            if (isKeyPressed(49184)) {
                if (cursor == 0) {
                    musicOn = true;
                    showMenu = true;
                    // The saved flags are copied from the fields just set, so both become 1 here.
                    InputManager.musicFlag = musicOn ? 1 : 0;
                    InputManager.soundFlag = showMenu ? 1 : 0;
                    InputManager.save();
                    playSound(22);

                    try {
                        // Waits 400 ms after the confirm sound starts, before leaving the screen.
                        Thread.sleep(400L);
                    } catch (Exception ignored) {
                    }
                }

                setState(4);
            }
        }

        if (event == 2) {
            if (repaintNeeded || forceRedraw) {
                MenuScreen.drawAll(false);
                setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                repaintNeeded = false;
            }

            MenuScreen.drawAll(true);
            MenuScreen focused;
            if ((focused = MenuScreen.focused) != null && focused.kind == 1) {
                focused.draw(screenGraphics, 0, null);
            }
        }

        if (event == 5) {
            cursor = 0;
        }

    }

    private static void runHelpScreen(int event) {
        if (event == 0) {
            setSoftKeys(-1, -1);
            showOverlay(0, true);
            Profile.setText(getString2(38), 0);
        }

        if (event == 1) {
            int key = 0;
            // Maps key bits to codes for Profile. The first match wins, so if several keys are
            // down only one is passed on, and 0 is passed when none match.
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

            // When Profile reports that it is done, the game sets autoPlay and goes to state 5.
            if (Profile.handleKey(key)) {
                autoPlay = true;
                setState(5);
            }
        }

        if (event == 2) {
            Profile.paint(screenGraphics);
        }

        if (event == 4) {
            Profile.setVisible(false);
        }

        if (event == 5) {
            Profile.setVisible(true);
        }

    }

    /**
     * owner must be a MIDlet, or the cast throws ClassCastException. extra is not used.
     */
    MainCanvas(Object owner, Object extra) {
        instance = this;
        loopState = -1;
        active = true;
        midlet = (MIDlet) owner;
        display = null;
        clearPaintBuffers();
        codeToKeyMap = new Hashtable();
        keyToCodeMap = new Hashtable();
        // Digits, '#' and '*' are stored by their character codes, and -6, -7 and -8 are stored as
        // they are, each mapped to an internal key code.
        keyToCodeMap.put(new Integer('0'), new Integer(6));
        keyToCodeMap.put(new Integer('1'), new Integer(7));
        keyToCodeMap.put(new Integer('2'), new Integer(1));
        keyToCodeMap.put(new Integer('3'), new Integer(9));
        keyToCodeMap.put(new Integer('4'), new Integer(3));
        keyToCodeMap.put(new Integer('5'), new Integer(5));
        keyToCodeMap.put(new Integer('6'), new Integer(4));
        keyToCodeMap.put(new Integer('7'), new Integer(13));
        keyToCodeMap.put(new Integer('8'), new Integer(2));
        keyToCodeMap.put(new Integer('9'), new Integer(15));
        keyToCodeMap.put(new Integer('#'), new Integer(17));
        keyToCodeMap.put(new Integer('*'), new Integer(16));
        keyToCodeMap.put(new Integer(-7), new Integer(18));
        keyToCodeMap.put(new Integer(-6), new Integer(19));
        keyToCodeMap.put(new Integer(-8), new Integer(24));
        // Codes -1 to -5 are mapped to 1 to 5 in the second table.
        codeToKeyMap.put(new Integer(-5), new Integer(5));
        codeToKeyMap.put(new Integer(-1), new Integer(1));
        codeToKeyMap.put(new Integer(-2), new Integer(2));
        codeToKeyMap.put(new Integer(-3), new Integer(3));
        codeToKeyMap.put(new Integer(-4), new Integer(4));
        // frameStart and lastFrameStamp start from the same instant, so the first frame measures
        // no elapsed time.
        lastFrameStamp = System.currentTimeMillis();
        this.frameStart = lastFrameStamp;
        gameState = 0;
        mode = -1;
        nextState = -1;
        initialized = false;
        loaded = true;
        menuIndex = 0;
        elapsedTime = 0;
        // activeMenu is created last, after the state fields are reset, and it is given this
        // canvas.
        activeMenu = MenuPanel.create(this);
    }
}
