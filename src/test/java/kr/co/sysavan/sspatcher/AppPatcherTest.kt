/*
 * Runs AppPatcher's flow against a MockWebServer. /version answers with JSON holding listdata,
 * app_info and event. The list file named in listdata is downloaded next, and the check listener
 * then queues files that are kept or deleted by their md5. Results arrive on the main looper, so
 * each run waits with idleUntil until OnCompleteListener sets the done flag. Event popups, both
 * alerts and images, are then shown through showPopup and clicked. The last showing time stored in
 * the event database is moved back to get past the one-hour gap. Listener callbacks are collected
 * in order in the fields, and stop restores Locale and TimeZone because one test changes them.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kr.co.sysavan.sspatcher.PatcherTestSupport.completeListener
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.PatcherTestSupport.md5
import kr.co.sysavan.sspatcher.PatcherTestSupport.requestedPaths
import kr.co.sysavan.sspatcher.PatcherTestSupport.serve
import kr.co.sysavan.sspatcher.PatcherTestSupport.startPatcher
import kr.co.sysavan.sspatcher.popup.EventPopupView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AppPatcherTest {
    private val server = MockWebServer()
    private val defaultLocale = Locale.getDefault()
    private val defaultTimeZone = TimeZone.getDefault()
    /**
     * A one-element array, so the listener object can set the flag and idleUntil can read it.
     */
    private val done = BooleanArray(1)
    /**
     * Holds the byOk value of each onClosed call in order: true for the OK button or area, false
     * for close.
     */
    private val closed = ArrayList<Boolean>()
    private val configs = ArrayList<String>()
    /**
     * Holds each onDownloadStatus call as a count to max pair.
     */
    private val statuses = ArrayList<Pair<Int, Int>>()

    @Before
    fun start() = server.start()

    @After
    fun stop() {
        server.shutdown()
        Locale.setDefault(defaultLocale)
        TimeZone.setDefault(defaultTimeZone)
    }

    /**
     * Builds the body served at /version, defaulting to an empty listdata, an empty app_info and
     * no events.
     */
    private fun version(listData: String = "{}", appInfo: String = "{}", events: String = "[]") =
        """{"listdata":$listData,"app_info":$appInfo,"event":$events}""".toByteArray()

    /**
     * The window runs from 2000 to 2999, so every event counts as current. extra is spliced in as
     * raw JSON members and must end with a comma.
     */
    private fun event(id: String, dialog: String, expose: String, extra: String = "") =
        """{"event_id":"$id","start_date":"20000101000000","end_date":"29991231235959",$extra
            "dialog":$dialog,"expose":$expose}"""

    /** Runs the patch flow as an app starts it; the check listener queues files as a game does. */
    private fun patch(routes: Map<String, ByteArray>, queue: Map<String, String> = emptyMap()): Pair<AppPatcher, Activity> {
        serve(server, routes)
        val (patcher, activity) = startPatcher(server)
        // Without files to queue, no check listener is set and the flow runs with no downloads
        // besides the list.
        if (queue.isNotEmpty()) {
            patcher.setCheckListener(object : AppPatcher.ListCheckListener {
                override fun onCheck(oldConfig: String, newConfig: String, downloads: AppPatcher.DownloadQueue): Boolean {
                    configs.add(oldConfig)
                    configs.add(newConfig)
                    // Each queued item gets a /files/ URL on the mock server, the md5 it must
                    // match and its local path.
                    for ((path, hash) in queue) downloads.addItem(server.url("/files/$path").toString(), hash, path, true)
                    patcher.prefetchEventImages()
                    return true
                }
            })
        }
        patcher.setDownloadStatusListener(object : AppPatcher.DownloadStatusListener {
            override fun onDownloadStatus(count: Int, max: Int) {
                statuses.add(count to max)
            }
        })
        patcher.setOnCompleteListener(completeListener(done))
        patcher.setOnClosedListener(object : AppPatcher.OnClosedListener {
            override fun onClosed(byOk: Boolean) {
                closed.add(byOk)
            }
        })
        // The flow starts only here, after every listener is in place, and the result arrives as
        // the done flag.
        patcher.restartPatcher()
        idleUntil("the patch to complete") { done[0] }
        return patcher to activity
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // The click reaches the patcher only after the main looper runs, so it is idled right
        // after.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startedUrl(activity: Activity): String? =
        shadowOf(activity.application).nextStartedActivity?.dataString

    @Test
    fun patchAtStartDownloadsTheListThenTheQueuedFiles() {
        val list = """{"data":"config-2"}""".toByteArray()
        val listData = """{"url":"${server.url("/list.json")}","checksum":"${md5(list)}","localpath":"list.json"}"""
        patch(mapOf("/version" to version(listData), "/list.json" to list,
                "/files/data/a.txt" to "alpha".toByteArray(), "/files/data/b.txt" to "tampered".toByteArray()),
            mapOf("data/a.txt" to md5("alpha".toByteArray()), "data/b.txt" to md5("original".toByteArray())))

        // The version document is always fetched first and the list second, before any queued
        // file.
        assertEquals(listOf("/version", "/list.json"), requestedPaths(server).take(2))
        // On a first run the old config is empty, and the new one is the list's data value,
        // config-2.
        assertEquals(listOf("", "config-2"), configs)
        assertEquals("alpha", SSFileHelper.internalFile("data/a.txt").readText())
        // b.txt is served as "tampered" but queued with the md5 of "original", so the mismatch
        // gets it deleted.
        assertFalse("a body whose md5 differs is deleted", SSFileHelper.internalFile("data/b.txt").exists())
        assertEquals(String(list), SSFileHelper.internalFile("list.json").readText())
        // The first status reports 0 of the 2 queued files and the last reports 2 of 2.
        assertEquals(0 to 2, statuses.first())
        assertEquals(2 to 2, statuses.last())
    }

    @Test
    fun pathsLeavingTheFilesFolderAreNeverWritten() {
        val body = "escape".toByteArray()
        val listData = """{"url":"${server.url("/list.json")}","checksum":"x","localpath":"list.json"}"""
        val (patcher, _) = patch(
            mapOf("/version" to version(listData), "/list.json" to """{"data":"c"}""".toByteArray(),
                "/escape.txt" to body, "/files/ok.txt" to body),
            mapOf("../escape.txt" to md5(body), "ok.txt" to md5(body)))

        assertTrue(SSFileHelper.internalFile("ok.txt").exists())
        assertFalse(SSFileHelper.internalFile("../escape.txt").exists())
        // The escaping item still counts as completed, so both items finish, although only ok.txt
        // exists on disk.
        assertEquals(2, patcher.getDownloadQueue().completedCount)
    }

    private fun showImage(activity: Activity): EventPopupView {
        // Advances the main looper 100 ms so the popup view is added and laid out before its width
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val view = findPopup(activity.window.decorView)!!
        assertTrue(view.width > 0)
        return view
    }

    private fun findPopup(view: View): EventPopupView? = when (view) {
        is EventPopupView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPopup(view.getChildAt(it)) }
        else -> null
    }

    /** Taps a point given in image pixels; the test image is 200 pixels wide. */
    private fun tap(view: EventPopupView, x: Int, y: Int) {
        // Converts image pixels to view pixels. If the view is 400 wide, the scale is 2 and (170,
        // 20) becomes (340, 40).
        val scale = view.width / 200f
        // Only an ACTION_UP is dispatched, which is enough for the popup to act on the tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * scale, y * scale, 0))
    }

    /** Moves the event's last exposure two hours back, past the one-hour gap between showings. */
    private fun ageExposure(patcher: AppPatcher) {
        val db = patcher.getEventDatabase(false)
        // _attime holds milliseconds as text. Setting it two hours back makes every event eligible
        // again.
        db.execSQL("UPDATE event SET _attime = ?", arrayOf((System.currentTimeMillis() - 2 * 3600 * 1000).toString()))
        db.close()
    }

    @Test
    fun eventPopupsShowAlertsAndImagesAndTheirButtonsWork() {
        // A blank 200x50 PNG. The taps at (170, 20) and (50, 25) fall inside close_rect and
        // ok_rect.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val alert = event("notice", """{"type":"alert","title":"Notice","message":"Hello","ok_btn":"OK","close_btn":"Close"}""",
            """{"type":"times","value":1}""", """"url":"https://example.test/notice",""")
        val image = event("banner",
            """{"type":"image","image":{"localpath":"events/banner.png","checksum":"${md5(png)}","url":"${server.url("/banner.png")}"},
                "ok_rect":[0,0,100,50],"close_rect":[150,0,50,50]}""",
            """{"type":"until_ok","value":0}""", """"url":"market://details?id=com.example.game",""")
        val (patcher, activity) = patch(mapOf("/version" to version(events = "[$alert,$image]"), "/banner.png" to png))

        // showPopup returns true when it shows an event.
        assertTrue(patcher.showPopup(null))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Hello", shadowOf(dialog).message)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        // Pressing OK on the alert opens its url.
        assertEquals("https://example.test/notice", startedUrl(activity))

        // the alert now waits out its gap, so the image event is next
        assertTrue(patcher.showPopup(null))
        // A tap in the close area removes the popup and opens nothing.
        tap(showImage(activity), 170, 20)
        assertNull(findPopup(activity.window.decorView))
        assertNull(startedUrl(activity))

        // An until_ok event keeps showing until OK is used, so closing did not end it. After the
        // gap it appears again.
        ageExposure(patcher)
        assertTrue(patcher.showPopup(null))
        tap(showImage(activity), 50, 25)
        assertNull(findPopup(activity.window.decorView))
        // The store link gets a referrer whose URL-encoded utm values name the event id as the
        // campaign.
        assertEquals("market://details?id=com.example.game&referrer=" +
            "utm_source%3Dapp_ssgamelib%26utm_medium%3Devtpopup%26utm_campaign%3Dbanner", startedUrl(activity))
        // Order of closes: alert by OK, image by close, image by OK.
        assertEquals(listOf(true, false, true), closed)
    }

    @Test
    fun aTimesEventStopsAfterItsCount() {
        val alert = event("twice", """{"type":"alert","title":"T","message":"M","close_btn":"Close"}""", """{"type":"times","value":2}""")
        val (patcher, _) = patch(mapOf("/version" to version(events = "[$alert]")))

        assertTrue(patcher.showPopup(null))
        // The second call comes within the hour, so nothing shows.
        assertFalse("one hour must pass between showings", patcher.showPopup(null))
        ageExposure(patcher)
        assertTrue(patcher.showPopup(null))
        // The second and last allowed showing, closed with the negative button.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE)
        ageExposure(patcher)
        // After the two showings allowed by value 2, the event stays hidden even past the gap.
        assertFalse(patcher.showPopup(null))
        assertEquals(listOf(false), closed)
    }

    @Test
    fun aPendingLinkedEventShowsThoughItsEventWasJustShown() {
        val alert = event("linked_1", """{"type":"alert","title":"T","message":"M","close_btn":"Close"}""", """{"type":"times","value":3}""")
        val (patcher, activity) = patch(mapOf("/version" to version(events = "[$alert]")))

        assertTrue(patcher.showPopup(null))
        // The stored prefix "linked" matches the id linked_1, and an expiry of Long.MAX_VALUE
        // never passes.
        PrefStore.putString(activity.application, "sspatcher_linked_popup_event_id_prefix", "linked")
        PrefStore.putString(activity.application, "sspatcher_linked_popup_expired_time", Long.MAX_VALUE.toString())
        assertTrue(patcher.showPopup(null))
        assertFalse("the link is used once", patcher.showPopup(null))
    }

    @Test
    fun aThreePartVersionNameAndAnImageWithoutOkAreaStillComplete() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName).versionName = "1.2.3"
        val image = event("banner", """{"type":"image","image":{"localpath":"b.png","checksum":"x","url":"${server.url("/b.png")}"},
            "close_rect":[150,0,50,50]}""", """{"type":"times","value":1}""")
        // the installed 1.2.3 reads as 1.23 and meets the forced version
        val (patcher, _) = patch(mapOf("/version" to version(appInfo = """{"version":1.23,"force_update":1}""", events = "[$image]")))

        // The image event without ok_rect still parses, with okRect null and closeRect taken from
        // close_rect.
        val event = patcher.listData!!.events!!.single()
        assertNull(event.dialog.okRect)
        assertEquals(150, event.dialog.closeRect!!.left)
    }

    /** Serves the routes, answering 204 No Content for the one path. */
    private fun serveNoContent(path: String, routes: Map<String, ByteArray>) {
        serve(server, routes)
        // The earlier dispatcher is kept so every other path is delegated to it.
        val served = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == path) MockResponse().setResponseCode(204) else served.dispatch(request)
        }
    }

    @Test
    fun anotherSuccessStatusForTheVersionOrTheListEndsAsAFailedDownload() {
        // /version answers 204, and the run must still call onComplete.
        serveNoContent("/version", emptyMap())
        val (patcher, _) = startPatcher(server)
        patcher.setOnCompleteListener(completeListener(done))
        patcher.restartPatcher()
        idleUntil("the patch to complete") { done[0] }

        // Cleared so the second run's completion can be seen.
        done[0] = false
        serveNoContent("/list.json", mapOf("/version" to version("""{"url":"${server.url("/list.json")}","checksum":"x","localpath":"list.json"}""")))
        patcher.restartPatcher()
        idleUntil("the patch to complete") { done[0] }
        // The first run stops after /version. The second fetches /version and then /list.json.
        assertEquals(listOf("/version", "/version", "/list.json"), requestedPaths(server))
    }

    @Test
    fun aForcedUpdateBlocksAndItsButtonOpensTheStore() {
        serve(server, mapOf("/version" to version(appInfo = """{"version":2.0,"force_update":1,"notice":"Please update"}""")))
        val (patcher, activity) = startPatcher(server)
        patcher.setOnCompleteListener(completeListener(done))
        patcher.restartPatcher()
        // Waits for a showing alert dialog that is not the progress dialog.
        idleUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog && it.isShowing } }

        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please update", shadowOf(dialog).message)
        press(dialog, DialogInterface.BUTTON_POSITIVE)

        // The store link carries the app's package and an empty referrer, since no event is
        // involved.
        assertEquals("market://details?id=kr.co.sysavan.ssgamelib&referrer=", startedUrl(activity))
        assertTrue("closing the blocking dialog exits the app", activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        // The process is killed before completion, so onComplete never runs.
        assertFalse(done[0])
    }

    @Test
    fun listDataKeepsTheEventsForThisCountryLanguageAndTimezone() {
        // English, United States and UTC decide which events below are kept.
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val alert = """{"type":"alert","title":"T","message":"M","close_btn":"C"}"""
        val times = """{"type":"times","value":1}"""
        val events = listOf(
            event("all", alert, times),
            event("en_us", alert, times, """"language":["EN"],"condition":{"allowed_country":["us"]},"timezone":[0],"""),
            event("kr_only", alert, times, """"condition":{"allowed_country":["KR"]},"""),
            event("not_us", alert, times, """"condition":{"restricted_country":["us"],"allowed_country":["US"]},"""),
            event("ko", alert, times, """"language":["ko"],"""),
            event("utc9", alert, times, """"timezone":[32400],"""),
            event("localized", alert, times, """"url":"https://example.test/","url.en":"https://example.test/en","""))
        val (patcher, _) = patch(mapOf("/version" to version(
            appInfo = """{"notice":"default","notice.en":"english"}""", events = events.joinToString(",", "[", "]"))))

        val listData = patcher.listData!!
        // Kept: all, en_us (EN matches regardless of case, us is allowed and offset 0 is UTC) and
        // localized. Dropped: kr_only (KR only), not_us (restricted wins over allowed), ko
        // (language) and utc9 (offset 32400 seconds).
        assertEquals(listOf("all", "en_us", "localized"), listData.events!!.map { it.eventId })
        // notice.en replaces notice for an English device.
        assertEquals("english", listData.notice)
        // Index 2 is the localized event, whose url.en replaces url.
        assertEquals("https://example.test/en", listData.events!![2].url)
    }
}
