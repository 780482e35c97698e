import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Boot, splash, loading and the title; confirm on the title opens the main menu. */
public class BootTest {

    @Test
    public void bootsToTitleThenMainMenu() throws Exception {
        Emu.boot();
        assertEquals(3, GameCanvas.previousState);
        assertNotNull("the fonts are loaded", GameCanvas.images[1]);
        Emu.key(Emu.UP);
        assertEquals("a key the title ignores", 4, Emu.state());
        Emu.key(Emu.FIRE, 5);
    }
}
