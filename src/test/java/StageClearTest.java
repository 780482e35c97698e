import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage clear: the hero walks, climbs and jumps to stage 0's right edge, leaves, the results show (16), and F1 loads stage 1. */
public class StageClearTest {

    @Test
    public void stageEndShowsResultsAndLoadsTheNextStage() throws Exception {
        Emu.quickPlay();
        Actor hero = (Actor) Emu.get("player");
        int stage = GameCanvas.currentStage;
        Emu.toRightEdge(hero);
        assertTrue("at the right edge: x " + (hero.posX >> 8), GameCanvas.atLevelExit);
        // The action key: the hero walks out (its leaving), then the results.
        Emu.key(Emu.FIRE);
        Emu.waitState(16, 10000);
        assertEquals(16, Emu.state());
        // F1 loads the next stage (3), then play.
        Emu.key(Emu.SOFT_LEFT);
        Emu.play();
        assertEquals("the next stage", stage + 1, GameCanvas.currentStage);
    }
}
