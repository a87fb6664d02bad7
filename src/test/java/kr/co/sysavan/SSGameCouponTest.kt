/*
 * Drives the coupon register page the way the game engine does under Robolectric. showPage asks
 * SSGameCoupon for the page and runs the main looper so the CouponDialog appears. It then reads
 * back the URL its web view loaded and the object registered as the sscoupon JavaScript interface.
 * The test plays the page's part by calling that bridge directly, and checks what the engine hears
 * through EngineCallbacks. The second half registers a player at a GameService so that the next
 * page load carries that player's key.
 */
package kr.co.sysavan

import android.app.Activity
import android.net.Uri
import android.os.Looper
import gameengine.EngineCallbacks
import gameengine.EngineQueue
import gameservice.GameService
import kr.co.sysavan.sscoupon.CouponDialog
import kr.co.sysavan.sscoupon.CouponTestSupport.freshCoupons
import kr.co.sysavan.sscoupon.SSCouponWebView
import kr.co.sysavan.sspatcher.PatcherSettings
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SSGameCouponTest {
    /** Shows the register page as the engine does; returns the page's query and its side of the page. */
    private fun showPage(): Pair<Uri, SSCouponWebView.PageBridge> {
        // With "stage" and "3" as the condition pair, the loaded URL's condition parameter comes
        // out as the JSON object {"stage":"3"}, as asserted below.
        SSGameCoupon.INSTANCE.showRegisterPage("", "stage", "3", "odd")
        // The dialog is shown through the main looper, so the looper must run before the latest
        // dialog can be read.
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf((ShadowDialog.getLatestDialog() as CouponDialog).couponWebView)
        return Uri.parse(web.lastLoadedUrl) to web.getJavascriptInterface("sscoupon") as SSCouponWebView.PageBridge
    }

    @Test
    fun theRegisterPageReportsARegisteredCouponsItemIdAndAFailureToTheEngine() {
        freshCoupons()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SSGameCoupon.INSTANCE.setActivity(activity)
        SSGameCoupon.INSTANCE.setQueueMessage(EngineQueue())
        SSGameIServiceAPI.setActivity(activity)
        // Logging out first leaves no player, so the first page's query has no player_key at all.
        SSGameIServiceAPI.playerLogout()
        EngineCallbacks.clear()

        val (query, page) = showPage()
        assertNull(query.getQueryParameter("player_key"))
        assertEquals("""{"stage":"3"}""", query.getQueryParameter("condition"))
        page.registerSuccess("ab12-cd34", "gem100", "registered")
        page.registerFailed("E42", "already used")
        // Both bridge calls are reported once the main looper runs; the failure reports false with
        // an empty item id, not its code or message.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("[onSSGameCouponRegister[true, gem100], onSSGameCouponRegister[false, ]]", EngineCallbacks.calls().toString())

        // A player registered at the game service is the page's player key.
        val service = GameService.start(0)
        PatcherSettings.settings.serviceUrl = service.url()
        SSGameIServiceAPI.setQueueMessage(EngineQueue())
        SSGameIServiceAPI.playerRegisterToRealm("r1")
        // The registration answers later; a third engine call, after the two coupon results, marks
        // it done.
        idleUntil("registration") { EngineCallbacks.calls().size == 3 }
        assertEquals("p1", showPage().first.getQueryParameter("player_key"))
        service.shutdown()
    }
}
