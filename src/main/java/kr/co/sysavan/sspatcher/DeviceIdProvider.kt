package kr.co.sysavan.sspatcher

import android.content.Context
import java.util.UUID

/**
 * One id per device for the studio's apps, kept under SSUDID.ssudid in the inter-process store so
 * that trusted apps can share it. A new id is the one another trusted app already shares, else a
 * random UUID.
 */
object DeviceIdProvider {
    private const val KEY = "SSUDID.ssudid"

    @Synchronized
    fun getDeviceId(ctx: Context): String {
        val stored = SSInterProcessDataProvider.getValue(ctx, KEY)
        if (isValid(stored)) return stored

        var id = SSInterProcessDataProvider.getUdid(ctx)
        if (!isValid(id)) {
            id = UUID.randomUUID().toString()
        }
        SSInterProcessDataProvider.putValue(ctx, KEY, id)
        return id
    }

    fun isValid(id: String?): Boolean {
        if (id.isNullOrEmpty()) return false
        return try {
            UUID.fromString(id).toString().equals(id, ignoreCase = true)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    fun initialize(ctx: Context) {
        getDeviceId(ctx)
    }
}
