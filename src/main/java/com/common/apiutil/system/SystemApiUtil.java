/*
 * Both public methods lead to call, which loads SystemServiceManager by name, takes the object
 * registered as "SystemService" from the Context, and invokes the named no-argument method on it.
 * Every failure is printed and swallowed, so a caller never learns whether the bar changed. The
 * constructor releases the reflection limit before any call is made.
 */
package com.common.apiutil.system;

import android.content.Context;

import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Asks the device's system service, reached the way CanUtil2 reaches its own.
 */
public class SystemApiUtil {
    private static final String CLASS_NAME = "com.common.sdk.system.SystemServiceManager";
    private static final String SERVICE_NAME = "SystemService";
    private final Context mContext;

    public SystemApiUtil(Context mContext) {
        this.mContext = mContext;
        // Runs in the constructor, so every reflective call from this instance comes after it.
        SystemUtil.releaseReflectionLimit();
    }

    /**
     * synchronized, so show and hide on one instance never overlap.
     */
    public synchronized void showNavigationBar() {
        call("showNavigationBar");
    }

    public synchronized void hideNavigationBar() {
        call("hideNavigationBar");
    }

    private void call(String name) {
        try {
            // The class is looked up by name on every call, so a missing class or method surfaces
            // only when a call is made, and then it is printed, not thrown.
            Class<?> systemClass = Class.forName(CLASS_NAME);
            // With no service registered, owner is null; invoking an instance method on null
            // throws NullPointerException, which is caught below.
            Object owner = mContext.getSystemService(SERVICE_NAME);
            Method method = systemClass.getMethod(name);
            method.invoke(owner);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                 | IllegalArgumentException | NullPointerException | InvocationTargetException e) {
            // Errors thrown inside the service arrive wrapped in InvocationTargetException and are
            // printed here as well.
            e.printStackTrace();
        }
    }
}
