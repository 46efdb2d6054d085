/*
 * Robolectric's Bluetooth socket with the reader stand-in at its far end: connecting starts the
 * NfcReaderStandIn paired under the device's address, and connecting and closing broadcast
 * ACL_CONNECTED and ACL_DISCONNECTED, as the system does.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket realSocket;

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, realSocket.getRemoteDevice()));
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        NfcReaderStandIn reader = NfcReaderStandIn.at(realSocket.getRemoteDevice().getAddress());
        if (reader == null) {
            throw new IOException("no reader answers at " + realSocket.getRemoteDevice().getAddress());
        }
        super.connect();
        Thread thread = new Thread(() -> reader.serve(getOutputStreamSink(), getInputStreamFeeder()), "reader stand-in");
        thread.setDaemon(true);
        thread.start();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }
}
