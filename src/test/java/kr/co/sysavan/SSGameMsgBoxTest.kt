/*
 * Tests SSGameMsgBox's dialogs under Robolectric. Buttons are added with addBtn before a box is
 * shown, and start resets that state and the engine callbacks. Dialogs appear and report through
 * the main looper, so shown and press idle it before reading the latest dialog or the callbacks.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import gameengine.EngineCallbacks
import gameengine.EngineQueue
import kr.co.sysavan.ssgamelib.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SSGameMsgBoxTest {
    @Before
    fun start() {
        SSGameMsgBox.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        SSGameMsgBox.setQueueMessage(EngineQueue())
        SSGameMsgBox.reset()
        EngineCallbacks.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown(): AlertDialog {
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    @Test
    fun aBoxReportsThePressedButtonAndARepeatIsDroppedUntilAnswered() {
        SSGameMsgBox.addBtn("Yes")
        SSGameMsgBox.addBtn("No")
        // The third argument comes back as the first callback argument and identifies the box.
        SSGameMsgBox.showMsgBox("Quit", "Really?", 7, 0)
        val dialog = shown()
        // A second box while the first is open is dropped, not queued: only one dialog was ever
        // shown.
        SSGameMsgBox.showMsgBox("QUIT", "really?", 8, 0)
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // The negative button is the second one added, No, reported as index 1.
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("[onSSGameMsgBoxResult[7, 1]]", EngineCallbacks.calls().toString())

        SSGameMsgBox.showMsgBox("Quit", "Really?", 9, 0)
        // Once the first box is answered, a new box shows again, and positive reports 0.
        press(shown(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("onSSGameMsgBoxResult[9, 0]", EngineCallbacks.calls().last().toString())
    }

    @Test
    fun anInputBoxReportsItsTextAndACancelReports99() {
        SSGameMsgBox.addBtn("OK")
        SSGameMsgBox.showMsgInputBox("Name", "Who are you?", 3, 0)
        val dialog = shown()
        // Typed text is read from the input box's EditText when the button is pressed.
        dialog.findViewById<EditText>(R.id.editTextDialogUserInput).setText("Kim")
        press(dialog, DialogInterface.BUTTON_POSITIVE)

        SSGameMsgBox.showMsgBox("Bye", "Leave?", 4, 0)
        // Cancelling instead of pressing a button reports 99.
        shown().cancel()
        idle()
        assertEquals("[onSSGameMsgInputBoxResult[3, 0, Kim], onSSGameMsgBoxResult[4, 99]]", EngineCallbacks.calls().toString())
    }
}
