import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The options and the progress are in RMS and come back when the MIDlet starts again. */
public class SavedDataTest {

    @Test
    public void optionsAndProgressComeBackAfterRestart() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.tapItem(73, 6);
        Emu.tapItem(95);
        String options = "" + GameCanvas.vibrationEnabled;
        Emu.key(Emu.SOFT_RIGHT, 5);
        Emu.tapItem(66, 22);
        Emu.tapItem(65);
        Emu.play();
        assertEquals(options + " 1", Emu.restart());
    }
}
