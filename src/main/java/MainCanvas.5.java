/*
 * Holds the game's shared static state plus helpers that read and draw from it. buildScaledImages
 * renders each frame of a sprite-sheet animation into five RGB images of growing size, storing
 * them in images[slot] and per-step draw offsets in mapTiles[slot]. drawScaled later reads both
 * arrays, choosing the frame from frameTick and the step from a percentage. The other helpers read
 * bounds of sheet animations, menu zones and entities, cache animation data by index and fill in
 * entity group 1. Several level checks compare currentAction with fixed values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static int state;
    private static boolean paused;
    /**
     * drawScaled takes this modulo the frame count, so the displayed frame cycles as it advances.
     */
    private static int frameTick;
    public static SoundPlayer primaryPlayer;
    public static SoundPlayer secondaryPlayer;
    public static SoundPlayer tertiaryPlayer;
    private static String statusText;
    private static boolean redrawPending;
    private static boolean sizeChanged;
    public static final byte[] baseTable;
    public static byte[] scratchBytes;
    public static int[] hpValues;
    static LevelData levelData;
    /**
     * Indexed as [slot][frame][zoom step], with five steps per frame.
     */
    private static Image[][][] images;
    /**
     * Indexed as [slot][frame], each row holding an x,y draw offset pair per zoom step at
     * positions step*2 and step*2+1.
     */
    private static int[][][] mapTiles;
    private static int[] pixelBuffer;
    /**
     * Eighteen slots, null until loadAnimationData fills one.
     */
    private static byte[][] animationData;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean effectsEnabled;
    public static boolean musicEnabled;
    private static int currentMusic;
    public static boolean sceneReady;
    private static byte[] soundTable;
    private static int[] soundCooldowns;
    public static int lastKey;
    private static byte[] levelKeyTable;
    static Screen player;
    static int currentAction;
    static byte[] saveBytes;
    static int previousAction;
    static int loadIndex;
    static int loadCount;
    static int loadTotal;
    private static byte[] levelTypes;
    private static byte[][] charData;
    public static final byte[][] levelSpawnTable;
    private static boolean confirmed;
    private static boolean[] loadedLevels;
    private static SoundPlayer backStorage;
    private static SoundPlayer cacheStorage;
    static int scrollSpeed;
    private static MenuScreen[] leftSprites;
    private static MenuScreen[] dataBlocks;
    private static short[][] animFrames;
    private static short[][] levelCodes;
    public static byte[][][] animParts;
    public static short[] animIds;
    static final byte[] animSizes;
    private static boolean needsRedraw;
    public static boolean levelEnded;
    public static int bonusTime;
    public static int coinCount;
    public static int health;
    public static int cameraOffsetX;
    public static int cooldown;
    private static boolean bossDefeated;
    public static boolean bossEnraged;
    private static Image cachedImage;
    private static Image overlayImageAlt;
    public static int anchorX;
    public static int anchorY;
    public static int bounceY;
    private static int targetX;
    private static int targetY;
    private static int speedX;
    public static int combo;
    public static int bounceX;
    public static int cameraBase;
    public static int bgScroll;
    public static MenuScreen activeEntity;
    public static int[] mapSize;
    private static byte[] mapBytes;
    public static boolean[] debugFlags;
    public static int stateFlags;
    public static SpriteSheet[] sprites;
    public static SpriteSheet[] unitSlots;
    private static int pendingMenu;
    private static Image bufferImage;
    public static Graphics mainGraphics = null;
    static boolean audioSuspended;
    private static long currentTime;
    static Display display;
    static int updateCount;
    static int tickCount;
    /**
     * drawScaled clamps its percentage to this before choosing a step.
     */
    static final int maxScalePercent;
    private static long nextVibrationTime;

    // Renders every frame of an animation at five zoom steps, turning the key colour transparent.
    private static void buildScaledImages(int slot, int sheet, int anim, int reservedA, int reservedB, int reservedC) {
        // getFrameBounds fills this as left, top, right, bottom, so width and height below are
        // right minus left and bottom minus top.
        int[] bounds = new int[4];
        int frames;
        // An anim of -1 renders frame 0 alone.
        if (anim == -1) {
            frames = 1;
        } else {
            frames = sprites[sheet].frameCount(anim);
        }
        int[][] offsets = new int[frames][];
        Image[][] scaled = new Image[frames][];
        for (int frameIndex = 0; frameIndex < frames; frameIndex++) {
            int frame;
            if (anim == -1) {
                frame = 0;
            } else {
                frame = sprites[sheet].frameAt(anim, frameIndex);
            }
            sprites[sheet].getFrameBounds(bounds, frame);
            int left = bounds[0];
            int top = bounds[1];
            int width = bounds[2] - left;
            int height = bounds[3] - top;
            // A frame whose area exceeds the buffer ends the method at once, so images[slot] and
            // mapTiles[slot] keep whatever they held before.
            pixelBuffer = new int[Buffers.maxPixels];
            if (width * height > pixelBuffer.length) {
                return;
            }
            Image image = Image.createImage(width, height);
            Graphics graphics = image.getGraphics();
            // The fill colour is read back as the display actually shows it, so the pixel
            // comparisons below still match on screens with fewer colours.
            int keyColor = mainGraphics.getDisplayColor(16711935) & 0xffffff;
            graphics.setColor(16711935);
            graphics.fillRect(0, 0, width, height);
            // Drawing at -left,-top moves the frame's top-left corner to 0,0 of the filled image.
            sprites[sheet].drawFrame(graphics, frame, -left, -top, 0, 0, 0);
            readPixels(image, pixelBuffer, width, 0, 0, width, height);
            System.gc();
            offsets[frameIndex] = new int[10];
            scaled[frameIndex] = new Image[5];
            for (int step = 0; step < 5; step++) {
                // (step + 1) << 8 over 5 gives 51, 102, 153, 204 and 256 for steps 0 to 4.
                int scale = (step + 1 << 8) / 5;
                int scaledHeight = fixedToInt(height * scale);
                int scaledWidth;
                // Sizes are held to at least 1 so createRGBImage never gets an empty image.
                if ((scaledWidth = fixedToInt(width * scale)) < 1) {
                    scaledWidth = 1;
                }
                if (scaledHeight < 1) {
                    scaledHeight = 1;
                }
                // The byte cast wraps any offset outside -128..127.
                offsets[frameIndex][step << 1] = (byte) fixedToInt(bounds[0] * scale);
                offsets[frameIndex][(step << 1) + 1] = (byte) fixedToInt(bounds[1] * scale);
                int[] pixels = new int[width * height];
                for (int y = 0; y < scaledHeight; y++) {
                    for (int x = 0; x < scaledWidth; x++) {
                        // Nearest-neighbour sampling: with width 40 and scaledWidth 8, x = 3 reads
                        // source column 15.
                        int srcX = x * width / scaledWidth;
                        int srcY = y * height / scaledHeight;
                        int color;
                        // The three checks run in order, so a pixel of 8323199, pure black or the
                        // key colour all end as 16777215, whose alpha byte is zero, and
                        // createRGBImage with alpha processing draws it transparent.
                        if (((color = pixelBuffer[srcX + srcY * width]) & 0xffffff) == 8323199) {
                            color = 0;
                        }
                        if ((color & 0xffffff) == 0) {
                            color = keyColor;
                        }
                        if ((color & 0xffffff) == keyColor) {
                            color = 16777215;
                        }
                        pixels[x + y * scaledWidth] = color;
                    }
                }
                scaled[frameIndex][step] = Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
            }
        }
        // Both arrays are stored only after every frame is built.
        mapTiles[slot] = offsets;
        images[slot] = scaled;
        System.gc();
    }

    // Draws the zoom step that fits the given percentage and returns that step.
    static int drawScaled(int slot, int percent, int x, int y, int reserved) {
        // images[slot].length is the frame count.
        int frame = frameTick % images[slot].length;
        Image[] steps;
        int length = (steps = images[slot][frame]).length;
        if (percent > maxScalePercent) {
            percent = maxScalePercent;
        }
        int step;
        // With five steps, 100 percent gives step 4, 40 gives step 1 and anything under 20 gives
        // -1, which is clamped to 0.
        if ((step = length * percent / 100 - 1) >= 4) {
            step = 4;
        } else if (step < 0) {
            step = 0;
        }
        int offset = step << 1;
        int[] stepOffsets = mapTiles[slot][frame];
        int drawX = x + stepOffsets[offset];
        int drawY = y + stepOffsets[offset + 1];
        Image image = steps[step];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the stored offset moves the image's
        // top-left corner.
        mainGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), SpriteSheet.transforms[0], drawX, drawY, 20);
        return step;
    }

    /**
     * Returns true when the bit at position InputManager.difficulty of flag word 4 is zero; with
     * difficulty 2 and flags 3, (3 >> 2) & 1 is 0, so true.
     */
    static boolean isDifficultyBitClear() {
        if (((InputManager.getFlags(4) >> InputManager.difficulty) & 1) == 0) return true;
        return false;
    }

    /**
     * Empties all eighteen slots, so the next loadAnimationData call for any index reads it again.
     */
    private static void resetAnimationData() {
        animationData = new byte[18][];
        for (int i = 0; i < 18; i++) {
            animationData[i] = null;
        }
    }

    /**
     * Reads a slot only while it is null, so repeated calls reuse the cached bytes.
     */
    private static void loadAnimationData(int index) {
        if (animationData[index] != null) return;
        animationData[index] = readResource(index);
    }

    /**
     * Replaces entity group 1 with the entities decoded from animationData[index]. Each new
     * group-1 entity with params[14] above zero takes the next hpValues entry, the rest take hp;
     * with two such entities and hp 5, the first two flagged ones get hpValues[0] and hpValues[1].
     */
    private static void spawnGroup(int index, int hp) {
        MenuScreen.removeGroup(1);
        loadEntities(animationData[index], 1);
        int slot = 0;

        for (int i = 0; i < MenuScreen.entityCount; i++) {
            MenuScreen entity = MenuScreen.entities[i];
            if (entity.group != 1) continue;
            if (entity.params[14] > 0) {
                entity.params[11] = (short) hpValues[slot++];
            } else {
                entity.params[11] = (short) hp;
            }
        }
    }

    /**
     * Every accessor below builds a new array and keeps one element, so reading two sides costs
     * two lookups.
     */
    private static int[] getBounds(int sheet, int anim, int frame, boolean flag) {
        int[] bounds = new int[4];
        sprites[sheet].getAnimBounds(anim, 0, frame, bounds, 0, flag);
        return bounds;
    }

    /**
     * Reads sheet 14, animation 4, frame 1.
     */
    static int cursorLeft() {
        return getBounds(14, 4, 1, true)[0];
    }

    static int cursorTop() {
        return getBounds(14, 4, 1, true)[1];
    }

    static int getBoundsRight(int sheet, int anim, int frame, boolean flag) {
        return getBounds(sheet, anim, frame, flag)[2];
    }

    static int getBoundsBottom(int sheet, int anim, int frame, boolean flag) {
        return getBounds(sheet, anim, frame, flag)[3];
    }

    /**
     * Zone rows keep x, y, width and height in columns 2 to 5 and an animation of sheet 68 in
     * column 6.
     */
    static int zoneX(int zone) {
        return MenuScreen.zones[zone][2];
    }

    static int zoneY(int zone) {
        return MenuScreen.zones[zone][3];
    }

    static int zoneWidth(int zone) {
        return MenuScreen.zones[zone][4];
    }

    static int zoneHeight(int zone) {
        return MenuScreen.zones[zone][5];
    }

    static int zoneSpriteRight(int zone) {
        return getBounds(68, zoneAnimation(zone), 0, false)[2];
    }

    static int zoneSpriteBottom(int zone) {
        return getBounds(68, zoneAnimation(zone), 0, false)[3];
    }

    private static int zoneAnimation(int zone) {
        return MenuScreen.zones[zone][6];
    }

    static int zoneFrame(int zone, int index) {
        return sprites[68].frameAt(zoneAnimation(zone), index);
    }

    /**
     * Entity params keep position in 2 and 3, the sheet in 4 and the animation in 6.
     */
    static int entityX(int index) {
        return MenuScreen.entities[index].params[2];
    }

    static int entityY(int index) {
        return MenuScreen.entities[index].params[3];
    }

    private static int[] getEntityBounds(int index) {
        int[] bounds = new int[4];
        MenuScreen entity = MenuScreen.entities[index];
        sprites[MenuScreen.entities[index].params[4]].getAnimBounds(entity.params[6], 0, 0, bounds, 0, true);
        return bounds;
    }

    static int entityRight(int index) {
        return getEntityBounds(index)[2];
    }

    static int entityBottom(int index) {
        return getEntityBounds(index)[3];
    }

    /**
     * The sheet's palette is set to 0 first, replacing whatever palette was chosen before.
     */
    public static void drawText(int sheet, String text, int x, int y, int anchor) {
        sprites[sheet].setPalette(0);
        sprites[sheet].drawString(mainGraphics, text, x, y, anchor);
    }

    private static boolean onLevelTen() {
        if (currentAction == 10) return true;
        return false;
    }

    /**
     * Any exception from the player is reported as not playing.
     */
    static boolean isSoundPlaying() {
        try {
            return SoundPlayer.isPlaying(0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * soundTable holds four bytes per sound and a zero fourth byte marks it off; id 3 reads index
     * 15.
     */
    private static boolean isSoundDisabled(int id) {
        return (soundTable[(id << 2) + 3] == 0);
    }

    static boolean isLevelTen() {
        return currentAction == 10;
    }

    static boolean isLevelOne() {
        return currentAction == 1;
    }

    static boolean isLevelFour() {
        return currentAction == 4;
    }

    /**
     * Passes false to beginLevel.
     */
    static void startLevel() {
        beginLevel(false);
    }

}
