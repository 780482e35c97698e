import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game from the play menu, straight in at first, with its question once a game was started. */
public class PlayMenuTest {

    @Test
    public void newGameAsksOnlyOnceAGameWasStarted() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Settings.setValue(5, 3);
        Emu.tapItem(66, 22);
        Emu.tapItem(65, 3);
        assertEquals("new game clears the slot's stage", 0, Settings.getValue(5));
        assertEquals(0, GameCanvas.currentStage);
        Emu.play();
        assertEquals("the slot is started", 1, Settings.getValue(4) & 1);
    }
}
