/*
 * Holds the process-wide Application so helpers without a Context of their own, such as PrefsStore
 * and isTVDevice, can reach one; setApp must come first.
 */
package kr.co.sysavan.util;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

public final class AppContext {
    public static final AppContext INSTANCE = new AppContext();
    private static Application app;

    private AppContext() {}

    public static final Application getApp() {
        return app;
    }

    public static final void setApp(Application app) {
        AppContext.app = app;
    }

    // true when the string is empty or holds only whitespace/control characters
    public static final boolean isBlank(String s) {
        // A null argument throws rather than counting as blank.
        return s.trim().isEmpty();
    }

    public static final boolean isTVDevice() {
        // Returns false below Lollipop, before setApp, or without a package manager; otherwise it
        // checks for the leanback feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Application app = AppContext.app;
            if (app != null) {
                PackageManager packageManager = app.getPackageManager();
                if (packageManager != null) {
                    return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                }
            }
        }
        return false;
    }
}
