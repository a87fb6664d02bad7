/*
 * Finds out whether the app declares the UnifiedStore activity and, if it does, loads that class;
 * otherwise it returns null, and callers then use a default store.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class UnifiedStoreResolver {
    public static final UnifiedStoreResolver INSTANCE = new UnifiedStoreResolver();

    private UnifiedStoreResolver() {
    }

    public static final Class<?> resolveStoreClass(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intent intent = new Intent();
        intent.setClassName(context, "kr.co.sysavan.ssiap.UnifiedStore");
        // Resolves an explicit intent for the UnifiedStore class name inside the calling package;
        // the class is loaded only when exactly one activity matches, so zero matches or several
        // matches both return null.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Intrinsics.checkExpressionValueIsNotNull(activities, "context.packageManager.q…nager.MATCH_DEFAULT_ONLY)");
        Class<?> cls = null;
        if (activities.size() == 1) {
            try {
                cls = Class.forName("kr.co.sysavan.ssiap.UnifiedStore");
            } catch (Exception e) {
                // Unified store activity is declared but its class is missing
            }
        }
        return cls;
    }
}
