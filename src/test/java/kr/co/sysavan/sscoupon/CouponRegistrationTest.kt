/*
 * Robolectric test of the coupon dialog. The page's "sscoupon" bridge reports a registration, a
 * failure and a close. Each report is passed to the CouponListener, and the listener's return
 * value goes back to the page.
 */
package kr.co.sysavan.sscoupon

import android.app.Activity
import android.os.Looper
import kr.co.sysavan.sscoupon.CouponTestSupport.freshCoupons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouponRegistrationTest {
    @Test
    fun thePageRegistersACouponReportsAFailureAndCloses() {
        // Resets CouponManager's store to this test's application.
        freshCoupons()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = mutableListOf<String>()
        // Records each callback in order. Success answers true and failure answers false, and the
        // bridge returns these answers to the page.
        val listener = object : CouponListener {
            override fun onRegisterResultSuccess(webView: SSCouponWebView, coupon: CouponManager.Coupon, resultMessage: String): Boolean {
                heard += "success ${coupon.itemId} $resultMessage"
                return true
            }

            override fun onRegisterResultFailed(webView: SSCouponWebView, code: String, resultMessage: String): Boolean {
                heard += "failed $code $resultMessage"
                return false
            }

            override fun onClose() {
                heard += "close"
            }
        }
        val params = CouponParams().withUrl("http://127.0.0.1/coupon/").withPlayerKey("p1").withResultListener(listener)
        params.listener = listener

        val dialog = CouponManager.showDialog(activity, params)
        val web = shadowOf(dialog.couponWebView)
        // The loaded URL is the given url followed by "?" and the params' query string.
        assertEquals("http://127.0.0.1/coupon/?" + params.toQueryString(activity), web.lastLoadedUrl)

        val page = web.getJavascriptInterface("sscoupon") as SSCouponWebView.PageBridge
        assertTrue(page.registerSuccess("ab12-cd34", "gem100", "registered"))
        // A code saved in lower case with a dash is found from upper case with spaces, so codes
        // are compared after normalising.
        assertEquals("gem100", CouponManager.getCoupon(" AB12 CD34")!!.itemId)
        assertFalse(page.registerFailed("E42", "already used"))
        page.close()
        // Runs the posted dismissal before the dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(dialog.isShowing)
        assertEquals(listOf("success gem100 registered", "failed E42 already used", "close"), heard)
    }
}
