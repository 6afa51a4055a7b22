/*
 * Tests the game's string table loader, the text wrapper and the page splitter, calling private
 * MainCanvas methods by name through Game.call. The table test writes a resource beside
 * Game.class, loads it, and then restores the shared strings. The last test opens a screen through
 * the menu and checks the pages MainCanvas built against visibleRows.
 */
import static org.junit.Assert.*;
import java.io.*;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The string table, line wrapping and help text pages. */
public class TextTest {
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    /** Writes a string table resource as the game's /lng: all texts joined, then their lengths. */
    static String table(String name, int count) throws Exception {
        StringBuilder all = new StringBuilder(), sizes = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Index 7 stays empty so a zero-length text is loaded too.
            String t = i == 7 ? "" : "Текст\n" + i;
            all.append(t);
            // Each length is stored as one char, for example 7 for the seven-char "Текст\n0".
            sizes.append((char) t.length());
        }
        // Placing the file beside Game.class lets the returned "/" path resolve as a classpath
        // resource.
        File f = new File(new File(Game.class.getResource("Game.class").toURI()).getParentFile(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeUTF(all.toString());
            out.writeUTF(sizes.toString());
        }
        return "/" + name;
    }

    static String[] wrap(String text) {
        return (String[]) Game.call(MainCanvas.class, "wrapText", text, 123, 1);
    }

    static int width(String line) {
        int w = 0;
        for (char c : line.toCharArray()) w += TextRenderer.charWidth(c, 1);
        return w;
    }

    @Test
    public void stringTableLoadsEachTextAndRejectsAWrongCount() throws Exception {
        // StringLoader.strings is shared static state, so it is copied here and written back in
        // finally.
        String[] real = StringLoader.strings.clone();
        try {
            StringLoader.load(table("t217", 217));
            assertEquals("Текст\n0", StringLoader.strings[0]);
            assertEquals("", StringLoader.strings[7]);
            assertEquals("Текст\n216", StringLoader.strings[216]);
            String[] before = StringLoader.strings.clone();
            try {
                StringLoader.load(table("t216", 216));
                fail("216 texts accepted");
            } catch (IOException e) {
                assertEquals("Wrong string count: 216", e.getMessage());
            }
            // The rejected load must leave the 217 texts loaded above untouched.
            assertArrayEquals("a rejected table changes nothing", before, StringLoader.strings);
        } finally {
            System.arraycopy(real, 0, StringLoader.strings, 0, real.length);
        }
    }

    @Test
    public void wrapKeepsLinesWithinTheWidthAndBreaksAtSpaces() {
        assertNull(wrap(null));
        assertEquals(0, wrap("").length);
        assertArrayEquals(new String[] {"АБ", "", "В"}, wrap("АБ\n\nВ"));
        String text = Game.s(52);
        String[] lines = wrap(text);
        StringBuilder back = new StringBuilder();
        for (String l : lines) {
            // The limit is the 123 passed to wrapText, and widths use the same 1.
            assertTrue("fits: " + l, width(l) < 123);
            back.append(l);
        }
        // Dropping every space ignores which spaces became line breaks.
        assertEquals("only the breaking spaces and newlines are dropped",
                text.replace("\n", "").replace(" ", ""), back.toString().replace(" ", ""));
        String word = "ЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖЖ";
        String[] cut = wrap("А " + word);
        assertEquals("А", cut[0]);
        // The spaceless word is too wide for 123, so it spills over the next two lines.
        assertEquals("a word longer than the line is cut", word, cut[1] + cut[2]);
    }

    @Test
    public void pagesCloseWhenFullAndIconsMoveWhole() {
        Image icon = Image.createImage(70, 22);
        String[] twelve = new String[12];
        java.util.Arrays.fill(twelve, "А");
        // Five one-row lines fill each page, so pages start at 0, 5 and 10, and the final 12
        // closes the last page.
        assertArrayEquals(new int[] {0, 5, 10, 12}, pages(twelve, icon, 5));
        // "Б" does not join page one, so an icon needs two or more of the 3 rows, and "#1" moves
        // whole to Г's page.
        assertArrayEquals(new int[] {0, 2, 4, 6}, pages(new String[] {"А", "#0", "Б", "В", "#1", "Г"}, icon, 3));
    }

    @Test
    public void helpPagesFitTheScreen() throws Exception {
        Game.menu();
        Game.pick(3);
        Game.pick(0);
        int[] starts = MainCanvas.pageStarts;
        int per = TextRenderer.getLineHeightOf(1);
        // This is ceiling division: a 22-pixel strip with 10-pixel lines takes (22+9)/10 = 3 rows.
        int iconRows = (MainCanvas.iconStrip.getHeight() + per - 1) / per;
        for (int p = 0; p + 1 < starts.length; p++) {
            int rows = 0;
            for (int i = starts[p]; i < starts[p + 1]; i++)
                rows += MainCanvas.wrappedText[i].startsWith("#") ? iconRows : 1;
            assertTrue("page " + p + " has " + rows + " rows", rows <= MainCanvas.visibleRows);
        }
    }

    static int[] pages(String[] lines, Image icon, int rows) {
        return (int[]) Game.call(MainCanvas.class, "computePages", lines, icon, 7, 1, rows);
    }
}
