/*
 * Calls a CAN service, fetched from the context by the name CanService, through reflection on the
 * CanServiceManager class. Unlike CanUtil, it caches nothing: each synchronized method loads the
 * class, fetches the service and looks up its method on every call. Integer-returning methods
 * start from 61448 and switch to 61447 when the class or method cannot be found. Otherwise they
 * take the service's result, and every other failure is printed and leaves 61448.
 */
package com.common.apiutil.can;

import android.content.Context;

import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CanUtil2 {
    private static final String CLASS_NAME = "com.common.sdk.can.CanServiceManager";
    private static final String SERVICE_NAME = "CanService";
    /**
     * ID type and remote-request values that write passes on as CAN_IDE and CAN_RTR.
     */
    public static final int CAN_ID_STANDARD = 0;
    public static final int CAN_ID_EXTENDED = 4;
    public static final int CAN_RTR_DATA = 0;
    public static final int CAN_RTR_REMOTE = 2;
    /**
     * Held for the life of the object so that each call can look up the service afresh.
     */
    private final Context mContext;
    public CanUtil2(Context mContext) {
        this.mContext = mContext;
        SystemUtil.releaseReflectionLimit();
    }

    public synchronized int configMode(int CAN_SJW, int CAN_BS1, int CAN_BS2, int CAN_Prescaler, int CAN_MODE) {
        // The default result, kept when invocation fails for any reason other than a missing class
        // or method, or when the service returns null.
        int ret = 61448;
        try {
            Class<?> canClass = Class.forName(CLASS_NAME);
            Object owner = mContext.getSystemService(SERVICE_NAME);
            Method method = canClass.getMethod("configMode",int.class,int.class,int.class
                    ,int.class,int.class);
            // Boxed as Integer so that a null return leaves ret at 61448 instead of failing on
            // unboxing.
            Integer tmp = (Integer) method.invoke(owner,CAN_SJW, CAN_BS1, CAN_BS2
                    , CAN_Prescaler, CAN_MODE);
            if (tmp != null) {
                ret = tmp;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = 61447;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = 61447;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Follows the same lookup and fallback sequence as configMode, forwarding its eight int
     * arguments in order.
     */
    public synchronized int configFilter(int CAN_FilterNumber, int CAN_FilterMode, int CAN_FilterScale, int CAN_FilterIdHigh, int CAN_FilterIdLow, int CAN_FilterMaskIdHigh, int CAN_FilterMaskIdLow, int CAN_FilterActivation){
        int ret = 61448;
        try {
            Class<?> canClass = Class.forName(CLASS_NAME);
            Object owner = mContext.getSystemService(SERVICE_NAME);
            Method method = canClass.getMethod("configFilter",int.class,int.class,int.class
                    ,int.class,int.class,int.class,int.class,int.class);
            Integer tmp = (Integer)method.invoke(owner,CAN_FilterNumber, CAN_FilterMode, CAN_FilterScale
                    , CAN_FilterIdHigh, CAN_FilterIdLow, CAN_FilterMaskIdHigh, CAN_FilterMaskIdLow, CAN_FilterActivation);
            if(tmp != null) {
                ret = tmp;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = 61447;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = 61447;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Passes ID, CAN_IDE and CAN_RTR (see the constants above), data and len straight to the
     * service's write and returns its code, with the same fallbacks as configMode.
     */
    public synchronized int write(int CAN_ID, int CAN_IDE, int CAN_RTR, byte[] data, int len){
        int ret = 61448;
        try {
            Class<?> canClass = Class.forName(CLASS_NAME);
            Object owner = mContext.getSystemService(SERVICE_NAME);
            Method method = canClass.getMethod("write",int.class,int.class,int.class
                    ,byte[].class,int.class);
            Integer tmp = (Integer)method.invoke(owner,CAN_ID, CAN_IDE, CAN_RTR, data, len);
            if(tmp != null) {
                ret = tmp;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = 61447;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = 61447;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns whatever byte array the service's read yields for len and timeoutMs; there is no
     * error code here, so every failure, including a missing class or method, returns null.
     */
    public synchronized byte[] read(int len, int timeoutMs){
        byte[] ret = null;
        try {
            Class<?> canClass = Class.forName(CLASS_NAME);
            Object owner = mContext.getSystemService(SERVICE_NAME);
            Method method = canClass.getMethod("read",int.class, int.class);
            ret = (byte[])method.invoke(owner, len, timeoutMs);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
