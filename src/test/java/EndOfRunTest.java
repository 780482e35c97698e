import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** End of the run: the last stage (10), opened by the debug menu's cheat 12, cleared at its right edge; F1 on the results (16) ends the run (21). */
public class EndOfRunTest {

    @Test
    public void lastStageClearedEndsTheRun() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.toStageSelectUnlocked();
        Emu.key(Emu.DOWN);
        Emu.tapItem(254);
        Emu.play();
        assertEquals("the last stage", 10, GameCanvas.currentStage);
        Actor hero = (Actor) Emu.get("player");
        // On this stage the hero waits while the opening box is open: the action key closes it.
        Thread.sleep(1500);
        for (int i = 0; i < 20 && Emu.get("textPanel") != null; i++) Emu.key(Emu.FIRE);
        Emu.toRightEdge(hero);
        assertTrue("at the right edge: x " + (hero.posX >> 8), GameCanvas.atLevelExit);
        Emu.key(Emu.FIRE);
        Emu.waitState(16, 10000);
        // F1 on the results of the last stage: the end of the run.
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitState(21, 5000);
        assertEquals(21, Emu.state());
    }
}
