/*
 * Main-thread task that opens the coupon dialog with prepared parameters, doing nothing when no
 * activity is set at the moment it runs.
 */
package kr.co.sysavan;

import android.app.Activity;

import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponParams;

final class RegisterPageTask implements Runnable {
    final CouponParams params;

    RegisterPageTask(final CouponParams params) {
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
