import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission failed: the hero falls into stage 0's pit and dies; the fail menu restarts the level. */
public class FailTest {

    @Test
    public void heroDiesInThePitAndTheLevelRestarts() throws Exception {
        Emu.quickPlay();
        // To the wall, up it, on to the next obstacle, over it, and into the pit.
        Emu.hold(Emu.RIGHT, 4200);
        Emu.hold(Emu.UP, 2400);
        Emu.hold(Emu.RIGHT, 3000);
        Emu.hold(Emu.UP, 1800);
        Emu.hold(Emu.RIGHT, 3000);
        Emu.waitState(15, 10000);
        assertEquals("no continue without an account", "105 63", Emu.menu());
        assertEquals("the stage's deaths, for its results", 1, Settings.deaths);
        Emu.tapItem(105, 23);
        Emu.tapItem(6, 10);
        Actor hero = (Actor) Emu.get("player");
        assertTrue("alive again", hero.isAlive());
        assertEquals(25600, hero.posX);
    }
}
