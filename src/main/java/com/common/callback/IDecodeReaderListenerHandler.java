/*
 * Forwards calls made on a dynamic proxy to an IDecodeReaderListener, turning either a hardware
 * reader's discoveryData(byte[]) or the listener's own onRecvData(byte[]) into onRecvData.
 */
package com.common.callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IDecodeReaderListenerHandler implements InvocationHandler {

    private IDecodeReaderListener mIDecodeReaderListener;

    public IDecodeReaderListenerHandler(IDecodeReaderListener obj) {
        mIDecodeReaderListener = obj;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        // The method is matched by the text of its full signature, so other methods, or a null
        // listener, do nothing and return null.
        String methodString = method + "";
        if (mIDecodeReaderListener != null) {
            if (methodString.contains("com.telpo.tps550.api.hardreader.HardReaderListener.discoveryData(byte[])")) {
                byte[] tag = (byte[]) objects[0];
                mIDecodeReaderListener.onRecvData(tag);

            } else if (methodString.contains("com.common.callback.IDecodeReaderListener.onRecvData(byte[])")) {
                byte[] tag = (byte[]) objects[0];
                mIDecodeReaderListener.onRecvData(tag);
            }

        }
        return null;
    }
}
