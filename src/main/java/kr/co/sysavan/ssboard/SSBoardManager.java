/*
 * Static entry point for the board. initialize keeps the application context and cmsId in static
 * fields. showBoard builds and shows an SSBoardDialog and returns it so the caller can dismiss it,
 * and the overview flag is set and read through INSTANCE. showBoard reads none of the stored
 * fields.
 */
package kr.co.sysavan.ssboard;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class SSBoardManager {

    private static Context appContext;
    private static String cmsId;
    private static boolean overviewMode;
    public static final SSBoardManager INSTANCE = new SSBoardManager();

    public static final SSBoardDialog showBoard(Context context, BoardParams config) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(config, "config");
        SSBoardDialog dialog = new SSBoardDialog(context, config);
        dialog.show();
        return dialog;
    }

    public static final void initialize(Context context, String cmsId) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(cmsId, "cmsId");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context.applicationContext");
        // The application context, not the caller's, is kept so the static field does not hold on
        // to an Activity.
        appContext = applicationContext;
        SSBoardManager.cmsId = cmsId;
    }

    public final void setOverviewMode(boolean enabled) {
        overviewMode = enabled;
    }

    public final boolean isOverviewMode() {
        return overviewMode;
    }

    private SSBoardManager() {
    }
}
