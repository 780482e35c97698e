/*
 * Opens the save-slot screen (18) from options. Only slot 49 is offered until value 1 is set, and
 * tapping 50 leaves the state at 18. It then sets value 1 and slot 1's resume stage and chooses
 * slot 1. Next it sets that slot's highest stage and checks which stage items the list offers and
 * how it pages.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Save slots past slot 0 stay locked until value 1 unlocks them; stages past the slot's highest
 * stage (value 5 + slot) stay locked; the stage list has two pages.
 */
public class LockedStagesAndSlotsTest {

    @Test
    public void lockedSlotsAndStagesCannotBeChosen() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.tapItem(73, 6);
        Emu.tapItem(48, 18);
        assertEquals("49", Emu.menu());
        Emu.tapItem(50);
        assertEquals("a locked slot", 18, Emu.state());
        Emu.key(Emu.SOFT_RIGHT, 6);
        // Value 1 unlocks the slots past slot 0; value 9 is the stage slot 1 resumes at.
        Settings.setValue(1, 2);
        Settings.setValue(9, 4);
        Emu.tapItem(48, 18);
        assertEquals("49 50", Emu.menu());
        Emu.tapItem(50, 6);
        assertEquals(1, Settings.currentSlot);
        assertEquals("slot 1 resumes at its stage", 4, GameCanvas.currentStage);

        Emu.key(Emu.SOFT_RIGHT, 5);
        Emu.tapItem(66, 22);
        Emu.tapItem(274, 19);
        assertEquals("244", Emu.menu());
        Emu.key(Emu.SOFT_RIGHT, 22);
        // Value 5 + slot, so 6 for slot 1, set to 7 unlocks stages 0 to 7: items 244 to 251.
        Settings.setValue(6, 7);
        Emu.tapItem(274, 19);
        assertEquals("244 245 246 247 248 249 250 251", Emu.menu());
        Emu.key(Emu.DOWN);
        // The list shows six items per page, so the second page starts at offset 6.
        assertEquals("the second page", 6, GameCanvas.scrollOffset);
        Emu.tapItem(252);
        assertEquals("stage 8 is locked", 19, Emu.state());
        // Item 251 is the last unlocked stage, 7; it goes to state 3.
        Emu.tapItem(251, 3);
        assertEquals(7, GameCanvas.currentStage);
    }
}
