/*
 * Holds one glyph's width, height and bitmap bytes; getData returns the very array passed to the
 * constructor, so any change to it is seen by every caller.
 */
package android.pt.font;

/**
 * One glyph as Fontpointlib reads it: its width, height and bitmap rows (the code point and the
 * byte count it is built with are not read back).
 */
public class Data {
    private final int width;
    private final int height;
    /**
     * Stored as passed, not copied.
     */
    private final byte[] data;

    public Data(int unicode, int width, int height, byte[] data, int length) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
