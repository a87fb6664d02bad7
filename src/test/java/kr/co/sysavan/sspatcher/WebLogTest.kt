/*
 * Checks, against a MockWebServer, that WebLog sends logged events to /weblog in batches.
 * nextBatch waits for one request, decodes its data form field as JSON, and returns the event
 * names of its log array in order.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.PatcherTestSupport.startPatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebLogTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun nextBatch(): List<String> {
        // Waits up to 20 seconds; if no request arrives, the result is null and !! fails the test.
        val request = server.takeRequest(20, TimeUnit.SECONDS)!!
        assertEquals("/weblog", request.path)
        val data = URLDecoder.decode(request.body.readUtf8().removePrefix("data="), "UTF-8")
        val logs = JSONObject(data).getJSONArray("log")
        return (0 until logs.length()).map { logs.getJSONObject(it).getString("event") }
    }

    @Test
    fun loggedEventsReachTheServerInOneBatchAndLeaveTheTable() {
        server.start()
        repeat(2) { server.enqueue(MockResponse()) }
        startPatcher(server)
        val log = WebLog.getInstance()

        log.setMinBatchSize(3)
        log.logEvent("first")
        log.logEvent("second", "key", 1)
        log.logEvent("third")
        assertEquals(listOf("first", "second", "third"), nextBatch())
        // Waits for this batch to finish before the batch size is lowered, so that the fourth
        // event is expected in a batch of its own.
        idleUntil("the batch to be settled") { !log.sending }

        log.setMinBatchSize(1)
        log.logEvent("fourth")
        assertEquals(listOf("fourth"), nextBatch())
    }
}
