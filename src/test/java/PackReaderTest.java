import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The canvas's pack reader (readBytes over the parts of a pack) and its typed values (readValue). */
public class PackReaderTest {

    /** The pack's parts joined: part 0 and its continuations name.1, name.2, ... */
    private static byte[] joined(String name) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int part = 0;; part++) {
            InputStream in = PackReaderTest.class.getResourceAsStream(part == 0 ? name : name + "." + part);
            if (in == null) return all.toByteArray();
            all.write(in.readAllBytes());
        }
    }

    private static int u(byte[] b, int p, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[p + i] & 255);
        return v;
    }

    /**
     * Every entry of the packs split into parts comes back whole and from its own place, read
     * forwards and then backwards (a backward read must reopen the part). The test pack /split has
     * parts of 24 bytes, an empty entry, and an entry that starts exactly at the second part.
     */
    @Test
    public void entriesOfSplitPacksReadFromTheirOwnPlace() throws Exception {
        for (String name : new String[] {"/4", "/9", "/11", "/split"}) {
            byte[] all = joined(name);
            int n = u(all, 0, 2) - 1;
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < n; k++) {
                    int i = pass == 0 ? k : n - 1 - k;
                    int from = u(all, 2 + 4 * i, 4) + 1, to = u(all, 2 + 4 * (i + 1), 4);
                    byte[] want = new byte[to - from];
                    System.arraycopy(all, from, want, 0, want.length);
                    GameCanvas.selectResource(name);
                    assertArrayEquals(name + " entry " + i, want, GameCanvas.readBytes(i));
                }
            }
        }
    }

    private static Object value(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        Method m = GameCanvas.class.getDeclaredMethod("readValue", InputStream.class);
        m.setAccessible(true);
        return m.invoke(null, new ByteArrayInputStream(b));
    }

    /** The header's kind gives the width and the sign is kept; bit 3 gives a 16-bit count. */
    @Test
    public void typedValuesKeepWidthSignAndCount() throws Exception {
        assertArrayEquals(new byte[] {-2, 5}, (byte[]) value(0x00, 2, 0xFE, 5));
        assertArrayEquals(new short[] {-1, 7}, (short[]) value(0x01, 2, 0xFF, 7));
        assertArrayEquals(new short[] {-300, 1000}, (short[]) value(0x11, 2, 0xD4, 0xFE, 0xE8, 0x03));
        assertArrayEquals(new int[] {-128}, (int[]) value(0x02, 1, 0x80));
        assertArrayEquals(new int[] {-2}, (int[]) value(0x12, 1, 0xFE, 0xFF));
        assertArrayEquals(new int[] {-100000}, (int[]) value(0x22, 1, 0x60, 0x79, 0xFE, 0xFF));
        int[] big = new int[3 + 300];
        big[0] = 0x08;
        big[1] = 300 & 255;
        big[2] = 300 >> 8;
        assertEquals(300, ((byte[]) value(big)).length);
    }

    /** A value cut off before its header reads as null. */
    @Test
    public void endOfStreamReadsAsNull() throws Exception {
        assertNull(value());
    }

    /** A text set whose entry is empty leaves its page unloaded. */
    @Test
    public void emptyTextSetLoadsNothing() throws Exception {
        Method load = GameCanvas.class.getDeclaredMethod("loadStringSet", String.class, int.class);
        load.setAccessible(true);
        load.invoke(null, "/split", 0);
        Field pages = GameCanvas.class.getDeclaredField("stringSlots");
        pages.setAccessible(true);
        assertEquals(-1, ((int[]) pages.get(null))[0]);
    }
}
