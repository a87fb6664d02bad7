/*
 * When the process starts, enables CouponManager and then initializes it with this application, an
 * app id and a product group.
 */
package kr.co.sysavan.sscoupon;

import android.app.Application;

public final class TestSSCouponApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        CouponManager.INSTANCE.setEnabled(true);
        CouponManager.initialize(this,
                "YOUR_APP_ID",
                "YOUR_PRODUCT_GROUP");
    }
}
