/*
 * Drives AboutActivity and AboutParentActivity under Robolectric and checks which URL each WebView
 * loads, which tab and title image are shown, and how mailto, tel and sms links are handled. setUp
 * gives each test a fresh application and initialises WebLog as the game does, so a tab click can
 * be verified as a row in the web log's table after flushPendingInserts. Activities are launched
 * with string extras through ActivityController.setup, so their views are ready to click and
 * inspect. Screen rotation is simulated by adding the land qualifier and recreating through
 * configurationChange. No network is simulated by clearing the shadowed active network before
 * launch.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.WebLog
import kr.co.sysavan.sspatcher.WebLogDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private lateinit var app: Application
    /**
     * Maps each page name to a loopback URL. about() passes these as "<name>_url" extras, for
     * example "staff_url".
     */
    private val pages = listOf("recommend", "notice", "staff", "ssbooks").associateWith { "http://127.0.0.1/$it" }

    @Before
    fun setUp() {
        app = freshApplication()
        // as the game sets the web log up, with sending off so the events stay in its table
        WebLog.getInstance().init(app, "cms", "app", "gals")
        WebLog.getInstance().setMinBatchSize(0)
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * tabs can be clicked right away.
     */
    private fun <T : Activity> launch(cls: Class<T>, vararg extras: Pair<String, String>): ActivityController<T> =
        Robolectric.buildActivity(cls, Intent(app, cls).apply { extras.forEach { putExtra(it.first, it.second) } }).setup()

    private fun about() = launch(AboutActivity::class.java, *pages.map { "${it.key}_url" to it.value }.toTypedArray())

    /**
     * lastLoadedUrl stays null when the WebView never loaded anything, which the no-network test
     * relies on.
     */
    private fun Activity.loaded(id: Int) = shadowOf(findViewById<WebView>(id)).lastLoadedUrl

    /**
     * Returns the resource id the drawable was built from, so it can be compared with R.drawable
     * ids.
     */
    private fun Activity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Both bars use the same tab ids, so the lookup first narrows to one bar.
     */
    private fun Activity.tab(bar: Int, tab: Int) = findViewById<View>(bar).findViewById<View>(tab)

    /**
     * A null active network makes the activities see no connection at all.
     */
    private fun noNetwork() =
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    @Test
    fun aboutLoadsTheNoticeAndATabClickLoadsItsPageSelectsItAndLogsIt() {
        // In portrait the port bar shows, the landscape bar is GONE, and the notice page loads by
        // default.
        val activity = about().get()
        assertEquals(pages["notice"], activity.loaded(R.id.webview))
        assertTrue(activity.tab(R.id.about_inc_bottom_layout_port, R.id.tab_notice).isSelected)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.about_inc_bottom_layout).visibility)

        val staff = activity.tab(R.id.about_inc_bottom_layout_port, R.id.tab_staff)
        staff.performClick()
        assertEquals(pages["staff"], activity.loaded(R.id.webview))
        assertTrue(staff.isSelected)
        assertFalse(activity.tab(R.id.about_inc_bottom_layout_port, R.id.tab_notice).isSelected)
        assertEquals(R.drawable.headline_staff, activity.image(R.id.img_headline))
        // Logged events are written to the table only after a flush, so the query runs after it.
        // Each row's _data text is then searched for the quoted event name.
        WebLog.getInstance().flushPendingInserts()
        WebLogDbHelper(app).readableDatabase.rawQuery("SELECT _data FROM weblog", null).use {
            // Walks the cursor by position to collect the _data of every row.
            val events = List(it.count) { i -> it.moveToPosition(i); it.getString(0) }
            assertTrue(events.toString(), events.any { e -> "\"ab_staff\"" in e })
        }
    }

    @Test
    fun turningTheScreenMovesTheSelectionToTheOtherBar() {
        val controller = about()
        controller.get().tab(R.id.about_inc_bottom_layout_port, R.id.tab_ssbooks).performClick()
        // Adding the land qualifier and calling configurationChange recreates the activity, so the
        // selected ssbooks tab must be carried over into the landscape bar.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.about_inc_bottom_layout_port).visibility)
        assertTrue(activity.tab(R.id.about_inc_bottom_layout, R.id.tab_ssbooks).isSelected)
        assertFalse(activity.tab(R.id.about_inc_bottom_layout, R.id.tab_notice).isSelected)
    }

    @Test
    fun newTypePicksTheTitleByTitleAndLang() {
        // privacy with ko picks the _ko title image, terms with en picks the plain one, and help,
        // which matches no title, falls back to the notice title for its language.
        val ko = launch(AboutParentActivity::class.java, "type" to "new", "title" to "privacy", "lang" to "ko", "url" to "http://127.0.0.1/p").get()
        assertEquals(R.drawable.title_privacy_ko, ko.image(R.id.iv_title))
        assertEquals("http://127.0.0.1/p", ko.loaded(R.id.wv_main))
        val en = launch(AboutParentActivity::class.java, "type" to "new", "title" to "terms", "lang" to "en").get()
        assertEquals(R.drawable.title_terms, en.image(R.id.iv_title))
        val other = launch(AboutParentActivity::class.java, "type" to "new", "title" to "help", "lang" to "ko").get()
        assertEquals(R.drawable.title_notice_ko, other.image(R.id.iv_title))
    }

    @Test
    fun otherTypeAddsTheDeviceLanguageOnce() {
        // Without a type, language=en for the test's default locale is appended with ? or &,
        // depending on whether a query already exists. It is not added when the URL already
        // carries a language.
        fun opened(url: String) = launch(AboutParentActivity::class.java, "url" to url).get().loaded(R.id.wv_main)
        assertEquals("http://127.0.0.1/p?language=en", opened("http://127.0.0.1/p"))
        assertEquals("http://127.0.0.1/p?a=1&language=en", opened("http://127.0.0.1/p?a=1"))
        assertEquals("http://127.0.0.1/p?language=ko", opened("http://127.0.0.1/p?language=ko"))
    }

    @Test
    fun aMailLinkOpensTheMailAppAndAPhoneOrTextLinkWithNoAppIsLeftToTheWebView() {
        // a tablet: a mail app, but no dialer and no messaging app
        shadowOf(app).checkActivities(true)
        val mail = ComponentName("mail.app", "mail.app.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        // Calls the WebView's client directly: true means the activity handled the URL itself, and
        // false leaves loading to the WebView.
        fun Activity.tap(id: Int, url: String) = findViewById<WebView>(id).let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, url) }

        val about = about().get()
        assertTrue(about.tap(R.id.webview, "mailto:help@example.com"))
        val sent = shadowOf(about).nextStartedActivity
        assertEquals("mailto:help@example.com", sent.dataString)
        // The mail intent's text starts with the app's package name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("PkgName: ${app.packageName}"))
        assertFalse(about.tap(R.id.webview, "tel:0123"))
        assertFalse(about.tap(R.id.webview, "sms:0123"))
        val parent = launch(AboutParentActivity::class.java, "type" to "new").get()
        assertFalse(parent.tap(R.id.wv_main, "tel:0123"))
    }

    @Test
    fun withoutANetworkBothPagesSaySoAndLoadNothing() {
        // Set before launch because both activities check the network while starting, as the
        // toasts right after launch show.
        noNetwork()
        val about = about().get()
        // The two activities show this message through different string resources.
        assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast())
        about.tab(R.id.about_inc_bottom_layout_port, R.id.tab_staff).performClick()
        assertNull(about.loaded(R.id.webview))
        val parent = launch(AboutParentActivity::class.java, "url" to "http://127.0.0.1/p").get()
        assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast())
        assertNull(parent.loaded(R.id.wv_main))
    }
}
