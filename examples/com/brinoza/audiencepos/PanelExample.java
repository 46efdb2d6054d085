/*
 * Exercises MiniLcd drawing and Mifare card access under Robolectric. Font tables are written
 * first, to the directory named by android.pt.font.dir. The panel is then drawn with shapes, text
 * in several sizes and pictures, including a call made before open and draws that reach past the
 * panel's edge, and the result is saved as an image. Next a card file is inserted, and Mifare
 * seeks the card, authenticates, then writes and reads one block. The bytes and hex helpers at the
 * end are shared with the other examples.
 */
package com.brinoza.audiencepos;

import android.pt.MiniLcd;
import android.pt.mifare.Mifare;

import device.FontTables;
import device.ShadowCminilcd;
import device.ShadowCmifare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Paths;
import java.util.HexFormat;

/**
 * android.pt on its device stand-ins. -Dargs="TEXT PICTURE.png PANEL_OUT.png CARD_FILE BLOCK DATA_HEX KEY_A_HEX"
 */
@RunWith(RobolectricTestRunner.class)
public class PanelExample {

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length != 7) {
            throw new IllegalArgumentException("-Dargs=\"TEXT PICTURE.png PANEL_OUT.png CARD_FILE BLOCK DATA_HEX KEY_A_HEX\"");
        }
        // Must run before any displayString, since the glyphs are read from this directory; if the
        // property is not set, new File(null) throws NullPointerException.
        FontTables.write(new File(System.getProperty("android.pt.font.dir")));

        MiniLcd lcd = new MiniLcd();
        // Called before open, to print what a draw returns on a closed panel.
        System.out.println("drawPoint before open: " + lcd.drawPoint(1, 1, 0xFFFFFF));
        System.out.println("open: " + lcd.open());
        System.out.println("fullScreen: " + lcd.fullScreen(0x202020));
        System.out.println("fullRectangle: " + lcd.fullRectangle(300, 10, 170, 60, 0x0060C0));
        System.out.println("drawRectangle: " + lcd.drawRectangle(300, 80, 170, 60, 0xFFFF00));
        System.out.println("drawLine: " + lcd.drawLine(300, 150, 469, 150, 0x00FF00));
        System.out.println("drawPoint: " + lcd.drawPoint(470, 160, 0xFF0000));
        System.out.println("drawCircle filled: " + lcd.drawCircle(340, 230, 30, 1, 0xFF8000));
        System.out.println("drawCircle outline: " + lcd.drawCircle(420, 230, 30, 0, 0xFF8000));
        System.out.println("drawCircle off the panel: " + lcd.drawCircle(470, 230, 30, 1, 0xFF8000));
        // Lines of text are stacked: the first two characters of the size name give the glyph
        // height, plus a 4-pixel gap, so y goes 0, 20, 56, 100.
        int y = 0;
        for (String size : new String[]{"16*16", "32*32", "40*40", "48*48"}) {
            System.out.println("displayString " + size + ": " + lcd.displayString(0, y, 0xFFFFFF, 0x202020, size, args[0]));
            y += Integer.parseInt(size.substring(0, 2)) + 4;
        }
        // Size "24*24" is tried on its own at the origin with background 0, over the first line.
        System.out.println("displayString 24*24: " + lcd.displayString(0, 0, 0xFFFFFF, 0, "24*24", args[0]));
        System.out.println("displayPictureByAbsolutePath: " + lcd.displayPictureByAbsolutePath(0, 160, args[1]));
        System.out.println("displayPictureByRelativePath off the panel: " + lcd.displayPictureByRelativePath(240, 290, "/assets/ok.png"));
        ShadowCminilcd.save(new File(args[2]));
        System.out.println("panel saved to " + args[2]);
        System.out.println("close: " + lcd.close());

        // The card file is inserted before Mifare is opened. block / 4 gives the sector, so block
        // 9 is in sector 2, and the key length passed is 6.
        ShadowCmifare.insertCard(Paths.get(args[3]));
        int block = Integer.parseInt(args[4]);
        Mifare mifare = new Mifare();
        System.out.println("mifare open: " + mifare.open());
        byte[] uid = new byte[4];
        System.out.println("seek: " + mifare.seek(uid) + ", UID " + hex(uid));
        // The first verify uses auth type 0x62 to show how a type other than 0x60 is answered; the
        // second uses 0x60, which the printed label calls key A.
        System.out.println("verify with auth type 0x62: " + mifare.verifyMifareCard(0x62, block / 4, bytes(args[6]), 6));
        System.out.println("verify key A, sector " + block / 4 + ": " + mifare.verifyMifareCard(0x60, block / 4, bytes(args[6]), 6));
        // Write and read both use 16 bytes, so DATA_HEX should decode to 16 bytes to match the
        // length passed.
        System.out.println("write block " + block + ": " + mifare.writeMifareCard(block, bytes(args[5]), 16));
        byte[] read = new byte[16];
        System.out.println("read block " + block + ": " + mifare.readMifareCard(block, read) + ", " + hex(read));
        System.out.println("mifare close: " + mifare.close());
    }

    /**
     * Accepts either letter case and throws IllegalArgumentException on an odd length or a non-hex
     * character; "0aFF" gives {0x0A, (byte) 0xFF}.
     */
    static byte[] bytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Uppercase with no separators; {0x0A, (byte) 0xFF} gives "0AFF".
     */
    static String hex(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }
}
