/**
 * Touch input of GameCanvas. The canvas hands it every pointer press, drag and release; it finds
 * the zone under the finger and turns a touch on a zone into the key that the zone stands for, so
 * the canvas's key code acts on it. The canvas also asks it which zone is pressed to draw the
 * button pressed.
 *
 * Zone ids are key ids: 0 to 9 are the digit keys (2, 4, 6 and 8 are the arrows, 5 is the select
 * key), 10 is '*', 11 is '#', 12 the left softkey, 13 the right softkey, 15 and 16 the key codes
 * 1009 and 1010. Zone 10000 stands for the whole screen.
 *
 * Where the zones are:
 * - In state 10 (gameplay) each zone is the rectangle of a HUD row of Unit.rects (layout 16;
 *   columns 2 to 5 are x, y, width and height), the row on which the canvas draws that button:
 *   see HUD_ZONES. Row 0 is a pad of 3 x 3 cells numbered like the keypad (1 top left, 5 middle,
 *   9 bottom right); a touch on it presses the digit of its cell.
 * - In every state the two bottom corners, SOFTKEY_W x SOFTKEY_H, are the softkeys 12 and 13,
 *   where the canvas draws them.
 * - In the menus (every state but 10) the menu slots: the kind-1 entities that assignSlots gives a
 *   menu item (params[14] > 0), in their order, or the entities of the page given to show(page,
 *   height). A slot is a band of slotHeight pixels across the screen, centred on its entity's y
 *   (params[3]).
 *   Slot n holds menu item n + GameCanvas.scrollOffset; a tap on it selects that item and presses
 *   the select key, as the keys would.
 * - In state 19 the page arrows: zone 2 on entity 4 and zone 8 on entity 5, where the canvas
 *   draws them, SLOT_ARROW pixels square.
 *
 * A touch presses its key at once and releases it only after the canvas has read a tick with the
 * key down (a tap that is pressed and released between two ticks would otherwise be lost).
 */
final class TouchInput {
    /** The touch input of the canvas; the canvas's notify handlers reach it here. */
    static TouchInput active;

    /** HUD zones of gameplay: pairs of zone id and the Unit.rects row the canvas draws it on. */
    private static final int[] HUD_ZONES = {
        5, 1, 11, 2, 15, 5, 16, 6, 13, 7, 12, 8, 4, 12, 6, 13, 8, 14, 2, 15, 5, 16, 0, 17
    };
    /** The Unit.rects row of the keypad pad. */
    private static final int PAD_ROW = 0;
    /** Size of the softkey corners. */
    private static final int SOFTKEY_W = 100;
    private static final int SOFTKEY_H = 80;
    /** Size of the page arrows of state 19. */
    private static final int SLOT_ARROW = 80;
    /** No zone under the finger. */
    private static final int NONE = -9999;

    private final GameCanvas canvas;

    /**
     * 1 while a finger is down, 0 when none is, -1 when the canvas dropped the touch in progress
     * (on suspend, resume and show); a dropped touch is ignored until its finger is lifted.
     */
    int touchState;

    /** The zone under the finger (NONE for none). */
    private int zone = NONE;
    /** The key code pressed for the zone, 0 for none; releaseKey is the key waiting for release. */
    private int key;
    private int releaseKey;
    /** Ticks the key has been down, counted by update. */
    private int keyTicks;

    /** The page given to show(page, height): entity indices of its slots, or null. */
    private byte[] page;
    /** Height of a slot's band. */
    private int slotHeight = 53;
    /** Set by start: whether a tap outside every zone presses select, and whether slots count. */
    private boolean tapSelects;
    private boolean useSlots = true;
    /** The canvas state the settings were made for; a new state brings the defaults back. */
    private int state = -1;

    private TouchInput(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Makes the canvas's touch input; it becomes active. */
    static TouchInput create(GameCanvas canvas) {
        active = new TouchInput(canvas);
        return active;
    }

    /** The zone id under the finger of the active input, or 0 when there is none. */
    static int pressedZone() {
        if (active == null || active.touchState != 1 || active.zone == NONE) {
            return 0;
        }
        return active.zone;
    }

    final void press(int x, int y) {
        touchState = 1;
        enter(find(x, y));
    }

    final void drag(int x, int y) {
        if (touchState != 1) {
            return;
        }
        int z = find(x, y);
        if (z != zone) {
            leave();
            enter(z);
        }
    }

    final void release(int x, int y) {
        leave();
        touchState = 0;
    }

    /** True while the finger is down on zone z. */
    final boolean isPressed(int z) {
        return touchState == 1 && zone != NONE && zone == z;
    }

    /** True while the finger is down on zone z; zone 10000 is anywhere on the screen. */
    final boolean isTouching(int z) {
        if (touchState != 1) {
            return false;
        }
        return z == 10000 || zone == z;
    }

    /** The zone under the finger, or -9999 when the finger is on none. */
    final int getTouchValue() {
        if (touchState != 1) {
            return NONE;
        }
        return zone;
    }

    /** Back to the defaults: no page, slots on, no tap-anywhere, and the touch dropped. */
    final void reset() {
        page = null;
        slotHeight = 53;
        tapSelects = false;
        useSlots = true;
        drop();
    }

    /** Sets what the next page takes: a tap anywhere as select, and whether it has menu slots. */
    final void start(boolean anywhereSelects, boolean slots) {
        tapSelects = anywhereSelects;
        useSlots = slots;
    }

    /** Shows the page set up by start: the touch in progress is dropped so it cannot act on it. */
    final void show() {
        state = GameCanvas.currentState;
        drop();
    }

    /**
     * Shows a menu page: page[i] & 127 is the index in Unit.entities of slot i, and height the
     * height of a slot's band (the top bit of the last byte, the canvas's mark of the second page, is
     * not part of the index). The touch that turned the page is dropped.
     */
    final void show(byte[] slots, int height) {
        page = slots;
        slotHeight = height;
        show();
    }

    /** Runs each tick: a new canvas state brings the defaults back; a key held long enough is released. */
    final void update() {
        follow();
        if (key != 0 || releaseKey != 0) {
            keyTicks++;
        }
        // The canvas latches keys once between two updates, so two updates mean it saw the press.
        if (releaseKey != 0 && keyTicks >= 2) {
            canvas.keyReleased(releaseKey);
            releaseKey = 0;
            keyTicks = 0;
        }
    }

    /** A new canvas state brings the defaults back: no page, slots on, no tap-anywhere. */
    private void follow() {
        if (state != GameCanvas.currentState) {
            state = GameCanvas.currentState;
            page = null;
            slotHeight = 53;
            tapSelects = false;
            useSlots = true;
        }
    }

    /** Drops the touch in progress: its key is released and nothing acts on it until lifted. */
    private void drop() {
        leave();
        if (touchState == 1) {
            touchState = -1;
        }
    }

    /** The finger comes onto zone z: its key is pressed. */
    private void enter(int z) {
        zone = z;
        int code = keyFor(z);
        if (code == 0) {
            return;
        }
        if (releaseKey != 0) {
            canvas.keyReleased(releaseKey);
            releaseKey = 0;
        }
        key = code;
        keyTicks = 0;
        canvas.keyPressed(code);
    }

    /** The finger leaves its zone: its key goes up once the canvas has seen it down. */
    private void leave() {
        if (key != 0) {
            releaseKey = key;
            key = 0;
        }
        zone = NONE;
    }

    /** The key code of zone z, 0 for a zone with no key. */
    private static int keyFor(int z) {
        if (z >= 0 && z <= 9) {
            return '0' + z;
        }
        switch (z) {
            case 10:
                return 42;
            case 11:
                return 35;
            case 12:
                return -6;
            case 13:
                return -7;
            case 15:
                return 1009;
            case 16:
                return 1010;
            default:
                return 0;
        }
    }

    /** The zone at (x, y) for the canvas's current state, NONE for none. */
    private int find(int x, int y) {
        follow();
        int s = GameCanvas.currentState;
        if (s == 10) {
            int z = findHud(x, y);
            if (z != NONE) {
                return z;
            }
        } else {
            if (s == 19) {
                if (GameCanvas.scrollOffset == 6 && nearEntity(4, x, y)) {
                    return 2;
                }
                if (GameCanvas.scrollOffset == 0 && nearEntity(5, x, y)) {
                    return 8;
                }
            }
            if (useSlots && findSlot(x, y)) {
                return 5;
            }
        }
        if (y >= GameCanvas.screenHeight - SOFTKEY_H) {
            if (x < SOFTKEY_W) {
                return 12;
            }
            if (x >= GameCanvas.screenWidth - SOFTKEY_W) {
                return 13;
            }
        }
        if (tapSelects) {
            return 5;
        }
        return NONE;
    }

    /** The HUD zone at (x, y), NONE for none. */
    private static int findHud(int x, int y) {
        if (Unit.rects == null) {
            return NONE;
        }
        for (int i = 0; i < HUD_ZONES.length; i += 2) {
            if (inRow(HUD_ZONES[i + 1], x, y)) {
                return HUD_ZONES[i];
            }
        }
        if (inRow(PAD_ROW, x, y)) {
            // The pad's cell, numbered like the keypad
            int col = (x - Unit.rects[PAD_ROW][2]) * 3 / Unit.rects[PAD_ROW][4];
            int row = (y - Unit.rects[PAD_ROW][3]) * 3 / Unit.rects[PAD_ROW][5];
            return 1 + row * 3 + col;
        }
        return NONE;
    }

    /** True when (x, y) lies in Unit.rects row r. */
    private static boolean inRow(int r, int x, int y) {
        if (r >= Unit.rects.length || Unit.rects[r] == null || Unit.rects[r].length < 6) {
            return false;
        }
        return inRect(x, y, Unit.rects[r][2], Unit.rects[r][3], Unit.rects[r][4], Unit.rects[r][5]);
    }

    private static boolean inRect(int x, int y, int left, int top, int w, int h) {
        return w > 0 && h > 0 && x >= left && x < left + w && y >= top && y < top + h;
    }

    /** True when (x, y) lies in the SLOT_ARROW square centred on entity i. */
    private static boolean nearEntity(int i, int x, int y) {
        if (Unit.entities == null || i >= Unit.count || Unit.entities[i] == null) {
            return false;
        }
        return inRect(x, y, Unit.entities[i].params[2] - SLOT_ARROW / 2, Unit.entities[i].params[3] - SLOT_ARROW / 2,
            SLOT_ARROW, SLOT_ARROW);
    }

    /**
     * Finds the menu slot at (x, y). When there is one whose item is not marked, it becomes the
     * canvas's selection and true is returned.
     */
    private boolean findSlot(int x, int y) {
        if (Unit.entities == null) {
            return false;
        }
        int n = 0;
        int count = page != null ? page.length : Unit.count;
        for (int k = 0; k < count; k++) {
            int e = page != null ? page[k] & 127 : k;
            if (e >= Unit.count || Unit.entities[e] == null) {
                continue;
            }
            Unit le = Unit.entities[e];
            if (page == null && (le.kind != 1 || le.params[14] <= 0)) {
                continue;
            }
            if (inRect(x, y, 0, le.params[3] - slotHeight / 2, GameCanvas.screenWidth, slotHeight)) {
                int item = n + GameCanvas.scrollOffset;
                if (item < GameCanvas.menuItems.length && GameCanvas.menuItems[item] != 0
                        && (GameCanvas.menuItems[item] & 0x80000000) == 0) {
                    GameCanvas.selectedIndex = item;
                    return true;
                }
                return false;
            }
            n++;
        }
        return false;
    }
}
