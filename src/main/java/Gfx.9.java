import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Gfx extends Canvas implements Runnable {
    public static int previousState;
    public static int currentState;
    public static int nextState;
    private static boolean suspended;
    static boolean paused;
    static boolean hasFocus;
    public static Media uiMedia;
    private static String storeUrl;
    private static int loadingMode;
    private static int loadingTarget;
    public static int scrollY;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] secondaryMenuItems;
    private static int[] optionsMenuItems;
    private static int[] savedSelections;
    public static int[] menuItems;
    public static int selectedIndex2;
    public static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static byte[][] layouts;
    public static boolean vibraEnabled;
    public static boolean backlightEnabled;
    public static boolean urlOpened;
    public static boolean musicEnabled;
    private static int[] menuOrder;
    public static int tickCount;
    static LevelData levelData;
    static int currentLevel;
    private static boolean[] levelFlags;
    private static Media backgroundMedia;
    private static byte[] saveData;
    private static int[] tempValues;
    private static long startTime;
    private static long lastTime;
    public static boolean soundReady;
    public static int timer;
    public static boolean networkEnabled;
    public static int vibrationTime;
    private static boolean savePending;
    private static int[] keyBuffer;
    public static int waitTime;
    private static Image logo;
    public static int activeSlot;
    public static int offsetX;
    static int offsetY;
    static int viewWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public static int layoutMode;
    public static int layoutFlags;
    public static Overlay overlay;
    public static int[] colorTable;
    private static int vibraTime;
    private static boolean musicPending;
    private static Scene scene;
    static boolean fromGame;
    private static Media iconMedia;
    private static boolean debugIndicator;
    private static boolean debugMenuVisible;
    private static int menuCursor;
    public static boolean[] cheatEnabled;
    private static String[] labels;
    private static boolean redrawForced;
    static boolean capturingFrame;
    private static boolean keepMusic;
    public static int flagBits;
    private static boolean showBackground;
    public static BitmapFont[] fonts;
    private static String aboutText;
    public static int screenMode;
    private static short[] lineBreaks;
    public static boolean inputTouched;
    private static Image backBuffer3;
    private boolean pendingClick;
    public static Graphics screenGraphics = null;
    static boolean forceRedraw;
    static int screenWidth = 800;
    static int screenHeight = 480;
    private static MIDlet midlet;
    static int displayFlags;
    static Image backBuffer;
    static Graphics backBuffer2;
    static int introStep;

    private static void drawDebugOverlay() {
        if (debugMenuVisible) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 800, 480, true);
            for (int i = 0; i < labels.length; i++) {
                // Rows are 20 px apart starting at y = 10. The marker sits 2 px below the row's
                // baseline y.
                int y = i * 20 + 10;
                String label = labels[i];
                String line;
                if (cheatEnabled[i]) {
                    line = new StringBuffer().append(label).append("->Enable").toString();
                    // setColor ignores the alpha byte, so 0xFFFF0000 is red and marks an enabled
                    // entry. White marks a disabled one.
                    screenGraphics.setColor(-65536);
                } else {
                    line = new StringBuffer().append(label).append("->Disable").toString();
                    screenGraphics.setColor(-1);
                }
                drawText(line, 10, y, 6);
                if (i == menuCursor) {
                    drawMarker(3, y + 2, 6);
                }
            }
            // currentTimeMillis & 0x200 flips every 512 ms, which makes the text blink at about
            // one cycle per second.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                screenGraphics.setColor(-1);
                drawText("Press '0' to Exit", 400, 460, 3);
            }
            // The full-screen debug menu replaces the indicator and the shape outlines for this
            // frame.
            return;
        }
        if (debugIndicator && (System.currentTimeMillis() & 0x200L) != 0L) {
            screenGraphics.setColor(-65536);
            drawMarker(795, 10, 24);
        }
        // Outline the collision shapes of the objects
        if (cheatEnabled[5]) {
            for (int i = 0; i < Screen.objectCount; i++) {
                Screen obj;
                if ((obj = Screen.objects[i]).type == 95) {
                    // shapePoints go through toPixels before projection. The four corners are
                    // joined 1-2-3-4-1 as a closed outline.
                    int x1 = obj.projectX(toPixels(obj.shapePoints[0]), false);
                    int y1 = Screen.projectY(toPixels(obj.shapePoints[1]), false);
                    int x2 = obj.projectX(toPixels(obj.shapePoints[2]), false);
                    int y2 = Screen.projectY(toPixels(obj.shapePoints[3]), false);
                    int x3 = obj.projectX(toPixels(obj.shapePoints[4]), false);
                    int y3 = Screen.projectY(toPixels(obj.shapePoints[5]), false);
                    int x4 = obj.projectX(toPixels(obj.shapePoints[6]), false);
                    int y4 = Screen.projectY(toPixels(obj.shapePoints[7]), false);
                    screenGraphics.setColor(-256);
                    int firstY = y1;
                    int firstX = x1;
                    drawLine(screenGraphics, x1, y1, x2, y2, true);
                    int thirdY = y3;
                    int thirdX = x3;
                    drawLine(screenGraphics, x2, y2, thirdX, thirdY, true);
                    int fourthX = x4;
                    drawLine(screenGraphics, thirdX, thirdY, fourthX, y4, true);
                    drawLine(screenGraphics, fourthX, y4, firstX, firstY, true);
                } else if (obj.type == 94) {
                    // bounds are passed without toPixels and with the flag true, unlike the other
                    // two shapes. They are drawn as a rectangle from corner 1 to corner 2.
                    int x1 = obj.projectX(obj.bounds[0], true);
                    int y1 = Screen.projectY(obj.bounds[1], true);
                    int x2 = obj.projectX(obj.bounds[2], true);
                    int y2 = Screen.projectY(obj.bounds[3], true);
                    screenGraphics.setColor(-256);
                    drawRect(screenGraphics, x1, y1, x2 - x1, y2 - y1, true);
                } else if (obj.type == 11) {
                    // params 7 to 14 hold the four corners as x,y pairs, joined in the same closed
                    // order.
                    int x1 = obj.projectX(obj.params[7], false);
                    int y1 = Screen.projectY(obj.params[8], false);
                    int x2 = obj.projectX(obj.params[9], false);
                    int y2 = Screen.projectY(obj.params[10], false);
                    int x3 = obj.projectX(obj.params[11], false);
                    int y3 = Screen.projectY(obj.params[12], false);
                    int x4 = obj.projectX(obj.params[13], false);
                    int y4 = Screen.projectY(obj.params[14], false);
                    screenGraphics.setColor(-256);
                    int firstY = y1;
                    int firstX = x1;
                    drawLine(screenGraphics, x1, y1, x2, y2, true);
                    int thirdY = y3;
                    int thirdX = x3;
                    drawLine(screenGraphics, x2, y2, thirdX, thirdY, true);
                    int fourthX = x4;
                    drawLine(screenGraphics, thirdX, thirdY, fourthX, y4, true);
                    drawLine(screenGraphics, fourthX, y4, firstX, firstY, true);
                }
            }
        }
    }

    private static void drawBottomHint(int fontIndex, int palette) {
        // The hint is drawn only when displayFlags bit 3 is set. The palette is then reset to 0
        // for later text.
        if ((displayFlags & 8) != 0) {
            fonts[fontIndex].setPalette(palette);
            fonts[fontIndex].drawString(screenGraphics, getText(40), 400, 430, 17);
            fonts[fontIndex].setPalette(0);
        }
    }

    private static void removeMenuItemAndLinks(int itemId) {
        int index;
        // The index must be read before the item is removed, because it is needed to renumber the
        // slots of the later UI objects.
        if ((index = indexOfMenuItem(itemId)) == -1) {
            return;
        }
        removeMenuItem(itemId, true);
        // Hide the UI objects bound to the removed slot and shift the later slots up
        for (int i = 0; i < Screen.uiCount; i++) {
            Screen obj;
            if ((obj = Screen.uiObjects[i]).type == 43) {
                if (obj.params[12] == index) {
                    if (obj.hasState(80)) {
                        obj.addFlags(131072);
                    }
                    Screen next;
                    // The type-1 object right after a hidden slot object is hidden with it.
                    if (i + 1 < Screen.uiCount && (next = Screen.uiObjects[i + 1]).type == 1) {
                        next.addFlags(131072);
                    }
                } else if (obj.params[12] > index) {
                    obj.params[12]--;
                }
            }
        }
        Screen.relayout();
    }

    public static int indexOfMenuItem(int itemId) {
        // The low 28 bits of an entry hold the item id, the high bits its flags
        for (int i = 0; i < itemCount; i++) {
            if ((menuItems[i] & 0xfffffff) == itemId) {
                return i;
            }
        }
        return -1;
    }

    // phase: 0 enter, 1 update, 2 paint, 3 leave
    private void handleMainMenuState(int phase) {
        if (phase == 0) {
            setMenu(0, mainMenuItems, 9);
            setSoftkeys(-3, -1);
            screenMode = 1;
            inputTouched = true;
            // 0x3b clears bits 0, 1, 3, 4 and 5 of flagBits and leaves bit 2 unchanged.
            flagBits &= ~0x3b;
            Screen.clear(1);
            loadLayout(layouts[3], 1);
            // With no store both items 67 and 70 are removed. With a store but no offers only 70
            // is removed.
            if (!Store.isAvailable()) {
                removeMenuItemAndLinks(67);
                removeMenuItemAndLinks(70);
            } else if (!Store.hasOffers()) {
                removeMenuItemAndLinks(70);
            }
            if (Media.currentTrack() != 0 && musicPending) {
                musicPending = false;
                playMusic(0, false);
            }
            selectedIndex2 = -1;
            // Scroll to the first item that is not disabled (high bit set)
            do {
                if (++selectedIndex2 > scrollOffset + visibleCount - 1) {
                    scrollOffset++;
                }
                if (selectedIndex2 == itemCount) {
                    selectedIndex2 = 0;
                    scrollOffset = 0;
                }
            } while ((menuItems[selectedIndex2] & 0x80000000) == Integer.MIN_VALUE);
            // Only the scrollOffset found by the loop is kept. The selection goes back to -1, and
            // the focused item is not painted until it is 0 or more.
            selectedIndex2 = -1;
            flagBits &= ~8;
        }
        if (phase == 3) {
            savedSelections[0] = selectedIndex2;
            Screen.clear(1);
        }
        if (phase == 1) {
            if (redrawForced) {
                redrawForced = false;
            }
            handleMenuInput();
            Screen.update(1);
            if (isKeyReleased(49184)) {
                playSound(22);
                if (vibraEnabled) {
                    vibraTime = 9;
                }
                switch (menuItems[selectedIndex2] & 0xfffffff) {
                    case 66:
                        setState(22);
                        break;
                    case 67:
                    case 68:
                    case 69:
                        setState(13);
                        break;
                    case 70:
                        Store.open();
                        break;
                    case 73:
                        setState(6);
                        savedSelections[1] = 0;
                        break;
                    case 75:
                        setState(11);
                        break;
                    case 103:
                        loadingTarget = 10;
                        loadingMode = 1;
                        setState(3);
                        break;
                    case 273:
                        // This is the same as case 103, except that it also sets flagBits bit 1
                        // before loading.
                        flagBits |= 2;
                        loadingTarget = 10;
                        loadingMode = 1;
                        setState(3);
                        break;
                    default:
                        break;
                }
            } else if (isKeyPressed(65536)) {
                playSound(22);
                showTextScreen(41);
            }
        }
        if (phase == 2) {
            // The static layer is redrawn into backBuffer2 only after input or a forced redraw.
            // Every frame then blits backBuffer and draws only the dynamic layer on top.
            if (inputTouched || forceRedraw) {
                if (forceRedraw) {
                    redrawForced = true;
                }
                screenGraphics = backBuffer2;
                Screen.draw(false);
                screenGraphics = null;
                // screenGraphics is null until this call. The drawImage below dereferences it, so
                // setGraphics(null) must leave it pointing at the screen.
                setGraphics((Graphics) null);
                inputTouched = false;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            Screen.draw(true);
            Screen focused;
            // The focused item is painted again last, so it stays above the dynamic layer. This
            // happens only once a selection exists.
            if ((focused = Screen.focused) != null && focused.type == 1 && selectedIndex2 > -1) {
                focused.paint(screenGraphics, 0, null);
            }
        }
    }

    private static void handleOptionsState(int phase) {
        if (phase == 0) {
            vibraEnabled = Settings.vibra == 1;
            musicEnabled = Settings.music == 1;
            setMenu(1, optionsMenuItems, 6);
            setSoftkeys(-2, -1);
            // The demo build hides item 94 until feature 1 is unlocked.
            if (isDemo() && !isFeatureUnlocked(1)) {
                removeMenuItem(94, false);
            }
            if ((flagBits & 1) != 0) {
                removeMenuItem(48, true);
                for (int i = 0; i < itemCount; i++) {
                    // This compares the whole entry, so it matches 94 only when no flag bits are
                    // set. The replacement 75 is written with no flags.
                    if (menuItems[i] == 94) {
                        menuItems[i] = 75;
                        break;
                    }
                }
                removeMenuItem(77, true);
                setMenuLayout(17, 73);
            } else {
                setMenuLayout(4, 73);
            }
            screenMode = 1;
            inputTouched = true;
            selectedIndex2 = -1;
        }
        if (phase == 3) {
            Screen.clear(1);
        }
        if (phase == 1) {
            handleMenuInput();
            Screen.update(1);
            if (isKeyReleased(49184)) {
                switch (menuItems[selectedIndex2] & 0xfffffff) {
                    case 32:
                        // The current track is stopped before musicEnabled flips, then playback
                        // restarts with track 8 or track 0 depending on flagBits bit 0. The new
                        // setting is stored afterwards.
                        stopSound(0, true);
                        musicEnabled = !musicEnabled;
                        if ((flagBits & 1) != 0) {
                            playMusic(8, false);
                        } else {
                            playMusic(0, false);
                        }
                        Settings.music = musicEnabled ? 1 : 0;
                        Settings.save();
                        break;
                    case 48:
                        playSound(22);
                        if (vibraEnabled) {
                            vibraTime = 3;
                        }
                        setState(18);
                        break;
                    case 75:
                        playSound(22);
                        setState(11);
                        break;
                    case 77:
                        playSound(22);
                        setState(12);
                        break;
                    case 94:
                        playSound(22);
                        showTextScreen(97);
                        break;
                    case 95:
                        playSound(22);
                        // The assignment toggles the setting. The backlight flashes only when it
                        // is switched on.
                        if (backlightEnabled = !backlightEnabled) {
                            flashBacklight(300);
                        }
                        Settings.save();
                        break;
                    case 297:
                        // The assignment toggles vibra. Sound 0 is stopped only when vibra is
                        // switched on.
                        if (vibraEnabled = !vibraEnabled) {
                            stopSound(0, true);
                        }
                        playSound(22);
                        Settings.vibra = vibraEnabled ? 1 : 0;
                        Settings.save();
                        break;
                    default:
                        break;
                }
                inputTouched = true;
            } else if (isKeyPressed(65536)) {
                playSound(20);
                if (vibraEnabled) {
                    vibraTime = 5;
                }
                // Back goes to state 7 or state 5 depending on the same flagBits bit 0 that picks
                // the track.
                if ((flagBits & 1) != 0) {
                    setState(7);
                } else {
                    setState(5);
                }
                inputTouched = true;
            }
        }
        if (phase == 2) {
            if (inputTouched || forceRedraw) {
                screenGraphics = backBuffer2;
                if (showBackground) {
                    if (backBuffer3 == null) {
                        backBuffer3 = Media.images[0][0];
                    }
                    screenGraphics.drawImage(backBuffer3, 0, 0, 0);
                }
                // Fewer items than the four slots: drop the UI objects of the unused slots
                if (itemCount < visibleCount && visibleCount == 4) {
                    // Java parses this as (4 - itemCount) << 2, so each unused slot drops four UI
                    // objects. With 2 items, 8 objects go and visibleCount becomes 2. After that
                    // visibleCount is below 4, so this runs only once per menu setup.
                    Screen.uiCount -= 4 - itemCount << 2;
                    visibleCount = itemCount;
                }
                Screen.draw(false);
                screenGraphics = null;
                setGraphics((Graphics) null);
                int width = screenWidth;
                int height = screenHeight;
                setClipRect(screenGraphics, 0, 0, width, height, true);
                inputTouched = false;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            Screen.draw(true);
            Screen focused;
            if ((focused = Screen.focused) != null && focused.type == 1 && selectedIndex2 > -1) {
                focused.paint(screenGraphics, 0, null);
            }
        }
    }

    private void handlePauseMenuState(int phase) {
        if (phase == 0) {
            setMenu(2, pauseMenuItems, 4);
            setSoftkeys(-2, -1);
            if (previousState == 10) {
                // Capture the game frame and dim it as the menu background
                currentState = 10;
                capturingFrame = true;
                renderFrame();
                capturingFrame = false;
                // backBuffer3 must be non-null here. The paint phases only fill it lazily from
                // Media.images[0][0].
                screenGraphics = backBuffer3.getGraphics();
                setFillColor(-583771049);
                fillTranslucent(screenGraphics, 0, 0, 800, 480);
                // The fill colour goes back to opaque black (0xFF000000) so later fills are not
                // translucent.
                setFillColor(-16777216);
                currentState = 7;
                selectedIndex2 = 0;
                introStep = 0;
                if (isGameActive() && !isLevelComplete(currentLevel)) {}
            } else if (savedSelections[2] != 0) {
                selectedIndex2 = savedSelections[2];
            }
            if (!Settings.hasAccount()) {
                removeMenuItem(235, true);
            }
            removeMenuItem(104, true);
            String appProperty;
            // The link item stays only when URL-SUPPORT is present and is not exactly "0".
            if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.compareTo("0") != 0) {
                if (previousState == 10) {
                    selectedIndex2++;
                }
            } else {
                removeMenuItem(109, true);
            }
            // Layout 4 is used with an account and layout 8 without one.
            setMenuLayout(Settings.hasAccount() ? 4 : 8, 102);
            if (Media.currentTrack() == 19) {
                Media.setTrack(0);
            } else if (Media.currentTrack() == 19) {
                Media.setTrack(0);
            }
            resetKeys();
            screenMode = 1;
            inputTouched = true;
            scrollOffset = 0;
            selectedIndex2 = -1;
        }
        if (phase == 3) {
            Screen.clear(1);
            // Returning to the game (state 10) forgets the menu position, unlocks Screen and saves
            // progress only when a slot is active. Any other exit keeps the position for next
            // time.
            if (nextState == 10) {
                savedSelections[2] = 0;
                Screen.locked = false;
                if (activeSlot >= 0) {
                    saveProgress(4);
                }
            } else {
                savedSelections[2] = selectedIndex2;
            }
        }
        if (phase == 1) {
            if (pendingClick) {
                playSound(22);
                pendingClick = false;
            }
            handleMenuInput();
            Screen.update(1);
            if (isKeyReleased(49184)) {
                playSound(22);
                switch (menuItems[selectedIndex2] & 0xfffffff) {
                    case 63:
                        showTextScreen(107);
                        break;
                    case 74:
                        setState(6);
                        break;
                    case 75:
                        setState(11);
                        break;
                    case 104:
                        showBackground = false;
                        setState(10);
                        break;
                    case 105:
                        showTextScreen(106);
                        break;
                    case 109:
                        prepareUrlLaunch();
                        try {
                            if (storeUrl != null) {
                                midlet.platformRequest(storeUrl);
                            }
                            // If platformRequest or the sleep throws, urlOpened is not set and the
                            // settings are not saved. A null storeUrl skips the request but still
                            // marks the URL as opened.
                            Thread.sleep(200L);
                            urlOpened = true;
                            Settings.save();
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    case 235:
                        showTextScreen(393);
                        break;
                    case 340:
                        showTextScreen(41);
                        break;
                    default:
                        break;
                }
            } else if (isKeyPressed(65536)) {
                playSound(20);
                if (vibraEnabled) {
                    vibraTime = 5;
                }
                showBackground = false;
                setState(10);
            }
        }
        if (phase == 2) {
            // Painting is skipped while a state change is pending in nextState.
            if (nextState != -1) {
                return;
            }
            if (inputTouched || forceRedraw) {
                setClipRect(screenGraphics = backBuffer2, 0, 0, 800, 480, true);
                if (backBuffer3 == null) {
                    backBuffer3 = Media.images[0][0];
                }
                screenGraphics.drawImage(backBuffer3, 0, 0, 0);
                Screen.draw(false);
                screenGraphics = null;
                setGraphics((Graphics) null);
                int width = screenWidth;
                int height = screenHeight;
                setClipRect(screenGraphics, 0, 0, width, height, true);
                inputTouched = false;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            Screen.draw(true);
            Screen focused;
            if ((focused = Screen.focused) != null && focused.type == 1 && selectedIndex2 > -1) {
                focused.paint(screenGraphics, 0, null);
            }
        }
    }

    private static void handleTextPageState(int phase) {
        if (phase == 0) {
            setSoftkeys(-2, -1);
            Screen.clear(1);
            loadLayout(layouts[9], 1);
            inputTouched = true;
        }
        if (phase == 1) {
            if (isKeyPressed(65536)) {
                playSound(20);
                if (vibraEnabled) {
                    vibraTime = 5;
                }
                // Back returns to whatever state opened the text page.
                setState(previousState);
                return;
            }
            // directMode is on only around this update call.
            Screen.directMode = true;
            Screen.update(1);
            Screen.directMode = false;
        }
        if (phase == 2 && (inputTouched || forceRedraw)) {
            Screen.directMode = true;
            Screen.render(1);
            Screen.directMode = true;
            inputTouched = true;
        }
        if (phase == 3) {
            Screen.clear(1);
        }
    }

    private static void handleAboutState(int phase) {
        if (phase == 0) {
            Screen.clear(1);
            loadLayout(layouts[14], 1);
            inputTouched = true;
            // Arriving from state 21 uses softkey 5 instead of -2.
            setSoftkeys(previousState != 21 ? -2 : 5, -1);
            String template = aboutText = getText(152);
            String version = midlet.getAppProperty("MIDlet-Version");
            String[] args = {version};
            String source = template;
            String result = "";
            String formatted;
            // Replace each "%sN" in the text with args[N]
            if (source.indexOf(37) < 0) {
                formatted = source;
            } else {
                int start = 0;
                int pos = 0;
                // Worked example with args {"1.2"}: "v%s0!" becomes "v1.2!". A '%' that is not
                // followed by 's' and a digit is copied unchanged, and the scan moves on by one
                // character.
                do {
                    // When no '%' is left, or it is the last character, the rest of the text from
                    // start is appended and pos = -1 ends the loop.
                    if ((pos = source.indexOf(37, pos)) >= 0 && pos != source.length() - 1) {
                        if (source.charAt(pos + 1) == 's') {
                            int argIndex = -1;
                            if (pos + 2 < source.length()) {
                                // Subtracting 48 maps '0'..'9' to 0..9. Any other character falls
                                // outside that range, and the marker is left in the text.
                                argIndex = source.charAt(pos + 2) - 48;
                            }
                            if (argIndex >= 0 && argIndex <= 9) {
                                String head = new StringBuffer().append(result).append(source.substring(start, pos)).toString();
                                // args holds only the MIDlet-Version property, so %s0 is the only
                                // marker that has a value.
                                result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                // Skips the '%', the 's' and the digit. start marks where the next
                                // literal run begins.
                                pos = start = pos + 3;
                            } else {
                                pos++;
                            }
                        } else {
                            pos++;
                        }
                    } else {
                        result = new StringBuffer().append(result).append(source.substring(start)).toString();
                        pos = -1;
                    }
                } while (pos >= 0);
                formatted = result;
            }
            aboutText = formatted;
            String wrappedText;
            lineBreaks = fonts[1].wrapText(wrappedText = aboutText, 770, false);
            scrollY = screenHeight;
            screenMode = 0;
            int track = Media.currentTrack();
            if (isGameActive() && track == 0) {
                keepMusic = true;
            }
            // Phase 0 blocks the calling thread for 1000 ms when coming from state 21, and for 500
            // ms otherwise, before music is started.
            if (previousState == 21) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {}
                playMusic(0, false);
            } else {
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {}
                if (Media.currentTrack() != 0) {
                    playMusic(0, false);
                }
            }
        }
        // Phases 5 and 4 reset keys. Phase 4 also restarts track 0 when another track is playing.
        if (phase == 5) {
            resetKeys();
        }
        if (phase == 4) {
            resetKeys();
            if (Media.currentTrack() != 0) {
                playMusic(0, false);
            }
        }
        if (phase == 1) {
            if (musicEnabled && !isGameActive() && Media.currentTrack() == 0) {
                playMusic(0, false);
            }
            int speed = 2;
            // lineBreaks[0] is taken as the number of wrapped lines. The height is only right
            // while lineBreaks holds the wrap of aboutText.
            int textHeight = lineBreaks[0] * fonts[1].getLineHeight();
            if (isKeyPressed(65536)) {
                // Coming from state 21, back does not leave the screen. It freezes the scroll
                // (screenMode 1) and either shows the store message or starts loading state 5.
                if (previousState == 21) {
                    if (screenMode != 1) {
                        screenMode = 1;
                        if (!keepMusic) {
                            stopSound(0, true);
                        }
                        keepMusic = false;
                        playSound(20);
                        if (vibraEnabled) {
                            vibraTime = 5;
                        }
                        if (Store.isAvailable()) {
                            // Jumps straight past the end of the text so nothing of it remains in
                            // view.
                            scrollY = -textHeight - screenHeight * 3 / 2;
                            setSoftkeys(-1, -1);
                        } else {
                            loadingMode = 2;
                            loadingTarget = 5;
                            setState(3);
                            musicPending = true;
                        }
                    }
                } else {
                    keepMusic = false;
                    playSound(20);
                    if (vibraEnabled) {
                        vibraTime = 5;
                    }
                    setState(previousState);
                }
            } else if (screenMode == 1 && isKeyPressed(16416) && previousState == 21) {
                playSound(22);
                if (Store.isAvailable()) {
                    setState(13);
                } else {
                    loadingMode = 2;
                    loadingTarget = 5;
                    setState(3);
                }
            } else if (!isKeyPressed(2304) && !isKeyHeld(2304)) {
                if (isKeyHeld(1028) || isKeyPressed(1028)) {
                    speed = 1;
                }
            } else {
                speed = 4;
            }
            // screenMode 1 freezes the scroll.
            if (screenMode == 1) {
                return;
            }
            // Scroll the text up and start over once it has left the screen
            if (scrollY > -textHeight - screenHeight * 3 / 2 - 650) {
                scrollY -= speed;
            } else {
                scrollY = screenHeight;
            }
        }
        if (phase == 2) {
            if (inputTouched || forceRedraw) {
                setClipRect(screenGraphics = backBuffer2, 0, 0, 800, 480, true);
                Screen.draw(false);
                screenGraphics = null;
                setGraphics((Graphics) null);
                inputTouched = false;
                String wrappedText;
                lineBreaks = fonts[1].wrapText(wrappedText = aboutText, 770, false);
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            fonts[1].setPalette(0);
            // The text is clipped to the band from y = 100 to y = 430. It is centred at
            // screenWidth / 2 with anchor HCENTER | TOP (17).
            setClipRect(screenGraphics, 0, 100, 800, 330, true);
            fonts[1].setPalette(0);
            BitmapFont font = fonts[1];
            Graphics target = screenGraphics;
            String text = aboutText;
            short[] breaks = lineBreaks;
            int centerX = screenWidth >> 1;
            int y = scrollY;
            int x = centerX;
            short[] lines = breaks;
            String shown = text;
            Graphics graphics = target;
            font.drawWrapped(target, shown, lines, x, y, 0, 999, 17, -1, false);
            setClipRect(screenGraphics, 0, 0, 800, 480, true);
            if (screenMode == 1 && previousState == 21) {
                setSoftkeys(-1, -1);
                if (Store.isAvailable()) {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, 800, 480, true);
                    String message = getText(328);
                    fonts[1].setPalette(0);
                    BitmapFont messageFont = fonts[1];
                    // At the 800 px width this is 770, the same width used to wrap the about text.
                    int wrapWidth = screenWidth - 30;
                    String messageCopy = message;
                    // This overwrites the shared lineBreaks with the wrap of the message. The next
                    // full redraw (773) wraps aboutText into it again.
                    lineBreaks = messageFont.wrapText(message, wrapWidth, false);
                    BitmapFont drawFont = fonts[1];
                    Graphics messageTarget = screenGraphics;
                    short[] messageBreaks = lineBreaks;
                    int messageX = screenWidth >> 1;
                    short[] messageLines = messageBreaks;
                    String messageShown = message;
                    Graphics messageGraphics = messageTarget;
                    // Anchor 3 is HCENTER | VCENTER, so the message is centred on y = 240.
                    drawFont.drawWrapped(messageTarget, messageShown, messageLines, messageX, 240, 0, 999, 3, -1, false);
                }
                drawBottomHint(1, 0);
            }
        }
    }

    private static void handleSecondaryMenuState(int phase) {
        if (phase == 0) {
            setMenu(-1, secondaryMenuItems, 3);
            showBackground = true;
            int layout = 10;
            if (!Settings.hasAccount()) {
                layout = 11;
                removeMenuItem(235, true);
            }
            // Without an account, item 235 is removed and layout 11 is used instead of 10.
            setMenuLayout(layout, 294);
            setSoftkeys(-1, -1);
            if (previousState == 10) {
                playMusic(7, false);
            }
            inputTouched = true;
            selectedIndex2 = -1;
            fromGame = false;
        }
        if (phase == 3) {
            Screen.clear(1);
        }
        if (phase == 1) {
            handleMenuInput();
            Screen.update(1);
            // Unlike the other menus, this one acts on key press, not release. With vibra on, the
            // 700 ms sleep blocks this update before the choice is handled.
            if (isKeyPressed(49184)) {
                stopSound(0, true);
                playSound(22);
                if (vibraEnabled) {
                    try {
                        Thread.sleep(700L);
                    } catch (Exception ex) {}
                }
                switch (menuItems[selectedIndex2] & 0xfffffff) {
                    case 63:
                        showTextScreen(107);
                        break;
                    case 105:
                        showTextScreen(106);
                        break;
                    case 235:
                        // The state switch is requested before the account is reset.
                        setState(10);
                        Settings.resetAccount();
                        break;
                    default:
                        break;
                }
            }
        }
        if (phase == 2) {
            if (nextState != -1) {
                return;
            }
            if (inputTouched || forceRedraw) {
                screenGraphics = backBuffer2;
                int width = screenWidth;
                int height = screenHeight;
                setClipRect(screenGraphics, 0, 0, width, height, true);
                Screen.draw(false);
                screenGraphics = null;
                setGraphics((Graphics) null);
                int fullWidth = screenWidth;
                int fullHeight = screenHeight;
                setClipRect(screenGraphics, 0, 0, fullWidth, fullHeight, true);
                inputTouched = false;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            Screen.draw(true);
            Screen focused;
            if ((focused = Screen.focused) != null && focused.type == 1 && selectedIndex2 > -1) {
                focused.paint(screenGraphics, 0, null);
            }
        }
    }
}
