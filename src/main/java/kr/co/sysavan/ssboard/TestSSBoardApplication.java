/*
 * Turns on overview mode and initializes SSBoardManager once per process, before any activity
 * starts.
 */
package kr.co.sysavan.ssboard;

import android.app.Application;

public final class TestSSBoardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SSBoardManager.INSTANCE.setOverviewMode(true);
        SSBoardManager.initialize(this, "YOUR_APP_ID");
    }
}
