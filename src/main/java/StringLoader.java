/*
 * Fills the fixed table of 217 strings from a resource holding two UTF strings: all texts joined
 * together, then one char per entry giving its length. With lengths 3 and 5, strings[0] is
 * all[0..3) and strings[1] is all[3..8). A length count other than 217 throws IOException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringLoader {

    public static String[] strings = new String[217];

    public static void load(String name) throws IOException {
        InputStream istr;
        if (null == (istr = loader.getClass().getResourceAsStream(name))) {
            throw new IOException(name + ": File not found");
        }
        DataInputStream in = new DataInputStream(istr);
        String all, sizes;
        try {
            all = in.readUTF();
            sizes = in.readUTF();
        } finally {
            in.close();
        }
        int n = sizes.length();
        if (n != strings.length) {
            throw new IOException("Wrong string count: " + n);
        }
        int ptr = 0;
        for (int j = 0; j < strings.length; j++) {
            int len = sizes.charAt(j) & 0xffff;
            strings[j] = all.substring(ptr, ptr + len);
            ptr += len;
        }
    }
    private final static StringLoader loader = new StringLoader();
} // end of class
