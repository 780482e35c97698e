/*
 * Runs the menu, settings, link, exit, credits and confirm screens of a MIDP canvas game. Each
 * screen handler is called with a phase number: 0 builds the screen on entry, 1 reads keys and
 * moves to another screen, 2 draws, and 3 tidies up when leaving (the credits handler also reacts
 * to 4 and 5). All state is static and shared between handlers. The current menu's entry codes
 * live in frameIndices and itemCount, the selection in cursor and overflow, and redraw requests in
 * needsRepaint and dirty. Drawing goes through g, which the handlers point back at paintGraphics
 * after a full redraw, and savedSelection lets some screens restore their cursor on the next
 * visit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {

    public static int mode;
    public static int gameState;
    /**
     * The phase-2 handlers of the link and confirm screens draw nothing unless this is -1, and the
     * link screen's exit phase reads it to tell a move to state 10 from other exits.
     */
    public static int nextState;
    static boolean running;
    static boolean paused;
    public static Sprite font;
    private static String supportUrl;
    private static int menuState;
    private static int menuDepth;
    public static int scrollY;
    /**
     * Code arrays handed to setItems when a screen builds its menu; the low 28 bits of each
     * resulting entry are the code that the switch statements match.
     */
    private static int[] mainMenuCodes;
    private static int[] optionsMenuCodes;
    private static int[] confirmMenuCodes;
    private static int[] settingsMenuCodes;
    /**
     * Cursor memory across visits: slot 0 is written when the main menu exits, slot 1 is zeroed
     * when the main menu opens screen 6, and slot 2 holds the link screen's cursor.
     */
    private static int[] savedSelection;
    /**
     * Menu entry codes for the current screen; the low 28 bits (mask 268435455) are the item code
     * and the top bit marks an entry the cursor must skip.
     */
    public static int[] frameIndices;
    /**
     * Index into frameIndices of the highlighted entry; every entry phase leaves it at -1, and the
     * menu is not drawn while it is -1.
     */
    public static int cursor;
    /**
     * Number of rows scrolled past at the top, raised when the cursor moves beyond the visible
     * window of animState rows.
     */
    public static int overflow;
    /**
     * Count of valid entries at the front of frameIndices; searches never look past it.
     */
    private static int itemCount;
    /**
     * Used as the number of menu rows visible at once when deciding whether to scroll.
     */
    private static int animState;
    private static Image[][][] images;
    private static byte[][] animationData;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static boolean urlVisited;
    public static boolean soundOn;
    public static int lastKey;
    static int currentAction;
    private static byte[][] dataBlocks;
    private static Sprite fontSmall;
    private static Sprite fontLarge;
    private static byte[] rawData;
    private static long startTime;
    private static short[][] animFrames;
    public static boolean hintVisible;
    public static byte[][][] levelTables;
    public static int offsetX;
    public static int offsetY;
    public static int tickCount;
    public static boolean loading;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int selectedLevel;
    public static boolean inputLocked;
    public static int score;
    public static int lives;
    public static int level;
    public static int bonus;
    public static int timer;
    public static int[] counters;
    private static byte[] unlockFlags;
    /**
     * Set when the credits screen hands off to screen 3; the main menu's entry phase clears it and
     * restarts scene 0 if a sound is still counted.
     */
    private static boolean resumeMusic;
    static boolean keysLocked;
    static boolean touchActive;
    static boolean confirmed;
    static boolean frozen;
    /**
     * Lets the credits screen skip its first toggleHint call when it was entered with progress and
     * nothing playing.
     */
    private static boolean skipHint;
    public static int stateFlags;
    private static boolean confirmShown;
    public static TextRenderer[] sprites;
    private static String text;
    public static int screenPhase;
    /**
     * Layout result for the credits text; element 0 is multiplied by the line height, so it acts
     * as the line count.
     */
    private static short[] layoutData;
    public static boolean needsRepaint;
    private static Image bufferImage;
    /**
     * Current drawing target: the link screen points it at bufferImage in mode 10, and the phase-2
     * handlers point it back at paintGraphics after a full redraw.
     */
    public static Graphics g = null;
    private static Graphics paintGraphics = null;
    static boolean dirty;
    /**
     * Logical screen size; the credits scroll limits and the half-width text centre are computed
     * from these.
     */
    static int screenWidth = 640;
    static int screenHeight = 360;
    private static MIDlet midlet;
    /**
     * Tick counter whose bit with value 8 drives the blinking hint button.
     */
    static int frameTick;
    private static int pendingFlags;

    private static void drawHintButton(int sheet, int color) {
        // Shows the button only while the bit with value 8 is set, so with a counter stepping by
        // one it is hidden for ticks 0 to 7, shown for 8 to 15, and so on.
        if ((frameTick & 8) == 0) {
            return;
        }
        sprites[sheet].setColor(color);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the string is centred on x 320 with its
        // top at y 316.
        sprites[sheet].drawString(g, getString(40), 320, 316, 17);
        // Resets the sheet's colour to 0 so later text drawn with this sheet does not inherit the
        // hint colour.
        sprites[sheet].setColor(0);
    }

    /**
     * Takes an entry out of the current menu by code and keeps the MenuScreen items that point at
     * menu positions consistent; nothing happens when the code is not in the list.
     */
    private static void removeEntity(int code) {
        int index = findScreenIndex(code);
        if (index == -1) return;
        markItem(code, true);
        for (int k = 0; k < MenuScreen.count; k++) {
            MenuScreen item = MenuScreen.menuItems[k];
            // Only kind-43 items carry a menu position, held in slots[12].
            if (item.kind == 43) {
                if (item.slots[12] == index) {
                    // The item tied to the removed position, and a kind-1 item directly after it,
                    // get flag 131072; the bounds check keeps k + 1 within count.
                    if (item.checkFlag(80)) item.addFlag(131072);
                    if ((k + 1 < MenuScreen.count) &&
                            ((item = MenuScreen.menuItems[(k + 1)]).kind == 1))
                        item.addFlag(131072);
                }
                else if (item.slots[12] > index) {
                    // Positions after the removed one move down by one, as if that entry no longer
                    // counted; for example, with index 2, a slot holding 5 becomes 4.
                    item.slots[12] -= 1;
                }
            }
        }
        // Called once after all items are adjusted, so the rebuild sees the final positions.
        MenuScreen.rebuild();
    }

    /**
     * Compares only the low 28 bits, so an entry carrying the skip flag still matches its code;
     * returns -1 when the code is absent or itemCount is 0.
     */
    public static int findScreenIndex(int code) {
        for (int i = 0; i < itemCount; i++) {
            if ((frameIndices[i] & 268435455) == code) return i;
        }
        return -1;
    }

    private void runMainScreen(int phase) {
        if (phase == 0) {
            setItems(0, mainMenuCodes, 9);
            setPointer(-3, -1);
            screenPhase = 1;
            needsRepaint = true;
            // -60 is ~59, which clears the stateFlags bits with values 1, 2, 8, 16 and 32 and
            // keeps all others.
            stateFlags &= -60;
            MenuScreen.reset(1);
            runScript(animationData[3], 1);
            // A locked profile loses both entries 67 and 70; an unlocked profile without the bonus
            // loses only 70.
            if (!Profile.isUnlocked()) {
                removeEntity(67);
                removeEntity(70);
            }
            else if (!Profile.hasBonus()) {
                removeEntity(70);
            }
            // resumeMusic is consumed here, so the scene restarts at most once per hand-off from
            // the credits screen.
            if (Sprite.countOf(0) != 0 && resumeMusic) {
                resumeMusic = false;
                switchScene(0, false);
            }
            cursor = -1;
            // skip entries whose top bit marks them as not selectable
            do {
                cursor++;
                // Crossing the bottom of the visible window adds a scrolled row, and wrapping past
                // the last entry resets both cursor and overflow; because cursor is set back to -1
                // right after the scan, its lasting effect is on overflow.
                if (cursor > overflow + animState - 1) overflow++;
                if (cursor == itemCount) {
                    cursor = 0;
                    overflow = 0;
                }
            } while ((frameIndices[cursor] & 0x80000000) == Integer.MIN_VALUE);
            cursor = -1;
            stateFlags &= -9;
        }
        if (phase == 3) {
            savedSelection[0] = cursor;
            MenuScreen.reset(1);
        }
        if (phase == 1) {
            scrollSelection();
            MenuScreen.tick(1);
            if (isKeyHeld(49184)) {
                playSound(22);
                // Matches on the code without its flag bits; an entry whose code is not listed
                // does nothing beyond the sound.
                switch (frameIndices[cursor] & 268435455) {
                    case 70:
                        Profile.openProfile();
                        break;
                    case 67:
                    case 68:
                    case 69:
                        setScreen(13);
                        break;
                    case 66:
                        setScreen(22);
                        break;
                    case 73:
                        setScreen(6);
                        savedSelection[1] = 0;
                        break;
                    case 75:
                        setScreen(11);
                        break;
                    // No break: code 273 also sets the stateFlags bit with value 2 and then opens
                    // screen 3 exactly as code 103 does.
                    case 273:
                        stateFlags |= 2;
                    case 103:
                        menuDepth = 10;
                        menuState = 1;
                        setScreen(3);
                }
            } else if (isKeyTapped(65536)) {
                playSound(22);
                setPendingScreen(41);
            }
        }
        if (phase == 2) {
            // A full redraw request turns the menu off once before it is turned back on every
            // frame.
            if ((needsRepaint) || (dirty)) {
                MenuScreen.setActive(false);
                needsRepaint = false;
            }
            MenuScreen.setActive(true);

            MenuScreen menu;
            if ((menu = MenuScreen.activeMenu) != null &&
                    (menu.kind == 1)) if (cursor > -1) menu.draw(g, 0, null);
        }
    }

    private static void runSettingsScreen2(int phase) {
        if (phase == 0) {
            // Both toggles are reloaded from the saved flags on each entry, so they match what
            // InputManager last stored.
            musicOn = InputManager.musicFlag == 1;
            soundOn = InputManager.hudFlag == 1;
            setItems(1, settingsMenuCodes, 6);
            setPointer(-2, -1);
            if ((hasSave()) && (!isFlagSet(1)))
                markItem(94, false);
            // The stateFlags bit with value 1 selects an alternative layout: entries 48 and 77 are
            // marked, the first 94 becomes 75, and 73 goes to slot 17 instead of 4.
            if ((stateFlags & 1) != 0) {
                markItem(48, true);
                for (int i = 0; i < itemCount; i++) {
                    // Compares the raw value, so a 94 entry carrying flag bits is not matched and
                    // not replaced.
                    if (frameIndices[i] != 94) continue;
                    frameIndices[i] = 75;
                    break;
                }
                markItem(77, true);
                setSlot(17, 73);
            }
            else {
                setSlot(4, 73);
            }
            screenPhase = 1;
            needsRepaint = true;
            cursor = -1;
        }
        if (phase == 3) {
            MenuScreen.reset(1);
        }
        if (phase == 1) {
            scrollSelection();
            MenuScreen.tick(1);
            if (isKeyHeld(49184)) {
                switch (frameIndices[cursor] & 268435455) {
                    case 75:
                        playSound(22);
                        setScreen(11);
                        break;
                    case 48:
                        playSound(22);
                        setScreen(18);
                        break;
                    case 77:
                        playSound(22);
                        setScreen(12);
                        break;
                    case 94:
                        playSound(22);
                        setPendingScreen(97);
                        break;
                    case 95:
                        playSound(22);
                        // The assignment toggles vibrateOn; a 300 ms vibration plays only when the
                        // setting was just turned on, and the new value is saved either way.
                        if (vibrateOn = !vibrateOn)
                            vibrate(300);
                        InputManager.save();
                        break;
                    case 297:
                        musicOn = (!musicOn);
                        playSound(22);
                        InputManager.musicFlag = (musicOn ? 1 : 0);
                        InputManager.save();
                        break;
                    case 32:
                        toggleHint(0, true);
                        soundOn =
                                (!soundOn);
                        // The scene restarted after the toggle follows the same layout bit used on
                        // entry: scene 8 for the alternative layout, scene 0 otherwise.
                        if ((stateFlags & 1) != 0)
                            switchScene(8, false);
                        else {
                            switchScene(0, false);
                        }
                        InputManager.hudFlag = (soundOn ? 1 : 0);
                        InputManager.save();
                }
                needsRepaint = true;

            }
            else if (isKeyTapped(65536)) {
                playSound(20);
                // Back goes to screen 7 or 5 depending on the same layout bit.
                if ((stateFlags & 1) != 0) setScreen(7);
                else
                    setScreen(5);
                needsRepaint = true;
            }
            // In mode 7 the screen asks for a full redraw every tick.
            if (mode == 7) needsRepaint = true;
        }
        if (phase == 2) {
            if ((needsRepaint) || (dirty)) {
                // When fewer entries exist than a four-row window holds, MenuScreen.count drops by
                // four per missing row, because the shift binds looser than the subtraction; with
                // itemCount 3 the count falls by 4 and animState becomes 3.
                if ((itemCount < animState) && (animState == 4)) {
                    MenuScreen.count -= (4 - itemCount << 2);
                    animState = itemCount;
                }
                MenuScreen.setActive(false);

                g = null;
                // Menus are redrawn through the old g; later drawing goes through paintGraphics.
                g = paintGraphics;
                setClipRect(g, 0, 0, screenWidth, screenHeight);
                needsRepaint = false;
            }
            MenuScreen.setActive(true);

            MenuScreen menu;
            if ((menu = MenuScreen.activeMenu) != null &&
                    (menu.kind == 1)) if (cursor > -1) menu.draw(g, 0, null);
        }
    }

    private void runLinkScreen(int phase) {
        if (phase == 0) {
            setItems(2, optionsMenuCodes, 4);
            setPointer(-2, -1);
            // In mode 10 the screen first clears buffers with frozen set during the call, then
            // fills the whole 640 by 360 buffer image with one colour before restoring black as
            // the paint colour.
            if (mode == 10) {
                gameState = 10;
                frozen = true;
                resetBuffers();
                frozen = false;
                g = bufferImage.getGraphics();

                setPaintColor(-583771049);
                fillArea(0, 0, 640, 360);
                setPaintColor(-16777216);

                gameState = 7;
                cursor = 0;
                if ((hasProgress()) &&
                        (!isLocked(currentAction))) {
                }
            }
            else if (savedSelection[2] != 0) {
                // Otherwise the cursor remembered from the last exit, if not zero, is taken.
                cursor = savedSelection[2];
            }
            if (!InputManager.isSaved())
                markItem(235, true);
            markItem(104, true);
            String str;
            // With no URL-SUPPORT property, or a value of "0", entry 109 is marked.
            if (((str = midlet.getAppProperty("URL-SUPPORT")) == null) ||
                    (str.compareTo("0") == 0)) {
                markItem(109, true);
            }
            else if (mode == 10) {
                cursor += 1;
            }
            // 102 is placed in slot 4 when InputManager reports a save and in slot 8 otherwise.
            setSlot(InputManager.isSaved() ? 4 : 8, 102);
            if (Sprite.countOf(0) == 19)
                Sprite.clear(0);
            else if (Sprite.countOf(0) == 19)
                Sprite.clear(0);
            resetInput();
            screenPhase = 1;
            needsRepaint = true;
            overflow = 0;
            // Whatever cursor was set above, it ends at -1 like every other entry phase.
            cursor = -1;
        }
        if (phase == 3) {
            MenuScreen.reset(1);
            // Leaving for state 10 forgets the cursor, so the next visit starts fresh. Any other
            // exit remembers it in savedSelection[2].
            if (nextState == 10) {
                savedSelection[2] = 0;
                MenuScreen.hasSelection = false;
                if (selectedLevel >= 0) {
                    // Leaving for state 10 with a level selected also sets the pendingFlags bit
                    // with value 0x10.
                    pendingFlags |= 0x10;
                }
            } else {
                savedSelection[2] = cursor;
            }
        }
        if (phase == 1) {
            scrollSelection();
            MenuScreen.tick(1);
            if (isKeyHeld(49184)) {
                playSound(22);
                switch (frameIndices[cursor] & 268435455) {
                    case 74:
                        setScreen(6);
                        break;
                    case 75:
                        setScreen(11);
                        break;
                    case 109:
                        clearPaintBuffers();
                        try {
                            // A null supportUrl skips the request, but the wait, the urlVisited
                            // flag and the save still happen; any exception thrown before those
                            // steps leaves urlVisited unchanged.
                            if (supportUrl != null)
                                midlet.platformRequest(supportUrl);
                            Thread.sleep(200L);
                            urlVisited = true;
                            InputManager.save();
                        }
                        catch (Exception ignored) {
                        }
                        break;
                    case 104:
                        confirmShown = false;
                        setScreen(10);
                        break;
                    case 105:
                        setPendingScreen(106);
                        break;
                    case 340:
                        setPendingScreen(41);
                        break;
                    case 235:
                        setPendingScreen(393);
                        break;
                    case 63:
                        setPendingScreen(107);
                }
            } else if (isKeyTapped(65536)) {
                playSound(20);
                confirmShown = false;
                setScreen(10);
            }
        }
        if (phase == 2) {
            // No drawing while a screen switch is pending.
            if (nextState != -1) return;
            if ((needsRepaint) || (dirty)) {
                setClipRect(g, 0, 0, 640, 360);

                g.setColor(0);
                // The full-redraw path clears the whole screen to black through the old g before
                // switching to paintGraphics.
                fillRect(g, 0, 0, 640, 360);

                MenuScreen.setActive(false);

                g = null;
                g = paintGraphics;
                setClipRect(g, 0, 0, screenWidth, screenHeight);
                needsRepaint = false;
            }
            MenuScreen.setActive(true);

            MenuScreen menu;
            if ((menu = MenuScreen.activeMenu) != null &&
                    (menu.kind == 1)) if (cursor > -1) menu.draw(g, 0, null);
        }
    }

    private static void runExitScreen(int phase) {
        if (phase == 0) {
            setPointer(-2, -1);

            MenuScreen.reset(1);
            // Loads animation script 9 into menu 1; this screen has no selectable entries, only
            // the back key.
            runScript(animationData[9], 1);
            needsRepaint = true;
        }
        if (phase == 1) {
            if (isKeyTapped(65536)) {
                playSound(20);
                // Back returns to whichever screen mode holds.
                setScreen(mode);
            }
            else {
                // drawPass is set only for the duration of the tick and the frame draw and then
                // cleared.
                MenuScreen.drawPass = true;
                MenuScreen.tick(1);
                MenuScreen.drawPass = false;
            }
        }
        if ((phase == 2) && ((needsRepaint) || (dirty))) {
            MenuScreen.drawPass = true;
            MenuScreen.drawFrame(1);
            MenuScreen.drawPass = false;
            // needsRepaint is set again after drawing, so once a redraw starts the frame is
            // redrawn on every later draw phase.
            needsRepaint = true;
        }
        if (phase == 3)
            MenuScreen.reset(1);
    }

    private static void runCreditsScreen(int phase) {
        // Pixels the credits text moves up per tick; keys can double it to 4 or halve it to 1 for
        // the current tick only.
        int step = 2;
        if (phase == 0) {
            MenuScreen.reset(1);

            runScript(animationData[14], 1);

            needsRepaint = true;
            setPointer(mode == 21 ? 5 : -2, -1);
            // Text 152 is the template whose %sN markers are filled from args, which holds only
            // the MIDlet-Version property.
            String template = text = getString(152);
            String version = midlet.getAppProperty("MIDlet-Version");

            String[] args = {version};

            String result = "";
            if (template.indexOf('%') < 0)
            {
                text = template;
            }
            else
            {
                // replace every "%sN" with the N-th argument
                int start = 0;
                int j = 0;
                do
                {
                    // Example with "Version %s0 ready": '%' is found at 8, 's' follows, argIndex
                    // is 0, so result becomes "Version " plus the version and scanning resumes at
                    // 11. The next search finds no '%', " ready" is appended and the loop ends. A
                    // '%' in the last position also ends it with the rest appended.
                    if ((j = template.indexOf('%', j)) >= 0 && j != template.length() - 1)
                    {
                        if (template.charAt(j + 1) == 's')
                        {
                            int argIndex = -1;
                            if (j + 2 < template.length())
                                argIndex = template.charAt(j + 2) - '0';
                            if (argIndex >= 0 && argIndex <= 9)
                            {
                                result = result + template.substring(start, j) + args[argIndex];
                                j = start = j + 3;
                            }
                            else
                            {
                                // A '%s' not followed by a digit stays in the text, because only
                                // the scan position moves.
                                j++;
                            }
                        }
                        else
                        {
                            j++;
                        }
                    }
                    else
                    {
                        result = result + template.substring(start);
                        j = -1;
                    }
                } while (j >= 0);
                text = result;
            }

            layoutData = sprites[1].layout(text, 610, false);
            // Starting at screenHeight places the text just below the visible area, from where it
            // scrolls up.
            scrollY = screenHeight;
            screenPhase = 0;
            int playing = Sprite.countOf(0);
            // Entering with progress while nothing is counted in sound group 0 makes the first tap
            // skip the hint toggle.
            if ((hasProgress()) && (playing == 0))
                skipHint = true;
            if (mode == 21)
            {
                try
                {
                    // Mode 21 waits a full second before restarting scene 0; other modes wait 500
                    // ms and restart it only if something is counted.
                    Thread.sleep(1000L);
                }
                catch (Exception ignored)
                {
                }
                switchScene(0, false);
            }
            else
            {
                try { Thread.sleep(500L); } catch (Exception ignored) {
                }
                if (Sprite.countOf(0) != 0) {
                    switchScene(0, false);
                }
            }

        }

        if (phase == 5) {
            resetInput();
        }
        if (phase == 4) {
            resetInput();
            step = 6;
            if (Sprite.countOf(0) != 0) {
                switchScene(0, false);
            }
        }
        if (phase == 1)
        {
            if ((soundOn) && (!hasProgress()) && (Sprite.countOf(0) == 0))
            {
                switchScene(0, false);
            }
            // Total pixel height of the laid-out text, used for the wrap-around limit.
            int textHeight = layoutData[0] * sprites[1].lineHeight();

            if (isKeyTapped(65536))
            {
                if (mode == 21)
                {
                    if (screenPhase != 1)
                    {
                        screenPhase = 1;
                        if (!skipHint) toggleHint(0, true);
                        skipHint = false;
                        playSound(20);

                        if (Profile.isUnlocked())
                        {
                            // Jumps the text to the same limit that ends its scroll, so the notice
                            // drawn in phase 2 has a black screen to itself.
                            scrollY = (-textHeight - screenHeight * 3 / 2);
                            setPointer(-1, -1);
                        }
                        else
                        {
                            menuState = 2;
                            menuDepth = 5;

                            setScreen(3);
                            // Marks the music to restart once the main menu is entered.
                            resumeMusic = true;
                        }
                    }
                }
                else
                {
                    skipHint = false;
                    playSound(20);
                    setScreen(mode);
                }
            }
            else if ((screenPhase == 1) && (isKeyTapped(16416)) && (mode == 21))
            {
                playSound(22);
                if (Profile.isUnlocked())
                {
                    setScreen(13);
                }
                else
                {
                    menuState = 2;
                    menuDepth = 5;

                    setScreen(3);
                }
            }
            else if ((isKeyTapped(2304)) || (isKeyDown(2304)))
            {
                step <<= 1;
            }
            else if ((isKeyDown(1028)) || (isKeyTapped(1028)))
            {
                step >>= 1;
            }
            // Once in the second phase the text stops scrolling.
            if (screenPhase == 1) return;
            // Restarts from the bottom once the text is well past the top. For example, with
            // textHeight 1000 the limit is -1000 - 540 - 700 = -2240.
            if (scrollY > -textHeight - screenHeight * 3 / 2 - 700)
            {
                scrollY -= step;
            }
            else
            {
                scrollY = screenHeight;
            }
        }

        if (phase == 2)
        {
            if ((needsRepaint) || (dirty))
            {
                g.setClip(0, 0, 640, 360);
                MenuScreen.setActive(false);
                g = null;
                g = paintGraphics;
                needsRepaint = false;
                // The layout is recomputed on each full redraw, because phase 2 may have replaced
                // layoutData with the notice layout.
                layoutData = sprites[1].layout(text, 610, false);

                g.setColor(0);
                fillRect(g, 0, 35, 640, 360);

                sprites[27].drawIcon(g, 14, 0, 0, 360, 0, 0, 0);
            }

            g.setColor(0);
            fillRect(g, 0, 35, 640, 310);
            sprites[1].setColor(0);

            // Text is clipped to the band from y 40 to 320, so it appears and vanishes inside that
            // area while scrolling.
            setClipRect(g, 0, 40, 640, 280);
            sprites[1].setColor(0);
            sprites[1].drawText(g, text, layoutData, screenWidth >> 1, scrollY, 0, 999, 17,

                    -1, false);
            setClipRect(g, 0, 0, 640, 360);

            if ((screenPhase == 1) && (mode == 21))
            {

                setPointer(-1, -1);
                if (Profile.isUnlocked())
                {

                    g.setColor(0);
                    g.fillRect(0, 0, 640, 360);

                    String notice = getString(328);

                    sprites[1].setColor(0);
                    layoutData = sprites[1].layout(notice, screenWidth - 30, false);
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the notice is centred on
                    // x 320 and y 180 with a 30-pixel total margin.
                    sprites[1].drawText(g, notice, layoutData, screenWidth >> 1, 180, 0, 999, 3, -1, false);
                }
                drawHintButton(1, 0);
            }
        }
    }

    private static void runConfirmScreen(int phase)
    {

        if (phase == 0)
        {
            // -1 is passed instead of a screen number, unlike the other menus.
            setItems(-1, confirmMenuCodes, 3);
            confirmShown = true;
            int slot = 10;

            // Without a save, 294 goes to slot 11 instead of 10 and entry 235 is marked.
            if (!InputManager.isSaved()) {
                slot = 11;
                markItem(235, true);
            }

            setSlot(slot, 294);
            setPointer(-1, -1);
            if (mode == 10) {
                switchScene(7, false);
            }
            needsRepaint = true;
            cursor = -1;
            confirmed = false;
        }
        if (phase == 3) {
            MenuScreen.reset(1);
        }
        if (phase == 1) {
            scrollSelection();
            MenuScreen.tick(1);

            // Acts on a tap, where the other menus act on a held key.
            if (isKeyTapped(49184)) {
                toggleHint(0, true);
                playSound(22);
                switch (frameIndices[cursor] & 268435455) {
                    case 105:
                        setPendingScreen(106);
                        break;
                    case 235:
                        setScreen(10);
                        // Release is called only after the switch to screen 10 has been requested.
                        InputManager.release();
                        break;
                    case 63:
                        setPendingScreen(107);
                }
            }
        }
        if (phase == 2) {
            if (nextState != -1) return;
            if ((needsRepaint) || (dirty)) {
                setClipRect(g, 0, 0, screenWidth, screenHeight);

                MenuScreen.setActive(false);

                g = null;
                g = paintGraphics;
                setClipRect(g, 0, 0, screenWidth, screenHeight);
                needsRepaint = false;
            }
            MenuScreen.setActive(true);

            MenuScreen menu;
            if ((menu = MenuScreen.activeMenu) != null &&
                    (menu.kind == 1)) if (cursor > -1) menu.draw(g, 0, null);
        }
    }

    private static String formatElapsedTime() {
        // The total is capped at 3599 seconds, so the result never exceeds "59:59"; for example,
        // 125000 ms gives 125 s, which is 2 minutes 5 seconds.
        int totalSeconds = Math.min(3599, InputManager.elapsedMs / 1000);

        int minutes = totalSeconds / 60;

        int seconds = totalSeconds % 60;
        // Seconds below 10 get a leading zero, so 125 s prints as "2:05" rather than "2:5".
        if (seconds < 10)
            return minutes + ":0" + seconds;
        return minutes + ":" + seconds;
    }
}
