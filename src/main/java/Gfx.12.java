import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Fixed-point trig and geometry helpers, chunked resource reading and
// drawing primitives for a screen rotated by 90 degrees.
public final class Gfx extends Canvas implements Runnable {
    public static int frameCounter;
    private static byte[] animSteps;
    private static Screen[] sprites2;
    static boolean pendingRestart;
    public static int blinkTimer;
    public static int cameraX2;
    public static boolean boostActive;
    public static Screen activeSprite;
    public static Cursor activeScene;
    private static Dialog2 dialog;
    static boolean pauseMenu;
    static boolean rightPressed;
    static boolean firePressed;
    public static boolean[] cheatEnabled;
    private static String[] labels;
    private static short[] entityTable;
    public static TextFont[] sprites;
    static String debugText;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics2 = null;
    static int screenHeight = 480;
    static int fixedOne;
    static int frameCount;
    static int menuFrame;
    static int cutsceneFrame;
    private static int[] sineTable;
    private static int[] sqrtTable;
    private static int[] angleTable;
    static int angle90;
    static int angle180;
    private static int angle270;
    static int TOTAL_TICKS;
    static int[][] clipPoints;
    private static InputStream dataStream;
    private static String dataName;
    private static int dataIndex;
    private static int dataAvailable;
    private static int[] loadedSizes;
    private static InputStream chunkStream;
    private static int loadMode;
    private static byte[] cache;
    private static int readPos;
    private static int streamPos;
    static int cursorCount;
    private static byte[][] patternRows;
    static int activeMask;
    static int cellIndex;

    static int sine(int angle) {
		if (angle < 0) {
			angle = -angle;
		}
		// The mask folds the angle into one turn only when TOTAL_TICKS is a power of two.
		// sineTable holds the first quarter wave, indexes 0..angle90, and the other quadrants
		// mirror it.
		angle &= TOTAL_TICKS - 1;
		if (angle <= angle90)
			return sineTable[angle];
		if (angle < angle180)
			return -sineTable[angle180 - angle];
		if (angle <= angle270)
			return -sineTable[angle - angle180];
		return sineTable[TOTAL_TICKS - angle];
	}

	static int cotangent(int u) {
		int sinus;
		if ((sinus = sine(u)) == 0)
			return Integer.MAX_VALUE;
		// Cosine is taken as sine(angle90 - u) and the result is scaled by 256. A zero sine gives
		// Integer.MAX_VALUE instead of dividing by zero.
		return (sine(angle90 - u) << 8) / sinus;
	}

	private static int searchAngle(int imin, int imax, int target) {
		// Requires imin < imax; the loop ends with the two one apart.
		while (imin + 1 < imax) {
			int imid = (imin + imax) >> 1;
			if (target > cotangent(imid))
				imin = imid;
			else
				imax = imid;
		}
		if (target >= cotangent(imax))
			return imax;
		else
			return imin;
	}

	/**
	 * Reduces (x, y) to one octant so the table index (smaller over larger, scaled by fixedOne)
	 * stays within 0..fixedOne, then mirrors the angle back. With fixedOne 256, (100, 50) reads
	 * entry 128. The origin gives 0.
	 */
	static int angleOf(int x, int y) {
		// The table is built once on first call, so fixedOne must be set before then.
		if (angleTable == null) {
			angleTable = new int[fixedOne + 1];
			for (int i = 0; i < fixedOne + 1; i++)
				angleTable[i] = (fixedOne > 0) ? ((i > 0) ? searchAngle(0, angle90, (i * fixedOne) / fixedOne) : ((i == 0) ? 0 : searchAngle(angle270, TOTAL_TICKS, (i * fixedOne) / fixedOne))) : ((fixedOne == 0) ? ((i > 0) ? angle90 : ((i == 0) ? 0 : angle270)) : ((i > 0) ? searchAngle(angle90, angle180, (i * fixedOne) / fixedOne) : ((i == 0) ? angle180 : searchAngle(angle180, angle270, (i * fixedOne) / fixedOne))));
		}
		if (x == 0)
			if (y > 0)
				return angle90;
			else if (y == 0)
				return 0;
			else
				return angle270;
		if (x > 0)
			if (y >= 0)
				if (x >= y)
					return angleTable[(y * fixedOne) / x];
				else
					return angle90 - angleTable[(x * fixedOne) / y];
			else if (x >= -y)
				return TOTAL_TICKS - angleTable[(-y * fixedOne) / x];
			else
				return angle270 + angleTable[(x * fixedOne) / (-y)];
		else if (y >= 0)
			if (-x >= y)
				return angle180 - angleTable[(y * fixedOne) / (-x)];
			else
				return angle90 + angleTable[(-x * fixedOne) / y];
		else if (-x >= -y)
			return angle180 + angleTable[(-y * fixedOne) / (-x)];
		else
			return angle270 - angleTable[(-x * fixedOne) / (-y)];
	}

	/**
	 * Shifts square right by an even 2k so the index stays under 256, then scales by 2^k relative
	 * to the base case, which divides the entry by 16. For example, 10000 reads index 156 and
	 * halves it, since √10000 = 8·√156. Negative input gives 0.
	 */
	static int sqrt(int square) {
		if (square >= 65536) {
			if (square >= 16777216) {
				if (square >= 268435456)
					if (square >= 1073741824)
						return sqrtTable[square >> 24] << 8;
					else
						return sqrtTable[square >> 22] << 7;
				else if (square >= 67108864)
					return sqrtTable[square >> 20] << 6;
				else
					return sqrtTable[square >> 18] << 5;
			} else if (square >= 1048576) {
				if (square >= 4194304)
					return sqrtTable[square >> 16] << 4;
				else
					return sqrtTable[square >> 14] << 3;
			} else if (square >= 262144)
				return sqrtTable[square >> 12] << 2;
			else
				return sqrtTable[square >> 10] << 1;
		} else if (square >= 256) {
			if (square >= 4096) {
				if (square >= 16384)
					return sqrtTable[square >> 8];
				else
					return sqrtTable[square >> 6] >> 1;
			} else if (square >= 1024)
				return sqrtTable[square >> 4] >> 2;
			else
				return sqrtTable[square >> 2] >> 3;
		} else if (square >= 0)
			return sqrtTable[square] >> 4;
		return 0;

	}

	static final boolean rectOverlaps(int[] r, int minX, int minY, int maxX, int maxY) {
		if (r[2] < minX)
			return false;
		if (r[0] > maxX)
			return false;
		if (r[3] < minY)
			return false;
		if (r[1] > maxY)
			return false;
		return true;
	}

	// Returns 1 and stores the intersection x in frameCount, 0 if the
	// segments do not meet, -1 if they are parallel.
	static int intersectSegments(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		long abX = bx - ax;
		long dcX = cx - dx;
		int mnX, mxX;
		if (abX < 0) {
			mnX = bx;
			mxX = ax;
		} else {
			mnX = ax;
			mxX = bx;
		}
		// Cheap box rejection on x, then on y, runs before any multiplication. The products are
		// formed in long.
		if (dcX > 0) {
			if (mxX < dx || cx < mnX)
				return 0;
		} else if (mxX < cx || dx < mnX)
			return 0;
		long abY = by - ay;
		long dcY = cy - dy;
		int mnY, mxY;
		if (abY < 0) {
			mnY = by;
			mxY = ay;
		} else {
			mnY = ay;
			mxY = by;
		}
		if (dcY > 0) {
			if (mxY < dy || cy < mnY)
				return 0;
		} else if (mxY < cy || dy < mnY)
			return 0;
		long acX = ax - cx;
		long acY = ay - cy;
		// d/denom and u/denom are the fractions along AB and CD. The sign branches check that both
		// lie in [0, 1] without dividing.
		long d = dcY * acX - dcX * acY;
		long denom = abY * dcX - abX * dcY;
		if (denom > 0) {
			if (d < 0 || d > denom)
				return 0;
		} else if (d > 0 || d < denom)
			return 0;
		long u = abX * acY - abY * acX;
		if (denom > 0) {
			if (u < 0 || u > denom)
				return 0;
		} else if (u > 0 || u < denom)
			return 0;
		// This is reached only after both range tests, which with denom 0 leave d and u both zero.
		// So -1 means collinear segments whose boxes overlap, and parallel segments off the same
		// line return 0.
		if (denom == 0)
			return -1;
		long num = d * abX;
		long half = ((num ^ denom) >= 0) ? denom >> 1 : -denom >> 1;

		// half carries the sign of the quotient, so the division rounds to nearest instead of
		// toward zero: num 7, denom 2 gives 4, and num -7, denom 2 gives -4.
		frameCount = (int) (ax + (num + half) / denom);
		return 1;
	}

	private static final int interpolate(int u1, int u2, int u3, int a1, int a2, int a3) {
		// The weights s², 2st and t² sum to fixedOne², so dividing by 65536 gives whole
		// coordinates only when fixedOne is 256. For example, t = 128 weighs the three points 1/4,
		// 1/2, 1/4.
		return (u1 * a2 + (u2 << 1) * a1 + u3 * a3) / (1 << 16);
	}

	// Quadratic Bezier point at t; result goes to menuFrame / cutsceneFrame.
	static void setControlPoint(int x1, int y1, int x2, int y2, int x3, int y3,
			int t) {
		int tt = t * t;
		int s = fixedOne - t;
		int ss = s * s;
		int st = s * t;

		menuFrame = interpolate(x1, x2, x3, st, ss, tt);
		cutsceneFrame = interpolate(y1, y2, y3, st, ss, tt);
	}

	private static int mulFixed(int fnt1, int fnt2) {
		// 8.8 multiply, rounded by adding half of 256 before the shift.
		return (int) ((((long) fnt1 * fnt2) + (1 << 7)) >> 8);
	}

	private static int divFixed(int fnt1, int fnt2) {
		// 8.8 divide, rounded to nearest: 1 / 2 gives 128, that is 0.5. The divisor must be
		// non-zero, which the callers guard.
		return (int) (((((long) fnt1 << 8) << 1) / fnt2) + 1) >> 1;
	}

	/**
	 * Clips the infinite line through A and B to the rectangle and writes the ends to clipPoints.
	 * Returns 0 on a miss, 2 when both ends coincide, and 4 otherwise.
	 */
	static int clipLineToRect(int ax, int ay, int bx, int by, int rx, int ry,
			int rw, int rh) {
		if (ax - bx == 0) {
			if (bx < rx || bx > rx + rw)
				return 0;
			ax = bx;
			ay = ry;
			bx = ax;
			by = ry + rh;
		} else {
			// The slope is in 8.8 fixed point. A slope that rounds to 0 is treated as horizontal
			// at by.
			int fnt = divFixed(ay - by, ax - bx);
			if (fnt == 0) {
				if (by < ry || by > ry + rh)
					return 0;
				ax = rx;
				ay = by;
				bx = rx + rw;
				by = ay;
			} else {
				// f02 is the y where the line crosses x = 0. When the y at the left or right edge
				// falls outside, that end moves along the line to the top or bottom edge.
				int f02 = -mulFixed(fnt, bx) + by;
				ax = rx;
				ay = mulFixed(fnt, ax) + f02;
				if (ay < ry || ay > ry + rh) {
					ay = (ay < ry) ? ry : ry + rh;
					ax = divFixed(f02 - ay, -fnt);
					if (ax < rx || ax > rx + rw)
						return 0;
				}
				bx = rx + rw;
				by = mulFixed(fnt, bx) + f02;
				if (by < ry || by > ry + rh) {
					by = (by < ry) ? ry : ry + rh;
					bx = divFixed(f02 - by, -fnt);
					if (bx < rx || bx > rx + rw)
						return 0;
				}
			}
		}
		clipPoints[0][0] = ax;
		clipPoints[0][1] = ay;
		clipPoints[1][0] = bx;
		clipPoints[1][1] = by;
		return (ax == bx && ay == by) ? 2 : 4;
	}

	private static void selectData(String name) {
		// Reopening the current file is skipped, which keeps its stream position.
		if (dataStream != null && name != null
				&& name.compareTo(dataName) == 0)
			return;
		loadMode = 1;
		openData(name, 0, null, 0);
	}

	static final byte[] readBytes(int indx) {
		return readChunk(dataName, indx, false);
	}

	// Positions the data stream at the given chunk, reading its first byte
	// into cursorCount; returns the remaining chunk length.
    private static int seekChunk(int index) {
		int size = loadedSizes[index];
		// The first byte of each chunk goes to cursorCount, hence the -1. index + 1 must exist, so
		// the table's last entry only marks the end.
		int length = (loadedSizes[index + 1] - size) - 1;
		int difference = 0;
		try {
			// Offsets past part 0's size continue in later parts, each taken to be that long.
			for (; size > dataAvailable; ++difference) {
				size -= dataAvailable;
			}
			do {
				InputStream stream = openData(dataName, difference, null, 0);
				stream.available();
				// Streams cannot rewind, so a target behind the current position reopens the part.
				if (streamPos > size) {
					closeData();
					stream = openData(dataName, difference, null, 0);
				}
				stream.skip((size - streamPos));
				cursorCount = (stream.read() & 255);
				streamPos = size + 1;
			} while (false);
		} catch (Throwable e) {
		}
		return length;
	}

	private static int readByte() {
		int b = 0;
		try {
			b = chunkStream.read();
		} catch (Exception ex) {
		}
		// streamPos advances even when the read fails.
		streamPos++;
		return b;
	}

	private static int readFully(byte[] b, int off, int len) {
		int pos = 0;
		int left = len;
		try {
			while (left > 0) {
				int n = chunkStream.read(b, pos, left);
				left -= n;
				pos += n;
			}
		} catch (Exception ex) {
		}
		streamPos += len;
		return len;
	}

	private static Object loadObject(int index) {
		return readObject(new ByteArrayInputStream(readBytes(index)));
	}

	static String getText(int index) {
		// Indexes past the table give an empty string, as does a failed decode.
		if (index >= patternRows.length)
			return "";
		try {
			return new String(patternRows[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] readChunk(String filename, int id, boolean reserve) {
		byte[] buff = null;
		selectData(filename);
		try {
			int length = seekChunk(id);
			InputStream stream = dataStream;
			int max = stream.available();
			int pos = 0;
			buff = new byte[length];
			// Reads at most what the current part holds, and a longer chunk goes on into the next
			// part. On failure the partly filled buffer, or null, is returned.
			while (length > 0) {
				int len = readInto(stream, buff, pos, Math.min(length, max));
				pos += len;
				streamPos += len;
				length -= len;
				if (length == 0 || len == -1)
					return buff;
				// the chunk continues in the next numbered part file
				stream = openData(filename, dataIndex + 1, null, 0);
				max = stream.available();
			}
		} catch (Throwable e) {
		}
		return buff;
	}

	private static int readInto(InputStream stream, byte[] buffer, int offset,
			int length) {
		int result;
		try {
			result = stream.read(buffer, offset, length);
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	private static void closeData() {
		try {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Throwable ex) {
				}
				chunkStream = dataStream = null;
			}
		} catch (Throwable ex) {
		}
	}

	// Opens part "id" of a data file; part 0 starts with the chunk offset table.
	private static InputStream openData(String filename, int id, byte[] data,
			int bufferSize) {
		cache = null;
		readPos = 0;
		if (dataStream != null) {
			// Another file drops the offset table; another part of the same file only closes the
			// stream.
			if (filename == null || filename.compareTo(dataName) != 0)
				resetData();
			else if (dataIndex == id)
				return dataStream;
			else
				closeData();
		}
		if (dataStream == null) {
			try {
				if (id > 0) {
					// Parts after 0 are named "name.N".
					filename = new StringBuffer().append(filename).append(".")
							.append(id).toString();
				}
				InputStream stream = openResource(filename);
				dataIndex = id;
				stream.markSupported();
				if (id == 0) {
					dataName = filename;
					dataAvailable = stream.available();
					// The part 0 header is a 16-bit little-endian count, then that many 32-bit
					// little-endian offsets. dataAvailable is read before it, so it covers the
					// whole part.
					int objects = (stream.read() & 255)
							+ ((stream.read() & 255) << 8);
					stream.available();
					loadedSizes = new int[objects];
					for (int i = 0; i < objects; i++) {
						int offset = (stream.read() & 255)
								+ ((stream.read() & 255) << 8)
								+ ((stream.read() & 255) << 16)
								+ ((stream.read() & 255) << 24);
						loadedSizes[i] = offset;
					}
					// The first offset is taken as the current position, so the first chunk must
					// start right after the table.
					streamPos = loadedSizes[0];
				} else
					streamPos = 0;
				dataStream = stream;
			} catch (Throwable ex) {
			}
		}
		return dataStream;
	}

	private static void releaseAll() {
		resetData();
		if (loadMode == 3)
			cache = null;
		System.gc();
	}

	private static void resetData() {
		closeData();
		dataName = null;
		loadedSizes = null;
	}

	static final void selectResource(String id) {
		selectData(id);
	}

	private static InputStream openResource(String name) {
		InputStream stream = null;
		if (loadMode == 3)
			stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
		else if (loadMode != 2 && loadMode == 1)
			stream = "".getClass().getResourceAsStream(name);
		return stream;
	}

	private static void setGraphics(Graphics g) {
		// null selects the back buffer.
		if (g == null)
			screenGraphics = backGraphics2;
		else
			screenGraphics = g;
	}

	private static void setColor2(Graphics g, int r, int g1, int b) {
		// Packs 0xRRGGBB. Components must be 0..255 or they spill into the next one.
		g.setColor((((r << 8) | g1) << 8) | b);
	}

	private static void drawText(String text, int x, int y, int anchor) {
		anchor = MapArea(anchor);
		try {
			screenGraphics.drawString(text, x, y, anchor);
		} catch (Exception ex) {
		}
	}

	private static void drawMarker(int x, int y, int anchor) {
		anchor = MapArea(anchor);
		try {
			screenGraphics.drawChar((char) 42, x, y, anchor);
		} catch (Exception ex) {
		}
	}

	// Replaces the vertical-center anchor bit (2) with BASELINE (64).
	private static final int MapArea(int anchor) {
		if ((anchor & 2) != 0)
			anchor = 64 | anchor & -3;
		return anchor;
	}

	static final int getClipOrigin(Graphics g, boolean swapAxes) {
		if (swapAxes)
			return g.getClipY();
		return g.getClipX();
	}

	static final int getClipOffsetFlipped(Graphics g, boolean swapAxes) {
		// Reports the clip in logical axes: the logical y offset is the distance from the device's
		// right edge.
		if (swapAxes)
			return TextFont.screenWidth - g.getClipX() - g.getClipWidth();
		return g.getClipY();
	}

	static final int getClipSize(Graphics g, boolean swapAxes) {
		if (swapAxes)
			return g.getClipHeight();
		return g.getClipWidth();
	}

	static final int getClipSpan(Graphics g, boolean swap) {
		if (swap)
			return g.getClipWidth();
		return g.getClipHeight();
	}

	// The following helpers map logical (x, y) onto the rotated screen.
	static final void clipRectMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		// Logical (x, y, w, h) maps to device (screenWidth - y - h, x, h, w). The mirror flag is
		// not used.
		g.clipRect(TextFont.screenWidth - y - height, x, height, width);
	}

	static final void setClipMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		g.setClip(TextFont.screenWidth - y - height, x, height, width);
	}

	static final boolean isValid(Graphics g) {
		if (g == null)
			return false;
		return true;
	}

	static final void drawLineMirrored(Graphics g, int x1, int y1, int x2,
			int y2, boolean mirror) {
		// Single pixels sit at screenWidth - y - 1, unlike filled areas, whose far edge is
		// excluded.
		g.drawLine(TextFont.screenWidth - y1 - 1, x1, TextFont.screenWidth
				- y2 - 1, x2);
	}

	static final void fillRectMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		g.fillRect(TextFont.screenWidth - y - height, x, height, width);
	}

	static final void drawRectMirrored(Graphics g, int x, int y, int width,
			int height, boolean mirror) {
		g.drawRect(TextFont.screenWidth - y - height - 1, x, height, width);
	}

	static final void drawRoundRect(Graphics g, int x, int y, int width,
			int height, int aw) {
		g.drawRoundRect(screenHeight - y - height, x, height, width, 15, 20);
	}

	static final void fillRoundRect(Graphics g, int x, int y, int width,
			int height, int aw) {
		g.fillRoundRect(screenHeight - y - height, x, height, width, 15, 20);
	}

	static final void fillArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle, boolean mirror) {
		// Subtracting 90 turns the arc with the screen.
		g.fillArc(TextFont.screenWidth - y - height, x, height, width,
				startAngle - 90, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int width, int height,
			int startAngle, int arcAngle, boolean mirror) {
		g.drawArc(TextFont.screenWidth - y - height, x, height, width,
				startAngle - 90, arcAngle);
	}

	static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2,
			int x3, int y3, boolean mirror) {
		drawLineMirrored(g, x1, y1, x2, y2, true);
		drawLineMirrored(g, x1, y1, x3, y3, true);
		drawLineMirrored(g, x3, y3, x2, y2, true);
		g
				.fillTriangle((TextFont.screenWidth - y1 - 1), x1,
						(TextFont.screenWidth - y2 - 1), x2,
						(TextFont.screenWidth - y3 - 1), x3);
	}

	static final void drawImage2(Graphics g, Image img, int x, int y,
			int anchor, boolean mirror) {
		try {
			if (mirror) {
				int w = img.getWidth(), h = img.getHeight();
				int destX = TextFont.screenWidth - y;
				int destY = x;
				if (w >= img.getWidth())
					w += img.getWidth() - w;
				if (h >= img.getHeight())
					h += img.getHeight() - h;
				if (h <= 0 || w <= 0)
					return;
				try {
					// Transform 5 rotates the image by 90 degrees. Anchor 24 is TOP|RIGHT, so its
					// right edge lands at screenWidth - y.
					screenGraphics.drawRegion(img, 0, 0, w, h, 5, destX, destY, 24);
				} catch (Exception ex) {
				}
				return;
			}
			g.drawImage(img, x, y, 20);
		} catch (Exception ex) {
		}
		return;
	}

	static final Image createImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		return Image.createRGBImage(rgb, width, height, processAlpha);
	}

	static final void drawRgb(Graphics g, int rgb[], int offset,
			int scanlength, int x, int y, int width, int height,
			boolean processAlpha, boolean isdskx, int transform, int anchor,
			boolean mirror) {
		int cW, cH;
		if (mirror) {
			cH = height;
			// Bit 4 swaps axes. When mirrored, bit 4 is added, or, if already present, removed
			// with the two flip bits inverted.
			if ((transform & 4) != 0) {
				cH = width;
				if (((transform & (~4)) & 2) != 0)
					transform = (transform & (~4)) & (~2);
				else
					transform = (transform & (~4)) | 2;
				if (((transform & (~4)) & 1) != 0)
					transform = (transform & (~4)) & (~1);
				else
					transform = (transform & (~4)) | 1;
			} else {
				transform |= 4;
			}
			cW = x;
			x = TextFont.screenWidth - y - cH;
			y = cW;
		}
		if (transform != 0) {
			cW = 0;
			// The axis swap exchanges width and height before transformPixels.
			if ((transform & 4) != 0) {
				cW = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}
			rgb = TextFont.transformPixels(rgb, width, height, transform, null);
			if ((transform & 4) != 0) {
				height = cW;
			}
		}
		int dX = g.getTranslateX();
		int dY = g.getTranslateY();
		// Translation is removed around drawRGB and added to the coordinates instead, then
		// restored, so the caller's Graphics state is unchanged.
		g.translate(-dX, -dY);
		g.drawRGB(rgb, 0, scanlength, x + dX, y + dY, width, height,
				processAlpha);
		g.translate(dX, dY);
	}

	static final int getDisplayColor(int color) {
		return screenGraphics.getDisplayColor(color);
	}

	static final void getImageRgb(Image image, int[] rgbData, int offset,
			int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgbData, 0, scanlength, x, y, width, height);
	}

	static int writeByte(byte[] data, int offset, byte value) {
		data[offset++] = value;
		// Returns the next write position.
		return offset;
	}

	static byte peekByte(byte[] data, int offset) {
		return data[offset];
	}

	// Little-endian 16-bit read.
	static short readShort(byte[] data, int offset) {
		offset++;
		offset++;
		return (short) (data[(
				offset - 2)] & 0xFF | (
				data[(
						offset - 1)] & 0xFF) << 8);
	}

	// Little-endian 32-bit read.
	static int readInt(byte[] data, int offset) {
		offset++;
		offset++;
		offset++;
		offset++;
		return data[(
				offset - 4)] & 0xFF | (
				data[(
						offset - 3)] & 0xFF) << 8 | (
				data[(
						offset - 2)] & 0xFF) << 16 | (
				data[(
						offset - 1)] & 0xFF) << 24;
	}

}
