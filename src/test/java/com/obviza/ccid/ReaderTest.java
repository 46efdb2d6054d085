/*
 * Tests BTNfcReader against NfcReaderStandIn, a paired Bluetooth device that answers from a card
 * script. A script starts with an ATR line, then lists C-APDUs in hex, each followed by its R-APDU
 * with the status word. FISC2Card, HealthCard and ICASHCard are run through ConnectCard and
 * through their read and write commands. The wired helper swaps the socket streams for byte
 * arrays, so framing, checksums and the CCID answer checks can be tested byte by byte.
 */
package com.obviza.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.obviza.smartcard.FISC2Card;
import com.obviza.smartcard.HealthCard;
import com.obviza.smartcard.ICASHCard;
import com.obviza.smartcard.SCException;

import device.NfcReaderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * A card that has only an ATR and answers the SELECT of its application with 9000.
     */
    private static final String FISC2 = "ATR 3B00\n00A4040008A000000172950001 9000\n";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final NfcReaderStandIn standIn = new NfcReaderStandIn();
    private final List<String> events = new ArrayList<>();
    private BTNfcReader reader;

    /**
     * Robolectric needs a public static Activity to build; events is set after setup.
     */
    public static class Listener extends Activity implements BTEventListener {
        List<String> events;

        public void onConnected() {
            events.add("connected");
        }

        public void onDisConnected() {
            events.add("disconnected");
        }
    }

    @Before
    public void pairedReader() throws Exception {
        NfcReaderStandIn.pair("00:11:22:33:44:55", "", standIn);
        NfcReaderStandIn.pair("66:77:88:99:AA:BB", "Headset", null);
        List<BTNfcReader> readers = BTNfcReader.getReaders(adapter);
        assertEquals(1, readers.size());
        reader = readers.get(0);
    }

    private void insert(String card) throws Exception {
        Path file = Files.createTempFile("card", ".txt");
        Files.writeString(file, card);
        standIn.insertCard(file);
    }

    /**
     * Builds a READ RECORD answer: two zero bytes, then offset zero bytes, then the field, then
     * zeros up to 82 bytes (164 hex digits, the Le of 0x52), then 9000; rec(4, "00000250") puts
     * 00000250 at bytes 6 to 9.
     */
    private static String rec(int offset, String hex) {
        StringBuilder data = new StringBuilder("0000" + "00".repeat(offset) + hex);
        while (data.length() < 164) {
            data.append("00");
        }
        return data + "9000";
    }

    @Test
    public void openConnectsAndCloseDisconnects() throws Exception {
        Listener listener = Robolectric.buildActivity(Listener.class).setup().get();
        listener.events = events;
        reader.setEventListener(listener);
        reader.Open();
        // The connect event reaches the listener only once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.isCardPresent());
        insert(FISC2);
        assertTrue(reader.isCardPresent());
        reader.Close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected", "disconnected"), events);
        reader.Open();
        standIn.removeCard();
        reader.Close();
        // Close still disconnects the socket after the card is taken out.
        assertFalse(reader.socket.isConnected());
        // A reader built straight on the adapter, not taken from getReaders, cannot Open.
        assertThrows(SCException.class, () -> new BTNfcReader(adapter).Open());
    }

    @Test
    public void icashCardIsReadWhole() throws Exception {
        insert("ATR 3B00\n00A4040008A000000172950001 9000\n005C950708 30303031323530309000\n"
                + "00A40300 9000\n00A40100027110 9000\n00A40200027101 9000\n00A40100027011 9000\n"
                + "00A40200027003 9000\n00A40200027004 9000\n00A40200027009 9000\n"
                + "00B2020452 " + rec(0, "3132333435") + "\n00B2010452 " + rec(4, "00000250") + "\n"
                + "00B2020452 " + rec(4, "00000150") + "\n00B2010452 " + rec(0, "20281231") + "\n"
                + "00B2020452 " + rec(0, "20260101") + "\n"
                + "00B2010452 " + rec(10, "20261130" + "00".repeat(17) + "31" + "3030303030313230") + "\n"
                + "00B2020452 " + rec(10, "20261201" + "00".repeat(17) + "51" + "3030303030303530") + "\n"
                + "00B2030452 " + rec(10, "20261203" + "00".repeat(17) + "31" + "3030303030303735") + "\n"
                + "00B2040452 " + rec(10, "20261204" + "00".repeat(17) + "51" + "3030303031303030") + "\n");
        reader.Open();
        ICASHCard card = (ICASHCard) reader.ConnectCard(ICASHCard.class.getName(), BTNfcReader.CARD_TYPE_A);
        // The script holds the SELECT FILE and READ RECORD lines for ReadICASH, with records built
        // at offsets 0, 4 and 10 for the fields asserted below.
        card.ReadICASH();
        assertEquals(12500, card.Balance);
        assertEquals("12345", card.CardNumber.trim());
        assertEquals(400, card.Point);
        assertEquals("20281231", card.ValidToDate);
        assertEquals("20260101", card.ValidFromDate);
        // TxnLog entries join a date and an amount with one space; index 0 is not checked.
        assertEquals("20261130 120", card.TxnLog[1]);
        assertEquals("20261201 50", card.TxnLog[2]);
        assertEquals("20261203 75", card.TxnLog[3]);
        assertEquals("20261204 1000", card.TxnLog[4]);
        // The same card is refused as a HealthCard.
        assertThrows(SCException.class, () -> reader.ConnectCard(HealthCard.class.getName(), BTNfcReader.CARD_TYPE_A));
    }

    @Test
    public void healthCardIsRead() throws Exception {
        String name = "B3AFA46AA4E5";
        // One GET DATA answer carries all six fields back to back and ends in 9000.
        insert("ATR 3B00\n00A4040010D1580000010000000000000000001100 9000\n00CA110002000000 "
                + "303030303132333435363738" + name + "00".repeat(14) + "41313233343536373839"
                + "30373530313031" + "4D" + "31313030313031" + "9000\n");
        reader.Open();
        HealthCard card = (HealthCard) reader.ConnectCard(HealthCard.class.getName(), BTNfcReader.CARD_TYPE_A);
        card.ReadCard();
        assertEquals("000012345678", card.CardNumber);
        assertEquals("\u9673\u5927\u6587", card.Name);
        assertEquals("A123456789", card.ID);
        assertEquals("0750101", card.BirthDay);
        assertEquals("M", card.Gender);
        assertEquals("1100101", card.IssuedDate);
    }

    @Test
    public void fisc2CommandsReachTheCard() throws Exception {
        insert(FISC2 + "00A40300 9000\n00A40100021001 9000\n00A40200021002 9000\n00A40200027777 6A82\n"
                + "00200010081234FFFFFFFFFFFF 9000\n00B2010406 0000AABBCCDD9000\n00CA001004 010203049000\n"
                + "00D600100411223344 9000\n00E20001041122334400 A1B2C3D49000\nFFF46000016E000F 00119000\n"
                + "00DC01040411223344 9000\n00A40300 6A82\n");
        reader.Open();
        FISC2Card card = (FISC2Card) reader.ConnectCard(FISC2Card.class.getName(), BTNfcReader.CARD_TYPE_A);
        card.SelectPF();
        card.SelectDF(0x1001);
        card.SelectEF(0x1002);
        card.VerifyPIN("1234");
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, card.ReadRecord((byte) 1, 4));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, card.ReadData(0x0010, 4));
        byte[] data = {0x11, 0x22, 0x33, 0x44};
        card.UpdateData(0x0010, data);
        card.UpdateRecord((byte) 1, data);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, card.WriteRecord_W_SNUM_TAC(1, data));
        // TestTDA gives the raw answer as hex bytes, each led by a space, with the status word
        // included.
        assertEquals(" 00 11 90 00", reader.TestTDA());
        SCException noFile = assertThrows(SCException.class, () -> card.SelectEF(0x7777));
        assertEquals("no file: 0x7777", noFile.getMessage());
        // The 6A82 answer is wrapped: SelectEF names the missing file and keeps the status error
        // as the cause.
        assertEquals("SELECT FILE SW1/2 error: 6A82", noFile.getCause().getMessage());
        // The script's second SELECT PF answers 6A82, which SelectPF reports as no parent file.
        assertEquals("no parent file", assertThrows(SCException.class, card::SelectPF).getMessage());
        // The script has no line for a READ RECORD of 255 bytes, and the call fails.
        assertThrows(SCException.class, () -> card.ReadRecord((byte) 1, 255));
        reader.DisConnectCard();
        standIn.removeCard();
        SCException noCard = assertThrows(SCException.class, () -> reader.ConnectCard(FISC2Card.class.getName(), 0));
        // With the card gone the power-on reply has a failed status, and exchange reports its
        // error byte, FE.
        assertEquals("CCID command failed, error FE", noCard.getMessage());
    }

    /** A reader whose socket is these streams. */
    private static BTNfcReader wired(ByteArrayOutputStream out, String in) {
        BTNfcReader wired = new BTNfcReader(null);
        wired.outputStream = out;
        wired.inputStream = new ByteArrayInputStream(HexFormat.of().parseHex(in));
        // A short timeout of 50 makes reads that run out of input fail quickly.
        wired.timeout = 50;
        return wired;
    }

    @Test
    public void writeFramesTheMessageWithItsChecksum() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wired(out, "").Write(new byte[]{0x01, 0x02, (byte) 0xFF});
        // The frame is 00 00 FF, then the message, a checksum and 00; FE brings the message sum
        // 0x102 up to 0x200, a multiple of 256.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xFF, 0x01, 0x02, (byte) 0xFF, (byte) 0xFE, 0}, out.toByteArray());
    }

    @Test
    public void readChecksLengthChecksumAndTime() throws Exception {
        String ack = "0000FF00FF00";
        String dataBlock = "80020000000000000000" + "9000";
        // Read skips the six-byte acknowledgement and the 00 00 FF start, then returns the message
        // with its checksum EE, as CardReaderBase expects; 80 + 02 + 90 + EE = 0x200.
        assertArrayEquals(new byte[]{(byte) 0x80, 2, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0, (byte) 0xEE},
                wired(null, ack + "0000FF" + dataBlock + "EE").Read());
        assertEquals("respond CRC error", assertThrows(SCException.class,
                () -> wired(null, ack + "0000FF" + dataBlock + "00").Read()).getMessage());
        // The message stops after three bytes, so Read waits out the timeout.
        assertTrue(assertThrows(SCException.class, () -> wired(null, ack + "0000FF800001").Read()).getMessage().contains("read timeout"));
        // Length bytes FF 01 00 00 declare 511 bytes, which Read refuses outright.
        assertEquals("respond too long", assertThrows(SCException.class,
                () -> wired(null, ack + "0000FF80FF01000000").Read()).getMessage());
    }

    @Test
    public void ccidAnswersOfTheWrongKindOrFailedAreRefused() {
        String ack = "0000FF00FF00";
        // A SlotStatus where a DataBlock is due, then a DataBlock of another sequence number.
        assertThrows(SCException.class, () -> wired(new ByteArrayOutputStream(), ack + "0000FF81000000000000000000" + "7F").Transmit(new byte[]{0}));
        assertThrows(SCException.class, () -> wired(new ByteArrayOutputStream(), ack + "0000FF80000000000001000000" + "7F").Transmit(new byte[]{0}));
        // Status 0x40 has the failed bits set, so exchange reports byte 8, F6, as the error; a
        // fresh reader starts at sequence 0, which this answer matches.
        assertEquals("CCID command failed, error F6", assertThrows(SCException.class,
                () -> wired(new ByteArrayOutputStream(), ack + "0000FF80000000000000" + "40F600" + "4A").Transmit(new byte[]{0})).getMessage());
    }
}
