/*
 * Supplies static helpers for a MIDP canvas: decoding tagged arrays and string tables from a
 * resource stream, keeping one byte record per RMS store, drawing scaled and clipped pixel images
 * and colour gradients, and stepping a small animation state machine. String tables flow from
 * readBlock through loadStringBlock into getString: a block's raw bytes and end offsets are read,
 * each entry is decoded once into dialogLines, and the raw tables are then dropped. Persistence
 * opens the named store for each read or write and closes it straight after. Image drawing stores
 * its geometry in static fields and needs flag bit 13, set by enableTransform, to scale pixels and
 * emit them in row chunks sized to the work buffer. The shown state is static and shared by every
 * caller.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {

   public static int counter;
   static final int angleStart;
   static final int angleMid;
   private static boolean active;
   private static boolean initialized;
   private static boolean loaded;
   /**
    * Bit set tested by isFlagSet and cleared by clearFlag; bit 13 (8192) gates the scaling path of
    * transformPixels, and any of bits 9, 10, 12 or 14 (mask 0x5600) makes it rotate first.
    */
   static int flags;
   private static short[][] levelCodes;
   public static boolean bossDefeated;
   private static boolean interrupted;
   public static boolean flashDone;

   private static short[] blockHeights;
   private static Image cachedImage;
   public static int anchorY;
   static boolean fireHeld;
   private static Sprite hudSprite;

   static Display display;
   private static MIDlet midlet;
   private long frameStart;
   static MainCanvas instance;
   private static InputStream dataStream;
   /**
    * drawWidth to scaledHeight are written by transformPixels on each call: the first four hold
    * the possibly swapped source size and the position, and the scaled pair holds the output size
    * before clipping.
    */
   static int drawWidth;
   static int drawHeight;
   static int drawX;
   static int drawY;
   static int scaledWidth;
   static int scaledHeight;

   static boolean drawProcessAlpha;
   private static long timestamp;
   /**
    * Running total incremented by readUnsignedByte for each byte actually read and by readFully
    * for each requested length.
    */
   private static int bytesRead;
   /**
    * Charset name passed to the String constructor in getString; an unsupported name makes that
    * decode fail and return null.
    */
   private static String encoding;
   /**
    * Maps a slot to the block number read for it, with -1 marking an empty slot; the four tables
    * below are indexed by block number, not slot, and all are allocated together with 32 entries.
    */
   private static int[] blockIds;
   private static byte[][] blockData;
   private static int[] blockCounts;
   private static int[][] blockOffsets;
   private static String[][] dialogLines;

   private static RecordStore recordStore;
   /**
    * Only bits 0 to 4 are touched here, through clearFlag.
    */
   private static int dirtyBits;

   /**
    * Values used here are 0 to 4; applyPendingState moves pending requests into it and
    * advanceState steps it.
    */
   private static int animState;
   private static boolean pendingState1;
   private static boolean pendingState2;
   private static boolean pendingState3;

   // Header byte: bits 0-2 kind (0 bytes, 1 shorts, 2 ints, else nested arrays),
   // bit 3 selects a 16-bit length, bits 4+ give the stored element size.
   private static Object readObject(InputStream in) {
      Object result = null;

      try {
         int header;
         // The high nibble is the element size code and the low three bits the kind; for header
         // 0x19 the size code is 1, the kind is 1 (shorts) and bit 3 asks for a two-byte length.
         int elementSize = (header = readUnsignedByte(in)) >> 4;
         int kind = header & 7;
         int length;
         if ((header & 8) != 0) {
            length = readUnsignedShort(in);
         } else {
            length = readUnsignedByte(in);
         }

         switch(kind) {
         case 0:
            byte[] bytes = new byte[length];

            for(int i = 0; i < bytes.length; ++i) {
               bytes[i] = (byte)readUnsignedByte(in);
            }

            return bytes;
         case 1:
            short[] shorts = new short[length];
            // Size code 0 stores one byte per element and the cast to byte sign-extends it, so
            // 0xFF becomes -1.
            if (elementSize == 0) {
               for(int i = 0; i < shorts.length; ++i) {
                  shorts[i] = (byte)readUnsignedByte(in);
               }
            } else {
               for(int i = 0; i < shorts.length; ++i) {
                  shorts[i] = (short)readUnsignedShort(in);
               }
            }

            return shorts;
         case 2:
            int[] ints = new int[length];
            // Size code 0 reads signed bytes, 1 reads signed little-endian 16-bit values, and any
            // other code reads full 32-bit values.
            if (elementSize == 0) {
               for(int i = 0; i < ints.length; ++i) {
                  ints[i] = (byte)readUnsignedByte(in);
               }
            } else if (elementSize == 1) {
               for(int i = 0; i < ints.length; ++i) {
                  ints[i] = (short)readUnsignedShort(in);
               }
            } else {
               for(int i = 0; i < ints.length; ++i) {
                  ints[i] = readInt(in);
               }
            }

            return ints;
         default:
            Object[] array;
            // Kinds 3 to 7 land here and kind & 3 picks the element type: 4 gives byte arrays, 5
            // short arrays, and 3, 6 or 7 int arrays; size code 2 makes a two-level array, any
            // other a three-level one.
            switch(kind & 3) {
            case 0:
               if (elementSize == 2) {
                  array = new byte[length][];
               } else {
                  array = new byte[length][][];
               }
               break;
            case 1:
               if (elementSize == 2) {
                  array = new short[length][];
               } else {
                  array = new short[length][][];
               }
               break;
            default:
               if (elementSize == 2) {
                  array = new int[length][];
               } else {
                  array = new int[length][][];
               }
            }

            for(int i = 0; i < array.length; ++i) {
               // Each element is another tagged object read recursively, so nesting depth follows
               // the stream; a child of the wrong array type throws ArrayStoreException, which is
               // caught below.
               array[i] = readObject(in);
            }

            return array;
         }
      } catch (Exception e) {
         // Any failure while reading, including end of data inside a nested array, discards the
         // whole result and returns null.
         return result;
      }
   }

   private static int readUnsignedByte(InputStream in) throws IOException {
      int value;
      // At end of stream read returns -1, which is passed back to the caller without being
      // counted.
      if ((value = in.read()) >= 0) {
         ++bytesRead;
      }

      return value;
   }

   private static int readUnsignedShort(InputStream in) throws IOException {
      // Little-endian: the first byte is the low byte, so bytes 0x34 0x12 give 0x1234.
      return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8;
   }

   private static int readInt(InputStream in) throws IOException {
      // Little-endian over four bytes, so 01 02 00 00 gives 0x0201, which is 513.
      return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8 | ((readUnsignedByte(in) & 255) << 16 | (readUnsignedByte(in) & 255) << 24);
   }

   private static int readFully(InputStream in, byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         // InputStream.read may return fewer bytes than asked, so the loop keeps reading at the
         // advanced position until the requested count has been delivered.
         for(int count; remaining > 0; remaining -= count) {
            count = in.read(buffer, position, remaining);
            position += count;
         }
      } catch (Exception e) {
      }

      // The requested length is counted and returned whether or not the reads completed, since
      // exceptions end the loop silently.
      bytesRead += length;
      return length;
   }

   /**
    * Reads a block number byte, an entry count, count end offsets and then the string bytes; the
    * four tables must already be allocated, which loadStringBlock does first.
    */
   private static int readBlock(InputStream in) {
      int block = 0;

      try {
         block = readUnsignedByte(in);
         blockCounts[block] = readInt(in);
         // The cap of 1024 matches the 10-bit string index that getString takes from an id.
         if (blockCounts[block] > 1024) {
            blockCounts[block] = 1024;
         }

         // Element 0 stays 0, so entry i spans offsets[i] to offsets[i + 1]; with offsets 0, 5, 9
         // entry 1 covers bytes 5 to 8.
         blockOffsets[block] = new int[blockCounts[block] + 1];

         for(int i = 1; i < blockCounts[block] + 1; ++i) {
            blockOffsets[block][i] = readInt(in);
         }

         // The last end offset is the total byte size of the block's string data.
         blockData[block] = new byte[blockOffsets[block][blockCounts[block]]];
         readFully(in, blockData[block], 0, blockData[block].length);
      } catch (Exception e) {
      }

      // On an exception the block number read so far is still returned, leaving that block's
      // tables partly filled.
      return block;
   }

   private static void loadStringBlock(String resource, int slot) {
      // The slot's previous block is freed before reading; releaseBlock does nothing while the
      // tables are unallocated.
      releaseBlock(slot);
      loadResource(resource);
      seekTo(slot);
      // The tables are created lazily on the first load and kept for later loads.
      if (blockIds == null) {
         blockIds = new int[32];

         for(int i = 0; i < 32; ++i) {
            blockIds[i] = -1;
         }

         blockData = new byte[32][];
         blockOffsets = new int[32][];
         blockCounts = new int[32];
         dialogLines = new String[32][];
      }

      blockIds[slot] = readBlock(dataStream);
      closeStream();
      int block = blockIds[slot];
      // A block with no entries keeps its raw tables and gets no decoded array.
      if (blockCounts[block] != 0) {
         String[] lines = new String[blockCounts[block]];

         for(int i = 0; i < blockCounts[block]; ++i) {
            // dialogLines[block] is still null here, since releaseBlock cleared it and it is set
            // only after the loop, so getString decodes from the raw bytes; the id packs the block
            // above the 10-bit index.
            lines[i] = getString(i + (block << 10));
         }

         dialogLines[block] = lines;
         // Once every entry is decoded the raw bytes and offsets are dropped, and getString serves
         // this block from dialogLines alone.
         blockOffsets[block] = null;
         blockData[block] = null;
         System.gc();
      }
   }

   // The id holds the block in its upper bits and the string index in its lower 10 bits.
   static String getString(int id) {
      // For id 2053 the block is 2 and the index is 5.
      int block = id >> 10;
      int index = id & 1023;
      if (dialogLines != null && dialogLines[block] != null) {
         // This lookup sits outside the try, so the index must be below the block's entry count.
         return dialogLines[block][index];
      } else {
         try {
            int length;
            // A zero-length span yields null rather than an empty string; null tables, an index
            // out of range or a bad charset also end in null through the catch.
            if ((length = blockOffsets[block][index + 1] - blockOffsets[block][index]) == 0) {
               return null;
            } else {
               return new String(blockData[block], blockOffsets[block][index], length, encoding);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   private static void releaseBlock(int slot) {
      if (blockIds != null) {
         int block;
         if ((block = blockIds[slot]) == -1) {
            return;
         }

         // dialogLines exists whenever blockIds does, since both are allocated together in
         // loadStringBlock.
         if (dialogLines[block] != null) {
            for(int i = 0; i < blockCounts[block]; ++i) {
               dialogLines[block][i] = null;
            }

            dialogLines[block] = null;
         }

         blockOffsets[block] = null;
         blockData[block] = null;
         blockCounts[block] = 0;
         // Marking the slot empty makes a second release of the same slot return at once.
         blockIds[slot] = -1;
      }

   }

   private static void closeStore() {
      if (recordStore == null) {
         return;
      } else {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         // Cleared even if closing failed, so the next openStore starts from a fresh handle.
         recordStore = null;
      }
   }

   private static void openStore(String name) throws RecordStoreException {
      // The true argument creates the store when it does not exist yet.
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Returns record 1 of the named store, or null when the store is empty or cannot be opened or
    * read.
    */
   static byte[] loadData(String name) {
      String key = "";
      byte[] keyBytes = null;
      if (!"".equals(key)) {
         keyBytes = key.getBytes();
      }

      return readRecord(name, keyBytes);
   }

   private static byte[] readRecord(String name, byte[] key) {
      byte[] data = null;

      try {
         openStore(name);
         // Only record id 1 is used; a store with no records yields null.
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      // Runs after the try, so the store is closed after a failed read as well as a successful
      // one.
      closeStore();
      return data;
   }

   /**
    * data must not be null because its length is read before the try; store errors are ignored and
    * the store is closed afterwards.
    */
   static void saveData(String name, byte[] data) {
      int length = data.length;

      try {
         openStore(name);
         // An existing record 1 is overwritten; in a newly created store the first added record
         // receives id 1, which readRecord and later saves then address.
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, length);
         } else {
            recordStore.addRecord(data, 0, length);
         }
      } catch (RecordStoreException e) {
      }

      closeStore();
   }

   private static void clearDirtyBit(int bit) {
      dirtyBits &= ~(1 << bit);
   }

   static final void enableTransform() {
      flags |= 8192;
   }

   /**
    * Clears the bit in flags and, for bits 0 to 4 only, the same bit in dirtyBits: bit 3 gives 8 &
    * 31 = 8 and is cleared in both, while bit 6 gives 64 & 31 = 0 and touches flags alone.
    */
   static final void clearFlag(int bit) {
      flags &= ~(1 << bit);
      if ((1 << bit & 31) != 0) {
         clearDirtyBit(bit);
      }

   }

   static final boolean isFlagSet(int bit) {
      if ((flags & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static final int getScaleX() {
      int scale;
      return (scale = ((int[])null)[1]) != 100 ? scale : ((int[])null)[3];
   }

   static final int getScaleY() {
      int scale;
      return (scale = ((int[])null)[1]) != 100 ? scale : ((int[])null)[4];
   }

   static final void setScale(int scale) {
      ((int[])null)[1] = scale;
      ((int[])null)[3] = scale;
      ((int[])null)[4] = scale;
   }

   /**
    * Fills the buffer from TextRenderer.allocPixels via readPixels with a width by height region,
    * then draws it, so transformPixels returns null here.
    */
   static final int[] transformImage(Graphics g, Image image, int x, int y, int width, int height, int transform, boolean processAlpha, boolean blendAlpha) {
      int[] pixels = TextRenderer.allocPixels((int[])null);
      readPixels(image, pixels, width, 0, 0, width, height);
      return transformPixels(g, pixels, x, y, width, height, transform, processAlpha, blendAlpha, true);
   }

   // Scales, clips and draws the pixels in chunks of rows that fit in the work buffer.
   // Returns the buffer only when nothing is drawn.
   static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean processAlpha, boolean blendAlpha, boolean draw) {
      // These statics record the request for other code even when nothing ends up drawn.
      drawProcessAlpha = processAlpha;
      drawWidth = width;
      drawHeight = height;
      scaledWidth = width;
      scaledHeight = height;
      drawX = x;
      drawY = y;
      if ((flags & 0x5600) != 0) {
         // Transform bit 2 swaps the axes, so width and height are exchanged before rotating.
         if ((transform & 4) != 0) {
            drawWidth = height;
            drawHeight = width;
            width = drawWidth;
            height = drawHeight;
         }

         pixels = TextRenderer.rotatePixels(pixels, width, height, transform, null);
      }

      int[] buffer = TextRenderer.resizePixels(pixels, width, height);
      // Without bit 13 no pixels are drawn and null is returned once the statics above are set.
      if ((flags & 0x2000) != 0) {
         int alphaMode = ((int[])null)[0];
         boolean blend = alphaMode == 1 ? false : alphaMode == 2 ? true : blendAlpha;
         int scaleX = getScaleX();
         int scaleY = getScaleY();
         int opacity = ((int[])null)[2];
         int outIndex = 0;
         // Bit 0 is handled below as a horizontal mirror; when bit 2 is set the whole transform
         // goes to the rotation and the mirror is cleared so it is not applied twice.
         int rotation = transform & ~1;
         if ((transform & 4) != 0) {
            rotation = transform;
            transform = 0;
         }

         if (rotation != 0) {
            if ((rotation & 4) != 0) {
               drawWidth = height;
               drawHeight = width;
               width = drawWidth;
               height = drawHeight;
            }

            pixels = TextRenderer.rotatePixels(pixels, width, height, rotation, null);
            buffer = TextRenderer.resizePixels(pixels, width, height);
         }

         // Rounds the scaled size up: width 7 at scale 150 gives 1050 / 100 = 10 with remainder
         // 50, so 11 columns, while width 10 gives exactly 15.
         int dstWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
         int dstHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
         scaledWidth = dstWidth;
         scaledHeight = dstHeight;
         if (dstWidth > 0 && dstHeight > 0) {
            // 8.8 fixed-point source steps
            int stepX = (width << 8) / dstWidth;
            int stepY = (height << 8) / dstHeight;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int fullWidth = dstWidth;
            int startCol = 0;
            int endCol = dstWidth;
            int startRow = 0;
            // Left clipping narrows the output and skips columns: x = -5 with clipX 0 and 15
            // columns leaves 10 columns starting at column 5.
            if (x < clipX) {
               if ((dstWidth -= clipX - x) <= 0) {
                  return null;
               }

               startCol = clipX - x;
               x = clipX;
            }

            if (y < clipY) {
               if ((dstHeight -= clipY - y) <= 0) {
                  return null;
               }

               startRow = clipY - y;
               y = clipY;
            }

            // Right clipping moves endCol in; bottom clipping below only cuts rows, while top
            // clipping sets startRow so source rows stay aligned.
            if (x + dstWidth > clipX + clipWidth) {
               if ((dstWidth = clipX + clipWidth - x) <= 0) {
                  return null;
               }

               endCol = startCol + dstWidth;
            }

            if (y + dstHeight > clipY + clipHeight && (dstHeight = clipY + clipHeight - y) <= 0) {
               return null;
            }

            int rowsPerChunk;
            // Each drawPixels call takes as many whole rows as fit in the buffer; a 4096-entry
            // buffer and 100 columns give 40 rows, and a buffer narrower than one row draws
            // nothing.
            if ((rowsPerChunk = buffer.length / dstWidth) <= 0) {
               return null;
            }

            int rowsLeft = rowsPerChunk;
            int chunkTop = y;
            if (opacity < 0) {
               // Filled from the bottom up, copying pixels unchanged.
               int chunkSize = rowsPerChunk * dstWidth;
               int srcStart;
               int srcStep;
               // Source positions carry 8 fraction bits, and the row start is shifted left 8 as
               // well, so src >> 8 indexes pixels directly.
               if ((transform & 1) != 0) {
                  srcStart = (fullWidth - endCol) * stepX;
                  srcStep = stepX;
               } else {
                  srcStart = (endCol - 1) * stepX;
                  srcStep = -stepX;
               }

               int chunkRows;
               // The bottom chunk takes the leftover rows so every later chunk is full: 100 rows
               // at 40 per chunk draw 20 rows first, then 40 and 40, ending exactly at row 0 with
               // nothing left to flush.
               if ((chunkRows = dstHeight - dstHeight / rowsPerChunk * rowsPerChunk) == 0) {
                  chunkRows = rowsPerChunk;
               }

               int drawRows = chunkRows;
               int bufferPos = chunkRows * dstWidth;
               int chunkY = y + dstHeight - chunkRows;
               int row = dstHeight;
               // Starts one step past the last visible row because the loop decrements before each
               // use.
               int srcY = (dstHeight + startRow) * stepY;

               while(--row >= 0) {
                  int src = (((srcY -= stepY) >> 8) * width << 8) + srcStart;
                  int col = endCol;

                  while(--col >= startCol) {
                     bufferPos--;
                     buffer[bufferPos] = pixels[src >> 8];
                     src += srcStep;
                  }

                  if (--chunkRows == 0) {
                     if (draw) {
                        // This path passes the caller's processAlpha through, whereas the opacity
                        // paths below always draw with alpha processing.
                        drawPixels(g, buffer, 0, dstWidth, x, chunkY, dstWidth, drawRows, processAlpha);
                     }

                     drawRows = rowsPerChunk;
                     chunkY -= rowsPerChunk;
                     chunkRows = rowsPerChunk;
                     bufferPos = chunkSize;
                  }
               }
            } else {
               int srcStart;
               int srcStep;
               if ((transform & 1) != 0) {
                  // When mirrored the walk starts at the mirrored edge of the visible columns and
                  // steps left through the source.
                  srcStart = (fullWidth - startCol - 1) * stepX;
                  srcStep = -stepX;
               } else {
                  srcStart = startCol * stepX;
                  srcStep = stepX;
               }

               if (!blend && !processAlpha) {
                  // The low byte of opacity replaces each pixel's own alpha.
                  int alpha = (opacity & 255) << 24;
                  int row = 0;

                  for(int srcY = startRow * stepY; row < dstHeight; srcY += stepY) {
                     int srcRow = (srcY >> 8) * width;
                     int col = 0;

                     for(int srcX = srcStart; col < dstWidth; srcX += srcStep) {
                        buffer[outIndex++] = alpha | pixels[srcRow + (srcX >> 8)] & 16777215;
                        ++col;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawPixels(g, buffer, 0, dstWidth, x, chunkTop, dstWidth, rowsPerChunk, true);
                        }

                        chunkTop += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        outIndex = 0;
                     }

                     ++row;
                  }
               } else if (!blend && processAlpha) {
                  // Magenta and black become transparent.
                  int alpha = (opacity & 255) << 24;
                  int row = 0;

                  for(int srcY = startRow * stepY; row < dstHeight; srcY += stepY) {
                     int srcRow = (srcY >> 8) * width;
                     int col = 0;

                     for(int srcX = srcStart; col < dstWidth; srcX += srcStep) {
                        int color;
                        if ((color = pixels[srcRow + (srcX >> 8)] & 16777215) != 16711935 && color != 0) {
                           buffer[outIndex++] = alpha | color;
                        } else {
                           buffer[outIndex++] = 0;
                        }

                        ++col;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawPixels(g, buffer, 0, dstWidth, x, chunkTop, dstWidth, rowsPerChunk, true);
                        }

                        chunkTop += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        outIndex = 0;
                     }

                     ++row;
                  }
               } else {
                  // Source alpha is scaled by the opacity.
                  int row = 0;

                  for(int srcY = startRow * stepY; row < dstHeight; srcY += stepY) {
                     int srcRow = (srcY >> 8) * width;
                     int col = 0;

                     for(int srcX = srcStart; col < dstWidth; srcX += srcStep) {
                        int src = srcRow + (srcX >> 8);
                        // Source alpha 255 at opacity 128 gives 255 * 128 >> 8 = 127.
                        int alpha = ((pixels[src] >>> 24) * opacity >> 8 & 255 & 255) << 24;
                        buffer[outIndex++] = alpha | pixels[src] & 16777215;
                        ++col;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawPixels(g, buffer, 0, dstWidth, x, chunkTop, dstWidth, rowsPerChunk, true);
                        }

                        chunkTop += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        outIndex = 0;
                     }

                     ++row;
                  }
               }

               // Draws the last partial chunk; rowsPerChunk - rowsLeft is the number of rows
               // written into it.
               if (draw && rowsLeft != rowsPerChunk) {
                  drawPixels(g, buffer, 0, dstWidth, x, chunkTop, dstWidth, rowsPerChunk - rowsLeft, true);
               }
            }

            if (draw) {
               return null;
            }

            // The buffer is reused per chunk, so it holds the whole scaled image only when every
            // row fits in one chunk.
            return buffer;
         }

         return null;
      }

      return null;
   }

   // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
   static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction) {
      int startRed = startColor >> 16 & 255;
      int startGreen = startColor >> 8 & 255;
      int startBlue = startColor & 255;
      int endRed = endColor >> 16 & 255;
      int endGreen = endColor >> 8 & 255;
      int endBlue = endColor & 255;
      int deltaRed = endRed - startRed;
      int deltaGreen = endGreen - startGreen;
      int deltaBlue = endBlue - startBlue;
      int right = x + width - 1;
      int bottom = y + height - 1;
      // Channels are accumulated in 16.16 fixed point so per-line steps smaller than one colour
      // level still add up.
      int red = startRed << 16;
      int green = startGreen << 16;
      int blue = startBlue << 16;
      if (direction == 4) {
         int span = right - x;
         // Going from red 0 to 255 over 256 columns gives a span of 255 and a step of (255 << 16)
         // / 255 = 65536, one level per column.
         int stepRed = (deltaRed << 16) / span;
         int stepGreen = (deltaGreen << 16) / span;
         int stepBlue = (deltaBlue << 16) / span;

         // The walk starts at the right edge, so the start colour sits on the right and the end
         // colour on the left.
         for(int column = right; column >= x; --column) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, column, y, column, bottom);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }

      } else if (direction == 8) {
         int span = right - x;
         int stepRed = (deltaRed << 16) / span;
         int stepGreen = (deltaGreen << 16) / span;
         int stepBlue = (deltaBlue << 16) / span;

         for(int column = x; column <= right; ++column) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, column, y, column, bottom);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }

      } else if (direction == 16) {
         int span = bottom - y;
         int stepRed = (deltaRed << 16) / span;
         int stepGreen = (deltaGreen << 16) / span;
         int stepBlue = (deltaBlue << 16) / span;

         // Starting at the bottom row puts the start colour at the bottom; any direction value
         // other than 4, 8, 16 or 32 draws nothing.
         for(int row = bottom; row >= y; --row) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, x, row, right, row);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }

      } else if (direction == 32) {
         int span = bottom - y;
         int stepRed = (deltaRed << 16) / span;
         int stepGreen = (deltaGreen << 16) / span;
         int stepBlue = (deltaBlue << 16) / span;

         for(int row = y; row <= bottom; ++row) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, x, row, right, row);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
         }

      }
   }

   public final void addCommand(Command command) {
      super.addCommand(command);
   }

   /**
    * Applies at most one request per call with priority 1, then 2, then 3; taking request 2 also
    * drops a pending request 3.
    */
   private static void applyPendingState() {
      if (pendingState1) {
         animState = 1;
         pendingState1 = false;
         return;
      }

      if (pendingState2) {
         animState = 2;
         pendingState2 = false;
         pendingState3 = false;
         return;
      }

      if (pendingState3) {
         animState = 3;
         pendingState3 = false;
      }
   }

   /**
    * State 1 moves to 4 and state 2 back to 0; states 0, 3 and 4 stay as they are.
    */
   private static void advanceState() {
      switch(animState) {
      case 0:
         return;
      case 1:
         animState = 4;
         return;
      case 2:
         animState = 0;
      }

   }
}
