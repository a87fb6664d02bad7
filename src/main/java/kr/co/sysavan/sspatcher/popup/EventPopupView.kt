/*
 * Measures at the largest scale that fits every width and height limit it is given, and draws the
 * whole bitmap stretched into that size. On a finger lift it maps the touch point back into image
 * pixels and fires the first click area that contains it, so where areas overlap the one added
 * first wins.
 */
package kr.co.sysavan.sspatcher.popup

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

/**
 * Shows an event image, scaled to fit the space it gets with its aspect kept. Click areas are
 * given in image pixels; a tap inside one calls its listener.
 */
class EventPopupView(activity: Activity, private val bitmap: Bitmap) : View(activity), PopupDialog {
    private val clickAreas = ArrayList<Pair<Rect, View.OnClickListener>>()
    private val dst = RectF()

    init {
        layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
    }

    fun addClickArea(rect: Rect, listener: View.OnClickListener) {
        clickAreas.add(Pair(rect, listener))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var scale = 1f
        // An unspecified dimension sets no limit, and when both are unspecified the scale stays 1.
        // Example: a 1000x500 image given at most 800x600 gets min(0.8, 1.2) = 0.8 and measures
        // 800x400.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            scale = MeasureSpec.getSize(widthMeasureSpec).toFloat() / bitmap.width
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            scale = minOf(scale, MeasureSpec.getSize(heightMeasureSpec).toFloat() / bitmap.height)
        }
        setMeasuredDimension((bitmap.width * scale).toInt(), (bitmap.height * scale).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        dst.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawBitmap(bitmap, null, dst, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0 && height > 0) {
            // Example: a tap at x 400 in an 800-wide view over a 1000-wide image maps to image x
            // 500.
            val x = (event.x * bitmap.width / width).toInt()
            val y = (event.y * bitmap.height / height).toInt()
            clickAreas.firstOrNull { it.first.contains(x, y) }?.second?.onClick(this)
        }
        return true
    }
}
