/*
 * Robolectric tests of the board screens: the dialog from SSBoardManager.showBoard,
 * SSBoardActivity started with a JSON config extra, and the test screen that builds a query from
 * its saved fields. Each test drives the page through the "ssboard" JavaScript bridge or the
 * screen's buttons. It then checks the URL the shadow WebView last loaded.
 */
package kr.co.sysavan.ssboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BoardScreensTest {
    /**
     * The page reaches native code through the bridge registered under the name "ssboard".
     */
    private fun page(web: SSBoardWebView) = shadowOf(web).getJavascriptInterface("ssboard") as SSBoardWebView.PageBridge

    @Test
    fun showBoardLoadsTheBoardAndThePageCloseReportsOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var closed = 0
        val config = BoardParams().setUrl("http://127.0.0.1/board").setBoardsetUid("set").setBoardUid("b1")
            .setResultListener(CloseListener { closed++ })
        // Returns the shown dialog, whose WebView is found by R.id.board_webview.
        val dialog = SSBoardManager.showBoard(activity, config)
        val web = dialog.findViewById<SSBoardWebView>(R.id.board_webview)
        assertEquals(config.buildUrl(activity), shadowOf(web).lastLoadedUrl)

        // Closing twice from the page dismisses the dialog once and calls the CloseListener once.
        // The dismissal is posted, so the main looper is idled before the checks.
        page(web).close()
        page(web).close()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(1, closed)
    }

    @Test
    fun theBoardActivityLoadsItsConfigAndFinishesOnClose() {
        // The padded board uid is trimmed, which gives the path /set/b1.
        val config = JSONObject().put("url", "http://127.0.0.1/board").put("boardset_uid", "set").put("board_uid", " b1 ")
        val intent = Intent().putExtra("config", config.toString())
        // The activity parses the "config" extra as a JSON string.
        val activity = Robolectric.buildActivity(SSBoardActivity::class.java, intent).setup().get()
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.startsWith("http://127.0.0.1/board/set/b1?"))

        page(activity.webView).close()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(application = TestSSBoardApplication::class)
    fun theTestScreenBuildsTheUrlFromItsFieldsAndOpensTheBoard() {
        // The test screen restores its fields from the "settings" preferences, so they are written
        // before it starts.
        freshApplication().getSharedPreferences("settings", 0).edit()
            .putString("url", "http://127.0.0.1").putString("board_set", "set").putString("board", "b1").commit()
        val activity = Robolectric.buildActivity(TestSSBoardActivity::class.java).setup().get()

        // Start shows a confirmation whose message is the query string about to be sent.
        activity.findViewById<View>(R.id.btn_start).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        val query = shadowOf(confirm).message.toString()
        assertTrue(query, query.contains("board_title=HELLGATE-2"))

        // Confirming opens the board dialog; its URL is the saved url, then the board set and
        // board as path segments, then the confirmed query.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val web = ShadowDialog.getLatestDialog().findViewById<SSBoardWebView>(R.id.board_webview)
        assertEquals("http://127.0.0.1/set/b1?$query", shadowOf(web).lastLoadedUrl)
        // the unchecked box wins over the application's SSBoardManager.setOverviewMode(true)
        assertFalse(web.settings.loadWithOverviewMode)
    }
}
