package kr.co.sysavan.sspatcher

import android.net.Uri
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSInterProcessDataProviderTest {
    @Test
    fun theProviderAnswersKeyValueQueriesAndTheDeviceIdStays() {
        val app = freshApplication()
        val id = DeviceIdProvider.getDeviceId(app)
        assertTrue(DeviceIdProvider.isValid(id))
        assertEquals(id, DeviceIdProvider.getDeviceId(app))

        SSInterProcessDataProvider.putValue(app, "GAME.level", "7")
        for ((key, value) in listOf("GAME.level" to "7", "SSUDID.ssudid" to id)) {
            val uri = Uri.parse("content://kr.co.sysavan.ssgamelib.ssipdp/ss_keyvalue_v1/$key")
            app.contentResolver.query(uri, null, null, null, null)!!.use {
                assertTrue(it.moveToFirst())
                assertEquals(key, it.getString(0))
                assertEquals(value, it.getString(1))
            }
        }
    }
}
