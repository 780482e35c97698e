/*
 * Drives the MIDlet's lifecycle through MIDletBridge. pauseApp during play must switch the game to
 * state 7, and startApp must keep the loop ticking there. destroyApp must stop it, so loopState
 * goes negative and stateTicks stops changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** pauseApp in play pauses the game, startApp resumes the loop on the pause menu, destroyApp ends it. */
public class LifecycleTest {

    /**
     * Reads the canvas's stateTicks through Emu.get, which rises while the loop runs.
     */
    private static int ticks() throws Exception {
        return (Integer) Emu.get("stateTicks");
    }

    @Test
    public void pauseStartAndDestroy() throws Exception {
        Emu.quickPlay();
        MIDletAccess app = MIDletBridge.getMIDletAccess();
        app.pauseApp();
        Thread.sleep(500);
        assertEquals("the pause is asked for", 7, GameCanvas.gameState);
        app.startApp();
        Emu.waitState(7, 5000);
        int t = ticks();
        Thread.sleep(500);
        assertTrue("the loop runs on", ticks() > t);
        // Resumes to play (10) first, so destroyApp ends a running game.
        Emu.key(Emu.SOFT_RIGHT, 10);
        app.destroyApp(true);
        Thread.sleep(500);
        // Sampled after a settling wait, so both reads fall after the loop has stopped.
        t = ticks();
        Thread.sleep(500);
        assertTrue(GameCanvas.loopState < 0);
        assertEquals("the loop has ended", t, ticks());
    }
}
