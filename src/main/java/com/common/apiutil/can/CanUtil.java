/*
 * Reaches a CAN bus service by reflection along one of two routes, chosen by
 * SystemUtil.isInstallServiceApk. One route is the system service named CanService, called through
 * the CanServiceManager class; the other is a CanUtil class loaded from the com.common.service
 * package and instantiated here. The constructor resolves clazz and owner once, and every other
 * method looks up a method on clazz by name and invokes it on owner. Failures are printed rather
 * than thrown: callers get -1, or 61447 when the method is not found.
 */
package com.common.apiutil.can;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.apiutil.CommonException;
import com.common.apiutil.NoClassObjectsException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CanUtil {
    /**
     * If the constructor fails, this or owner stays null; each later call then hits a
     * NullPointerException, prints a NoClassObjectsException and returns -1 or does nothing.
     */
    private Class clazz;
    private Object owner;
    /**
     * Set only on the service-package route; canRecv needs it there to load the foreign listener
     * interface.
     */
    private Context mContext;
    /**
     * Frame type and frame format values for canSend: data and remote map to 0 and 1, and so do
     * standard and extended.
     */
    public static final int DATA_FRAME_TYPE = 0;
    public static final int REMOTE_FRAME_TYPE = 1;
    public static final int STANDARD_FRAME_FORMAT = 0;
    public static final int EXTEND_FRAME_FORMAT = 1;
    private static String TAG = "CanUtil";

    public CanUtil(Context context) {
        SystemUtil.releaseReflectionLimit();
        try {
            // When the service package is not reported as installed, the framework service is
            // used; otherwise the package's own CanUtil is loaded and created through its
            // no-argument constructor.
            if(!SystemUtil.isInstallServiceApk()) {
                clazz = Class.forName("com.common.sdk.can.CanServiceManager");
                owner = context.getSystemService("CanService");
            }else{
                // CONTEXT_INCLUDE_CODE is needed so this context's class loader can load the
                // package's classes. Android refuses them unless the package runs as the system.
                mContext = context.createPackageContext("com.common.service", Context.CONTEXT_INCLUDE_CODE);
                clazz = mContext.getClassLoader().loadClass("com.common.sdk.can.CanUtil");
                owner = clazz.newInstance();
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException | SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
    }

    public synchronized int close() {
        try {
            Method method = clazz.getMethod("close");
            // InvocationTargetException, raised when the target method itself throws, is printed
            // and falls through to -1.
            return (int) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // 61447 is returned only when the named method is absent on clazz, so callers can tell
            // that case apart from other failures, which give -1.
            return 61447;
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return -1;
    }

    public synchronized int open(int baudRate) {
        try {
            Method method = clazz.getMethod("open", int.class);
            return (int) method.invoke(owner, baudRate);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return -1;
    }

    public synchronized int getStatus() {
        try {
            Method method = clazz.getMethod("getStatus");
            return (int) method.invoke(owner);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return -1;
    }

    public synchronized int setBitRate(int baudRate) {
        try {
            Method method = clazz.getMethod("setBitRate", int.class);
            return (int) method.invoke(owner, baudRate);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return -1;
    }

    public synchronized int canSend(int frameFormat, int frameType, String sendId, byte[] data) {
        try {
            Method method = clazz.getMethod("canSend", int.class, int.class,
                    String.class, byte[].class);
            return (int) method.invoke(owner, frameFormat, frameType, sendId, data);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 61447;
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        }
        return -1;
    }

    public synchronized void canRecv(CanOperationListener canOpListener) {
        try {
            // The same route check as the constructor decides how the listener is registered.
            if(!SystemUtil.isInstallServiceApk()) {
                // The lookup uses this package's CanOperationListener type, so the listener is
                // passed directly to addListener.
                Method method = clazz.getMethod("addListener", CanOperationListener.class);
                method.invoke(owner, canOpListener);
            }else{
                // The target's canRecv expects that package's own listener interface, so a proxy
                // implementing it is built around CanOperationListenerHandler, which converts each
                // received frame back into this package's types.
                Class CanOperationListenerClass = mContext.getClassLoader().loadClass("com.common.sdk.can.CanOperationListener");
                Method method = clazz.getMethod("canRecv", CanOperationListenerClass);
                CanOperationListenerHandler myHandler = new CanOperationListenerHandler(mContext, canOpListener);
                // The interface must be visible from the loader passed here, so mContext's loader
                // is used.
                Object myCallback = Proxy.newProxyInstance(mContext.getClassLoader(), new Class[]{CanOperationListenerClass}, myHandler);
                method.invoke(owner, myCallback);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }catch(NullPointerException e){
            new NoClassObjectsException().printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rethrows the target exception as WrongParamException when its string form names
     * WrongParamException; for any other exception it returns normally.
     */
    private static void throwException(InvocationTargetException e) throws CommonException {
        if(e.getTargetException().toString().contains("WrongParamException")) {
            throw new WrongParamException(e.getTargetException().getMessage());
        }
    }
}
