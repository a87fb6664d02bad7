/*
 * Tests the app's local HTTP server under Robolectric by starting it on a port, fetching paths
 * with OkHttp and checking status codes, Content-Range headers and bodies. setUp gives each test a
 * fresh application and a new ServerManager instance, and tearDown stops it, so no port or server
 * state carries over between tests. URLs are built with ServerManager's companion. The served
 * content comes from the app's assets and from an npk that writeNpk writes into the files folder.
 * The tests cover byte ranges, URL forms, encrypted npk tokens tied to the session key, and
 * stepping past a busy port.
 */
package kr.co.sysavan.ssmovieplayer.server

import android.app.Application
import android.util.Base64
import kr.co.sysavan.ssmovieplayer.writeNpk
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.StringCipher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    private lateinit var app: Application
    private lateinit var server: ServerManager
    /**
     * The companion object itself, so the URL builders and the session key are reached as static
     * helpers.
     */
    private val urls = ServerManager.Companion
    private val client = OkHttpClient()
    /**
     * Forty bytes whose value equals their index, so any slice, such as 10-13, can be checked
     * against copyOfRange.
     */
    private val data = ByteArray(40) { it.toByte() }

    @Before
    fun setUp() {
        app = freshApplication()
        // Clearing the singleton before getInstance makes each test work on a new server rather
        // than one left over from an earlier test.
        ServerManager.setInstance(null)
        server = urls.getInstance()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Requests are sent only after isReady turns true, which idleUntil waits for by running the
     * main looper.
     */
    private fun start(port: Int = ServerManager.port) {
        server.start(app, port, null)
        idleUntil("the server to be ready") { server.isReady }
    }

    /** Status, Content-Range and body of a GET for path on the local server. */
    private fun get(path: String, range: String? = null, base: String = server.baseUrl()): Triple<Int, String?, ByteArray> {
        val request = Request.Builder().url(base + path)
        range?.let { request.header("Range", it) }
        // The body is read before use closes the response, so the connection is released even when
        // a later assertion fails.
        client.newCall(request.build()).execute().use {
            return Triple(it.code, it.header("Content-Range"), it.body!!.bytes())
        }
    }

    private fun npk(): File = writeNpk(File(app.filesDir, "pack.npk"), mapOf("v.mp4" to data, "s.jpg" to byteArrayOf(7)))

    @Test
    fun servesAssetsAndNpkEntriesWithRangesAnd404() {
        start()
        val asset = app.assets.open("intro600.mp4").use { it.readBytes() }
        assertArrayEquals(asset, get(urls.assetUrl("intro600.mp4")).third)
        assertArrayEquals(data, get(urls.npkUrl(npk().absolutePath, "v.mp4")).third)

        // The range end is inclusive: 10-13 is four bytes, matching copyOfRange(10, 14), and 40
        // after the slash is the entry's full size.
        val part = get(urls.npkUrl(npk().absolutePath, "v.mp4"), "bytes=10-13")
        assertEquals(206, part.first)
        assertEquals("bytes 10-13/40", part.second)
        assertArrayEquals(data.copyOfRange(10, 14), part.third)

        // a plain file of the app, outside any npk, is not served
        assertEquals(404, get("/file" + File(app.filesDir, "movie.bin").apply { writeBytes(data) }.absolutePath).first)
        assertEquals(404, get(urls.npkUrl(npk().absolutePath, "none.mp4")).first)
        assertEquals(404, get(urls.assetUrl("none.mp4")).first)
    }

    @Test
    fun rangesFromTheEndOpenEndedAndPastTheEnd() {
        start()
        val path = urls.npkUrl(npk().absolutePath, "v.mp4")
        // A suffix range of 5 on a 40-byte entry resolves to the last five bytes, 35-39.
        val tail = get(path, "bytes=-5")
        assertEquals("bytes 35-39/40", tail.second)
        assertArrayEquals(data.copyOfRange(35, 40), tail.third)
        val rest = get(path, "bytes=30-")
        assertEquals("bytes 30-39/40", rest.second)
        assertArrayEquals(data.copyOfRange(30, 40), rest.third)
        // An end beyond the size is clipped to the last byte, 39.
        assertEquals("bytes 36-39/40", get(path, "bytes=36-99").second)
        // A start equal to the size cannot be satisfied, so the reply is 416 with an asterisk in
        // place of the range.
        val past = get(path, "bytes=40-")
        assertEquals(416, past.first)
        assertEquals("bytes */40", past.second)
    }

    @Test
    fun urlFormsDropOneLeadingSlash() {
        assertEquals("/asset/img/a.png", urls.assetUrl("/img/a.png"))
        assertEquals("/asset/img/a.png", urls.assetUrl("img/a.png"))
        assertEquals("/file/pack.npk@npk/v.mp4", urls.npkUrl("/pack.npk", "v.mp4"))
    }

    @Test
    fun encryptedNpkUrlsCarryTheFourIntsUnderThisSessionsKeyAndNoOther() {
        start()
        // 258 does not fit in one byte, so decoding it back shows that each value travels as a
        // full four-byte int.
        val url = urls.encryptedNpkUrl(npk().absolutePath, "v.mp4", 1, 2, 3, 258)
        assertTrue(url.startsWith("/file" + npk().absolutePath + "@npk@"))
        assertTrue(url.endsWith("/v.mp4"))
        // The token is the URL-safe base64 text between "@npk@" and the next slash. Decrypted with
        // the session key, it yields four ints read in ByteBuffer's default big-endian order.
        val token = url.substringAfter("@npk@").substringBefore('/')
        val ints = StringCipher().decrypt(ServerManager.key, Base64.decode(token, Base64.URL_SAFE))
        assertEquals(listOf(1, 2, 3, 258), ByteBuffer.wrap(ints).let { b -> List(4) { b.int } })
        assertArrayEquals(data, get(url).third)

        // This token is well formed but encrypted under a different key, so the server must answer
        // 403 instead of serving the entry.
        val otherKey = Base64.encodeToString(StringCipher().encrypt("another session", ByteArray(16)), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals(403, get(url.replace(token, otherKey)).first)
    }

    @Test
    fun busyPortIsSkippedAndStopFreesThePort() {
        // Binds an ephemeral loopback port with a backlog of 1 and holds it open while start runs,
        // so the server cannot take it.
        val busy = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        busy.use { start(it.localPort) }
        val port = server.httpd.port
        // The port the server chose lies above the busy one, and baseUrl reports that chosen port.
        assertTrue(port > busy.localPort)
        assertEquals("http://127.0.0.1:$port", server.baseUrl())

        server.stop()
        assertFalse(server.isRunning || server.isReady)
        // An IOException shows that nothing answers on the old port any more.
        try {
            get("/asset/intro600.mp4", base = "http://127.0.0.1:$port")
            throw AssertionError("still answering")
        } catch (expected: IOException) {
        }
        // Binding the same port again throws unless stop released it, and that exception fails the
        // test.
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
    }
}
