package app.dalrelia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.dalrelia.R
import app.dalrelia.engine.ThermalFrame
import kotlin.math.min

/**
 * Mapa térmico en vivo: el argb del cuadro ajustado al centro de la vista, con los marcadores
 * (Capture.drawMarkers), la retícula y la cuadrícula encima.
 */
class ThermalView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var bmp: Bitmap? = null
    var frame: ThermalFrame? = null
        private set
    private var markers = false
    private var crosshair = false
    private var grid = false
    private val rect = RectF()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val density = resources.displayMetrics.density
    private val relFmt = ctx.getString(R.string.cap_rel_suffix)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = density; color = 0x99FFFFFF.toInt()
        setShadowLayer(density, 0f, 0f, 0x66000000)
    }

    /** Recibe una copia del rectángulo de la imagen cada vez que cambia. */
    var onImageRectChanged: ((RectF) -> Unit)? = null

    fun setFrame(f: ThermalFrame, showMarkers: Boolean, showCrosshair: Boolean, showGrid: Boolean) {
        var b = bmp
        // The bitmap is reused while the frame size stays; a new size needs a new bitmap and rect.
        val resized = b == null || b.width != f.width || b.height != f.height
        if (resized) {
            b = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888)
            bmp = b
        }
        b!!.setPixels(f.argb, 0, f.width, 0, 0, f.width, f.height)
        frame = f
        markers = showMarkers; crosshair = showCrosshair; grid = showGrid
        if (resized) updateRect()
        invalidate()
    }

    fun imageRect(): RectF = RectF(rect)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateRect()
    }

    private fun updateRect() {
        val b = bmp
        val cw = (width - paddingLeft - paddingRight).toFloat()
        val ch = (height - paddingTop - paddingBottom).toFloat()
        if (b == null || cw <= 0f || ch <= 0f) {
            rect.setEmpty()
            return
        }
        // Fit-centre, as in the viewer: the whole frame shows, bands fill the rest.
        val scale = min(cw / b.width, ch / b.height)
        val w = b.width * scale
        val h = b.height * scale
        val l = paddingLeft + (cw - w) / 2f
        val t = paddingTop + (ch - h) / 2f
        rect.set(l, t, l + w, t + h)
        onImageRectChanged?.invoke(RectF(rect))
    }

    override fun onDraw(canvas: Canvas) {
        val b = bmp ?: return
        if (rect.isEmpty) return
        canvas.drawBitmap(b, null, rect, paint)
        if (grid) {
            // Tercios de la imagen.
            for (i in 1..2) {
                val x = rect.left + rect.width() * i / 3f
                val y = rect.top + rect.height() * i / 3f
                canvas.drawLine(x, rect.top, x, rect.bottom, line)
                canvas.drawLine(rect.left, y, rect.right, y, line)
            }
        }
        if (crosshair) {
            // Líneas de lado a lado por el centro, abiertas en el medio para no tapar la lectura.
            val cx = rect.centerX(); val cy = rect.centerY(); val gap = 24f * density
            canvas.drawLine(rect.left, cy, cx - gap, cy, line)
            canvas.drawLine(cx + gap, cy, rect.right, cy, line)
            canvas.drawLine(cx, rect.top, cx, cy - gap, line)
            canvas.drawLine(cx, cy + gap, cx, rect.bottom, line)
        }
        val f = frame
        if (markers && f != null) Capture.drawMarkers(canvas, rect, f, density, relFmt)
    }
}
