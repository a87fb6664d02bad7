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
import okhttp3.mockwebserver.MockWebServer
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

@RunWith(RobolectricTestRunner::class)
class SSGameContentProxyTest {
    private val server = MockWebServer()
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
        SSGameContentProxy.download(url, md5(body), true)
        assertEquals(listOf(DownloadState.DownloadStateAlreadyFinished), states(url, DownloadState.DownloadStateAlreadyFinished))
    }

    @Test
    fun aWrongChecksumIsReportedAndTheFileDeleted() {
        val url = server.url("/other.bin").toString()
        SSGameContentProxy.download(url, md5("something else".toByteArray()), true)
        states(url, DownloadState.DownloadStateFinishedButInvalidChecksum)
        assertFalse(File(SSGameContentProxy.getFilePathFromUrl(url)).exists())
    }

    @Test
    fun withoutANetworkTheErrorStateIsReported() {
        val cm = freshApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val url = server.url("/pack.bin").toString()
        SSGameContentProxy.download(url, md5(body), true)
        assertEquals(listOf(DownloadState.DownloadStateError), states(url, DownloadState.DownloadStateError))
        assertEquals(0, server.requestCount)
    }
}
