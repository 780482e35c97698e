/*
 * Boots once so the game's font, images[1], is loaded. lines wraps a text with it and joins the
 * lines with "|". For each line it checks the line fits the width and tracks the widest. Widths
 * for the test come from measureText on sample strings, so the expected breaks hold for this font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text wrapping with the game's own font: the lines the dialog boxes and text pages draw. */
public class TextWrapTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    private static String lines(String text, int width) {
        Font font = GameCanvas.images[1];
        // w[0] is the line count; each line then takes a triple: start, end, width.
        short[] w = font.wrapText(text, width, false);
        StringBuilder b = new StringBuilder();
        int widest = 0;
        for (int i = 0; i < w[0]; i++) {
            int start = w[1 + 3 * i], end = w[2 + 3 * i], px = w[3 + 3 * i];
            assertTrue("line " + i + " is " + px + " px wide", px <= width);
            widest = Math.max(widest, px);
            b.append(i > 0 ? "|" : "").append(text, start, end);
        }
        // After wrapping, textWidth holds the widest line's width.
        assertEquals(widest, font.textWidth);
        return b.toString();
    }

    @Test
    public void linesBreakAtSpacesAtNewlinesAndInsideOverlongWords() throws Exception {
        Font font = GameCanvas.images[1];
        // A limit of exactly "abcd efgh" fits two words per line, so "ijkl" goes to a second line.
        font.measureText("abcd efgh", null);
        int two = font.textWidth;
        assertEquals("abcd efgh|ijkl", lines("abcd efgh ijkl", two));
        // The newline breaks the line even though "ab cd efgh" would otherwise be split elsewhere.
        assertEquals("ab|cd efgh", lines("ab\ncd efgh", two));
        font.measureText("abcd", null);
        // With no space to break at, a 4-letter width cuts the word every four letters, leaving
        // "ij".
        String cut = lines("abcdefghij", font.textWidth);
        assertEquals("abcd|efgh|ij", cut);
    }
}
