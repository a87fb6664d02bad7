/*
 * Tests the inter-process content provider: key-value reads under ss_keyvalue_v1, file opens under
 * ss_sharedfile_v1, and whether a calling app is allowed, judged by its signing signature. The
 * first test reads back a stored value and the device id. The second installs two packages with
 * matching and differing signatures, maps them to uids, and sets the calling uid through
 * ShadowBinder before each query and open.
 */
package kr.co.sysavan.sspatcher

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class SSInterProcessDataProviderTest {
    @Test
    fun theProviderAnswersKeyValueQueriesAndTheDeviceIdStays() {
        val app = freshApplication()
        val id = DeviceIdProvider.getDeviceId(app)
        assertTrue(DeviceIdProvider.isValid(id))
        // Asking twice returns the same id, so it stays stable once created.
        assertEquals(id, DeviceIdProvider.getDeviceId(app))

        SSInterProcessDataProvider.putValue(app, "GAME.level", "7")
        // SSUDID.ssudid answers with the device id. Each row holds the key in column 0 and the
        // value in column 1.
        for ((key, value) in listOf("GAME.level" to "7", "SSUDID.ssudid" to id)) {
            val uri = Uri.parse("content://kr.co.sysavan.ssgamelib.ssipdp/ss_keyvalue_v1/$key")
            app.contentResolver.query(uri, null, null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals(key, it.getString(0))
                assertEquals(value, it.getString(1))
            }
        }
    }

    /**
     * A PackageInfo whose signing info carries one signature built from the given hex text.
     */
    private fun signedBy(packageName: String, signature: String) = PackageInfo().also {
        it.packageName = packageName
        it.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(it.signingInfo).setSignatures(arrayOf(Signature(signature)))
    }

    @Test
    fun otherAppsGetValuesAndFilesOnlyWhenTrustedAndOnlyFromTheFilesFolder() {
        val app = freshApplication()
        val pm = shadowOf(app.packageManager)
        // The app itself and othergame share the 0a0b signature, while com.example.other is signed
        // with 0c0d.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(app.packageName, "0a0b").signingInfo
        pm.installPackage(signedBy("kr.co.sysavan.othergame", "0a0b"))
        pm.installPackage(signedBy("com.example.other", "0c0d"))
        // Maps the uids to packages so the provider can look up the caller's package and its
        // signature.
        pm.setPackagesForUid(20001, "kr.co.sysavan.othergame")
        pm.setPackagesForUid(20002, "com.example.other")
        SSInterProcessDataProvider.putValue(app, "GAME.level", "7")
        val shared = File(app.filesDir, "shared/a.txt").apply { parentFile!!.mkdirs(); writeText("alpha") }
        // The prefs file lies outside filesDir, so opening it must fail even for an allowed
        // caller.
        val prefs = File(app.dataDir, "shared_prefs/ssipdataprovider.xml")
        assertTrue(prefs.exists())

        val values = Uri.parse("content://kr.co.sysavan.ssgamelib.ssipdp/ss_keyvalue_v1/GAME.level")
        fun file(f: File) = Uri.parse("content://kr.co.sysavan.ssgamelib.ssipdp/ss_sharedfile_v1${f.absolutePath}")
        // the stream closes the descriptor: closing it through ParcelFileDescriptor needs java.io opened to Robolectric
        fun read(f: File) = FileInputStream(app.contentResolver.openFileDescriptor(file(f), "r")!!.fileDescriptor).use { it.reader().readText() }

        // Caller 20001 shares the app's signature, so it gets values and can read files under
        // filesDir.
        ShadowBinder.setCallingUid(20001)
        app.contentResolver.query(values, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("7", it.getString(1))
        }
        assertEquals("alpha", read(shared))
        assertThrows(FileNotFoundException::class.java) { read(prefs) }

        ShadowBinder.setCallingUid(20002)
        // Caller 20002 has a different signature, so the query returns null and opening a file
        // fails.
        assertNull(app.contentResolver.query(values, null, null, null, null))
        assertThrows(FileNotFoundException::class.java) { read(shared) }
    }
}
