/*
 * Builds per-character glyph bitmaps for MiniLcd.displayString from fixed-size text records in one
 * of four table files chosen by the size name. For each char, ReadRandomAccessFileTool reads the
 * record at code point × record length. The code point, width and height are parsed from the
 * record header and the glyph bytes from 3-digit decimal groups. Each glyph is then cut down to
 * the bytes per row its widened width needs. Errors are printed and skipped, so the result holds
 * only the glyphs that parsed.
 */
package android.pt.font;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fontpointlib {
    /**
     * Folder of the glyph tables: the device's own unless the system property android.pt.font.dir
     * names another.
     */
    private final String fontDir = System.getProperty("android.pt.font.dir", "/system/res/images");

    /**
     * str is the text and strsize one of the four size names. Returns null for any other size;
     * otherwise returns at most one entry per char of str.
     */
    public List<Data> getInfo(String str, String strsize) {
        // Collects one Data per glyph that parsed; it may end up empty.
        List<Data> list = new ArrayList<Data>();
        try {
            String tempstr = "";
            try {
                // If this round trip through UTF-8 throws, including for a null str, tempstr stays
                // empty and the result is an empty list.
                tempstr = new String(str.getBytes("utf-8"), "utf-8");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // One entry per char of tempstr, so a string of n chars gives n lookups.
            int[] codePoints = StringToIntArray(tempstr);
            Log.d("fontlib", "stringToStringArray.length=" + codePoints.length);
            for (int iCount = 0; iCount < codePoints.length; iCount++) {
                // A glyph that cannot be read or parsed is left out; the ones after it still are.
                try {
                // Record layout: 5-digit code point, 2-digit width, 2-digit height,
                // then from offset 12 the glyph bytes as 3-digit decimal numbers.
                String record = " ";
                String wordcode = "";
                String widthcode = "";
                String heightcode = "";
                if (strsize.equals("16*16")) {
                    // A 16*16 record is 108 bytes, e.g. code point 65 starts at byte 7020.
                    record = ReadRandomAccessFileTool.read(fontDir + "/font1616.dat", 108 * codePoints[iCount], 108);
                    wordcode = record.substring(0, 5);
                    widthcode = record.substring(5, 7);
                    heightcode = record.substring(7, 9);

                    record = record.substring(12, record.length());
                } else if (strsize.equals("32*32")) {
                    // A 32*32 record is 396 bytes; after the 12-byte header, 384 digits remain,
                    // giving 128 glyph bytes, 4 per row for 32 rows.
                    record = ReadRandomAccessFileTool.read(fontDir + "/font3232.dat", 396 * codePoints[iCount], 396);
                    wordcode = record.substring(0, 5);
                    widthcode = record.substring(5, 7);
                    heightcode = record.substring(7, 9);

                    record = record.substring(12, record.length());
                } else if (strsize.equals("40*40")) {
                    // A 40*40 record is 612 bytes; 600 digits give 200 glyph bytes, 5 per row for
                    // 40 rows.
                    record = ReadRandomAccessFileTool.read(fontDir + "/font4040.dat", 612 * codePoints[iCount], 612);
                    wordcode = record.substring(0, 5);
                    widthcode = record.substring(5, 7);
                    heightcode = record.substring(7, 9);
                    record = record.substring(12, record.length());
                } else if (strsize.equals("48*48")) {
                    // A 48*48 record is 876 bytes; 864 digits give 288 glyph bytes, 6 per row for
                    // 48 rows.
                    record = ReadRandomAccessFileTool.read(fontDir + "/font4848.dat", 876 * codePoints[iCount], 876);
                    wordcode = record.substring(0, 5);
                    widthcode = record.substring(5, 7);
                    heightcode = record.substring(7, 9);
                    record = record.substring(12, record.length());
                } else {
                    // Reached only when str has at least one char; for an empty str an unknown
                    // size still returns the empty list.
                    return null;
                }
                List<String> result = new ArrayList<String>();
                int count = record.length();
                // Splits the digits into 3-char groups; one or two trailing chars are dropped.
                while (count >= 3) {
                    result.add(record.substring(0, 3));
                    record = record.substring(3);
                    count = record.length();
                }

                byte[] asc = new byte[result.size()];
                Log.d("fontlib", "result.size()=" + result.size());
                for (int i = 0; i < result.size(); i++) {
                    // Values from 128 to 255 wrap to negative bytes but keep their bit pattern,
                    // e.g. 255 becomes -1. Non-numeric text throws, and the per-glyph catch skips
                    // the glyph.
                    int value = Integer.parseInt(result.get(i));
                    asc[i] = (byte) value;
                }

                int unicode = Integer.parseInt(wordcode);
                int real_width = Integer.parseInt(widthcode);
                int FontHight = Integer.parseInt(heightcode);

                Log.d("fontlib", "width=" + real_width);
                Log.d("fontlib", "height=" + FontHight);
                Log.d("fontlib", "unicode=" + unicode);
                if (strsize.equals("16*16")) {
                    // The stored width is widened by 2 and capped at 16. A stored 5 becomes 7,
                    // which takes every other byte, one byte per row, 16 bytes. A stored 10
                    // becomes 12, which keeps all 32 bytes. A width still at 0 or below adds no
                    // entry.
                    real_width = real_width + 2;
                    byte[] resData2 = new byte[16];
                    if (real_width >= 16) {
                        real_width = 16;
                    }
                    if ((real_width > 0) && (real_width <= 8)) {
                        for (int i = 0; i < 16; i++) {
                            resData2[i] = asc[i * 2];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData2, resData2.length));
                    }
                    if ((real_width > 8) && (real_width <= 16)) {
                        list.add(new Data(unicode, real_width, FontHight, asc, asc.length));
                    }
                } else if (strsize.equals("32*32")) {
                    // Widened by 3 and capped at 32, then each 4-byte row keeps ceil(width / 8)
                    // bytes. E.g. a stored 18 becomes 21, keeping 3 bytes per row, 96 bytes in
                    // all.
                    real_width = real_width + 3;
                    byte[] resData3 = new byte[96];
                    byte[] resData2 = new byte[64];
                    byte[] resData1 = new byte[32];
                    if (real_width >= 32) {
                        real_width = 32;
                    }
                    if ((real_width > 24) && (real_width <= 32)) {
                        list.add(new Data(unicode, real_width, FontHight, asc, asc.length));
                    } else if ((real_width > 16) && (real_width <= 24)) {
                        for (int i = 0; i < 32; i++) {
                            resData3[i * 3] = asc[i * 4];
                            resData3[i * 3 + 1] = asc[i * 4 + 1];
                            resData3[i * 3 + 2] = asc[i * 4 + 2];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData3, resData3.length));
                    } else if ((real_width > 8) && (real_width <= 16)) {
                        for (int i = 0; i < 32; i++) {
                            resData2[i * 2] = asc[i * 4];
                            resData2[i * 2 + 1] = asc[i * 4 + 1];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData2, resData2.length));
                    } else if ((real_width > 0) && (real_width <= 8)) {
                        for (int i = 0; i < 32; i++) {
                            resData1[i] = asc[i * 4];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData1, resData1.length));
                    }
                } else if (strsize.equals("40*40")) {
                    // Widened by 4 and capped at 40, then each 5-byte row keeps ceil(width / 8)
                    // bytes. E.g. a stored 30 becomes 34, keeping the full 200 bytes. The first
                    // range test is a separate if, but its range does not overlap the others.
                    real_width = real_width + 4;
                    byte[] resData4 = new byte[40 * 4];
                    byte[] resData3 = new byte[40 * 3];
                    byte[] resData2 = new byte[40 * 2];
                    byte[] resData1 = new byte[40];
                    if (real_width >= 40) {
                        real_width = 40;
                    }
                    if ((real_width > 32) && (real_width <= 40)) {
                        list.add(new Data(unicode, real_width, FontHight, asc, asc.length));

                    }
                    if ((real_width > 24) && (real_width <= 32)) {
                        for (int i = 0; i < 40; i++) {
                            resData4[i * 4] = asc[i * 5];
                            resData4[i * 4 + 1] = asc[i * 5 + 1];
                            resData4[i * 4 + 2] = asc[i * 5 + 2];
                            resData4[i * 4 + 3] = asc[i * 5 + 3];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData4, resData4.length));
                    } else if ((real_width > 16) && (real_width <= 24)) {
                        for (int i = 0; i < 40; i++) {
                            resData3[i * 3] = asc[i * 5];
                            resData3[i * 3 + 1] = asc[i * 5 + 1];
                            resData3[i * 3 + 2] = asc[i * 5 + 2];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData3, resData3.length));
                    } else if ((real_width > 8) && (real_width <= 16)) {
                        for (int i = 0; i < 40; i++) {
                            resData2[i * 2] = asc[i * 5];
                            resData2[i * 2 + 1] = asc[i * 5 + 1];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData2, resData2.length));
                    } else if ((real_width > 0) && (real_width <= 8)) {
                        for (int i = 0; i < 40; i++) {
                            resData1[i] = asc[i * 5];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData1, resData1.length));
                    }
                } else if (strsize.equals("48*48")) {
                    // Widened by 5 and capped at 48, then each 6-byte row keeps ceil(width / 8)
                    // bytes. E.g. a stored 12 becomes 17, keeping 3 bytes per row, 144 bytes in
                    // all.
                    real_width = real_width + 5;
                    byte[] resData5 = new byte[48 * 5];
                    byte[] resData4 = new byte[48 * 4];
                    byte[] resData3 = new byte[48 * 3];
                    byte[] resData2 = new byte[48 * 2];
                    byte[] resData1 = new byte[48];
                    if (real_width >= 48) {
                        real_width = 48;
                    }
                    if ((real_width > 40) && (real_width <= 48)) {
                        list.add(new Data(unicode, real_width, FontHight, asc, asc.length));
                    }
                    if ((real_width > 32) && (real_width <= 40)) {
                        for (int i = 0; i < 48; i++) {
                            resData5[i * 5] = asc[i * 6];
                            resData5[i * 5 + 1] = asc[i * 6 + 1];
                            resData5[i * 5 + 2] = asc[i * 6 + 2];
                            resData5[i * 5 + 3] = asc[i * 6 + 3];
                            resData5[i * 5 + 4] = asc[i * 6 + 4];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData5, resData5.length));
                    } else if ((real_width > 24) && (real_width <= 32)) {
                        for (int i = 0; i < 48; i++) {
                            resData4[i * 4] = asc[i * 6];
                            resData4[i * 4 + 1] = asc[i * 6 + 1];
                            resData4[i * 4 + 2] = asc[i * 6 + 2];
                            resData4[i * 4 + 3] = asc[i * 6 + 3];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData4, resData4.length));
                    } else if ((real_width > 16) && (real_width <= 24)) {
                        for (int i = 0; i < 48; i++) {
                            resData3[i * 3] = asc[i * 6];
                            resData3[i * 3 + 1] = asc[i * 6 + 1];
                            resData3[i * 3 + 2] = asc[i * 6 + 2];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData3, resData3.length));
                    } else if ((real_width > 8) && (real_width <= 16)) {
                        for (int i = 0; i < 48; i++) {
                            resData2[i * 2] = asc[i * 6];
                            resData2[i * 2 + 1] = asc[i * 6 + 1];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData2, resData2.length));
                    } else if ((real_width > 0) && (real_width <= 8)) {
                        for (int i = 0; i < 48; i++) {
                            resData1[i] = asc[i * 6];
                        }
                        list.add(new Data(unicode, real_width, FontHight, resData1, resData1.length));
                    }
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Entries follow the order of the chars that produced them.
        return list;
    }

    /**
     * String.codePointAt at each char index gives one int per char, so the result has exactly
     * str.length() entries.
     */
    private int[] StringToIntArray(String str) {
        int[] arr = new int[str.length()];
        try {
            for (int i = 0; i < str.length(); i++) {
                arr[i] = str.codePointAt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }
}
