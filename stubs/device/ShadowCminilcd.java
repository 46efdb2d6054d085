/*
 * Stand-in for the customer display's native driver (libminilcd7003Plus): a 480x320 RGB
 * framebuffer, registered as the Robolectric shadow of android.pt.Cminilcd. It can be saved as
 * a PNG. Every call but open answers -1 while the panel is closed.
 */
package device;

import android.pt.Cminilcd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Cminilcd.class)
public class ShadowCminilcd {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 320;

    /**
     * The framebuffer and window are static, so every Cminilcd instance draws into the same
     * in-memory pixels, which stay between tests until reset is called; nothing is sent to a real
     * panel.
     */
    private static int[] pixels = new int[WIDTH * HEIGHT];
    private static boolean open;
    private static int startX, startY, endX = WIDTH - 1, endY = HEIGHT - 1;

    public static void reset() {
        pixels = new int[WIDTH * HEIGHT];
        open = false;
        startX = startY = 0;
        endX = WIDTH - 1;
        endY = HEIGHT - 1;
    }

    public static int getPixel(int x, int y) {
        return pixels[y * WIDTH + x];
    }

    public static boolean isOpen() {
        return open;
    }

    public static void save(File png) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
        ImageIO.write(image, "png", png);
    }

    private static void set(int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT) {
            pixels[y * WIDTH + x] = rgb & 0xffffff;
        }
    }

    @Implementation
    protected int open() {
        open = true;
        return 0;
    }

    @Implementation
    protected int close() {
        open = false;
        return 0;
    }

    @Implementation
    protected int sleep() {
        return open ? 0 : -1;
    }

    @Implementation
    protected int wakeup() {
        return open ? 0 : -1;
    }

    @Implementation
    protected int disableDisplay() {
        return open ? 0 : -1;
    }

    @Implementation
    protected int enableDisplay() {
        return open ? 0 : -1;
    }

    @Implementation
    protected int sentLcdCoord(int sx, int sy, int ex, int ey) {
        if (!open) {
            return -1;
        }
        startX = sx;
        startY = sy;
        endX = ex;
        endY = ey;
        return 0;
    }

    /** Writes the pixels into the window, row by row from its top left. */
    @Implementation
    protected int sentLcdDat(int[] colors, int len) {
        if (!open) {
            return -1;
        }
        int width = endX - startX + 1;
        for (int i = 0; i < len && i < colors.length && width > 0; i++) {
            int y = startY + i / width;
            if (y > endY) {
                break;
            }
            set(startX + i % width, y, colors[i]);
        }
        return 0;
    }

    @Implementation
    protected int fullScreen(int rgb) {
        if (!open) {
            return -1;
        }
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                set(x, y, rgb);
            }
        }
        return 0;
    }

    /** Each glyph is its width byte, its height byte, then its rows, a bit a pixel, high bit first. */
    @Implementation
    protected int displayString(int x, int y, int fore, int back, int charlen, byte[] glyphs) {
        if (!open) {
            return -1;
        }
        int offset = 0;
        for (int n = 0; n < charlen && offset + 2 <= glyphs.length; n++) {
            int width = glyphs[offset] & 0xff;
            int height = glyphs[offset + 1] & 0xff;
            int rowBytes = (width + 7) / 8;
            offset += 2;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int index = offset + row * rowBytes + col / 8;
                    boolean on = index < glyphs.length && (glyphs[index] & (0x80 >> (col % 8))) != 0;
                    set(x + col, y + row, on ? fore : back);
                }
            }
            offset += rowBytes * height;
            x += width;
        }
        return 0;
    }

    @Implementation
    protected int drawPoint(int x, int y, int color) {
        if (!open) {
            return -1;
        }
        set(x, y, color);
        return 0;
    }

    @Implementation
    protected int drawLine(int x1, int y1, int x2, int y2, int color) {
        if (!open) {
            return -1;
        }
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            set(x1, y1, color);
            if (x1 == x2 && y1 == y2) {
                return 0;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /** A non-zero flag fills the circle; zero draws its outline. */
    @Implementation
    protected int drawCircle(int cx, int cy, int radius, int flag, int color) {
        if (!open) {
            return -1;
        }
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                int d = x * x + y * y;
                boolean inside = d <= radius * radius;
                boolean edge = inside && d > (radius - 1) * (radius - 1);
                if (flag != 0 ? inside : edge) {
                    set(cx + x, cy + y, color);
                }
            }
        }
        return 0;
    }
}
