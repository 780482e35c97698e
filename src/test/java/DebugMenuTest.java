/*
 * Enters key sequences on the main menu, checks that only the full one opens the debug menu, then
 * turns on cheat 12 and checks the stage select it unlocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** # 1 2 3 7 8 9 opens the debug menu; its cheat 12 unlocks every stage. */
public class DebugMenuTest {

    private static boolean open() throws Exception {
        return (Boolean) Emu.get("debugMenuOpen");
    }

    @Test
    public void debugMenuCheatUnlocksStages() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.keys('#', '1', '2', '4');
        assertFalse("a wrong sequence", open());
        Emu.keys('#', '1', '2', '3', '7', '8', '9');
        assertTrue(open());
        // Twelve Down presses reach entry 12, and Fire turns it on.
        for (int i = 0; i < 12; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertTrue(GameCanvas.cheatEnabled[12]);
        Emu.key('0');
        assertFalse(open());
        Emu.tapItem(66, 22);
        // Stage select (state 19) then lists all eleven stages, 244 to 254.
        Emu.tapItem(274, 19);
        assertEquals("244 245 246 247 248 249 250 251 252 253 254", Emu.menu());
    }
}
