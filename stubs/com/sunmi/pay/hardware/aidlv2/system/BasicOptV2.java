/*
 * Stand-in for the pay library's device calls, on the PayHardware stand-in.
 */
package com.sunmi.pay.hardware.aidlv2.system;

import android.os.RemoteException;

import sunmi.paylib.PayHardware;

public class BasicOptV2 {
    private final PayHardware hardware;

    public BasicOptV2(PayHardware hardware) {
        this.hardware = hardware;
    }

    public void buzzerOnDevice(int count, int frequency, int duration, int interval) throws RemoteException {
        // Only records it; the pay library sounds the buzzer.
        hardware.buzzes.add(count + " x " + frequency + " Hz " + duration + " ms, " + interval + " ms apart");
    }

    public void setScreenMode(int mode) throws RemoteException {
        hardware.screenMode = mode;
    }
}
