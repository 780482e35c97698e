import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A script scene: a new game's stage opens with its scene's dialog box, and the right softkey skips the scene. */
public class ScriptSceneTest {

    @Test
    public void rightSoftkeySkipsTheOpeningScene() throws Exception {
        Emu.boot();
        Emu.key(Emu.FIRE, 5);
        Emu.tapItem(66, 22);
        Emu.tapItem(65, 3);
        Emu.play();
        for (int i = 0; i < 40 && GameCanvas.textPanel == null; i++) Thread.sleep(50);
        assertNotNull("the scene's dialog box", GameCanvas.textPanel);
        Animation scene = (Animation) Emu.get("sceneTask");
        Emu.key(Emu.SOFT_RIGHT);
        assertNull("skipped: the box is gone", GameCanvas.textPanel);
        assertTrue("and the scene has run out", scene.isFinished());
    }
}
