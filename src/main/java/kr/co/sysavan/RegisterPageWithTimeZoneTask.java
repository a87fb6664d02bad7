/*
 * Main-thread task that shows the coupon dialog for parameters that already carry the time zone
 * offset; with no current activity nothing is shown and no result is reported.
 */
package kr.co.sysavan;

import android.app.Activity;

import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponParams;

final class RegisterPageWithTimeZoneTask implements Runnable {
    final CouponParams params;

    RegisterPageWithTimeZoneTask(final CouponParams params) {
        this.params = params;
    }

    @Override
    public final void run() {
        final Activity activity = SSGameCoupon.activity;
        if (activity != null) {
            CouponManager.showDialog(activity, params);
        }
    }
}
