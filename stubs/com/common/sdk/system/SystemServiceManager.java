/*
 * Stand-in for the device's system service ("SystemService"): a navigation bar that is shown or
 * hidden. Register it with Robolectric's setSystemService, as the device's system serves it.
 */
package com.common.sdk.system;

public class SystemServiceManager {
    private boolean navigationBarShown = true;

    public void showNavigationBar() {
        navigationBarShown = true;
    }

    public void hideNavigationBar() {
        navigationBarShown = false;
    }

    public boolean isNavigationBarShown() {
        return navigationBarShown;
    }
}
