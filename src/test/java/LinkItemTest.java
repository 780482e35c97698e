import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link item: with URL-SUPPORT set the pause menu offers it, it opens the link, and exit stays in reach. */
public class LinkItemTest {

    @Test
    public void linkItemShownAndOpened() throws Exception {
        Emu.quickPlay("src/test/resources/url.jad");
        Emu.key(Emu.SOFT_LEFT, 7);
        assertEquals("109 74 105 63 340", Emu.menu());
        Emu.tapItem(109);
        Thread.sleep(500);
        assertTrue("the link is opened", GameCanvas.linkOpened);
        assertEquals(7, Emu.state());
        // Five items in the menu's five places: the last, exit, is there to choose.
        Emu.tapItem(340, 23);
        assertEquals(41, ((Integer) Emu.get("confirmQuestion")).intValue());
    }
}
