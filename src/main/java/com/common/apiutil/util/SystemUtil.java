/*
 * Two static helpers that never throw. releaseReflectionLimit calls
 * VMRuntime.setHiddenApiExemptions through reflection on Android P and later. isInstallServiceApk
 * asks the current application's PackageManager for com.common.service. Any failure ends in doing
 * nothing or in false.
 */
package com.common.apiutil.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class SystemUtil {

    private static final String SERVICE_APK = "com.common.service";

    /**
     * Exempts every hidden API from Android's reflection limit, so that the reflective calls
     * after it reach the device's service classes. Where there is no such limit it does nothing.
     */
    public static void releaseReflectionLimit() {
        // Hidden-API checks begin at P (API 28); below that the method returns at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // Looked up through reflection itself, so the lookup is made as the system's own.
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            // A null parameter array passed to getDeclaredMethod means no parameters, which is how
            // the no-argument getRuntime is found.
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", null);
            Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntime, "setHiddenApiExemptions", new Class[]{String[].class});
            // The single prefix "L" begins every class type descriptor, which is why it matches
            // all members.
            setExemptions.invoke(getRuntime.invoke(null), new Object[]{new String[]{"L"}});
        } catch (Throwable e) {
            // No such limit here.
        }
    }

    /**
     * Whether the device's service app is installed, asked of the running application.
     */
    public static boolean isInstallServiceApk() {
        try {
            // ActivityThread.currentApplication is reached by reflection, so no Context has to be
            // passed in.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // Flags 0: only whether the package exists matters, and NameNotFoundException means it
            // is not installed.
            app.getPackageManager().getPackageInfo(SERVICE_APK, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            // Any other failure, such as there being no current application, is printed and
            // counted as not installed.
            e.printStackTrace();
            return false;
        }
    }
}
