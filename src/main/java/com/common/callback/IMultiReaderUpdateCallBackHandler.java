/*
 * Relays a proxied updateComplete(java.lang.Boolean) call to an IMultiReaderUpdateCallBack. Any
 * other method, or a null callback, is ignored, and every call returns null.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IMultiReaderUpdateCallBackHandler implements InvocationHandler {

    private IMultiReaderUpdateCallBack mIMultiReaderUpdateCallBack;

    public IMultiReaderUpdateCallBackHandler(IMultiReaderUpdateCallBack obj) {
        mIMultiReaderUpdateCallBack = obj;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        String methodString = method + "";
        Log.d("tagg", methodString);
        if (mIMultiReaderUpdateCallBack != null) {
            if (methodString.contains("com.telpo.tps550.api.idcard.T2OReaderCallBack.updateComplete(java.lang.Boolean)") ) {
                // The matched signature declares java.lang.Boolean, so the argument is passed on
                // as the boxed object it arrives as.
                Boolean isSuccess = (Boolean) objects[0];
                mIMultiReaderUpdateCallBack.updateComplete(isSuccess);
            }
        }
        return null;
    }
}
