import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play, the hero walks on the arrow keys and on the touch arrows, the camera follows, fire attacks, key 0 talks to a unit, the results count hits and kills. */
public class GameplayTest {

    @Test
    public void heroMovesOnKeysAndTouch() throws Exception {
        Emu.quickPlay();
        Actor hero = (Actor) Emu.get("player");
        int x0 = hero.posX, cam0 = GameCanvas.cameraX;
        Emu.hold(Emu.RIGHT, 3000);
        int x1 = hero.posX;
        assertTrue("right key: " + x0 + " -> " + x1, x1 > x0);
        assertTrue("camera: " + cam0 + " -> " + GameCanvas.cameraX, GameCanvas.cameraX > cam0);
        // The left arrow of the touch HUD, at 0,190 100x100.
        Emu.display().pointerPressed(480 - 240, 50);
        Thread.sleep(1000);
        Emu.display().pointerReleased(480 - 240, 50);
        Thread.sleep(300);
        assertTrue("left arrow: " + x1 + " -> " + hero.posX, hero.posX < x1);
        Emu.display().keyPressed(Emu.FIRE);
        boolean acted = false;
        for (int i = 0; i < 20 && !acted; i++) {
            Thread.sleep(25);
            acted = hero.state == Actor.ATTACK;
        }
        Emu.display().keyReleased(Emu.FIRE);
        assertTrue("fire: the hero attacks", acted);
        assertFalse("the first swing answers the notice", GameCanvas.swingNoticeShown);
        // Up to the talkable unit of the stage; key 0 talks to it in a speech bubble.
        for (int i = 0; i < 40 && Unit.focused == null; i++) Emu.hold(Emu.RIGHT, 100);
        Unit talker = Unit.focused;
        assertTrue("a unit to talk to", talker != null && talker.talkable);
        Emu.key('0');
        assertTrue("talking", talker.talking);
        assertTrue("its speech bubble", talker.bubble != null);
        // Set down before the stage's enemy and strike it down: the results count hits and kills.
        Unit enemy = null;
        for (int i = 0; i < Unit.count; i++) if (Unit.entities[i].isTargetable()) enemy = Unit.entities[i];
        hero.posX = enemy.posX - (60 << 8);
        Emu.hold(Emu.RIGHT, 100);
        for (int i = 0; i < 30 && enemy.health > 0; i++) Emu.key(Emu.FIRE);
        assertTrue("hits " + Settings.hits, Settings.hits > 0);
        assertEquals("kills", 1, Settings.kills);
    }
}
