import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Gfx extends Canvas
  implements Runnable
{
  public static int frameCounter;
  private static byte[] animSteps;
  private static int[] cursorTable;
  private static Sprite[] sprites2;
  public static int blinkTimer;
  private static short[] charWidths;
  private static long frameStart;
  static int screenHeight = 480;
  private long elapsedTime2;
  private static int angleScale;
  static final int angle90;
  static int activeMask;
  static int[][] demoInputs;
  static boolean hasLoaded;
  static int cellIndex;
  static int columnCount;
  static int destX;
  static int destY;
  static int destWidth;
  static int destHeight;
  private static int mode;
  private static int bufferOffset;
  private static int bufferIndex;
  private static boolean isHudVisible;
  private static boolean isMenuVisible;
  private static boolean draggedPending;

  /**
   * Pixels are drawn when rts is set, and then null is returned. Otherwise the prepared buffer
   * comes back. destX, destY, destWidth and destHeight report the area produced. Null also means
   * nothing was visible.
   */
  static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int rot, boolean isBlend, boolean dummy, boolean rts)
  {
    hasLoaded = isBlend;
    cellIndex = w;
    columnCount = h;
    destWidth = w;
    destHeight = h;
    destX = x;
    destY = y;

    if ((activeMask & 0x5600) != 0) {
      // Bit 4 swaps width and height, so cellIndex and columnCount keep the dimensions after the
      // transform.
      if ((rot & 4) != 0) {
        cellIndex = h;
        columnCount = w;
        w = cellIndex;
        h = columnCount;
      }
      pixels = TextFont.transform(pixels, w, h, rot, null);
    }
    int[] buffer = TextFont.toArgb(pixels);

    if ((activeMask & 0x2000) != 0) {
      // scale by a percentage, writing the result in strips that fit in the buffer
      int alphaMode = demoInputs[13][0];
      // Mode 1 forces the alpha off and mode 2 forces it on. Any other mode keeps the caller's
      // flag.
      boolean keepAlpha = alphaMode == 1 ? false : alphaMode == 2 ? true : dummy;
      int scaleX = getCurrentLevel();
      int scaleY = getLevelLimit();
      int alpha = demoInputs[13][2];
      int write = 0;
      // Bit 1 (mirror) is applied while sampling, and the other bits are applied by transform
      // first. When bit 4 is set, the whole of rot goes to transform and mirroring is not done
      // again.
      int extra = rot & ~1;
      if ((rot & 4) != 0) {
        extra = rot;
        rot = 0;
      }
      if (extra != 0) {
        if ((extra & 4) != 0) {
          cellIndex = h;
          columnCount = w;
          w = cellIndex;
          h = columnCount;
        }
        buffer = TextFont.toArgb(pixels = TextFont.transform(pixels, w, h, extra, null));
      }
      // This is the ceiling of w * scale / 100. Width 33 at 50 gives 16 remainder 50, so 17.
      int scaledW = w * scaleX / 100 + (w * scaleX % 100 != 0 ? 1 : 0);
      int scaledH = h * scaleY / 100 + (h * scaleY % 100 != 0 ? 1 : 0);
      destWidth = scaledW;
      destHeight = scaledH;
      if (scaledW > 0 && scaledH > 0) {
        // This is the source step per output pixel in 8.8 fixed point. Width 30 scaled to 45 gives
        // 7680 / 45 = 170, about 0.66 of a source pixel.
        int stepX = (w << 8) / scaledW;
        int stepY = (h << 8) / scaledH;
        int clipX = getClipSize(g, false);
        int clipY = getClipOffsetFlipped(g, false);
        int clipW = getClipSpan(g, false);
        int clipH = getClipExtent(g, false);
        int fullW = scaledW;
        int skipLeft = 0;
        int endCol = scaledW;
        int skipTop = 0;
        if (x < clipX) {
          // The clip trims the left and top edges, then the right and bottom. Nothing is left to
          // draw once a span drops to zero.
          if ((scaledW -= clipX - x) <= 0) {
            return null;
          }
          skipLeft = clipX - x;
          x = clipX;
        }
        if (y < clipY) {
          if ((scaledH -= clipY - y) <= 0) {
            return null;
          }
          skipTop = clipY - y;
          y = clipY;
        }
        if (x + scaledW > clipX + clipW) {
          if ((scaledW = clipX + clipW - x) <= 0) {
            return null;
          }
          endCol = skipLeft + scaledW;
        }
        if (y + scaledH > clipY + clipH && (scaledH = clipY + clipH - y) <= 0) {
          return null;
        }
        int rowsPerChunk;
        // The buffer is reused for strips of whole output rows. A 1000-entry buffer with scaledW
        // 45 gives 22 rows per strip. If one row does not fit, nothing is drawn.
        if ((rowsPerChunk = buffer.length / scaledW) <= 0) {
          return null;
        }
        int rowsLeft = rowsPerChunk;
        int drawY = y;
        if (alpha < 0) {
          // filled from the bottom up, the last strip first
          int chunkSize = rowsPerChunk * scaledW;
          int srcStart;
          int srcStep;
          // Columns are written right to left here, so an unmirrored read starts at the last
          // visible column and steps back.
          if ((rot & 1) != 0) {
            srcStart = (fullW - endCol) * stepX;
            srcStep = stepX;
          } else {
            srcStart = (endCol - 1) * stepX;
            srcStep = -stepX;
          }
          int chunkRows;
          // Rows are filled bottom-up, so the first strip drawn is the remainder and every later
          // strip is full. With scaledH 50 and 22 rows per strip, the strips are 6, then 22, then
          // 22 rows.
          if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
            chunkRows = rowsPerChunk;
          }
          int drawRows = chunkRows;
          int index = chunkRows * scaledW;
          int chunkY = y + scaledH - chunkRows;
          int row = scaledH;
          int srcY = (scaledH + skipTop) * stepY;
          while (--row >= 0) {
            // The row offset is shifted into the same 8.8 fixed point as srcStart, so src >> 8
            // gives the pixel index. srcY was started one step below the bottom and is decremented
            // before use.
            int src = (((srcY -= stepY) >> 8) * w << 8) + srcStart;
            int col = endCol;
            while (--col >= skipLeft) {
              index--;
              buffer[index] = pixels[src >> 8];
              src += srcStep;
            }
            if (--chunkRows == 0) {
              if (rts) {
                drawRgb(g, buffer, scaledW, x, chunkY, scaledW, drawRows, isBlend);
              }
              drawRows = rowsPerChunk;
              chunkY -= rowsPerChunk;
              chunkRows = rowsPerChunk;
              index = chunkSize;
            }
          }
        } else {
          int srcStart;
          int srcStep;
          if ((rot & 1) != 0) {
            // When mirrored, reading starts at the column skipLeft in from the right edge and
            // walks left.
            srcStart = (fullW - skipLeft - 1) * stepX;
            srcStep = -stepX;
          } else {
            srcStart = skipLeft * stepX;
            srcStep = stepX;
          }
          if (!keepAlpha && !isBlend) {
            // Every pixel gets this constant alpha in place of its own.
            int alphaBits = (alpha & 0xff) << 24;
            int row = 0;
            int srcY = skipTop * stepY;
            while (row < scaledH) {
              int rowStart = (srcY >> 8) * w;
              int col = 0;
              int srcX = srcStart;
              while (col < scaledW) {
                buffer[write++] = alphaBits | pixels[rowStart + (srcX >> 8)] & 0xffffff;
                col++;
                srcX += srcStep;
              }
              if (--rowsLeft == 0) {
                if (rts) {
                  drawRgb(g, buffer, scaledW, x, drawY, scaledW, rowsPerChunk, true);
                }
                drawY += rowsPerChunk;
                rowsLeft = rowsPerChunk;
                write = 0;
              }
              row++;
              srcY += stepY;
            }
          } else if (!keepAlpha && isBlend) {
            // magenta and black are left transparent
            int alphaBits = (alpha & 0xff) << 24;
            int row = 0;
            int srcY = skipTop * stepY;
            while (row < scaledH) {
              int rowStart = (srcY >> 8) * w;
              int col = 0;
              int srcX = srcStart;
              while (col < scaledW) {
                int color;
                if ((color = pixels[rowStart + (srcX >> 8)] & 0xffffff) != 16711935 && color != 0) {
                  buffer[write++] = alphaBits | color;
                } else {
                  buffer[write++] = 0;
                }
                col++;
                srcX += srcStep;
              }
              if (--rowsLeft == 0) {
                if (rts) {
                  drawRgb(g, buffer, scaledW, x, drawY, scaledW, rowsPerChunk, true);
                }
                drawY += rowsPerChunk;
                rowsLeft = rowsPerChunk;
                write = 0;
              }
              row++;
              srcY += stepY;
            }
          } else {
            // scale the source alpha by the given alpha
            int row = 0;
            int srcY = skipTop * stepY;
            while (row < scaledH) {
              int rowStart = (srcY >> 8) * w;
              int col = 0;
              int srcX = srcStart;
              while (col < scaledW) {
                int src = rowStart + (srcX >> 8);
                // The source alpha is scaled by alpha/256. Source 255 at alpha 128 gives 127.
                int alphaBits = ((pixels[src] >>> 24) * alpha >> 8 & 0xff & 0xff) << 24;
                buffer[write++] = alphaBits | pixels[src] & 0xffffff;
                col++;
                srcX += srcStep;
              }
              if (--rowsLeft == 0) {
                if (rts) {
                  drawRgb(g, buffer, scaledW, x, drawY, scaledW, rowsPerChunk, true);
                }
                drawY += rowsPerChunk;
                rowsLeft = rowsPerChunk;
                write = 0;
              }
              row++;
              srcY += stepY;
            }
          }
          // This flushes the last partial strip left over after the loop.
          if (rts && rowsLeft != rowsPerChunk) {
            drawRgb(g, buffer, scaledW, x, drawY, scaledW, rowsPerChunk - rowsLeft, true);
          }
        }
        if (rts) {
          return null;
        }
        return buffer;
      }
      return null;
    }
    if ((activeMask & 0x20000) == 0) {
      if ((activeMask & 0x10000) != 0) {
        // rotate around the pivot point
        int angle = getCursorIndex();
        if ((rot & 4) != 0) {
          rot &= ~4;
          // This adds a quarter turn in units where angleScale is a full circle. With an
          // angleScale of 1024, that is 256.
          angle += 90 * angleScale / 360;
        }
        if (rot != 0) {
          buffer = TextFont.toArgb(pixels = TextFont.transform(pixels, w, h, rot, null));
        }
        // The cosine is taken as the sine of the complement.
        int cosA = sin(angle90 - angle);
        int sinA = sin(angle);
        rotatedBounds(cosA, sinA, w, h, TextFont.rotateResult);
        int outW = TextFont.rotateResult[0];
        int outH = TextFont.rotateResult[1];
        // The pivot x is measured from the right edge.
        int pivotX = w - demoInputs[16][2];
        int pivotY = demoInputs[16][1];
        rotatePoint(angle, (w >> 1) - pivotX, (h >> 1) - pivotY, TextFont.rotateResult);
        int drawX = x + (TextFont.rotateResult[0] - outW / 2 + pivotX);
        int drawY = y + (TextFont.rotateResult[1] - outH / 2 + pivotY);
        int halfW = outW >> 1;
        int halfH = outH >> 1;
        int padX = outW - w >> 1;
        int padY = outH - h >> 1;
        int rowCos = halfH * cosA;
        int rowSin = -halfH * sinA;
        int colCos = halfW * cosA;
        int colSin = halfW * sinA;
        int centerX = halfW - padX;
        int centerY = halfH - padY;
        int startU = -colSin;
        int startV = -colCos;
        // Each output pixel is mapped back into the source, column by column. index steps by outW
        // per row. Points that fall outside the source stay 0.
        for (int col = 0; col < outW; col++) {
          int u = startU - rowCos;
          int v = rowSin - startV;
          int index = col;
          for (int row = 0; row < outH; row++) {
            int srcX = centerX + fromFixed(u);
            int srcY = centerY + fromFixed(v);
            u += cosA;
            v += sinA;
            if (srcX >= 0 && srcY >= 0 && srcX < w && srcY < h) {
              buffer[index] = pixels[srcY * w + srcX];
            } else {
              buffer[index] = 0;
            }
            index += outW;
          }
          startU += sinA;
          startV += cosA;
        }
        destX = drawX;
        destY = drawY;
        destWidth = outW;
        destHeight = outH;
        if (rts) {
          drawRgb(g, buffer, outW, drawX, drawY, outW, outH, true);
        }
        if (rts) {
          return null;
        }
        return buffer;
      }
      if ((activeMask & 0x1000) == 0 && (activeMask & 0x200) == 0 && (activeMask & 0x400) == 0 && (activeMask & 0x20) == 0 && (activeMask & 0x40) != 0) {
        // blend with the pixels already on screen
        int blendMask = activeMask & 0x1e0;
        int alpha = demoInputs[6][0];
        int skipX = 0;
        int skipY = 0;
        int fullW = w;
        int fullH = h;
        int clipX = getClipSize(g, true);
        int clipY = getClipOffsetFlipped(g, true);
        int clipW = getClipSpan(g, true);
        int clipH = getClipExtent(g, true);
        int top = TextFont.displayHeight - clipY - clipH;
        if ((rot & 4) != 0) {
          fullW = h;
          fullH = w;
        }
        int copyW = fullW;
        int copyH = fullH;
        if (y + copyH > clipW + clipX) {
          copyH = clipW + clipX - y;
        }
        if (x + copyW > clipH + top) {
          copyW = clipH + top - x;
        }
        if (x < top) {
          skipX = top - x;
          copyW -= skipX;
          x += skipX;
        }
        if (y < clipX) {
          skipY = clipX - y;
          copyH -= skipY;
          y += skipY;
        }
        if (fullW > 0 && copyW > 0) {
          if (fullH > 0 && copyH > 0) {
            // The screen area is read into buffer packed at stride copyW.
            grabPixels(buffer, copyW, x, y, copyW, copyH);
            // Rows copied in packed at stride copyW are spread out to stride fullW. The bottom row
            // goes first because each destination lies at or after its source, so earlier rows are
            // not yet overwritten.
            if (copyW != fullW || copyH != fullH) {
              for (int row = copyH - 1; row >= 0; row--) {
                System.arraycopy(buffer, row * copyW, buffer, skipX + (row + skipY) * fullW, copyW);
              }
            }
            // In the transposed case the source is walked by columns. Each output row moves one
            // source column and each pixel moves fullH entries.
            if ((rot & 4) != 0) {
              int startRow = 0;
              int endRow = fullH;
              int rowDir = 1;
              if ((rot & 1) != 0) {
                startRow = fullH - 1;
                endRow = -1;
                rowDir = -1;
              }
              int lastCol = fullW - 1;
              int colStep = -fullH;
              int colStart = (fullW - 1) * fullH;
              if ((rot & 2) != 0) {
                colStep = fullH;
                colStart = 0;
              }
              int rowStep = rowDir;
              int rowStart = startRow;
              if ((blendMask & 0x20) != 0) blendAdditive(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x40) != 0) blendMultiply(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x80) != 0) blendScreen(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha, 0);
              if ((blendMask & 0x100) != 0) blendColorDodge(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
            } else {
              int startRow = 0;
              int endRow = fullH;
              int rowDir = 1;
              if ((rot & 2) != 0) {
                startRow = fullH - 1;
                endRow = -1;
                rowDir = -1;
              }
              int lastCol = fullW - 1;
              int colStep = 1;
              int colStart = 0;
              if ((rot & 1) != 0) {
                colStep = -1;
                colStart = fullW - 1;
              }
              int rowStep = rowDir * w;
              int rowStart = startRow * w;
              if ((blendMask & 0x20) != 0) blendAdditive(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x40) != 0) blendMultiply(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
              if ((blendMask & 0x80) != 0) blendScreen(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha, 0);
              if ((blendMask & 0x100) != 0) blendColorDodge(pixels, rowStart, colStart, rowStep, buffer, startRow, rowDir, endRow, lastCol, colStep, alpha);
            }
            cellIndex = fullW;
            columnCount = fullH;
            // This reports whether the result still needs alpha blending.
            hasLoaded = alpha < 255;
            return buffer;
          }
          return pixels;
        }
        return pixels;
      }
    }
    return null;
  }

  // overlay: mode 0 decides on the source channel, any other mode on the destination channel
  private static final void blendScreen(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int from, int dir, int to, int last, int srcColStep, int alpha, int mode)
  {
    int di = 0;
    if (mode == 0)
    {
      for (int r = from; r != to; r += dir)
      {
        int si = srcRow + srcCol;
        for (int j = last; j >= 0; j--)
        {
          int dc = dst[di];
          int sc = src[si];

          int dr = dc >> 16 & 0xFF; int sr = sc >> 16 & 0xFF;
          int dg = dc >> 8 & 0xFF; int sg = sc >> 8 & 0xFF;
          int db = dc & 0xFF; int sb = sc & 0xFF;

          int er; if (sr < 128) er = sr * dr >> 7; else er = 255 - ((255 - sr) * (255 - dr) >> 7);
          int eg; if (sg < 128) eg = sg * dg >> 7; else eg = 255 - ((255 - sg) * (255 - dg) >> 7);
          int eb; if (sb < 128) eb = sb * db >> 7; else eb = 255 - ((255 - sb) * (255 - db) >> 7);

          dst[di] = (alpha << 24 | er << 16 | eg << 8 | eb);
          si += srcColStep;
          di++;
        }
        srcRow += srcRowStep;
      }
      return;
    }

    for (int r = from; r != to; r += dir)
    {
      int si = srcRow + srcCol;
      for (int j = last; j >= 0; j--)
      {
        int sc = src[si];
        int dc = dst[di];

        int sr = sc >> 16 & 0xFF; int dr = dc >> 16 & 0xFF;
        int sg = sc >> 8 & 0xFF; int dg = dc >> 8 & 0xFF;
        int sb = sc & 0xFF; int db = dc & 0xFF;

        int er; if (dr < 128) er = dr * sr >> 7; else er = 255 - ((255 - dr) * (255 - sr) >> 7);
        int eg; if (dg < 128) eg = dg * sg >> 7; else eg = 255 - ((255 - dg) * (255 - sg) >> 7);
        int eb; if (db < 128) eb = db * sb >> 7; else eb = 255 - ((255 - db) * (255 - sb) >> 7);

        dst[di] = (alpha << 24 | er << 16 | eg << 8 | eb);
        si += srcColStep;
        di++;
      }
      srcRow += srcRowStep;
    }
  }

  private static final void blendColorDodge(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int from, int dir, int to, int last, int srcColStep, int alpha)
  {
    int di = 0;
    for (int r = from; r != to; r += dir)
    {
      int si = srcRow + srcCol;

      for (int j = last; j >= 0; j--)
      {
        int dc = dst[di];
        int sc = src[si];

        int dr = dc >> 16 & 0xFF; int sr = sc >> 16 & 0xFF;
        int dg = dc >> 8 & 0xFF; int sg = sc >> 8 & 0xFF;
        int db = dc & 0xFF; int sb = sc & 0xFF;

        // A source of 255 is handled first, since it would divide by zero. Dest 100 over source
        // 155 gives 25600 / 100 = 256, which is clamped to 255.
        int er; if (sr == 255) er = 255; else if ((er = (dr << 8) / (255 - sr)) > 255) er = 255;
        int eg; if (sg == 255) eg = 255; else if ((eg = (dg << 8) / (255 - sg)) > 255) eg = 255;
        int eb; if (sb == 255) eb = 255; else if ((eb = (db << 8) / (255 - sb)) > 255) eb = 255;

        dst[di] = (alpha << 24 | er << 16 | eg << 8 | eb);
        si += srcColStep;
        di++;
      }
      srcRow += srcRowStep;
    }
  }

  /**
   * Channels step in 16.16 fixed point from col1 toward col2 over span steps, drawing span + 1
   * lines. Direction 4 starts col1 at the right edge, 8 at the left, 16 at the bottom and 32 at
   * the top. Other values draw nothing.
   */
  static void drawGradientBox(Graphics g, int x, int y, int w, int h, int col1, int col2, int dir)
  {
    int r1 = col1 >> 16 & 0xFF;
    int g1 = col1 >> 8 & 0xFF;
    int b1 = col1 & 0xFF;
    int r2 = col2 >> 16 & 0xFF;
    int g2 = col2 >> 8 & 0xFF;
    int b2 = col2 & 0xFF;

    // Red 0 to 255 across a 256-wide box gives a span of 255 and a step of 65536, which is one
    // level per column. The span must not be zero.
    int rd = (r2 - r1) * 65536;
    int gd = (g2 - g1) * 65536;
    int bd = (b2 - b1) * 65536;

    int right = x + w - 1;
    int bottom = y + h - 1;

    r1 <<= 16;
    g1 <<= 16;
    b1 <<= 16;

    if (dir == 4)
    {
      int span = right - x;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = right; i >= x; i--)
      {
        setColor2(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, i, y, i, bottom, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
      return;
    }
    if (dir == 8)
    {
      int span = right - x;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = x; i <= right; i++)
      {
        setColor2(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, i, y, i, bottom, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
      return;
    }

    if (dir == 16)
    {
      int span = bottom - y;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = bottom; i >= y; i--)
      {
        setColor2(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, x, i, right, i, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
      return;
    }
    if (dir == 32)
    {
      int span = bottom - y;
      rd /= span;
      gd /= span;
      bd /= span;
      for (int i = y; i <= bottom; i++)
      {
        setColor2(g, r1 >> 16, g1 >> 16, b1 >> 16);
        drawLineMirrored(g, x, i, right, i, true);
        r1 += rd;
        g1 += gd;
        b1 += bd;
      }
    }
  }

  public final void addCommand(Command cmd)
  {
    super.addCommand(cmd);
  }

  private static final void swapBuffers() {
    // bufferIndex becomes screenHeight minus the old offset, and the offset takes the old index.
    int previous = bufferIndex;
    bufferIndex = screenHeight - bufferOffset;
    bufferOffset = previous;
  }

  /**
   * Each flag is used only once. The HUD comes before the menu and the menu before a drag. Showing
   * the menu also drops a pending drag. With no flag set, mode stays unchanged.
   */
  private static void updateMode() {
    if (isHudVisible) { mode = 1; isHudVisible = false; return; }
    if (isMenuVisible) { mode = 2; isMenuVisible = false; draggedPending = false; return; }
    if (draggedPending) { mode = 3; draggedPending = false; }
  }
}
