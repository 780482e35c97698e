/*
 * Runs one session from boot through every confirm question, where item 6 answers Yes and item 7
 * answers No. The steps must stay in this order, because each question starts from the screen the
 * step before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The confirm dialog for each question it asks (reset data, restart, quit to menu, new
 * game, exit); No goes back to the screen that asked.
 */
public class ConfirmTest {

    /**
     * Opens the dialog by tapping item, waits for state 23 and checks both the question id and
     * that the menu holds only items 6 and 7.
     */
    private static void asks(int item, int question) throws Exception {
        Emu.tapItem(item, 23);
        assertEquals(question, ((Integer) Emu.get("confirmQuestion")).intValue());
        assertEquals("6 7", Emu.menu());
    }

    @Test
    public void eachQuestionActsOnYes() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.tapItem(73, 6);
        // A nonzero value, so that the reset shows as the change from 3 to 0.
        Settings.setValue(5, 3);
        asks(94, 97);
        Emu.tapItem(7, 6);
        assertEquals("No keeps the data", 3, Settings.getValue(5));
        asks(94, 97);
        Emu.tapItem(6);
        // Gives the reset time to finish before its result is read.
        Thread.sleep(1500);
        assertEquals("the data is reset", 0, Settings.getValue(5));
        assertTrue("text 98", Emu.shows(98));
        Emu.tap(400, 240, 6);
        Emu.key(Emu.SOFT_RIGHT, 5);

        Emu.tapItem(273);
        Emu.play();
        Actor hero = (Actor) Emu.get("player");
        // The start position; the hero then walks right, so getting x0 back after Yes shows that
        // the level restarted.
        int x0 = hero.posX;
        Emu.display().keyPressed(Emu.RIGHT);
        Thread.sleep(1500);
        Emu.display().keyReleased(Emu.RIGHT);
        Emu.key(Emu.SOFT_LEFT, 7);
        asks(105, 106);
        Emu.tapItem(6, 10);
        hero = (Actor) Emu.get("player");
        assertEquals("the level starts again", x0, hero.posX);

        Emu.key(Emu.SOFT_LEFT, 7);
        asks(63, 107);
        Emu.tapItem(6, 3);
        // Leaving the level for the menu can take long, so this waits up to 20 seconds for state
        // 5.
        Emu.waitState(5, 20000);

        Emu.tapItem(66, 22);
        asks(65, 44);
        Emu.tapItem(6, 3);
        Emu.play();

        Emu.key(Emu.SOFT_LEFT, 7);
        asks(340, 41);
        Emu.tapItem(6);
        Thread.sleep(3000);
        // Exit ends the game loop, which is seen as a negative loopState.
        assertTrue("the loop ends", GameCanvas.loopState < 0);
    }
}
