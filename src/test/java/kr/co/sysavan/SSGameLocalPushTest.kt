/*
 * Tests SSGameLocalPush through Robolectric's AlarmManager and NotificationManager shadows. Pushes
 * are added with engine time strings in yyyyMMddHHmmss form. add waits until SSLocalPush's stored
 * list holds the message before a test checks alarms. fire finds the one scheduled alarm whose
 * trigger time equals the parsed time string, fires it, runs the main looper and returns the last
 * posted notification, so alarms are matched by time, not by key.
 */
package kr.co.sysavan

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspush.SSLocalPush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SSGameLocalPushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the shadow of the application's AlarmManager afresh.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The same format writes engine time strings and parses them back in fire, in the default time
     * zone, so the two agree.
     */
    private val format = SimpleDateFormat("yyyyMMddHHmmss")

    @Before
    fun start() = SSGameLocalPush.setApplication(app)

    /** The engine's time string for now plus minutes. */
    private fun inMinutes(minutes: Int) = format.format(Date(System.currentTimeMillis() + minutes * 60000L))

    /** Adds a push as the engine does and waits until it is kept. */
    private fun add(key: String, time: String, msg: String, picture: String = "") {
        SSGameLocalPush.addLocalPush(key, time, msg, 0, picture)
        idleUntil("push $msg") { SSLocalPush.getAll(app).any { it.msg == msg } }
    }

    private fun messages() = SSLocalPush.getAll(app).map { it.msg }.sorted()

    /** Fires the alarm set for time as AlarmManager would and returns the notification it posted. */
    private fun fire(time: String): Notification {
        // The parsed string has no milliseconds, so this finds the alarm only when its trigger
        // time was set from the same string.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtMs == format.parse(time)!!.time })
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    }

    @Test
    fun aLaterPushIsScheduledAndFiringItPostsItsMessageAndDropsIt() {
        val time = inMinutes(60)
        add("daily", time, "Come back!")
        assertEquals(1, alarms.scheduledAlarms.size)

        val notification = fire(time)
        assertEquals("Come back!", notification.extras.getString(Notification.EXTRA_TEXT))
        // A fired push is removed from the stored list.
        assertEquals(emptyList<String>(), messages())
    }

    @Test
    fun thePictureIsShownOnlyWhenItsFileExists() {
        val (withPicture, without) = inMinutes(30) to inMinutes(31)
        // An image from the module's resources, found relative to the test's working directory.
        add("a", withPicture, "With", File("src/main/res/drawable/sslocalpush_icon.png").absolutePath)
        add("b", without, "Without", File("no/such.png").absolutePath)
        assertNotNull(fire(withPicture).extras.get(Notification.EXTRA_PICTURE))
        assertNull(fire(without).extras.get(Notification.EXTRA_PICTURE))
    }

    @Test
    fun aPastPushIsNotAddedAndTheSameKeyReplacesTheEarlierPush() {
        // A time a minute in the past is not stored and schedules no alarm.
        SSGameLocalPush.addLocalPush("late", inMinutes(-1), "Too late", 0, "")
        add("event", inMinutes(60), "First")
        val later = inMinutes(120)
        // Same key: the second push replaces the first, leaving one stored push and one alarm at
        // the later time.
        add("event", later, "Second")
        assertEquals(listOf("Second"), messages())
        assertEquals(listOf(format.parse(later)!!.time), alarms.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun aMissingTimeAddsNoPush() {
        // A null time is dropped without failing the later add.
        SSGameLocalPush.addLocalPush("none", null, "Missing", 0, "")
        add("good", inMinutes(60), "Later")
        assertEquals(listOf("Later"), messages())
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun removeLocalPushAndRemoveAllLocalPushesCancelThem() {
        add("a", inMinutes(10), "A")
        add("b", inMinutes(20), "B")
        add("c", inMinutes(30), "C")
        // Removing a key cancels its alarm as well as its stored push.
        SSGameLocalPush.removeLocalPush("a")
        assertEquals(listOf("B", "C"), messages())
        assertEquals(2, alarms.scheduledAlarms.size)

        SSGameLocalPush.removeAllLocalPushes()
        assertEquals(emptyList<String>(), messages())
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
