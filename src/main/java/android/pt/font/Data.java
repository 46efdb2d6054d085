package android.pt.font;

/**
 * One glyph as Fontpointlib reads it: its code point, width, height and bitmap rows.
 */
public class Data {
    private final int unicode;
    private final int width;
    private final int height;
    private final byte[] data;
    private final int length;

    public Data(int unicode, int width, int height, byte[] data, int length) {
        this.unicode = unicode;
        this.width = width;
        this.height = height;
        this.data = data;
        this.length = length;
    }

    public int getUnicode() {
        return unicode;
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

    public int getLength() {
        return length;
    }
}
