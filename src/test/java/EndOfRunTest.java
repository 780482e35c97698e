import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8, end of the run: the last stage (10), opened by the debug menu's cheat 12, cleared at its right edge; F1 on the results (16) ends the run (21). */
public class EndOfRunTest {

    private static void hold(int code, long ms) throws Exception {
        Emu.display().keyPressed(code);
        Thread.sleep(ms);
        Emu.display().keyReleased(code);
        Thread.sleep(200);
    }

    @Test
    public void lastStageClearedEndsTheRun() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.keys('#', '1', '2', '3', '7', '8', '9');
        for (int i = 0; i < 12; i++) Emu.key(Emu.DOWN);
        Emu.keys(Emu.FIRE, '0');
        Emu.tapItem(66, 22);
        Emu.tapItem(274, 19);
        Emu.key(Emu.DOWN);
        Emu.tapItem(254);
        Emu.play();
        assertEquals("the last stage", 10, GameCanvas.currentStage);
        Actor hero = (Actor) Emu.get("player");
        // On this stage the hero waits while the opening box is open: the action key closes it.
        Thread.sleep(1500);
        for (int i = 0; i < 20 && Emu.get("textPanel") != null; i++) Emu.key(Emu.FIRE);
        // Then as in StageClearTest: up the wall at 640, run and jump the pit at 1200.
        hold(Emu.RIGHT, 4200);
        hold(Emu.UP, 2400);
        Emu.display().keyPressed(Emu.RIGHT);
        long end = System.currentTimeMillis() + 8000;
        while ((hero.posX >> 8) < 1110 && System.currentTimeMillis() < end) Thread.sleep(10);
        hold(Emu.UP, 300);
        for (int i = 0; i < 40 && !GameCanvas.exitRequested; i++) Thread.sleep(100);
        Emu.display().keyReleased(Emu.RIGHT);
        assertTrue("at the right edge: x " + (hero.posX >> 8), GameCanvas.exitRequested);
        Emu.key(Emu.FIRE);
        Emu.waitState(16, 10000);
        // F1 on the results of the last stage: the end of the run.
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitState(21, 5000);
        assertEquals(21, Emu.state());
    }
}
