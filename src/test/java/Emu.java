import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftMC4M in MicroEmulator's headless device and drives it as a user does: keys and
 * touches go in through the device's display, and the tests read back the canvas's state. One
 * MIDlet per JVM (the canvas keeps its state in statics); surefire forks a JVM per test class.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with no saved data, with the file record stores under user.home, and waits for the title. */
    static void boot() throws Exception {
        boot("GloftMC4M.jad");
    }

    /** The same, with the app properties of jad. */
    static void boot(String jad) throws Exception {
        clearStores(new File(System.getProperty("user.home"), ".microemulator"));
        start(jad);
    }

    /** Starts the MIDlet, keeping what the record stores hold. */
    static void start(String jad) throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "480", "800",
            "GloftMC4M", "--propertiesjad", jad});
        waitState(4, 60000);
    }

    private static void clearStores(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File g : in) clearStores(g);
        f.delete();
    }

    /**
     * Starts the MIDlet again in a JVM of its own on the same record stores, and returns what the
     * canvas holds once it reaches the title: the backlight flag and value 4 (slots started).
     */
    static String restart() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
            "-cp", System.getProperty("java.class.path"), "Emu").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        int at = out.indexOf("READ ");
        if (at < 0) throw new AssertionError(out);
        return out.substring(at + 5, out.indexOf('\n', at));
    }

    public static void main(String[] args) throws Exception {
        start("GloftMC4M.jad");
        System.out.println("READ " + GameCanvas.vibrationEnabled + " " + Settings.getValue(4));
        System.exit(0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key pressed for three ticks, then released, then three ticks for the canvas to act. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(200);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    /** A key held for ms, then released, then 200 ms for the canvas to act. */
    static void hold(int code, long ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    /**
     * Drives the hero of the level (wall at x 640, pit at 1200) to its right edge: right to the
     * wall and up it (Up held alone climbs), then running, a jump over the pit, on to the edge.
     */
    static void toRightEdge(Actor hero) throws Exception {
        hold(RIGHT, 4200);
        hold(UP, 2400);
        display().keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 8000;
        while ((hero.posX >> 8) < 1110 && System.currentTimeMillis() < end) Thread.sleep(10);
        hold(UP, 300);
        for (int i = 0; i < 40 && !GameCanvas.atLevelExit; i++) Thread.sleep(100);
        display().keyReleased(RIGHT);
    }

    /** From the main menu: the debug menu's cheat 12 opens every stage, then the stage select (19). */
    static void toStageSelectUnlocked() throws Exception {
        keys('#', '1', '2', '3', '7', '8', '9');
        for (int i = 0; i < 12; i++) key(DOWN);
        keys(FIRE, '0');
        tapItem(66, 22);
        tapItem(274, 19);
    }

    /** Keys one after another. */
    static void keys(int... codes) throws Exception {
        for (int c : codes) key(c);
    }

    /** A touch at the game's logical 800x480 point; the device is the picture turned into portrait. */
    static void tap(int x, int y) throws Exception {
        display().pointerPressed(480 - y, x);
        Thread.sleep(200);
        display().pointerReleased(480 - y, x);
        Thread.sleep(300);
    }

    /** Waits until the canvas is in state s; fails after ms. */
    static void waitState(int s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.currentState != s || GameCanvas.gameState != -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameCanvas.currentState + ", waited for " + s);
            }
            Thread.sleep(20);
        }
        // A new screen ignores input for a few ticks.
        Thread.sleep(700);
    }

    /** A touch, then the state it must lead to. */
    static void tap(int x, int y, int s) throws Exception {
        tap(x, y);
        waitState(s, 5000);
    }

    /** A touch on the label of menu item id, where the screen's layout puts it. */
    static void tapItem(int id) throws Exception {
        int n = -1;
        for (int i = 0; i < GameCanvas.menuItems.length; i++) {
            if ((GameCanvas.menuItems[i] & 0x0FFFFFFF) == id) n = i - GameCanvas.scrollOffset;
        }
        for (int i = 0; i < Unit.count; i++) {
            Unit u = Unit.entities[i];
            if (u != null && u.kind == 1 && u.params[14] > 0 && n-- == 0) {
                tap(400, u.params[3]);
                return;
            }
        }
        throw new AssertionError("no slot for item " + id + " in " + menu());
    }

    static void tapItem(int id, int s) throws Exception {
        tapItem(id);
        waitState(s, 5000);
    }

    /** A key, then the state it must lead to. */
    static void key(int code, int s) throws Exception {
        key(code);
        waitState(s, 5000);
    }

    /** Waits for the level in state 3 to finish loading, then confirms into play (state 10). */
    static void play() throws Exception {
        waitState(3, 5000);
        long end = System.currentTimeMillis() + 60000;
        while (!((Boolean) get("loaded")) && System.currentTimeMillis() < end) Thread.sleep(50);
        key(FIRE, 10);
    }

    /** Boots with no saved data, leaves the title and starts the main menu's quick play (273) into play. */
    static void quickPlay() throws Exception {
        quickPlay("GloftMC4M.jad");
    }

    /** The same, with the app properties of jad. */
    static void quickPlay(String jad) throws Exception {
        boot(jad);
        key(FIRE, 5);
        tapItem(273);
        play();
    }

    /** Whether a unit of the screen shows text id. */
    static boolean shows(int id) {
        for (int i = 0; i < Unit.count; i++) {
            if (Unit.entities[i] != null && Unit.entities[i].kind == 1 && Unit.entities[i].params[11] == id) return true;
        }
        return false;
    }

    static int state() {
        return GameCanvas.currentState;
    }

    /** The ids of the menu items shown (removed and marked ones left out). */
    static String menu() throws Exception {
        int n = (Integer) get("menuItemCount");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (GameCanvas.menuItems[i] >= 0) b.append(b.length() > 0 ? " " : "").append(GameCanvas.menuItems[i]);
        }
        return b.toString();
    }

    /** A static field of GameCanvas, private ones too. */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
