/*
 * Relays a proxied IUpdateCallBack.updateComplete(boolean) call to the wrapped callback, logging
 * each method seen and returning null.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IUpdateCallBackHandler implements InvocationHandler {

    private IUpdateCallBack mIUpdateCallBack;

    public IUpdateCallBackHandler(IUpdateCallBack obj) {
        mIUpdateCallBack = obj;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        String methodString = method + "";
        Log.d("tagg", methodString);
        if (mIUpdateCallBack != null) {
            if (methodString.contains("com.common.callback.IUpdateCallBack.updateComplete(boolean)") ) {
                // A primitive boolean parameter reaches invoke boxed in the argument array, which
                // is why it is read as a Boolean.
                Boolean isSuccess = (Boolean) objects[0];
                mIUpdateCallBack.updateComplete(isSuccess);
            }
        }
        return null;
    }
}
