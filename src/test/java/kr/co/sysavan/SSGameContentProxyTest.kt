/*
 * Robolectric tests of SSGameContentProxy.download against a MockWebServer that serves 5000 bytes
 * at two paths. Each test starts from a fresh application, a new engine queue and an empty record
 * of engine callbacks. It then checks which download states the engine was told about, what file
 * is left on disk and how many requests reached the server.
 */
package kr.co.sysavan

import android.content.Context
import android.net.ConnectivityManager
import gameengine.EngineCallbacks
import gameengine.EngineQueue
import kr.co.sysavan.SSGameContentProxy.DownloadState
import kr.co.sysavan.sspatcher.AppPatcher
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.PatcherTestSupport.md5
import kr.co.sysavan.sspatcher.PatcherTestSupport.serve
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SSGameContentProxyTest {
    private val server = MockWebServer()
    /**
     * Each byte is its index cut to a byte, so the data repeats every 256 bytes, and copyOf(1000)
     * in the range test is a true prefix of it.
     */
    private val body = ByteArray(5000) { it.toByte() }

    @Before
    fun start() {
        server.start()
        serve(server, mapOf("/pack.bin" to body, "/other.bin" to body))
        val app = freshApplication()
        AppPatcher.getInstance().setApplication(app)
        SSGameContentProxy.setApplication(app)
        SSGameContentProxy.setQueueMessage(EngineQueue())
        EngineCallbacks.clear()
    }

    @After
    fun stop() = server.shutdown()

    /** The states the engine received for url, as DownloadState names, once the last one is final. */
    private fun states(url: String, final: DownloadState): List<DownloadState> {
        // Waits until some callback for url carries the final state's ordinal as its fourth
        // argument; distinct then folds repeated progress reports into one Downloading entry.
        idleUntil("$final for $url") { EngineCallbacks.calls().any { it.args[0] == url && it.args[3] == final.ordinal } }
        return EngineCallbacks.calls("onSSGameContentProxyDownloadState").filter { it.args[0] == url }
            .map { DownloadState.values()[it.args[3] as Int] }.distinct()
    }

    @Test
    fun downloadReportsProgressThenFinishedThenAlreadyFinished() {
        val url = server.url("/pack.bin").toString()
        SSGameContentProxy.download(url, md5(body), true)
        assertEquals(listOf(DownloadState.DownloadStateDownloading, DownloadState.DownloadStateFinished),
            states(url, DownloadState.DownloadStateFinished))
        assertTrue(File(SSGameContentProxy.getFilePathFromUrl(url)).readBytes().contentEquals(body))

        EngineCallbacks.clear()
        // The file is now on disk with the right checksum, so this second call is expected to
        // report only AlreadyFinished.
        SSGameContentProxy.download(url, md5(body), true)
        assertEquals(listOf(DownloadState.DownloadStateAlreadyFinished), states(url, DownloadState.DownloadStateAlreadyFinished))
    }

    @Test
    fun aWrongChecksumIsReportedAndTheFileDeleted() {
        val url = server.url("/other.bin").toString()
        SSGameContentProxy.download(url, md5("something else".toByteArray()), true)
        // The body is served unchanged, so only the mismatched MD5 can lead to this state.
        states(url, DownloadState.DownloadStateFinishedButInvalidChecksum)
        assertFalse(File(SSGameContentProxy.getFilePathFromUrl(url)).exists())
    }

    @Test
    fun aSecondDownloadOfARunningAddressStartsNoTaskAndCancelStopsTheFirstAsCanceled() {
        // Replaces the dispatcher set in start, so every path now gets the slowed body.
        server.dispatcher = object : Dispatcher() {
            // the 5000 bytes take a second
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(Buffer().write(body)).throttleBody(500, 100, TimeUnit.MILLISECONDS)
        }
        val url = server.url("/pack.bin").toString()
        SSGameContentProxy.download(url, md5(body), true)
        states(url, DownloadState.DownloadStateDownloading)
        // The running task is stored under the key made from url, which is how the second call for
        // the same address finds it.
        val first = SSGameContentProxy.INSTANCE.mapDownloadTasks[SSGameContentProxy.makeKeyFromUrl(url)]!!
        SSGameContentProxy.download(url, md5(body), true)
        SSGameContentProxy.cancelDownload(url)
        assertTrue(first.isCancelled())
        assertEquals(listOf(DownloadState.DownloadStateDownloading, DownloadState.DownloadStateCanceled),
            states(url, DownloadState.DownloadStateCanceled))
        // One request shows the second download call sent nothing of its own.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aPartFileIsWrittenAnewWhenTheServerIgnoresTheRange() {
        val url = server.url("/pack.bin").toString()
        // Leaves the first 1000 bytes at the final path, so download asks to resume from offset
        // 1000. The server here answers with the whole body, and the test expects the file rebuilt
        // from the start rather than appended to.
        File(SSGameContentProxy.getFilePathFromUrl(url)).apply { parentFile!!.mkdirs() }.writeBytes(body.copyOf(1000))
        SSGameContentProxy.download(url, md5(body), true)
        states(url, DownloadState.DownloadStateFinished)
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"))
        assertTrue(File(SSGameContentProxy.getFilePathFromUrl(url)).readBytes().contentEquals(body))
    }

    @Test
    fun withoutANetworkTheErrorStateIsReported() {
        val cm = freshApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the proxy is expected to report Error before any request goes
        // out, which a requestCount of 0 confirms.
        shadowOf(cm).setActiveNetworkInfo(null)
        val url = server.url("/pack.bin").toString()
        SSGameContentProxy.download(url, md5(body), true)
        assertEquals(listOf(DownloadState.DownloadStateError), states(url, DownloadState.DownloadStateError))
        assertEquals(0, server.requestCount)
    }
}
