import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's in-game shop and promotion portal, an ad and purchase service that is
 * not rebuilt here. It answers so that the game's own code runs: it is available and has no
 * offers, so the main menu keeps item 67 (the store screen, state 13) and drops item 70. It sells
 * nothing and answers unpaid: opening it shows a plain panel with the title it was given, and the
 * back key that state 13 forwards closes it.
 */
final class Store {

    /** The key code that state 13 forwards for the back key. */
    private static final int KEY_BACK = 26;

    private static int width;
    private static int height;

    /** The title the panel shows, null when opened without one. */
    private static String title;

    /** Whether the store is open. */
    private static boolean open;

    private Store() {
    }

    /** Takes the screen size for the panel; the service itself is not contacted. */
    static void init(GloftMC4M midlet, GameCanvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    /** The stand-in is always available. */
    static boolean isAvailable() {
        return true;
    }

    /**
     * Takes a key code that state 13 forwards (21 to 26, 0 for none). The back key closes the
     * store; nothing is for sale, so no other key does anything. True once the store is closed,
     * which sends the game back to the main menu.
     */
    static boolean isAvailable(int key) {
        if (key == KEY_BACK) {
            open = false;
        }
        return !open;
    }

    /** There are no offers. */
    static boolean hasOffers() {
        return false;
    }

    /** Opens the store without a title. */
    static void open() {
        open(null, 0);
    }

    /** Opens the store with a title; the stand-in has one page, so page is not used. */
    static void open(String title, int page) {
        Store.title = title;
        open = true;
    }

    /** Draws a plain dark panel over the screen with the title in the middle. */
    static void draw(Graphics g) {
        GameCanvas.setClipMirrored(g, 0, 0, width, height, true);
        g.setColor(0x000000);
        GameCanvas.fillRectMirrored(g, 0, 0, width, height, true);
        if (title != null) {
            // Anchor 17 is HCENTER | TOP, so the line sits just above the middle.
            GameCanvas.images[1].drawString(g, title, width >> 1, (height >> 1) - 8, 17);
        }
    }

    /** Opens or closes the store, as modes 4 and 5 of state 13 ask. */
    static void setOpen(boolean open) {
        Store.open = open;
    }
}
