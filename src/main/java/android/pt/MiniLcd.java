/*
 * Drives a 480 by 320 panel through the native Cminilcd calls. open creates the native handle and
 * sets use, and close releases it. The drawing methods return -1 while closed and -3 for
 * coordinates past the panel. Fills and pictures follow one order: disable the display, set a
 * window with sentLcdCoord, send a fill colour or pixels, then enable it again. Text is turned
 * into glyph bitmaps by Fontpointlib and packed into one buffer for the native displayString.
 * Outside displayString, colours are masked to their low 24 bits before native code sees them.
 */
package android.pt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.pt.font.Data;
import android.pt.font.Fontpointlib;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MiniLcd {
    /**
     * Panel height used in every vertical bound check; the width 480 is written out in each check.
     */
    private final int LCD_HEIGHT;
    /**
     * Native handle; null until open and again after close.
     */
    Cminilcd cminilcd;
    /**
     * True from a successful open until close; the public drawing methods return -1 while it is
     * false.
     */
    boolean use;

    public MiniLcd() {
        LCD_HEIGHT = 320;
        cminilcd = null;
        use = false;
    }

    public static String getVersion() {
        return "V1.0";
    }

    /**
     * Each call makes a new native handle. A negative native result returns -1 and leaves use as
     * it was; otherwise use is set and the native result is returned.
     */
    public int open() {
        int ret;
        cminilcd = new Cminilcd();
        ret = cminilcd.open();
        if (ret < 0) {
            return -1;
        }
        use = true;
        return ret;
    }

    /**
     * Returns 0 without native work when not open; the native close result is ignored.
     */
    public int close() {
        if (!use) {
            return 0;
        }
        cminilcd.close();
        use = false;
        cminilcd = null;
        return 0;
    }

    /**
     * Private: passes through to native sleep only while open and always returns 0, as wakeup
     * below does.
     */
    private int sleep() {
        if (!use) {
            return 0;
        }
        cminilcd.sleep();
        return 0;
    }

    private int wakeup() {
        if (!use) {
            return 0;
        }
        cminilcd.wakeup();
        return 0;
    }

    /**
     * Fills the whole panel: the inclusive window 0..479 by 0..319 covers 480×320 pixels. The mask
     * drops the top byte, e.g. 0xFF00FF00 becomes 0x0000FF00. Always returns 0.
     */
    public int fullScreen(int clr) {
        cminilcd.disableDisplay();
        cminilcd.sentLcdCoord(0, 0, 479, 319);
        cminilcd.fullScreen(0x00ffffff & clr);
        cminilcd.enableDisplay();
        return 0;
    }

    public int displayString(int x, int y, int fontClr, int bkClr, String strsize, String strString) {
        int slotLen = 0;

        if (!use) {
            return -1;
        }
        // Only the upper bounds are checked; x equal to 480 passes.
        if (x > 480 || y > LCD_HEIGHT) {
            return -3;
        }

        if (!strsize.equals("16*16") && !strsize.equals("32*32") && !strsize.equals("40*40") && !strsize.equals("48*48")) {
            return -3;
        } else {
            // Each slot has room for the 2-byte width and height header plus the largest glyph
            // Fontpointlib returns for that size, e.g. 16*16 gives 2 + 32 = 34 bytes within 36,
            // and 48*48 gives 2 + 288 = 290 within 292.
            if (strsize.equals("16*16")) {
                slotLen = 36;
            } else if (strsize.equals("32*32")) {
                slotLen = 132;
            } else if (strsize.equals("40*40")) {
                slotLen = 204;
            } else if (strsize.equals("48*48")) {
                slotLen = 292;
            }
        }
        Fontpointlib fpl = new Fontpointlib();
        List<Data> list = fpl.getInfo(strString, strsize);

        if (list.equals(null)) {
            return -3;
        } else {
            byte[] pFontDat;
            byte[] pFontInfo;
            byte[] pAllFontDat;
            int byteNum;
            int offsetLen;
            int i_count;
            int width;
            int height;
            i_count = list.size();
            // Glyphs are packed back to back rather than at slot boundaries, each as width byte,
            // height byte, then its data. A 16-byte narrow 16*16 glyph therefore takes 18 bytes,
            // and the unused tail of the buffer stays zero.
            pAllFontDat = new byte[slotLen * i_count];
            offsetLen = 0;
            for (int m = 0; m < i_count; m++) {
                width = list.get(m).getWidth();
                height = list.get(m).getHeight();
                pFontInfo = new byte[]{
                        (byte) width,
                        (byte) height
                };
                System.arraycopy(pFontInfo, 0, pAllFontDat, offsetLen, 2);
                offsetLen = offsetLen + 2;

                byteNum = list.get(m).getData().length;
                pFontDat = list.get(m).getData();
                Log.d("fontlib", "byteNum=" + byteNum);
                System.arraycopy(pFontDat, 0, pAllFontDat, offsetLen, byteNum);
                offsetLen = offsetLen + byteNum;
            }
            // i_count is the number of glyphs found, which can be smaller than the number of chars
            // when a glyph was skipped. The native result is ignored and 0 is returned.
            cminilcd.displayString(x, y, fontClr, bkClr, i_count, pAllFontDat);
        }
        return 0;
    }

    public int drawPoint(int x1, int y1, int clr) {
        if (!use) {
            return -1;
        }
        if (x1 > 480 || y1 > LCD_HEIGHT) {
            return -3;
        }
        // Masking keeps only the low 24 colour bits, e.g. 0x80FF0000 is sent as 0x00FF0000.
        cminilcd.drawPoint(x1, y1, 0x00ffffff & clr);
        return 0;
    }


    public int drawLine(int x1, int y1, int x2, int y2, int clr) {
        if (!use) {
            return -1;
        }
        if (x1 > 480 || y1 > LCD_HEIGHT) {
            return -3;
        }
        if (x2 > 480 || y2 > LCD_HEIGHT) {
            return -3;
        }
        cminilcd.drawLine(x1, y1, x2, y2, clr & 0x00ffffff);
        return 0;
    }

    public int drawCircle(int x1, int y1, int radius, int fill, int clr) {
        if (!use) {
            return -1;
        }
        if (x1 > 480 || y1 > LCD_HEIGHT) {
            return -3;
        }
        // The circle's right and bottom extent must fit, e.g. centre x 470 with radius 20 gives
        // 490 and returns -3.
        if ((x1 + radius) > 480 || (y1 + radius) > LCD_HEIGHT) {
            return -3;
        }
        cminilcd.drawCircle(x1, y1, radius, fill, clr & 0x00ffffff);
        return 0;
    }

    public int fullRectangle(int x1, int y1, int width, int height, int fillClr) {
        int ret;
        if (!use) {
            return -1;
        }
        if (x1 > 480 || y1 > LCD_HEIGHT) {
            return -3;
        }
        // The far edge may reach the panel edge exactly, e.g. x1 470 with width 10 gives 480 and
        // passes, and the window then ends at column 479.
        if ((x1 + width) > 480 || (y1 + height) > LCD_HEIGHT) {
            return -3;
        }

        cminilcd.disableDisplay();
        // Window ends are inclusive, so the last column is x1 + width - 1; the native fullScreen
        // then fills only this window.
        cminilcd.sentLcdCoord(x1, y1, x1 + width - 1, y1 + height - 1);
        ret = cminilcd.fullScreen(0x00ffffff & fillClr);
        cminilcd.enableDisplay();
        return ret;
    }

    public int drawRectangle(int x1, int y1, int width, int height, int Clr) {
        if (!use) {
            return -1;
        }
        if (x1 > 480 || y1 > LCD_HEIGHT) {
            return -3;
        }
        if ((x1 + width) > 480 || (y1 + height) > LCD_HEIGHT) {
            return -3;
        }

        // Draws the four edges clockwise from the top-left corner on inclusive end points. Each
        // drawLine checks bounds again, and its results are ignored.
        drawLine(x1, y1, x1 + width - 1, y1, Clr & 0x00ffffff);
        drawLine(x1 + width - 1, y1, x1 + width - 1, y1 + height - 1, Clr & 0x00ffffff);
        drawLine(x1 + width - 1, y1 + height - 1, x1, y1 + height - 1, Clr & 0x00ffffff);
        drawLine(x1, y1 + height - 1, x1, y1, Clr & 0x00ffffff);
        return 0;
    }


    public int displayPicture(int x, int y, Bitmap pic) {

        Log.d("lcddemo", "start display picture");
        if (!use) {
            return -1;
        }
        // A picture that could not be decoded is null.
        if (pic == null) {
            return -3;
        }

        int width = pic.getWidth();
        int height = pic.getHeight();
        // The size, then the far corner, are checked against the panel.
        if (width > 480 || height > LCD_HEIGHT) {
            return -3;
        }

        if ((x + width) > 480 || (y + height) > LCD_HEIGHT) {
            return -3;
        }

        // getPixels with stride width fills the array row by row, one ARGB int per pixel, matching
        // the window order set below.
        int[] pixels = new int[width * height];
        pic.getPixels(pixels, 0, width, 0, 0, width, height);

        cminilcd.disableDisplay();
        cminilcd.sentLcdCoord(x, y, x + width - 1, y + height - 1);
        cminilcd.sentLcdDat(pixels, width * height);
        cminilcd.enableDisplay();
        Log.d("lcddemo", "enableDisplay");
        return 0;
    }


    public int displayPictureByRelativePath(int x, int y, String picturename) {
        Bitmap bitmap = null;
        // getResourceAsStream resolves a name without a leading slash against this class's
        // package, and try-with-resources closes the stream. A caught IOException keeps any bitmap
        // already decoded.
        try (InputStream in = this.getClass().getResourceAsStream(picturename)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return displayPicture(x, y, bitmap);
    }

    public int displayPictureByAbsolutePath(int x, int y, String picturename) {
        // decodeFile gives null when the file cannot be decoded, and displayPicture then returns
        // -3.
        Bitmap bitmap = BitmapFactory.decodeFile(picturename);
        return displayPicture(x, y, bitmap);
    }
}
