package kr.co.sysavan.sspatcher

import android.content.Context

/**
 * String values in the app's default SharedPreferences.
 */
object PrefStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(ctx.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun putString(ctx: Context, key: String, value: String) {
        prefs(ctx).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getString(ctx: Context, key: String, defValue: String): String =
        prefs(ctx).getString(key, defValue) ?: defValue

    /** True once PurchaseManager has written "paid" under paid_user. */
    @JvmStatic
    fun isPaid(ctx: Context): Boolean = getString(ctx, "paid_user", "") == "paid"
}
