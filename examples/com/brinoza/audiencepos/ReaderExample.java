/*
 * Runs the Bluetooth NFC reader and three card classes against card data files. A reader is paired
 * and opened with an activity as its event listener, and the main looper is idled so the
 * connection event is delivered. Each card file is then inserted in turn and the matching card
 * class is connected: the ICASH card is read, a wrong class is tried on it, the health card is
 * read, and FISC2 commands run one by one. An SCException from any step is printed by show, and
 * the run continues.
 */
package com.brinoza.audiencepos;

import static com.brinoza.audiencepos.PanelExample.hex;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.obviza.ccid.BTEventListener;
import com.obviza.ccid.BTNfcReader;
import com.obviza.smartcard.FISC2Card;
import com.obviza.smartcard.HealthCard;
import com.obviza.smartcard.ICASHCard;
import com.obviza.smartcard.SCException;

import device.NfcReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The Bluetooth NFC reader and the cards on the reader stand-in.
 * -Dargs="ICASH_CARD_FILE HEALTH_CARD_FILE FISC2_CARD_FILE"
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * Built through Robolectric as a live activity; it prints each connection event, and the
     * event's place in the output shows when it was delivered.
     */
    public static class EventActivity extends Activity implements BTEventListener {
        @Override
        public void onConnected() {
            System.out.println("  onConnected");
        }

        @Override
        public void onDisConnected() {
            System.out.println("  onDisConnected");
        }
    }

    /**
     * Like Callable but throws only SCException, so show can catch that one type while any other
     * exception still stops the run.
     */
    interface Step {
        Object run() throws SCException;
    }

    /**
     * A null result prints as the bare label and a byte array as hex; on SCException the message
     * prints, followed by the cause's message when there is a cause.
     */
    private static void show(String what, Step step) {
        try {
            Object result = step.run();
            System.out.println(what + (result == null ? "" : ": " + (result instanceof byte[] ? hex((byte[]) result) : result)));
        } catch (SCException e) {
            System.out.println(what + " refused: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")"));
        }
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        if (args.length != 3) {
            throw new IllegalArgumentException("-Dargs=\"ICASH_CARD_FILE HEALTH_CARD_FILE FISC2_CARD_FILE\"");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Before any pairing, shows how Open reports that no reader is paired.
        show("Open with no reader paired", () -> {
            new BTNfcReader(adapter).Open();
            return null;
        });
        NfcReaderStandIn standIn = new NfcReaderStandIn();
        // Two devices are paired: one with an empty name backed by standIn, and one named
        // "Headset" with nothing behind it. getReaders then shows how many bonded devices it
        // accepts, and readers.get(0) throws if it accepted none.
        NfcReaderStandIn.pair("00:11:22:33:44:55", "", standIn);
        NfcReaderStandIn.pair("66:77:88:99:AA:BB", "Headset", null);
        List<BTNfcReader> readers = BTNfcReader.getReaders(adapter);
        System.out.println("getReaders: " + readers.size() + " of " + adapter.getBondedDevices().size() + " paired devices");
        BTNfcReader reader = readers.get(0);
        // Set before Open so the connection callback has a listener to reach.
        reader.setEventListener(Robolectric.buildActivity(EventActivity.class).setup().get());
        show("Open", () -> {
            reader.Open();
            return null;
        });
        // Idling the main looper runs the queued main-thread work; that is when onConnected can
        // print.
        shadowOf(Looper.getMainLooper()).idle();
        // Checked once before the first card is inserted and once after.
        show("isCardPresent", reader::isCardPresent);

        standIn.insertCard(Paths.get(args[0]));
        show("isCardPresent", reader::isCardPresent);
        show("ConnectCard ICASHCard", () -> {
            ICASHCard card = (ICASHCard) reader.ConnectCard(ICASHCard.class.getName(), BTNfcReader.CARD_TYPE_A);
            card.ReadICASH();
            return "balance " + card.Balance + ", card number " + card.CardNumber + ", points " + card.Point
                    + ", valid " + card.ValidFromDate + " to " + card.ValidToDate + ", log " + Arrays.toString(card.TxnLog);
        });
        // Asks for a HealthCard while the ICASH card is still inserted, to show the refusal for a
        // card of another kind.
        show("ConnectCard HealthCard on the ICASH card", () -> reader.ConnectCard(HealthCard.class.getName(), BTNfcReader.CARD_TYPE_A));
        show("DisConnectCard", () -> {
            reader.DisConnectCard();
            return null;
        });

        standIn.insertCard(Paths.get(args[1]));
        show("ConnectCard HealthCard", () -> {
            HealthCard card = (HealthCard) reader.ConnectCard(HealthCard.class.getName(), BTNfcReader.CARD_TYPE_A);
            card.ReadCard();
            return "number " + card.CardNumber + ", name " + card.Name + ", ID " + card.ID + ", birthday " + card.BirthDay
                    + ", gender " + card.Gender + ", issued " + card.IssuedDate;
        });

        standIn.insertCard(Paths.get(args[2]));
        // A one-element array lets the lambda store the card. If ConnectCard throws, fisc[0] stays
        // null and every later card step throws NullPointerException, which show does not catch.
        FISC2Card[] fisc = new FISC2Card[1];
        show("ConnectCard FISC2Card", () -> fisc[0] = (FISC2Card) reader.ConnectCard(FISC2Card.class.getName(), BTNfcReader.CARD_TYPE_A));
        FISC2Card card = fisc[0];
        // The same four bytes are written by every update and write step below.
        byte[] data = {0x11, 0x22, 0x33, 0x44};
        show("SelectPF", () -> {
            card.SelectPF();
            return null;
        });
        show("SelectDF 0x1001", () -> {
            card.SelectDF(0x1001);
            return null;
        });
        show("SelectEF 0x1002", () -> {
            card.SelectEF(0x1002);
            return null;
        });
        show("SelectEF 0x7777", () -> {
            card.SelectEF(0x7777);
            return null;
        });
        show("VerifyPIN 1234", () -> {
            card.VerifyPIN("1234");
            return null;
        });
        // Reads 4 bytes of record 1; the next call asks for 255 bytes to show how an oversized
        // length is answered.
        show("ReadRecord 1", () -> card.ReadRecord((byte) 1, 4));
        show("ReadRecord of 255 bytes", () -> card.ReadRecord((byte) 1, 255));
        show("UpdateRecord 1", () -> {
            card.UpdateRecord((byte) 1, data);
            return null;
        });
        show("WriteRecord 2", () -> {
            card.WriteRecord((byte) 2, data);
            return null;
        });
        show("ReadData 0x0010", () -> card.ReadData(0x0010, 4));
        show("UpdateData 0x0010", () -> {
            card.UpdateData(0x0010, data);
            return null;
        });
        // This write returns a value, which show prints as hex when it is a byte array.
        show("WriteRecord_W_SNUM_TAC 0x0001", () -> card.WriteRecord_W_SNUM_TAC(0x0001, data));
        show("ReadBinary", card::ReadBinary);
        show("GenerateRandom", card::GenerateRandom);
        show("TerminalAuthentication", () -> {
            card.TerminalAuthentication((byte) 1, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
            return null;
        });
        show("TestTDA", reader::TestTDA);
        show("DisConnectCard", () -> {
            reader.DisConnectCard();
            return null;
        });
        // Close comes before the idle, so onDisConnected prints after the "Close" line.
        reader.Close();
        System.out.println("Close");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
