/*
 * Boots once for the class, then writes every saved field with distinct values, saves, and wipes
 * memory. After a load each field must come back, and apply must push them onto the canvas. A
 * record cut short must then load as no record, with every field at its reset value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record: what Settings writes to the record store comes back as it was. */
public class SaveRecordTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    @Test
    public void recordRoundTripAndShortRecord() throws Exception {
        // 1000 * i + 7 differs for each of the eleven values, so a swapped or shifted value fails;
        // value 10 is 10007.
        for (int i = 0; i < 11; i++) Settings.setValue(i, 1000 * i + 7);
        Settings.currentSlot = 2;
        Settings.sound = 1;
        Settings.music = 0;
        GameCanvas.vibrationEnabled = true;
        GameCanvas.linkOpened = false;
        Settings.save();
        // reset clears the values, and the two flags are set opposite, so only load and apply can
        // restore them.
        Settings.reset();
        GameCanvas.vibrationEnabled = false;
        GameCanvas.linkOpened = true;
        Settings.load();
        for (int i = 0; i < 11; i++) assertEquals("value " + i, 1000 * i + 7, Settings.getValue(i));
        assertEquals(2, Settings.currentSlot);
        assertEquals(1, Settings.sound);
        assertEquals(0, Settings.music);
        // apply sets soundEnabled and musicEnabled from sound 1 and music 0, and the stage from
        // value 8 + slot: 10007 for slot 2.
        Settings.apply();
        assertTrue(GameCanvas.soundEnabled);
        assertFalse(GameCanvas.musicEnabled);
        assertTrue(GameCanvas.vibrationEnabled);
        assertFalse(GameCanvas.linkOpened);
        assertEquals("slot 2 resumes at value 10", 10007, GameCanvas.currentStage);

        // A record cut short reads as no record: everything at its reset value.
        GameCanvas.saveRecord("Settings", new byte[] {0, 0, 0, 5, 0});
        // Five bytes are too few for a full record, so load falls back to reset values.
        Settings.load();
        assertEquals(0, Settings.getValue(0));
        assertEquals(0, Settings.currentSlot);
        assertEquals(0, Settings.sound);
    }
}
