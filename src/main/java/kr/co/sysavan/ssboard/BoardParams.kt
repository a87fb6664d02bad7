/*
 * Collects board request parameters in a string map and turns them into a board page address.
 * Setters store fixed keys and return the same object so calls can be chained, and every insertion
 * goes through put, which trims keys and values. buildUrl puts url, boardset_uid and board_uid in
 * the path and appends the query from buildQuery, which adds device and app details and leaves the
 * path keys out. The write flag and the result listener are fields rather than map entries, so
 * they never appear in the query.
 */
package kr.co.sysavan.ssboard

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.net.URLEncoder

class BoardParams : HashMap<String, String>() {
    /**
     * Read only by buildUrl; once enableWrite sets it, nothing in this class clears it.
     */
    private var writeMode = false
    /**
     * Held for callers to read through getResultListener; nothing here invokes it.
     */
    private var resultListener: CloseListener? = null

    init {
        setUrl("https://forum.example/")
    }

    fun buildUrl(context: Context): String {
        // Missing entries print as "null". Example: url "u", boardset_uid "a", board_uid "b",
        // write on gives "u/a/b/write?<query>". A url ending in '/', as the default does, gives
        // the same: the slash is not doubled.
        return String.format(
            "%s/%s/%s%s?%s",
            get("url")?.removeSuffix("/"),
            get("boardset_uid"),
            get("board_uid"),
            if (writeMode) "/write" else "",
            buildQuery(context)
        )
    }

    /**
     * Trims characters up to and including space from both ends, so " app_id " and "app_id" are
     * the same key; returns the previous value for the trimmed key.
     */
    override fun put(key: String, value: String): String? {
        return super.put(key.trim { it <= ' ' }, value.trim { it <= ' ' })
    }

    override fun putAll(from: Map<out String, String>) {
        // Route every entry through put so keys and values get trimmed
        for ((key, value) in from) {
            put(key, value)
        }
    }

    fun setAppId(cmsId: String): BoardParams {
        put("app_id", cmsId)
        return this
    }

    fun setResultListener(resultListener: CloseListener): BoardParams {
        this.resultListener = resultListener
        return this
    }

    fun getResultListener(): CloseListener? {
        return resultListener
    }

    /**
     * For a repeated name, getQueryParameter gives only the first decoded value.
     */
    fun putUriParams(uri: Uri) {
        for (key in uri.queryParameterNames) {
            val value = uri.getQueryParameter(key)
            if (value != null) {
                put(key, value)
            }
        }
    }

    fun putJson(obj: JSONObject) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // optString turns numbers and booleans into their text, so {"n":5} stores "5".
            val value = obj.optString(key, "")
            put(key, value)
        }
    }

    fun buildQuery(context: Context): String {
        // Works on a copy, so the added os, os_ver and app_ver entries do not stay in this map; os
        // and os_ver always replace any caller value.
        val entries = HashMap(this)
        entries["os"] = "android"
        entries["os_ver"] = osVersion
        // A caller-supplied app_ver wins. Otherwise the installed package's versionName is used,
        // and a failed lookup is only logged and leaves app_ver out.
        if (!entries.containsKey("app_ver")) {
            try {
                entries["app_ver"] = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName
            } catch (e: Exception) {
                Log.e("ssboard", "", e)
            }
        }

        val sb = StringBuilder()
        for ((key, value) in entries) {
            // Path keys, overview and overwriteuseragent are skipped, matched ignoring case, so
            // "URL" is dropped too.
            if (key.equals("url", ignoreCase = true)
                || key.equals("overview", ignoreCase = true)
                || key.equals("boardset_uid", ignoreCase = true)
                || key.equals("board_uid", ignoreCase = true)
                || key.equals("overwriteuseragent", ignoreCase = true)
            ) {
                continue
            }
            // Each pair is URL-encoded as UTF-8, so a space becomes '+'. Order follows HashMap
            // iteration and is not fixed, and a pair that fails is logged and left out.
            try {
                sb.append("&").append(
                    String.format(
                        "%s=%s",
                        URLEncoder.encode(key, "utf-8"),
                        URLEncoder.encode(value, "utf-8")
                    )
                )
            } catch (e: Exception) {
                Log.e("ssboard", "", e)
            }
        }
        var query = sb.toString()
        // Every pair is written with a leading '&', so the first one is removed:
        // "&os=android&os_ver=33" becomes "os=android&os_ver=33".
        if (query.startsWith("&")) {
            query = query.substring(1)
        }
        return query
    }

    fun enableWrite(): BoardParams {
        writeMode = true
        return this
    }

    fun setBoardsetUid(boardsetUid: String): BoardParams {
        put("boardset_uid", boardsetUid)
        return this
    }

    fun setBoardUid(boardUid: String): BoardParams {
        put("board_uid", boardUid)
        return this
    }

    fun setBoardTitle(title: String): BoardParams {
        put("board_title", title)
        return this
    }

    fun setBoardImageUrl(imageUrl: String): BoardParams {
        put("board_image_url", imageUrl)
        return this
    }

    fun setName(name: String): BoardParams {
        put("name", name)
        return this
    }

    fun setTitle(title: String): BoardParams {
        put("title", title)
        return this
    }

    fun setImageUrl(url: String): BoardParams {
        put("image_url", url)
        return this
    }

    fun setUrl(url: String): BoardParams {
        put("url", url)
        return this
    }

    fun setPlayerKey(playerKey: String): BoardParams {
        put("player_key", playerKey)
        return this
    }

    companion object {
        /**
         * Computed on each read as the API level number in text, for example "33".
         */
        private val osVersion: String
            get() = Build.VERSION.SDK_INT.toString()
    }
}
