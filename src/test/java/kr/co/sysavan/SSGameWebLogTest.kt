/*
 * Robolectric test of SSGameWebLog sending through WebLog to a MockWebServer. Events are queued
 * and posted as one form-encoded batch, and the JSON body is decoded to check which arguments each
 * event carries.
 */
package kr.co.sysavan

import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.WebLog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SSGameWebLogTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun sendLogPutsTheEventWithItsArgumentsInTheNextBatch() {
        // One empty reply for the single batch post.
        server.enqueue(MockResponse())
        val app = freshApplication()
        WebLog.getInstance().init(app, "cms", "app", "")
        WebLog.getInstance().setServerUrl(server.url("/weblog").toString())
        // The batch size stays 0 while both events are queued and is raised to 1 only afterwards.
        WebLog.getInstance().setMinBatchSize(0)

        SSGameWebLog.addLogArgs("stage", "3")
        SSGameWebLog.sendLog("clear")
        SSGameWebLog.sendLog("again")
        WebLog.getInstance().setMinBatchSize(1)

        // Waits up to 20 s; a timeout returns null, and the !! then fails the test.
        val request = server.takeRequest(20, TimeUnit.SECONDS)!!
        // The body is "data=" followed by URL-encoded JSON whose "log" array holds the events.
        val logs = JSONObject(URLDecoder.decode(request.body.readUtf8().removePrefix("data="), "UTF-8")).getJSONArray("log")
        val events = (0 until logs.length()).map { logs.getJSONObject(it) }.associateBy { it.getString("event") }
        // A "ubid" event goes out in the same batch alongside the two sent here.
        assertEquals(setOf("ubid", "clear", "again"), events.keys)
        assertEquals("3", events["clear"]!!.getString("stage"))
        assertEquals(WebLog.getTimestamp().length, events["clear"]!!.getString("time").length)
        // The addLogArgs values attach only to the next sendLog, so "again" carries no "stage".
        assertFalse("arguments go with one event only", events["again"]!!.has("stage"))
    }
}
