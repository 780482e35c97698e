/*
 * Game is the canvas that holds the game's shared static state, and it provides four services on
 * it. It loads paged text tables from resources, keeps one byte record per named record store,
 * tracks a bit set of modes, and scales, clips and blends pixel arrays before drawing them.
 * loadPage must run before getPageString can return text for that page. saveRecord and loadRecord
 * each open the named store, work on record 1 and close it again. enableMode and disableMode
 * change the bossPhase bits, and drawScaled reads those bits together with row 13 of levelLayout
 * to decide whether and how to scale.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {
    public static int state;
    private static boolean busy;
    private static boolean fadeOut;
    private static boolean cheatEnabled;
    static boolean pauseRequested;
    private static long elapsedOffset;
    private static short[][] animDurations;
    public static boolean gridDone;
    public static Waypoint dialog;
    public static int[] mapSize;
    /**
     * Per-slot entry offsets; slot i holds its count plus one offsets, and entry k spans from
     * offsets[k] up to offsets[k + 1].
     */
    private static byte[] backgroundData;
    static int pending;
    static int screenHeight = 240;
    private static Display display;
    private static MIDlet midlet;
    private static Game instance;
    private static byte[] recordBuffer;
    private static String encoding;
    /**
     * Maps a page number to the slot that holds its data; -1 means the page is not loaded.
     * Allocated with 32 entries on the first loadPage.
     */
    private static int[] pageIndex;
    private static byte[][] pageData;
    private static int[] pageSizes;
    private static int[][] pageOffsets;
    /**
     * Open only inside readRecord and saveRecord; closeStore resets it to null afterwards.
     */
    private static RecordStore recordStore;
    /**
     * Bit set of modes. Bit 13 turns on the scaler in drawScaled, and bits 9, 10, 12 and 14 make
     * it pre-transform the pixels.
     */
    static int bossPhase;
    /**
     * Row 13 holds the scaler settings: [0] is the flip mode, [1] is a shared scale percent, [2]
     * is alpha, and [3] and [4] are the separate width and height percents.
     */
    static int[][] levelLayout;
    static boolean transparentMode;
    /**
     * lastW through scaledH record the source size, origin and scaled size from the most recent
     * drawScaled call.
     */
    static int lastW;
    static int lastH;
    static int originX;
    static int originY;
    static int scaledW;
    static int scaledH;
    /**
     * Mirrors the bossPhase bits for modes 0 to 4.
     */
    private static int flagBits;
    
    /**
     * Stream layout: a slot byte, an entry count capped at 1024, that many offsets, then the text
     * bytes up to the last offset. For example, a count of 3 with offsets 5, 9, 9 reads 9 bytes,
     * and entry 2 is empty. Any read failure is swallowed, leaving the slot partly filled, and the
     * slot read so far is returned (0 if the first byte failed).
     */
    private static int readPage(InputStream stream) {
        int index = 0;
        try {
            index = readUnsignedByte(stream);
            pageSizes[index] = readInt(stream);
            
            if (pageSizes[index] > 1024) {
                pageSizes[index] = 1024;
            }
            
            // Offset 0 is never read and stays 0, so entry 0 starts at the beginning of the data.
            pageOffsets[index] = new int[pageSizes[index] + 1];
            
            for (int k = 1;  k < (pageSizes[index] + 1);  k++) {
                pageOffsets[index][k] = readInt(stream);
            }
            
            pageData[index] = new byte[pageOffsets[index][pageSizes[index]]];
            readFullyFrom(stream, pageData[index], 0, pageData[index].length);
        }
        catch (Exception ex) {
        }
        
        return index;
    }
    
    /**
     * Any earlier data for this page is dropped first, so reloading a page replaces its text
     * rather than leaking the old slot.
     */
    private static void loadPage(String name, int page) {
        clearPage(page);
        if (pageIndex == null) {
            pageIndex = new int[32];
            
            for (int k = 0;  k < 32;  k++) {
                pageIndex[k] = -1;
            }
            
            pageData = new byte[32][];
            pageOffsets = new int[32][];
            pageSizes = new int[32];
        }
        selectResource(name);
        // The bytes come from loadEntry while the resource chosen by selectResource is active, and
        // releaseResource runs only after they are parsed.
        int dataIndex = readPage(new ByteArrayInputStream(loadEntry(page)));
        pageIndex[page] = dataIndex;
        releaseResource();
    }
    
    // The id holds the page number above bit 10 and the entry index in the low 10 bits.
    static String getPageString(int id) {
        // For example, id 2053 is 2 * 1024 + 5, which gives page 2, entry 5.
        int page = id >> 10;
        int offset = id & 1023;
        try {
            int len;
            // A zero-length entry yields null rather than an empty string; a missing page, an
            // out-of-range entry or a bad encoding also end in null through the catch.
            if ((len = pageOffsets[page][offset + 1] - pageOffsets[page][offset]) == 0) {
                return null;
            }
            return new String(pageData[page], pageOffsets[page][offset], len, encoding);
        } catch (Exception ex) {
        }
        return null;
    }
    
    /**
     * Does nothing before the tables exist or when the page has no slot.
     */
    private static void clearPage(int page) {
        if (pageIndex != null) {
            int entry;
            if ((entry = pageIndex[page]) == -1) {
                return;
            }
            
            pageOffsets[entry] = null;
            pageData[entry] = null;
            pageSizes[entry] = 0;
            pageIndex[page] = -1;
        }
    }
    
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        // Cleared even when closing throws, so the next openStore starts from a fresh handle.
        recordStore = null;
    }
    
    private static void openStore(String name) throws RecordStoreException {
        // The true flag creates the store if it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }
    
    static byte[] loadRecord(String name) {
        String empty = "";
        byte[] defaultBytes = null;
        
        if (!"".equals(empty)) {
            defaultBytes = empty.getBytes();
        }
        return readRecord(name, defaultBytes);
    }
    
    /**
     * Returns the bytes of record 1, or null when the store is empty or any store call fails; the
     * store is closed on every path.
     */
    private static byte[] readRecord(String name, byte[] fallback) {
        byte[] data = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
            
        } catch (RecordStoreException ex) {
            data = null;
        }
        closeStore();
        return data;
    }
    
    /**
     * data must not be null, because its length is read before the try. The first save adds record
     * 1 and later saves overwrite it; store failures are ignored.
     */
    static void saveRecord(String name, byte[] data) {
        int length = data.length;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ex) {
        }
        closeStore();
    }
    
    private static void setFlag(int bit) {
        flagBits |= 1 << bit;
    }
    
    private static void clearFlag(int bit) {
        flagBits &= ~(1 << bit);
    }
    
    /**
     * The mode is a bit number in bossPhase, so values from 0 to 31 are meaningful.
     */
    static final void enableMode(int mode) {
        bossPhase |= 1 << mode;
        
        if ((1 << mode & 2559) != 0) {
            bossPhase &= ~2559;
        }
        
        // Only modes 0 to 4 (mask 31) are copied into flagBits.
        if ((1 << mode & 31) != 0) {
            setFlag(mode);
        }
    }
    
    static final void disableMode(int mode) {
        bossPhase &= ~(1 << mode);
        
        if ((1 << mode & 31) != 0) {
            clearFlag(mode);
        }
    }
    
    static final boolean isModeEnabled(int mode) {
        if ((bossPhase & 1 << mode) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * A shared percent other than 100 overrides both axes; at 100, the per-axis width at index 3
     * is used.
     */
    static final int getWidthSetting() {
        int value;
        if ((value = levelLayout[13][1]) != 100) {
            return value;
        }
        return levelLayout[13][3];
    }
    
    /**
     * Same rule as getWidthSetting, but falling back to the height at index 4.
     */
    static final int getHeightSetting() {
        int value;
        if ((value = levelLayout[13][1]) != 100) {
            return value;
        }
        return levelLayout[13][4];
    }
    
    /**
     * Sets the shared percent and both per-axis percents together, so both getters return the
     * given value.
     */
    static final void setSizeSettings(int value) {
        levelLayout[13][1] = value;
        levelLayout[13][3] = value;
        levelLayout[13][4] = value;
    }
    
    // Scales the pixels by the percentage settings, clips them to the graphics clip and
    // either draws them in row blocks or returns the resulting buffer.
    static final int[] drawScaled(Graphics graphics, int[] pixels, int x, int y, int srcW, int srcH, int flags, boolean colorKey, boolean defaultFlip, boolean drawNow) {
        // Without bossPhase bit 13 this method only records its inputs and returns null, drawing
        // nothing.
        transparentMode = colorKey;
        lastW = srcW;
        lastH = srcH;
        scaledW = srcW;
        scaledH = srcH;
        originX = x;
        originY = y;
        if ((bossPhase & 22016) != 0) {
            // Flag value 4 is a quarter turn, so the pre-transform swaps the recorded width and
            // height.
            if ((flags & 4) != 0) {
                lastW = srcH;
                lastH = srcW;
                srcW = lastW;
                srcH = lastH;
            }
            pixels = Level.transform(pixels, srcW, srcH, flags, null);
        }
        int[] inPixels = pixels;
        int[] outPixels = Level.obtainBuffer(inPixels, srcW, srcH);
        if ((bossPhase & 8192) != 0) {
            int mode = levelLayout[13][0];
            // A mode of 1 forces the unflipped path, a mode of 2 forces the flipped one, and any
            // other value uses defaultFlip; the flag only selects which blend loop runs.
            boolean flipped = mode == 1 ? false : mode == 2 ? true : defaultFlip;
            int widthPct = getWidthSetting();
            int heightPct = getHeightSetting();
            int alpha = levelLayout[13][2];
            int flagsCopy = flags;
            int h = srcH;
            int w = srcW;
            int yy = y;
            int xx = x;
            int[] outPixels2 = outPixels;
            int[] inPixels2 = inPixels;
            int outIndex = 0;
            // Bit 0 is a horizontal mirror that the scaling loops apply themselves. When a quarter
            // turn is present, every flag goes to Level.transform instead and flagsCopy becomes 0,
            // so the mirror is not applied twice.
            int rot = flagsCopy & ~1;
            if ((flagsCopy & 4) != 0) {
                rot = flagsCopy;
                flagsCopy = 0;
            }
            if (rot != 0) {
                // A quarter turn swaps the source width and height.
                if ((rot & 4) != 0) {
                    lastW = h;
                    lastH = w;
                    w = lastW;
                    h = lastH;
                }

                inPixels2 = Level.transform(inPixels2, w, h, rot, null);
                outPixels2 = Level.obtainBuffer(inPixels2, w, h);
            }
            // Rounds up. For example, w = 10 at 33 percent gives 330 / 100 = 3 with remainder 30,
            // so newW is 4.
            int newW = w * widthPct / 100 + (w * widthPct % 100 != 0 ? 1 : 0);
            int newH = h * heightPct / 100 + (h * heightPct % 100 != 0 ? 1 : 0);
            scaledW = newW;
            scaledH = newH;
            if (newW > 0 && newH > 0) {
                // Steps are 8.8 fixed point. With 10 source pixels and 4 output pixels, the step
                // is 2560 / 4 = 640, which is 2.5 source pixels per output pixel.
                int stepX = (w << 8) / newW;
                int stepY = (h << 8) / newH;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int fullW = newW;
                int skipLeft = 0;
                int endX = newW;
                int skipTop = 0;
                // Clipping on the left and top trims the output and records how many scaled
                // columns or rows are skipped, so sampling still starts at the right source
                // position. If nothing is left, the method returns null.
                if (xx < clipX) {
                    if ((newW -= clipX - xx) <= 0) {
                        return null;
                    }
                    skipLeft = clipX - xx;
                    xx = clipX;
                }


                if (yy < clipY) {
                    if ((newH -= clipY - yy) <= 0) {
                        return null;
                    }
                    skipTop = clipY - yy;
                    yy = clipY;
                }

                // Clipping on the right moves endX, the exclusive last scaled column, while fullW
                // keeps the unclipped width for mirroring.
                if (xx + newW > clipX + clipWidth) {
                    if ((newW = clipX + clipWidth - xx) <= 0) {
                        return null;
                    }
                    endX = skipLeft + newW;
                }

                if (yy + newH > clipY + clipHeight) {

                    if ((newH = clipY + clipHeight - yy) <= 0) {
                        return null;
                    }
                }

                int blockRows;
                // The number of whole output rows that fit in the buffer. For example, a
                // 1000-pixel buffer with newW = 300 holds 3 rows per block.
                if ((blockRows = outPixels2.length / newW) <= 0) {
                    return null;
                }
                int rowsLeft = blockRows;
                int dstY = yy;
                if (alpha < 0) {
                    // Opaque copy, filled bottom-up and drawn one block of rows at a time.
                    int blockSize = blockRows * newW;
                    int srcOffset;
                    int srcStep;

                    // Columns are written right to left, so the unmirrored case starts sampling at
                    // endX - 1 and steps backwards, while the mirrored case starts at the mirrored
                    // edge and steps forwards.
                    if ((flagsCopy & 1) != 0) {
                        srcOffset = (fullW - endX) * stepX;
                        srcStep = stepX;
                    } else {
                        srcOffset = (endX - 1) * stepX;
                        srcStep = -stepX;
                    }

                    int rowsInBlockA;
                    // The first block filled is the top remainder of newH / blockRows, so every
                    // later block is full. For example, newH = 7 with 3-row blocks gives blocks of
                    // 1, 3 and 3 rows, drawn bottom first.
                    if ((rowsInBlockA = newH - newH / blockRows * blockRows) == 0) {
                        rowsInBlockA = blockRows;
                    }

                    int blockRowsLeft = rowsInBlockA;
                    int pos = rowsInBlockA * newW;
                    int dstRow = yy + newH - rowsInBlockA;
                    int rowIdx = newH;
                    // Starts one step below the last visible row because it is decremented before
                    // use.
                    int srcY = (newH + skipTop) * stepY;
                    while (--rowIdx >= 0) {
                        // The row base is shifted into 8.8 form so the column offset can be added
                        // before one final >> 8.
                        int srcIdx = (((srcY -= stepY) >> 8) * w << 8) + srcOffset;
                        int col = endX;
                        while (--col >= skipLeft) {
                            --pos;
                            outPixels2[pos] = inPixels2[srcIdx >> 8];
                            srcIdx += srcStep;
                        }

                        if (--rowsInBlockA == 0) {
                            if (drawNow) {
                                // Only this opaque path passes the colorKey argument through; the
                                // blending paths always draw with alpha on.
                                drawPixels(graphics, outPixels2, 0, newW, xx, dstRow, newW, blockRowsLeft, colorKey);
                            }

                            blockRowsLeft = blockRows;
                            dstRow -= blockRows;
                            rowsInBlockA = blockRows;
                            pos = blockSize;
                        }
                    }
                } else {
                    int startX;
                    int dxStep;

                    // The blending paths fill top-down, left to right, so the start column depends
                    // only on skipLeft and the mirror bit.
                    if ((flagsCopy & 1) != 0) {
                        startX = (fullW - skipLeft - 1) * stepX;
                        dxStep = -stepX;
                    } else {
                        startX = skipLeft * stepX;
                        dxStep = stepX;
                    }

                    if (!flipped && !colorKey) {
                        // Each pixel keeps its RGB but takes the constant alpha from the low byte
                        // of the setting.
                        int alphaHi = (alpha & 255) << 24;
                        int rowNo = 0;
                        int srcRowY = skipTop * stepY;

                        while (rowNo < newH) {
                            int srcRowBase = (srcRowY >> 8) * w;
                            int colNo = 0;

                            int srcX = startX;
                            while (colNo < newW) {
                                outPixels2[outIndex++] = alphaHi | inPixels2[srcRowBase + (srcX >> 8)] & 16777215;
                                ++colNo;
                                srcX += dxStep;
                            }

                            // When a block is full it is drawn at dstY, and the buffer restarts
                            // from index 0.
                            if (--rowsLeft == 0) {
                                if (drawNow) {
                                    drawPixels(graphics, outPixels2, 0, newW, xx, dstY, newW, blockRows, true);
                                }

                                dstY += blockRows;
                                rowsLeft = blockRows;
                                outIndex = 0;
                            }

                            ++rowNo;
                            srcRowY += stepY;
                        }
                    } else if (!flipped && colorKey) {
                        // Same alpha rule as the plain path, but keyed pixels become fully
                        // transparent 0.
                        int alphaHi = (alpha & 255) << 24;
                        int rowNo = 0;
                        int srcRowY = skipTop * stepY;

                        while (rowNo < newH) {
                            int srcRowBase = (srcRowY >> 8) * w;
                            int colNo = 0;
                            int px;

                            int srcX = startX;
                            while (colNo < newW) {

                                // Magenta and black are treated as transparent.
                                if ((px = inPixels2[srcRowBase + (srcX >> 8)] & 16777215) == 16711935 || px == 0) {
                                    outPixels2[outIndex++] = 0;
                                } else {
                                    outPixels2[outIndex++] = alphaHi | px;
                                }
                                ++colNo;
                                srcX += dxStep;
                            }

                            if (--rowsLeft == 0) {
                                if (drawNow) {
                                    drawPixels(graphics, outPixels2, 0, newW, xx, dstY, newW, blockRows, true);
                                }

                                dstY += blockRows;
                                rowsLeft = blockRows;
                                outIndex = 0;
                            }

                            ++rowNo;
                            srcRowY += stepY;
                        }
                    } else {
                        int rowNo = 0;
                        int srcRowY = skipTop * stepY;

                        while (rowNo < newH) {
                            int srcRowBase = (srcRowY >> 8) * w;
                            int colNo = 0;


                            int srcX = startX;
                            while (colNo < newW) {
                                int idx = srcRowBase + (srcX >> 8);
                                // Scales the source alpha by alpha / 256. For example, a source
                                // alpha of 255 with a setting of 128 gives 255 * 128 >> 8 = 127.
                                int hi = ((inPixels2[idx] >>> 24) * alpha >> 8 & 255 & 255) << 24;
                                outPixels2[outIndex++] = hi | inPixels2[idx] & 16777215;
                                ++colNo;
                                srcX += dxStep;
                            }

                            if (--rowsLeft == 0) {
                                if (drawNow) {
                                    drawPixels(graphics, outPixels2, 0, newW, xx, dstY, newW, blockRows, true);
                                }

                                dstY += blockRows;
                                rowsLeft = blockRows;
                                outIndex = 0;
                            }

                            ++rowNo;
                            srcRowY += stepY;
                        }
                    }

                    // Draws the last, partly filled block, which holds blockRows - rowsLeft rows.
                    if (drawNow && rowsLeft != blockRows) {
                        drawPixels(graphics, outPixels2, 0, newW, xx, dstY, newW, blockRows - rowsLeft, true);
                    }
                }

                // When not drawing, the returned buffer holds only the rows of the final block,
                // because each full block restarts writing at index 0.
                if (drawNow) {
                    return null;
                }
                return outPixels2;
            }
            return null;
        }
        return null;
    }
    
    /**
     * Interpolates in 16.16 fixed point from color1 to color2, one line per pixel of the span. dir
     * 4 runs columns right to left, 8 runs them left to right, 16 runs rows bottom up and 32 runs
     * them top down; any other dir draws nothing.
     */
    static void fillGradient(Graphics graphics, int x, int y, int w, int h, int color1, int color2, int dir) {
        int r1 = color1 >> 16 & 255;
        int g1 = color1 >> 8 & 255;
        int b1 = color1 & 255;
        int r2 = color2 >> 16 & 255;
        int g2 = color2 >> 8 & 255;
        int b2 = color2 & 255;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        if (dir == 4) {
            int span = x2 - x;
            // For example, red going from 0 to 255 over a span of 255 gives a step of 65536, which
            // adds 1 to red per line.
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;

            for (int xi = x2;  xi >= x;  --xi) {
                setRgb(graphics, accR >> 16, accG >> 16, accB >> 16);
                drawLine(graphics, xi, y, xi, y2);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (dir == 8) {
            int span = x2 - x;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            for (int xi = x;  xi <= x2;  ++xi) {
                setRgb(graphics, accR >> 16, accG >> 16, accB >> 16);
                drawLine(graphics, xi, y, xi, y2);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (dir == 16) {
            int span = y2 - y;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            for (int yi = y2;  yi >= y;  --yi) {
                setRgb(graphics, accR >> 16, accG >> 16, accB >> 16);
                
                drawLine(graphics, x, yi, x2, yi);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        } else if (dir == 32) {
            int span = y2 - y;
            int stepR = (dr << 16) / span;
            int stepG = (dg << 16) / span;
            int stepB = (db << 16) / span;
            for (int yi = y;  yi <= y2;  ++yi) {
                setRgb(graphics, accR >> 16, accG >> 16, accB >> 16);
                
                drawLine(graphics, x, yi, x2, yi);
                accR += stepR;
                accG += stepG;
                accB += stepB;
            }
        }
    }
    
    /**
     * Touch input is ignored: the three pointer handlers are empty and final.
     */
    protected final void pointerDragged(int x, int y) {
    }
    
    protected final void pointerPressed(int x, int y) {
    }
    
    protected final void pointerReleased(int x, int y) {
    }
    
    public final void addCommand(Command command) {
        super.addCommand(command);
    }
}
