import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point.
 */
public final class GloftMC4M extends MIDlet {

    private static GameCanvas gameCanvas;
    /** The running MIDlet instance. */
    public static GloftMC4M instance;

    /**
     * Keeps a static handle to the MIDlet so other classes can reach it; only the newest instance
     * is kept.
     */
    public GloftMC4M() {
        instance = this;
    }

    /**
     * Called every time the app returns to the foreground.
     * First call allocates and starts the GameCanvas; subsequent calls
     * just signal GameCanvas that it is visible again.
     */
    @Override
    public final void startApp() {
        // The canvas is created only on the first start, so a resume after a pause reuses the same
        // canvas and game loop.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this, Display.getDisplay(this));
            gameCanvas.start();
        }
        gameCanvas.showNotify();
    }

    @Override
    public final void pauseApp() {
        // Relies on startApp having created the canvas first.
        gameCanvas.hideNotify();
    }

    /**
     * Called by the AMS to terminate the MIDlet.
     * Always calls {@code Audio.release(true)}, then flags GameCanvas
     * to stop its game loop.
     *
     * @param unconditional unused
     */
    @Override
    public final void destroyApp(boolean unconditional) {
        Audio.release(true);
        if (gameCanvas != null) {
            // Only flags the loop to end; audio is released above whether or not a canvas exists.
            GameCanvas.loopState = -1;
        }
    }
}
