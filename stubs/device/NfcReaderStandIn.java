/*
 * Stand-in for the Bluetooth NFC reader at the far end of the RFCOMM socket: it pairs itself with
 * Robolectric's default adapter, takes the frames written to it (00 00 FF, CCID message, checksum,
 * 00), checks their checksum and answers each with an acknowledgement, then 00 00 FF, the CCID
 * answer and its checksum. The card in its field comes from a card file: a line "ATR <hex>", then
 * lines "<C-APDU hex> <R-APDU hex>", where a C-APDU listed more than once gets its answers in turn;
 * '#' starts a comment.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NfcReaderStandIn {
    private static final Map<String, NfcReaderStandIn> READERS = new HashMap<>();
    private static final byte[] ACK = {0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00};
    private static final byte NO_ICC = 0x42;
    private static final byte ICC_MUTE = (byte) 0xFE;

    private volatile byte[] atr;
    private final Map<String, List<byte[]>> answers = new HashMap<>();
    private final Map<String, Integer> asked = new HashMap<>();

    /** Pairs a device under that address and name; a reader stands behind it when one is given. */
    public static void pair(String address, String name, NfcReaderStandIn reader) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        READERS.put(address, reader);
    }

    static NfcReaderStandIn at(String address) {
        return READERS.get(address);
    }

    public synchronized void insertCard(Path cardFile) throws IOException {
        answers.clear();
        asked.clear();
        byte[] cardAtr = null;
        for (String line : Files.readAllLines(cardFile)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words.length == 2 && words[0].equals("ATR")) {
                cardAtr = HexFormat.of().parseHex(words[1]);
            } else if (words.length == 2) {
                answers.computeIfAbsent(words[0].toUpperCase(), k -> new ArrayList<>()).add(HexFormat.of().parseHex(words[1]));
            }
        }
        if (cardAtr == null) {
            throw new IOException("no ATR line in " + cardFile);
        }
        atr = cardAtr;
    }

    public void removeCard() {
        atr = null;
    }

    private static byte checksum(byte[] data, int from, int count) {
        int sum = 0;
        for (int i = from; i < from + count; i++) {
            sum += data[i];
        }
        return (byte) -sum;
    }

    /** Serves the socket's frames until the host closes its end. */
    void serve(InputStream fromHost, OutputStream toHost) {
        try {
            while (true) {
                byte[] head = fromHost.readNBytes(13);
                if (head.length < 13) {
                    return;
                }
                int length = (head[4] & 0xff) | (head[5] & 0xff) << 8 | (head[6] & 0xff) << 16 | (head[7] & 0xff) << 24;
                byte[] rest = fromHost.readNBytes(length + 2);
                byte[] message = new byte[10 + length];
                System.arraycopy(head, 3, message, 0, 10);
                System.arraycopy(rest, 0, message, 10, length);
                if (rest.length < length + 2 || checksum(message, 0, message.length) != rest[length]) {
                    continue;
                }
                byte[] answer = answer(message);
                byte[] frame = new byte[ACK.length + 3 + answer.length + 1];
                System.arraycopy(ACK, 0, frame, 0, ACK.length);
                frame[ACK.length + 2] = (byte) 0xFF;
                System.arraycopy(answer, 0, frame, ACK.length + 3, answer.length);
                frame[frame.length - 1] = checksum(answer, 0, answer.length);
                toHost.write(frame);
                toHost.flush();
            }
        } catch (IOException e) {
            // The host closed the socket.
        }
    }

    private synchronized byte[] answer(byte[] message) {
        byte[] data = new byte[0];
        byte type = (byte) 0x80;
        byte status = 0;
        byte error = 0;
        if (message[0] == 0x63) {
            type = (byte) 0x81;
            // A card in the field is always reported as present but inactive (1), even after an
            // IccPowerOn (0x62) has answered its ATR; a CCID reader reports 0 once the card is
            // powered, and 1 only before that or after a power-off.
            status = (byte) (atr == null ? 0x02 : 0x01);
        } else if (atr == null) {
            status = NO_ICC;
            error = ICC_MUTE;
        } else if (message[0] == 0x62) {
            data = atr;
        } else if (message[0] == 0x6F) {
            String apdu = HexFormat.of().withUpperCase().formatHex(message, 10, message.length);
            List<byte[]> turns = answers.get(apdu);
            int turn = asked.merge(apdu, 1, Integer::sum) - 1;
            data = apdu.isEmpty() ? new byte[]{(byte) 0x90, 0x00}
                    : turns == null ? new byte[]{0x6D, 0x00} : turns.get(turn % turns.size());
        } else {
            status = 0x40;
        }
        byte[] answer = new byte[10 + data.length];
        answer[0] = type;
        answer[1] = (byte) data.length;
        answer[2] = (byte) (data.length >> 8);
        answer[5] = message[5];
        answer[6] = message[6];
        answer[7] = status;
        answer[8] = error;
        System.arraycopy(data, 0, answer, 10, data.length);
        return answer;
    }
}
