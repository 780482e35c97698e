import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static int state;
    private static boolean paused;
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
    private static Image[][][] images;
    private static int[][][] mapTiles;
    private static int[] pixelBuffer;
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
    public static byte[][][] animFrames2;
    public static short[] animIds;
    static final byte[] animSizes;
    private static boolean needsRedraw;
    public static boolean levelEnded;
    public static int bonusTime;
    public static int coinCount;
    public static int health;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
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
    static final int maxScalePercent;
    private static long nextVibrationTime;

    // Renders every frame of an animation at five zoom steps, turning the key colour transparent.
    private static void buildScaledImages(int slot, int sheet, int anim, int reservedA, int reservedB, int reservedC) {
        int[] bounds = new int[4];
        SpriteSheet[] sheets = sprites;
        int frames;
        if (anim == -1) {
            frames = 1;
        } else {
            frames = sheets[sheet].frameCount(anim);
        }
        int[][] offsets = new int[frames][];
        Image[][] scaled = new Image[frames][];
        for (int frameIndex = 0; frameIndex < frames; frameIndex++) {
            int frame;
            if (anim == -1) {
                frame = 0;
            } else {
                frame = sheets[sheet].frameAt(anim, frameIndex);
            }
            sheets[sheet].getFrameBounds(bounds, frame);
            int left = bounds[0];
            int top = bounds[1];
            int width = bounds[2] - left;
            int height = bounds[3] - top;
            // If any frame is larger than the buffer, the method returns before storing anything,
            // so mapTiles[slot] and images[slot] keep their old values.
            pixelBuffer = new int[Buffers.maxPixels];
            if (width * height > pixelBuffer.length) {
                return;
            }
            Image image = Image.createImage(width, height);
            Graphics graphics = image.getGraphics();
            // The key is compared as the display actually renders the fill colour, masked to RGB,
            // because that is the value readPixels returns for the untouched background.
            int keyColor = mainGraphics.getDisplayColor(16711935) & 0xffffff;
            graphics.setColor(16711935);
            graphics.fillRect(0, 0, width, height);
            sheets[sheet].drawFrame(graphics, frame, -left, -top, 0, 0, 0);
            readPixels(image, pixelBuffer, width, 0, 0, width, height);
            System.gc();
            offsets[frameIndex] = new int[10];
            scaled[frameIndex] = new Image[5];
            for (int step = 0; step < 5; step++) {
                // With + binding tighter than <<, this is ((step + 1) << 8) / 5. That gives 51,
                // 102, 153, 204 and 256, so the last step is full size.
                int scale = (step + 1 << 8) / 5;
                int scaledHeight = fixedToInt(height * scale);
                int scaledWidth;
                // Each side is clamped to at least 1, because createRGBImage rejects a zero width
                // or height.
                if ((scaledWidth = fixedToInt(width * scale)) < 1) {
                    scaledWidth = 1;
                }
                if (scaledHeight < 1) {
                    scaledHeight = 1;
                }
                // Offsets are stored as an x,y pair per step at step*2 and step*2+1. They are cast
                // to byte, so a value outside -128..127 wraps.
                offsets[frameIndex][step << 1] = (byte) fixedToInt(bounds[0] * scale);
                offsets[frameIndex][(step << 1) + 1] = (byte) fixedToInt(bounds[1] * scale);
                int[] pixels = new int[width * height];
                for (int y = 0; y < scaledHeight; y++) {
                    for (int x = 0; x < scaledWidth; x++) {
                        // Nearest-neighbour sampling: each target pixel reads the source pixel at
                        // the same proportional position.
                        int srcX = x * width / scaledWidth;
                        int srcY = y * height / scaledHeight;
                        int color;
                        // The order of these three tests matters: the 8323199 value is first
                        // turned to 0, 0 then becomes the key colour, and the key colour then
                        // becomes 16777215, whose alpha byte is zero. With processAlpha true, all
                        // three end up transparent.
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
        mapTiles[slot] = offsets;
        images[slot] = scaled;
        System.gc();
    }

    // Draws the zoom step that fits the given percentage and returns that step.
    static int drawScaled(int slot, int percent, int x, int y, int reserved) {
        // The frame advances with frameTick and wraps over this slot's frame count.
        int frame = frameTick % images[slot].length;
        Image[] steps;
        int length = (steps = images[slot][frame]).length;
        if (percent > maxScalePercent) {
            percent = maxScalePercent;
        }
        int step;
        // Example with 5 steps: 60 percent gives 5*60/100-1 = 2. 100 percent gives 4. Anything
        // under 20 percent gives -1, which is clamped to 0.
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
        // Anchor 20 is TOP|LEFT, so the stored step offset places the image's top-left corner.
        mainGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), SpriteSheet.transforms[0], drawX, drawY, 20);
        return step;
    }

    static boolean isDifficultyBitClear() {
        if (((InputManager.getFlags(4) >> InputManager.difficulty) & 1) == 0) return true;
        return false;
    }

    private static void resetAnimationData() {
        animationData = new byte[18][];
        for (int i = 0; i < 18; i++) {
            animationData[i] = null;
        }
    }

    private static void loadAnimationData(int index) {
        if (animationData[index] != null) return;
        animationData[index] = readResource(index);
    }

    private static void spawnGroup(int index, int hp) {
        MenuScreen.removeGroup(1);
        loadEntities(animationData[index], 1);
        int slot = 0;

        // Entities with params[14] > 0 take their hp from hpValues in the order they appear.
        // hpValues must hold at least that many entries.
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

    private static int[] getBounds(int sheet, int anim, int frame, boolean flag) {
        int[] bounds = new int[4];
        sprites[sheet].getAnimBounds(anim, 0, frame, bounds, 0, flag);
        return bounds;
    }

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

    public static void drawText(int sheet, String text, int x, int y, int anchor) {
        sprites[sheet].setPalette(0);
        sprites[sheet].drawString(mainGraphics, text, x, y, anchor);
    }

    private static boolean onLevelTen() {
        if (currentAction == 10) return true;
        return false;
    }

    static boolean isSoundPlaying() {
        try {
            return SoundPlayer.isPlaying(0);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isSoundDisabled(int id) {
        return (soundTable[(id << 2) + 3] == 0);
    }

    public static void playSound(int id) {
        if (soundEnabled && !isSoundDisabled(id)) {
            // Cooldowns are indexed from id 9, so an id below 9 would index out of range.
            int cooldown = id - 9;
            if (tickCount < soundCooldowns[cooldown]) return;
            // soundTable holds 4 bytes per sound: byte 0 is the priority and byte 3 is non-zero
            // when the sound is enabled.
            byte priority = soundTable[id << 2];
            int playing;
            // A new sound interrupts the one playing only when its priority byte is strictly lower
            // than the current sound's.
            if ((playing = SoundPlayer.currentSound(0)) != -1 && isSoundPlaying() && priority >= soundTable[playing << 2]) return;
            startSound(0, id, 1, priority);
            // The same sound cannot restart for 6 ticks.
            soundCooldowns[cooldown] = tickCount + 6;
        }
    }

    private static void startSound(int channel, int id, int loops, int volume) {
        // The channel argument is ignored, and channel 0 is always used. A playing effect is
        // stopped even when audio is suspended.
        if (isEffectPlaying()) {
            SoundPlayer.stop(0);
            try { Thread.yield(); } catch (Exception e) {}
        }
        if (!audioSuspended) {
            SoundPlayer.play(0, id, loops, volume);
            SoundPlayer.update();
            try { Thread.yield(); } catch (Exception e) {}
        }
    }

    public static void playMusic(int music, boolean loop) {
        // This returns early when the same music is already playing, so repeated calls do not
        // restart it.
        if (isSoundPlaying() && SoundPlayer.currentSound(0) == music) return;
        if (musicEnabled && !isSoundDisabled(music)) {
            // A loop count of 0 is passed when looping and 1 for a single play.
            startSound(0, music, loop ? 0 : 1, 0);
            currentMusic = music;
        }
    }

    public static void stopMusic() {
        stopPlayback(0, true);
    }

    private static void stopPlayback(int channel, boolean clearPending) {
        // Sounds 22 and 20 are never cut off here. In that case currentMusic and pendingMenu are
        // left unchanged as well.
        if (SoundPlayer.currentSound(0) != 22 && SoundPlayer.currentSound(0) != 20) {
            SoundPlayer.stop(0);
            SoundPlayer.update();
            currentMusic = -1;
            if (clearPending) pendingMenu = -1;
        }
    }

    // Sounds 0..8 are the effects played on the shared channel.
    private static boolean isEffectPlaying() {
        boolean playing = false;
        int current;
        if ((current = SoundPlayer.currentSound(0)) >= 0 && current <= 8) {
            playing = true;
        }
        return playing;
    }

    private static void vibrate(int duration) {
        // Vibration is throttled to one pulse per 200 ms of currentTime, so currentTime must be
        // kept current elsewhere.
        if (vibrationEnabled && nextVibrationTime < currentTime) {
            display.vibrate(duration);
            nextVibrationTime = currentTime + 200L;
        }
    }

    /**
     * Level 4 scrolls in reverse, so it counts as a scroll level but not a forward one.
     */
    static boolean isForwardScrollLevel() {
        return isScrollLevel(currentAction) && !isReverseScrollLevel();
    }

    /**
     * levelTypes codes used here are: 1 for scroll, 2 for chase, 3 for boss and 4 for escort.
     */
    private static boolean isScrollLevel(int level) {
        return levelTypes[level] == 1;
    }

    static boolean isCurrentScrollLevel() {
        return isScrollLevel(currentAction);
    }

    static boolean isLevelTen() {
        return currentAction == 10;
    }

    static boolean isChaseLevel() {
        return levelTypes[currentAction] == 2;
    }

    static boolean isLevelSeven() {
        return currentAction == 7;
    }

    static boolean isReverseScrollLevel() {
        return currentAction == 4;
    }

    static boolean isLevelOne() {
        return currentAction == 1;
    }

    static boolean isBossLevelIndex(int level) {
        return levelTypes[level] == 3;
    }

    static boolean isBossLevel() {
        return levelTypes[currentAction] == 3;
    }

    static boolean isEscortLevel() {
        return levelTypes[currentAction] == 4;
    }

    static boolean isLevelEight() {
        return currentAction == 8;
    }

    static boolean isLevelFour() {
        return currentAction == 4;
    }

    private static boolean isAlwaysLoaded(int index) {
        switch (index) {
            case 0: case 1: case 3: case 7: case 14:
            case 15: case 27: case 30: case 65:
                return true;
            default:
                return false;
        }
    }

    private static void loadFlags(byte[] data) {
        if (loadedLevels == null) {
            loadedLevels = new boolean[69];
        }

        for (int i = 0; i < 69; i++) {
            if (isAlwaysLoaded(i)) {
                loadedLevels[i] = true;
                continue;
            }
            switch (i) {
                case 5: case 11: case 13: case 35: case 38:
                case 40: case 43: case 66: case 67:
                    loadedLevels[i] = true;
                    continue;
                case 19:
                    loadedLevels[i] = isScrollLevel(currentAction);
                    continue;
                case 41: case 42:
                    loadedLevels[i] = !isScrollLevel(currentAction);
                    continue;
                case 47: case 64:
                    loadedLevels[i] = isLevelEight();
                    continue;
                case 59:
                    loadedLevels[i] = isEscortLevel();
                    continue;
            }
            loadedLevels[i] = false;
        }

        // With null data, the later 47/48/68 adjustments are skipped entirely.
        if (data == null) return;

        // Each record is a count byte followed by that many 16-bit values. Any exception, such as
        // a truncated record, one with fewer than five values, or a count of zero, silently ends
        // parsing. Flags set so far are kept.
        try {
            int offset = 0;
            while (offset < data.length) {
                int numValues = data[offset++] & 0xFF;
                short[] arr = new short[numValues];
                for (int i = 0; i < numValues; i++) {
                    arr[i] = readShort(data, offset);
                    offset += 2;
                }

                // Records whose first value is in this list never mark a sheet.
                int groupKey = arr[0];
                switch (groupKey) {
                    case 1: case 7: case 8: case 11: case 93:
                    case 94: case 95: case 96: case 107:
                        continue;
                }

                if (arr[4] >= 0) {
                    loadedLevels[arr[4]] = true;
                }
            }
        } catch (Exception e) {}

        // Sheets 47 and 48 are also needed whenever sheet 34 is, and sheet 68 is needed on every
        // level.
        loadedLevels[47] |= loadedLevels[34];
        loadedLevels[48] |= loadedLevels[34];
        loadedLevels[68] = true;
    }

    private static void clearLevelState() {
        // The level's block index is offset by one from currentAction. The player is released
        // before the reference is dropped.
        releaseBlock(0 + currentAction + 1);
        if (player != null) player.release();
        Screen.active = false;
        Screen.visible = false;
        confirmed = false;
        MenuScreen.current = null;
        player = null;
        saveBytes = null;
        MenuScreen.clearAll();
        leftSprites = dataBlocks = null;
        animFrames2 = null;
        animIds = null;
        mapSize = null;
        mapBytes = null;
        animFrames = null;
        levelCodes = null;
        LevelData.tiles = null;
        LevelData.layers = null;
        LevelData.objects = null;
        cachedImage = overlayImageAlt = null;
        InputManager.levelBuffer = null;
        MenuScreen.tempList = null;
        MenuScreen.tempTable = null;
        Screen.scroll = 0;
        backStorage = cacheStorage = null;
        if (isEffectPlaying()) stopPlayback(0, true);
    }

    static void startLevel() {
        beginLevel(false);
    }

    static void beginLevel(boolean isRestore) {
        // Bit 1 of stateFlags is set on every level start.
        stateFlags |= 1;
        if (isChaseLevel()) bgScroll = 0;
        if (!isRestore) {
            bounceX = 0;
            bounceY = 0;
            if (isReverseScrollLevel()) bounceY = 2343936;
            else bounceX = 0;
        }

        anchorX = targetX = player.startX - 81920;
        anchorY = targetY = player.startY - 46080;

        if (!isScrollLevel(currentAction)) updateCamera();
        else if (isReverseScrollLevel()) scrollSpeed = -3 << 8;
        else scrollSpeed = 3 << 8;

        if (isRestore) {
            updateCamera();
            MenuScreen.current.restore();
        } else {
            // A fresh start updates the entities twice before the camera is placed.
            MenuScreen.update(0);
            MenuScreen.update(0);
            updateCamera();
        }

        // Non-scroll levels place the camera again, then snap the anchor onto the target so the
        // view starts without easing.
        if (!isScrollLevel(currentAction)) updateCamera();
        anchorX = targetX;
        anchorY = targetY;
        combo = 0;
        speedX = 0;
        bossDefeated = false;
        resetScene();
        bossEnraged = false;
        MenuScreen.resetState();

        // Timers survive the start only when bit 4 of stateFlags is set.
        if ((stateFlags & 4) == 0) resetTimers();
        InputManager.reset();

        if (isBossLevelIndex(currentAction)) {
            // previousAction is zeroed before setPhase, so boss levels always begin at phase 0.
            previousAction = 0;
            loadTotal = 0;
            loadIndex = 0;
            MenuScreen.setPhase(previousAction);
            MenuScreen.phaseDone = false;
            MenuScreen.phaseTimer = 0;
            loadCount = 0;
            MenuScreen.initPhase();
        }

        MenuScreen.focusEntity = null;
        MenuScreen.inputLocked = false;
        MenuScreen.dialogOpen = false;
        MenuScreen.tempList = null;
        MenuScreen.tempTable = null;
        needsRedraw = false;
        levelEnded = false;
    }

    static void setupGameMode() {
        // Each spawn row is 4 bytes. A first byte of -1 skips the row. Otherwise the entity id is
        // that pool index plus 8000, and the fourth byte is passed as the fifth parameter.
        for (int i = 0; i < levelSpawnTable[currentAction].length; i += 4) {
            byte poolIdx = levelSpawnTable[currentAction][i];
            if (poolIdx != -1) {
                MenuScreen.spawn(poolIdx + 8000, new short[] {
                    (short) poolIdx, (short) (poolIdx + 8000), 0, 0,
                    (short) levelSpawnTable[currentAction][i + 3]
                });
            }
        }

        MenuScreen.spawn(17, new short[] {
            17, 6021, 0, 0, 14, -1, -1, 0, 64, 200, -1, 100, -1, 3
        });

        if (!isScrollLevel(currentAction)) {
            // A charData value of -1 means no unit for that slot. Escort and level-10 sprites take
            // precedence over the table for slot 1.
            if (charData[currentAction][0] != -1) {
                MenuScreen.setSprite(unitSlots[charData[currentAction][0]], 0);
            }

            if (isEscortLevel()) {
                MenuScreen.setSprite(sprites[59], 1);
            } else if (isLevelTen()) {
                MenuScreen.setSprite(sprites[62], 1);
            } else if (charData[currentAction][2] != -1) {
                MenuScreen.setSprite(unitSlots[charData[currentAction][2]], 1);
            }
        }

        MenuScreen.prepare();
        if (isBossLevel()) MenuScreen.resetSlots();
        if (isScrollLevel(currentAction)) {
            if (isReverseScrollLevel()) Screen.timeLimit = 1000;
            else Screen.timeLimit = 2000;
            leftSprites = null;
            dataBlocks = null;
            MenuScreen.resetSlots();
        } else {
            Screen.timeLimit = 250;
        }

        // Difficulty removes a fifth of the limit per step. For example, 2000 at difficulty 2
        // becomes 2000 - 800 = 1200, and difficulty 5 would give 0.
        Screen.timeLimit -= Screen.timeLimit * InputManager.difficulty / 5;
        lastKey = levelKeyTable[currentAction];
    }

}
