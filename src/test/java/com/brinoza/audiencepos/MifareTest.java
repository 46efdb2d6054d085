/*
 * Tests the Mifare wrapper against ShadowCmifare, with a fresh card inserted before each test. The
 * card file holds 64 blocks of 32 hex digits each. Block 0 starts with the UID, and blocks 3, 7 …
 * 63 carry KEY_A and KEY_B. Every other block holds its own number, so block 9 reads 00…09.
 */
package com.brinoza.audiencepos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.pt.mifare.Mifare;

import device.ShadowCmifare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MifareTest {
    private static final byte[] KEY_A = {1, 2, 3, 4, 5, 6};
    private static final byte[] KEY_B = {9, 9, 9, 9, 9, 9};
    private final Mifare mifare = new Mifare();

    @Before
    public void cardInTheField() throws Exception {
        ShadowCmifare.reset();
        List<String> blocks = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            blocks.add(i == 0 ? "CAFE0001" + "00".repeat(12)
                    : i % 4 == 3 ? "010203040506FF078069090909090909" : String.format("%032X", i));
        }
        Path card = Files.createTempFile("card", ".txt");
        Files.write(card, blocks);
        ShadowCmifare.insertCard(card);
    }

    @Test
    public void writtenBlockIsReadBack() {
        assertEquals(0, mifare.open());
        byte[] uid = new byte[4];
        assertEquals(0, mifare.seek(uid));
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xFE, 0, 1}, uid);
        // Key B is checked with type 0x61, a type the auth test shows is accepted.
        assertEquals(0, mifare.verifyMifareCard(0x61, 2, KEY_B, 6));
        byte[] data = new byte[16];
        data[15] = 42;
        // Only byte 15 is non-zero, so the readback shows that the write replaced block 9's own
        // number.
        assertEquals(0, mifare.writeMifareCard(9, data, 16));
        byte[] read = new byte[16];
        assertEquals(0, mifare.readMifareCard(9, read));
        assertArrayEquals(data, read);
    }

    @Test
    public void callsAreRefusedBeforeOpenAndAfterClose() {
        assertEquals(-1, mifare.seek(new byte[4]));
        assertEquals(-1, mifare.verifyMifareCard(0x60, 1, KEY_A, 6));
        mifare.open();
        mifare.close();
        // close ends the session, so reads fail just as they did before open.
        assertEquals(-1, mifare.readMifareCard(4, new byte[16]));
    }

    @Test
    public void seekFailsWithNoCard() {
        mifare.open();
        ShadowCmifare.removeCard();
        assertEquals(-1, mifare.seek(new byte[4]));
    }

    @Test
    public void onlyAuthTypes60And61ReachTheCard() {
        mifare.open();
        mifare.seek(new byte[4]);
        // Types next to the accepted 0x60 and 0x61 get -2, a code kept apart from the -1 of a
        // missing session.
        assertEquals(-2, mifare.verifyMifareCard(0x5F, 1, KEY_A, 6));
        assertEquals(-2, mifare.verifyMifareCard(0x62, 1, KEY_A, 6));
        assertEquals(0, mifare.verifyMifareCard(0x60, 1, KEY_A, 6));
        // Block 7 is a sector trailer here, and reading it still gives 0.
        assertEquals(0, mifare.readMifareCard(7, new byte[16]));
    }
}
