/*
 * Writes the device's glyph tables (font1616.dat, font3232.dat, font4040.dat, font4848.dat),
 * which the device keeps under /system/res/images, from DejaVu Sans Mono on this machine. Each
 * record sits at record size x code point: 5-digit code point, 2-digit width, 2-digit height,
 * 3 spare characters, then the bitmap rows as 3-digit decimal bytes, high bit first.
 */
package device;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FontTables {
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";
    private static final int LAST_CODE_POINT = 126;

    public static void write(File dir) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
        dir.mkdirs();
        // Fontpointlib widens each width by 2, 3, 4 or 5 pixels for these sizes.
        for (int[] sizeAndWidening : new int[][]{{16, 2}, {32, 3}, {40, 4}, {48, 5}}) {
            int size = sizeAndWidening[0];
            writeTable(new File(dir, "font" + size + size + ".dat"), base, size, sizeAndWidening[1]);
        }
    }

    private static void writeTable(File file, Font base, int size, int widening) throws IOException {
        int rowBytes = size / 8;
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).createGraphics();
        int lineHeight = measure.getFontMetrics(base.deriveFont((float) size)).getHeight();
        // Scaled so that a whole line, ascent and descent, fits the glyph's height.
        Font font = base.deriveFont((float) size * size / lineHeight);
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            for (int cp = 0; cp <= LAST_CODE_POINT; cp++) {
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.setFont(font);
                int advance = Math.min(size, g.getFontMetrics().charWidth(cp));
                if (cp >= 32) {
                    g.drawString(String.valueOf((char) cp), 0, g.getFontMetrics().getAscent());
                }
                g.dispose();
                out.write(String.format("%05d%02d%02d000", cp, Math.max(1, advance - widening), size));
                for (int y = 0; y < size; y++) {
                    for (int b = 0; b < rowBytes; b++) {
                        int bits = 0;
                        for (int i = 0; i < 8; i++) {
                            if ((image.getRaster().getSample(b * 8 + i, y, 0)) > 127) {
                                bits |= 0x80 >> i;
                            }
                        }
                        out.write(String.format("%03d", bits));
                    }
                }
            }
        }
    }
}
