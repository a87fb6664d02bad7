/*
 * Robolectric tests of the parameter builders and the coupon store. CouponParams and BoardParams
 * trim keys and values and keep setting keys out of the query. CouponManager keeps coupons in the
 * "sscoupondb" preferences, encrypted under the device id.
 */
package kr.co.sysavan.sscoupon

import kr.co.sysavan.ssboard.BoardParams
import kr.co.sysavan.sscoupon.CouponTestSupport.freshCoupons
import kr.co.sysavan.sspatcher.DeviceIdProvider
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider
import kr.co.sysavan.sspatcher.StringCipher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CouponRulesTest {
    @Test
    fun couponParamsAreTrimmedAndKeepTheirSettingsOutOfTheQuery() {
        val app = freshCoupons()
        val params = CouponParams()
        // Keys are trimmed and matched in lower case; "OVERVIEW" is a setting, so it stays out of
        // the query.
        params.putJson(JSONObject().put(" partner\t", " p1 ").put("OVERVIEW", "true"))
        // The params fill os and os_ver themselves, so the "ios" given here loses to android in
        // the query. app_ver is trimmed and device_id is kept.
        params.putAll(mapOf("os" to "ios", "app_ver" to " 9 ", "device_id" to "d1"))

        val pairs = params.toQueryString(app).split("&").toSet()
        assertEquals(setOf("partner=p1", "os=android", "os_ver=35", "app_ver=9", "device_id=d1", "app_id=YOUR_APP_ID"), pairs)
        // The stored map still holds "ios": the override happens only when the query is built.
        assertEquals("ios", params["os"])
    }

    @Test
    fun boardParamsAreTrimmedAndTheBoardGoesInThePathNotTheQuery() {
        val app = freshCoupons()
        // The URL is trimmed, the board set and board uid become path segments, and enableWrite
        // appends /write.
        val board = BoardParams().setUrl(" http://127.0.0.1/board ").setBoardsetUid("set").setBoardUid("b1").enableWrite()
        board.putJson(JSONObject().put("overwriteuseragent", "true").put(" name ", " Kim Lee "))
        board["app_ver"] = "9"

        val (path, query) = board.buildUrl(app).split("?")
        assertEquals("http://127.0.0.1/board/set/b1/write", path)
        // Unlike coupon params, no app_id or device_id is added, and the space in the name is
        // encoded as +.
        assertEquals(setOf("name=Kim+Lee", "os=android", "os_ver=35", "app_ver=9"), query.split("&").toSet())
    }

    @Test
    fun couponsAreKeptEncryptedUnderTheDeviceIdAndEntriesWithoutItemDropped() {
        val app = freshCoupons()
        CouponManager.saveCoupon(CouponManager.Coupon("ab-12", "gem", 5L))
        val store = app.getSharedPreferences("sscoupondb", 0)
        // Saved under the normalised code, with a value that does not hold the item id in plain
        // text.
        assertFalse(store.getString("sscpn1_AB12", null)!!.contains("gem"))
        // An entry encrypted under the same device id but with an empty item id, which is dropped
        // on reload.
        val noItem = JSONObject().put("coupon_code", "X9").put("item_id", "").put("addedtime", 1)
        store.edit().putString("sscpn1_X9", StringCipher().encrypt(DeviceIdProvider.getDeviceId(app), noItem.toString())).commit()

        freshCoupons()
        assertEquals("gem", CouponManager.getCoupon("ab12")!!.itemId)
        assertNull(CouponManager.getCoupon("X9"))

        // A new device id changes the key, so the saved coupon can no longer be read after the
        // reload.
        SSInterProcessDataProvider.putValue(app, "SSUDID.ssudid", UUID.randomUUID().toString())
        freshCoupons()
        assertNull(CouponManager.getCoupon("ab12"))
    }
}
