/*
 * Collects coupon request parameters as a string map, trimming keys and values on every insert
 * path and starting with a default "url" entry. Callers fill it through the chainable with*
 * setters, URI query parameters or a JSON object, then call toQueryString to build a URL-encoded
 * query. That call works on a copy, so the platform and device entries it adds never change this
 * map.
 */
package kr.co.sysavan.sscoupon

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import java.net.URLEncoder
import kr.co.sysavan.sspatcher.DeviceIdProvider
import org.json.JSONObject

class CouponParams : HashMap<String, String>() {

    init {
        this.withUrl("https://coupon.example/webview/v1/")
    }

    var resultListener: CouponListener? = null
        private set

    var listener: CouponListener? = null

    /**
     * Strips characters at or below the space code point from both ends, so " key " and "key" map
     * to the same entry and the later value wins.
     */
    fun putTrimmed(key: String, value: String): String? {
        return super.put(key.trim { it <= ' ' }, value.trim { it <= ' ' })
    }

    override fun put(key: String, value: String): String? {
        return putTrimmed(key, value)
    }

    override fun putAll(from: Map<out String, String>) {
        for (entry in from.entries) {
            this.putTrimmed(entry.key, entry.value)
        }
    }

    fun withPlayerKey(playerKey: String): CouponParams {
        putTrimmed("player_key", playerKey)
        return this
    }

    fun withUrl(url: String): CouponParams {
        putTrimmed("url", url)
        return this
    }

    fun withAppId(cmsId: String): CouponParams {
        putTrimmed("app_id", cmsId)
        return this
    }

    fun withPartner(partner: String): CouponParams {
        putTrimmed("partner", partner)
        return this
    }

    fun withDeviceId(deviceId: String): CouponParams {
        putTrimmed("device_id", deviceId)
        return this
    }

    /**
     * A repeated query name keeps only one value, since getQueryParameter returns a single value
     * per name.
     */
    fun putQueryParams(uri: Uri) {
        for (paramName in uri.getQueryParameterNames()) {
            val value = uri.getQueryParameter(paramName)
            if (value != null) {
                this.putTrimmed(paramName, value)
            }
        }
    }

    fun toQueryString(context: Context): String {
        // Example: {url=..., player_key="a b"} yields os=android, os_ver, the filled-in ids and
        // player_key=a+b, joined in HashMap order, which is not fixed.
        val params = HashMap<String, String>(this)
        //QueryParam에 항상 추가되는 정보
        params.put("os", "android")
        // os and os_ver replace any caller values, while app_ver, device_id and app_id below are
        // added only when absent; a failed package lookup leaves app_ver out.
        params.put("os_ver", sdkVersion)
        if(!params.containsKey("app_ver")){
            try {
                params.put("app_ver", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }

        }
        if (!params.containsKey("device_id")) {
            params.put("device_id", DeviceIdProvider.getDeviceId(context))
        }
        if (!params.containsKey("app_id")) {
            CouponManager.getAppId()?.let { params.put("app_id", it) }
        }
        //queryString 형태로 문자열 생성
        val sb = StringBuilder()

        for ((k, v) in params) {
            //url, overview, overwriteuseragent 항목은 제외
            if (k.equals("url", ignoreCase = true)
                    || k.equals("overview", ignoreCase = true)
                    || k.equals("overwriteuseragent", ignoreCase = true)) {
                continue
            }
            try {
                sb.append("&")
                sb.append(String.format("%s=%s", URLEncoder.encode(k, "utf-8"), URLEncoder.encode(v, "utf-8")))
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }
        }
        val query = sb.toString()
        // Each pair is prefixed with "&", so the first one is dropped.
        return if (query.startsWith("&")) query.substring(1) else query

    }

    companion object {
        /**
         * Read once, when the companion object is initialized.
         */
        private val sdkVersion = Build.VERSION.SDK_INT.toString()
    }

    fun withResultListener(registerResultListener: CouponListener): CouponParams {
        this.resultListener = registerResultListener
        return this
    }

    /**
     * optString stores numbers and booleans as their text form.
     */
    fun putJson(obj: JSONObject) {
        val keys: Iterator<String> = obj.keys()
        while(keys.hasNext()){
            val key : String = keys.next()
            val value : String = obj.optString(key,"")
            putTrimmed(key,value)
        }
    }
}
