/*
 * Forwards proxied input events to an IInputListener by matching each method's signature text: key
 * input and wiegand card bytes go to the methods of the same name, and physical(int,int) is folded
 * into input. Unmatched methods and a null listener do nothing, and every call returns null.
 */
package com.common.callback;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class IInputListenerHandler implements InvocationHandler {

    private IInputListener mIInputListener;

    public IInputListenerHandler(IInputListener obj) {
        mIInputListener = obj;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        String methodString = method + "";
        Log.d("tagg", methodString);
        if (mIInputListener != null) {
            if (methodString.contains("com.common.pos.api.util.InputListener.input(int,int)") ) {
                int keyValue = (int) objects[0];
                int keyFlag = (int) objects[1];
                mIInputListener.input(keyValue, keyFlag);
            } else if (methodString.contains("com.common.pos.api.util.InputListener.wiegandInput(byte[])")) {
                byte[] card = (byte[]) objects[0];
                mIInputListener.wiegandInput(card);

            } else if (methodString.contains("com.common.pos.api.util.InputListener.physical(int,int)")) {
                // Physical positions are shifted by one before reaching input, so a position of 0
                // arrives as 1.
                int position = (int) objects[0] + 1;
                int keyFlag = (int) objects[1];
                mIInputListener.input(position, keyFlag);
            }
        }
        return null;
    }
}
