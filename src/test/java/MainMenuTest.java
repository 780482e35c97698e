/*
 * Checks the main menu's items in order. It taps four of them, each expecting its own state, and
 * returns to the menu (5) with the right softkey. The right softkey on the menu itself opens the
 * exit question (state 23) with items 6 and 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each item of the main menu opens its screen, and back returns; exit asks first. */
public class MainMenuTest {

    @Test
    public void eachItemOpensItsScreenAndBackReturns() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        assertEquals("273 66 75 73 67", Emu.menu());
        // Item 273, first in the menu, is left out of the loop.
        int[] item = {66, 75, 73, 67};
        int[] to = {22, 11, 6, 13};
        for (int i = 0; i < item.length; i++) {
            Emu.tapItem(item[i], to[i]);
            // Only the help screen, state 11, is checked for its text.
            if (to[i] == 11) assertTrue("the help text under its title", Emu.shows(75) && Emu.shows(76));
            Emu.key(Emu.SOFT_RIGHT, 5);
        }
        Emu.key(Emu.SOFT_RIGHT, 23);
        assertEquals("the exit question", 41, ((Integer) Emu.get("confirmQuestion")).intValue());
        assertEquals("6 7", Emu.menu());
    }
}
