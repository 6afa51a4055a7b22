/*
 * Draws single-line text in two bitmap fonts: id 0, 13 pixels high with one charset row, and id 1,
 * 11 pixels high with four rows. setText maps each character to its row and glyph and sums the
 * line width. draw then blits each glyph by clipping to its cell and offsetting the row's strip
 * image. Strip images load lazily through MainCanvas.loadImage when setText first uses a font, and
 * characters outside every charset draw as spaces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    // CONSTANTS //////////////////////////////////////////////////////////////////////////////////
    public static final int[] charSpacing = {1, 1};
    /**
     * Pixel advance of a space for each font; charSpacing gives the gap between glyphs.
     */
    public static final int[] spaceWidth = {7, 5};
    private final static String[][] charsets = {
        /* 13x13 */ {"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ"},
        /* 11x11 */ {
            "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ",
            "абвгдежзийклмнопрстуфхцчшщыъьэюя",
            "1234567890.,!?<>()-\";:*@#+%",
            "abcdefghijklmnopqrstuvwxyz"
        }
    };
    private static Image[][] glyphImages = {{null}, {null, null, null, null, null}};
    private static int[][] imageRanges = {{0, 381}, {381, 247, 628, 241, 869, 231, 1100, 225}};
    public static final int[] lineHeights = {13, 11};
    /**
     * Each row lists one more boundary than its charset has characters; glyph k spans from entry k
     * to entry k + 1 in its strip image, so А in font 0 is 6 pixels wide.
     */
    private final static short[][][] glyphOffsets = {
        /* 13x13 */ {{0, 6, 12, 18, 24, 32, 38, 45, 51, 57, 63, 69, 76, 83, 89, 95, 101, 107, 113, 118, 124, 133, 139, 146, 152, 159, 167, 175, 182, 188, 194, 202, 208}},
        /* 11x11 */ {
            {0, 4, 8, 12, 16, 22, 26, 31, 35, 39, 43, 47, 52, 57, 61, 65, 69, 73, 77, 80, 84, 91, 95, 100, 104, 109, 115, 120, 125, 129, 133, 139, 143},
            {0, 4, 8, 12, 15, 19, 23, 28, 32, 36, 40, 44, 48, 53, 57, 61, 65, 69, 72, 75, 79, 84, 88, 93, 97, 102, 108, 113, 118, 122, 126, 132, 136},
            {0, 2, 6, 10, 14, 18, 22, 26, 30, 34, 38, 39, 40, 41, 45, 49, 53, 55, 57, 60, 62, 63, 64, 69, 75, 82, 87, 92},
            {0, 4, 8, 11, 15, 19, 22, 26, 30, 33, 35, 39, 41, 46, 50, 54, 58, 62, 65, 68, 71, 75, 79, 84, 88, 92, 95}
        }
    };
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DATA ///////////////////////////////////////////////////////////////////////////////////////
    private String text;
    private int[] glyphIndices;
    private int width;
    public int fontId;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // FUNCTIONS //////////////////////////////////////////////////////////////////////////////////

    public TextRenderer( String text, int fontId ) {
        setText( text, fontId );
    }

    /**
     * Each charset row takes two values from imageRanges, its offset and byte length in d0, passed
     * to MainCanvas.loadImage.
     */
    static void loadImages( int imageSet ) {
        for( int i = 0 ; i < charsets[ imageSet].length ; i++ ) {
            // Strips that are already loaded are kept, so repeated calls cost nothing.
            if( glyphImages[ imageSet][ i] == null ) {
                glyphImages[ imageSet][ i] = MainCanvas.loadImage( imageRanges[ imageSet][ 2 * i], imageRanges[ imageSet][ 2 * i + 1], 0 );
            }
        }
    }

    public static final int getLineHeightOf( int fontId ) {
        return lineHeights[ fontId];
    }

    public final int getLineHeight() {
        return lineHeights[ fontId];
    }

    public final int getWidth() {
        return width;
    }

    public final String toString() {
        return text;
    }

    public final void clear() {
        text = null;
        glyphIndices = null;
    }

    public final void setText( String text, int fontId ) {
        // A null text leaves the renderer empty with width and fontId unchanged, and draw then
        // does nothing.
        clear();

        if( text == null ) {
            return;
        }

        this.fontId = fontId;
        loadImages( fontId );

        this.text = text;
        int spacing = charSpacing[ fontId];

        glyphIndices = new int[ this.text.length()];
        // Starting at -spacing leaves n - 1 gaps for n characters: "АБ" in font 0 gives 6 + 1 + 6
        // = 13, and an empty string keeps -spacing.
        width = -spacing;
        for( int i = 0 ; i < glyphIndices.length ; ++i ) {
            width += spacing;

            // Get glyph index
            char ch = this.text.charAt( i);

            if( ch != ' ' ) {
                int j;
                // Rows are searched in order, so a character present in several rows takes the
                // first.
                for( j = 0 ; j < charsets[ fontId].length ; j++ ) {
                    glyphIndices[ i] = charsets[ fontId][ j].indexOf( ch );
                    if( glyphIndices[ i] >= 0 ) {
                        break;
                    }
                }

                // A character found in no row is stored as -1 and drawn as a space; otherwise the
                // row j is packed into bit 24 and up, above the glyph index.
                if( glyphIndices[ i] < 0 ) {
                    glyphIndices[ i] = -1;
                    width += spaceWidth[ fontId];
                } else {
                    // Increase width
                    width += (glyphOffsets[ fontId][ j][ glyphIndices[ i] + 1] - glyphOffsets[ fontId][ j][ glyphIndices[ i]]);

                    // Pack image nr with glyph nr
                    glyphIndices[ i] |= (j << 24);
                }

            } else {
                glyphIndices[ i] = -1;
                width += spaceWidth[ fontId];
            }

        }
    }

    public final void draw( Graphics g, int x, int y, int alignment ) {
        // check
        if( text == null ) {
            return;
        }

        // The clip saved next already includes this narrowing, so the narrowing remains after
        // drawing.
        g.clipRect( 0, 0, 128, 149 );

        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

        // align
        int wx = x;
        int wy = y;

        int lineHeight = lineHeights[ fontId];
        int spacing = charSpacing[ fontId];

        // BOTTOM lifts the text by one line height, and HCENTER or RIGHT shift it left by half or
        // all of width; otherwise x is the left edge.
        if( (alignment & Graphics.BOTTOM) != 0 ) {
            wy -= lineHeight;
        }
        if( (alignment & Graphics.HCENTER) != 0 ) {
            wx -= (width >> 1);
        } else if( (alignment & Graphics.RIGHT) != 0 ) {
            wx -= width;
        }

        // draw
        int gx = 0;
        for( int i = 0 ; i < glyphIndices.length ; i++ ) {

            // Space
            if( glyphIndices[ i] < 0 ) {
                wx += spaceWidth[ fontId];
                continue;
            }

            // Get image
            int image = (glyphIndices[ i] & 0xFFF0000) >> 24;
            // image is the row recovered from bit 24 up by the mask and shift above, and the low
            // 16 bits give the glyph.
            Image img = glyphImages[ fontId][ image];

            // Get offset
            gx = glyphOffsets[ fontId][ image][ (glyphIndices[ i] & 0xFFFF)];
            int w = (glyphOffsets[ fontId][ image][ (glyphIndices[ i] & 0xFFFF) + 1] - gx);

            // clip;
            g.setClip( wx, wy, w, lineHeight );

            // Draw glyph
            if( img != null ) {
                // The cell clip set above hides the neighbouring glyphs in the strip, and drawing
                // at wx - gx puts this glyph's column at wx; a missing image skips the glyph but
                // keeps its advance.
                g.drawImage( img, wx - gx, wy, Graphics.TOP | Graphics.LEFT );
            }

            // Increase width
            wx += w + spacing;
        }

        // restore clip
        g.setClip( cx, cy, cw, ch );
    }

    public static final int charWidth( char ch, int fontId ) {
        if( ch != ' ' ) {
            for( int i = 0 ; i < charsets[ fontId].length ; i++ ) {
                int index = charsets[ fontId][ i].indexOf( ch );
                if( index >= 0 ) {
                    // The result includes the trailing gap, so summing it over a word exceeds
                    // setText's width by one spacing: А in font 0 gives 6 + 1 = 7.
                    return (glyphOffsets[ fontId][ i][ index + 1] - glyphOffsets[ fontId][ i][ index]) + charSpacing[ fontId];
                }
            }
        }

        // Spaces and unknown characters both take spaceWidth plus spacing.
        return spaceWidth[ fontId] + charSpacing[ fontId];
    }
} // end of class
