/*
 * Runs the game screen as a state machine on a Canvas, with nearly all data in static fields that
 * every handler shares. Screen handlers take a step code: 0 sets up, 1 reads input and updates, 2
 * draws, 3 tears down, and the confirmation handler also uses 5. Handlers move between screens
 * with setGameState. The confirmation screen stores a pending action and, once confirmed, carries
 * it out: reloading or pruning layers, rebuilding the level or returning to the menu. Message
 * helpers fill a fourteen-slot parameter array, which hideText also reads as a small queue of
 * follow-up texts.
 */
import com.nokia.mid.ui.DirectUtils;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores the one created object in instance; all other state is static, so the
 * handlers reach it without a reference.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * State that the confirmation screen returns to on cancel (option 7) or after its second page;
     * -1 after construction.
     */
    private static int previousState;
    public static int state;
    public static int nextState;
    private static boolean stateStarted;
    private static boolean firstUpdate;
    private static int stateTime;
    private static int stateFrame;
    static boolean active;
    public static Sprite mainSprite;
    private static String statusText;
    private static int storedIndex;
    private static int transitionType;
    private static int transitionTarget;
    private static boolean fullRedraw;
    private static int[] titleMenuItems;
    private static int[] confirmMenuItems;
    private static int[] optionMenuItems;
    private static int[] pauseMenuItems;
    private static int[] helpMenuItems;
    /**
     * Entries are masked with 268435455, which keeps the low 28 bits, before they are compared
     * with action codes, so the top four bits can carry other data.
     */
    public static int[] menuItems;
    public static int menuSelection;
    static TextPanel textPanel;
    private static byte[][] scripts;
    public static boolean vibrateEnabled;
    public static boolean hasBonus;
    public static boolean extraMode;
    private static int currentTrack;
    private static byte[] levelData;
    private static byte[] mapData;
    static Player player;
    static int gameMode;
    static byte[] levelScript;
    static int selectedLevel;
    private static byte[][] scriptTable;
    private static boolean[] keepLoaded;
    private static Sprite cachedSprite;
    private static Unit[] units;
    private static Unit[] enemies;
    private static long lastTime;
    private static int levelTimer;
    static int levelScore;
    private static short[][] pathData;
    private static short[][] frameData;
    public static Animation messageAnimation;
    public static boolean musicOn;
    public static short[] palette;
    public static boolean effectsOn;
    private static short[] colorTable;
    public static int hintTimer;
    public static int offsetX;
    public static int killCount;
    public static int offsetY;
    public static boolean overlayShown;
    private static Image backgroundImage;
    public static int touchX;
    public static int touchY;
    static int touchState;
    public static int lives;
    public static int ammo;
    public static int timeLeft;
    private static int vibrateTimer;
    private static boolean returnToMenu;
    private static boolean reloadShared;
    public static boolean loading;
    /**
     * Layer indices that the rebuild frees, loads or marks keepLoaded together as a group, never
     * one by one.
     */
    private static int[] sharedResources;
    private static int[] levelResources;
    public static Unit[] activeUnits;
    public static int activeUnitCount;
    /**
     * Read at all 68 positions by the reload loop, and must be in ascending order for the pruning
     * walk, which only advances its index on a match.
     */
    private static int[] requiredResources;
    private static boolean confirmed;
    private static boolean keyLocked;
    public static int menuCount;
    public static boolean[] keyStates;
    private static int pendingAction;
    /**
     * Packed flags, 32 per int, read by isBitSet.
     */
    private static int[] unlockedBits;
    public static int gameFlags;
    public static boolean showBackdrop;
    private static boolean resumed;
    public static Level[] layers;
    private static String helpText;
    private static int subState;
    private static short[] helpLines;
    private static boolean needsRedraw;
    private static Image backdropImage;
    private static int resumeTrack;
    private static int resumeFrame;
    /**
     * Fourteen slots: 0, 12 and 13 drive the follow-up queue in hideText, 1 holds the text length,
     * 3 the duration, 6 to 8 the position and anchor, and 9 is set for untimed messages.
     */
    private static int[] messageParams;
    static String messageText;
    /**
     * Countdown state shared with updateCountdown; progressDone makes the next call start a fresh
     * round.
     */
    public static int progress;
    public static int progressMax;
    private static int progressStart;
    private static boolean progressDone;
    public static Graphics graphics = null;
    private static Graphics screenGraphics = null;
    static boolean hidden;
    static int waitState;
    private static long resumeTime;
    private static boolean justResumed;
    /**
     * Defaults, also used to centre the help text and wrap its lines.
     */
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static Display display;
    private static boolean paintPending;
    private static MIDlet midlet;
    private long frameTime;
    private static long startTime;
    static int frameCounter;
    private static Game instance;
    private static Hashtable keyMap;
    private static Hashtable directionMap;
    static final int BASE_VALUE;
    private static String infoText;

    /**
     * Title menu: step 0 resets layer 1, loads script 7 and selects the first item, and step 1
     * handles confirm, back and navigation. Step 2 renders the units, and step 3 clears layer 1
     * again.
     */
    private static void updateTitleScreen(int step) {
        if (step == 0) {
            setEntries(5, titleMenuItems, 2);
            setTarget(-2, -2);
            Unit.resetLayer(1);
            loadScript(scripts[7], 1);
            menuSelection = 0;
            gameFlags &= ~8;
            needsRedraw = true;
        }

        if (step == 1) {
            if (isJustPressed(49184)) {
                requestSlot(22);
                if (vibrateEnabled) {
                    vibrateTimer = 5;
                }

                // Only action codes 40 and 102 react to the confirm mask; any other item ignores
                // the press, but the press still sounds slot 22 and sets vibration.
                switch(menuItems[menuSelection] & 268435455) {
                case 40:
                    if (canStartDirectly()) {
                        enterLevelSelect();
                    } else {
                        // Goes through confirmation state 23 with action 20, whose confirm branch
                        // also ends in enterLevelSelect.
                        setSubState(20);
                    }
                    break;
                case 102:
                    setGameState(19);
                    break;
                default:
                    break;
                }
            } else if (isJustPressed(65536)) {
                requestSlot(20);
                setGameState(5);
            } else {
                handleMenuNavigation();
            }

            Unit.updateLayer(1);
        }

        if (step == 2) {
            // On the first frame after setup or a resume, graphics is pointed back at the screen
            // context; clearing needsRedraw makes this run only once.
            if (needsRedraw || justResumed) {
                Unit.setBuffered(false);
                graphics = null;
                graphics = screenGraphics;
                needsRedraw = false;
            }

            Unit.setBuffered(true);
            Unit.render();
            Unit selectedUnit;
            // The selected unit is drawn again on top, and only while its mode is 1.
            if ((selectedUnit = Unit.selected) != null && selectedUnit.mode == 1) {
                selectedUnit.draw(graphics, 0, null);
            }
        }

        if (step == 3) {
            Unit.resetLayer(1);
        }

    }

    /**
     * Shows one page of help text centred on a black screen until a key in mask 16416 sends the
     * game to state 12. With gameFlags bit 32 set, Effects.mode 0 picks page 68 and any other mode
     * picks 67. Without the bit the page is 124 plus the mode, so mode 1 gives 125.
     */
    private static void updateHelpScreen(int step) {
        if (step == 0) {
            setTarget(-1, -1);
            if ((gameFlags & 32) != 0) {
                helpText = getPageString(Effects.mode == 0 ? 68 : 67);
            } else {
                helpText = getPageString(124 + Effects.mode);
            }

            // Lines are wrapped to screenWidth minus 20, which is 300 pixels at the default width
            // and leaves a 10-pixel margin on each side.
            helpLines = layers[1].wrapText(helpText, screenWidth - 20, false);
            subState = 0;
            stopSlot(0, true);
        }

        if (step == 1 && isJustPressed(16416)) {
            requestSlot(22);
            setGameState(12);
        }

        if (step == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            layers[1].setStyle(0);
            // Anchored at half the screen size, which is (160, 120) by default.
            layers[1].drawText(graphics, helpText, helpLines, screenWidth >> 1, screenHeight >> 1, 0, 999, 17, -1, false);
            layers[1].resetStyle();
            clearPage(1, 0);
        }

    }

    /**
     * Confirmation screen for pendingAction, reached through setSubState. Option 6 carries out the
     * action and option 7 returns to previousState. Actions that switch state return early, so
     * they skip the needsRedraw flag set at the end. Step 5 restores the default selection unless
     * the action was already confirmed.
     */
    private static void updateGameplay(int step) {
        if (step == 0) {
            setEntries(7, confirmMenuItems, 2);
            // The default highlighted item comes from resetScriptPointer: action 9 opens on the
            // first entry, all others on the second.
            resetScriptPointer();
            setTarget(-1, -2);
            applyColors(5, pendingAction);
            needsRedraw = true;
            subState = 0;
            // Cleared at setup and teardown so that step 5 treats a fresh screen as unconfirmed.
            confirmed = false;
        }

        if (step == 3) {
            Unit.resetLayer(1);
            confirmed = false;
        }

        if (step == 1) {
            if (subState == 0) {
                handleMenuNavigation();
                Unit.updateLayer(1);
                if (isJustPressed(49184)) {
                    switch(menuItems[menuSelection] & 268435455) {
                    case 6:
                        requestSlot(22);
                        if (vibrateEnabled) {
                            vibrateTimer = 5;
                        }

                        confirmed = true;
                        switch(pendingAction) {
                        case 17: {
                            Effects.setEnabled(true);
                            Effects.stop();
                            // tries starts at -1 so that the first pass counts as 0. The loop
                            // makes at least 17 passes, about 170 ms of sleep, and while isBusy
                            // reports true it goes on to at most 52.
                            int tries = -1;

                            // Keep updating for a while, and longer while still busy
                            do {
                                ++tries;
                                Sprite.update();

                                try {
                                    Thread.sleep(10L);
                                } catch (Exception ignored) {
                                }
                            } while (tries <= 50 && (tries <= 15 || isBusy() || isBusy()));

                            // Clearing waitState means showNotify will not try to wake a waiting
                            // thread.
                            waitState = -1;
                            break;
                        }
                        case 19:
                        case 63: {
                            showBackdrop = false;
                            // A pending shared reload, or game mode 0, first restores the common
                            // unit data and level layers, before the pruning below.
                            if (reloadShared || gameMode == 0) {
                                Unit.resetLayer(0);
                                Unit.load(Unit.commonData);
                                // With flag 2 in gameFlags, the shared layers stay loaded and the
                                // level layers are not loaded here.
                                if (!Unit.hasFlag(gameFlags, 2)) {
                                    for(int index = 0; index < sharedResources.length; ++index) {
                                        freeLayer(sharedResources[index]);
                                    }
                                }

                                // Every batch of loadLayer calls sits between selectResource("/4")
                                // and restoreScreen, and the later batches keep this pairing.
                                selectResource("/4");
                                if (!Unit.hasFlag(gameFlags, 2)) {
                                    for(int index = 0; index < levelResources.length; ++index) {
                                        loadLayer(levelResources[index]);
                                    }
                                }

                                // In mode 0, if layer 44 is missing, layer 51 is freed and layers
                                // 44, 46, 53 and 50 are loaded instead.
                                if (layers[44] == null && gameMode == 0) {
                                    freeLayer(51);
                                    loadLayer(44);
                                    loadLayer(46);
                                    loadLayer(53);
                                    loadLayer(50);
                                }

                                restoreScreen();
                                if (levelScript != null) {
                                    loadSpawns();
                                    loadScript(levelScript, 0);
                                }

                                Unit.finishLoading();
                                reloadShared = false;
                            }

                            // Free every layer that is not in the required list
                            int required = 0;
                            // Walks layers 0 to 67 alongside the sorted required list. With a list
                            // starting {2, 5}, layers 0 and 1 are freed, 2 is kept, 3 and 4 are
                            // freed, and 5 is kept.
                            for(int layer = 0; layer < 68; ++layer) {
                                if (layer != requiredResources[required]) {
                                    if (layers[layer] != null) {
                                        freeLayer(layer);
                                    }
                                } else {
                                    ++required;
                                }
                            }

                            selectResource("/4");

                            for(int layer = 0; layer < 68; ++layer) {
                                // Zero entries count as empty slots, so this loop never reloads
                                // layer 0.
                                if (requiredResources[layer] != 0 && layers[requiredResources[layer]] == null) {
                                    loadLayer(requiredResources[layer]);
                                }
                            }

                            restoreScreen();
                            // If layer 47 is still missing in mode 0, a full reload runs: shared
                            // layers are marked keepLoaded, level layers are freed and the shared
                            // ones reloaded. reloadShared is then set, so the next rebuild takes
                            // the first branch.
                            if (gameMode == 0 && layers[47] == null) {
                                reloadShared = true;
                                Unit.resetLayer(0);
                                Unit.load(Unit.commonData);
                                Unit.clearAll();
                                loading = true;
                                // Dropping these references makes loadSpawns and loadScript
                                // rebuild units, paths, the player and the text panel from
                                // nothing.
                                units = null;
                                enemies = null;
                                pathData = null;
                                Unit.pathCache = null;
                                player = null;
                                textPanel = null;

                                for(int index = 0; index < sharedResources.length; ++index) {
                                    keepLoaded[sharedResources[index]] = true;
                                }

                                for(int index = 0; index < levelResources.length; ++index) {
                                    freeLayer(levelResources[index]);
                                }

                                selectResource("/4");

                                for(int index = 0; index < sharedResources.length; ++index) {
                                    loadLayer(sharedResources[index]);
                                }

                                restoreScreen();
                                if (levelScript != null) {
                                    loadSpawns();
                                    loadScript(levelScript, 0);
                                }

                                loading = false;
                                Unit.finishLoading();
                            }

                            // Per-level counters and flags are reset before the new level starts:
                            // the timer goes back to 59 and the speed to 15.
                            for(int index = 0; index < activeUnits.length; ++index) {
                                activeUnits[index] = null;
                            }

                            activeUnitCount = 0;

                            for(int index = 0; index < Unit.counters.length; ++index) {
                                Unit.counters[index] = 0;
                            }

                            Unit.count = 0;
                            resetHud();
                            killCount = 0;
                            Unit.timer = 59;
                            Unit.alarm = false;
                            Player.dead = false;
                            Unit.target = null;
                            Unit.speed = 15;
                            levelScore = 0;
                            levelTimer = 0;
                            stopSlot(0, true);
                            resetTimer();
                            // The old player is released before the reference is dropped.
                            if (player != null) {
                                player.release();
                            }

                            Player.moving = false;
                            Player.jumping = false;
                            Unit.pathCache = null;
                            player = null;
                            Player.state = 0;
                            Unit.clearAll();
                            // Spawns and the level script are loaded after Unit.clearAll, so the
                            // new units start from an empty list.
                            if (levelScript != null) {
                                loadSpawns();
                                loadScript(levelScript, 0);
                            }

                            setLoadingState(false);
                            // Switches to state 10, the state that hideNotify turns into state 7
                            // while the screen is hidden.
                            setGameState(10);
                            return;
                        }
                        case 20:
                            enterLevelSelect();
                            return;
                        // Clears the bonus and commits reset effects. It then shows a second page
                        // (subState 1), set up with applyColors(6, 57), which any key in mask
                        // 49184 closes back to previousState.
                        case 56:
                            hasBonus = false;
                            Effects.reset();
                            Effects.stop();
                            Effects.commit();
                            subState = 1;
                            setTarget(-1, -2);
                            applyColors(6, 57);
                            needsRedraw = true;
                            return;
                        // Returns to the menu through state 3 with transition type 2 and target 5.
                        // All non-persistent layers are released. Layer 3 is loaded from level
                        // object 6 and layer 15 is loaded as well, both marked keepLoaded so later
                        // pruning keeps them.
                        case 64:
                            Effects.stop();
                            transitionType = 2;
                            transitionTarget = 5;
                            returnToMenu = true;
                            prepareTransition();

                            for(int layer = 0; layer < 68; ++layer) {
                                if (!isPersistentLayer(layer) && layers[layer] != null) {
                                    layers[layer].release();
                                    layers[layer] = null;
                                }
                            }

                            selectResource("/4");
                            keepLoaded[3] = true;
                            layers[3] = loadLevelObject(6, 0, false, false);
                            loadLayer(15);
                            keepLoaded[15] = true;
                            restoreScreen();
                            Level.resetCache();
                            Level.select(0);
                            showBackdrop = false;
                            setGameState(3);
                            return;
                        // Drops cachedSprite if layer 47 is gone, restores the level, then goes
                        // back to state 10 and resumes effects.
                        case 181:
                            if (cachedSprite != null && layers[47] == null) {
                                cachedSprite = null;
                            }

                            restoreLevel();
                            showBackdrop = false;
                            setGameState(10);
                            Effects.resume();
                            return;
                        default:
                            break;
                        }

                        return;
                    case 7:
                        requestSlot(20);
                        if (vibrateEnabled) {
                            vibrateTimer = 5;
                        }

                        setGameState(previousState);
                        break;
                    default:
                        break;
                    }

                    needsRedraw = true;
                }
            } else if (subState == 1 && isJustPressed(49184)) {
                setGameState(previousState);
            }
        }

        if (step == 2) {
            if (showBackdrop) {
                // The backdrop is taken from the first sprite image on first use and cached after
                // that.
                if (backdropImage == null) {
                    backdropImage = Sprite.images[0][0];
                }

                graphics.drawImage(backdropImage, 0, 0, 0);
            }

            Unit.setBuffered(false);
            graphics = null;
            graphics = screenGraphics;
            setClip(graphics, 0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            Unit.setBuffered(true);
            // The menu is drawn only on the first page; the second page draws no units here.
            if (subState == 0) {
                Unit.render();
                Unit selectedUnit;
                if ((selectedUnit = Unit.selected) != null && selectedUnit.mode == 1) {
                    selectedUnit.draw(graphics, 0, null);
                }
            }
        }

        if (step == 5) {
            if (!confirmed) {
                resetScriptPointer();
            }

            Unit.updateLayer(1);
        }

    }

    /**
     * Stores the action for the confirmation screen, which reads it in step 0 and again on
     * confirm.
     */
    private static void setSubState(int action) {
        pendingAction = action;
        setGameState(23);
    }

    private static void resetScriptPointer() {
        switch(pendingAction) {
        case 9:
            menuSelection = 0;
            break;
        default:
            menuSelection = 1;
        }

    }

    /**
     * Starts effect 5 plus the current mode and stops it again, sets game mode 0, then enters
     * transition state 3 with type 1 and target 10.
     */
    private static void enterLevelSelect() {
        Effects.start(5 + Effects.mode, 0);
        gameMode = 0;
        Effects.stop();
        transitionTarget = 10;
        transitionType = 1;
        setGameState(3);
    }

    // Tests one bit of the packed bit table
    private static boolean isBitSet(int index) {
        // Word is index / 32 and bit is index mod 32, so index 37 reads word 1, bit 5. The index
        // must be non-negative and below 32 times the array length.
        int word = index >> 5;
        int bit = index % 32;
        return (unlockedBits[word] & 1 << bit) != 0;
    }

    /**
     * The arguments are cast to MIDlet and Display, so objects of any other type throw
     * ClassCastException. The game starts in state 0, with previous and next state set to -1.
     */
    Game(Object midletObject, Object displayObject) {
        super();
        instance = this;
        waitState = -1;
        paintPending = true;
        midlet = (MIDlet)midletObject;
        display = (Display)displayObject;
        initScreen();
        // The Integer objects wrap the ints because Hashtable keys and values must be objects.
        // keyMap covers the codes of '0' to '9' (48 to 57), '#' (35), '*' (42) and the negative
        // codes -6 to -8, while directionMap maps -1 to -5 onto 1 to 5.
        directionMap = new Hashtable();
        keyMap = new Hashtable();
        // Key codes mapped to internal key indices
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-7), new Integer(18));
        keyMap.put(new Integer(-6), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        directionMap.put(new Integer(-5), new Integer(5));
        directionMap.put(new Integer(-1), new Integer(1));
        directionMap.put(new Integer(-2), new Integer(2));
        directionMap.put(new Integer(-3), new Integer(3));
        directionMap.put(new Integer(-4), new Integer(4));
        // startTime and frameTime share the same starting base, and showNotify resets both.
        startTime = System.currentTimeMillis();
        frameTime = startTime;
        state = 0;
        previousState = -1;
        nextState = -1;
        stateStarted = false;
        firstUpdate = true;
        stateTime = 0;
        stateFrame = 0;
    }

    /**
     * Runs only on the first hide. It records what to resume, pauses all sprites once, reports
     * screen event 5, and resets the timer on entry and exit.
     */
    public final void hideNotify() {
        resetTimer();
        if (!hidden) {
            resumeTrack = currentTrack;
            // While isBusy reports true, the playing sprite's id replaces the stored track, and
            // resumeFrame is set to -1.
            if (isBusy()) {
                resumeTrack = Sprite.currentId();
                resumeFrame = -1;
            }

            if (!hidden) {
                hidden = true;
                Sprite.pauseAll();
            }

            handleScreenEvent(5);
            // Being hidden in state 10 moves the game to state 7 with the backdrop shown, and
            // clears resumeTrack.
            if (state == 10) {
                showBackdrop = true;
                setGameState(7);
                resumeTrack = -1;
            }

            resetTimer();
        }
    }

    /**
     * Undoes hideNotify. Both time bases are reset to now, so the hidden time does not count as
     * elapsed, and the screen is reinitialised. A repaint is requested only when none is pending.
     */
    public final void showNotify() {
        resetTimer();
        if (hidden) {
            // A resume frame is scheduled four frames after the current frame counter, unless
            // hideNotify marked it -1.
            if (resumeFrame != -1) {
                resumeFrame = frameCounter + 4;
            }

            Game self = this;
            if (hidden) {
                long now;
                resumeTime = now = System.currentTimeMillis();
                startTime = now;
                self.frameTime = now;
                hidden = false;
                self.initScreen();
                justResumed = true;
                if (!paintPending) {
                    self.repaint();
                }

                onResume();
            }

            // A thread waiting on the instance (waitState 0 or above) is woken. The catch covers
            // IllegalMonitorStateException from notifyAll.
            if (waitState >= 0) {
                synchronized(instance) {
                    try {
                        self.notifyAll();
                    } catch (IllegalMonitorStateException ignored) {
                    }
                }
            }

            handleScreenEvent(4);
            // Flags a resume so that state 3 can react to it.
            if (state == 3) {
                resumed = true;
            }

        }
    }

    /**
     * A duration of 0 or less, or over 10000, makes showText treat the message as untimed, and the
     * animation is also held.
     */
    public static void showTimedMessage(int textId, int duration) {
        showText(getPageString(textId), 4, duration, true);
        if ((duration <= 0 || duration > 10000) && messageAnimation != null) {
            messageAnimation.hold = true;
        }

    }

    /**
     * Shows "<page 11264> n/5", or n/8 in game mode 7. Nothing is shown in mode 7 when the level
     * is above 8.
     */
    public static void showLevelStatus(int level) {
        if (gameMode != 7 || level <= 8) {
            // The array is replaced when it is missing or shorter than 14, so any stored slots are
            // lost then.
            if (messageParams == null || messageParams != null && messageParams.length < 14) {
                messageParams = null;
                messageParams = new int[14];
            }

            // Slot 0 is set while slots 12 and 13 are cleared, so none of the queue branches in
            // hideText match afterwards and the hint timer is not restarted.
            messageParams[0] = 11264;
            messageParams[12] = 0;
            messageParams[13] = 0;
            requestSlot(22);
            showText((new StringBuffer()).append(getPageString(11264)).append(" ").append(level).append('/').append(gameMode == 7 ? 8 : 5).toString(), 4, 40, true);
        }
    }

    /**
     * Null text hides the message. A duration from 1 to 10000 is stored as given: 40 stays 40. Any
     * other value becomes untimed: the duration is set to 10000, slot 9 to 1, slot 2 to the full
     * text length, and the position is forced to 5.
     */
    private static void showText(String text, int position, int duration, boolean flag) {
        if (text == null) {
            hideText();
        } else {
            if (messageParams == null || messageParams != null && messageParams.length < 14) {
                messageParams = null;
                messageParams = new int[14];
            }

            messageParams[1] = text.length();
            messageParams[2] = 0;
            messageParams[4] = 100;
            messageParams[5] = 1;
            if (duration > 0 && duration <= 10000) {
                messageParams[3] = duration;
            } else {
                messageParams[9] = 1;
                messageParams[3] = 10000;
                messageParams[2] = messageParams[1];
                position = 5;
            }

            messageText = text;
            // Position 5 anchors at (160, 270) with anchor 33; every other position uses (160, 90)
            // with anchor 3.
            switch(position) {
            case 5:
                messageParams[6] = 160;
                messageParams[7] = 270;
                messageParams[8] = 33;
                break;
            default:
                messageParams[6] = 160;
                messageParams[7] = 90;
                messageParams[8] = 3;
            }

        }
    }

    /**
     * Clears the text and, while the queue is active, shows the next page. When slots 0 and 12 are
     * both set, page 12 is shown and slots 0 and 12 are cleared, whether or not slot 13 is set.
     * When only slot 13 is set, page 13 is shown. When all three are zero, the hint timer restarts
     * at 5000.
     */
    private static void hideText() {
        messageText = null;
        if (isMessageQueueActive()) {
            if (messageParams[0] != 0 && messageParams[12] != 0 && messageParams[13] != 0) {
                messageParams[0] = 0;
                showText(getPageString(messageParams[12]), 4, 40, true);
                messageParams[12] = 0;
            } else if (messageParams[0] != 0 && messageParams[12] != 0 && messageParams[13] == 0) {
                messageParams[0] = 0;
                showText(getPageString(messageParams[12]), 4, 40, true);
                messageParams[12] = 0;
            } else if (messageParams[0] == 0 && messageParams[12] == 0 && messageParams[13] != 0) {
                showText(getPageString(messageParams[13]), 4, 40, true);
                messageParams[13] = 0;
            } else if (messageParams[0] == 0 && messageParams[12] == 0 && messageParams[13] == 0) {
                hintTimer = 5000;
                Unit.hintShown = false;
            }
        }

        // Layer 1 gets its full alpha range back. The timing slots are reset afterwards, including
        // for any message just queued above.
        layers[1].setAlphaRange(0, 255);
        if (messageParams != null) {
            messageParams[4] = 100;
            messageParams[3] = 0;
            messageParams[9] = 0;
            if (messageAnimation != null) {
                messageAnimation.hold = false;
            }

        }
    }

    public static void setDrawColor(int color) {
        // DirectUtils sets a full ARGB colour, so the alpha byte applies as well, unlike
        // Graphics.setColor.
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
    }

    public static void drawWindow(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
    }

    /**
     * Returns 2 while running, 1 when progress reaches progressMax and 0 when it hits zero; both
     * end cases set progressDone. A new round starts at 50 out of 100. Each call subtracts 1 and a
     * repeat press of mask 16416 adds 15, so from 50, four pressed frames (net +14 each) reach 100
     * and return 1. Before any round has finished, progress starts from its current value.
     */
    public static int updateCountdown() {
        if (progressDone) {
            progressStart = 50;
            progressMax = 100;
            progress = progressStart;
            progressDone = false;
        }

        --progress;
        if (isRepeatPress(16416)) {
            progress += 15;
        }

        if (progress >= progressMax) {
            progress = progressMax;
            progressDone = true;
            return 1;
        }

        if (progress <= 0) {
            progress = 0;
            progressDone = true;
            return 0;
        }

        return 2;
    }

    /**
     * The clip reveals value * 58 / max pixels of frame 147, starting 29 pixels left of x: value
     * 50 with max 100 shows 29 pixels, half the bar. max must be non-zero. The clip is then reset
     * to a fixed 320 by 240.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int max, int value) {
        int left = x - 29;
        int width = value * 58 / max;
        setClip(g, left, 0, width, 240);
        layers[43].drawFrame(g, 147, 0, x, y, 0, 0, 0);
        setClip(g, 0, 0, 320, 240);
    }

}
