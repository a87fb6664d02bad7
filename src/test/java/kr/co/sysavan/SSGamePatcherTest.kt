/*
 * Runs a full patch through SSUnityGamePatcher's shared instance, against a MockWebServer that
 * serves a version file, a list whose data names two files, and both files. patch registers the
 * Unity callback handler, starts the patcher, and waits for the check callback. It then picks only
 * the first file from newConfig and resumes, waiting again for completion. The tests check the
 * callback sequence, the paths fetched, and how SSGamePatcher's static helpers find the patched
 * file on disk by its URL.
 */
package kr.co.sysavan

import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher
import kr.co.sysavan.sspatcher.AppPatcher
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.PatcherTestSupport.md5
import kr.co.sysavan.sspatcher.PatcherTestSupport.requestedPaths
import kr.co.sysavan.sspatcher.PatcherTestSupport.serve
import kr.co.sysavan.sspatcher.WebLog
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The patcher as a Unity game drives it: through SSUnityGamePatcher, which calls SSGamePatcher. */
@RunWith(RobolectricTestRunner::class)
class SSGamePatcherTest {
    private val server = MockWebServer()
    /**
     * Every Unity callback in order, as function name and parameter.
     */
    private val calls = ArrayList<Pair<String, String>>()
    /**
     * a.txt's hash matches its served content; b.txt has hash "x" and is never picked.
     */
    private val config = """[{"path":"/files/a.txt","hash":"${md5("alpha".toByteArray())}"},{"path":"/files/b.txt","hash":"x"}]"""

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    /** Runs a whole patch; the game's check picks only a.txt from the new config. */
    private fun patch() {
        server.start()
        // The list's data field holds the config as a string, and the version file carries the MD5
        // of this whole list body as its checksum.
        val list = JSONObject().put("data", config).toString().toByteArray()
        serve(server, mapOf(
            "/version.json" to """{"listdata":{"url":"${url("/list.json")}","checksum":"${md5(list)}","localpath":"list.json"}}""".toByteArray(),
            "/list.json" to list, "/files/a.txt" to "alpha".toByteArray(), "/files/b.txt" to "beta".toByteArray()))
        freshApplication()
        SSGamePatcher.setActivity(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        // Kotlin reads SSUnityGamePatcher.Companion as the nested class, so the field is taken as Unity's JNI would
        val unity = (SSUnityGamePatcher::class.java.getField("Companion").get(null) as SSUnityGamePatcher.Companion).sharedInstance()
        unity.setUnityListener("Patcher")
        unity.setUnityCBHandler { listener: String, func: String, param: String ->
            assertEquals("Patcher", listener)
            calls.add(func to param)
        }
        unity.initHandler()
        unity.initPatcher("""{"cmsId":"testgame_android_googlemarket","appId":"store"}""")
        // Points the list and web-log requests at this server.
        AppPatcher.getInstance().setListDataUrl(url("/version.json"))
        WebLog.getInstance().setServerUrl(url("/weblog"))

        idleUntil("the check callback") { calls.any { it.first == "onSSPatcherCheckToBeUpdatedFileUnity" } }
        val check = JSONObject(calls.first { it.first == "onSSPatcherCheckToBeUpdatedFileUnity" }.second)
        // Empty oldConfig on a first install.
        assertEquals("", check.getString("oldConfig"))
        val files = JSONArray(check.getString("newConfig"))
        // The pick sends a full URL and hash for the first file only, so b.txt is never
        // downloaded.
        val picked = JSONArray().put(JSONObject().put("url", url(files.getJSONObject(0).getString("path")))
            .put("hash", files.getJSONObject(0).getString("hash")))
        unity.resumeCheckToBeUpdatedFile(picked.toString())
        idleUntil("the patch to complete") { calls.any { it.first == "onSSPatcherPatchComplete" } }
    }

    @Test
    fun patchAtStartInUnityModeWaitsForTheGamesPickAndDownloadsIt() {
        patch()

        // Only the picked file is downloaded: progress comes twice as decimals, then once as a
        // whole 100, before completion.
        assertEquals(listOf(
            "onSSPatcherFirstTimeAppInstall" to "",
            "onSSPatcherDownloadStatus" to "0.0",
            "onSSPatcherDownloadStatus" to "100.0",
            "onSSPatcherDownloadStatus" to "100",
            "onSSPatcherPatchComplete" to ""), calls.filter { it.first != "onSSPatcherCheckToBeUpdatedFileUnity" })
        // b.txt is never requested.
        assertEquals(listOf("/version.json", "/list.json", "/files/a.txt"), requestedPaths(server))
    }

    @Test
    fun patchedFilesAreFoundByTheirUrl() {
        patch()
        val a = url("/files/a.txt")

        // The query string is left out of the local path, and the regex replaces whatever precedes
        // the first slash, so the server's host and port do not matter.
        assertEquals("localhost/files/a.txt", SSGamePatcher.convertUrlToLocalPath("$a?v=2").replace(Regex("^[^/]*"), "localhost"))
        assertTrue(SSGamePatcher.isPatchFileExist(a))
        assertFalse(SSGamePatcher.isPatchFileExist(url("/files/b.txt")))
        // A directory URL is not a patch file.
        assertFalse(SSGamePatcher.isPatchFileExist(url("/files")))
        assertEquals("alpha", SSGamePatcher.getTextDataFromUrl(a))
        assertEquals("alpha", File(SSGamePatcher.getPatchFilePath(a)).readText())
        assertEquals(md5("alpha".toByteArray()), SSGamePatcher.calcMD5(SSGamePatcher.getPatchFilePath(a)))
        // getListConfig returns the list's data string unchanged.
        assertEquals(config, SSGamePatcher.getListConfig())
    }
}
