/*
 * Click listener whose handler ignores every click, for views that need a listener but no action.
 */
package kr.co.sysavan.sspatcher

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
