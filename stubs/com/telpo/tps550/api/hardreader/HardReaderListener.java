/*
 * Stand-in for the device SDK's hard reader listener type.
 */
package com.telpo.tps550.api.hardreader;

public interface HardReaderListener {
    void discoveryData(byte[] data);
}
