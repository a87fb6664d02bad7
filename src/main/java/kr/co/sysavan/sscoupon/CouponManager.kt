/*
 * Keeps the device's coupons in a process-wide cache backed by two stores: private shared
 * preferences and files in an external folder. initialize must run first, because it sets the
 * preferences, folder, app id and cipher key. Each lookup or save first calls reloadCoupons. That
 * method rebuilds the cache from preferences, merges coupons found in the external files, and
 * writes back to the folder the coupons known only from preferences. Entries are keyed by
 * "sscpn1_" plus the normalized coupon number and are stored as the coupon's JSON, encrypted with
 * the device id when it is not empty.
 */
package kr.co.sysavan.sscoupon

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kr.co.sysavan.sspatcher.DeviceIdProvider
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.SharedAppContext
import kr.co.sysavan.sspatcher.StringCipher
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object CouponManager {
    private val appContext: Context = SharedAppContext.companion.sharedInstance
    /**
     * lateinit, so reading or saving coupons before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    private var externalFolder: File? = null

    private var enabled = false
    private var appId: String? = null
    /**
     * Empty until initialize; while it is empty, encrypt and decrypt return content unchanged.
     */
    private var cipherKey = ""

    /**
     * needsRefresh forces the first full reload. externalPending stays true until a reload finds
     * external storage available, so reloads repeat until the folder has been read once.
     */
    private var needsRefresh = true
    private var externalPending = false
    private val coupons = ConcurrentHashMap<String, Coupon>()

    private val stringCipher = StringCipher()

    @JvmStatic
    fun showDialog(context: Context, config: CouponParams): CouponDialog {
        reloadCoupons()

        val dialog = CouponDialog(context, config)
        dialog.show()
        return dialog
    }

    @JvmStatic
    fun getCoupon(cpnnum: String): Coupon? {
        reloadCoupons()

        // Built the same way as in saveCoupon, so "ab-12 cd" and "AB12CD" find the same coupon.
        val key = "sscpn1_" + normalizeCouponNum(cpnnum)
        return coupons[key]
    }

    @JvmStatic
    fun initialize(context: Context, appId: String, externalFolderName: String) {
        SharedAppContext.register(context)
        preferences = appContext.getSharedPreferences("sscoupondb", Context.MODE_PRIVATE)
        externalFolder = SSFileHelper.externalFile(SSFileHelper.joinPath("appvendor/.sscoupon", externalFolderName))
        // Marks the folder as unread, so the reload below, or a later one once storage is
        // available, merges it.
        externalPending = true
        this.appId = appId
        this.cipherKey = DeviceIdProvider.getDeviceId(context)

        reloadCoupons()
    }

    @JvmStatic
    @Synchronized
    fun saveCoupon(coupon: Coupon) {
        reloadCoupons()

        val key = "sscpn1_" + normalizeCouponNum(coupon.getCouponNum())
        coupons[key] = coupon

        // The same encrypted text goes to preferences and to a folder file named after the key;
        // apply writes the preferences asynchronously.
        val content = encrypt(coupon.toString())
        preferences.edit().putString(key, content).apply()

        val folder = externalFolder
        // Without external storage only preferences are updated. A failed file write is logged,
        // and the coupon stays saved in memory and preferences.
        if (folder != null && SSFileHelper.isStorageAvailable()) {
            if (!folder.exists()) {
                folder.mkdirs()
            }
            try {
                SSFileHelper.writeText(File(folder, key), content)
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun hasCoupon(couponNum: String): Boolean {
        return getCoupon(couponNum) != null
    }

    private fun normalizeCouponNum(cpnnum: String?): String {
        // Removes whitespace and dashes, then upper-cases with a fixed locale: " ab-12 cd "
        // becomes "AB12CD", and null becomes "".
        return cpnnum?.replace("\\s".toRegex(), "")?.replace("-", "")?.uppercase(Locale.US) ?: ""
    }

    private fun encrypt(content: String): String {
        var content = content
        // If encryption throws, the plain JSON is stored rather than failing the save.
        if (cipherKey.length > 0) {
            try {
                content = stringCipher.encrypt(cipherKey, content)
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }
        }
        return content
    }

    private fun decrypt(content: String): String {
        var content = content
        if (cipherKey.length > 0) {
            // Exceptions are not caught here; reloadCoupons catches them per entry, so one bad
            // entry does not stop the rest.
            content = stringCipher.decrypt(cipherKey, content)
        }
        return content
    }

    /**
     * Only stores the flag that isEnabled reports.
     */
    fun setEnabled(enabled: Boolean) {
        CouponManager.enabled = enabled
    }

    val isEnabled: Boolean
        get() = enabled

    fun getAppId(): String? {
        return appId
    }

    fun reloadCoupons() {
        // After the first load this returns at once unless the folder is still unread and storage
        // is now available. For example, needsRefresh false, externalPending true and no storage
        // returns without work.
        if (!needsRefresh && (!externalPending || !SSFileHelper.isStorageAvailable())) {
            return
        }

        needsRefresh = false
        coupons.clear()

        // Holds coupons read from preferences. Those also found in the folder are removed, which
        // leaves the ones to copy out.
        val couponsToRestore: MutableMap<String?, Coupon> = HashMap<String?, Coupon>()
        val preferences = preferences

        for (key in HashSet<String?>(preferences.all.keys)) {
            if (key!!.startsWith("sscpn1_")) {
                val encoded = preferences.getString(key, null)
                if (encoded != null) {
                    try {
                        val content = decrypt(encoded)
                        val obj = JSONObject(content)
                        val coupon = Coupon(obj)
                        // Coupons with an empty item id or number are ignored. Each kept coupon is
                        // re-keyed by its normalized number, so a stored key written differently
                        // still lands under the canonical one.
                        if (coupon.itemId.length > 0 && coupon.getCouponNum().length > 0) {
                            val normalizedKey = "sscpn1_" + normalizeCouponNum(coupon.getCouponNum())
                            coupons.put(normalizedKey, coupon)
                            couponsToRestore.put(normalizedKey, coupon)
                        }
                    } catch (e: Exception) {
                        Logger.error("sscoupon", "", e)
                    }
                }
            }
        }

        val folder = externalFolder
        if (folder != null && SSFileHelper.isStorageAvailable()) {
            // Cleared before the write-back loop, so the reloadCoupons call inside saveCoupon
            // returns at once instead of recursing.
            externalPending = false
            val files = folder.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.canRead() && file.isFile) {
                        try {
                            // Files of 1 MiB or more are skipped. A null read is treated as empty
                            // text and ends in a decrypt or parse error, which is caught.
                            if (file.length() < 1024 * 1024) {
                                val encoded = SSFileHelper.readTextUtf8(file)
                                val content = decrypt(if (encoded != null) encoded else "")
                                val obj = JSONObject(content)
                                val coupon = Coupon(obj)
                                if (coupon.itemId.length > 0 && coupon.getCouponNum().length > 0) {
                                    val normalizedKey = "sscpn1_" + normalizeCouponNum(coupon.getCouponNum())
                                    // On a clash the preferences copy wins; either way the coupon
                                    // is known to be in the folder and is not written back.
                                    if (!coupons.containsKey(normalizedKey)) {
                                        coupons.put(normalizedKey, coupon)
                                    }
                                    couponsToRestore.remove(normalizedKey)
                                }
                            }
                        } catch (e: Exception) {
                            Logger.error("sscoupon", "", e)
                        }
                    }
                }
            }

            // Coupons found only in preferences are written back to external storage
            for (coupon in couponsToRestore.values) {
                saveCoupon(coupon)
            }
        }
    }

    class Coupon {
        private val couponNum: String?
        @JvmField
        val itemId: String
        private val addedTime: Long

        private val codeKey = "coupon_code"
        private val itemIdKey = "item_id"
        private val addedTimeKey = "addedtime"

        /**
         * The number is normalized here, so couponNum is never null and the !! in getCouponNum
         * holds.
         */
        constructor(couponNum: String?, itemID: String, addedTime: Long) {
            this.couponNum = normalizeCouponNum(couponNum)
            this.itemId = itemID
            this.addedTime = addedTime
        }

        @Throws(JSONException::class)
        constructor(obj: JSONObject) {
            this.couponNum = normalizeCouponNum(obj.getString(codeKey))
            this.itemId = obj.getString(itemIdKey)
            this.addedTime = obj.getLong(addedTimeKey)
        }

        fun getCouponNum(): String {
            return couponNum!!
        }

        /**
         * Writes the three fields under the keys the JSON constructor reads, so the text that
         * saveCoupon stores parses back into a coupon.
         */
        override fun toString(): String {
            val obj = JSONObject()
            try {
                obj.put(codeKey, normalizeCouponNum(couponNum!!))
                obj.put(itemIdKey, itemId)
                obj.put(addedTimeKey, addedTime)
            } catch (e: JSONException) {
            }
            return obj.toString()
        }
    }
}
