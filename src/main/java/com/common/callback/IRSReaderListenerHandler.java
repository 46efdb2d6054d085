/*
 * Relays a proxied IRSReaderListener.onRecvData(byte[]) call to the wrapped listener. Any other
 * method is only logged, and every call returns null.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IRSReaderListenerHandler implements InvocationHandler {

    private IRSReaderListener mIRSReaderListener;

    public IRSReaderListenerHandler(IRSReaderListener obj) {
        mIRSReaderListener = obj;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        String methodString = method + "";
        Log.d("tagg", methodString);
        if (mIRSReaderListener != null) {
            if (methodString.contains("com.common.callback.IRSReaderListener.onRecvData(byte[])")) {
                byte[] tag = (byte[]) objects[0];
                mIRSReaderListener.onRecvData(tag);
            }

        }
        return null;
    }
}
