/*
 * Callback that receives decoded reader data as bytes; it has one method, so ApiUtilExample gives
 * it as a lambda.
 */
package com.common.callback;

public interface IDecodeReaderListener {
    void onRecvData(byte[] data);
}
