/*
 * Robolectric tests of the coupon screens: SSCouponActivity built from a JSON config extra, and
 * the test screen that restores its fields from the "settings" preferences. The test screen
 * confirms the query and then opens a CouponDialog. Settings such as overview change the WebView
 * rather than the query.
 */
package kr.co.sysavan.sscoupon

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import kr.co.sysavan.sscoupon.CouponTestSupport.freshCoupons
import kr.co.sysavan.ssgamelib.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CouponScreensTest {
    @Test
    fun theCouponActivityLoadsItsConfigAndFinishesOnClose() {
        freshCoupons()
        // partner is trimmed into the query, while overview stays out of it and turns on
        // loadWithOverviewMode instead.
        val config = JSONObject().put("url", "http://127.0.0.1/coupon/").put("partner", " p1 ").put("overview", "true")
        val intent = Intent().putExtra("config", config.toString())
        val activity = Robolectric.buildActivity(SSCouponActivity::class.java, intent).setup().get()

        val web = shadowOf(activity.couponWebView)
        val url = Uri.parse(web.lastLoadedUrl)
        assertEquals("/coupon/", url.path)
        assertEquals("p1", url.getQueryParameter("partner"))
        assertNull(url.getQueryParameter("overview"))
        assertTrue(activity.couponWebView.settings.loadWithOverviewMode)

        (web.getJavascriptInterface("sscoupon") as SSCouponWebView.PageBridge).close()
        // Closing from the page finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(application = TestSSCouponApplication::class)
    fun theTestScreenRestoresItsFieldsAndOpensTheCouponDialog() {
        // The test screen reads these when it starts, so they are written first. auto is stored as
        // 1 and shows as "manual", and overviewmode checks the box.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putString("url", "http://127.0.0.1/coupon/").putString("coupon_code", "X1-Y2")
            .putInt("auto", 1).putBoolean("overviewmode", true).commit()
        // Resets CouponManager's store for this test's application before the screen starts.
        freshCoupons()
        val activity = Robolectric.buildActivity(TestSSCouponActivity::class.java).setup().get()
        assertEquals("X1-Y2", activity.etCouponCode.text.toString())
        assertEquals("manual", activity.spinAuto.selectedItem)
        assertTrue(activity.cbOverViewMode.isChecked)

        // Start shows a confirmation whose message is the query built from the fields.
        activity.findViewById<View>(R.id.btn_start).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        val query = shadowOf(confirm).message.toString()
        assertTrue(query, query.contains("coupon_code=X1-Y2") && query.contains("auto=manual"))

        // Confirming opens a CouponDialog. The saved url already ends in "/", so the query follows
        // it directly after "?".
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as CouponDialog
        assertEquals("http://127.0.0.1/coupon/?$query", shadowOf(dialog.couponWebView).lastLoadedUrl)
    }
}
