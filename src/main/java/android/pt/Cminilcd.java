/*
 * Declares native int-returning calls for a small display (open, close, sleep and wakeup, a
 * drawing window, pixel and fill data, text, pictures and shapes), bound to the minilcd7003Plus
 * library. MiniLcd wraps these and calls sentLcdCoord before fullScreen or sentLcdDat so that the
 * fill or pixels land in that window.
 */
package android.pt;

public class Cminilcd {

    static {
        try {
            System.loadLibrary("minilcd7003Plus");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native int open();

    public native int close();

    public native int sleep();

    public native int wakeup();

    /**
     * Sets the inclusive drawing window that the following fullScreen or sentLcdDat call fills;
     * MiniLcd passes 0, 0, 479, 319 for the whole panel.
     */
    public native int sentLcdCoord(int startX, int startY, int endX, int endY);

    public native int sentLcdDat(int[] color_tab, int colorlen);

    public native int fullScreen(int rgb);

    public native int displayString(int X, int Y, int forecolor, int bgcolor, int charlen, byte[] string);

    public native int displayPicture(int x, int y, int width, int height, byte[] picture, int piclen);

    public native int drawPoint(int x, int y, int clr);

    public native int drawLine(int X1, int Y1, int X2, int Y2, int clr);

    public native int drawCircle(int cx, int cy, int radius, int Flag, int color);

    public native int fillRectangle(int x, int y, int width, int height, int color);

    public native int disableDisplay();

    public native int enableDisplay();

}
