/*
 * Robolectric tests for the SSGameUtils static helpers: time-stamp arithmetic under a fixed zone,
 * network, device-id and TV checks against a fresh application, and the intents and process kill
 * started from a registered activity. Each test registers its own application or activity with
 * SSGameUtils before calling it, because the helpers read that shared static state. The time test
 * changes the JVM default zone, and restore puts it back after every test.
 */
package kr.co.sysavan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import kr.co.sysavan.sspatcher.AppPatcher
import kr.co.sysavan.sspatcher.DeviceIdProvider
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SSGameUtilsTest {
    /**
     * Read when the test instance is built, before any test changes the default zone.
     */
    private val defaultTimeZone = TimeZone.getDefault()

    @After
    fun restore() = TimeZone.setDefault(defaultTimeZone)

    @Test
    fun timeHelpersWorkOnTheGivenStamps() {
        // The helpers read the JVM default zone, so fixing it at UTC+9 makes the expected stamps
        // and the 32400 s offset (9 × 3600) hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        // 23:59:00 to 00:00:30 of the next day is 60 + 30 = 90 s, across a month end; adding 90
        // back in the getTimeWithDelta assertion lands on the same stamp.
        assertEquals(90, SSGameUtils.getElapsedTimeInSec("20240229235900", "20240301000030"))
        // An unparsable stamp yields 0 rather than an exception, and an empty stamp given to
        // getTimeWithDelta yields an empty string.
        assertEquals(0, SSGameUtils.getElapsedTimeInSec("not a stamp", "20240301000030"))
        assertEquals("20240301000030", SSGameUtils.getTimeWithDelta("20240229235900", 90))
        assertEquals("", SSGameUtils.getTimeWithDelta("", 90))
        // 1.5 s after the epoch reads as 09:00:01 in this zone, with the half second dropped.
        assertEquals("19700101090001", SSGameUtils.convertTimeFrom1970Time(1.5))
        assertEquals(32400, SSGameUtils.getTimeZoneOffsetInSec())
    }

    @Test
    fun deviceUtilitiesReadTheApplication() {
        val app = freshApplication()
        // Both SSGameUtils and AppPatcher are pointed at this test's application before any device
        // helper is read.
        SSGameUtils.setApplication(app)
        AppPatcher.getInstance().setApplication(app)
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        // A connected Wi-Fi network maps to the Wifi ordinal, and no active network maps to None;
        // getNetworkState returns the enum's ordinal, not the enum itself.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal, SSGameUtils.getNetworkState())
        cm.setActiveNetworkInfo(null)
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal, SSGameUtils.getNetworkState())

        assertEquals(DeviceIdProvider.getDeviceId(app), SSGameUtils.getUniqueDeviceId())
        assertTrue(DeviceIdProvider.isValid(SSGameUtils.getUniqueDeviceId()))

        // TV mode follows the leanback system feature: it stays false until the shadow package
        // manager reports that feature.
        assertFalse(SSGameUtils.getIsTVMode())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertTrue(SSGameUtils.getIsTVMode())
    }

    @Test
    fun openPageCsMailAndTerminateStartWhatTheyShould() {
        val app = freshApplication()
        SSGameUtils.setApplication(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The intents are started from this activity, so its shadow hands them back in order
        // through nextStartedActivity.
        SSGameUtils.setActivity(activity)

        SSGameUtils.openWebPage("https://example.test/help")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://example.test/help", page.dataString)

        // An empty address and subject fall back to the default support address and the
        // appNameForEmail subject, and true appends a separator and an AppName block after the
        // text.
        assertTrue(SSGameUtils.sendCSEmail("", "", "It crashed", true))
        val mail = shadowOf(activity).nextStartedActivity
        assertArrayEquals(arrayOf("cs@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(SSGameUtils.appNameForEmail(), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("It crashed\n\n--------\nAppName: "))
        // With false, the body is passed on unchanged.
        assertTrue(SSGameUtils.sendCSEmail("me@example.test", "Hi", "Text", false))
        assertEquals("Text", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        // Two effects are checked: the registered activity finishes, and ShadowProcess records
        // that the process was killed.
        SSGameUtils.terminateApp()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }
}
