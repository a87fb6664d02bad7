/*
 * Runs a start-up patch sequence for the app and shows event popups from the downloaded data. A
 * caller gets the singleton through getInstance, calls setApplication (which also opens the event
 * database) and then initialize, which needs that Application to read the app version and pick the
 * version url. restartPatcher then starts transitionTo, a state machine that posts every step to
 * the main Looper. The steps download and cache version.json, parse it into listData, hand the
 * list step to UpdateCheckTask, build a DownloadQueue through the check listeners and fetch each
 * queued file unless a local copy already has the expected MD5. StateEnd then shows an update or
 * network-error dialog or calls OnCompleteListener. Later, showPopup picks the first eligible
 * Event and shows it as an AlertDialog or an image overlay; exposure records live in an SQLite
 * table named event and linked-popup data in SharedPreferences.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import kr.co.sysavan.sspatcher.popup.EventPopupView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ThreadPoolExecutor

/**
 * Patches app data and shows event popups
 */
class AppPatcher private constructor() {
    /**
     * Steps of transitionTo. The shown code goes from Begin to CheckAirplainMode, then
     * CheckNetwork, then DownloadVersion, then DownloadList, which hands over to UpdateCheckTask;
     * DiffList leads to CheckFileAndDownload, which leads to End. No network, a failed version
     * download, or a remote version above the installed one jumps straight to End.
     */
    enum class PatchState {
        StateNone,              // not used
        StateBegin,             // process begin
        /**
         * Its step runs no check of its own and only posts the move on to StateCheckNetwork.
         */
        StateCheckAirplainMode, // check airplain mode
        StateCheckNetwork,      // check connection
        StateDownloadVersion,   // download version.json
        StateDownloadList,      // download list data
        StateDiffList,          // diff list config
        StateCheckFileAndDownload,  // check file and download
        StateEnd                // end
    }

    /**
     * Network mode states
     *
     * @enum
     */
    enum class NetworkMode {
        /**
         * getNetworkMode returns Wifi for a Wi-Fi connection, ThreeG for a mobile connection with
         * a known subtype, and None otherwise; it does not produce Airplane.
         */
        None,
        Airplane,
        Wifi,
        ThreeG
    };

    /**
     * PreShow 리스너
     */
    interface PreShowListener {
        fun onPreShow(params: PreShowParams)
    }

    /**
     * PreShow 파라미터
     */
    class PreShowParams {
        /**
         * showPopup reads isHandled after calling the PreShowListener; when it is true, showPopup
         * returns isAllowDefault at once and shows nothing itself.
         */
        private var handled: Boolean = false
        private var allowDefault: Boolean = true
        private var activity: Activity? = null
        private var group: ViewGroup? = null

        fun setActivity(activity: Activity?) {
            this.activity = activity
        }

        fun setGroup(group: ViewGroup?) {
            this.group = group
        }

        fun isHandled(): Boolean {
            return handled
        }

        fun isAllowDefault(): Boolean {
            return allowDefault
        }
    }

    /**
     * createEventDialog passes true from its OK button; its close button and a cancel pass false,
     * as do the close area and the back key of the image overlay.
     */
    interface OnClosedListener {
        /**
         * 팝업이 사라졌을 때 발생되는 콜백 이벤트
         *
         * @param byOk true이면 팝업 클리하여 사라짐. false이면 close버튼, 외부터치 등에 의해 사라짐
         */
        fun onClosed(byOk: Boolean)
    }

    /**
     * 간단 체크 리스너
     */
    interface SimpleCheckListener {
        /**
         * 다운로드할 파일이 있는지 확인한다.
         *
         * @param oldConfig 이전 config
         * @param newConfig 다운로드한 config
         */
        fun onCheck(oldConfig: String, newConfig: String): Boolean
    }

    /**
     * 디프 체크 리스너
     */
    interface DiffCheckListener {
        /**
         * 다운로드할 파일이 있는지 확인한다.
         *
         * @param oldConfig 이전 config
         * @param newConfig 다운로드한 config
         * @param downloads 다운로드할 아이템큐
         */
        fun onDiffCheck(oldConfig: String, newConfig: String, downloads: DownloadQueue): Boolean
    }

    /**
     * 체크 리스너
     */
    interface ListCheckListener {

        /**
         * 다운로드할 파일이 있는지 확인한다.
         *
         * @param oldConfig 이전 config
         * @param newConfig 다운로드한 config
         * @param downloads 다운로드할 아이템큐
         */
        fun onCheck(oldConfig: String, newConfig: String, downloads: DownloadQueue): Boolean
    }

    /**
     * Called from StateDownloadVersion when no cached version.json could be read, before the
     * version download starts.
     */
    interface OnFirstTimeListener {

        /**
         * 최초 실행인 경우 콜백
         */
        fun onFirstTime()
    }

    /**
     * 다운로드 상태 리스너
     */
    interface DownloadStatusListener {

        /**
         * 다운로드 상태를 알려준다.
         *
         * @param count 다운로드 완료된 개수
         * @param max   다운로드해야할 총 개수
         */
        fun onDownloadStatus(count: Int, max: Int)
    }

    /**
     * Progress style types
     *
     * @enum
     */
    enum class ProgressStyle {
        /**
         * SpinType builds an indeterminate ProgressDialog; ProgressBarType builds a horizontal one
         * whose progress and max updateProgress sets from the download counts.
         */
        ProgressBarType,
        SpinType
    }

    /**
     * Called at StateEnd when no network-error dialog is shown and checkAppVersion, which runs
     * when showPopupOnStart is set and an activity exists, did not return false.
     */
    interface OnCompleteListener {

        fun onComplete()
    }

    /**
     * SSPatchItem for DownloadQueue
     *
     * Each item has 3 properties
     * url - the url of file
     * hash - the md5 hash of file
     * localPath - the relative path of file
     * deleteIfOld - if true, delete if old file. otherwise, resume downloading. (default - true)
     */
    inner class DownloadItem {
        /**
         * Filled only through DownloadQueue.addItem, which puts the url into localPath when it is
         * given an empty path.
         */
        var url = ""
        var hash = ""
        var localPath = ""
        var deleteIfOld = true
    }

    /**
     * Collects work for StateCheckFileAndDownload. That step deletes filesToRemove first, then
     * checks or downloads each item and counts every finished, skipped or failed item in
     * completedCount until it reaches items.size, which ends the run.
     */
    inner class DownloadQueue {
        val items = ArrayList<DownloadItem>()
        private val seenKeys = HashSet<String>()
        val filesToRemove = ArrayList<String>()
        var completedCount = 0

        /**
         * Adds one download unless the same url and path pair was added before. Example:
         * addItem("a.png", "h", "", true) stores localPath "a.png" under the key "a.pnga.png", and
         * a second identical call returns at the contains check.
         */
        fun addItem(url: String, hash: String, localPath: String, deleteIfOld: Boolean) {
            val p = if (localPath.isEmpty()) url else localPath
            val k = url + p
            if (seenKeys.contains(k)) return

            seenKeys.add(k)

            val item = DownloadItem()
            item.url = url
            item.hash = hash
            item.localPath = p
            item.deleteIfOld = deleteIfOld
            items.add(item)
        }
    }

    /**
     * Alert events become an AlertDialog in createEventDialog; Image events become an
     * EventPopupView overlay in which okRect and closeRect are tap areas.
     */
    enum class DialogType { Alert, Image }

    /**
     * parseListData fills title, message and the button texts for Alert, and localPath, url,
     * checksum and the rects for Image; the other fields keep their empty defaults.
     */
    class DialogConfig {
        var type = DialogType.Image
        var title = ""
        var message = ""
        var okButton = ""
        var closeButton = ""
        var localPath = ""
        var url = ""
        var checksum = ""
        var okRect: Rect? = null
        var closeRect: Rect? = null
    }

    /**
     * Chooses how isEligible reads the stored _data: Times keeps a count of showings left, Period
     * a yyyyMMddHHmmss time after which the event may show again, and UntilOk 0 until the user
     * presses OK, when onOk stores 1.
     */
    enum class ExposeType { Times, Period, UntilOk }

    /**
     * 선계산 팝업과 연계해주며 event record 값을 업데이트 시키지 않는다.
     */
    private class LinkedEvent : Event {

        /**
         * Copies every field of the found event; the DialogConfig object is shared with that event
         * rather than copied.
         */
        constructor(otherEvent: Event) : super(otherEvent = otherEvent) {}

        /**
         * Passing false makes updateExposure return at once, so showing a linked event leaves its
         * exposure record as it was.
         */
        override fun recordExposure() {
            super.updateExposure(false)
        }

        companion object {

            /**
             * Empties the prefix and sets the expiry to 0. findLinkedPopupEvent calls this both
             * when the link has expired and when it has found a match, so a linked popup is served
             * only once. Without an Application it does nothing.
             */
            fun clearLinkedPrefs() {
                val application = AppPatcher.getInstance().application ?: return
                val context = application.baseContext
                PrefStore.putString(context, KEY_LINKED_POPUP_EVENT_PREFIX, "")
                PrefStore.putString(context, KEY_LINKED_POPUP_EXPIRED_TIME, "0")
            }
        }
    }

    /**
     * One popup event built by parseListData. isEligible decides whether it may show,
     * recordExposure updates its row after showing, and onOk and onClose log the user's choice.
     */
    open class Event {

        var eventId = ""
        var startDate = ""
        var endDate = ""
        var url = ""
        var exposeType = ExposeType.Times
        var dialog = DialogConfig()

        var exposeValue = 0
        var urlInApp = false
        var scheme = ""
        var installedCheck = ""
        var paidCheck = ""
        var runIfInstalled = true


        constructor() {}

        /**
         * Copies the fields one by one; dialog is assigned the same DialogConfig reference as the
         * source.
         */
        constructor(otherEvent: Event) {
            this.eventId = otherEvent.eventId
            this.startDate = otherEvent.startDate
            this.endDate = otherEvent.endDate
            this.url = otherEvent.url
            this.exposeType = otherEvent.exposeType
            this.exposeValue = otherEvent.exposeValue
            this.urlInApp = otherEvent.urlInApp
            this.dialog = otherEvent.dialog
            this.scheme = otherEvent.scheme
            this.installedCheck = otherEvent.installedCheck
            this.paidCheck = otherEvent.paidCheck
            this.runIfInstalled = otherEvent.runIfInstalled
        }

        /**
         * Inserts or updates the single row for eventId in table event, storing data and the
         * current epoch milliseconds as _attime text. isEligible uses _attime for its one-hour
         * pause. The writable database is closed at the end.
         */
        private fun saveExposureRecord(data: String?) {
            val now = System.currentTimeMillis()
            val patcher = AppPatcher.getInstance()
            val sqlSelect = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", "event")
            val db = patcher.getEventDatabase(false)
            val cursor = db.rawQuery(sqlSelect, arrayOf(eventId))
            val exists = cursor.count != 0
            cursor.close()

            val sql: String
            val args: Array<Any?>
            if (exists) {
                sql = String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?", "event")
                args = arrayOf(data, now.toString(), eventId)
            } else {
                sql = String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)", "event")
                args = arrayOf(eventId, data, now.toString())
            }

            db.execSQL(sql, args)
            db.close()
        }

        open fun recordExposure() {
            updateExposure(true)
        }

        /**
         * Computes the next _data for this event's ExposeType and saves it; with update false
         * nothing is written. For Times with exposeValue 3, the first call stores 2, the next 1,
         * then 0, after which isEligible refuses the event, so it shows three times.
         */
        fun updateExposure(update: Boolean) {
            if (!update) return

            var data: String? = null
            when (exposeType) {
                ExposeType.UntilOk -> data = "0"
                ExposeType.Period -> {
                    // 현재 시간 + offset(hours)
                    val cal = java.util.Calendar.getInstance()
                    cal.add(java.util.Calendar.HOUR_OF_DAY, exposeValue)
                    // Calendar months start at zero, hence the +1. The fixed-width digits make
                    // numeric order match time order, so isEligible can compare this value with
                    // its own now as Long numbers.
                    data = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH), cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), cal.get(java.util.Calendar.SECOND))
                }
                ExposeType.Times -> {
                    val sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", "event")
                    val dbRead = AppPatcher.getInstance().getEventDatabase(true)
                    val cursor = dbRead.rawQuery(sql, arrayOf(eventId))
                    // A missing row means the event was never counted, so the count starts from
                    // exposeValue minus one.
                    if (0 != cursor.count) {
                        cursor.moveToFirst()
                        data = cursor.getString(1)
                    }
                    cursor.close()
                    dbRead.close()
                    if (data == null) {
                        data = (exposeValue - 1).toString()
                    } else {
                        data = (data.toLong() - 1).toString()
                    }
                }
            }
            saveExposureRecord(data)
        }

        /**
         * Runs its checks in order and returns false at the first that fails: scheme installation,
         * paid state and the start and end window. With includeScheme true it then returns true;
         * otherwise it applies the test-mode six-hour wait, a one-hour pause after the last
         * showing and the ExposeType rule on the stored _data. An event with no stored row passes
         * once the earlier checks pass. As a side effect it may replace url with scheme.
         */
        fun isEligible(currentTime: Long, includeScheme: Boolean): Boolean {
            val context = SharedAppContext.companion.getSharedInstance()

            // scheme을 열 수 있는 앱이 설치되어 있는지 확인한다.
            if (!scheme.isEmpty()) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme))
                    val list = context.packageManager.queryIntentActivities(intent, 0)
                    val isUrlFilterInstalled = list.isNotEmpty()
                    Logger.debug(TAG, "CheckUrlScheme : " + scheme + " -> installed : " + isUrlFilterInstalled)

                    // An installedCheck of "both" accepts either state. Otherwise the event needs
                    // the scheme's app installed when installedCheck is "installed", and needs it
                    // absent for any other value, such as the default "not".
                    if (!"both".equals(installedCheck, ignoreCase = true)) {
                        if ("installed".equals(installedCheck, ignoreCase = true) != isUrlFilterInstalled) {
                            return false
                        }
                    }

                    // Replacing url makes the OK action open the scheme, and onOk then logs the
                    // type as scheme.
                    if (isUrlFilterInstalled && runIfInstalled) {
                        url = scheme
                    }
                } catch (e: Exception) {
                    // A failure here, such as a scheme that cannot be parsed, is logged, and the
                    // event goes on to the remaining checks.
                    Logger.error(TAG, "CheckUrlScheme Exception", e)
                }
            }

            // An empty value or "both" skips this check; "paid" requires PrefStore.isPaid to be
            // true, and any other value requires it to be false.
            if (!paidCheck.isEmpty() && !paidCheck.equals("both", ignoreCase = true)) {
                if (paidCheck.equals("paid", ignoreCase = true) != PrefStore.isPaid(context)) {
                    return false
                }
            }


            // now is the local time as a yyyyMMddHHmmss number, so startDate and endDate must use
            // the same 14-digit form, and both bounds are inclusive. A date that is not a number
            // throws NumberFormatException out of isEligible.
            val cal = java.util.Calendar.getInstance()
            val strNow = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                    cal.get(java.util.Calendar.YEAR),
                    cal.get(java.util.Calendar.MONTH) + 1,
                    cal.get(java.util.Calendar.DAY_OF_MONTH),
                    cal.get(java.util.Calendar.HOUR_OF_DAY),
                    cal.get(java.util.Calendar.MINUTE),
                    cal.get(java.util.Calendar.SECOND))
            val now = java.lang.Long.parseLong(strNow)
            if (now < java.lang.Long.parseLong(startDate) ||
                    java.lang.Long.parseLong(endDate) < now) {
                return false
            }

            // 테스트 모드에서 앱이 처리할 수 없는 url이면 최초 실행 후 6시간은 skip
            if (includeScheme) {
                // Returning here skips the test-mode wait, the one-hour pause and every ExposeType
                // limit. findActiveEvent passes true for a linked event, and showPopup does so for
                // dialogOnly or a LinkedEvent.
                return true
            } else {
                val instance = AppPatcher.getInstance()
                if (instance.getTestEnabled()) {
                    // In test mode, for the first six hours after firstLaunchedTimeMillis, an
                    // event whose url no activity of this app can open is refused.
                    // loadFirstLaunchTime moves that time back a day when a skip flag is stored,
                    // which lifts this wait.
                    val elapsedTime = System.currentTimeMillis() - instance.firstLaunchedTimeMillis
                    if (url.isNotEmpty() && !isHandledByApp(url) && elapsedTime < 6 * 60 * 60 * 1000) {
                        return false
                    }
                }
            }

            val sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", "event")

            val dbRead = AppPatcher.getInstance().getEventDatabase(true)
            val cursor = dbRead.rawQuery(sql, arrayOf(eventId))
            var data = ""
            var attime = ""
            if (0 != cursor.count) {
                cursor.moveToFirst()
                data = cursor.getString(1)
                attime = cursor.getString(2)
            }
            cursor.close()
            dbRead.close()

            // If _data or _attime is not a number, both end up 0. That passes the one-hour pause
            // and then counts as no showings left for Times, as not yet confirmed for UntilOk and
            // as long past for Period.
            var l_data: Long = 0
            var l_attime: Long = 0
            try {
                l_data = java.lang.Long.parseLong(data)
                l_attime = java.lang.Long.parseLong(attime)
            } catch (e1: NumberFormatException) {
                l_data = 0
            }

            // expose 한번도 안함
            if (data.isEmpty() || attime.isEmpty()) {
                return true
            } else {
                // Within one hour of the last recorded showing the event is refused, whatever its
                // ExposeType. Example: shown at time T and checked again at T plus 59 minutes, T +
                // 3600000 is still at least the current time, so it is refused.
                if (l_attime + 60 * 60 * 1000 >= currentTime) {
                    return false
                }
            }

            when (exposeType) {
                ExposeType.Times -> {
                    if (0 < l_data) {
                        return true
                    }
                    return false
                }
                ExposeType.Period -> {
                    // now and l_data are both yyyyMMddHHmmss numbers, so the event shows again
                    // only after the stored time has passed.
                    if (now > l_data) {
                        return true
                    }
                    return false
                }
                ExposeType.UntilOk -> {
                    // Each showing writes 0 and onOk writes 1, so pressing OK ends the event for
                    // good.
                    if (0L == l_data) {
                        return true
                    }
                    return false
                }
                else -> return false
            }
        }

        /**
         * Marks an UntilOk event as done and logs the OK; the logged type is scheme when
         * isEligible swapped url for scheme.
         */
        fun onOk() {
            if (exposeType == ExposeType.UntilOk) {
                saveExposureRecord("1") // 1 means this event has been expired
            }
            WebLog.getInstance().logEvent("patcher_event", "event_id",
                    eventId, "button", "ok")

            var type = "url"
            if(url.equals(scheme, ignoreCase = true)) {
                type = "scheme"
            }

            WebLog.getInstance().logEvent("patcher_event_ok", "event_id",
                    eventId, "type", type)
        }

        fun onClose() {
            WebLog.getInstance().logEvent("patcher_event", "event_id",
                    eventId, "button", "close")
        }

        companion object {
            /**
             * True when the url resolves to an activity in this app's own package; parse or lookup
             * errors are logged and count as false.
             */
            private fun isHandledByApp(url: String?): Boolean {
                try {
                    val context = SharedAppContext.companion.getSharedInstance()
                    val pkg = context.getPackageName()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.setPackage(pkg)
                    val list = context.getPackageManager().queryIntentActivities(intent, 0)
                    for (info in list) {
                        if (pkg == info.activityInfo.packageName) {
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "", e)
                }

                return false
            }
        }

    }

    /**
     * Parsed form of version.json: the list file's url, checksum and local path, the required app
     * version, the update notice and flag, and the events filtered for the device locale. version
     * stays -1.0 and events null when parsing never reached them.
     */
    class ListData {
        var url = ""
        var checksum = ""
        var localPath = ""
        var version = -1.0
        var forceUpdate = false
        var notice = ""
        var events: ArrayList<Event>? = null

    }

    /**
     * Holds the data string of a list file; StateEnd fills prevConfig from the saved list file's
     * data field when none is set.
     */
    class ListConfig {
        var data = ""
    }

    /**
     * Cached copy of the last downloaded version data in internal storage. StateDownloadVersion
     * reads it before downloading and overwrites it after a 200 response, and StateEnd reads it
     * when listData is null.
     */
    private val versionFileName = "version.json"
    private var listDataUrl: String = "" // initialize()에서 설정되는 version url

    /**
     * Replaced by restartPatcher; StateDiffList empties it, and the check listeners and
     * prefetchEventImages add to it.
     */
    private var downloadQueue = DownloadQueue()
    private var appCmsId = ""
    private var storeId = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written by transitionTo as soon as a step is requested, before the posted work for that step
     * runs.
     */
    private var state = PatchState.StateNone
    private var progressEnabled = true
    private var progressStyle = ProgressStyle.ProgressBarType
    private var useDedicatedExecutor = true
    /**
     * When true, StateEnd runs checkAppVersion, and its result decides whether OnCompleteListener
     * is called.
     */
    private var showPopupOnStart = true
    internal var autoCheckEnabled = true
    private var retryEnabled = false
    /**
     * Set to true only after the forced update dialog is shown; restartPatcher and the optional
     * update dialog reset it.
     */
    private var updateDialogShown = false
    private var simpleCheckListener: SimpleCheckListener? = null
    private var useLegacyCheck = false
    /**
     * Loaded by loadFirstLaunchTime; isEligible measures the test-mode six-hour wait from it.
     */
    private var firstLaunchedTimeMillis: Long = 0
    private var testEnabled = false
    private var startTimeMillis: Long = System.currentTimeMillis()

    /**
     * The image overlay that showPopup added, or null; removePopupLayout takes it out of its
     * parent.
     */
    private var popupLayout: RelativeLayout? = null
    internal var application: Application? = null
    private var activity: Activity? = null
    internal var listData: ListData? = null
    internal var latestConfig: ListConfig? = null
    internal var prevConfig: ListConfig? = null
    private var onCompleteListener: OnCompleteListener? = null
    private var diffCheckListener: DiffCheckListener? = null
    private var firstTimeListener: OnFirstTimeListener? = null
    private var preShowListener: PreShowListener? = null
    private var downloadStatusListener: DownloadStatusListener? = null
    internal var onClosedListener: OnClosedListener? = null
    private var checkListener: ListCheckListener? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Installed version as a Double from initialize, with names such as "1.2.3" folded to 1.23. It
     * is compared with remote versions after both are multiplied by 1000 and cut to Int.
     */
    private var currentVersion = 0.0

    /**
     * Created in setApplication; getEventDatabase throws UninitializedPropertyAccessException if
     * called before that.
     */
    private lateinit var dbHelper: EventDatabaseHelper


    /**
     * 액티비티 설정
     *
     * @param activity 액티비티
     */
    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Must run before initialize and before any use of the event database, since both need this
     * application. It also registers the application context that isEligible and isHandledByApp
     * get through SharedAppContext.
     */
    fun setApplication(application: Application) {
        this.application = application
        SharedAppContext.register(application.applicationContext)
        dbHelper = EventDatabaseHelper(this.application!!)
    }

    fun initialize(cmsId: String, appStoreId: String) {
        initialize(cmsId, appStoreId, "")
    }

    /**
     * CMS ID, 스토어 ID를 설정하고 현재 앱 버전과 version url을 구한다.
     */
    fun initialize(appCmsId: String, storeId: String, variant: String) {
        // Also starts WebLog, which needs the Application to be set first. The version url depends
        // on InterProcessChecker: one host for the normal case and another for the test case, both
        // followed by the CMS ID and the WebLog variant. Without an Application the url stays
        // empty.
        var versionName = "0.0"
        Logger.debug(TAG, String.format("CMSID:%s", appCmsId))
        this.appCmsId = appCmsId
        this.storeId = storeId
        val app = this.application
        if (app != null) {
            WebLog.getInstance().init(app, this.appCmsId, this.storeId, variant)
        }

        try {
            val application = this.application
            if (application != null) {
                val packageInfo = application.packageManager?.getPackageInfo(application.packageName, 0)
                val name = packageInfo?.versionName
                if (name != null) {
                    versionName = name
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error(TAG, e.message ?: "")
        }

        // A name that is not a plain number, such as "1.2.3", leaves parsedVersion at 0.0, and the
        // block below then tries to fold it.
        var parsedVersion = 0.0
        try {
            parsedVersion = java.lang.Double.parseDouble(versionName)
        } catch (e: NumberFormatException) {
        }
        currentVersion = parsedVersion

        // "1.2.3" 형태의 버전은 "1.23" 으로 변환한다.
        if (parsedVersion == 0.0) {
            try {
                // Commas count as dots, so "1,2,3" is folded too. Trace: "1.2.3" has firstDot 1
                // and lastDot 3, so major is "1" and rest ".2.3" becomes "23", giving 1.23. A
                // single-dot name that failed to parse, or one starting with a dot, keeps 0.0.
                val normalized = versionName.replace(",", ".")
                val firstDot = normalized.indexOf(".")
                val lastDot = normalized.lastIndexOf(".")
                if (firstDot > 0 && lastDot > 0 && firstDot != lastDot) {
                    val major = normalized.substring(0, firstDot)
                    val rest = normalized.substring(firstDot)
                    currentVersion = java.lang.Double.parseDouble(major + "." + rest.replace(".", ""))
                }
            } catch (e: Exception) {
            }
        }

        val application = this.application
        if (application != null) {
            val isTest = InterProcessChecker.checkInterProcess(application.applicationContext)
            listDataUrl = if (!isTest) {
                String.format("https://fs.patcher.example/app/version/%s_%s",
                        appCmsId, WebLog.getInstance().getVariant("unknown"))
            } else {
                String.format("https://test.patcher.example/version/%s_%s",
                        appCmsId, WebLog.getInstance().getVariant("unknown"))
            }
        }
    }

    /**
     * initialize()가 정한 version url 대신 쓸 주소를 설정한다. initialize() 다음에 호출한다.
     */
    fun setListDataUrl(url: String) {
        listDataUrl = url
    }

    /**
     * 리스너 설정
     *
     * @param checkListener 체크를 위한 리스너
     * @enum [AppPatcher.ListCheckListener]
     */
    fun setCheckListener(checkListener: ListCheckListener?) {
        this.checkListener = checkListener
    }

    /**
     * 간단 패치를 위하여 리스너 등록
     *
     * @param simpleCheckListener
     * @see simpleCheckListener
     */
    fun setSimpleCheckListener(simpleCheckListener: SimpleCheckListener) {
        this.simpleCheckListener = simpleCheckListener
    }

    /**
     * 다운로드 상태 리스너 설정
     *
     * @param downloadStatusListener
     */
    fun setDownloadStatusListener(downloadStatusListener: DownloadStatusListener?) {
        this.downloadStatusListener = downloadStatusListener
    }


    /**
     * 팝업 닫힘 리스너 설정
     *
     * @param onClosedListener
     */
    fun setOnClosedListener(onClosedListener: OnClosedListener?) {
        this.onClosedListener = onClosedListener
    }


    /**
     * 최초 실행 리스너 설정
     *
     * @param l
     */
    fun setFirstTimeListener(l: OnFirstTimeListener?) {
        this.firstTimeListener = l
    }

    /**
     * 완료에 대한 Callback
     *
     * @param listener 완료에 대한 리스너
     * @see OnCompleteListener
     */
    fun setOnCompleteListener(listener: OnCompleteListener?) {
        this.onCompleteListener = listener
    }

    /**
     * true 이면 최초 연결 실패 다이얼로그를 띄우지 않는다.
     *
     * @param enabled default - false
     */
    fun setRetryEnabled(enabled: Boolean) {
        this.retryEnabled = enabled
    }

    /**
     * 프로그레스 바 표시 여부를 설정한다.
     *
     * @param enabled true 이면 프로그레스를 보여준다. default - true
     */
    fun setProgressEnabled(enabled: Boolean) {
        progressEnabled = enabled
    }

    /**
     * 패치 체크 방식을 설정한다.
     * @param useLegacy true, 이면 이전 방식을 이용한다.
     */
    fun setUseLegacyCheck(useLegacy: Boolean) {
        this.useLegacyCheck = useLegacy
    }

    fun setTestEnabled(value: Boolean) {
        testEnabled = value
    }

    fun getTestEnabled(): Boolean {
        return testEnabled
    }

    fun getDownloadQueue(): AppPatcher.DownloadQueue {
        return downloadQueue
    }

    fun getPrevConfig(): ListConfig? {
        return prevConfig
    }

    /**
     * 링크된 이벤트를 찾는다 (재패치 없이)
     *
     * @param currentTimeMillis 현재시간
     * @return null이 아니면 이벤트가 있는 것임
     */
    private fun findLinkedPopupEvent(currentTimeMillis: Long): Event? {
        // Reads a linked event id prefix and an expiry in epoch milliseconds from PrefStore. An
        // empty prefix returns null, an expiry that cannot be parsed never expires, and a passed
        // expiry clears both values. Otherwise the first event in listData whose id starts with
        // the prefix is wrapped in a LinkedEvent, and the stored link is cleared so the next call
        // finds nothing.
        val application = this.application ?: return null
        val prefix = PrefStore.getString(application, KEY_LINKED_POPUP_EVENT_PREFIX, "").trim { it <= ' ' }
        val strExpiredTime = PrefStore.getString(application, KEY_LINKED_POPUP_EXPIRED_TIME, "0").trim { it <= ' ' }
        if (prefix.isEmpty()) {
            return null
        }

        var expiredTimeMillis: Long = Long.MAX_VALUE
        try {
            expiredTimeMillis = java.lang.Long.parseLong(strExpiredTime)
        } catch (e: NumberFormatException) {
            Logger.error(TAG, "", e)
        }

        if (currentTimeMillis > expiredTimeMillis) {
            LinkedEvent.clearLinkedPrefs()
            return null
        }

        val listData = this.listData ?: return null
        val events = listData.events ?: return null
        for (ev in events) {
            if (ev.eventId.startsWith(prefix)) {
                LinkedEvent.clearLinkedPrefs()
                return LinkedEvent(ev)
            }
        }
        return null
    }

    /**
     * 다운로드 상태를 업데이트한다.
     */
    private fun updateProgress(progress: Int, max: Int) {
        // Only the horizontal style shows counts, and the spinner style ignores them. It acts only
        // while a progressDialog exists, which is from StateBegin until StateEnd dismisses it.
        if (progressStyle == ProgressStyle.ProgressBarType) {
            val progressDialog = this.progressDialog
            if (progressDialog != null) {
                application?.let { progressDialog.setMessage(it.getString(R.string.sspatcher_downloading)) }
                progressDialog.progress = progress
                progressDialog.max = max
            }
        }
    }

    /**
     * Shows the first eligible event with the full checks; true means a dialog or an overlay was
     * shown.
     */
    fun showPopup(group: ViewGroup?): Boolean {
        return showPopup(group, false)
    }

    /**
     * Removes any overlay already shown, lets a PreShowListener take over, then finds an event,
     * shows it and records its exposure. Returns false when there is no list data or no events,
     * when no event is eligible, or when the image file cannot be turned into a view.
     */
    private fun showPopup(group: ViewGroup?, dialogOnly: Boolean): Boolean {
        val listData = this.listData ?: return false
        val events = listData.events ?: return false

        // Without a group, the activity's decor root view is used both to remove an older overlay
        // and to hold the new one.
        val groupToRemove = group ?: activity?.let { it.window?.decorView?.rootView as ViewGroup }
        if (groupToRemove != null) {
            removePopupLayout(groupToRemove)
        }

        // An exception from the listener is logged, and the normal popup still goes ahead.
        if (preShowListener != null) {
            try {
                val param = PreShowParams()
                param.setActivity(activity)
                param.setGroup(group)
                preShowListener?.onPreShow(param)

                if (param.isHandled()) {
                    return param.isAllowDefault()
                }
            } catch (t: Throwable) {
                Logger.error(TAG, "", t)
            }

        }

        val event = findActiveEvent(dialogOnly)

        val currentTime = System.currentTimeMillis()
        // A linked event is checked again as findActiveEvent checked it, without the expose limits.
        if (event != null && event.isEligible(currentTime, dialogOnly || event is LinkedEvent)) {
            // Alert events need no downloaded file; image events need their picture in internal
            // storage, or nothing is shown.
            if (event.dialog.type == DialogType.Alert) {
                val dlg = createEventDialog(event)
                dlg.show()
            } else {
                val contentView: EventPopupView? = createEventView(event)
                if (contentView == null) {
                    return false
                }

                // The OK area is wired only when parseListData found an ok_rect; every image event
                // it parsed has a closeRect.
                if (event.dialog.okRect != null) {
                    val eventUrl = event.url
                    contentView.addClickArea(event.dialog.okRect!!,
                            DialogButtonClickListener(eventUrl, this, event, contentView, groupToRemove))
                }

                if (event.dialog.closeRect != null) {
                    // The close area logs the close, removes the overlay and reports false to
                    // OnClosedListener.
                    contentView.addClickArea(event.dialog.closeRect!!) {
                        event.onClose()

                        if (groupToRemove != null) {
                            removePopupLayout(groupToRemove)
                        }

                        onClosedListener?.onClosed(false)
                    }
                }

                // The view that had focus before the overlay is kept in the layout's tag, so
                // removePopupLayout can give focus back to it. The overlay itself takes focus so
                // that it receives the back key.
                val currentFocus = activity?.currentFocus
                val contentViewLayout = RelativeLayout(activity!!)
                // An alpha of 175 out of 255 dims the screen behind the centered image.
                contentViewLayout.setBackgroundColor(Color.argb(175, 0, 0, 0))
                val contentViewParams = contentView.layoutParams as RelativeLayout.LayoutParams
                contentViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                contentViewLayout.addView(contentView, contentViewParams)
                contentViewLayout.isFocusableInTouchMode = true
                contentViewLayout.isFocusable = true
                contentViewLayout.requestFocus()
                contentViewLayout.tag = currentFocus

                // Setting a click listener makes the full-screen backdrop clickable, so taps
                // beside the image land on it and not on the views underneath.
                contentViewLayout.setOnClickListener(NoOpClickListener)
                // Back is consumed on both down and up but closes the overlay only on up, so one
                // press closes it once; other keys are not consumed.
                contentViewLayout.setOnKeyListener { _, keyCode, keyEvent ->
                    var result = true
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            if (keyEvent.action == KeyEvent.ACTION_UP) {
                                event.onClose()

                                if (groupToRemove != null) {
                                    removePopupLayout(groupToRemove)
                                }
                                onClosedListener?.onClosed(false)
                            }
                        }
                        else -> result = false
                    }

                    result
                }

                this.popupLayout = contentViewLayout
                groupToRemove?.addView(contentViewLayout, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            }

            // Runs right after a dialog or an overlay is shown; for a LinkedEvent it writes
            // nothing.
            event.recordExposure()

            return true
        }

        return false
    }

    /**
     * 띄워진 이미지 팝업 레이아웃을 제거하고 이전 포커스를 복원한다.
     */
    fun removePopupLayout(legacyParent: ViewGroup) {
        // Gives focus back to the view saved in the tag, hides and empties the overlay and
        // detaches it from the parent that holds it. popupLayout is cleared even when nothing was
        // shown.
        val layout = popupLayout
        if (layout != null) {
            val focusView = layout.tag
            if (focusView is View) {
                try {
                    focusView.requestFocus()
                } catch (t: Throwable) {
                    Log.e(TAG, "", t)
                }
            }
            layout.visibility = View.GONE
            layout.removeAllViews()
            (layout.parent as ViewGroup).removeView(popupLayout)
        }
        popupLayout = null
    }

    /**
     * locale에 따라서 다른 결과 주기 위함.
     * "이름.언어코드" 키가 있으면 그 값을 우선 사용한다.
     */
    inner class LocalizedJson(private val jsonObject: JSONObject, private val languageCode: String) {

        /**
         * Each getter first tries the key with a language suffix, such as "title.ko" for "title"
         * with code ko, and otherwise the plain key; nested objects keep the same code. The get
         * methods throw JSONException when neither key works, while the opt methods return their
         * default.
         */
        @Throws(JSONException::class)
        fun getJSONObject(name: String): LocalizedJson {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                LocalizedJson(jsonObject.getJSONObject(newName), languageCode)
            } else {
                LocalizedJson(jsonObject.getJSONObject(name), languageCode)
            }
        }

        /**
         * Returns a wrapper around an empty object when neither key holds an object, so callers
         * can chain opt calls without null checks.
         */
        fun optJSONObject(name: String): LocalizedJson {
            val newName = String.format("%s.%s", name, languageCode)
            val jsonObject = (if (this.jsonObject.has(newName)) {
                this.jsonObject.optJSONObject(newName)
            } else if (this.jsonObject.has(name)) {
                this.jsonObject.optJSONObject(name)
            } else {
                null
            }) ?: JSONObject()
            return LocalizedJson(jsonObject, languageCode)
        }

        fun optBoolean(name: String, defValue: Boolean): Boolean {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.optBoolean(newName, defValue)
            } else {
                jsonObject.optBoolean(name, defValue)
            }
        }

        fun optInt(name: String, defValue: Int): Int {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.optInt(newName, defValue)
            } else {
                jsonObject.optInt(name, defValue)
            }
        }

        @Throws(JSONException::class)
        fun getInt(name: String): Int {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.getInt(newName)
            } else {
                jsonObject.getInt(name)
            }
        }

        fun optDouble(name: String, defValue: Double): Double {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.optDouble(newName, defValue)
            } else {
                jsonObject.optDouble(name, defValue)
            }
        }

        fun optString(name: String, defValue: String): String {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.optString(newName, defValue)
            } else {
                jsonObject.optString(name, defValue)
            }
        }

        @Throws(JSONException::class)
        fun getString(name: String): String {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.getString(newName)
            } else {
                jsonObject.getString(name)
            }
        }

        @Throws(JSONException::class)
        fun getJSONArray(name: String): JSONArray {
            val newName = String.format("%s.%s", name, languageCode)
            return if (jsonObject.has(newName)) {
                jsonObject.getJSONArray(newName)
            } else {
                jsonObject.getJSONArray(name)
            }
        }

        /**
         * Returns an empty array instead of null, which lets isCountryAllowed and parseListData
         * treat a missing list as no restriction.
         */
        fun optJSONArray(name: String): JSONArray {
            val newName = String.format("%s.%s", name, languageCode)
            var jsonArray = if (jsonObject.has(newName)) {
                jsonObject.optJSONArray(newName)
            } else {
                jsonObject.optJSONArray(name)
            }
            if (jsonArray == null) {
                jsonArray = JSONArray()
            }
            return jsonArray
        }
    }


    /**
     * Check if the user`s conditions are matched with the popup(event).
     *
     * @param json
     * @param countryCode
     * @return true if the user is eligible for this popup.
     */
    private fun isCountryAllowed(json: LocalizedJson, countryCode: String): Boolean {
        // The country lists live under condition. A country in restricted_country is refused even
        // if it is also allowed; a non-empty allowed_country admits only its members; with both
        // empty every country passes. Entries are upper-cased to match the upper-case locale
        // country.
        val localizedJson: LocalizedJson = json.optJSONObject("condition")
        // check restricted_country
        val restrictedCountry: JSONArray = localizedJson.optJSONArray("restricted_country")
        if (restrictedCountry.length() != 0) {
            val restrictedCountryList = ArrayList<String>()
            for (i in 0 until restrictedCountry.length()) {
                restrictedCountryList.add(restrictedCountry.getString(i).toUpperCase(Locale.US))
            }
            if (restrictedCountryList.contains(countryCode)) {
                return false
            }
        }

        // check allowed_country
        val allowCountry: JSONArray = localizedJson.optJSONArray("allowed_country")
        if (allowCountry.length() > 0) {
            val allowedCountryList = ArrayList<String>()
            for (i in 0 until allowCountry.length()) {
                allowedCountryList.add(allowCountry.getString(i).toUpperCase(Locale.US))
            }

            return allowedCountryList.contains(countryCode)
        } else {
            return true
        }
    }

    /**
     * event 의 language, timezone, country 조건을 이용해서 locale에 기반한 필터 데이터 제공
     */
    private fun parseListData(jsonText: String): ListData {
        // Builds ListData from version JSON and keeps only the events that match the device:
        // timezone, language and country must all pass, each adding one to eventCondition. A
        // JSONException anywhere stops parsing. Fields already set stay, but events then stays
        // null, so one malformed event drops all events.
        val listData = ListData()

        val defaultLocale = Locale.getDefault()
        val language = defaultLocale.language.toLowerCase(Locale.US)
        val country = defaultLocale.country.toUpperCase(Locale.US)
        // Java can report Hebrew and Indonesian under the older codes iw and in; they are mapped
        // to he and id, so event language lists and localized keys use the current codes.
        val localeLanguageCode = when (language) {
            "iw" -> "he"
            "in" -> "id"
            else -> language
        }

        val tz = TimeZone.getDefault()
        // Raw offset in seconds, without daylight saving. Example: a UTC+9 zone gives 32400000 /
        // 1000 = 32400, which must appear in the event's timezone list.
        val timezone = tz.rawOffset / 1000

        try {
            val root = LocalizedJson(JSONObject(jsonText), localeLanguageCode)

            val resources = root.getJSONObject("listdata")
            listData.url = resources.optString("url", "")
            listData.checksum = resources.optString("checksum", "")
            listData.localPath = resources.optString("localpath", "")

            val appInfo = root.getJSONObject("app_info")
            listData.notice = appInfo.optString("notice", "")
            listData.version = appInfo.optDouble("version", -1.0)
            listData.forceUpdate = appInfo.optInt("force_update", 0) == 1

            val events = root.optJSONArray("event")

            listData.events = null
            val listEvents = ArrayList<Event>()

            for (i in 0 until events.length()) {
                val curEvent = events.getJSONObject(i)
                val currentEvent = LocalizedJson(curEvent, localeLanguageCode)

                val eventTimezone = currentEvent.optJSONArray("timezone")
                val languageObject = currentEvent.optJSONArray("language")

                var eventCondition = 0

                // An empty timezone or language list matches any device.
                if (eventTimezone.length() != 0) {
                    var find = false
                    for (j in 0 until eventTimezone.length()) {
                        val eventTimezoneValue = eventTimezone.getInt(j)
                        if (eventTimezoneValue == timezone) {
                            find = true
                            break
                        }
                    }
                    if (find) {
                        eventCondition++
                    }
                } else {
                    eventCondition++
                }

                if (languageObject.length() != 0) {
                    for (j in 0 until languageObject.length()) {
                        val eventLangValue = languageObject.getString(j)
                        if (eventLangValue.equals(localeLanguageCode, ignoreCase = true)) {
                            eventCondition++
                            break
                        }
                    }
                } else {
                    eventCondition++
                }

                if (isCountryAllowed(currentEvent, country)) {
                    eventCondition++
                }

                // some criterias are set and this event is matched among them.
                if (eventCondition == 3) {
                    val event = Event() // locale에 따른 선별

                    event.eventId = currentEvent.getString("event_id")
                    event.startDate = currentEvent.getString("start_date")
                    event.endDate = currentEvent.getString("end_date")
                    event.url = currentEvent.optString("url", "")

                    event.urlInApp = currentEvent.optBoolean("url_in_app", false)
                    event.scheme = ""
                    // These values are set again from condition just below, where the same
                    // defaults apply to missing keys.
                    event.installedCheck = "not"
                    event.runIfInstalled = false
                    event.paidCheck = "both"
                    val condition = currentEvent.optJSONObject("condition")
                    event.scheme = condition.optString("check_scheme", "")
                    event.installedCheck = condition.optString("installed", "not")
                    event.runIfInstalled = condition.optBoolean("run_installed_app", false)
                    event.paidCheck = condition.optString("paid", "both")

                    val dialog = currentEvent.getJSONObject("dialog")
                    val type = dialog.getString("type")
                    event.dialog = DialogConfig()
                    if (type.equals("image", ignoreCase = true)) {
                        event.dialog.type = DialogType.Image

                        val imageObject = dialog.getJSONObject("image")
                        // The image's localpath, checksum and url are required, as is close_rect;
                        // a missing one throws and ends the parsing of all events.
                        event.dialog.localPath = imageObject.getString("localpath")
                        event.dialog.checksum = imageObject.getString("checksum")
                        event.dialog.url = imageObject.getString("url")
                        // ok_rect: [0]=x, [1]=y, [2]=w, [3]=h
                        val arrayOkRect = dialog.optJSONArray("ok_rect")
                        // close_rect: [0]=x, [1]=y, [2]=w, [3]=h
                        val arrayCloseRect = dialog.getJSONArray("close_rect")
                        // The JSON rect is x, y, width, height, while Rect takes right and bottom.
                        // So [10, 20, 100, 50] becomes Rect(10, 20, 110, 70).
                        // Without ok_rect the image has no OK area.
                        if (arrayOkRect.length() != 0) event.dialog.okRect = Rect(arrayOkRect.getInt(0), arrayOkRect.getInt(1), arrayOkRect.getInt(0) + arrayOkRect.getInt(2), arrayOkRect.getInt(1) + arrayOkRect.getInt(3))
                        event.dialog.closeRect = Rect(arrayCloseRect.getInt(0), arrayCloseRect.getInt(1), arrayCloseRect.getInt(0) + arrayCloseRect.getInt(2), arrayCloseRect.getInt(1) + arrayCloseRect.getInt(3))
                    } else {
                        event.dialog.type = DialogType.Alert
                        event.dialog.title = dialog.getString("title")
                        event.dialog.message = dialog.getString("message")
                        // ok_btn is optional, and without it createEventDialog adds no OK button;
                        // title, message and close_btn are required.
                        event.dialog.okButton = dialog.optString("ok_btn", "")
                        event.dialog.closeButton = dialog.getString("close_btn")
                    }

                    val expose = currentEvent.getJSONObject("expose")
                    // An unknown expose type keeps the default Times; value is required.
                    val exposeType = expose.getString("type")
                    if (exposeType.equals("period", ignoreCase = true)) {
                        event.exposeType = ExposeType.Period
                    } else if (exposeType.equals("times", ignoreCase = true)) {
                        event.exposeType = ExposeType.Times
                    } else if (exposeType.equals("until_ok", ignoreCase = true)) {
                        event.exposeType = ExposeType.UntilOk
                    }

                    event.exposeValue = expose.getInt("value")

                    listEvents.add(event)
                }
            }

            listData.events = listEvents
        } catch (ignore: JSONException) {
        }

        return listData
    }

    /**
     * Compares installed and remote versions as thousandths cut to Int, so 1.23 becomes 1230. A
     * newer remote version shows an update dialog that ends the app when it closes, if forceUpdate
     * is set or a list url is set but no list was loaded; otherwise a newer version shows an
     * update dialog with a cancel button. Returns false only for missing listData and for the
     * forced case, which stops OnCompleteListener.
     */
    private fun checkAppVersion(activity: Activity): Boolean {
        val listData = this.listData ?: return false

        var versionName = "0.0"
        try {
            val application = this.application
            if (application != null) {
                versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "0.0"
            }
        } catch (e: Exception) {
            versionName = "0.0"
        }

        // A name that is no number, such as "1.2.3", takes the value initialize made of it, 1.23.
        val installedVersion = try {
            java.lang.Double.parseDouble(versionName)
        } catch (e: NumberFormatException) {
            currentVersion
        }
        val curVer = (installedVersion * 1000).toInt()
        val verVer = (listData.version * 1000).toInt()
        if (curVer < verVer && (listData.forceUpdate || (listData.url.isNotEmpty() && prevConfig == null))) {
            val dialogConfirm = AlertDialog.Builder(activity)
                    .setTitle(R.string.sspatcher_update_title)
                    .setMessage(listData.notice)
                    .setPositiveButton(R.string.sspatcher_update) { _, _ ->
                        WebLog.getInstance().logEvent("patcher_update", "button","ok")

                        openAppStore()
                    }
                    .setCancelable(true)
                    .setOnCancelListener(CancelDismissListener)
                    .create()

            // Pressing the update button or cancelling also dismisses the dialog, so every way of
            // closing it ends in exitApp, after openAppStore when the button was pressed.
            dialogConfirm.setOnDismissListener {
                // 다이얼로그가 닫히면 앱을 종료한다.
                exitApp(activity)
            }
            dialogConfirm.show()
            updateDialogShown = true

            return false
        } else if (curVer < verVer && !listData.forceUpdate) {
            // The optional update: the dialog has a cancel button and does not end the app, and
            // the method still returns true.
            AlertDialog.Builder(activity)
                    .setTitle(R.string.sspatcher_update_title)
                    .setMessage(listData.notice)
                    .setPositiveButton(R.string.sspatcher_update) { _, _ ->
                        WebLog.getInstance().logEvent("patcher_update", "button","ok")

                        openAppStore()
                    }
                    .setNegativeButton(R.string.sspatcher_cancel, CancelButtonClickListener)
                    .setCancelable(true)
                    .show()

            updateDialogShown = false

            return true
        }

        return true
    }

    /**
     * 네트워크 모드를 가져온다.
     */
    private fun getNetworkMode(context: Context): NetworkMode {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo

        //Get type and subType
        if (activeNetwork != null) { // connected to the internet
            val type = activeNetwork.type
            val subType = activeNetwork.subtype

            if (type == ConnectivityManager.TYPE_WIFI) {
                return NetworkMode.Wifi
            } else if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                return NetworkMode.ThreeG
            }
            return NetworkMode.None
        }

        return NetworkMode.None
    }

    fun getNetworkMode(): NetworkMode {
        val application = this.application ?: return NetworkMode.None
        return getNetworkMode(application.applicationContext)
    }

    /**
     * 바이트 데이터(없으면 로컬 list 파일)를 문자열로 변환하고 BOM을 제거한다.
     *
     * @return the decoded string
     */
    fun decodeListData(byteData: ByteArray?): String {
        // Null bytes fall back to the list file at listData's localPath. A leading U+FEFF
        // byte-order mark is dropped so that JSON parsing sees the opening brace first.
        var utf8Str: String
        if (byteData != null) {
            utf8Str = String(byteData, Charsets.UTF_8)
        } else {
            val listLocalPath = listData?.localPath ?: ""
            val jsonStr = readFileAsText(listLocalPath)
            utf8Str = jsonStr
        }

        if (!utf8Str.isEmpty() && utf8Str[0] == '\uFEFF') {
            utf8Str = utf8Str.substring(1)
        }

        return utf8Str
    }

    /**
     * Stored under its own key and read back by loadLatestListDataFile; apply writes the change in
     * the background.
     */
    internal fun saveLatestListDataFile(fileName: String) {
        val prefs = getPreferences()
        if (prefs != null) {
            val editor = prefs.edit()
            if (editor != null) {
                editor.putString(KEY_LATEST_LIST_DATA_FILE, fileName)
                editor.apply()
            }
        }
    }

    /**
     * Starts the activity from the Application context, so FLAG_ACTIVITY_NEW_TASK is needed. An
     * empty url does nothing, and a url that no activity handles is logged.
     */
    internal fun openUrl(url: String) {
        if (!url.isEmpty()) {
            try {
                val application = application ?: return
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(intent)
            } catch (t: Throwable) {
                Log.e(TAG, "", t)
            }

        }
    }

    /**
     * Records the first launch time once and afterwards only reads it. On that first record, a
     * stored skip flag moves the time back a full day, 86400000 ms, so the six-hour test-mode wait
     * in isEligible is already over.
     */
    private fun loadFirstLaunchTime() {
        val pref = getPreferences()
        if (pref != null) {
            val key = KEY_INFO_FIRST_LAUNCHED_TIME_MILLIS
            if (!pref.contains(key)) {
                firstLaunchedTimeMillis = System.currentTimeMillis()

                // 첫 이벤트 체크를 건너뛴 기록이 있으면 최초 실행 시간을 하루 전으로 조정한다.
                val skipFirstCheckEventFlagKey = KEY_FLAG_SKIPPED_FIRST_CHECK_EVENT

                if (pref.contains(skipFirstCheckEventFlagKey)) {
                    val fullDayAgoTimeMillis = (24 * 60 * 60 * 1000).toLong()
                    firstLaunchedTimeMillis -= fullDayAgoTimeMillis
                }

                val editor = pref.edit()
                editor.putLong(key, firstLaunchedTimeMillis)
                editor.apply()
            } else {
                firstLaunchedTimeMillis = pref.getLong(key, System.currentTimeMillis())
            }
        }
    }

    /**
     * 이전 list data 로컬 파일명을 가져온다.
     */
    internal fun loadLatestListDataFile(): String {
        val prefs = getPreferences()
        return prefs?.getString(KEY_LATEST_LIST_DATA_FILE, "") ?: ""
    }

    /**
     * Null before setApplication; callers then skip their read or write.
     */
    private fun getPreferences(): SharedPreferences? {
        val application = this.application ?: return null
        return application.getSharedPreferences(NAME_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * Event 객체로부터 Dialog를 생성한다.
     *
     * @param event 이벤트
     * @return 생성된 다이얼로그.
     */
    fun createEventDialog(event: Event): Dialog {
        // Requires a set activity. OK runs onOk, reports true and opens the url, with a referrer
        // added to store links. The close button and a cancel by back or outside touch both run
        // onClose and report false; a button press dismisses without cancelling, so onClose runs
        // once.
        val eventUrl = event.url
        val dialog = AlertDialog.Builder(activity!!)
        dialog.setMessage(event.dialog.message)
        dialog.setTitle(event.dialog.title)

        if (!event.dialog.okButton.isEmpty()) {
            dialog.setPositiveButton(event.dialog.okButton) { _, _ ->
                event.onOk()

                onClosedListener?.onClosed(true)

                application?.let {
                    val finalEventUrl = appendReferrer(it, eventUrl, event)
                    openUrl(finalEventUrl)
                }
            }
        }

        // 취소 버튼 설정
        if (!event.dialog.closeButton.isEmpty()) {
            dialog.setNegativeButton(event.dialog.closeButton) { _, _ ->
                Logger.debug(TAG, "close")

                event.onClose()
                onClosedListener?.onClosed(false)
            }
        }

        dialog.setOnCancelListener {
            Logger.debug(TAG, "cancel")

            event.onClose()
            onClosedListener?.onClosed(false)
        }

        return dialog.create()
    }

    /**
     * eventObj에 해당하는 팝업뷰를 생성한다.
     */
    fun createEventView(event: Event): EventPopupView? {
        // Loads the image saved at the event's localPath in internal storage. Returns null when
        // the file is missing, decoding throws or no activity is set; a null decode result fails
        // the non-null Bitmap assignment inside the try and is caught the same way.
        val file = SSFileHelper.internalFile(event.dialog.localPath)
        if (!file.exists()) {
            return null
        }

        val bitMap: Bitmap
        try {
            bitMap = BitmapFactory.decodeFile(file.absolutePath)
        } catch (e: Throwable) {
            Logger.error(TAG, "", e)
            return null
        }

        return activity?.let { EventPopupView(it, bitMap) }
    }

    fun findActiveEvent(includeScheme: Boolean): Event? {
        // Returns the first eligible event in list order. A pending linked event replaces the
        // whole list and is checked with includeScheme true, which skips the exposure limits.
        val currentTime = System.currentTimeMillis()
        val listData = this.listData ?: return null

        var events = listData.events ?: ArrayList()
        var includeSchemeTemp = includeScheme

        val linkedEvent = findLinkedPopupEvent(currentTime)
        if (linkedEvent != null) {
            events = ArrayList<Event>()
            events.add(linkedEvent)
            includeSchemeTemp = true
        }

        for (ev in events) {
            if (ev.isEligible(currentTime, includeSchemeTemp)) {
                return ev
            }
        }

        return null
    }

    /**
     * 파일 읽어서 로컬에 있으면 string을 반환한다.
     */
    fun readFileAsText(path: String): String {
        // A null result from SSFileHelper becomes an empty string, which callers treat as no
        // cached file.
        val file = SSFileHelper.internalFile(path)
        return SSFileHelper.readTextUtf8(file) ?: ""
    }

    /**
     * 상대 경로가 상위 폴더(..)로 벗어나지 않는지 확인한다.
     */
    private fun isWithinInternalFolder(path: String): Boolean {
        // Splits on both slash kinds and rejects any path with a .. segment. Example: "img/../x"
        // is rejected, while "img/..x" is kept.
        return path.split('/', '\\').none { it == ".." }
    }

    /**
     * 다음 상태로 전이한다.
     */
    fun transitionTo(nextState: PatchState) {
        // Every step posts its work to the main Looper, so even on the main thread a step runs in
        // a later message and the caller returns first. state is written at the end of this call,
        // before that work runs.
        when(nextState) {
            PatchState.StateNone -> {}
            PatchState.StateBegin -> {
                mainHandler.post {
                    // With progress on, activity must be set, or activity!! throws; without an
                    // Application no dialog is built.
                    if (progressEnabled) {
                        val application = this.application
                        if (progressStyle == ProgressStyle.SpinType) {
                            if (application != null) {
                                val progressDialog = ProgressDialog(activity!!)
                                progressDialog.setMessage(application.getString(R.string.sspatcher_loading))
                                this.progressDialog = progressDialog
                            }
                        } else if (progressStyle == ProgressStyle.ProgressBarType) {
                            if (application != null) {
                                val progressDialog = ProgressDialog(activity!!)
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                                // A max of 1 lets StateDiffList mark the check step with
                                // setProgress(1) before updateProgress switches to file counts.
                                progressDialog.setMax(1)
                                progressDialog.setProgress(0)
                                progressDialog.setMessage(application.getString(R.string.sspatcher_loading))
                                this.progressDialog = progressDialog
                            }
                        }

                        progressDialog?.setCanceledOnTouchOutside(false)
                        progressDialog?.show()
                    }

                    transitionTo(PatchState.StateCheckAirplainMode)
                }
            }
            PatchState.StateCheckAirplainMode -> {
                mainHandler.post {
                    transitionTo(PatchState.StateCheckNetwork)
                }
            }
            PatchState.StateCheckNetwork -> {
                mainHandler.post {
                    // No connection ends the run at once; StateEnd then decides between the
                    // network-error dialog and completion.
                    val nextState: PatchState = if (!isNetworkAvailable()) {
                        PatchState.StateEnd
                    } else {
                        PatchState.StateDownloadVersion
                    }

                    transitionTo(nextState)
                }
            }
            PatchState.StateDownloadVersion -> {
                mainHandler.post {
                    // The cached version data is parsed first, so listData holds the last known
                    // state while the download runs.
                    var listData = ListData()

                    // 저장된 version 파일을 로드한다.
                    val file = SSFileHelper.internalFile(versionFileName)
                    val json = SSFileHelper.readTextUtf8(file) ?: ""

                    if (json.isNotEmpty()) {
                        listData = parseListData(json)
                    } else {
                        if (firstTimeListener != null) {
                            firstTimeListener?.onFirstTime()
                        }
                    }

                    this.listData = listData

                    val downloader = LiteFileDownloadManager(listDataUrl)

                    val debugMsg = String.format("StateDownLoadVersion:%s", listDataUrl)
                    Logger.debug(TAG, debugMsg)

                    downloader.setListener(object : LiteFileDownloadManager.DownloadListener {
                        override fun onComplete(responseCode: Int, finished: Boolean, isError: Boolean) {
                            val nextState: PatchState

                            // An error or an unfinished download replaces listData, including any
                            // cached parse, with an empty ListData and ends the run.
                            if (isError || !finished) {
                                this@AppPatcher.listData = ListData()
                                nextState = PatchState.StateEnd

                            } else if (finished && responseCode == HttpURLConnection.HTTP_OK) {
                                val result = downloader.getBodyText()
                                val listData = parseListData(result)

                                this@AppPatcher.listData = listData

                                val file = SSFileHelper.internalFile(versionFileName)
                                // The raw body is cached only after a 200 response, for the first
                                // parse of the next run.
                                SSFileHelper.writeText(file, result)

                                // Example: installed 1.23 and remote 1.3 give 1230 and 1300, so
                                // the list step is skipped and checkAppVersion in StateEnd offers
                                // the update.
                                val cur = (currentVersion * 1000).toInt()
                                val remote = (listData.version * 1000).toInt()

                                if (cur >= remote) {
                                    // 앱 버전이 요구 버전 이상이면 list를 받는다.
                                    nextState = PatchState.StateDownloadList
                                } else {
                                    nextState = PatchState.StateEnd
                                }
                            } else {
                                // Another successful status ends as a failed download does.
                                this@AppPatcher.listData = ListData()
                                nextState = PatchState.StateEnd
                            }

                            transitionTo(nextState)
                        }
                    })

                    downloader.startDownload()
                }
            }
            PatchState.StateDownloadList -> {
                // The work goes on in UpdateCheckTask, which receives this patcher.
                mainHandler.post(UpdateCheckTask(patcher = this))
            }
            PatchState.StateDiffList -> {
                // DiffList 에서는 단순히 다운로드 파일을 만드는 역할이다.
                mainHandler.post {
                    // Counts and lists are reset before the listeners fill the queue again.
                    downloadQueue.completedCount = 0
                    downloadQueue.items.clear()
                    downloadQueue.filesToRemove.clear()

                    // prevConfig holds the list in use now (just downloaded or found valid) and
                    // latestConfig the one saved before it, so the listeners get latestConfig as
                    // the old config and prevConfig as the new one.
                    // Only the diff branch moves on to StateCheckFileAndDownload from this block;
                    // prefetchEventImages is another way to reach it.
                    if (useLegacyCheck) {
                        if (simpleCheckListener != null) {
                            if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
                                progressDialog?.setProgress(1)
                            }

                            simpleCheckListener?.onCheck(
                                latestConfig?.data ?: "",
                                prevConfig?.data ?: ""
                            )
                        }
                    } else if (checkListener != null) {
                        if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
                            progressDialog?.setProgress(1)
                        }

                        checkListener?.onCheck(
                            latestConfig?.data ?: "",
                            prevConfig?.data ?: "", downloadQueue
                        )

                    } else {
                        if (diffCheckListener != null) {
                            Logger.debug(TAG, "latestListConfig != null && mPrevListConfig != null")

                            if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
                                progressDialog?.setProgress(1)
                            }

                            diffCheckListener?.onDiffCheck(
                                latestConfig?.data ?: "",
                                prevConfig?.data ?: "", downloadQueue
                            )
                        }

                        // Image events with url, local path and checksum all set are queued with
                        // deleteIfOld true, so a stale copy is deleted before it is fetched again.
                        if (listData != null && listData!!.events != null) {
                            for (ev in listData!!.events!!) {
                                if (ev.dialog.type == DialogType.Image) {
                                    if (ev.dialog.url.isNotEmpty() && ev.dialog.localPath.isNotEmpty() && ev.dialog.checksum.isNotEmpty()) {
                                        downloadQueue.addItem(
                                            ev.dialog.url,
                                            ev.dialog.checksum,
                                            ev.dialog.localPath,
                                            true
                                        )
                                    }
                                }
                            }
                        }

                        transitionTo(PatchState.StateCheckFileAndDownload)
                    }
                }
            }
            PatchState.StateCheckFileAndDownload -> {
                mainHandler.post {
                    val msg = String.format(Locale.US, "download list cnt(%d)", downloadQueue.items.size)
                    Logger.debug(TAG, msg)

                    // Removals run before downloads, and a path with a .. segment is skipped.
                    for (path in downloadQueue.filesToRemove) {
                        if (!isWithinInternalFolder(path)) {
                            continue
                        }
                        val rm = String.format("remove file(%s)", path)
                        Logger.debug(TAG, rm)

                        val delFile = SSFileHelper.internalFile(path)
                        delFile.delete()
                    }

                    // Reports 0 of the total first, so the bar and the listener see the size
                    // before any item completes.
                    updateProgress(0, downloadQueue.items.size)

                    downloadStatusListener?.onDownloadStatus(
                            0, downloadQueue.items.size)

                    var downloadExecutor: ThreadPoolExecutor
                    // A dedicated executor is created for each run and shut down on the main
                    // thread once the last download callback has been counted; the shared network
                    // executor is left running.
                    if (useDedicatedExecutor) {
                        downloadExecutor = SSThreadExecutor()
                    } else {
                        downloadExecutor =
                                SSNetworkThreadExecutor.companion.getInstance()
                    }

                    for (item in downloadQueue.items) {
                        // A rejected path still counts as completed, so completedCount can reach
                        // items.size.
                        if (!isWithinInternalFolder(item.localPath)) {
                            Logger.debug(TAG, String.format("skip file(%s,%s)", item.url, item.localPath))

                            downloadQueue.completedCount = downloadQueue.completedCount + 1

                            updateProgress(downloadQueue.completedCount, downloadQueue.items.size)
                            downloadStatusListener?.onDownloadStatus(
                                downloadQueue.completedCount, downloadQueue.items.size)
                            continue
                        }

                        val file = SSFileHelper.internalFile(item.localPath)
                        val fileMd5 = SSFileHelper.md5(file)

                        var shouldDownload: Boolean = true
                        // A digest that matches the expected hash counts the item as done without
                        // a request. A differing one deletes the file when deleteIfOld is set and
                        // downloads it again. An empty digest goes straight to the download.
                        if (!fileMd5.isEmpty()) {
                            // 파일이 있다면 체크 검사 진행.
                            if (fileMd5.equals(item.hash, ignoreCase = true)) {
                                // 체크섬이 같을 경우에는 다운로드 할 필요 없음
                                val log = String.format("already downloaded(%s,%s,%s)",
                                        item.url, item.localPath, item.hash)
                                Logger.debug(TAG, log)

                                downloadQueue.completedCount = downloadQueue.completedCount + 1

                                updateProgress(downloadQueue.completedCount, downloadQueue.items.size)
                                downloadStatusListener?.onDownloadStatus(
                                    downloadQueue.completedCount, downloadQueue.items.size)

                                shouldDownload = false
                            } else {
                                // 아닌 경우
                                if (item.deleteIfOld) {
                                    // 파일을 지운다
                                    val log = String.format(
                                            "old file. delete(%s,%s,%s)",
                                            item.url, item.localPath, item.hash)
                                    Logger.debug(TAG, log)

                                    val f = SSFileHelper.internalFile(item.localPath)
                                    f.delete()
                                }

                                shouldDownload = true
                            }
                        }

                        if (shouldDownload) {
                            val manager = LiteFileDownloadManager(item.url)

                            manager.setListener(object : LiteFileDownloadManager.DownloadListener {

                                override fun onComplete(
                                    responseCode: Int,
                                    finished: Boolean,
                                    isError: Boolean
                                ) {
                                    val log = String.format(
                                        "download file (%s,%s,%s)",
                                        item.url, item.localPath, item.hash
                                    )
                                    Logger.debug(
                                        TAG,
                                        "Result: $responseCode $finished $isError $log"
                                    )

                                    // Only a finished 200 response is written. The written file is
                                    // checked against the hash and deleted on a mismatch, so a bad
                                    // file does not pass the next run's check.
                                    if (finished && responseCode == HttpURLConnection.HTTP_OK) {
                                        val dstFile =
                                            SSFileHelper.internalFile(item.localPath)
                                        SSFileHelper.writeBytes(dstFile, manager.getBody())

                                        val fileMd5 = SSFileHelper.md5(dstFile)
                                        if (!fileMd5.equals(item.hash, ignoreCase  = true)) {
                                            val log = String.format(
                                                "download file but old. delete it (%s,%s,%s)",
                                                item.url, item.localPath, item.hash
                                            )
                                            Logger.debug(TAG, log)

                                            dstFile.delete()
                                        }
                                    }

                                    // Every callback counts its item, success or not, and the one
                                    // that reaches items.size moves to StateEnd.
                                    downloadQueue.completedCount += 1
                                    updateProgress(downloadQueue.completedCount, downloadQueue.items.size)
                                    downloadStatusListener?.onDownloadStatus(downloadQueue.completedCount, downloadQueue.items.size)

                                    if (downloadQueue.completedCount >= downloadQueue.items.size) {
                                        mainHandler.post {
                                            if (useDedicatedExecutor) {
                                                downloadExecutor.shutdown()
                                            }
                                        }

                                        Logger.debug(TAG, "download finish")

                                        transitionTo(PatchState.StateEnd)
                                    }
                                }
                            })

                            manager.startDownload()
                        }
                    }

                    // Covers queues where nothing needed downloading, including an empty one,
                    // since then no callback will move to StateEnd.
                    if (downloadQueue.completedCount >= downloadQueue.items.size) {
                        Logger.debug(TAG, "download finish")

                        transitionTo(PatchState.StateEnd)
                    }
                }
            }
            PatchState.StateEnd -> {
                mainHandler.post {
                    var callComplete = true

                    // 모든 데이타를 버전 파일로부터 읽는다. listData
                    if (listData == null) {
                        // listData is null here when no earlier step set it, for example when the
                        // network check ended the run before StateDownloadVersion; the cached
                        // version file is then parsed.
                        val file = SSFileHelper.internalFile(versionFileName)
                        val json = SSFileHelper.readTextUtf8(file) ?: ""

                        if (json.isNotEmpty()) {
                            val listData = parseListData(json)
                            this.listData = listData
                        }
                    }

                    // When no list was loaded, the list file saved at listData's localPath is
                    // read, and its data field becomes prevConfig.
                    if (listData != null && prevConfig == null) {
                        val listLocalPath = listData?.localPath ?: ""

                        val file = SSFileHelper.internalFile(listLocalPath)
                        val json = SSFileHelper.readTextUtf8(file) ?: ""

                        if (json.isNotEmpty()) {
                            try {
                                val root = JSONObject(json)

                                val listConfig = ListConfig()
                                prevConfig = listConfig
                                prevConfig?.data = root.optString("data", "")
                            } catch (e: JSONException) {
                                Log.d(TAG, e.toString())
                            }
                        }
                    }
                    progressDialog?.dismiss()

                    progressDialog = null

                    val listDataUrl = listData?.url ?: ""
                    // With retry disabled, the error dialog appears when there is no list data, or
                    // when a list url is known but no list could be loaded; && binds tighter than
                    // ||. Retry restarts the whole sequence, while exit and cancel end the app.
                    if (!retryEnabled && (listData == null || !listDataUrl.isEmpty() && prevConfig == null)) {
                        val builder = AlertDialog.Builder(activity!!)
                        builder.setMessage(R.string.sspatcher_network_error_message)
                                .setTitle(R.string.sspatcher_network_error_title)

                        builder.setPositiveButton(R.string.sspatcher_retry) { _, _ ->
                            restartPatcher()
                        }

                        builder.setNegativeButton(R.string.sspatcher_exit) { _, _ ->
                            activity?.let { exitApp(it) }
                        }

                        builder.setOnCancelListener {
                            activity?.let { exitApp(it) }
                        }

                        WebLog.getInstance().logEvent("patcher_error", "msg",
                                "first_connection_failed")

                        builder.show()
                    } else {
                        val app = this.application
                        val paid = app != null && PrefStore.isPaid(app)
                        // Logs the app start with the paid flag, flushes pending logs, and from
                        // then on sends each log as soon as there is one.
                        WebLog.getInstance().logEvent("start_app", "pu", if (paid) "y" else "n")
                        WebLog.getInstance().sendLogToServer()
                        WebLog.getInstance().setMinBatchSize(1)

                        if (showPopupOnStart) {
                            activity?.let {
                                if (!checkAppVersion(it)) {
                                    callComplete = false
                                }
                            }
                        }

                        if (onCompleteListener != null && callComplete) {
                            onCompleteListener?.onComplete()
                        }
                    }
                }
            }
        }

        this.state = nextState
    }

    /**
     * 네트워크 연결 상태를 체크한다.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo

        if (activeNetwork != null) { // connected to the internet
            return activeNetwork.isConnected
        }

        return false
    }

    fun isNetworkAvailable(): Boolean {
        val application = this.application ?: return false
        return isNetworkConnected(application)
    }

    /**
     * Starts a run: shows a toast in test mode, resets the update flag, the queue and the start
     * time, loads the first launch time and begins at StateBegin. Call it after setApplication,
     * initialize and setActivity.
     */
    fun restartPatcher() {
        val application = this.application

        val isTest = application != null && InterProcessChecker.checkInterProcess(application)

        mainHandler.post {
            if (isTest) {
                Toast.makeText(application, "TestMode Activated",
                        Toast.LENGTH_SHORT).show()
            }
        }

        updateDialogShown = false
        downloadQueue = DownloadQueue()
        startTimeMillis = System.currentTimeMillis()
        loadFirstLaunchTime()

        transitionTo(PatchState.StateBegin)
    }

    /**
     * Moves the task to the back, finishes the activity and kills the process; with no activity
     * set it does nothing.
     */
    fun exitApp(context: Context) {
        val activity = this.activity
        if (activity != null) {
            activity.moveTaskToBack(true)
            activity.finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * The market type comes from the CMS ID. Google Play, Samsung and Amazon are opened with this
     * app's package name, other markets with storeId; an unknown type or a failed launch is logged
     * as unsupported.
     */
    fun openAppStore() {
        val application = this.application ?: return
        val myPkgName = application.packageName
        var started = false
        val findMarketType = MarketLauncher.parseMarketType(appCmsId)
        if (findMarketType == null) {
            Log.e(TAG, "moveToAppStore findMarketFromCMSID return null")
        } else {
            when (findMarketType) {
                MarketLauncher.MarketType.GOOGLEPLAY,
                MarketLauncher.MarketType.SAMSUNG,
                MarketLauncher.MarketType.AMAZON -> {
                    started = MarketLauncher.instance.launch(application, findMarketType, myPkgName, true, false, null)
                }
                else -> {
                    started = MarketLauncher.instance.launch(application, findMarketType, storeId, true, false, null)
                }
            }
        }
        if (!started) {
            WebLog.getInstance().logEvent("patcher_error", "msg",
                    "update_method_unsupported")
        }
    }


    /**
     * 이미지 이벤트를 다운로드 큐에 추가하고 파일 체크 및 다운로드를 시작한다.
     */
    fun prefetchEventImages() {
        // Queues the image events that have a local path and checksum, without clearing the queue
        // or checking the url, then moves to StateCheckFileAndDownload. With no events it goes
        // there directly, which ends the run at once when nothing is queued.
        val listData = this.listData
        if (listData?.events == null) {
            transitionTo(PatchState.StateCheckFileAndDownload)
            return
        }

        val events: ArrayList<Event> = listData.events!!
        for (ev in events) {
            if (ev.dialog.type == DialogType.Image) {
                val url = ev.dialog.url
                val localPath = ev.dialog.localPath
                val checksum = ev.dialog.checksum

                if (localPath.isEmpty() || checksum.isEmpty()) {
                    continue
                }

                downloadQueue.addItem(url, checksum, localPath, true)
            }
        }

        transitionTo(PatchState.StateCheckFileAndDownload)
    }

    /**
     * 이벤트 기록을 위한 데이베이스를 얻는다
     */
    fun getEventDatabase(readOnly: Boolean): SQLiteDatabase {
        // Each call returns a database from dbHelper for the caller to close; the callers in Event
        // close it after one query or write.
        return if (readOnly) dbHelper.readableDatabase else dbHelper.writableDatabase
    }

    companion object {
        private const val TAG = "sspatcher"
        private const val NAME_SHARED_PREFERENCES = "sspatcher"
        private const val KEY_LATEST_LIST_DATA_FILE = "info_latest_list_data_file"
        private const val KEY_INFO_FIRST_LAUNCHED_TIME_MILLIS = "info_first_launched_time_millis"
        private const val KEY_FLAG_SKIPPED_FIRST_CHECK_EVENT = "flag_skipped_first_check_event"
        private const val KEY_LINKED_POPUP_EVENT_PREFIX = "sspatcher_linked_popup_event_id_prefix"
        private const val KEY_LINKED_POPUP_EXPIRED_TIME = "sspatcher_linked_popup_expired_time"

        private lateinit var instance: AppPatcher

        /**
         * Creates the single AppPatcher on the first call and returns the same one afterwards.
         */
        fun getInstance(): AppPatcher {
            if (!::instance.isInitialized) {
                instance = AppPatcher()
            }

            return instance
        }

        /**
         * market url에 referrer가 없으면 referrer를 추가한다.
         * @param context 컨텍스트
         * @param url 추가할 url (원본)
         * @param event 이벤트
         * @return 리퍼러가 추가된 url
         */
        fun appendReferrer(context: Context, url: String, event: Event): String {
            // Only urls with the market details prefix checked below and without referrer= are
            // changed. A utm query is built from the app tag, medium evtpopup and the event id as
            // campaign, URL-encoded and appended as the referrer parameter. Other urls come back
            // unchanged.
            var finalUrl = url

            if (!finalUrl.contains("referrer=")) {
                if (finalUrl.startsWith("market://details?id=")) {
                    val info = MarketLauncher.ReferrerInfo()
                    info.source = MarketLauncher.ReferrerInfo.companion.buildAppTag(context)
                    info.medium = "evtpopup"
                    info.campaign = event.eventId

                    var encoded = MarketLauncher.ReferrerInfo.companion.buildUtmQuery(context, info)
                    encoded = Uri.encode(encoded)
                    finalUrl += "&referrer=$encoded"
                }
            }

            return finalUrl
        }
    }
}
