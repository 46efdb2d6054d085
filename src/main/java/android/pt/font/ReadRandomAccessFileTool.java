/*
 * Reads a slice or the length of a file through one static RandomAccessFile shared by both
 * methods. Each call opens the file if the field is null and closes and clears it before
 * returning, so every call reads the file named in that call.
 */
package android.pt.font;

import java.io.RandomAccessFile;

public class ReadRandomAccessFileTool {
    static RandomAccessFile raf = null;

    public static String read(String strFile, int pos, long lsize) {
        try {
            if (raf == null)
                raf = new RandomAccessFile(strFile, "r");
            raf.seek(pos);
            byte[] bt = new byte[(int) lsize];
            // A read past the end leaves bt zero-filled, so the string is lsize NUL chars, and
            // Fontpointlib's number parsing then skips that glyph.
            raf.read(bt);
            String str = new String(bt, "utf-8");
            raf.close();
            raf = null;
            return str;
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
        // Any failure prints the error, releases raf and returns an empty string.
        return "";
    }

    public static long getLength(String strFile) {
        try {
            if (raf == null)
                raf = new RandomAccessFile(strFile, "r");
            long lsize = raf.length();
            raf.close();
            raf = null;
            return lsize;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            // A failure to open or measure the file gives length 0.
            return 0;
        }

    }

    /**
     * Closes and clears raf after a failed call, so the next call opens its own file.
     */
    private static void release() {
        try {
            if (raf != null)
                raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        raf = null;
    }

}
