import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The pause menu and its in-game screens: the left softkey pauses; the pause menu has no
 * link (no URL-SUPPORT) and no continue (no account); its options lose the save slot, reset and
 * about, and gain help; back leads up to the pause menu, and its right softkey resumes.
 */
public class PauseMenuTest {

    @Test
    public void pauseOptionsHelpAndResume() throws Exception {
        Emu.quickPlay();
        Emu.key(Emu.UP);
        assertEquals("a key that does not pause", 10, Emu.state());
        Emu.key(Emu.SOFT_LEFT, 7);
        assertEquals("74 105 63 340", Emu.menu());
        Emu.tapItem(74, 6);
        assertEquals("32 297 95 75", Emu.menu());
        Emu.tapItem(75, 11);
        Emu.key(Emu.FIRE);
        assertEquals("a key the help page ignores", 11, Emu.state());
        Emu.key(Emu.SOFT_RIGHT, 6);
        Emu.key(Emu.SOFT_RIGHT, 7);
        Emu.key(Emu.SOFT_RIGHT, 10);
    }
}
