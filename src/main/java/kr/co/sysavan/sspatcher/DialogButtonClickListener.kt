/*
 * Handles the confirming click on a patcher popup. It reports onOk to the event, removes the popup
 * layout when a group was supplied, and tells any closed listener the popup closed with true. Only
 * while the patcher still holds an application, it then opens the event URL with a referrer
 * appended.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.view.View
import android.view.ViewGroup
import kr.co.sysavan.sspatcher.popup.PopupDialog

internal class DialogButtonClickListener(private val eventUrl: String, private val patcher: AppPatcher, private val event: AppPatcher.Event, private val dialog: PopupDialog, private val group: ViewGroup?) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        event.onOk()

        if (group != null) {
            patcher.removePopupLayout(group)
        }

        val onClosedListener = patcher.onClosedListener
        onClosedListener?.onClosed(true)

        val app: Application? = patcher.application
        if (app != null) {
            val url = AppPatcher.appendReferrer(app, eventUrl, event)
            patcher.openUrl(url)
        }
    }
}
