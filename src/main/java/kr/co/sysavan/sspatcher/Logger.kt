/*
 * Each level has a short name (d, i, e) and a long name (debug, info, error), and the long one
 * only forwards to the short one. log and logMessage write at debug level under the same switch as
 * d, and logError and the e overloads pass an optional throwable through to Log.e.
 */
package kr.co.sysavan.sspatcher

import android.util.Log

/**
 * Static logging over android.util.Log. Debug and info lines are written only while isDebug or
 * isDebugMode is on; warnings and errors always are.
 */
object Logger {
    @JvmStatic
    var isDebug = false

    @JvmStatic
    var isDebugMode = false

    /**
     * Both flags are read again on every gated call, so changing either one affects the very next
     * line logged.
     */
    private fun debugOn() = isDebug || isDebugMode

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (debugOn()) Log.d(tag, msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) = d(tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (debugOn()) Log.i(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) = i(tag, msg)

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, msg: String, t: Throwable? = null) = e(tag, msg, t)

    @JvmStatic
    @JvmOverloads
    fun log(tag: String, msg: String, t: Throwable? = null) {
        if (debugOn()) Log.d(tag, msg, t)
    }

    @JvmStatic
    fun logMessage(tag: String, msg: String) = log(tag, msg)

    @JvmStatic
    fun logError(tag: String, msg: String, t: Throwable?) = e(tag, msg, t)
}
