package kr.co.sysavan.sscoupon

import android.app.Application
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication

object CouponTestSupport {
    /**
     * CouponManager reads its store once per process, while each Robolectric test has a new
     * application: read it afresh from this test's application, as an app's start does.
     */
    fun freshCoupons(): Application {
        val app = freshApplication()
        CouponManager::class.java.getDeclaredField("needsRefresh").apply { isAccessible = true }.set(null, true)
        CouponManager.initialize(app, "YOUR_APP_ID", "YOUR_PRODUCT_GROUP")
        return app
    }
}
