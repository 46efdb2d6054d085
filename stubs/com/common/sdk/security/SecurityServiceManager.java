/*
 * Stand-in for the device's tamper monitor system service ("security"). The state it reports is
 * set on it; until the monitor has reported a value, asking for it fails.
 */
package com.common.sdk.security;

public class SecurityServiceManager {
    public byte[] attackStatus;
    public byte[] attackRTCTime;
    public byte[] tamperIoStatus;
    public int beepEnable;
    public int bpkBeepEnable;

    private static byte[] reported(byte[] value) {
        if (value == null) {
            throw new IllegalStateException("the tamper monitor has not reported it");
        }
        return value.clone();
    }

    public byte[] getAttackStatus() {
        return reported(attackStatus);
    }

    public byte[] getAttackRTCTime() {
        return reported(attackRTCTime);
    }

    public byte[] getTamperIoStatus() {
        return reported(tamperIoStatus);
    }

    /** 0 turns the beep off and 1 on; anything else is refused. */
    public int setBeepEnable(int enable) {
        beepEnable = onOff(enable);
        return 0;
    }

    public int setBpkBeepEnable(int enable) {
        bpkBeepEnable = onOff(enable);
        return 0;
    }

    private static int onOff(int enable) {
        if (enable != 0 && enable != 1) {
            throw new IllegalArgumentException("enable must be 0 or 1");
        }
        return enable;
    }
}
