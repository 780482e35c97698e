/*
 * Opens options (6) from the main menu and taps 32, 297 and 95 once each. Each tap must flip
 * exactly one setting against its value before. It then visits the slot screen (18) and comes back
 * through 49, and opens state 12, whose statusText must hold the version. The right softkey leads
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options, their toggles, the save slot and about screens, and back. */
public class OptionsTest {

    @Test
    public void optionsToggleAndOpenTheirScreens() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.tapItem(73, 6);
        assertEquals("32 297 95 48 94 77", Emu.menu());
        // Read first, so the checks hold whatever values the run starts with.
        int music = Settings.music, sound = Settings.sound;
        boolean light = GameCanvas.vibrationEnabled;
        Emu.tapItem(32);
        Emu.tapItem(297);
        Emu.tapItem(95);
        assertEquals("music", 1 - music, Settings.music);
        // musicEnabled mirrors Settings.music being 1.
        assertEquals(Settings.music == 1, GameCanvas.musicEnabled);
        assertEquals("sound", 1 - sound, Settings.sound);
        assertEquals("backlight", !light, GameCanvas.vibrationEnabled);
        Emu.tapItem(48, 18);
        Emu.tapItem(49, 6);
        Emu.tapItem(77, 12);
        assertTrue((String) Emu.get("statusText"), ((String) Emu.get("statusText")).contains("1.0.0"));
        Emu.key(Emu.SOFT_RIGHT, 6);
        Emu.key(Emu.SOFT_RIGHT, 5);
    }
}
