import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: the confirm dialog for each question it asks (reset data, restart, quit to menu, new
 * game, exit); No goes back to the screen that asked.
 */
public class ConfirmTest {

    private static void asks(int y, int question) throws Exception {
        Emu.tap(400, y, 23);
        assertEquals(question, ((Integer) Emu.get("lastKeyHeld")).intValue());
        assertEquals("6 7", Emu.menu());
    }

    @Test
    public void eachQuestionActsOnYes() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.tap(400, 280, 6);
        Settings.setValue(5, 3);
        asks(330, 97);
        Emu.tap(400, 330, 6);
        assertEquals("No keeps the data", 3, Settings.getValue(5));
        asks(330, 97);
        Emu.tap(400, 260);
        Thread.sleep(1500);
        assertEquals("the data is reset", 0, Settings.getValue(5));
        assertTrue("text 98", Emu.shows(98));
        Emu.tap(400, 220, 6);
        Emu.key(Emu.SOFT_RIGHT, 5);

        Emu.tap(400, 100);
        Emu.play();
        Actor hero = (Actor) Emu.get("player");
        int x0 = hero.posX;
        Emu.display().keyPressed(Emu.RIGHT);
        Thread.sleep(1500);
        Emu.display().keyReleased(Emu.RIGHT);
        Emu.key(Emu.SOFT_LEFT, 7);
        asks(165, 106);
        Emu.tap(400, 260, 10);
        hero = (Actor) Emu.get("player");
        assertEquals("the level starts again", x0, hero.posX);

        Emu.key(Emu.SOFT_LEFT, 7);
        asks(220, 107);
        Emu.tap(400, 260, 3);
        Emu.waitState(5, 20000);

        Emu.tap(400, 160, 22);
        asks(200, 44);
        Emu.tap(400, 260, 3);
        Emu.play();

        Emu.key(Emu.SOFT_LEFT, 7);
        asks(275, 41);
        Emu.tap(400, 260);
        Thread.sleep(3000);
        assertTrue("the loop ends", GameCanvas.stepCounter < 0);
    }
}
