/*
 * Runs the game as one static state machine. handleScreenEvent takes an event code and branches on
 * state. In most states, event 0 sets the state up, event 1 advances it one tick, event 2 paints
 * it and event 3 tears it down, while events 4 and 5 toggle flags such as frameSkip. Moves between
 * states go through setGameState, and previousState, nextState, mode, pendingAction and
 * savedSelections carry context from one state to the next. Loading state 3 runs scripts, draws a
 * progress bar from scriptIndex and scriptEnd, and then hands over to pendingAction. Gameplay
 * state 10 updates screens, camera, entities and two sets of paired background sprites each tick,
 * and keeps Settings.playTime as wall-clock time minus paused and scripted time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the whole game as one state machine kept in static fields. state holds the
 * current state number, the one handleScreenEvent switches on. previousState is the state to go
 * back to; states 11 and 12 return to it on the back key.
 */
public final class Game extends Canvas implements Runnable {

    private static int previousState;
    public static int state;
    /**
     * State 7 reads this twice: on leaving, to choose its cleanup, and on painting, where it draws
     * only while the value is -1.
     */
    public static int nextState;
    private static boolean paused;
    private static boolean aborted;
    private static int idleTicks;
    static boolean dirty;
    static boolean savePending;
    public static Media hud;
    public static Media hud2;
    private static String currentText;
    /**
     * Selects the script length that loading state 3 measures progress against: 0 gives scriptEnd
     * 63, 1 gives 87 and 2 gives 4. State 3 sets it to 3 on leaving and state 10 sets it to 3 on
     * entry, and 3 leaves scriptEnd at its previous value on the next load.
     */
    private static int mode;
    /**
     * State that loading state 3 moves to once loading ends, reset to -1 after the move. A value
     * of 10 makes state 3 wait for a key press after loading instead of moving on by itself, and 0
     * lets its paint step redraw slot 3 when forceRedraw is set.
     */
    private static int pendingAction;
    /**
     * Counter whose meaning depends on the state: the load step in state 1, the progress numerator
     * in state 3, and the vertical position of the scrolling text in state 12.
     */
    private static int scriptIndex;
    /**
     * Denominator for the state 3 progress bar, set from mode when that state is entered.
     */
    private static int scriptEnd;
    /**
     * Set on entering state 3 and cleared on the first tick that sees fadeOut, so the move to
     * pendingAction is made once per load.
     */
    private static boolean busy;
    /**
     * State 3 clears this on entry and treats its turning true as the end of loading.
     * runScriptStep is called just before it is tested each tick.
     */
    private static boolean fadeOut;
    private static byte[] data;
    private static int[] mainMenuIds;
    private static int[] pauseMenuIds;
    private static int[] soundMenuIds;
    private static int[] optionsMenuIds;
    private static int[] menuIds;
    /**
     * Remembered menu selections. Index 0 belongs to the main menu in state 5 and index 2 to the
     * pause menu in state 7. Index 1 is set to 0 when the main menu opens the options state.
     */
    private static int[] savedSelections;
    /**
     * Entry ids of the menu on screen. The menu handlers mask each entry with 268435455 to keep
     * the low 28 bits as the id, so flag bits above them do not change which case runs.
     */
    public static int[] entries;
    public static int menuSelection;
    /**
     * Index of the first visible menu row. State 5 advances it when the selection passes
     * scrollOffset + visibleRows - 1 and sets it back to 0 when the selection wraps.
     */
    public static int scrollOffset;
    private static int entryCount;
    /**
     * Number of rows the menu window shows. State 6 lowers it to entryCount when there are fewer
     * entries than its 4 rows.
     */
    private static int visibleRows;
    static Dialog renderer;
    private static byte[][] scripts;
    public static boolean soundEnabled;
    public static boolean fadingOut;
    public static boolean exitRequested;
    public static boolean musicEnabled;
    public static boolean bloodEnabled;
    private static byte[] tileData;
    public static int levelKind;
    private static int frameCounter2;
    private static byte[] levelData;
    static Player player;
    static int gameState;
    static byte[] mapData;
    static int lastTickX;
    static int lastTickY;
    static int actionCounter;
    private static byte[] attackTable;
    private static byte[] fontIndex;
    private static boolean cheatEnabled;
    private static boolean[] actorActive;
    private static Media currentScene;
    private static Entity[] sprites2;
    private static Entity[] actorsB;
    static boolean needsRefresh;
    static boolean pauseRequested;
    private static long startTime;
    /**
     * Total milliseconds excluded from play time. State 10 adds to it the gap since gameTime each
     * time it is entered.
     */
    private static long pauseTime;
    /**
     * Wall-clock time at which gameplay was last left or interrupted, or 0 when no such gap is
     * open. Events 3 and 4 in state 10 set it only if it is 0, so the first timestamp of a gap is
     * kept.
     */
    private static long gameTime;
    /**
     * Milliseconds spent running scripted screens in state 10. Settings.playTime subtracts it
     * along with pauseTime.
     */
    private static long elapsedOffset;
    private static short[][] animFrames;
    private static short[][] animDurations;
    public static Script activeScreen;
    public static boolean screenPlaying;
    public static int queuedScreen;
    public static short[] animIds;
    private static boolean inputLocked;
    public static boolean resuming;
    public static boolean gridDone;
    /**
     * Counts down by frameDelta each gameplay tick and stops at 0.
     */
    public static int hintTime;
    /**
     * Counts down by frameDelta each gameplay tick while isStateTen is set. Only a drop below zero
     * locks walking and sets the player state, so landing exactly on 0 does not.
     */
    public static int ammo;
    public static int health;
    public static int clockTicks;
    public static int frameCount;
    public static boolean isStateTen;
    public static boolean lockWalk;
    public static int cameraX3;
    private static boolean bossAlive;
    public static int cameraX4;
    private static Image logoImage;
    public static int cameraY3;
    public static boolean hasCheckpoint;
    public static int actorCount;
    public static int activeItem;
    static int keysDown;
    public static int[] actorList;
    public static int cameraX;
    public static int cameraY;
    public static int cameraModeIndex;
    public static int autoScrollX;
    public static Entity cursorSprite;
    /**
     * Set to 3, 5 or 9 after a sound cue when sound is on. State 3 calls stopVibrate on entry only
     * when it is 0.
     */
    private static int bonusTimer;
    private static boolean isLevelStarted;
    public static Entity[] sprites;
    private static boolean inEditor;
    public static boolean[] debugFlags;
    private static String[] labels;
    static boolean fastMode;
    private static int subState2;
    /**
     * Three 32-bit words holding one bit per id: id >> 5 picks the word and id % 32 picks the bit.
     */
    private static int[] bitmasks;
    private static int initPhase;
    public static int flags;
    public static boolean frameSkip;
    private static boolean restartFlag;
    public static Sprite[] actors;
    private static String creditsText;
    private static int cutsceneStep;
    private static short[] textWidths;
    /**
     * Requests the full repaint branch of a state's paint step. Most paint steps clear it after
     * that branch, while state 11 sets it again so it repaints on every frame.
     */
    private static boolean redrawNeeded;
    private static Image backBuffer2;
    /**
     * Track number waiting for a retry at the top of handleScreenEvent, or -1 when none is
     * waiting.
     */
    private static int lastBgm;
    /**
     * Frame number that frameTime must pass before the retry for lastBgm is made.
     */
    private static int savedTime;
    public static int bonusCount;
    static boolean lockWalk2;
    /**
     * Graphics target for all drawing here. Several paint steps set it to null and call
     * syncGraphics before drawing again, so that call has to leave it usable.
     */
    public static Graphics graphics = null;
    static int hudCounter;
    private static long pausedAt;
    /**
     * Acts like redrawNeeded in the paint steps, but no shown step clears it. In state 10 it also
     * opens the pause menu while frameSkip is off.
     */
    private static boolean forceRedraw;
    /**
     * Nominal screen size. Many calls below also use the literals 320 and 240 directly, so
     * changing these fields alone does not resize every drawing.
     */
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static MIDlet midlet;
    /**
     * Set back to -1 whenever state 3 is left.
     */
    private static int lastAction = -1;
    static int frameDelta;
    static int frameTime;
    private static String encoding;
    private static RecordStore recordStore;
    static int bossPhase;
    static int[][] levelLayout;
    static int originY;
    private static int flagBits;

    /**
     * Dispatches one event to the handler for the current state. Every case ends in return, and
     * any exception thrown inside a case is caught at the end of the method and dropped, so the
     * rest of that event's steps are skipped and the state stays as it was.
     */
    private void handleScreenEvent(int event) {
        // Runs before the state switch on each tick. A pending lastBgm of 0 or 1 whose delay has
        // passed is dropped if isSupported() is true. Otherwise, while both previousState and
        // state are 10, the request is repeated and the next try is pushed 4 frames on: at
        // frameTime 100, savedTime becomes 104 and the test passes again at frame 105. Any other
        // lastBgm value is simply cleared.
        if (event == 1 && lastBgm != -1 && frameTime > savedTime) {
            boolean vibrating;
            switch (lastBgm) {
                case 0:
                case 1:
                    vibrating = true;
                    break;
                default:
                    vibrating = false;
                    break;
            }
            if (!vibrating) {
                lastBgm = -1;
            } else if (isSupported()) {
                lastBgm = -1;
            } else if (previousState == 10 && state == 10) {
                savedTime = frameTime + 4;
                requestVibrate(lastBgm, true);
            }
        }
        try {
            // A state number with no case here, such as 8, 9 or 14, makes the event do nothing
            // after the retry block above.
            switch (state) {
                case 0:
                    if (event == 0) {
                        encoding = "UTF-8";
                        // Slots in actors are addressed by fixed indexes throughout (0, 1, 2, 3,
                        // 15, 17, 27), so the array must stay at least 28 long.
                        actors = new Sprite[68];
                        loadFlags(null);
                        data = new byte[32];
                        soundEnabled = false;
                        fadingOut = false;
                        frameSkip = false;
                        // A HAS-BLOOD value of "1" turns bloodEnabled on and any other value turns it
                        // off. When the property is absent, bloodEnabled keeps its value.
                        String bloodValue = midlet.getAppProperty("HAS-BLOOD");
                        if (bloodValue != null) {
                            bloodEnabled = bloodValue.equals("1");
                        }
                        // Stored for the pause menu, whose entry 66 passes it to platformRequest.
                        // It is read again through midlet in state 7 to decide whether that entry
                        // is marked.
                        currentText = ((MIDlet) GloftMC4M.instance).getAppProperty("URL-SUPPORT");
                        initPhase = 0;
                    }
                    if (event == 1) {
                        // State 0 only sets things up, so the first tick moves straight on to the
                        // loading state 1.
                        setGameState(1);
                    }
                    if (event == 2) {
                        graphics.setColor(0);
                        setClip(graphics, 0, 0, 320, 240);
                        fillRect(graphics, 0, 0, 320, 240);
                    }
                    // Event 4 clears frameSkip and event 5 sets it. State 10 handles event 5 the
                    // same way.
                    if (event == 4) {
                        frameSkip = false;
                    }
                    if (event == 5) {
                        frameSkip = true;
                    }
                    return;

                case 1:
                    if (event == 0) {
                        Sprite.resetAll();
                        Sprite.setMode(0);
                        // The id list is empty, so the loop below sets no bits and bitmasks stays
                        // all zero. A non-empty list would, for example, map id 37 to word 1 (37
                        // >> 5) and bit 5 (37 % 32).
                        short[] ids = new short[0];
                        bitmasks = new int[3];
                        for (int i = 0; i < bitmasks.length; i++) {
                            bitmasks[i] = 0;
                        }
                        for (int i = 0; i < ids.length; i++) {
                            int set = ids[i] >> 5;
                            int offset = ids[i] % 32;
                            bitmasks[set] |= 1 << offset;
                        }
                        loadResource("/4");
                        // Slot 2 holds the sprite painted while state 1 loads, and event 3
                        // releases it again.
                        actors[2] = loadSprite(2, 1, true, true);
                        scriptIndex = 0;
                        redrawNeeded = true;
                    }
                    if (event == 1) {
                        // Each tick advances one loading step. Steps 3 to 7 each load one part,
                        // while steps 1, 2 and everything past 7 only request a repaint once
                        // idleTicks exceeds 3000.
                        scriptIndex++;
                        switch (scriptIndex) {
                            default:
                                if (idleTicks > 3000) {
                                    redrawNeeded = true;
                                    break;
                                }
                                break;
                            case 3:
                                actors[0] = loadSprite(0, 1, false, false);
                                break;
                            case 4:
                                actors[1] = loadSprite(1, 1, false, false);
                                break;
                            case 5:
                                loadLayer(15);
                                refreshHud();
                                bossPhase = 0;
                                // Only row 13 of the 18-row layout is allocated here; the other
                                // rows stay null.
                                levelLayout = new int[18][];
                                levelLayout[13] = new int[5];
                                levelLayout[13][1] = 100;
                                levelLayout[13][2] = -1;
                                levelLayout[13][0] = -1;
                                levelLayout[13][3] = 100;
                                levelLayout[13][4] = 100;
                                flagBits = 0;
                                loadResource("/6");
                                initScripts();
                                ensureScript(0);
                                refreshHud();
                                break;
                            case 6:
                                loadResource("/2");
                                // The object loaded from "/2" is given to both font sprites, so
                                // step 6 depends on slots 0 and 1 having been filled in steps 3
                                // and 4, which the step counter ensures.
                                short[] counts = (short[]) loadObject(0);
                                refreshHud();
                                actors[1].setCharMap(counts);
                                actors[0].setCharMap(counts);
                                break;
                            case 7:
                                loadResource("/4");
                                actors[3] = loadSprite(6, 0, false, false);
                                refreshHud();
                                break;
                        }
                        // The move to loading state 3 needs both conditions, so loading finishes
                        // at step 8 at the earliest and otherwise waits for idleTicks.
                        if (scriptIndex > 7 && idleTicks > 3000) {
                            mode = 0;
                            setGameState(3);
                        }
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        // Clears the screen and centres frame 0 of slot 2: for a 320 by 240 screen
                        // it is drawn at 160, 120.
                        graphics.setColor(0xFF000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        actors[2].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        redrawNeeded = false;
                    }
                    if (event == 3) {
                        refreshHud();
                        scriptIndex = 0;
                        Entity.screen = graphics;
                        // Slot 2 is released and set to null on leaving, so later code must not
                        // draw it without loading it again.
                        actors[2].release();
                        actors[2] = null;
                    }
                    return;

                case 2:
                    if (event == 0) {
                        // Two-entry prompt shown before the title. Confirming the first entry
                        // turns sound and music on and saves them; either entry then leads to
                        // state 4.
                        setEntries(3, soundMenuIds, 2);
                        setTarget(-1, -2);
                        Entity.clearLayer(1);
                        loadScript(scripts[1], 1);
                        cutsceneStep = 1;
                        redrawNeeded = true;
                        inEditor = false;
                    }
                    if (event == 1) {
                        moveSelection();
                        Entity.updateLayer(1);
                        // The mask 49184 is the confirm key set used by every menu here.
                        if (isJustPressed(49184)) {
                            if (menuSelection == 0) {
                                inEditor = true;
                                soundEnabled = true;
                                musicEnabled = true;
                                Settings.soundOption = soundEnabled ? 1 : 0;
                                Settings.musicOption = musicEnabled ? 1 : 0;
                                Settings.save();
                                requestSlot(22);
                            }
                            setGameState(4);
                        }
                    }
                    if (event == 2) {
                        if (redrawNeeded || forceRedraw) {
                            // The background is drawn in full only when a repaint is requested;
                            // the lines after it run on every frame.
                            Entity.renderBackground(false);
                            setClip(graphics, 0, 0, screenWidth, screenHeight);
                            redrawNeeded = false;
                        }
                        Entity.renderBackground(true);
                        Entity.renderAll();
                        Entity item;
                        if ((item = Entity.focused) != null && item.state == 1) {
                            item.paint(graphics, 0, null);
                        }
                    }
                    if (event == 5) {
                        // Resets the selection to the first entry unless sound was already chosen
                        // in this visit.
                        if (!inEditor) {
                            menuSelection = 0;
                        }
                    }
                    return;

                case 3:
                    if (event == 0) {
                        setTarget(-1, -1);
                        fadeOut = false;
                        busy = true;
                        scriptIndex = 0;
                        // No case here for mode 3, the value left after state 3 is left, so
                        // scriptEnd then keeps its previous value.
                        switch (mode) {
                            case 0:
                                scriptEnd = 63;
                                break;
                            case 1:
                                scriptEnd = 87;
                                break;
                            case 2:
                                scriptEnd = 4;
                                break;
                        }
                        // Vibration is stopped on entering state 3 only when media slot 0 is
                        // active and no bonusTimer is running.
                        if (Media.isActive(0)) {
                            if (bonusTimer == 0) {
                                stopVibrate();
                            }
                        }
                        Entity.clearLayer(1);
                        loadScript(scripts[0], 1);
                        Entity.frozen = true;
                        // Before gameplay (pendingAction 10) or in mode 2, every active entity is
                        // adjusted. Mode 2 deactivates them. Otherwise params[11] values 81 and
                        // 147 are shifted by gameState, and 158 is shifted by a random roll.
                        if (pendingAction == 10 || mode == 2) {
                            int i = 0;
                            while (i < Entity.count) {
                                Entity item = Entity.all[i];
                                if (item.state == 1) {
                                    switch (mode) {
                                        case 2:
                                            item.deactivate();
                                            break;
                                        default:
                                            switch (item.params[11]) {
                                                case 81:
                                                case 147:
                                                    item.params[11] += gameState;
                                                    break;
                                                case 158:
                                                    int roll = pickRandom(0, 11);
                                                    // A roll that would make the value 166 is lowered by
                                                    // one: from 158 a roll of 8 becomes 7 and gives 165.
                                                    if (item.params[11] + roll == 166) {
                                                        roll--;
                                                    }
                                                    item.params[11] += roll;
                                                    break;
                                            }
                                            break;
                                    }
                                }
                                i++;
                            }
                            redrawNeeded = true;
                        } else if (mode == 0) {
                            int i = 0;
                            while (i < Entity.count) {
                                Entity item = Entity.all[i];
                                if (item.sprite != actors[15]) {
                                    item.deactivate();
                                }
                                i++;
                            }
                            actors[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                        }
                        Entity.prepareAll();
                        Entity.renderBackground(false);
                        // graphics is dropped and refetched through syncGraphics after the
                        // background is drawn; the paint step repeats the same order each frame.
                        graphics = null;
                        syncGraphics();
                    }
                    if (event == 3) {
                        // Unfreezes entities, clears layer 2 and sets mode to 3 before the next
                        // state starts.
                        Entity.frozen = false;
                        Entity.clearLayer(2);
                        lastAction = -1;
                        mode = 3;
                    }
                    if (event == 1) {
                        // When gameplay is pending, loading does not move on by itself: after
                        // fadeOut, the confirm keys in mask 16416 start it. Before the move, bit
                        // currentLevel of Settings value 4 is set and committed, so level 2 ORs in
                        // 4.
                        if (pendingAction == 10 && fadeOut && isJustPressed(16416)) {
                            clearHistory();
                            requestSlot(22);
                            if (soundEnabled) bonusTimer = 3;
                            setGameState(pendingAction);
                            pendingAction = -1;
                            Settings.setValue(4, Settings.getValue(4) | 1 << Settings.currentLevel);
                            Settings.commit(true);
                        }
                        runScriptStep();
                        // For pendingAction 10 this only clears busy, leaving the move to the key
                        // handler above.
                        if (busy && fadeOut) {
                            if (pendingAction != 10) {
                                setGameState(pendingAction);
                                pendingAction = -1;
                            }
                            busy = false;
                        }
                    }
                    if (event == 2) {
                        // Redraws slot 3 only while the pending state is 0 and forceRedraw is set.
                        if (pendingAction == 0 && forceRedraw) {
                            actors[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                        }
                        Entity.renderBackground(false);
                        graphics = null;
                        syncGraphics();
                        redrawNeeded = false;
                        int idx = 0;
                        while (idx < Entity.count) {
                            Entity item = Entity.all[idx];
                            // Entities carrying flag 64 are redrawn each frame. Outside the
                            // progress-bar case described below, they only request another full
                            // repaint.
                            if (item.hasFlag(64)) {
                                if (fadeOut || item.sprite != actors[15] || item.variant != 2) {
                                    redrawNeeded = true;
                                } else {
                                    // Loading bar grows with script progress
                                    int width = 320 * scriptIndex / scriptEnd;
                                    if (width > 320) width = 320;
                                    setClip(graphics, 0, 0, width, 240);
                                    item.render();
                                    setClip(graphics, 0, 0, 320, 240);
                                }
                            }
                            idx++;
                        }
                        // After loading ends with gameplay pending, the strip from y 212 downward
                        // is redrawn from slot 3 with palette 1 and a timed message is shown.
                        if (pendingAction == 10 && fadeOut) {
                            setClip(graphics, 0, 212, 320, 33);
                            actors[3].setPalette(1);
                            actors[3].drawAnimation(graphics, 0, 0, 0, 0, 0, 0, 0);
                            setClip(graphics, 0, 0, 320, 240);
                        }
                        if (pendingAction == 10 && fadeOut) {
                            showTimedMessage(0, 3);
                        }
                        if (restartFlag) {
                            restartFlag = false;
                        }
                    }
                    return;

                case 4:
                    if (event == 0) {
                        setTarget(-1, -1);
                        loadScript(scripts[2], 1);
                        // The title state starts track 0 on entry. Confirm keys in mask 16416 lead
                        // to the main menu.
                        requestVibrate(0, true);
                    }
                    if (event == 1) {
                        if (isJustPressed(16416)) {
                            requestSlot(22);
                            setGameState(5);
                        }
                        Entity.updateLayer(1);
                        redrawNeeded = true;
                    }
                    if (event == 2) {
                        Entity.paintLayer(1);
                    }
                    if (event == 3) {
                        Entity.clearLayer(1);
                        // scripts[2] is dropped on leaving, so entering this state again needs
                        // that slot refilled first.
                        scripts[2] = null;
                    }
                    return;

                case 5:
                    if (event == 0) {
                        // Sets up the main menu with 9 rows and clears bits 1, 2, 8, 16 and 32 of
                        // flags, since 59 is their sum.
                        setEntries(0, mainMenuIds, 9);
                        setTarget(-3, -2);
                        cutsceneStep = 1;
                        redrawNeeded = true;
                        flags &= ~59;
                        Entity.clearLayer(1);
                        loadScript(scripts[3], 1);
                        // Portal entries depend on the service: without it, 42 and 45 are removed;
                        // with it but with no account, only 45 is removed.
                        if (!Portal.isAvailable()) {
                            removeEntry(42);
                            removeEntry(45);
                        } else if (!Portal.hasAccount()) {
                            removeEntry(45);
                        }
                        // isLevelStarted is set when state 13 returns here, so the title track
                        // restarts when media status is nonzero.
                        if (Media.status() != 0 && isLevelStarted) {
                            isLevelStarted = false;
                            requestVibrate(0, true);
                        }
                        // Move to the first entry that is not disabled (high bit set)
                        menuSelection = -1;
                        // The scan wraps from entryCount back to 0 and scrolls the window when it
                        // passes the last visible row (scrollOffset + visibleRows - 1). It needs
                        // at least one entry without the high bit to end.
                        do {
                            if (++menuSelection > scrollOffset + visibleRows - 1) {
                                scrollOffset++;
                            }
                            if (menuSelection == entryCount) {
                                menuSelection = 0;
                                scrollOffset = 0;
                            }
                        } while ((Integer.MIN_VALUE & entries[menuSelection]) == -2147483648);
                        // The scan's result is replaced here by the selection stored in
                        // savedSelections[0] when this menu was last left, so only the scrollOffset
                        // it produced stays in effect.
                        menuSelection = savedSelections[0];
                        flags &= -9;
                    }
                    if (event == 3) {
                        savedSelections[0] = menuSelection;
                        Entity.clearLayer(1);
                    }
                    if (event == 1) {
                        moveSelection();
                        Entity.updateLayer(1);
                        if (isJustPressed(49184)) {
                            requestSlot(22);
                            if (soundEnabled) bonusTimer = 9;
                            // Entries 42 to 44 all open the portal state 13. Entries 60 and 101
                            // both go through loading in mode 1 towards gameplay, with 101 also
                            // setting bit 2 in flags. Entry 45 opens the portal without a state
                            // change.
                            switch (entries[menuSelection] & 268435455) {
                                case 41:
                                    setGameState(22);
                                    break;
                                case 42:
                                case 43:
                                case 44:
                                    setGameState(13);
                                    break;
                                case 45:
                                    Portal.open();
                                    break;
                                case 60:
                                    pendingAction = 10;
                                    mode = 1;
                                    setGameState(3);
                                    break;
                                case 46:
                                    setGameState(6);
                                    savedSelections[1] = 0;
                                    break;
                                case 48:
                                    setGameState(11);
                                    break;
                                case 101:
                                    flags |= 2;
                                    pendingAction = 10;
                                    mode = 1;
                                    setGameState(3);
                                    break;
                            }
                        } else if (isJustPressed(65536)) {
                            requestSlot(22);
                            openDialog(17);
                        }
                    }
                    if (event == 2) {
                        if (redrawNeeded || forceRedraw) {
                            Entity.renderBackground(false);
                            redrawNeeded = false;
                        }
                        Entity.renderBackground(true);
                        Entity.renderAll();
                        Entity item;
                        if ((item = Entity.focused) != null && item.state == 1) {
                            item.paint(graphics, 0, null);
                        }
                    }
                    return;

                case 6:
                    if (event == 0) {
                        // The toggles are read back from Settings each time the options menu
                        // opens.
                        soundEnabled = Settings.soundOption == 1;
                        musicEnabled = Settings.musicOption == 1;
                        setEntries(1, optionsMenuIds, 4);
                        setTarget(-2, -2);
                        // With save data present but mode 1 not enabled, entry 53 is marked with
                        // false.
                        if (hasSaveData()) {
                            if (!isModeEnabled(1)) {
                                markEntry(53, false);
                            }
                        }
                        // Bit 1 of flags marks the options menu as opened from the pause menu. It
                        // marks entries 24 and 50 and swaps the first entry equal to 53 for 48; an
                        // entry carrying flag bits is not matched.
                        if ((flags & 1) != 0) {
                            markEntry(24, true);
                            int i = 0;
                            while (i < entryCount) {
                                if (entries[i] == 53) {
                                    entries[i] = 48;
                                    break;
                                }
                                i++;
                            }
                            markEntry(50, true);
                        }
                        buildMenu(4, 46);
                        cutsceneStep = 1;
                        redrawNeeded = true;
                    }
                    if (event == 3) {
                        Entity.clearLayer(1);
                    }
                    if (event == 1) {
                        moveSelection();
                        Entity.updateLayer(1);
                        if (isJustPressed(49184)) {
                            switch (entries[menuSelection] & 268435455) {
                                case 48:
                                    requestSlot(22);
                                    setGameState(11);
                                    break;
                                case 53:
                                    requestSlot(22);
                                    openDialog(56);
                                    break;
                                case 50:
                                    requestSlot(22);
                                    setGameState(12);
                                    break;
                                case 24:
                                    requestSlot(22);
                                    if (soundEnabled) bonusTimer = 3;
                                    setGameState(18);
                                    break;
                                case 107:
                                    // Turning sound on stops all playback, waits 200 ms and then
                                    // plays cue 22 so the change is heard. Turning it off plays
                                    // nothing. Both paths save the option.
                                    if ((soundEnabled = !soundEnabled)) {
                                        stopAll();
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                        }
                                        requestSlot(22);
                                    }
                                    Settings.soundOption = soundEnabled ? 1 : 0;
                                    Settings.save();
                                    break;
                                // The music toggle restarts playback at once: track 8 when opened
                                // from the pause menu, track 0 otherwise, with the second argument
                                // differing as shown.
                                case 11:
                                    stopVibrate();
                                    musicEnabled = !musicEnabled;
                                    if ((flags & 1) != 0) {
                                        stopAll();
                                        requestVibrate(8, false);
                                    } else {
                                        stopAll();
                                        requestVibrate(0, true);
                                    }
                                    Settings.musicOption = musicEnabled ? 1 : 0;
                                    Settings.save();
                                    break;
                            }
                            redrawNeeded = true;
                        } else if (isJustPressed(65536)) {
                            requestSlot(20);
                            if (soundEnabled) {
                                bonusTimer = 5;
                            }
                            // Back returns to the menu that opened options: the pause menu when
                            // bit 1 of flags is set, the main menu otherwise.
                            if ((flags & 1) != 0) {
                                setGameState(7);
                            } else {
                                setGameState(5);
                            }
                        }
                    }
                    if (event == 2) {
                        if (redrawNeeded || forceRedraw) {
                            // With frameSkip set, the gameplay snapshot held in backBuffer2 is
                            // drawn first. It is taken from Media.images[0][0] if it has not been
                            // assigned yet.
                            if (frameSkip) {
                                if (backBuffer2 == null) {
                                    backBuffer2 = Media.images[0][0];
                                }
                                graphics.drawImage(backBuffer2, 0, 0, 0);
                            }
                            if (entryCount < visibleRows && visibleRows == 4) {
                                // Runs once when fewer than 4 entries fill the 4-row menu. 4
                                // entities per unused row are dropped from Entity.count, so 2
                                // entries remove 8. visibleRows then equals entryCount, so the
                                // test fails on later frames.
                                Entity.count -= (4 - entryCount) << 2;
                                visibleRows = entryCount;
                            }
                            Entity.renderBackground(false);
                            graphics = null;
                            syncGraphics();
                            setClip(graphics, 0, 0, screenWidth, screenHeight);
                            redrawNeeded = false;
                        }
                        Entity.renderBackground(true);
                        Entity.renderAll();
                        Entity item;
                        if ((item = Entity.focused) != null && item.state == 1) {
                            item.paint(graphics, 0, null);
                        }
                    }
                    return;

                case 7:
                    if (event == 0) {
                        setEntries(2, pauseMenuIds, 4);
                        setTarget(-2, -2);
                        // Coming from gameplay, state is switched to 10 for one renderGame call
                        // and then back to 7; fastMode is on only for that call. The window is
                        // then drawn three times over backBuffer2 in the same colour, so its tint
                        // stacks.
                        if (previousState == 10) {
                            state = 10;
                            fastMode = true;
                            renderGame();
                            fastMode = false;
                            graphics = backBuffer2.getGraphics();
                            setDrawColor(-583771049);
                            drawWindow(0, 0, 320, 240);
                            drawWindow(0, 0, 320, 240);
                            drawWindow(0, 0, 320, 240);
                            setDrawColor(-16777216);
                            state = 7;
                            menuSelection = 0;
                            if (isSupported() && !hasScenery()) {
                            }
                        } else if (savedSelections[2] != 0) {
                            menuSelection = savedSelections[2];
                        }
                        // Entry 72 is marked when Settings reports no progress, and entry 61 is
                        // marked in every case.
                        if (!Settings.hasProgress()) {
                            markEntry(72, true);
                        }
                        markEntry(61, true);
                        String urlSupport = midlet.getAppProperty("URL-SUPPORT");
                        // With URL-SUPPORT set to anything but "0", entry 66 stays as it is, and
                        // the initial selection moves down one row when coming from gameplay. A
                        // missing or "0" value marks entry 66 instead.
                        if (urlSupport != null && urlSupport.compareTo("0") != 0) {
                            if (previousState == 10) {
                                menuSelection++;
                            }
                        } else {
                            markEntry(66, true);
                        }
                        buildMenu(8, 59);
                        stopVibrate();
                        // A media status of 19 is reset to 0 on entering the pause menu.
                        if (Media.status() == 19) {
                            Media.setStatus(0);
                        } else if (Media.status() == 19) {
                            Media.setStatus(0);
                        }
                        // Input is cleared so the key that opened the pause menu does not also act
                        // on it.
                        clearInput();
                        cutsceneStep = 1;
                        redrawNeeded = true;
                    }
                    // When nextState is 10, the saved selection is cleared and layers 0 and 4 are
                    // restored as their flags require. Otherwise menuSelection is saved in
                    // savedSelections[2] for the next visit.
                    if (event == 3) {
                        Entity.clearLayer(1);
                        if (nextState == 10) {
                            savedSelections[2] = 0;
                            Entity.overlayActive = false;
                            if (hasCheckpoint) {
                                restoreLayer(0);
                            }
                            if (actorCount >= 0) {
                                restoreLayer(4);
                            }
                        } else {
                            savedSelections[2] = menuSelection;
                        }
                    }
                    if (event == 1) {
                        moveSelection();
                        Entity.updateLayer(1);
                        if (isJustPressed(49184)) {
                            requestSlot(22);
                            switch (entries[menuSelection] & 268435455) {
                                case 48:
                                    setGameState(11);
                                    break;
                                case 61:
                                    frameSkip = false;
                                    setGameState(10);
                                    break;
                                case 72:
                                    openDialog(181);
                                    break;
                                case 62:
                                    openDialog(63);
                                    break;
                                case 39:
                                    openDialog(64);
                                    break;
                                case 47:
                                    setGameState(6);
                                    break;
                                case 66:
                                    // Entry 66 suspends the game, opens the stored URL if one was
                                    // read, waits 200 ms, flags exit and saves settings. An
                                    // exception in these steps skips the ones after it.
                                    suspendGame();
                                    try {
                                        if (currentText != null) {
                                            midlet.platformRequest(currentText);
                                        }
                                        Thread.sleep(200);
                                        exitRequested = true;
                                        Settings.save();
                                    } catch (Exception e2) {
                                    }
                                    break;
                                case 128:
                                    openDialog(17);
                                    break;
                            }
                        } else if (isJustPressed(65536)) {
                            requestSlot(20);
                            if (soundEnabled) {
                                bonusTimer = 5;
                            }
                            frameSkip = false;
                            setGameState(10);
                        }
                    }
                    // Painted only while nextState is -1.
                    if (event == 2 && nextState == -1) {
                        if (redrawNeeded || forceRedraw) {
                            setClip(graphics, 0, 0, 320, 240);
                            if (backBuffer2 == null) {
                                // backBuffer2 holds the frozen gameplay frame tinted when the menu
                                // opened, and it is drawn under the menu on each full repaint.
                                backBuffer2 = Media.images[0][0];
                            }
                            graphics.drawImage(backBuffer2, 0, 0, 0);
                            Entity.renderBackground(false);
                            graphics = null;
                            syncGraphics();
                            setClip(graphics, 0, 0, screenWidth, screenHeight);
                            redrawNeeded = false;
                        }
                        Entity.renderBackground(true);
                        Entity.renderAll();
                        Entity item;
                        if ((item = Entity.focused) != null && item.state == 1) {
                            item.paint(graphics, 0, null);
                        }
                    }
                    return;

                case 10:
                    if (event == 0) {
                        frameSkip = false;
                        resetGame();
                        // Closes the gap opened when gameplay was last left. If gameTime is 10000
                        // and the clock reads 13500, pauseTime grows by 3500 and gameTime returns
                        // to 0.
                        if (gameTime != 0) {
                            pauseTime += System.currentTimeMillis() - gameTime;
                            gameTime = 0;
                        }
                        // Slot 3 and media slots 0 to 4 are released on entering gameplay, so the
                        // loading screen's sprite is no longer available.
                        actorActive[3] = false;
                        actors[3] = null;
                        Entity.clearLayer(1);
                        setTarget(-1, -1);
                        for (int i = 0; i < 5; i++) {
                            Media.unload(i);
                        }
                        // With scenery present, slot 17 is drawn into backBuffer2 centred at 160,
                        // 120. pause() is then called unless input is locked.
                        if (hasScenery()) {
                            Graphics g = backBuffer2.getGraphics();
                            actors[17].drawAnimation(g, 0, 0, 160, 120, 0, 0, 0);
                        }
                        if (!inputLocked && hasScenery()) {
                            pause();
                        }
                        // Starting at 16 means the increment below always passes 5, so the call is
                        // made on entry whenever a spawnType was picked. Only levelKind equal to 2
                        // gives one.
                        frameCounter2 = 16;
                        // The ambient request is considered only on arrival from loading state 3,
                        // or from state 23 with subState2 63, and when no screen or dialog is open
                        // or ambient sound is allowed.
                        if ((previousState == 3 || previousState == 23 && subState2 == 63)
                                && (activeScreen == null && renderer == null || isAmbientAllowed())) {
                            int spawnType = -1;
                            switch (levelKind) {
                                case 2:
                                    spawnType = pickRandom(2, 6);
                                    break;
                                default:
                                    break;
                            }
                            // The request needs a chosen spawnType and also one of these: not in
                            // combat, no enemies, or ammo of at least 5000.
                            if ((!isInCombat() || Entity.enemyCount == 0 || ammo >= 5000) && spawnType != -1) {
                                isSupported();
                                frameCounter2++;
                                if (frameCounter2 >= 5) {
                                    frameCounter2 = 0;
                                    requestVibrate(spawnType, false);
                                }
                            }
                        }
                        clearInput();
                        mode = 3;
                    }
                    if (event == 1) {
                        // Play time is wall-clock time since startTime minus paused and scripted
                        // time. With the clock at 600000, startTime 100000, pauseTime 50000 and
                        // elapsedOffset 20000, it is 430000.
                        Settings.playTime = (int) (System.currentTimeMillis() - startTime - pauseTime - elapsedOffset);
                        // The countdown ends once, on the tick it drops from a positive value to
                        // zero. At that point camera mode 5 is switched back to 0 before
                        // onCountdownEnd runs.
                        if (Entity.countdown > 0) {
                            Entity.countdown--;
                            if (Entity.countdown <= 0) {
                                if (cameraModeIndex == 5) {
                                    setCameraMode(0);
                                }
                                Entity.onCountdownEnd();
                            }
                        }
                        // Leaving this labelled block skips the rest of the world update for the
                        // tick, but the action-key and pause-key checks after it still run.
                        tick: {
                            // Debug flag 7 forces a pause request each tick, and debug flag 8
                            // jumps to state 15.
                            if (debugFlags[7]) {
                                pauseRequested = true;
                            } else if (debugFlags[8]) {
                                setGameState(15);
                                break tick;
                            }
                            // A pending pause request moves to state 16 and skips the world
                            // update. While scenery is shown with input locked and the grid
                            // unfinished, only the camera moves.
                            if (pauseRequested) {
                                pauseRequested = false;
                                setGameState(16);
                            } else if (hasScenery() && inputLocked && !gridDone) {
                                updateCamera();
                            } else {
                                if (renderer != null) {
                                    renderer.update();
                                    // A dialog is skipped with the back key or the skip key only
                                    // when a scripted screen is open, is skippable, and is waiting
                                    // or has finished typing. The screen is then told to skip, and
                                    // the dialog is closed and dropped.
                                    if ((isJustPressed(65536) || isSkipPressed()) && activeScreen != null
                                            && (activeScreen.waiting || !renderer.isTyping()) && activeScreen.skippable) {
                                        if (isJustPressed(65536)) {
                                            requestSlot(22);
                                        }
                                        activeScreen.waiting = false;
                                        activeScreen.skipRequested = true;
                                        renderer.close();
                                        renderer = null;
                                    }
                                    // A dialog that has hidden itself is dropped, so renderer
                                    // stays null until another is opened.
                                    if (renderer != null && !renderer.visible) {
                                        renderer = null;
                                    }
                                }
                                // screenPlaying is true after this tick only when a screen is
                                // still running, is not finished and was not skipped.
                                screenPlaying = false;
                                if (activeScreen != null) {
                                    // frameCounter2 is reset while a screen runs and ambient sound
                                    // is not allowed.
                                    if (!isAmbientAllowed()) {
                                        frameCounter2 = 0;
                                    }
                                    if (activeScreen.isRunning()) {
                                        activeScreen.update(frameDelta);
                                        elapsedOffset += frameDelta;
                                        if (gameState == 0 && animIds[activeScreen.id] == 4165) {
                                            lockWalk2 = false;
                                        }
                                        // The update just made can leave activeScreen null, so it
                                        // is checked again; when it is null, the rest of this
                                        // tick's world update is skipped.
                                        if (activeScreen == null) {
                                            break tick;
                                        }
                                        if (!activeScreen.isFinished()) {
                                            // A skip fast-forwards the screen to its end with
                                            // sound muted, then restores the sound setting. At
                                            // gameState 0, a screen whose animIds entry is 1 is
                                            // not fast-forwarded; a screen id is queued in queuedScreen
                                            // instead.
                                            if (activeScreen.skipRequested) {
                                                boolean oldSound = soundEnabled;
                                                soundEnabled = false;
                                                if (gameState != 0 || animIds[activeScreen.id] != 1) {
                                                    while (!activeScreen.isFinished()) {
                                                        activeScreen.update(frameDelta);
                                                    }
                                                } else {
                                                    queuedScreen = 2848;
                                                }
                                                soundEnabled = oldSound;
                                                activeScreen = null;
                                                resetShake();
                                            } else {
                                                screenPlaying = true;
                                            }
                                        } else {
                                            activeScreen = null;
                                        }
                                        // queuedScreen holds a screen to show once no scripted screen is
                                        // running; -1 means nothing is queued.
                                        if (activeScreen == null && queuedScreen != -1) {
                                            showScreenDefault(queuedScreen);
                                            queuedScreen = -1;
                                        }
                                    }
                                }
                                // The camera is moved after screen updates and before physics, and
                                // needsRefresh repeats that order below.
                                updateCamera();
                                // Example: with ammo 30 and frameDelta 50, ammo drops to -20, is
                                // clamped to 0 and locks walking, and an active player is put in
                                // state 3.
                                if (ammo > 0 && isStateTen) {
                                    ammo -= frameDelta;
                                    if (ammo < 0) {
                                        lockWalk = true;
                                        ammo = 0;
                                        if (isStateTen && Player.active) {
                                            player.setState(3);
                                        }
                                    }
                                }
                                hintTime -= frameDelta;
                                if (hintTime < 0) {
                                    hintTime = 0;
                                }
                                // Physics runs before layer 0 is updated, and both run before the
                                // background sprites are moved.
                                Entity.updatePhysics();
                                Entity.updateLayer(0);
                                if (hasScenery()) {
                                    if (sprites2 != null) {
                                        // Keep pairs ordered by distance from the screen centre
                                        for (int pass = 0; pass < 3; pass++) {
                                            for (int i = 0; i < sprites2.length - 2 - pass; i += 2) {
                                                if (Math.abs(sprites2[i].posX - (cameraX + 40960)) > Math.abs(sprites2[i + 2].posX - (cameraX + 40960))) {
                                                    Entity obj = sprites2[i];
                                                    sprites2[i] = sprites2[i + 2];
                                                    sprites2[i + 2] = obj;
                                                    Entity obj1 = sprites2[i + 1];
                                                    sprites2[i + 1] = sprites2[i + 3];
                                                    sprites2[i + 3] = obj1;
                                                }
                                            }
                                        }
                                        // While scrolling down, even entries start at the left and
                                        // odd entries at the right. Each is recycled once it falls
                                        // more than its margin (13312 for variant 1, 11008
                                        // otherwise) below the view, and is placed back at the
                                        // view bottom with a random animation.
                                        if (isScrollingDown()) {
                                            for (int i = 0; i < sprites2.length; i += 2) {
                                                if (sprites2[i].posY > cameraY + Viewport.height + (sprites2[i].variant == 1 ? 13312 : 11008)) {
                                                    sprites2[i].posX = -29696;
                                                    sprites2[i].posY = cameraY + Viewport.height;
                                                    int roll = pickRandom(1, 3);
                                                    sprites2[i].setAnimation(roll, -1);
                                                }
                                                // A left-side sprite moves right along the bottom
                                                // until it reaches cameraX and then also sinks by 32
                                                // per tick. Its right-side partner mirrors this from
                                                // cameraX + 81920, which is twice the centre offset.
                                                if (sprites2[i].posX >= cameraX) {
                                                    sprites2[i].speedX = 64;
                                                    sprites2[i].speedY = 32;
                                                } else {
                                                    sprites2[i].speedX = 64;
                                                    sprites2[i].speedY = 0;
                                                }
                                                sprites2[i].move();
                                                if (sprites2[i + 1].posY > cameraY + Viewport.height + (sprites2[i + 1].variant == 1 ? 13312 : 11008)) {
                                                    sprites2[i + 1].posX = 111616;
                                                    sprites2[i + 1].posY = cameraY + Viewport.height;
                                                    int roll = pickRandom(1, 3);
                                                    sprites2[i + 1].setAnimation(roll, -1);
                                                }
                                                if (sprites2[i + 1].posX <= cameraX + 81920) {
                                                    sprites2[i + 1].speedX = -64;
                                                    sprites2[i + 1].speedY = 32;
                                                } else {
                                                    sprites2[i + 1].speedX = -64;
                                                    sprites2[i + 1].speedY = 0;
                                                }
                                                sprites2[i + 1].move();
                                            }
                                        } else {
                                            for (int i = 0; i < sprites2.length; i += 2) {
                                                // In the other direction, a sprite that leaves past
                                                // its margin (46080 for variant 1, 40960 otherwise)
                                                // is placed a quarter margin from the centre, below
                                                // the view. For variant 1 the left one goes to
                                                // cameraX + 40960 - 11520 = cameraX + 29440.
                                                if (sprites2[i].posX < cameraX - (sprites2[i].variant == 1 ? 46080 : 40960)) {
                                                    sprites2[i].posX = cameraX + 40960 - ((sprites2[i].variant == 1 ? 46080 : 40960) >> 2);
                                                    sprites2[i].posY = cameraY + Viewport.height + (sprites2[i].variant == 1 ? 13312 : 11008);
                                                    int roll = pickRandom(1, 3);
                                                    sprites2[i].setAnimation(roll, -1);
                                                }
                                                // Sprites below the view rise by 32 per tick while
                                                // drifting outward, then move only sideways once
                                                // inside it.
                                                if (sprites2[i].posY > cameraY + Viewport.height) {
                                                    sprites2[i].speedX = -64;
                                                    sprites2[i].speedY = -32;
                                                } else {
                                                    sprites2[i].speedX = -64;
                                                    sprites2[i].speedY = 0;
                                                }
                                                sprites2[i].move();
                                                if (sprites2[i + 1].posX > cameraX + 81920 + (sprites2[i + 1].variant == 1 ? 46080 : 40960)) {
                                                    sprites2[i + 1].posX = cameraX + 40960 + ((sprites2[i + 1].variant == 1 ? 46080 : 40960) >> 2);
                                                    sprites2[i + 1].posY = cameraY + Viewport.height + (sprites2[i + 1].variant == 1 ? 13312 : 11008);
                                                    int roll = pickRandom(1, 3);
                                                    sprites2[i + 1].setAnimation(roll, -1);
                                                }
                                                if (sprites2[i + 1].posY > cameraY + Viewport.height) {
                                                    sprites2[i + 1].speedX = 64;
                                                    sprites2[i + 1].speedY = -32;
                                                } else {
                                                    sprites2[i + 1].speedX = 64;
                                                    sprites2[i + 1].speedY = 0;
                                                }
                                                sprites2[i + 1].move();
                                            }
                                        }
                                    }
                                    if (actorsB != null) {
                                        for (int pass = 0; pass < 3; pass++) {
                                            for (int i = 0; i < actorsB.length - 2 - pass; i += 2) {
                                                if (Math.abs(actorsB[i].posX - (cameraX + 40960)) > Math.abs(actorsB[i + 2].posX - (cameraX + 40960))) {
                                                    Entity obj = actorsB[i];
                                                    actorsB[i] = actorsB[i + 2];
                                                    actorsB[i + 2] = obj;
                                                    Entity obj1 = actorsB[i + 1];
                                                    actorsB[i + 1] = actorsB[i + 3];
                                                    actorsB[i + 3] = obj1;
                                                }
                                            }
                                        }
                                        // The second set moves the same way, but vertically with a
                                        // slight sideways drift of 4. On the way down, members are
                                        // recycled below the view past a margin of 16896 for
                                        // variant 0 or 5632 otherwise, and restart at the view
                                        // top, 20480 either side of the centre.
                                        if (isScrollingDown()) {
                                            for (int i = 0; i < actorsB.length; i += 2) {
                                                if (actorsB[i].posY > cameraY + Viewport.height + (actorsB[i].variant == 0 ? 16896 : 5632)) {
                                                    actorsB[i].posX = cameraX + 40960 - 20480;
                                                    actorsB[i].posY = cameraY;
                                                    int roll = pickRandom(0, 2);
                                                    actorsB[i].setAnimation(roll, -1);
                                                }
                                                actorsB[i].speedX = 4;
                                                actorsB[i].speedY = 16;
                                                actorsB[i].move();
                                                if (actorsB[i + 1].posY > cameraY + Viewport.height + (actorsB[i + 1].variant == 0 ? 16896 : 5632)) {
                                                    actorsB[i + 1].posX = cameraX + 40960 + 20480;
                                                    actorsB[i + 1].posY = cameraY;
                                                    int roll = pickRandom(0, 2);
                                                    actorsB[i + 1].setAnimation(roll, -1);
                                                }
                                                actorsB[i + 1].speedX = -4;
                                                actorsB[i + 1].speedY = 16;
                                                actorsB[i + 1].move();
                                            }
                                        } else {
                                            // On the way up, members that pass above the view by
                                            // their margin restart below it, 10240 either side of
                                            // the centre, and rise by 16 per tick.
                                            for (int i = 0; i < actorsB.length; i += 2) {
                                                if (actorsB[i].posY < cameraY - (actorsB[i].variant == 0 ? 16896 : 5632)) {
                                                    actorsB[i].posX = cameraX + 40960 - 10240;
                                                    actorsB[i].posY = cameraY + Viewport.height + (actorsB[i].variant == 0 ? 16896 : 5632);
                                                    int roll = pickRandom(0, 2);
                                                    actorsB[i].setAnimation(roll, -1);
                                                }
                                                actorsB[i].speedX = -4;
                                                actorsB[i].speedY = -16;
                                                actorsB[i].move();
                                                if (actorsB[i + 1].posY < cameraY - (actorsB[i + 1].variant == 0 ? 16896 : 5632)) {
                                                    actorsB[i + 1].posX = cameraX + 40960 + 10240;
                                                    actorsB[i + 1].posY = cameraY + Viewport.height + (actorsB[i + 1].variant == 0 ? 16896 : 5632);
                                                    int roll = pickRandom(0, 2);
                                                    actorsB[i + 1].setAnimation(roll, -1);
                                                }
                                                actorsB[i + 1].speedX = 4;
                                                actorsB[i + 1].speedY = -16;
                                                actorsB[i + 1].move();
                                            }
                                        }
                                    }
                                }
                                Entity.updateAll();
                                if (hasScenery()) {
                                    Entity.updateScenery();
                                }
                                // A refresh request repeats the camera, physics and layer 0
                                // updates once in the same tick. The flag is cleared before those
                                // calls, so a request raised during them waits for the next tick.
                                if (needsRefresh) {
                                    needsRefresh = false;
                                    updateCamera();
                                    Entity.updatePhysics();
                                    Entity.updateLayer(0);
                                }
                                // Dead entities are removed last, after every update in the tick
                                // has seen them.
                                Entity.removeDead();
                            }
                        }
                        // Key 1 acts on the controlled entity only when it can act, is not in
                        // action 4, has no unfinished task and no dialog is open. An armed entity
                        // that is not firing and has no target cancels its task and starts firing.
                        // An unarmed, idle one toggles aiming and loses its locked target.
                        if (isJustPressed(1)) {
                            if (Entity.controlled != null) {
                                if (Entity.controlled.canAct()) {
                                    if (((Entity) Entity.controlled).action != 4 && (Entity.controlled.task == null || Entity.controlled.task.done)) {
                                        if (renderer == null) {
                                            if (Entity.controlled.armed) {
                                                if (!Entity.controlled.firing) {
                                                    if (Entity.controlled.target == null) {
                                                        if (Entity.controlled.task != null) {
                                                            Entity.controlled.task.cancel();
                                                            Entity.controlled.task = null;
                                                        }
                                                        Entity.controlled.firing = true;
                                                        Entity.controlled.target = null;
                                                        ((Entity) Entity.controlled).action = 0;
                                                        Entity.controlled.aiming = false;
                                                    }
                                                }
                                            } else if (Entity.controlled.task == null && !Entity.controlled.firing) {
                                                Entity.controlled.aiming = !Entity.controlled.aiming;
                                                Entity.controlled.lockedTarget = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The pause menu opens on the key, or without a key when forceRedraw is
                        // set while frameSkip is off. frameSkip is set on the way so this fires
                        // once, and savedSelections[2] is cleared so no old selection is restored.
                        if (isJustPressed(32768) || (forceRedraw && !frameSkip)) {
                            if (isJustPressed(32768)) {
                                stopVibrate();
                                requestSlot(22);
                                if (soundEnabled) {
                                    bonusTimer = 3;
                                }
                            }
                            frameSkip = true;
                            savedSelections[2] = 0;
                            setGameState(7);
                        }
                    }
                    if (event == 2) {
                        renderGame();
                    }
                    // Events 3 and 4 open the gap that the next entry closes by adding to
                    // pauseTime, so time spent outside gameplay is not counted as play.
                    if (event == 4 && gameTime == 0) {
                        gameTime = System.currentTimeMillis();
                    }
                    // Event 5 sets frameSkip, which also stops forceRedraw from opening the pause
                    // menu by itself.
                    if (event == 5) {
                        frameSkip = true;
                    }
                    if (event == 3) {
                        if (gameTime == 0) gameTime = System.currentTimeMillis();
                    }
                    return;

                case 11:
                    if (event == 0) {
                        // Info screen: back returns to whichever state opened it, and each tick
                        // updates layer 1 with entities frozen.
                        setTarget(-2, -1);
                        Entity.clearLayer(1);
                        loadScript(scripts[9], 1);
                        redrawNeeded = true;
                    }
                    if (event == 1) {
                        if (isJustPressed(65536)) {
                            requestSlot(20);
                            if (soundEnabled) {
                                bonusTimer = 5;
                            }
                            setGameState(previousState);
                        } else {
                            Entity.frozen = true;
                            Entity.updateLayer(1);
                            Entity.frozen = false;
                        }
                    }
                    if (event == 2) {
                        if (redrawNeeded || forceRedraw) {
                            Entity.frozen = true;
                            Entity.paintLayer(1);
                            Entity.frozen = false;
                            // Setting the flag inside its own branch keeps this screen repainting
                            // on every frame once the first repaint has happened.
                            redrawNeeded = true;
                        }
                    }
                    if (event == 3) {
                        Entity.clearLayer(1);
                    }
                    return;

                case 12:
                    if (event == 0) {
                        Entity.clearLayer(1);
                        loadScript(scripts[14], 1);
                        redrawNeeded = true;
                        // The target differs when the text screen is opened from state 21 rather
                        // than from a menu.
                        setTarget(previousState != 21 ? -2 : 5, -1);
                        String text = creditsText = getPageString(69);
                        // The only argument is the MIDlet-Version property, so only a %s0
                        // placeholder has a value to insert.
                        String[] args = new String[]{midlet.getAppProperty("MIDlet-Version")};
                        String formatted;
                        // Replace "%sN" placeholders with args[N]
                        if (text.indexOf(37) < 0) {
                            formatted = text;
                        } else {
                            StringBuffer result = new StringBuffer();
                            int previous = 0;
                            int position = 0;
                            do {
                                // Character 37 is '%'. For example, "v%s0" becomes "v" followed by
                                // args[0]. A '%' at the end, or "%s" without a digit after it, is
                                // copied as written.
                                position = text.indexOf(37, position);
                                if (position < 0 || position == text.length() - 1) {
                                    result.append(text.substring(previous));
                                    position = -1;
                                } else if (text.charAt(position + 1) == 's') {
                                    int count = -1;
                                    if (position + 2 < text.length()) {
                                        count = text.charAt(position + 2) - '0';
                                    }
                                    if (count < 0 || count > 9) {
                                        position++;
                                    } else {
                                        result.append(text.substring(previous, position));
                                        result.append(args[count]);
                                        // The cursor and the copy start both jump past the three
                                        // placeholder characters, so the next copy begins right
                                        // after the digit.
                                        previous = position += 3;
                                    }
                                } else {
                                    position++;
                                }
                            } while (position >= 0);
                            formatted = result.toString();
                        }
                        creditsText = formatted;
                        // The wrap result is read with element 0 as the number of lines, and tick
                        // handling multiplies it by the line height to get the text height.
                        textWidths = actors[1].wrapText(creditsText, 290, false);
                        // The text starts just below the bottom of the screen and moves up by step
                        // pixels per tick.
                        scriptIndex = screenHeight;
                        cutsceneStep = 0;
                        // From state 21, track 0 starts at once. Otherwise the state waits 500 ms
                        // and starts it only if media status is nonzero.
                        if (previousState == 21) {
                            requestVibrate(0, true);
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {
                            }
                            if (Media.status() != 0) {
                                requestVibrate(0, true);
                            }
                        }
                    }
                    if (event == 5) {
                        clearInput();
                    }
                    if (event == 4) {
                        clearInput();
                        if (Media.status() != 0) {
                            requestVibrate(0, true);
                        }
                    }
                    if (event == 1) {
                        if (!isSupported() && Media.status() == 0) {
                            requestVibrate(0, true);
                        }
                        // Scroll speed is 2 pixels per tick, 4 while a key in mask 2304 is pressed
                        // or held, and 1 for a key in mask 1028.
                        int step = 2;
                        int totalHeight = textWidths[0] * actors[1].getLineHeight();
                        // Back from state 21 first shows the end prompt (cutsceneStep 1) when the
                        // portal is available. Without the portal it goes to the loading state in
                        // mode 2, heading for state 5. From any other state, back returns to
                        // previousState.
                        if (isJustPressed(65536)) {
                            if (previousState == 21) {
                                if (cutsceneStep != 1) {
                                    cutsceneStep = 1;
                                    requestSlot(20);
                                    if (Portal.isAvailable()) {
                                        // Places the text fully above the top edge, and the frozen
                                        // scroll keeps it there while the prompt shows.
                                        scriptIndex = -totalHeight - (screenHeight * 3) / 2;
                                        setTarget(-1, -1);
                                    } else {
                                        mode = 2;
                                        pendingAction = 5;
                                        setGameState(3);
                                    }
                                }
                            } else {
                                requestSlot(20);
                                setGameState(previousState);
                            }
                        } else if (cutsceneStep == 1 && isJustPressed(16416) && previousState == 21) {
                            requestSlot(22);
                            if (Portal.isAvailable()) {
                                setGameState(13);
                            } else {
                                mode = 2;
                                pendingAction = 5;
                                setGameState(3);
                            }
                        } else if (isJustPressed(2304) || isHeld(2304)) {
                            step = 4;
                        } else if (isHeld(1028) || isJustPressed(1028)) {
                            step = 1;
                        }
                        // While the end prompt is shown, the text position stays frozen.
                        if (cutsceneStep == 1) {
                            return;
                        }
                        // The text wraps back to the bottom after moving well past the top. With
                        // 20 lines of 16 pixels and a 240-pixel screen, the limit is -320 - 360 -
                        // 350 = -1030.
                        if (scriptIndex > -totalHeight - screenHeight * 3 / 2 - 350) {
                            scriptIndex -= step;
                        } else {
                            scriptIndex = screenHeight;
                        }
                    }
                    if (event == 2) {
                        // A full repaint also rewraps the text and redraws the frame from slot 27,
                        // and each frame after that only clears the band from y 25 and redraws the
                        // text.
                        if (redrawNeeded || forceRedraw) {
                            graphics.setClip(0, 0, 320, 240);
                            Entity.renderBackground(false);
                            graphics = null;
                            syncGraphics();
                            redrawNeeded = false;
                            textWidths = actors[1].wrapText(creditsText, 290, false);
                            graphics.setColor(0);
                            fillRect(graphics, 0, 25, 320, 240);
                            actors[27].drawAnimation(graphics, 14, 0, 0, 240, 0, 0, 0);
                        }
                        graphics.setColor(0);
                        fillRect(graphics, 0, 25, 320, 190);
                        actors[1].setPalette(0);
                        // The text is clipped to the band from y 30 to y 210, so it appears and
                        // disappears inside the frame.
                        setClip(graphics, 0, 30, 320, 180);
                        actors[1].setPalette(0);
                        actors[1].drawWrappedText(graphics, creditsText, textWidths, screenWidth >> 1, scriptIndex, 0, 999, 17, -1, false);
                        setClip(graphics, 0, 0, 320, 240);
                        // The end prompt is drawn over everything, and the portal message only
                        // when the portal is available.
                        if (cutsceneStep == 1) {
                            if (previousState == 21) {
                                setTarget(-1, -1);
                                if (Portal.isAvailable()) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 320, 240);
                                    String message = getPageString(116);
                                    actors[1].setPalette(0);
                                    textWidths = actors[1].wrapText(message, screenWidth - 30, false);
                                    actors[1].drawWrappedText(graphics, message, textWidths, screenWidth >> 1, 120, 0, 999, 3, -1, false);
                                }
                                showTimedMessage(1, 0);
                            }
                        }
                    }
                    return;

                case 13:
                    if (event == 0) {
                        setTarget(-1, -1);
                        setInputMode(0, true);
                        String message = getPageString(14);
                        Portal.start(message, 0);
                    }
                    if (event == 1) {
                        // Keys are turned into the codes Portal.handleKey expects, checked in this
                        // order; with no key pressed, 0 is passed.
                        int direction = 0;
                        if (isJustPressed(1028)) {
                            direction = 21;
                        } else if (isJustPressed(2304)) {
                            direction = 32;
                        } else if (isJustPressed(4112)) {
                            direction = 23;
                        } else if (isJustPressed(8256)) {
                            direction = 24;
                        } else if (isJustPressed(49184)) {
                            direction = 25;
                        } else if (isJustPressed(65536)) {
                            direction = 26;
                        }
                        // When the portal reports it is done, the main menu is reopened with
                        // isLevelStarted set so it restarts the title track.
                        if (Portal.handleKey(direction)) {
                            isLevelStarted = true;
                            setGameState(5);
                        }
                    }
                    if (event == 2) {
                        Portal.paint(graphics);
                    }
                    // Events 4 and 5 hide and show the portal view.
                    if (event == 4) {
                        Portal.setVisible(false);
                    }
                    if (event == 5) {
                        Portal.setVisible(true);
                    }
                    return;

                case 15:
                    // States 15 to 23 with a case are handled by their own methods with the same
                    // event codes.
                    handleState15(event);
                    return;

                case 16:
                    handleState16(event);
                    return;

                case 18:
                    handleState18(event);
                    return;

                case 19:
                    handleState19(event);
                    return;

                case 21:
                    handleState21(event);
                    return;

                case 22:
                    handleState22(event);
                    return;

                case 23:
                    handleState23(event);
                    return;
            }
        } catch (Exception e) {
        }
    }
}
