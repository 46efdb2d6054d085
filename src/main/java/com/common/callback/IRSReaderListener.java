/*
 * Receives each block of data a reader hands over.
 */
package com.common.callback;

public interface IRSReaderListener {
    void onRecvData(byte[] data);
}
