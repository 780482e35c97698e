import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Gfx extends Canvas implements Runnable
{
    public static int frameCounter;
    private static boolean ready;
    private static byte[] packedData;
    private static boolean inputLocked;
    private static int[] levelScores;
    private static Screen[] sprites2;
    private static long lastTime;
    public static boolean fadeEnabled;
    public static boolean hasFocus;
    private static boolean bossActive;
    public static boolean isFiring;
    public static boolean messageActive;
    public static int blinkTimer;
    private static boolean dirty2;
    public static boolean fireHeld;
    public static boolean confirmShown;
    public static boolean completed;
    public static Cursor activeScene;
    private static byte[] tableBytes;
    private static int[] valueTable;
    private static short[] charWidths;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics2 = null;
    private static long elapsedTime2;
    private static Display display;
    private static MIDlet midlet;
    private long cursorTimer;
    private static long lastDrawTime;
    private static Gfx instance;
    private static byte[] bufferBytes;
    static int angle90;
    private static int bytesRead;
    private static String encoding;

    static final int MAX_STRINGS = 32;
    private static int[] paletteIndex;
    private static byte[][] animFrames2;
    private static int[] frameIndexTable;
    private static int[][] stringOffsets;
    private static String[][] stringTables;
    private static RecordStore recordStore;
    private static int imageIndex;
    private static int[] imageKeys;
    private static int[][] gridMap;
    private static Image[] iconImages;
    private static boolean isMusicLoaded;
    static int activeMask;
    static int[][] demoInputs;
    static int cellIndex;
    static int columnCount;
    static Graphics backBuffer2;
    static int flagMask;
    static int cutsceneState;
    private static int soundQueue;

    // Header byte: high nibble selects the element width, bit 3 a 16-bit count, low bits the value type
    private static Object readValue(InputStream stream)
    {
        Object result = null;
        try
        {
            int header;
            // A header of -1 at end of stream makes the count or array size invalid; the exception
            // is caught below and null is returned.
            int kind = (header = readCountedByte(stream)) >> 4;
            int type = header & 7;
            int count;
            // Bit 3 of the header picks a 16-bit count (up to 65535 elements) over an 8-bit one
            // (up to 255).
            if ((header & 8) != 0)
            {
                count = readShort(stream);
            }
            else
            {
                count = readCountedByte(stream);
            }
            switch (type)
            {
                case 0:
                {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++)
                    {
                        bytes[i] = (byte) readCountedByte(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1:
                {
                    short[] shorts = new short[count];
                    // Width 0 stores signed bytes widened to short; any other width reads 16-bit
                    // little-endian values.
                    if (kind == 0)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            shorts[i] = (byte) readCountedByte(stream);
                        }
                    }
                    else
                    {
                        for (int i = 0; i < count; i++)
                        {
                            shorts[i] = (short) readShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2:
                {
                    int[] ints = new int[count];
                    // Width 0 reads signed bytes, width 1 signed 16-bit values and any higher
                    // width 32-bit values, all sign-extended into int.
                    if (kind == 0)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            ints[i] = (byte) readCountedByte(stream);
                        }
                    }
                    else if (kind == 1)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            ints[i] = (short) readShort(stream);
                        }
                    }
                    else
                    {
                        for (int i = 0; i < count; i++)
                        {
                            ints[i] = readInt(stream);
                        }
                    }
                    result = ints;
                    break;
                }
                // Types 3 to 7 are arrays of nested values: type & 3 picks byte, short or int
                // elements, and width 2 gives one level of nesting, any other width two.
                default:
                {
                    Object[] objects;
                    switch (type & 3)
                    {
                        case 0:
                            if (kind == 2)
                            {
                                objects = (Object[]) new byte[count][];
                            }
                            else
                            {
                                objects = (Object[]) new byte[count][][];
                            }
                            break;
                        case 1:
                            if (kind == 2)
                            {
                                objects = (Object[]) new short[count][];
                            }
                            else
                            {
                                objects = (Object[]) new short[count][][];
                            }
                            break;
                        default:
                            if (kind == 2)
                            {
                                objects = (Object[]) new int[count][];
                            }
                            else
                            {
                                objects = (Object[]) new int[count][][];
                            }
                            break;
                    }
                    for (int i = 0; i < count; i++)
                    {
                        // Each element is a full value with its own header. A nested failure
                        // yields a null element and does not stop the outer read.
                        objects[i] = readValue(stream);
                    }
                    result = objects;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        // Any exception leaves result null, so a failed top-level read never returns a partly
        // filled array.
        return result;
    }

    /**
     * Only bytes actually read are counted; -1 at end of stream is returned as is and not counted.
     */
    private static int readCountedByte(InputStream stream) throws IOException
    {
        int value;
        if ((value = stream.read()) >= 0)
        {
            bytesRead++;
        }
        return value;
    }

    /**
     * Little-endian, low byte first: bytes 0x34, 0x12 give 0x1234. The result is unsigned (0 to
     * 65535), so callers cast to short to get a sign.
     */
    private static int readShort(InputStream stream) throws IOException
    {
        return readCountedByte(stream) & 0xff | (readCountedByte(stream) & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    private static int readInt(InputStream stream) throws IOException
    {
        return readCountedByte(stream) & 0xff | (readCountedByte(stream) & 0xff) << 8
                | ((readCountedByte(stream) & 0xff) << 16 | (readCountedByte(stream) & 0xff) << 24);
    }

    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int pos = 0;
        int remaining = length;
        try
        {
            while (remaining > 0)
            {
                int n = stream.read(buffer, pos, remaining);
                remaining -= n;
                pos += n;
            }
        }
        catch (Exception e)
        {
        }
        // Bulk reads bypass readCountedByte, so the whole requested length is added to bytesRead
        // here. The requested length is returned whatever was read.
        bytesRead += length;
        return length;
    }

    /**
     * Layout: one byte for the table slot, a 32-bit entry count, then one 32-bit end offset per
     * entry, then the string bytes. The slot comes from the data, not from the caller.
     */
    private static int loadStringChunk(InputStream stream)
    {
        int index = 0;
        try
        {
            index = readCountedByte(stream);
            frameIndexTable[index] = readInt(stream);
            // Capped at 1024 because getString2 addresses entries with a 10-bit field.
            if (frameIndexTable[index] > 1024)
            {
                frameIndexTable[index] = 1024;
            }
            // Entry 0 stays 0, so string j spans offsets[j] to offsets[j + 1]. The last offset is
            // the total byte length.
            stringOffsets[index] = new int[frameIndexTable[index] + 1];
            for (int j = 1; j < frameIndexTable[index] + 1; j++)
            {
                stringOffsets[index][j] = readInt(stream);
            }
            animFrames2[index] = new byte[stringOffsets[index][frameIndexTable[index]]];
            readFully(stream, animFrames2[index], 0, animFrames2[index].length);
        }
        catch (Exception e)
        {
        }
        // On failure the slot read so far is still returned, and its tables may be partly filled.
        return index;
    }

    private static void loadStringSet(String name, int index)
    {
        String key = name;
        // Any table already loaded for this index is released first, so reloading an index never
        // leaves two live tables.
        unloadStrings(index);
        if (paletteIndex == null)
        {
            paletteIndex = new int[MAX_STRINGS];
            for (int i = 0; i < MAX_STRINGS; i++)
            {
                // -1 marks an index with no table loaded; unloadStrings relies on it.
                paletteIndex[i] = -1;
            }
            animFrames2 = new byte[MAX_STRINGS][];
            stringOffsets = new int[MAX_STRINGS][];
            frameIndexTable = new int[MAX_STRINGS];
            stringTables = new String[MAX_STRINGS][];
        }
        selectData(key);
        int table = loadStringChunk(new ByteArrayInputStream(readBytes(index)));
        // paletteIndex maps the caller's index to the slot named inside the data. Later lookups
        // through getString2 use that slot.
        paletteIndex[index] = table;
        materializeStrings(paletteIndex[index]);
        releaseAll();
    }

    // High bits of the index select the table, the low 10 bits the entry
    static String getString2(int index)
    {
        int page = index >> 10;
        int slot = index & 0x3ff;
        // Decoded strings are preferred. Without them the entry is decoded from the raw bytes on
        // every call.
        if (stringTables != null && stringTables[page] != null)
        {
            return stringTables[page][slot];
        }
        try
        {
            int len;
            if ((len = stringOffsets[page][slot + 1] - stringOffsets[page][slot]) == 0)
            {
                // An empty entry reads as null, not "".
                return null;
            }
            return new String(animFrames2[page], stringOffsets[page][slot], len, encoding);
        }
        catch (Exception e)
        {
            // A missing page, an out-of-range entry or an unsupported encoding all give null.
            return null;
        }
    }

    private static void materializeStrings(int index)
    {
        if (frameIndexTable[index] == 0)
        {
            return;
        }
        // stringTables[index] is set only after the loop, so getString2 still decodes from the raw
        // bytes here. Setting it earlier would make every lookup read a null table.
        String[] strings = new String[frameIndexTable[index]];
        for (int i = 0; i < frameIndexTable[index]; i++)
        {
            strings[i] = getString2(i + (index << 10));
        }
        stringTables[index] = strings;
        // The raw bytes and offsets are dropped once decoded. From then on only stringTables
        // serves lookups for this slot.
        stringOffsets[index] = null;
        animFrames2[index] = null;
        System.gc();
    }

    private static void unloadStrings(int index)
    {
        if (paletteIndex != null)
        {
            int slot;
            // Nothing to release if this index was never loaded or was already unloaded.
            if ((slot = paletteIndex[index]) == -1)
            {
                return;
            }
            if (stringTables[slot] != null)
            {
                for (int i = 0; i < frameIndexTable[slot]; i++)
                {
                    stringTables[slot][i] = null;
                }
                stringTables[slot] = null;
            }
            stringOffsets[slot] = null;
            animFrames2[slot] = null;
            frameIndexTable[slot] = 0;
            paletteIndex[index] = -1;
        }
    }

    private static void closeRecord()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        recordStore = null;
    }

    /**
     * The store is created if it does not exist, so a read on a fresh install finds zero records,
     * not an error.
     */
    private static void openRecord(String name) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadRecord(String name)
    {
        String empty = "";
        String key = name;
        byte[] data = null;
        if (!"".equals(empty))
        {
            data = empty.getBytes();
        }
        byte[] copy = data;
        return readRecord(key, data);
    }

    /**
     * Only record 1 is used. The result is null when the store is empty or fails to open, and the
     * store is always closed afterwards.
     */
    private static byte[] readRecord(String name, byte[] fallback)
    {
        byte[] record = null;
        try
        {
            openRecord(name);
            if (recordStore.getNumRecords() > 0)
            {
                record = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e)
        {
            record = null;
        }
        closeRecord();
        return record;
    }

    static void saveRecord(String name, byte[] data)
    {
        String key = name;
        int length = data.length;
        byte[] buf = data;
        int len = length;
        int offset = 0;
        byte[] bytes = data;
        String recordName = name;
        try
        {
            openRecord(recordName);
            // Record 1 is overwritten once it exists, so the store never holds more than one
            // record.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, bytes, 0, len);
            }
            else
            {
                recordStore.addRecord(bytes, 0, len);
            }
        }
        catch (RecordStoreException e)
        {
        }
        closeRecord();
    }

    /**
     * Single-entry cache of a 100x100 solid-colour image. Asking for the cached colour again skips
     * the 10000-pixel fill.
     */
    static void createSolidImage(int color)
    {
        if (imageKeys == null)
        {
            imageKeys = new int[1];
            gridMap = new int[1][];
            iconImages = new Image[1];
        }
        int i = 0;
        int found;
        while (true)
        {
            if (i >= imageKeys.length)
            {
                found = -1;
                break;
            }
            if (imageKeys[i] == color)
            {
                found = i;
                break;
            }
            i++;
        }
        int slot = found;
        if (found == -1 || iconImages == null)
        {
            imageIndex++;
            slot = 0;
            imageKeys[0] = color;
            // The shared TextFont.pixelCache is reused when present. It must hold at least 100 *
            // 100 = 10000 ints, and its contents are overwritten.
            gridMap[0] = TextFont.pixelCache;
            if (gridMap[0] == null)
            {
                gridMap[0] = new int[10000];
            }
            int count = 10000;
            while (count > 0)
            {
                int[] pixels = gridMap[0];
                count--;
                pixels[count] = color;
            }
            Image[] images = iconImages;
            int[] pixels = gridMap[0];
            boolean processAlpha = true;
            int height = 100;
            int width = 100;
            int[] pixelsCopy = pixels;
            images[0] = Image.createRGBImage(pixels, width, height, processAlpha);
        }
        imageIndex = slot;
    }

    static void drawTiledRegion(Graphics graphics, int x, int y, int w, int h)
    {
        // The requested rectangle is intersected with the current clip. Nothing is drawn when the
        // intersection is empty.
        int clipX = getClipOrigin(graphics, true);
        int clipY = getClipOffsetFlipped(graphics, true);
        int clipW = getClipSize(graphics, true);
        int clipH = getClipSpan(graphics, true);
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int regionW = (x + w < clipX + clipW ? x + w : clipX + clipW) - left;
        int regionH = (y + h < clipY + clipH ? y + h : clipY + clipH) - top;
        if (regionW > 0 && regionH > 0)
        {
            int rh = regionH;
            int rw = regionW;
            int rTop = top;
            int rLeft = left;
            setClipMirrored(graphics, left, rTop, rw, rh, true);
            int startX = left;
            // Vertical origin is flipped against screen height. Example: height 320, top 20,
            // region height 100 give startY 200.
            int startY = TextFont.screenHeight - top - regionH;
            int endY = regionH + startY;
            int endX = regionW + startX;
            for (int py = startY; py < endY; py += 100)
            {
                for (int px = startX; px < endX; px += 100)
                {
                    // Tiles step by 100, the image size. Anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    drawImage2(graphics, iconImages[imageIndex], py, px, 20, false);
                }
            }
            // The caller's clip is restored after tiling.
            setClipMirrored(graphics, clipX, clipY, clipW, clipH, true);
            return;
        }
    }

    /**
     * Per-channel add with saturation, written over dst in place. Channels stay in their packed
     * positions, so red is clamped at 0xff0000 (16711680) and green at 0xff00. The alpha byte is
     * replaced by alpha.
     */
    private static final void blendAdditive(int[] src, int srcOffset, int srcStride, int srcRowStep, int[] dst,
                                            int dstStart, int dstRowStep, int dstEnd, int cols, int srcStep, int alpha)
    {
        int d = 0;
        int alphaBits = (alpha & 0xff) << 24;
        // Rows are counted with !=, so dstEnd must be reached exactly by steps of dstRowStep. dst
        // is written sequentially through d, which is never reset between rows.
        for (int dstRow = dstStart; dstRow != dstEnd; dstRow += dstRowStep)
        {
            int s = srcOffset + srcStride;
            // Runs cols + 1 times per row.
            for (int c = cols; c >= 0; c--)
            {
                int sp = src[s];
                int dp = dst[d];
                int sr = sp & 0xff0000;
                int sg = sp & 0xff00;
                int sb = sp & 0xff;
                int dr = dp & 0xff0000;
                int dg = dp & 0xff00;
                int db = dp & 0xff;
                int r;
                if ((r = sr + dr) > 16711680)
                {
                    r = 16711680;
                }
                int g;
                if ((g = sg + dg) > 65280)
                {
                    g = 65280;
                }
                int b;
                if ((b = sb + db) > 255)
                {
                    b = 255;
                }
                dst[d] = alphaBits | r | g | b;
                s += srcStep;
                d++;
            }
            srcOffset += srcRowStep;
        }
    }

    /**
     * Each channel becomes d + s * d / 64, clamped at 255. Example: s = 64, d = 100 gives 200; s =
     * 128, d = 100 gives 300, clamped to 255. A zero source channel leaves dst unchanged.
     */
    private static final void blendMultiply(int[] src, int srcOffset, int srcStride, int srcRowStep, int[] dst,
                                            int dstStart, int dstRowStep, int dstEnd, int cols, int srcStep, int alpha)
    {
        int d = 0;
        int alphaBits = (alpha & 0xff) << 24;
        for (int dstRow = dstStart; dstRow != dstEnd; dstRow += dstRowStep)
        {
            int s = srcOffset + srcStride;
            for (int c = cols; c >= 0; c--)
            {
                int sp = src[s];
                int dp = dst[d];
                int sr = sp >> 16 & 0xff;
                int sg = sp >> 8 & 0xff;
                int sb = sp & 0xff;
                int dr = dp >> 16 & 0xff;
                int dg = dp >> 8 & 0xff;
                int db = dp & 0xff;
                int r;
                if ((r = (sr * dr >> 6) + dr) > 255)
                {
                    r = 255;
                }
                int g;
                if ((g = (sg * dg >> 6) + dg) > 255)
                {
                    g = 255;
                }
                int b;
                if ((b = (sb * db >> 6) + db) > 255)
                {
                    b = 255;
                }
                dst[d] = alphaBits | r << 16 | g << 8 | b;
                s += srcStep;
                d++;
            }
            srcOffset += srcRowStep;
        }
    }

    /**
     * Seeds defaults for one slot. Only rows 0, 1, 6, 13 and 16 are changed; the rest keep their
     * values.
     */
    private static void setDemoDefaults(int index)
    {
        switch (index)
        {
            case 0:
                demoInputs[0][4] = 250;
                return;
            case 1:
                demoInputs[1][3] = 250;
                return;
            case 5:
                return;
            case 6:
                demoInputs[6][0] = 255;
                break;
            case 9:
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                // 100 marks "no override" for getCurrentLevel and getLevelLimit.
                demoInputs[13][1] = 100;
                demoInputs[13][2] = -1;
                demoInputs[13][0] = -1;
                demoInputs[13][3] = 100;
                demoInputs[13][4] = 100;
                return;
            case 14:
                return;
            case 15:
                return;
            case 16:
                demoInputs[16][0] = 0;
                return;
            case 17:
                return;
            default:
                break;
        }
    }

    private static void setFlag(int bit)
    {
        flagMask |= 1 << bit;
    }

    static final void clearFlag(int bit)
    {
        flagMask &= ~(1 << bit);
    }

    private static boolean hasAnyFlag()
    {
        if (cutsceneState == 0 && flagMask == 0)
        {
            return false;
        }
        return true;
    }

    static final void setActive(int slot)
    {
        activeMask |= 1 << slot;
        // Mask 0x9ff covers slots 0 to 8 and 11. Without music loaded, activating any of them
        // clears all of them at once.
        if (!isMusicLoaded && (1 << slot & 0x9ff) != 0)
        {
            activeMask &= ~0x9ff;
        }
        // Slots 0 to 4 are mirrored into flagMask, which tick checks through hasAnyFlag.
        if ((1 << slot & 0x1f) != 0)
        {
            setFlag(slot);
        }
    }

    static final void deactivate(int slot)
    {
        // Slot 0 stays active until its fade-out finishes. The first call only moves phase 0 or 1
        // to 2. Only once tick sets phase 3 does a call clear the slot.
        if (slot == 0 && demoInputs[0][3] != 3)
        {
            if (demoInputs[0][3] < 2)
            {
                demoInputs[0][3] = 2;
                return;
            }
        }
        else
        {
            activeMask &= ~(1 << slot);
            if ((1 << slot & 0x1f) != 0)
            {
                clearFlag(slot);
            }
        }
    }

    static final boolean isActive(int slot)
    {
        if ((activeMask & 1 << slot) != 0)
        {
            return true;
        }
        return false;
    }

    static final void tick(int delta)
    {
        // Slot 0 row: [1] target, [2] current, [3] phase, [4] rate per delta unit. Phases: 0
        // rising, 1 held, 2 falling, 3 done. Example: current 0, rate 250, delta 2 move to 500.
        if (isActive(0))
        {
            int cur = demoInputs[0][2];
            if (demoInputs[0][3] == 0)
            {
                if (cur < demoInputs[0][1])
                {
                    int next;
                    if ((next = cur + demoInputs[0][4] * delta) >= demoInputs[0][1])
                    {
                        next = demoInputs[0][1];
                        demoInputs[0][3] = 1;
                    }
                    demoInputs[0][2] = next;
                }
            }
            else if (demoInputs[0][3] == 2 && cur > 0)
            {
                int next;
                if ((next = cur - demoInputs[0][4] * delta) <= 0)
                {
                    next = 0;
                    demoInputs[0][3] = 3;
                    // Phase is set to 3 first, so this call clears slot 0 instead of restarting
                    // the fade-out.
                    deactivate(0);
                }
                demoInputs[0][2] = next;
            }
        }
        if (isActive(1))
        {
            // A positive [1][5] counts down once per tick; a negative one never changes. While
            // nonzero it sets cutsceneState, and nothing here resets it to 0.
            if (demoInputs[1][5] != 0)
            {
                if (demoInputs[1][5] > 0)
                {
                    demoInputs[1][5]--;
                }
                cutsceneState = 1;
            }
            int cur = demoInputs[1][1];
            if (demoInputs[1][2] == 0)
            {
                if (cur < demoInputs[1][0])
                {
                    int next;
                    if ((next = cur + demoInputs[1][3] * delta) >= demoInputs[1][0])
                    {
                        next = demoInputs[1][0];
                        demoInputs[1][2] = 1;
                        // Unlike slot 0, slot 1 is also deactivated when it reaches its target on
                        // the rise.
                        deactivate(1);
                    }
                    demoInputs[1][1] = next;
                }
            }
            else if (demoInputs[1][2] == 2 && cur > 0)
            {
                int next;
                if ((next = cur - demoInputs[1][3] * delta) <= 0)
                {
                    next = 0;
                    demoInputs[1][2] = 3;
                    deactivate(1);
                }
                demoInputs[1][1] = next;
            }
        }
        // While any flag or cutscene state is set and music is loaded, both screenGraphics and
        // backGraphics2 are redirected to backBuffer2.
        if (hasAnyFlag() && isMusicLoaded)
        {
            screenGraphics = backGraphics2 = backBuffer2;
        }
        soundQueue += delta;
    }

    static final int getCurrentLevel()
    {
        int value;
        // A value other than 100 in [13][1] overrides both getCurrentLevel and getLevelLimit.
        if ((value = demoInputs[13][1]) != 100)
        {
            return value;
        }
        return demoInputs[13][3];
    }

    static final int getLevelLimit()
    {
        int value;
        if ((value = demoInputs[13][1]) != 100)
        {
            return value;
        }
        return demoInputs[13][4];
    }

    /**
     * All three fields are set, so the override and both fallbacks agree afterwards.
     */
    static final void setLevel(int value)
    {
        demoInputs[13][1] = value;
        demoInputs[13][3] = value;
        demoInputs[13][4] = value;
    }

    static final void setCursorIndex(int value)
    {
        demoInputs[16][0] = value;
    }

    static final int getCursorIndex()
    {
        return demoInputs[16][0];
    }

    static final void setCursorMin(int value)
    {
        demoInputs[16][1] = value;
    }

    static final void setCursorMax(int value)
    {
        demoInputs[16][2] = value;
    }

    static final void rotatePoint(int angle, int x, int y, int[] out)
    {
        // The cosine is taken as sine(angle90 - angle), angle90 being the quarter turn in sine's
        // angle units.
        rotatePointInto(sine(angle90 - angle), sine(angle), x, y, out);
    }

    private static void rotatePointInto(int cos, int sin, int x, int y, int[] out)
    {
        // out[0] = x * sin - y * cos and out[1] = y * sin + x * cos, each passed through
        // roundShift8.
        out[0] = roundShift8(x * sin - y * cos);
        out[1] = roundShift8(y * sin + x * cos);
    }

    static final void getRotatedExtent(int angle, int x, int y, int[] out)
    {
        computeRotatedExtent(sine(angle90 - angle), sine(angle), x, y, out);
    }

    /**
     * Rotates the corners (0, y), (x, y) and (x, 0) of a rectangle anchored at the origin. Each
     * extent is the larger of the far corner's offset and the span between the other two.
     * TextFont.rotateBuffer is overwritten.
     */
    private static void computeRotatedExtent(int cos, int sin, int x, int y, int[] out)
    {
        rotatePointInto(cos, sin, 0, y, TextFont.rotateBuffer);
        int x0 = TextFont.rotateBuffer[0];
        int y0 = TextFont.rotateBuffer[1];
        rotatePointInto(cos, sin, x, y, TextFont.rotateBuffer);
        int x1 = TextFont.rotateBuffer[0];
        int y1 = TextFont.rotateBuffer[1];
        rotatePointInto(cos, sin, x, 0, TextFont.rotateBuffer);
        int x2 = TextFont.rotateBuffer[0];
        int y2 = TextFont.rotateBuffer[1];
        int absX;
        out[0] = Math.max(Math.abs(x1), absX = Math.abs(x2 - x0));
        int absY;
        out[1] = Math.max(Math.abs(y1), absY = Math.abs(y2 - y0));
    }

    static final int[] drawRotatedImage(Graphics graphics, Image image, int x, int y, int width, int height,
                                        int rotation, boolean flipX, boolean flipY)
    {
        // The buffer must hold at least width * height pixels for getImageRgb to fill.
        int[] buffer = TextFont.allocateBuffer((int[]) null);
        getImageRgb(image, buffer, 0, width, 0, 0, width, height);
        int[] copy = buffer;
        return transformPixels(graphics, buffer, x, y, width, height, rotation, flipX, flipY, true);
    }
}
