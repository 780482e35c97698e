import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that also runs as a Runnable; its drawing state is held in static fields, so all
 * instances share it.
 */
public final class Gfx extends Canvas
  implements Runnable
{
  public static int mode;
  static boolean active;
  static boolean ready;
  public static Animator pointerAnim;
  public static final byte[] DATA;
  public static byte[] saveData;
  public static int screenWidth;
  public static int screenHeight;
  static Dialog dialog;
  private static int[] table;
  static Scene scene;
  static int currentUnit;
  private static boolean redrawPending;
  private static Animator effectAnim;
  private static boolean blinkOn;
  public static boolean soundEnabled;
  private static boolean inputLocked;
  public static int x;
  public static int y;
  public static int hudOffset;
  private static boolean overlayShown;
  private static TouchPad touch;
  static boolean menuOpen;
  static boolean targeting;
  private static boolean arrowsDirty;
  private static boolean buttonsDirty;
  private static boolean hudDirty;
  private static boolean shaking;
  static boolean highlight;
  private static int blinkTimer;
  static int layoutMode;
  static int markerX;
  static int markerY;
  private static int selectedTab;
  static int hudFlags;
  private static Animator markerAnim;
  static GameScene nextScene;
  private static boolean showGrid;
  private static boolean showHints;
  private static boolean autoEnd;
  private static boolean fastMode;
  private static boolean confirmMoves;
  private static boolean musicOn;
  public static SpriteSheet[] sprites;
  public static Graphics screenGraphics = null;
  public static Graphics backGraphics = null;
  static int tick;
  static int frameCounter;
  private static Random random;
  static int counter;
  static final int limit;
  static int turn;

  /**
   * Each call counts blinkTimer down by one. Resetting it from 0 to -1 at the end makes any check
   * on 0 match for one frame only; a negative value means no countdown is running.
   */
  private static void drawActionButton()
  {
    if (blinkTimer > 0) {
      blinkTimer--;
    }
    // The animated version appears in state 81 or while highlight is set. Holding the press shows
    // static frame 0 of animation 16 instead of looping.
    if (((GameScene) GameScene.current).state != 81 && !highlight)
    {
      sprites[68].drawFrame(screenGraphics, frameFor(1, touch.isPressed(0) ? 1 : 0), GameScene.rects[5][2], GameScene.rects[5][3], 0, 0, 0);
      sprites[68].drawFrame(screenGraphics, 37, GameScene.rects[5][2] + 20, GameScene.rects[5][3] + 20, 0, 0, 0);
    }
    else
    {
      sprites[68].drawAnimFrame(screenGraphics, touch.isPressed(0) ? 16 : 38, touch.isPressed(0) ? 0 : frameCounter % sprites[68].getFrameCount(38), GameScene.rects[5][2], GameScene.rects[5][3], 0, 0, 0);
    }
    if (blinkTimer == 0) {
      blinkTimer = -1;
    }
    // highlight lasts a single frame, so whoever wants the animated button must set it again
    // before every draw.
    highlight = false;
  }

  private static void drawCornerButton()
  {
    if (!touch.isTouching(10000))
    {
      // Looping frame is frameCounter modulo the frame count, so the animation must have at least
      // one frame or the modulo throws.
      sprites[68].drawAnimFrame(screenGraphics, 36, frameCounter % sprites[68].getFrameCount(36), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
      return;
    }
    // Only hover frames 2 and 7 have their own button art; any other hover value falls back to the
    // idle animation.
    switch (TouchPad.getHoverFrame())
    {
    case 2:
      sprites[68].drawFrame(screenGraphics, frameFor(0, 2), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
      return;
    case 7:
      sprites[68].drawFrame(screenGraphics, frameFor(0, 7), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
      return;
    default:
      sprites[68].drawAnimFrame(screenGraphics, 36, frameCounter % sprites[68].getFrameCount(36), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
      return;
    }
  }

  private static void drawBottomButtons()
  {
    sprites[68].drawFrame(screenGraphics, frameFor(16, touch.isPressed(5) ? 1 : 0), GameScene.rects[16][2], GameScene.rects[16][3], 0, 0, 0);
    sprites[68].drawFrame(screenGraphics, frameFor(3, 0), GameScene.rects[19][2], GameScene.rects[19][3], 0, 0, 0);
  }

  /**
   * Same bottom row as drawBottomButtons, plus two more buttons, drawn into the back buffer rather
   * than the screen.
   */
  private static void drawBottomButtonsBuffered()
  {
    sprites[68].drawFrame(backGraphics, frameFor(16, touch.isPressed(5) ? 1 : 0), GameScene.rects[16][2], GameScene.rects[16][3], 0, 0, 0);
    sprites[68].drawFrame(backGraphics, frameFor(3, 0), GameScene.rects[19][2], GameScene.rects[19][3], 0, 0, 0);
    sprites[68].drawFrame(backGraphics, frameFor(17, touch.isPressed(0) ? 1 : 0), GameScene.rects[17][2], GameScene.rects[17][3], 0, 0, 0);
    sprites[68].drawFrame(backGraphics, frameFor(19, 0), GameScene.rects[20][2], GameScene.rects[20][3], 0, 0, 0);
  }

  private static void drawMenuButton()
  {
    if (touch.isTouching(10000))
    {
      // -9999 means no touch value is set
      if (touch.getTouchValue() == -9999)
      {
        sprites[68].drawFrame(screenGraphics, frameFor(0, 0), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
        return;
      }
      // The hover frame is used directly as the sprite frame, not mapped through frameFor.
      sprites[68].drawFrame(screenGraphics, TouchPad.getHoverFrame(), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
      return;
    }
    sprites[68].drawFrame(screenGraphics, frameFor(0, 0), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
  }

  private static void drawCommandButton()
  {
    if (highlight)
    {
      sprites[68].drawAnimFrame(screenGraphics, touch.isPressed(5) ? 16 : 38, touch.isPressed(5) ? 0 : frameCounter % sprites[68].getFrameCount(38), GameScene.rects[1][2], GameScene.rects[1][3], 0, 0, 0);
    }
    else
    {
      sprites[68].drawFrame(screenGraphics, frameFor(1, touch.isPressed(5) ? 1 : 0), GameScene.rects[1][2], GameScene.rects[1][3], 0, 0, 0);
      sprites[68].drawFrame(screenGraphics, isEndTurnReady() ? 37 : 11, GameScene.rects[3][2], GameScene.rects[3][3], 0, 0, 0);
    }
    highlight = false;
  }

  private static void drawCursorButton()
  {
    // An open menu takes priority over every unit or targeting condition below.
    if (menuOpen)
    {
      sprites[68].drawFrame(screenGraphics, 12, GameScene.rects[3][2], GameScene.rects[3][3], 0, 0, 0);
      return;
    }
    // Frame 38 marks a live player unit that has not acted while nothing is busy and the phase is
    // not 6, or targeting with a legal attack or move.
    if (scene.focus != null && scene.focus.isAlive() && scene.focus.isPlayerOwned() && !scene.focus.hasActed() && !Scene.isBusy() && Scene.phase != 6
        || targeting && (canAttack() || canMove()))
    {
      sprites[68].drawFrame(screenGraphics, 38, GameScene.rects[3][2], GameScene.rects[3][3], 0, 0, 0);
      return;
    }
    sprites[68].drawFrame(screenGraphics, frameFor(3, 0), GameScene.rects[3][2], GameScene.rects[3][3], 0, 0, 0);
  }

  private static void drawSideButtons()
  {
    if (touch.isPressed(11))
    {
      sprites[68].drawFrame(screenGraphics, frameFor(2, 1), GameScene.rects[2][2], GameScene.rects[2][3], 0, 0, 0);
    }
    else
    {
      sprites[68].drawFrame(screenGraphics, frameFor(2, 0), GameScene.rects[2][2], GameScene.rects[2][3], 0, 0, 0);
    }
    sprites[68].drawFrame(screenGraphics, frameFor(4, 0), GameScene.rects[4][2], GameScene.rects[4][3], 0, 0, 0);
  }

  private static void drawInfoButton()
  {
    if (touch.isPressed(13))
    {
      sprites[68].drawFrame(screenGraphics, frameFor(7, 1), GameScene.rects[7][2], GameScene.rects[7][3], 0, 0, 0);
      return;
    }
    sprites[68].drawFrame(screenGraphics, frameFor(7, 0), GameScene.rects[7][2], GameScene.rects[7][3], 0, 0, 0);
  }

  private static void drawOptionButton()
  {
    // In state 70 this button goes to the back buffer instead of the screen.
    if (((GameScene) scene).state == 70)
    {
      if (touch.isPressed(12))
      {
        sprites[68].drawFrame(backGraphics, frameFor(8, 1), GameScene.rects[8][2], GameScene.rects[8][3], 0, 0, 0);
        return;
      }
      sprites[68].drawFrame(backGraphics, frameFor(8, 0), GameScene.rects[8][2], GameScene.rects[8][3], 0, 0, 0);
      return;
    }
    if (touch.isPressed(12))
    {
      sprites[68].drawFrame(screenGraphics, frameFor(8, 1), GameScene.rects[8][2], GameScene.rects[8][3], 0, 0, 0);
      return;
    }
    sprites[68].drawFrame(screenGraphics, frameFor(8, 0), GameScene.rects[8][2], GameScene.rects[8][3], 0, 0, 0);
  }

  private void drawTabs()
  {
    // With neither 0x100 nor 0x200 set, the selected tab gets no frame; the marker animation is
    // painted in its place.
    if ((hudFlags & 0x100) == 0 && (hudFlags & 0x200) == 0)
    {
      if (selectedTab != 0) {
        sprites[68].drawFrame(screenGraphics, frameFor(9, 0), GameScene.rects[9][2], GameScene.rects[9][3], 0, 0, 0);
      }
      if (selectedTab != 1) {
        sprites[68].drawFrame(screenGraphics, frameFor(10, 0), GameScene.rects[10][2], GameScene.rects[10][3], 0, 0, 0);
      }
      if (selectedTab != 2) {
        sprites[68].drawFrame(screenGraphics, frameFor(11, 0), GameScene.rects[11][2], GameScene.rects[11][3], 0, 0, 0);
      }
      // the marker sits on the selected tab
      switch (selectedTab)
      {
      case 0:
        markerX = GameScene.rects[9][2];
        markerY = GameScene.rects[9][3];
        break;
      case 1:
        markerX = GameScene.rects[10][2];
        markerY = GameScene.rects[10][3];
        break;
      case 2:
        markerX = GameScene.rects[11][2];
        markerY = GameScene.rects[11][3];
        break;
      // For a selectedTab outside 0 to 2 the marker keeps last frame's position.
      default:
        break;
      }
    }
    else
    {
      markerX = GameScene.rects[1][2];
      markerY = GameScene.rects[1][3];
    }
    if ((hudFlags & 0x200) != 0 && touch.isPressed(5))
    {
      sprites[68].drawFrame(screenGraphics, frameFor(18, 0) + 2, GameScene.rects[1][2], GameScene.rects[1][3], 0, 0, 0);
    }
    else
    {
      if (blinkTimer > 0) {
        blinkTimer--;
      }
      // When the countdown ends on the player's own unit, the marker switches to looping animation
      // 38. Otherwise the next scene starts, or the menu if none is queued. Setting -1 keeps this
      // from firing again.
      if (isOwnUnit(currentUnit) && blinkTimer == 0)
      {
        markerAnim.setAnimation(38, -1);
        blinkTimer = -1;
      }
      if (!isOwnUnit(currentUnit) && blinkTimer == 0)
      {
        if (nextScene != null) {
          startScene(nextScene);
        } else {
          returnToMenu();
        }
        blinkTimer = -1;
      }
      markerAnim.update(tick);
      markerAnim.posX = markerX;
      markerAnim.posY = markerY;
      markerAnim.paint();
    }
    if ((hudFlags & 0x100) != 0)
    {
      sprites[68].drawFrame(screenGraphics, isOwnUnit(currentUnit) ? 37 : 38, GameScene.rects[3][2], GameScene.rects[3][3], 0, 0, 0);
    }
  }

  private static void drawMarker()
  {
    markerAnim.update(tick);
    markerAnim.posX = GameScene.rects[2][2];
    markerAnim.posY = GameScene.rects[2][3];
    markerAnim.paint();
    sprites[68].drawFrame(screenGraphics, 33, GameScene.rects[4][2], GameScene.rects[4][3], 0, 0, 0);
  }

  private static void drawIdleHint()
  {
    if (!touch.isTouching(10000))
    {
      sprites[68].drawAnimFrame(screenGraphics, 25, frameCounter % sprites[68].getFrameCount(25), GameScene.rects[0][2], GameScene.rects[0][3], 0, 0, 0);
    }
  }

  private void drawControls()
  {
    // Nothing is redrawn unless some part was invalidated.
    if (!hudDirty && !buttonsDirty && !arrowsDirty) {
      return;
    }
    switch (layoutMode)
    {
    // Layout 1 draws no controls and leaves the dirty flags set.
    case 1:
      return;
    case 3:
      // Arrows wait while a dialog is open, and arrowsDirty stays set so they draw once it closes.
      // hudDirty is not cleared here.
      if (arrowsDirty && dialog == null)
      {
        // direction arrows, nudged by 5 while pressed
        sprites[68].drawFrame(screenGraphics, 26, GameScene.rects[15][2] + (GameScene.rects[15][4] >> 1), (GameScene.rects[15][5] >> 1) + (touch.isPressed(2) ? 5 : 0), 0, 0, 0);
        sprites[68].drawFrame(screenGraphics, 27, GameScene.rects[14][2] + (GameScene.rects[14][4] >> 1), 480 - (GameScene.rects[14][5] >> 1) + (touch.isPressed(8) ? 5 : 0), 0, 0, 0);
        sprites[68].drawFrame(screenGraphics, 28, (GameScene.rects[12][4] >> 1) + (touch.isPressed(4) ? 5 : 0), (GameScene.rects[12][3] + GameScene.rects[12][5]) >> 1, 0, 0, 0);
        // The right arrow is centred in from the 800-pixel edge: width 80 gives x 760, or 765
        // while pressed. The left arrow's y is (y + h) / 2: y 100 and h 200 give 150.
        sprites[68].drawFrame(screenGraphics, 29, 800 - (GameScene.rects[13][4] >> 1) + (touch.isPressed(6) ? 5 : 0), (GameScene.rects[13][3] + GameScene.rects[13][5]) >> 1, 0, 0, 0);
        arrowsDirty = false;
      }
      if (buttonsDirty)
      {
        sprites[68].drawFrame(screenGraphics, frameFor(16, touch.isPressed(5) ? 1 : 0), GameScene.rects[16][2], GameScene.rects[16][3], 0, 0, 0);
        sprites[68].drawFrame(screenGraphics, frameFor(19, 0), GameScene.rects[19][2], GameScene.rects[19][3], 0, 0, 0);
        buttonsDirty = false;
      }
      break;
    case 4:
      // Layout 4 clears no flag, so the menu button redraws on every call until something else
      // clears them.
      drawMenuButton();
      return;
    default:
      break;
    }
  }

  /**
   * Marks every control part stale so the next drawControls repaints all of them.
   */
  public static void invalidateControls()
  {
    hudDirty = true;
    buttonsDirty = true;
    arrowsDirty = true;
  }
}
