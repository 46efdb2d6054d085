/*
 * Bridges callbacks from a listener interface loaded by another class loader into this package's
 * CanOperationListener. CanUtil places this handler behind a dynamic proxy. When canInput fires,
 * invoke reads each field of the foreign CanRecvInfo by reflection, copies it into a local
 * CanRecvInfo and hands that to the wrapped listener.
 */
package com.common.apiutil.can;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class CanOperationListenerHandler implements InvocationHandler {
    private Context mContext;
    private CanOperationListener mCanOperationListener;
    public CanOperationListenerHandler(Context mContext, CanOperationListener mCanOperationListener) {
        this.mCanOperationListener = mCanOperationListener;
        this.mContext = mContext;
    }
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The method's string form includes its declaring class and parameter types, so only
        // canInput taking the foreign CanRecvInfo matches; every other call does nothing and
        // returns null.
        String methodStr = method + "";
        if(mCanOperationListener != null
                && methodStr.contains("com.common.sdk.can.CanOperationListener.canInput(com.common.sdk.can.CanRecvInfo)")){
            method.setAccessible(true);
            // Loaded through the context's loader because the foreign CanRecvInfo is a different
            // type from this package's CanRecvInfo.
            Class<?> CanRecvInfoClass = mContext.getClassLoader().loadClass("com.common.sdk.can.CanRecvInfo");
            Method getRecvIdMethod = CanRecvInfoClass.getMethod("getRecvId");
            Method getRecvDataMethod = CanRecvInfoClass.getMethod("getRecvData");
            Method getRecvDataLenMethod = CanRecvInfoClass.getMethod("getRecvDataLen");
            Method getFrameFormatMethod = CanRecvInfoClass.getMethod("getFrameFormat");
            Method getFrameTypeMethod = CanRecvInfoClass.getMethod("getFrameType");
            CanRecvInfo canRecvInfo= new CanRecvInfo();
            canRecvInfo.setRecvId((String) getRecvIdMethod.invoke(args[0]));
            canRecvInfo.setRecvData((byte[]) getRecvDataMethod.invoke(args[0]));
            canRecvInfo.setRecvDataLen((int) getRecvDataLenMethod.invoke(args[0]));
            canRecvInfo.setFrameFormat((int) getFrameFormatMethod.invoke(args[0]));
            canRecvInfo.setFrameType((int) getFrameTypeMethod.invoke(args[0]));
            mCanOperationListener.canInput(canRecvInfo);
        }
        return null;
    }
}
