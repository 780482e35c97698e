/*
 * Provides the canvas's static helpers: fixed-point math with 8 fractional bits, a quadratic curve
 * point and line-to-rectangle clipping that report through resultX/resultY and clipPoints, thin
 * wrappers over Graphics, clipped RGB drawing, and a loader for packed resource archives. The
 * loader keeps one open stream in static fields. selectResource opens part 0 of an archive and
 * reads its entry-offset table. loadEntry then seeks to an entry, possibly across numbered parts,
 * and reads its bytes, and loadObject decodes those bytes into nested primitive arrays. Entry
 * reads depend on the levelName and entryOffsets that the first open sets, so an archive must be
 * selected before entries are loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    public static int state;

    public static boolean soundOn;

    public static boolean resuming;

    public static Unit cursorSprite;

    public static Waypoint dialog;

    public static Unit[] sprites;

    public static boolean[] debugFlags;

    private static String[] labels;

    public static Level[] actors;

    static String currentMessage;

    public static int countdownMax;

    static int cacheIndex;

    /**
     * The Graphics that drawText, drawMarker and the clip test in drawClippedRgb use; syncGraphics
     * points it at screenGraphics.
     */
    public static Graphics graphics = null;

    /**
     * drawRgbSprite compares a target against this one to choose the screen size, rather than the
     * target's clip, as the drawing bound.
     */
    private static Graphics screenGraphics = null;

    static int spareCount;

    /**
     * Used with screenHeight as the right and bottom limits when drawClippedRgb draws to
     * screenGraphics.
     */
    static int screenWidth = 320;

    static int screenHeight = 240;

    private static Display display;

    private long frameStartTime;

    /**
     * 256 is 1.0 with 8 fractional bits, so projectPoint's t runs from 0 to 256 and its three
     * weights sum to 256 * 256.
     */
    static final int centerX = 256;

    /**
     * Outputs of projectPoint; each call overwrites both.
     */
    static int resultX;

    static int resultY;

    /**
     * clipLineToRect writes rows 0 and 1 with two ints each, so this must hold at least a 2 by 2
     * array before the first call.
     */
    static int[][] clipPoints;

    // Blends three control points with weights (centerX - t)^2, (centerX - t) * t and t^2.
    static void projectPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // t = 0 gives weights 65536, 0 and 0, so the result is (x0, y0); t = 256 gives (x2, y2).
        // At t = 128 every weight is 16384, giving (x0 + 2 * x1 + x2) / 4.
        int tSquared = t * t;
        int inverse = centerX - t;
        int inverseSquared = inverse * inverse;
        int cross = inverse * t;
        resultX = weightedSum(x0, x1, x2, cross, inverseSquared, tSquared);
        resultY = weightedSum(y0, y1, y2, cross, inverseSquared, tSquared);
    }

    // The three weights sum to centerX squared, 1 << 16, which the division takes out.
    private static int weightedSum(int p0, int p1, int p2, int cross, int startWeight, int endWeight) {
        // p1 is doubled because the middle term of the squared sum is 2 * (centerX - t) * t; the
        // division truncates toward zero.
        return (p0 * startWeight + (p1 << 1) * cross + p2 * endWeight) / (1 << 16);
    }

    // Fixed-point multiply with 8 fractional bits, rounded.
    private static int mulFixed(int i, int j) {
        // Adding 128, half of 256, before the shift rounds to nearest; for example, 1.5 * 2.0 is
        // mulFixed(384, 512) = (196608 + 128) >> 8 = 768, which is 3.0. A fixed value times a
        // plain integer yields a plain integer.
        return (int) ((long) i * j + 128 >> 8);
    }

    // Fixed-point divide with 8 fractional bits, rounded.
    private static int divFixed(int i, int j) {
        // Shifts by 9, adds 1 and halves to round; divFixed(3, 2) = (1536 / 2 + 1) >> 1 = 384,
        // which is 1.5. Dividing an integer by a fixed slope yields a plain integer.
        return (int) (((long) i << 8 << 1) / j + 1L) >> 1;
    }

    // Clips the line through (x1, y1) and (x2, y2) to the rectangle; the ends go to clipPoints.
    // Returns 0 if the line misses, 2 if both ends coincide, 4 otherwise.
    static int clipLineToRect(int x1, int y1, int x2, int y2, int x, int y, int w, int h) {
        int right = x + w;
        int bottom = y + h;
        // A vertical line at x2 crosses the whole rectangle height, so its ends are the top and
        // bottom edges when x2 lies within the horizontal span.
        if (x1 - x2 == 0) {
            if (x2 < x || x2 > right) {
                return 0;
            }
            clipPoints[0][0] = x2;
            clipPoints[0][1] = y;
            clipPoints[1][0] = x2;
            clipPoints[1][1] = bottom;
            return clipPoints[0][0] != clipPoints[1][0] || clipPoints[0][1] != clipPoints[1][1] ? 4 : 2;
        }
        int slope;
        // slope has 8 fractional bits. A shallow slope that rounds to 0 is drawn as
        // horizontal at y = y2; a rise of 1 over 600 gives divFixed(1, 600) = (512 / 600 + 1) >> 1
        // = 0.
        if ((slope = divFixed(y1 - y2, x1 - x2)) == 0) {
            if (y2 < y || y2 > bottom) {
                return 0;
            }
            clipPoints[0][0] = x;
            clipPoints[0][1] = y2;
            clipPoints[1][0] = right;
            clipPoints[1][1] = y2;
            return clipPoints[0][0] != clipPoints[1][0] || clipPoints[0][1] != clipPoints[1][1] ? 4 : 2;
        }
        // intercept is the line's y at x = 0, in whole pixels, since mulFixed of a fixed slope and an
        // integer gives an integer.
        int intercept = -mulFixed(slope, x2) + y2;
        int startX = x;
        // startY is where the line meets the left edge x; if that lies within the vertical span,
        // the line enters there.
        int startY = mulFixed(slope, startX) + intercept;
        if (startY < y || startY > bottom) {
            // If the line leaves the rectangle above or below the left edge, it enters through the
            // nearer horizontal edge instead, at x = (y - intercept) / slope.
            startY = startY >= y ? bottom : y;
            // For slope 512 (2.0) and intercept 10, entering at top y = 0 gives divFixed(10, -512)
            // = (-10 + 1) >> 1 = -5, which solves 2x + 10 = 0; an x outside the span means the
            // line misses.
            if ((startX = divFixed(intercept - startY, -slope)) < x || startX > right) {
                return 0;
            }
        }
        // The exit point is found in the same way from the right edge, falling back to the nearer
        // horizontal edge.
        int endX = right;
        int endY = mulFixed(slope, endX) + intercept;
        if (endY < y || endY > bottom) {
            endY = endY >= y ? bottom : y;
            if ((endX = divFixed(intercept - endY, -slope)) < x || endX > right) {
                return 0;
            }
        }
        clipPoints[0][0] = startX;
        clipPoints[0][1] = startY;
        clipPoints[1][0] = endX;
        clipPoints[1][1] = endY;
        // Both ends equal, such as a line touching only a corner, returns 2.
        return clipPoints[0][0] != clipPoints[1][0] || clipPoints[0][1] != clipPoints[1][1] ? 4 : 2;
    }

    private static void selectResource(String name) {
        // Reopening is skipped only while a stream is open for this same name; a different name
        // reaches resetStream in openStream, which drops the old offset table.
        if (inputStream != null && name != null && name.compareTo(levelName) == 0) {
            return;
        }
        // Mode 1 makes openResource load through Class.getResourceAsStream.
        loaderMode = 1;
        openStream(name, 0, null, 0);
    }

    /**
     * Returns the current stream unchanged when the same name and part are already open. Index 0
     * opens the named archive and reads its header: a little-endian two-byte entry count, then
     * that many four-byte offsets. Index n above 0 opens the part named name.n without touching
     * levelName or the table. If the resource cannot be opened, the null stream throws inside the
     * try, inputStream stays null and null is returned.
     */
    private static InputStream openStream(String name, int index, byte[] buffer, int i) {
        entryCache = null;
        bytesRead = 0;
        if (inputStream != null) {
            if (name != null && name.compareTo(levelName) == 0) {
                if (resourceIndex == index) {
                    return inputStream;
                }
                // Same archive but a different part: the stream is closed while the name and
                // offset table are kept.
                closeStream();
            } else {
                resetStream();
            }
        }
        if (inputStream == null) {
            try {
                if (index > 0) {
                    name = new StringBuffer().append(name).append(".").append(index).toString();
                }
                InputStream stream = openResource(name);
                resourceIndex = index;
                stream.markSupported();
                if (index == 0) {
                    levelName = name;
                    // The size of part 0 serves as the fixed part size that readEntryLength
                    // divides offsets by to find the part and the offset within it.
                    resourceAvailable = stream.available();
                    // For example, bytes 0x03 and 0x00 give a count of 3.
                    int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    stream.available();
                    entryOffsets = new int[count];
                    for (int entry = 0; entry < count; entry++) {
                        {
                            int offset = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                                    + ((stream.read() & 0xff) << 16)
                                    + ((stream.read() & 0xff) << 24);
                            entryOffsets[entry] = offset;
                        }

                    }
                    // streamPos tracks the position in the current part; after the header it is
                    // taken to be the first entry's offset.
                    streamPos = entryOffsets[0];
                } else {
                    streamPos = 0;
                }
                inputStream = stream;
            } catch (Throwable _ex) {
            }
        }
        return inputStream;
    }

    /**
     * Nulls both stream fields so later opens start fresh; close failures are ignored.
     */
    private static void closeStream() {
        try {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable _ex) {
                }
                inputStream = null;
                dataStream = null;
            }
        } catch (Throwable _ex) {
        }
    }

    /**
     * Also forgets the archive name and table, so the next openStream with any name reopens part 0
     * and rereads the header.
     */
    private static void resetStream() {
        closeStream();
        levelName = null;
        entryOffsets = null;
    }

    /**
     * Returns the entry's length minus one, because the entry's first byte is consumed here into
     * lastByte. With offsets 100 and 150 the result is 49, byte 100 goes to lastByte and streamPos
     * becomes 101. Offsets past the part size pick a later part: offset 2500 with part size 1000
     * reads offset 500 of part 2. An entry needs a following offset, so the last table slot cannot
     * be read as an entry.
     */
    private static int readEntryLength(int i) {
        int offset = entryOffsets[i];
        i = entryOffsets[i + 1] - offset - 1;
        int part = 0;
        try {
            for (; offset >= resourceAvailable; part++) {
                offset -= resourceAvailable;
            }
            InputStream stream;
            (stream = openStream(levelName, part, null, 0)).available();
            // Streams only skip forward, so a target behind the current position reopens the part
            // from its start.
            if (streamPos > offset) {
                closeStream();
                stream = openStream(levelName, part, null, 0);
            }
            stream.skip(offset - streamPos);
            lastByte = (byte) stream.read() & 0xff;
            streamPos = offset + 1;
        } catch (Throwable _ex) {
        }
        return i;
    }

    /**
     * Fills a new array of the entry's length, minus the byte held in lastByte. It reads at most
     * the current part's remaining bytes per chunk and opens the next numbered part when a part
     * runs out, so one entry may span parts. A failure returns whatever the array holds so far, or
     * null if it was never allocated.
     */
    private static byte[] readEntryBytes(String name, int i, boolean flag) {
        byte[] bytes = null;
        selectResource(name);
        try {
            i = readEntryLength(i);
            InputStream stream;
            int available = (stream = inputStream).available();
            int offset = 0;
            bytes = new byte[i];
            while (i > 0) {
                int count = readChunk(stream, bytes, offset, Math.min(i, available));
                offset += count;
                streamPos += count;
                // Stops when everything is read or the stream reports end of data.
                if ((i -= count) == 0 || count == -1) {
                    break;
                }
                // A short read with data left in the part reads the part again.
                if ((available -= count) > 0) {
                    continue;
                }
                // openStream with a higher index resets streamPos to 0 for the new part.
                available = (stream = openStream(name, resourceIndex + 1, null, 0)).available();
            }
        } catch (Throwable _ex) {
        }
        return bytes;
    }

    /**
     * Turns an IOException into -1, which readEntryBytes treats as end of data.
     */
    private static int readChunk(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception _ex) {
            return -1;
        }
    }

    static final void loadResource(String name) {
        selectResource(name);
    }

    /**
     * Modes other than 1 and 3 return null. A name without a leading slash resolves relative to
     * the java/lang package, because the lookup goes through String's class.
     */
    private static InputStream openResource(String name) {
        InputStream stream = null;
        if (loaderMode == 3) {
            stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (loaderMode != 2 && loaderMode == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    /**
     * Drops the stream, name and offset table, then asks for garbage collection.
     */
    private static void releaseAll() {
        resetStream();
        if (loaderMode == 3) {
            entryCache = null;
        }
        System.gc();
    }

    /**
     * Reads from the archive last selected, so selectResource or loadResource must run first.
     */
    static final byte[] loadEntry(int i) {
        return readEntryBytes(levelName, i, false);
    }

    private static int readStreamByte() {
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception _ex) {
        }
        // streamPos advances even if the read failed.
        streamPos++;
        return value;
    }

    private static int readFully(byte[] buffer, int i, int length) {
        int done = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int count;
                done += count = dataStream.read(buffer, done, remaining);
                remaining -= count;
            }
        } catch (Exception _ex) {
        }
        // streamPos and the return value assume all length bytes arrived.
        streamPos += length;
        return length;
    }

    /**
     * Decodes the entry's bytes, read after its first byte, into arrays through readObject.
     */
    private static Object loadObject(int i) {
        return readObject(new ByteArrayInputStream(loadEntry(i)));
    }

    /**
     * Indexes at or past the end of stringData, and undecodable bytes, give an empty string.
     */
    static String getString(int i) {
        if (i >= stringData.length) {
            return "";
        }
        try {
            return new String(stringData[i], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void syncGraphics() {
        graphics = screenGraphics;
    }

    /**
     * Packs the three channels as 0xRRGGBB; each one is expected in 0 to 255, since larger values
     * spill into the next channel.
     */
    private static void setRgb(Graphics g, int r, int g2, int b) {
        g.setColor(r << 16 | g2 << 8 | b);
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean hasGraphics(Graphics g) {
        if (g != null) {
            return true;
        }
        return false;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    /**
     * The corner arc width 20 and height 15 are fixed for every rounded rectangle drawn here.
     */
    static final void drawRoundRect(Graphics g, int x, int y, int width, int height) {
        g.drawRoundRect(x, y, width, height, 20, 15);
    }

    static final void fillRoundRect(Graphics g, int x, int y, int width, int height) {
        g.fillRoundRect(x, y, width, height, 20, 15);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * In MIDP, drawString and drawChar reject VCENTER (2), so that bit is swapped for BASELINE
     * (0x40) and other bits are kept.
     */
    private static final int adjustAnchor(int anchor) {
        if ((anchor & 2) != 0) {
            anchor = (anchor & -3) | 0x40;
        }
        return anchor;
    }

    private static void drawText(String text, int x, int y, int anchor) {
        anchor = adjustAnchor(anchor);
        try {
            graphics.drawString(text, x, y, anchor);
        } catch (Exception _ex) {
        }
    }

    private static void drawMarker(int x, int y, int anchor) {
        anchor = adjustAnchor(anchor);
        try {
            graphics.drawChar('*', x, y, anchor);
        } catch (Exception _ex) {
        }
    }

    static final void drawImageAt(Graphics g, Image image, int x, int y) {
        try {
            // Anchor 20 is TOP | LEFT, so (x, y) is the image's top-left corner.
            g.drawImage(image, x, y, 20);
        } catch (Exception e) {
        }
    }

    /**
     * The outline is always stroked; fill adds fillTriangle on top of it.
     */
    static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean fill) {
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        if (fill) {
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
    }

    static final void drawRgbSprite(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean unused, int transform,
                                    int anchor, boolean processAlpha2) {
        // When transform has bit 4, the sizes are swapped before and after the pixel transform.
        // The result is width = old height, height = old width and scanlength = old height, so
        // rows of the output are read at the swapped stride.
        if (transform != 0) {
            int tmp = 0;
            if ((transform & 4) != 0) {
                tmp = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            pixels = Level.transformPixels(pixels, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = tmp;
            }
        }
        if (g == screenGraphics) {
            // offset is split into a column and a row within the source, using the possibly
            // swapped scanlength.
            int startX = offset % scanlength;
            int startY = offset / scanlength;
            drawClippedRgb(g, screenWidth, screenHeight, pixels, scanlength, startX, startY, x, y, width, height, processAlpha);
        } else {
            int startX = offset % scanlength;
            int startY = offset / scanlength;
            // Off screen, the right and bottom edges of the target's clip act as the drawing
            // bound.
            drawClippedRgb(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), pixels, scanlength, startX, startY, x, y, width, height, processAlpha);
        }

    }

    /**
     * Works in untranslated coordinates: it removes the translation first and restores it before
     * every return. It returns early when the destination or the shared graphics clip lies wholly
     * off the bounds. Edges past 0 or the right and bottom bounds are trimmed, and left or top
     * trimming advances startOffset into the source. For example, destXAbs = -5 skips 5 columns
     * and narrows the width by 5.
     */
    private static void drawClippedRgb(Graphics g, int screenRight, int screenBottom, int[] pixels, int stride, int startX, int startY, int destX, int destY, int drawWidth,
                                       int drawHeight, boolean processAlpha) {
        int originX = g.getTranslateX();
        int originY = g.getTranslateY();
        g.translate(-originX, -originY);
        int destXAbs = destX + originX;
        int destYAbs = destY + originY;
        int startOffset = startX + startY * stride;
        if (destXAbs >= screenRight || destXAbs + drawWidth <= 0 || destYAbs >= screenBottom || destYAbs + drawHeight <= 0) {
            g.translate(originX, originY);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        if (clipX >= screenRight || clipX + clipW <= 0 || clipY >= screenBottom || clipY + clipH <= 0) {
            g.translate(originX, originY);
            return;
        }
        if (destXAbs <= 0) {
            startOffset -= destXAbs;
            drawWidth += destXAbs;
            destXAbs = 0;
        }
        if (destXAbs + drawWidth >= screenRight) {
            drawWidth = screenRight - destXAbs;
        }
        if (destYAbs + drawHeight >= screenBottom) {
            drawHeight = screenBottom - destYAbs;
        }
        if (destYAbs <= 0) {
            startOffset -= destYAbs * stride;
            drawHeight += destYAbs;
            destYAbs = 0;
        }
        // A nonzero start is copied into the scratch buffer from Level.getScratchBuffer, so the
        // final drawRGB reads from index 0.
        if (startOffset > 0) {
            int[] outBuf;
            if ((outBuf = Level.getScratchBuffer(pixels)).length >= pixels.length - startOffset) {
                System.arraycopy(pixels, startOffset, outBuf, 0, pixels.length - startOffset);
            } else {
                // The scratch buffer is too small: draw the rows in bands of bufHeight.
                int bufHeight = outBuf.length / stride;
                // This counts the full bands drawn before the last one. With drawHeight 50 and
                // bufHeight 20 it gives 2, and the last band shrinks to 10 rows; with drawHeight
                // 40 it gives 1, and the last band keeps 20 rows.
                int freeRows = drawHeight / bufHeight + (drawHeight % bufHeight == 0 ? -1 : 0);
                int bufBytes = stride * bufHeight;
                int remain = bufBytes - startOffset % stride;
                int yPos = destYAbs + drawHeight;
                while (freeRows-- > 0) {
                    System.arraycopy(pixels, startOffset, outBuf, 0, remain);
                    g.drawRGB(outBuf, 0, stride, destXAbs, destYAbs, drawWidth, bufHeight, processAlpha);
                    destYAbs += bufHeight;
                    startOffset += bufBytes;
                }
                // Trims the last band so it stops at the original bottom edge yPos.
                if (destYAbs + bufHeight > yPos) {
                    int excess = destYAbs + bufHeight - yPos;
                    bufHeight -= excess;
                    remain -= stride * excess;
                }
                System.arraycopy(pixels, startOffset, outBuf, 0, remain);
                drawHeight = bufHeight;
            }
            pixels = outBuf;
            startOffset = 0;
        }

        g.drawRGB(pixels, startOffset, stride, destXAbs, destYAbs, drawWidth, drawHeight, processAlpha);
        g.translate(originX, originY);
    }

    /**
     * Returns the index after the written byte, so calls can chain.
     */
    static int writeByte(byte[] data, int offset, byte value) {
        data[offset++] = value;
        return offset;
    }

    static byte byteAt(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Little-endian and signed: bytes 0x34 then 0x12 give 0x1234, and 0xFF, 0xFF gives -1.
     */
    static short readShortAt(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff
                | (data[offset] & 0xff) << 8);
    }

    static int readIntAt(byte[] data, int offset) {
        return (data[offset++] & 0xff | (data[offset++] & 0xff) << 8
                | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24);
    }

    /**
     * Decodes one header byte, a count, then count elements, each read little-endian. Nested kinds
     * recurse once per element. A failure returns null if it occurs before the array is built,
     * otherwise the array with later slots left at defaults.
     */
    private static Object readObject(InputStream stream) {
        Object obj = null;
        try {
            int header = readUnsignedByte(stream);
            int width = header >> 4; // element width, or nesting depth for nested arrays
            int kind = header & 7; // array kind
            // bit 3 selects a two-byte element count
            int count = (header & 8) != 0 ? readUnsignedShort(stream) : readUnsignedByte(stream);

            switch (kind) {
                case 0: // byte array, one byte per element
                    byte[] bs = new byte[count];
                    for (int i = 0; i < count; i++) {
                        bs[i] = (byte) readUnsignedByte(stream);
                    }
                    obj = bs;
                    break;
                case 1: { // short array, one or two bytes per element
                    short[] ss = new short[count];
                    if (width == 0) {
                        for (int i = 0; i < count; i++) {
                            // Casting to byte sign-extends, so a stored 0xFF becomes -1.
                            ss[i] = (byte) readUnsignedByte(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            ss[i] = (short) readUnsignedShort(stream);
                        }
                    }
                    obj = ss;
                    break;
                }
                case 2: { // int array, one, two or four bytes per element
                    int[] is = new int[count];
                    if (width == 0) {
                        for (int i = 0; i < count; i++) {
                            is[i] = (byte) readUnsignedByte(stream);
                        }
                    } else if (width == 1) {
                        for (int i = 0; i < count; i++) {
                            // Width 1 stores each int as a signed 16-bit value.
                            is[i] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            is[i] = readInt(stream);
                        }
                    }
                    obj = is;
                    break;
                }
                default: // nested arrays, read recursively
                    Object[] objArray;
                    // The low two bits pick the element type; width 2 makes a two-level array, any
                    // other width a three-level one.
                    switch (kind & 3) {
                        case 0:
                            objArray = width == 2 ? new byte[count][] : new byte[count][][];
                            break;
                        case 1:
                            objArray = width == 2 ? new short[count][] : new short[count][][];
                            break;
                        default:
                            objArray = width == 2 ? new int[count][] : new int[count][][];
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        objArray[i] = readObject(stream);
                    }
                    obj = objArray;
            }

        } catch (Exception _ex) {
        }
        return obj;
    }

    /**
     * Counts only bytes actually read; at end of stream it returns -1, which callers mask with
     * 0xff.
     */
    private static int readUnsignedByte(InputStream stream) throws IOException {
        int value;
        if ((value = stream.read()) >= 0) {
            totalRead++;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream stream)
            throws IOException {
        return readUnsignedByte(stream) & 0xff
                | (readUnsignedByte(stream) & 0xff) << 8;
    }

    private static int readInt(InputStream stream) throws IOException {
        return readUnsignedByte(stream) & 0xff
                | (readUnsignedByte(stream) & 0xff) << 8
                | ((readUnsignedByte(stream) & 0xff) << 16
                | (readUnsignedByte(stream) & 0xff) << 24);
    }

    private static int readFullyFrom(InputStream stream, byte[] buffer, int i, int length) {
        int done = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int count;
                done += count = stream.read(buffer, done, remaining);
                remaining -= count;
            }
        } catch (Exception _ex) {
        }
        // Counts length even if fewer bytes arrived.
        totalRead += length;
        return length;
    }

    /**
     * The one open stream, shared by every loader method.
     */
    private static InputStream inputStream;

    /**
     * Name of the archive whose offset table is loaded; parts opened at indexes above 0 do not
     * change it.
     */
    private static String levelName;

    /**
     * Part number of the open stream, 0 for the archive itself.
     */
    private static int resourceIndex;

    private static int resourceAvailable;

    /**
     * Start offsets of the entries across the concatenated parts; an entry's end is the next
     * offset.
     */
    private static int[] entryOffsets;

    private static InputStream dataStream;

    private static int loaderMode;

    private static byte[] entryCache;

    private static int bytesRead;

    /**
     * Position within the current part, used to skip forward or to decide on a reopen.
     */
    private static int streamPos;

    /**
     * The first byte of the most recent entry that readEntryLength located.
     */
    static int lastByte;

    private static byte[][] stringData;

    private static int totalRead;
}
