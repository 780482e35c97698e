/*
 * Provides static fixed-point math, geometry helpers, thin drawing wrappers and a block-indexed
 * resource reader for a canvas. The angle lookup, square root, segment and Bezier helpers return
 * either a value or results in shared static fields (resultX, outX/outY, resultPoints), so callers
 * must read those before the next call. Resource reading runs in order: loadResource reads a
 * header of block starts and the first block's offset table, then readBytes and loadEntryObject go
 * through seekTo to choose a block, reopen or skip forward, and read one entry. All of that shares
 * one dataStream and its byte counter streamPos, while readObjectAt keeps its own stream and
 * position.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static int mode;
    private static MenuScreen[] screens;
    static boolean paused;
    private static long lastFrameStamp;
    public static short[] shortValues;
    private static Image backBuffer;
    public static int bgOffset;
    public static MenuScreen currentScreen;
    public static Camera camera;
    private static Dialog dialog;
    static boolean running;
    static boolean hidden;
    static boolean repaintNeeded;
    public static boolean[] debugFlags;
    private static String[] debugLabels;
    private static boolean initialized;
    private static int[] tanTable;
    private static boolean suspended;
    private static boolean exiting;
    public static TextRenderer[] textRenderers;
    private static long elapsedMillis;
    private static int[] counterSamples;
    static String statusText;
    private static boolean pendingReset;
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static long frameStart;
    /**
     * Fixed-point scale shared by the angle map size and the Bezier parameter; lookupAngle and
     * quadBezier both depend on it.
     */
    static int sliceCount;
    /**
     * Output of linesCross, valid only after it returned 1.
     */
    static int resultX;
    /**
     * Outputs of quadBezier, overwritten on every call.
     */
    static int outX;
    static int outY;
    private static int[] sqrtTable;
    private static int[] angleMap;
    /**
     * Angle values at the axis boundaries used by lookupAngle to place an octant result; angleEnd
     * closes the quadrant with negative dy and positive dx.
     */
    static int angleStart;
    static int angleMid;
    private static int angleLow;
    static int angleEnd;
    /**
     * Two [x, y] rows filled by segmentIntersect; the array must be allocated before it is called.
     */
    static int[][] resultPoints;
    private static String resourcePath;
    private static InputStream dataStream;
    /**
     * Selects how openBlock and skipBytes reach data; loadResource sets it to 1, where blocks come
     * from class resources.
     */
    private static int loadState;
    private static byte[] cacheBuffer;
    private static int cachePos;
    /**
     * Count of bytes consumed from dataStream since it was opened; seekTo compares it with entry
     * offsets to decide between skipping forward and reopening.
     */
    private static int streamPos;
    private static short indexOffset;
    /**
     * Start offsets of the entries in the current block, one more than the entry count so each
     * length is a difference of neighbours.
     */
    private static int[] entryOffsets;
    private static short blockTotal;
    /**
     * First global entry index held by each block, in rising order as seekTo's backward scan
     * requires.
     */
    private static short[] blockStarts;
    private static int currentBlock;
    /**
     * First byte of the entry most recently positioned by seekTo; it is not part of the returned
     * length.
     */
    static int lastByte;
    private static byte[] skipBuffer;
    private static byte[][] commonData;
    /**
     * Stream position of objectStream, used to skip forward instead of reopening.
     */
    private static int skipPos;
    private static InputStream objectStream;
    private static int bytesRead;

    // Binary search for the index whose tangent value is the largest not above the given ratio.
    private static int searchAngle(int lo, int hi, int value) {
        // The loop keeps value above the tangent at lo and not above it at hi until the two are
        // adjacent.
        while (lo + 1 < hi) {
            int mid = lo + hi >> 1;
            if (value > tanLookup(mid)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return value >= tanLookup(hi) ? hi : lo;
    }

    static int lookupAngle(int dx, int dy) {
        // The map is built once and kept; changing sliceCount or the angle fields afterwards does
        // not rebuild it.
        if (angleMap == null) {
            angleMap = new int[sliceCount + 1];
            for (int idx = 0; idx < sliceCount + 1; idx++) {
                angleMap[idx] = sliceCount > 0 ? (idx > 0 ? searchAngle(0, angleStart, idx * sliceCount / sliceCount) : idx == 0 ? 0 : searchAngle(angleLow, angleEnd, idx * sliceCount / sliceCount))
                        : sliceCount == 0 ? (idx > 0 ? angleStart : idx == 0 ? 0 : angleLow)
                        : (idx > 0 ? searchAngle(angleStart, angleMid, idx * sliceCount / sliceCount) : idx == 0 ? angleMid : searchAngle(angleMid, angleLow, idx * sliceCount / sliceCount));
            }
        }

        // On the y axis there is no ratio to look up, so an axis angle is returned directly; the
        // origin gives 0.
        if (dx == 0) {
            if (dy > 0) return angleStart;
            return dy == 0 ? 0 : angleLow;
        }

        // Each quadrant folds to an octant: the smaller coordinate over the larger, scaled by
        // sliceCount, indexes the map, and the result is added to or subtracted from the nearest
        // axis angle. For dx=4, dy=2 and sliceCount 256 the index is 2*256/4 = 128, giving
        // angleMap[128].
        if (dx > 0) {
            if (dy >= 0) {
                return dx >= dy ? angleMap[dy * sliceCount / dx] : angleStart - angleMap[dx * sliceCount / dy];
            }
            dy = -dy;
            return dx >= dy ? angleEnd - angleMap[dy * sliceCount / dx] : angleLow + angleMap[dx * sliceCount / dy];
        } else {
            dx = -dx;
            if (dy >= 0) {
                return dx >= dy ? angleMid - angleMap[dy * sliceCount / dx] : angleStart + angleMap[dx * sliceCount / dy];
            }
            dy = -dy;
            return dx >= dy ? angleMid + angleMap[dy * sliceCount / dx] : angleLow - angleMap[dx * sliceCount / dy];
        }
    }

    // Table-based integer square root.
    static int sqrtFixed(int a) {
        // Each branch shifts a right by an even amount 2k so the table index falls in 0..255, then
        // scales the entry back by 2^k; the branches agree when sqrtTable[i] holds about 16 times
        // the root of i. For a = 20000 the index is 20000>>8 = 78, and 16*sqrt(78) is about 141,
        // matching sqrt(20000).
        if (a >= 65536) {
            if (a >= 16777216) {
                if (a >= 268435456) {
                    if (a >= 1073741824) {
                        return sqrtTable[a >> 24] << 8;
                    }
                    return sqrtTable[a >> 22] << 7;
                }
                if (a >= 67108864) {
                    return sqrtTable[a >> 20] << 6;
                }
                return sqrtTable[a >> 18] << 5;
            }
            if (a >= 1048576) {
                if (a >= 4194304) {
                    return sqrtTable[a >> 16] << 4;
                }
                return sqrtTable[a >> 14] << 3;
            }
            if (a >= 262144) {
                return sqrtTable[a >> 12] << 2;
            }
            return sqrtTable[a >> 10] << 1;
        }
        if (a >= 256) {
            if (a >= 4096) {
                if (a >= 16384) {
                    return sqrtTable[a >> 8];
                }
                return sqrtTable[a >> 6] >> 1;
            }
            if (a >= 1024) {
                return sqrtTable[a >> 4] >> 2;
            }
            return sqrtTable[a >> 2] >> 3;
        }
        if (a >= 0) {
            return sqrtTable[a] >> 4;
        }
        // Negative input yields 0.
        return 0;
    }

    // Box layout: [left, top, right, bottom].
    static final boolean boxesOverlap(int[] box, int left, int top, int right, int bottom) {
        // Edges are inclusive: boxes that only touch along a side or corner count as overlapping.
        if (box[2] < left) {
            return false;
        }
        if (box[0] > right) {
            return false;
        }
        if (box[3] < top) {
            return false;
        }
        if (box[1] > bottom) {
            return false;
        }
        return true;
    }

    // Returns 1 and stores the crossing x in resultX when the segments cross, -1 when parallel, 0 otherwise.
    static int linesCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The first checks are cheap bounding-box rejections on x and then y before any products
        // are formed; long arithmetic keeps the cross products from overflowing.
        long ax = x2 - x1;
        long bx = x3 - x4;
        int minX;
        int maxX;
        if (ax < 0L) {
            minX = x2;
            maxX = x1;
        } else {
            minX = x1;
            maxX = x2;
        }
        if (bx > 0L) {
            if (maxX < x4 || x3 < minX) {
                return 0;
            }
        } else if (maxX < x3 || x4 < minX) {
            return 0;
        }
        long ay = y2 - y1;
        long by = y3 - y4;
        int minY;
        int maxY;
        if (ay < 0L) {
            minY = y2;
            maxY = y1;
        } else {
            minY = y1;
            maxY = y2;
        }
        if (by > 0L) {
            if (maxY < y4 || y3 < minY) {
                return 0;
            }
        } else if (maxY < y3 || y4 < minY) {
            return 0;
        }
        long cx = x1 - x3;
        long cy = y1 - y3;
        // alphaNum/denom and betaNum/denom are the crossing parameters along each segment;
        // comparing numerators against denom by its sign checks the 0..1 range without dividing.
        long alphaNum = by * cx - bx * cy;
        long denom = ay * bx - ax * by;
        if (denom > 0L) {
            if (alphaNum < 0L || alphaNum > denom) {
                return 0;
            }
        } else if (alphaNum > 0L || alphaNum < denom) {
            return 0;
        }
        long betaNum = ax * cy - ay * cx;
        if (denom > 0L) {
            if (betaNum < 0L || betaNum > denom) {
                return 0;
            }
        } else if (betaNum > 0L || betaNum < denom) {
            return 0;
        }
        // With denom 0 the range checks above pass only when both numerators are 0, so -1 is
        // returned for collinear segments whose boxes overlap.
        if (denom == 0L) {
            return -1;
        }
        long numX = alphaNum * ax;
        // Adds half the divisor with the quotient's sign so the division rounds the fraction. For
        // (0,0)-(10,10) against (0,10)-(10,0): alphaNum -100, denom -200, numX -1000, rounding
        // -100, and (-1100)/(-200) = 5, so resultX is 5.
        long rounding = ((numX ^ denom) >= 0L) ? denom >> 1 : -denom >> 1;
        resultX = (int) (x1 + (numX + rounding) / denom);
        return 1;
    }

    private static final int bezierTerm(int p0, int p1, int p2, int cross, int startWeight, int endWeight) {
        // The three weights sum to sliceCount squared, so dividing by 65536 gives the weighted
        // point when sliceCount is 256; at t = 0 only p0 keeps weight.
        return (p0 * startWeight + (p1 << 1) * cross + p2 * endWeight) / (1 << 16);
    }

    // Quadratic Bezier point at fixed-point t; result in outX, outY.
    static void quadBezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int tSquared = t * t;
        int oneMinusT = sliceCount - t;
        int oneMinusTSquared = oneMinusT * oneMinusT;
        int cross = oneMinusT * t;
        outX = bezierTerm(x0, x1, x2, cross, oneMinusTSquared, tSquared);
        outY = bezierTerm(y0, y1, y2, cross, oneMinusTSquared, tSquared);
    }

    private static int mulFixed(int a, int b) {
        // Multiplies numbers with 8 fractional bits, adding 128 before the shift to round to
        // nearest.
        return (int) ((long) a * b + 128 >> 8);
    }

    private static int divFixed(int a, int b) {
        // Scales by 512, divides, adds 1 and halves, rounding the 8-fractional-bit quotient;
        // divFixed(1, 2) gives (256 + 1) >> 1 = 128, which is 0.5.
        return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
    }

    /**
     * Treats the two points as an infinite line and clips it to the rectangle, returning 0 when it
     * misses, 2 when both clipped points coincide and 4 otherwise.
     */
    static int segmentIntersect(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectW, int rectH)
    {
        int rectRight  = rectX + rectW;
        int rectBottom = rectY + rectH;

        int outX1, outY1, outX2, outY2;
        // A vertical line cannot have a slope, so it is clipped straight to the top and bottom
        // edges.
        if (x1 - x2 == 0) {
            if (x2 < rectX || x2 > rectRight) return 0;
            outX1 = x2;
            outY1 = rectY;
            outX2 = outX1;
            outY2 = rectBottom;
        } else {
            // Slope m carries 8 fractional bits; a shallow line whose slope rounds to 0 is handled
            // as horizontal.
            int m = divFixed(y1 - y2, x1 - x2);
            if (m == 0) {
                if (y2 < rectY || y2 > rectBottom) return 0;
                outX1 = rectX;
                outY1 = y2;
                outX2 = rectRight;
                outY2 = outY1;
            } else {
                // c is the y intercept, so y = m*x + c with mulFixed removing the fraction bits.
                int c = -mulFixed(m, x2) + y2;
                outX1 = rectX;
                outY1 = mulFixed(m, outX1) + c;
                // If the line leaves through the top or bottom before reaching the left edge, y is
                // clamped to that edge and x solved as (y - c) / m; an x outside the rectangle
                // means the line misses.
                if (outY1 < rectY || outY1 > rectBottom) {
                    outY1 = (outY1 < rectY) ? rectY : rectBottom;
                    outX1 = divFixed(c - outY1, -m);
                    if (outX1 < rectX || outX1 > rectRight) return 0;
                }
                outX2 = rectRight;
                outY2 = mulFixed(m, outX2) + c;
                if (outY2 < rectY || outY2 > rectBottom) {
                    outY2 = (outY2 < rectY) ? rectY : rectBottom;
                    outX2 = divFixed(c - outY2, -m);
                    if (outX2 < rectX || outX2 > rectRight) return 0;
                }
            }
        }

        resultPoints[0][0] = outX1;
        resultPoints[0][1] = outY1;
        resultPoints[1][0] = outX2;
        resultPoints[1][1] = outY2;
        return (outX1 == outX2 && outY1 == outY2) ? 2 : 4;
    }

    private static void loadBlockTable() {
        int count;
        // The last block's entry count runs to indexOffset; any other block ends where the next
        // begins.
        if (currentBlock == blockTotal - 1) {
            count = indexOffset - blockStarts[currentBlock];
        } else {
            count = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
        }
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            // Each offset is a little-endian 32-bit value, read count + 1 times.
            entryOffsets[i] = readUnsignedByte() & 0xFF
                    | (readUnsignedByte() & 0xFF) << 8
                    | ((readUnsignedByte() & 0xFF) << 16
                    | (readUnsignedByte() & 0xFF) << 24);
        }
    }

    private static InputStream openResource(String name) {
        return "".getClass().getResourceAsStream(name);
    }

    static final void loadResource(String path) {
        loadState = 1;
        // A call with the same path as the loaded one leaves the stream and tables untouched;
        // seekTo clears resourcePath first to force a reload.
        if (resourcePath == null || path == null || path.compareTo(resourcePath) != 0) {
            resetStream();
            resourcePath  = path;
            cacheBuffer   = null;
            cachePos      = 0;
            dataStream    = openBlock(resourcePath);
            // Header layout: total entry count, block count, then each block's first entry index,
            // all 16-bit little-endian, followed by block 0's offset table.
            indexOffset   = (short) readUnsignedShort();
            blockTotal   = (short) readUnsignedShort();
            blockStarts  = new short[blockTotal];
            for (int i = 0; i < blockTotal; i++) {
                blockStarts[i] = (short) readUnsignedShort();
            }
            currentBlock = 0;
            loadBlockTable();
        }
    }

    private static InputStream openBlock(String name) {
        InputStream stream = null;
        if (loadState == 3) {
            stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (loadState != 2) {
            if (loadState == 1)
                stream = openResource(name);
        }
        return stream;
    }

    private static void resetStream() {
        // Closing also zeroes streamPos, so the next reads count from the start of whatever stream
        // is opened next.
        closeStreamSafely();
        if (loadState == 3) cacheBuffer = null;
        System.gc();
    }

    private static final void closeStreamSafely() {
        if (dataStream != null) {
            try { dataStream.close(); } catch (Exception ignored) {}
            dataStream = null;
        }
        streamPos = 0;
    }

    // Positions the stream at the given entry and returns its payload length.
    private static int seekTo(int pos) {
        // Scans down for the last block whose first entry is not above pos; block 0 reloads
        // through loadResource so its header is read again, other blocks open as the path plus "."
        // and the block number.
        int block = blockTotal - 1;
        while (block >= 0 && blockStarts[block] > pos) block--;

        if (currentBlock != block) {
            currentBlock = block;
            resetStream();
            if (currentBlock == 0) {
                String path = resourcePath;
                resourcePath = null;
                loadResource(path);
            } else {
                dataStream = openBlock(resourcePath + "." + currentBlock);
                loadBlockTable();
            }
        } else if (dataStream == null) {
            if (currentBlock == 0) {
                String path = resourcePath;
                resourcePath = null;
                loadResource(path);
            } else {
                dataStream = openBlock(resourcePath + "." + currentBlock);
            }
        }

        int offset = pos - blockStarts[currentBlock];
        int start  = entryOffsets[offset];
        int len    = entryOffsets[offset + 1] - entryOffsets[offset];

        // Moving backwards needs a reopen and a skip from 0, so offsets are counted from the block
        // file's start; moving forwards only skips the gap.
        if (streamPos != start) {
            if (streamPos > start) {
                closeStreamSafely();
                if (currentBlock == 0) {
                    dataStream = openBlock(resourcePath);
                } else {
                    dataStream = openBlock(resourcePath + "." + currentBlock);
                }
            } else {
                start -= streamPos;
            }
            skipBytes(start);
        }

        // The entry's first byte is consumed into lastByte, so the length returned, and the array
        // readBytes fills, is one byte shorter than the stored entry.
        if (len > 0) {
            lastByte = readUnsignedByte() & 0xFF;
            len--;
        }
        return len;
    }

    static final byte[] readBytes(int pos)
    {
        byte[] data = new byte[seekTo(pos)];
        readFully(data, 0, data.length);
        return data;
    }

    private static void skipBytes(int count) {
        if (count == 0) return;
        if (loadState == 3) {
            streamPos += count;
            try {
                while (count > 0) {
                    count -= dataStream.skip(count);
                }
            } catch (Exception ignored) {}
            return;
        }
        // Without a stream skip, bytes are discarded by reading through a reused 256-byte buffer
        // in chunks.
        if (skipBuffer == null) skipBuffer = new byte[256];
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) readFully(skipBuffer, 0, count);
    }

    private static int readUnsignedByte() {
        int val = 0;
        // A failed read leaves 0, and end of stream gives -1, which callers masking with 0xFF see
        // as 255; streamPos advances either way.
        try { val = dataStream.read(); } catch (Exception ignored) {}
        streamPos++;
        return val;
    }

    private static int readUnsignedShort() {
        return (readUnsignedByte()    & 0xFF)
                | ((readUnsignedByte() & 0xFF) << 8);
    }

    private static int readFully(byte[] buf, int off, int len) {
        int o = 0, remaining = len;
        try {
            while (remaining > 0) {
                int r = dataStream.read(buf, o, remaining);
                remaining -= r;
                o         += r;
            }
        } catch (Exception ignored) {}
        // streamPos advances by the requested length, not by the bytes actually read.
        streamPos += len;
        return len;
    }

    private static Object loadEntryObject(int pos) {
        seekTo(pos);
        // bytesRead is cleared before reading and added to streamPos afterwards to keep the
        // position in step.
        bytesRead = 0;
        Object obj = readObject(dataStream);
        streamPos += bytesRead;
        return obj;
    }

    static String getString(int index) {
        // An index past the table, or bytes that do not decode as UTF-8, give an empty string.
        if (index >= commonData.length) return "";
        try { return new String(commonData[index], "UTF-8"); }
        catch (Exception ignored) { return ""; }
    }

    private static void restoreGraphics() {
        // Makes screenGraphics point back at the off-screen buffer's graphics.
        screenGraphics = bufferGraphics;
    }

    private static void setRgbColor(Graphics graphics, int r, int g, int b) {
        // Components are packed as 0xRRGGBB, so each must be within 0..255 or it spills into its
        // neighbour.
        graphics.setColor(r << 16 | g << 8  | b);
    }
    static final int getClipLeft(Graphics g) { return g.getClipX(); }
    static final int getClipTop(Graphics g) { return g.getClipY(); }
    static final int getClipWidth(Graphics g) { return g.getClipWidth(); }
    static final int getClipHeight(Graphics g) { return g.getClipHeight(); }
    static final void intersectClip(Graphics g, int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    static final void setClipRect(Graphics g, int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    static final boolean isNotNull(Graphics g) { return g != null; }
    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    static final void fillRect(Graphics g, int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    static final void drawRect(Graphics g, int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    static final void drawRoundedRect(Graphics g, int x, int y, int w, int h) { g.drawRoundRect(x, y, w, h, 20, 15); }
    static final void fillRoundedRect(Graphics g, int x, int y, int w, int h) { g.fillRoundRect(x, y, w, h, 20, 15); }
    static final void fillArc(Graphics g, int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
    static final void drawArc(Graphics g, int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }

    // Replaces VCENTER, which text drawing does not accept, with BASELINE.
    private static final int adjustAnchor(int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.BASELINE;
        }
        return anchor;
    }
    private static void drawText(String text, int x, int y, int anchor) {
        final int adjusted = adjustAnchor(anchor);
        // Drawing failures are ignored so one bad string does not stop the frame.
        try { screenGraphics.drawString(text, x, y, adjusted); } catch (Exception ignored) {}
    }
    private static void drawMarker(int x, int y, int anchor) {
        final int adjusted = adjustAnchor(anchor);
        try { screenGraphics.drawChar('*', x, y, adjusted); } catch (Exception ignored) {}
    }

    static final void drawImageAt(Graphics g, Image img, int x, int y) {
        try {  g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT); } catch (Exception ignored) {}
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean fill) {
        // The outline is drawn before the fill so the edges are present even where fillTriangle
        // leaves edge pixels uncovered.
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] rgb, int w, int h, boolean alpha) {
        return Image.createRGBImage(rgb, w, h, alpha);
    }
    static final void drawTransformedRgb(Graphics graphics, int[] src, int srcOfs,
                                         int srcStride, int x, int y, int w, int h,
                                         boolean keepTrans, boolean premult,
                                         int transform, int offsetIndex,
                                         boolean separateTrans) {
        if (transform != 0) {
            int savedWidth = 0;
            // Transform bit 0x4 swaps the dimensions: transformRgb gets the old height as width
            // and the stride as height, and afterwards h takes the original width.
            if ((transform & 0x4) != 0) {
                savedWidth = w;
                w = h;
                h = srcStride;
                srcStride = w;
            }
            src = TextRenderer.transformRgb(src, w, h, transform, null);

            if ((transform & 0x4) != 0) {
                h = savedWidth;
            }
        }
        // The translation is removed and added to x and y, then restored, so drawRGB places pixels
        // at the same spot while the Graphics state ends unchanged.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.drawRGB(src, 0, srcStride, x + translateX, y + translateY, w, h, keepTrans);
        graphics.translate(translateX, translateY);
    }

    static final int getDisplayColor(int color) {
        return screenGraphics.getDisplayColor(color);
    }

    static final Image createImageFromBytes(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    static final void readPixels(Image img, int[]  rgbData, int order, int x, int y,
                                 int width, int height) {
        img.getRGB(rgbData, 0, order, x, y, width, height);
    }

    /**
     * The write helpers store little-endian and return the next free offset, so calls can be
     * chained; writeInt(buf, 0, 0x01020304) stores 04 03 02 01 and returns 4.
     */
    static int writeByte(byte[] buf, int o, byte v) {
        buf[o++] = v;
        return o;
    }
    static int writeShort(byte[] buf, int o, short v) {
        buf[o++] = (byte)v;
        buf[o++] = (byte)(v >>> 8);
        return o;
    }
    static int writeInt(byte[] buf, int o, int v) {
        buf[o++] = (byte)v;
        buf[o++] = (byte)(v >>> 8);
        buf[o++] = (byte)(v >>> 16);
        buf[o++] = (byte)(v >> 24);
        return o;
    }

    static byte readByte(byte[] buf, int o) {
        return buf[o];
    }
    static short readShort(byte[] buf, int o) {
        // The cast sign-extends, so bytes FF 7F read back as 32767 and 00 80 as -32768.
        return (short)(((buf[o++] & 0xff))
                | ((buf[o]   & 0xff) << 8));
    }
    static int readInt(byte[] buf, int o) {
        return ((buf[o++] & 0xff))
                | ((buf[o++] & 0xff) << 8)
                | ((buf[o++] & 0xff) << 16)
                | ((buf[o] & 0xff) << 24);
    }

    protected static Object readObjectAt(int readPos) {
        Object data = null;
        try {
            // objectStream stays open between calls; a target behind the current position forces a
            // reopen from the start, otherwise only the gap is skipped.
            if (objectStream == null || readPos < skipPos) {
                if (objectStream != null) objectStream.close();
                objectStream = openResource("/888");
                skipPos = 0;
            }
            objectStream.skip(readPos - skipPos);
            int startAvailable = objectStream.available();
            data = readObject(objectStream);
            // The bytes consumed are measured by the drop in available(), so skipPos lands just
            // after the object that was read.
            skipPos = readPos + (startAvailable - objectStream.available());
        } catch (IOException ignored) {
        }
        return data;
    }
}
