/*
 * Records app events as JSON, keeps them in a SQLite table named weblog and uploads them in
 * batches to a web server. An event passes from logEvent to enqueueLog, which queues an INSERT
 * statement and calls sendLogToServer. That method first writes queued statements through
 * flushPendingInserts. If the device is online it then reads up to 50 rows, marks them as sending,
 * posts them from an IO coroutine, and afterwards deletes them or returns them to the queue. init
 * must run first: sendLogToServer does nothing until the database helper exists. Activity start
 * and stop calls track foreground time and report it as the "tts" event.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class WebLog {
    @Synchronized
    fun getVariant(invalidVariant: String): String {
        // Returns the stored variant, or the caller's fallback while variantLocked is true.
        return if (!variantLocked) variant else invalidVariant
    }

    @Synchronized
    fun setMinBatchSize(min: Int) {
        minBatchSize = min
        // Checks for an upload at once under the new threshold. A value of 0 turns uploads off,
        // because sendLogToServer returns early in that case.
        sendLogToServer()
    }

    @Synchronized
    fun setServerUrl(url: String) {
        // The URL is read only when the upload coroutine builds its request, so a change can also
        // reach an upload that has already been launched.
        serverUrl = url
    }

    /**
     * A plain copy of the environment values that init collects, exposed through the deviceInfo
     * field.
     */
    internal class DeviceInfo {
        var appVersion: String = ""
        var language: String = ""
        var timezone: String = ""
        var os: String = ""
        var osVersion: String = ""
        var country: String = ""
        var device: String = ""
        var model: String = ""
    }

    //singleton
    companion object {
        private lateinit var instance: WebLog

        // SQL statements waiting to be written to the database
        private val pendingInserts: MutableList<String> = ArrayList<String>()

        @JvmStatic
        fun getInstance(): WebLog {
            // Created on the first call; every later call returns the same object.
            if (!this::instance.isInitialized)
                instance = WebLog()
            return instance
        }

        /**
         * Estimates the screen diagonal in inches. Example: 1200×1920 px at 240 xdpi and ydpi gives
         * 5 × 8 in, a diagonal of about 9.43, so it counts as a tablet. The threshold is 6.9.
         */
        fun isTablet(context: Context): Boolean {
            val dm = context.resources.displayMetrics
            val x = dm.widthPixels / dm.xdpi
            val y = dm.heightPixels / dm.ydpi

            return (Math.sqrt((x * x + y * y).toDouble()).toFloat() >= 6.9f)
        }

        fun getTimestamp(): String {
            try {
                val c = Calendar.getInstance()
                // Uses the device's default time zone. Calendar months start at 0, so January is 0
                // and is written as "01".
                return String.format(
                    Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the event still gets queued, with an empty "time" field.
                return ""
            }
        }

        @Synchronized
        fun getAppVersionName(context: Context): String {
            // Stays "0.0" when the package lookup throws.
            var ret = "0.0"
            try {
                ret = context.packageManager.getPackageInfo(context.packageName, 0)
                    .versionName
            } catch (e: Exception) {
            }

            return ret
        }
    }

    private lateinit var application: Application
    private lateinit var dbHelper: WebLogDbHelper

    private var cmsId: String = ""
    private var appId: String = ""

    private var serverUrl: String = "http://weblog.example/q.php"
    private var minBatchSize: Int = 1
    var sending: Boolean = false

    private var appVersion: String = ""
    private var uniqueId: String = ""
    private var language: String = ""
    private var timezoneOffset: String = ""
    private var osName: String = ""
    private var osVersion: String = ""
    private var device: String = ""
    private var model: String = ""

    private var variantLocked: Boolean = false
    private var variant: String = ""

    private var country: String = ""

    var deviceInfo = DeviceInfo()

    // Foreground
    private val activeActivities = WeakHashMap<Any, Any?>()
    private var foregroundStartTime: Long = 0
    private var foregroundAccumulated: Long = 0
    private var nextSendDeadline: Long = 0

    // Misc
    private val executor: ThreadPoolExecutor = SSOneThreadExecutor("SSWebLog")
    private val lock = Object()
    /**
     * Shares the OkHttpClient held by HttpClientHolder instead of building a new one.
     */
    private val httpClient: OkHttpClient = HttpClientHolder.instance.httpClient

    @Synchronized
    fun init(
        app: Application,
        cmsId: String,
        appId: String,
        variant: String
    ) {
        this.application = app
        this.cmsId = cmsId
        this.appId = appId

        appVersion = getAppVersionName(app)

        SharedAppContext.register(application)

        dbHelper = WebLogDbHelper(application)

        // This id is sent as "id" with every batch.
        uniqueId = DeviceIdProvider.getDeviceId(app)

        val locale = Locale.getDefault()
        language = locale.language.lowercase(Locale.US)
        // Locale can report the old codes "iw" and "in". They are mapped to "he" and "id" so the
        // server gets one code per language.
        if (language == "iw") {
            language = "he" // Hebrew
        } else if (language == "in") {
            language = "id" // Indonesian
        }

        country = (locale.country).lowercase(Locale.US)

        val timeZone = TimeZone.getDefault()
        // rawOffset is in milliseconds and leaves out daylight saving. For example, UTC+9 gives
        // 32400000 / 1000 = "32400".
        timezoneOffset = (timeZone.rawOffset / 1000).toString()

        osName = "android"
        osVersion = Build.VERSION.RELEASE.toString()
        device = Build.DEVICE
        model = Build.MODEL

        // A variant passed by the caller wins. Otherwise it is "galtab" or "gals", chosen by
        // screen size. If init runs again and the derived variant differs from the stored one,
        // only a debug message is written.
        if (variant.length > 0) {
            this.variant = variant
        } else {
            val newVariant = if (isTablet(application)) "galtab" else "gals"

            if (this.variant.length > 0 && this.variant != newVariant) {
                Logger.debug(
                    "ssweblog",
                    String.format(
                        "Previous Variant is %s and new Variant is %s. Check it!",
                        this.variant,
                        newVariant
                    )
                )
            }
            this.variant = newVariant
        }

        // Copies the collected values so other code can read them without the private fields.
        deviceInfo.appVersion = appVersion
        deviceInfo.country = country
        deviceInfo.language = language
        deviceInfo.os = osName
        deviceInfo.osVersion = osVersion
        deviceInfo.timezone = timezoneOffset
        deviceInfo.device = device
        deviceInfo.model = model
    }


    fun onActivityStarted(activity: Any) {
        synchronized(activeActivities) {
            // Only the first visible activity starts the foreground clock. Later starts just add
            // to the map. The map is a WeakHashMap, so activities that are garbage collected drop
            // out of it.
            if (activeActivities.size == 0) {
                foregroundStartTime = System.currentTimeMillis()
            }
            activeActivities.put(activity, null)
        }
    }

    fun onActivityStopped(activity: Any) {
        val t = System.currentTimeMillis()
        // Calculated before taking the lock. It counts milliseconds since the foreground clock was
        // last set.
        var tts = t - foregroundStartTime
        var sendNow = false
        synchronized(activeActivities) {
            // A stop for an activity that was never recorded changes nothing.
            if (activeActivities.containsKey(activity)) {
                activeActivities.remove(activity)
                if (activeActivities.size == 0) {
                    sendNow = true
                }
            }

            if (sendNow) {
                foregroundStartTime = t

                // The time is reported at most once per 15-minute window (900,000 ms). Example: a
                // 90 s session that ends after the deadline has passed logs tts = 90 plus any
                // carried time. If it ends before the deadline, the 90,000 ms is carried in
                // foregroundAccumulated until a later report.
                if (nextSendDeadline < t) {
                    nextSendDeadline = t + (60 * 15 * 1000)
                    tts += foregroundAccumulated

                    // zero 는 포함하지 않는다.
                    tts /= 1000   // seconds
                    // Only values from 1 to 86,399 seconds are logged. Sessions shorter than a
                    // second round down to 0 and are dropped, as are sessions of a day or longer.
                    // The carried total is reset either way.
                    if (0 < tts && tts < (60 * 60 * 24)) {
                        logEvent("tts", "stime", tts)
                    }
                    foregroundAccumulated = 0
                } else {
                    foregroundAccumulated += tts
                }
            }
        }
    }


    /**
     * Each overload builds {"event","time",...} and hands the string to enqueueLog. If JSONObject
     * rejects a value, the event is dropped and a warning is logged.
     */
    fun logEvent(evt: String, key1: String, value1: Any) {
        try {
            val json = JSONObject()
            json.put("event", evt)
            json.put("time", getTimestamp())
            json.put(key1, value1)
            val log = json.toString()
            enqueueLog(log)
        } catch (e: JSONException) {
            Logger.warn(
                "ssweblog",
                String.format("invalid json : event_id(%s)", evt)
            )
        }
    }

    fun logEvent(
        evt: String,
        key1: String,
        value1: Any,
        key2: String,
        value2: Any
    ) {
        try {
            val json = JSONObject()
            json.put("event", evt)
            json.put("time", getTimestamp())
            json.put(key1, value1)
            json.put(key2, value2)
            val log = json.toString()
            enqueueLog(log)
        } catch (e: JSONException) {
            Logger.warn(
                "ssweblog",
                String.format("invalid json : event_id(%s)", evt)
            )
        }
    }

    fun logEvent(evt: String) {
        try {
            val json = JSONObject()
            json.put("event", evt)
            json.put("time", getTimestamp())

            val log = json.toString()
            enqueueLog(log)
        } catch (e: JSONException) {
            Logger.warn(
                "ssweblog",
                String.format("invalid json : event_id(%s)", evt)
            )
        }
    }

    @Synchronized
    fun sendUbidIfNeeded() {
        // A flag in the private "ssweblog" preferences makes the "ubid" event queue only once
        // while app data is kept. The flag is set as soon as the event is queued, before it is
        // uploaded.
        val UBID_PREF = "ssweblog"

        val pref = application.getSharedPreferences(UBID_PREF, Context.MODE_PRIVATE)
        if (!pref.getBoolean("sent_ubid", false)) {
            logEvent("ubid")
            val e = pref.edit()
            e.putBoolean("sent_ubid", true)
            e.apply()
        }
    }

    @Synchronized
    internal fun sendLogToServer() {
        // Returns until init has created the database helper.
        if (!this::dbHelper.isInitialized) return

        // Flushing first means events queued just now are counted toward the batch size.
        flushPendingInserts()

        val connected = AppPatcher.getInstance().isNetworkConnected(application)
        // Skips when uploads are off, the device is offline, or an earlier batch is still in
        // flight. From here until that batch ends, sending blocks overlapping uploads.
        if (minBatchSize == 0 || !connected || sending) return
        else sending = true

        // Reads the oldest rows first. Because of the LIMIT, a batch holds at most 50 rows.
        val selectSql = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", "weblog")
        try {
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery(selectSql, null)
            // Example: with minBatchSize 5 and 3 stored rows, nothing is sent and the rows wait
            // for later events.
            var doNext = (cursor.count >= minBatchSize)

            if (doNext) {
                cursor.moveToFirst()
                try {
                    val request = JSONObject()

                    request.putOpt("id", uniqueId)
                    request.putOpt("cms_id", cmsId)
                    request.putOpt("app_id", appId)
                    request.putOpt("lang", language)
                    request.putOpt("timezone", timezoneOffset)
                    request.putOpt("os", osName)
                    request.putOpt("device", device)
                    request.putOpt("model", model)
                    request.putOpt("os_ver", osVersion)
                    request.putOpt("app_ver", appVersion)
                    request.putOpt("country", country)
                    request.putOpt("variant", variant)

                    val logs = JSONArray()
                    // Rows are read in ascending rowid order, so the range from firstRowId to
                    // lastRowId covers exactly the rows in this batch. The later UPDATE and DELETE
                    // statements rely on that.
                    var firstRowId = 0
                    var lastRowId = 0
                    for (i in 0 until cursor.count) {
                        val log = cursor.getString(1)
                        if (i == 0) {
                            firstRowId = cursor.getInt(0)
                        }
                        if (i == cursor.count - 1) {
                            lastRowId = cursor.getInt(0)
                        }
                        // A stored row that is not valid JSON throws here. The batch is then
                        // abandoned at the catch below, before any row is marked.
                        logs.put(JSONObject(log))
                        cursor.moveToNext()
                    }
                    request.putOpt("log", logs)

                    var updateStatusSql = String.format(
                        Locale.US,
                        "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d",
                        "weblog", firstRowId, lastRowId
                    )

                    val db2 = dbHelper.writableDatabase
                    // Rows are marked 'sending' before the network call starts.
                    db2.execSQL(updateStatusSql)
                    db2.close()

                    // The upload runs off the calling thread, so this method returns and releases
                    // the lock right away.
                    GlobalScope.launch(Dispatchers.IO) job@{
                        //Request Body 생성
                        val formBody = FormBody.Builder().add("data", request.toString()).build()

                        //Request 생성
                        val req = Request.Builder().url(serverUrl).post(formBody).build()

                        var isSuccess = false
                        try {
                            // Only a 2xx response counts as success. A thrown network error is
                            // logged and treated as a failure.
                            httpClient.newCall(req).execute().use { res -> isSuccess = res.isSuccessful }
                        } catch (t: Throwable) {
                            Logger.error("ssweblog", "", t)
                        }

                        var s: String
                        // On success the batch's rows are deleted. On failure they go back to
                        // 'queueing' and are retried on a later sendLogToServer call.
                        if (isSuccess) {
                            s = String.format(
                                Locale.US,
                                "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
                                "weblog", firstRowId, lastRowId
                            )
                            s =
                                String.format(
                                    Locale.US,
                                    "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
                                    "weblog", firstRowId, lastRowId
                                )
                        } else {
                            s = String.format(
                                Locale.US,
                                "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
                                "weblog", firstRowId, lastRowId
                            )
                        }

                        // Locks the same singleton that the @Synchronized methods use, so this
                        // write and the reset of sending cannot interleave with them.
                        synchronized(getInstance()) {
                            try {
                                val db = dbHelper.writableDatabase
                                db.execSQL(s)
                                db.close()
                            } catch (e: SQLiteException) {
                                Logger.warn(
                                    "ssweblog",
                                    String.format("sqliteexception in sendLogToServer : %s", e.message)
                                )
                            }
                            // Cleared even when the database write fails, so later calls can try
                            // again.
                            sending = false
                        }
                    }
                } catch (ignored: JSONException) {
                    doNext = false
                }
            }
            cursor.close()

            // When no coroutine was launched, the flag is reset here. A launched upload resets it
            // itself when it finishes.
            if (!doNext) {
                sending = false
            }

            db.close()
        } catch (e: SQLiteException) {
            Logger.warn(
                "ssweblog",
                String.format("sqliteexception in sendLogToServer : %s", e.message)
            )
            sending = false
        }
    }

    @Synchronized
    fun enqueueLog(log: String) {
        // single quotes are doubled so the log stays inside the SQL string literal
        val sql = String.format(
            "INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
            "weblog",
            log.replace("'", "''")
        )

        // The statement only runs when flushPendingInserts is called, which sendLogToServer does
        // straight away on the next line.
        pendingInserts.add(sql)
        sendLogToServer()
    }

    @Synchronized
    fun flushPendingInserts() {
        // Statements that throw are kept for the next flush and all others are removed. Each
        // statement opens and closes the writable database separately.
        var failedInserts = mutableListOf<String>()

        pendingInserts.forEach {
            // Writes every insert to the log at warn level before it runs.
            val log = String.format("insert :%s", it)
            Logger.warn("ssweblog", log)
            try {
                val db = dbHelper.writableDatabase
                db.execSQL(it)
                db.close()
            } catch (e: SQLiteException) {
                failedInserts.add(it)
                Logger.warn("ssweblog", String.format("addLog - SQLiteException : %s", e.message))
            } catch (e: Exception) {
                failedInserts.add(it)
                Logger.warn("ssweblog", String.format("addLog - Exception : %s", e.message))
            }
        }


        pendingInserts.clear()
        pendingInserts.addAll(failedInserts)
    }
}
