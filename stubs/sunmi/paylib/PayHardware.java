/*
 * Plain stand-in for the pay device's card reader, buzzer and screen. A card check waits until
 * a card is presented to it (or a read fails); buzzes and the screen mode are kept for reading.
 */
package sunmi.paylib;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

import java.util.ArrayList;
import java.util.List;

public class PayHardware {
    private static PayHardware current = new PayHardware();

    private SunmiPayKernel.ConnectCallback connection;
    private CheckCardCallbackV2 waiting;
    public final List<String> buzzes = new ArrayList<>();
    public int screenMode = 0;

    public static PayHardware get() {
        return current;
    }

    /** Takes the device away: the connected kernel is told, and the next init finds a new one. */
    public static void remove() {
        PayHardware old = current;
        current = new PayHardware();
        if (old.connection != null) {
            old.connection.onDisconnectPaySDK();
        }
    }

    void connect(SunmiPayKernel.ConnectCallback callback) {
        connection = callback;
        callback.onConnectPaySDK();
    }

    public synchronized void startCheck(CheckCardCallbackV2 callback) {
        waiting = callback;
    }

    public synchronized void cancelCheck() {
        waiting = null;
    }

    public synchronized boolean isChecking() {
        return waiting != null;
    }

    /** Presents an RF card; returns false when no check was waiting for it. */
    public boolean presentCard(String uid) throws RemoteException {
        CheckCardCallbackV2 callback = take();
        if (callback == null) {
            return false;
        }
        callback.findRFCard(uid);
        return true;
    }

    /** Makes the waiting check fail; returns false when no check was waiting. */
    public boolean failRead(int code, String message) throws RemoteException {
        CheckCardCallbackV2 callback = take();
        if (callback == null) {
            return false;
        }
        callback.onError(code, message);
        return true;
    }

    private synchronized CheckCardCallbackV2 take() {
        CheckCardCallbackV2 callback = waiting;
        waiting = null;
        return callback;
    }
}
