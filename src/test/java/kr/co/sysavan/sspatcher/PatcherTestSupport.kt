package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Starts the patcher as an app does, with its version url and the web log pointed at a
 * MockWebServer on this machine.
 */
object PatcherTestSupport {
    fun md5(bytes: ByteArray): String =
        String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)))

    /** Serves each path's bytes; any other path is a 404. */
    fun serve(server: MockWebServer, routes: Map<String, ByteArray>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(body))
            }
        }
    }

    /**
     * Robolectric keeps static state across the tests of one sandbox, while each test gets a new
     * application: the singletons start afresh and the shared context follows the new application.
     */
    fun freshApplication(): Application {
        val app = RuntimeEnvironment.getApplication()
        for (cls in listOf(AppPatcher::class.java, WebLog::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        SharedAppContext.register(app)
        ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }
            .set(SharedAppContext.companion.sharedInstance, app.applicationContext)
        SSFileHelper::class.java.getDeclaredField("cachedInternalDir").apply { isAccessible = true }.set(null, null)
        return app
    }

    fun startPatcher(server: MockWebServer): Pair<AppPatcher, Activity> {
        val app = freshApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val patcher = AppPatcher.getInstance()
        patcher.setApplication(app)
        patcher.setActivity(activity)
        patcher.initialize("testgame_android_googlemarket", "store")
        patcher.setListDataUrl(server.url("/version").toString())
        WebLog.getInstance().setServerUrl(server.url("/weblog").toString())
        return patcher to activity
    }

    fun completeListener(done: BooleanArray) = object : AppPatcher.OnCompleteListener {
        override fun onComplete() {
            done[0] = true
        }
    }

    /** Runs the main looper, where the patcher's states and download results arrive, until cond holds. */
    fun idleUntil(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Paths the server was asked for, web log posts left out. */
    fun requestedPaths(server: MockWebServer): List<String> =
        (0 until server.requestCount).map { server.takeRequest().path!! }.filter { it != "/weblog" }
}
