import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map view: DOWN opens it (hero state 69, screen 9), the arrows move the camera and not the hero, FIRE closes it. */
public class MapViewTest {

    @Test
    public void downOpensTheMapAndFireClosesIt() throws Exception {
        Emu.quickPlay();
        Actor hero = (Actor) Emu.get("player");
        Thread.sleep(1500);
        Emu.key(Emu.DOWN);
        assertEquals("map view", Actor.MAP, hero.state);
        assertEquals("its screen", 9, GameCanvas.backgroundMode);
        int x = hero.posX, cam = GameCanvas.cameraX;
        Emu.hold(Emu.RIGHT, 1500);
        assertTrue("camera " + cam + " -> " + GameCanvas.cameraX, GameCanvas.cameraX > cam);
        assertEquals("the hero stays", x, hero.posX);
        Emu.key(Emu.FIRE);
        assertEquals("closed", Actor.STAND, hero.state);
        assertEquals("camera follows the hero again", 0, GameCanvas.getCameraMode());
    }
}
