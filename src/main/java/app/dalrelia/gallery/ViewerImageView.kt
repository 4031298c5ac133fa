/*
 * Draws a bitmap scaled to fit the padded area and centred in it, with optional markers from a
 * ThermalFrame drawn on top. setImage, size changes and padding changes recompute the fitted
 * rectangle in updateRect. updateRect reports each new non-empty rectangle through
 * onImageRectChanged. onDraw then draws into that rectangle.
 */
package app.dalrelia.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.dalrelia.R
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.ui.Capture
import kotlin.math.min

internal open class ViewerImageView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private var bmp: Bitmap? = null
    private var frame: ThermalFrame? = null
    private var markers = false
    private val rect = RectF()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    var onImageRectChanged: ((RectF) -> Unit)? = null

    fun setImage(bitmap: Bitmap, frame: ThermalFrame?, showMarkers: Boolean) {
        val oldBitmap = bmp
        val sameSize = oldBitmap != null &&
            oldBitmap.width == bitmap.width &&
            oldBitmap.height == bitmap.height

        bmp = bitmap
        this.frame = frame
        markers = showMarkers
        // A bitmap with the same dimensions keeps the same rectangle, so the recompute and the
        // callback are skipped.
        if (!sameSize) {
            updateRect()
        }
        invalidate()
    }

    private val density = resources.displayMetrics.density
    private val relFmt = ctx.getString(R.string.cap_rel_suffix)

    /**
     * Returns a copy, so callers cannot change the rectangle used for drawing.
     */
    fun imageRect(): RectF = RectF(rect)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateRect()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The comparison runs before super.setPadding changes the values, and unchanged padding
        // skips the recompute.
        val same = left == paddingLeft &&
            top == paddingTop &&
            right == paddingRight &&
            bottom == paddingBottom
        super.setPadding(left, top, right, bottom)
        if (!same) {
            updateRect()
            invalidate()
        }
    }

    private fun updateRect() {
        val bitmap = bmp
        val cw = (width - paddingLeft - paddingRight).toFloat()
        val ch = (height - paddingTop - paddingBottom).toFloat()
        // With no bitmap or no room, the rectangle is left empty and the callback is not invoked.
        if (bitmap == null || cw <= 0f || ch <= 0f) {
            rect.setEmpty()
            return
        }
        // Fits the whole bitmap. For example, a 1000x500 content area with a 200x200 bitmap gives
        // scale min(5, 2.5) = 2.5, a 500x500 rectangle placed 250 in from the left padding.
        val scale = min(cw / bitmap.width, ch / bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        val l = paddingLeft + (cw - w) / 2f
        val t = paddingTop + (ch - h) / 2f
        rect.set(l, t, l + w, t + h)
        onImageRectChanged?.invoke(RectF(rect))
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = bmp ?: return
        if (bitmap.isRecycled || rect.isEmpty) return

        canvas.drawBitmap(bitmap, null, rect, paint)

        val currentFrame = frame
        if (markers && currentFrame != null) {
            Capture.drawMarkers(canvas, rect, currentFrame, density, relFmt)
        }
    }
}
