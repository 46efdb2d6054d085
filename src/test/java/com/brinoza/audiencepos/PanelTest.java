/*
 * Tests MiniLcd drawing on ShadowCminilcd, a 480 by 320 panel whose pixels read back as 24-bit
 * RGB. It also tests the Fontpointlib glyph lookup and ReadRandomAccessFileTool. Font tables are
 * written once into the directory named by the android.pt.font.dir property. The panel is blanked
 * before every test, and each drawing test opens it first, because calls fail with -1 otherwise.
 */
package com.brinoza.audiencepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.pt.MiniLcd;
import android.pt.font.Data;
import android.pt.font.Fontpointlib;
import android.pt.font.ReadRandomAccessFileTool;

import device.FontTables;
import device.ShadowCminilcd;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    @BeforeClass
    public static void fonts() throws Exception {
        FontTables.write(new File(System.getProperty("android.pt.font.dir")));
    }

    @Before
    public void blankPanel() {
        ShadowCminilcd.reset();
    }

    private static MiniLcd openPanel() {
        MiniLcd lcd = new MiniLcd();
        assertEquals(0, lcd.open());
        return lcd;
    }

    @Test
    public void fullScreenFillsThePanelWithTheLow24Bits() {
        // The alpha byte is dropped: 0xFF123456 lights every pixel with 0x123456, checked at both
        // corners.
        openPanel().fullScreen(0xFF123456);
        assertEquals(0x123456, ShadowCminilcd.getPixel(0, 0));
        assertEquals(0x123456, ShadowCminilcd.getPixel(479, 319));
    }

    @Test
    public void shapesDrawWhereTheyAreAsked() {
        MiniLcd lcd = openPanel();
        // Arguments are x, y, width and height, so 5 by 5 at (10, 10) covers 10 to 14 and leaves
        // 15 dark.
        assertEquals(0, lcd.fullRectangle(10, 10, 5, 5, 0xFF0000));
        assertEquals(0xFF0000, ShadowCminilcd.getPixel(14, 14));
        assertEquals(0, ShadowCminilcd.getPixel(15, 14));
        assertEquals(0, lcd.drawLine(0, 100, 99, 100, 0x00FF00));
        assertEquals(0x00FF00, ShadowCminilcd.getPixel(50, 100));
        assertEquals(0, lcd.drawPoint(1, 1, 0x0000FF));
        assertEquals(0x0000FF, ShadowCminilcd.getPixel(1, 1));
        // With fill flag 1 the centre is lit; with 0 only the ring is, so (300, 200) stays dark
        // while (320, 200), the centre plus the radius, is lit.
        assertEquals(0, lcd.drawCircle(200, 200, 20, 1, 0xFFFFFF));
        assertEquals(0xFFFFFF, ShadowCminilcd.getPixel(200, 200));
        assertEquals(0, lcd.drawCircle(300, 200, 20, 0, 0xFFFFFF));
        assertEquals(0, ShadowCminilcd.getPixel(300, 200));
        assertEquals(0xFFFFFF, ShadowCminilcd.getPixel(320, 200));
        // A 20 by 10 outline at (400, 10) reaches its far corner at (419, 19).
        assertEquals(0, lcd.drawRectangle(400, 10, 20, 10, 0x00FFFF));
        assertEquals(0x00FFFF, ShadowCminilcd.getPixel(419, 19));
    }

    @Test
    public void stringIsDrawnInEachSize() {
        MiniLcd lcd = openPanel();
        int y = 0;
        // Each size draws "8" below the last, so y steps by the glyph height: 0, 16, 48, 88.
        for (String size : new String[]{"16*16", "32*32", "40*40", "48*48"}) {
            assertEquals(0, lcd.displayString(0, y, 0xFFFFFF, 0x000080, size, "8"));
            int lit = 0;
            int glyph = Integer.parseInt(size.substring(0, 2));
            for (int yy = y; yy < y + glyph; yy++) {
                for (int x = 0; x < glyph; x++) {
                    lit += ShadowCminilcd.getPixel(x, yy) == 0xFFFFFF ? 1 : 0;
                }
            }
            // More lit pixels than the glyph width shows that a real shape was drawn, not a single
            // row.
            assertTrue(size + " drew " + lit, lit > glyph);
            // The top-left corner of the glyph box keeps the background colour.
            assertEquals(0x000080, ShadowCminilcd.getPixel(0, y));
            y += glyph;
        }
        // 24*24 has no font table, so the call gives -3.
        assertEquals(-3, lcd.displayString(0, 0, 0, 0, "24*24", "8"));
    }

    @Test
    public void glyphRowsKeepTheBytesTheirWidthBandNeeds() {
        for (String size : new String[]{"16*16", "32*32", "40*40", "48*48"}) {
            for (String text : new String[]{"1", "W"}) {
                Data glyph = new Fontpointlib().getInfo(text, size).get(0);
                // Each row takes whole bytes: a 12-pixel-wide glyph needs (12 + 7) / 8 = 2 bytes a
                // row.
                assertEquals(size, glyph.getHeight() * ((glyph.getWidth() + 7) / 8), glyph.getData().length);
            }
        }
        assertNull(new Fontpointlib().getInfo("1", "24*24"));
    }

    @Test
    public void aFailedReadLeavesNoFileOpenForTheNext() throws Exception {
        File first = File.createTempFile("first", ".dat");
        File second = File.createTempFile("second", ".dat");
        Files.writeString(first.toPath(), "aaa");
        Files.writeString(second.toPath(), "bbb");
        // Offset -1 fails and gives an empty string; the second file must still read, so the
        // failure left nothing open.
        assertEquals("", ReadRandomAccessFileTool.read(first.getPath(), -1, 3));
        assertEquals("bbb", ReadRandomAccessFileTool.read(second.getPath(), 0, 3));
    }

    @Test
    public void picturesReachThePanel() throws Exception {
        MiniLcd lcd = openPanel();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(10, 200, 30));
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0, lcd.displayPictureByAbsolutePath(100, 50, file.getPath()));
        // A 4 by 3 picture at (100, 50) ends at column 103; Color.rgb(10, 200, 30) is 0x0AC81E.
        assertEquals(0x0AC81E, ShadowCminilcd.getPixel(103, 52));
        assertNotEquals(0x0AC81E, ShadowCminilcd.getPixel(104, 52));
        assertEquals(0, lcd.displayPictureByRelativePath(0, 0, "/assets/ok.png"));
        assertNotEquals(0, ShadowCminilcd.getPixel(0, 0));
        // A missing file gives -3, and so does a 200-wide bitmap at x 400, which runs past column
        // 479.
        assertEquals(-3, lcd.displayPictureByAbsolutePath(0, 0, file.getPath() + ".missing"));
        assertEquals(-3, lcd.displayPicture(400, 0, Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void callsAreRefusedBeforeOpenAndOffThePanel() {
        MiniLcd lcd = new MiniLcd();
        assertEquals(-1, lcd.drawPoint(1, 1, 0));
        assertEquals(-1, lcd.displayString(0, 0, 0, 0, "16*16", "1"));
        lcd.open();
        // Off-panel shapes give -3: the line ends at x 481, the circle reaches 490, and the
        // rectangle's 400 + 81 = 481 is one pixel too wide.
        assertEquals(-3, lcd.drawLine(0, 0, 481, 0, 0));
        assertEquals(-3, lcd.drawCircle(470, 100, 20, 1, 0));
        assertEquals(-3, lcd.fullRectangle(400, 0, 81, 10, 0));
        lcd.close();
        assertEquals(-1, lcd.drawRectangle(0, 0, 1, 1, 0));
    }
}
