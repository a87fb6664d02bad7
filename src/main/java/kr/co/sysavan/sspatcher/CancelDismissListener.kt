/*
 * Logs the same patcher_update cancel event as the cancel button whenever a dialog it is attached
 * to is cancelled.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal object CancelDismissListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        WebLog.getInstance().logEvent("patcher_update", "button", "cancel")
    }
}
