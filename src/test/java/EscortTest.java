/*
 * Plays the escort stage, reached from the unlocked stage list through item 247, and walks the
 * hero to the right edge. It checks that the companion moved right from where it started and ended
 * near the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The escort stage (3): the companion follows the hero. */
public class EscortTest {

    @Test
    public void companionFollowsTheHero() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.toStageSelectUnlocked();
        Emu.tapItem(247);
        Emu.play();
        assertEquals(3, GameCanvas.currentStage);
        Actor hero = (Actor) Emu.get("player");
        Unit companion = Actor.companion;
        // Taken before the opening box is closed, so any move the companion makes during it counts
        // too.
        int x0 = companion.posX;
        Thread.sleep(1500);
        for (int i = 0; i < 20 && Emu.get("textPanel") != null; i++) Emu.key(Emu.FIRE);
        Emu.toRightEdge(hero);
        // Positions keep 8 fraction bits, so 50 << 8 is 50 whole units.
        assertTrue("companion " + (x0 >> 8) + " -> " + (companion.posX >> 8) + ", hero " + (hero.posX >> 8),
            companion.posX > x0 && Math.abs(companion.posX - hero.posX) < 50 << 8);
    }
}
