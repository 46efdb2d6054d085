/*
 * Stand-in for the pay library's card reading calls, on the PayHardware stand-in.
 */
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.RemoteException;

import sunmi.paylib.PayHardware;

public class ReadCardOptV2 {
    private final PayHardware hardware;

    public ReadCardOptV2(PayHardware hardware) {
        this.hardware = hardware;
    }

    /** Waits for the next card presented to the reader, until it is cancelled. */
    public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeout) throws RemoteException {
        // Ignores cardType and timeout, which the pay library honours.
        hardware.startCheck(callback);
    }

    public void cancelCheckCard() throws RemoteException {
        hardware.cancelCheck();
    }
}
