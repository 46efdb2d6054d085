/*
 * Stand-in for the Mifare reader's native driver (libmifare7003Plus), registered as the
 * Robolectric shadow of android.pt.Cmifare. A Mifare Classic 1K card is put in its field from a
 * card file: 64 lines of 32 hex digits, blocks 0 to 63, the UID in the first 4 bytes of block 0
 * and each sector's keys in its trailer (key A bytes 0-5, key B bytes 10-15).
 */
package device;

import android.pt.Cmifare;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

@Implements(Cmifare.class)
public class ShadowCmifare {
    private static final int BLOCKS = 64;
    private static byte[][] card;
    private static boolean open;
    private static int authenticatedSector = -1;

    public static void reset() {
        card = null;
        open = false;
        authenticatedSector = -1;
    }

    public static void insertCard(Path cardFile) throws IOException {
        List<String> lines = Files.readAllLines(cardFile);
        byte[][] blocks = new byte[BLOCKS][];
        for (int i = 0; i < BLOCKS; i++) {
            String hex = lines.get(i).trim();
            if (hex.length() != 32) {
                throw new IOException("block " + i + " is not 16 bytes of hex");
            }
            blocks[i] = HexFormat.of().parseHex(hex);
        }
        card = blocks;
        authenticatedSector = -1;
    }

    public static void removeCard() {
        card = null;
        authenticatedSector = -1;
    }

    @Implementation
    protected int open() {
        open = true;
        return 0;
    }

    @Implementation
    protected int close() {
        open = false;
        authenticatedSector = -1;
        return 0;
    }

    /** 0x03 with the UID in the buffer when a card is in the field. */
    @Implementation
    protected int seek(byte[] buff) {
        if (!open || card == null) {
            return -1;
        }
        System.arraycopy(card[0], 0, buff, 0, Math.min(4, buff.length));
        authenticatedSector = -1;
        return 0x03;
    }

    @Implementation
    protected int verifyMifareCard(int mode, int sector, byte[] key, int keyLen) {
        if (!open || card == null) {
            return -1;
        }
        if (sector < 0 || sector >= BLOCKS / 4 || key == null || keyLen != 6 || key.length < 6) {
            return -3;
        }
        byte[] trailer = card[sector * 4 + 3];
        int from = mode == 0x60 ? 0 : mode == 0x61 ? 10 : -1;
        if (from < 0 || !Arrays.equals(Arrays.copyOfRange(trailer, from, from + 6), Arrays.copyOf(key, 6))) {
            // A wrong key here only clears the authenticated sector, and the next verify works
            // without a new seek; a Mifare Classic card drops out of selection after a failed
            // authentication and must be found again first.
            authenticatedSector = -1;
            return -2;
        }
        authenticatedSector = sector;
        return 0;
    }

    @Implementation
    protected int readMifareCard(int blockNo, byte[] data) {
        if (!allowed(blockNo) || data == null || data.length < 16) {
            return -1;
        }
        // Trailer blocks come back whole, key A included, and no access bits are checked for reads
        // or writes; a Mifare Classic card always reads key A as zeros and allows each block's
        // reads and writes only as the sector's access bits grant.
        System.arraycopy(card[blockNo], 0, data, 0, 16);
        return 0;
    }

    @Implementation
    protected int writeMifareCard(int blockNo, byte[] data, int len) {
        if (!allowed(blockNo) || blockNo == 0 || data == null || len != 16 || data.length < 16) {
            return -1;
        }
        System.arraycopy(data, 0, card[blockNo], 0, 16);
        return 0;
    }

    private static boolean allowed(int blockNo) {
        return open && card != null && blockNo >= 0 && blockNo < BLOCKS && blockNo / 4 == authenticatedSector;
    }
}
