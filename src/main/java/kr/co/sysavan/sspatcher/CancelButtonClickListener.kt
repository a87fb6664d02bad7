/*
 * Logs a cancel event in the patcher_update category for every click it handles, whichever dialog
 * button was pressed.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface

internal object CancelButtonClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        WebLog.getInstance().logEvent("patcher_update", "button", "cancel")
    }
}
