/*
 * Stand-in for the device SDK's ID card reader update callback type.
 */
package com.telpo.tps550.api.idcard;

public interface T2OReaderCallBack {
    void updateComplete(Boolean isSuccess);
}
