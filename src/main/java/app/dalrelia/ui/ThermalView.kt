/*
 * Shows a processed thermal frame. setFrame copies the frame's colours into a bitmap, keeps the
 * frame and the overlay flags, and passes the bitmap and the frame to the parent viewer's
 * setImage. onDraw lets the parent draw first, then adds a grid of thirds and a crosshair inside
 * the parent's imageRect. The public frame getter returns a new object after every setFrame with a
 * new frame, and the tests use that to detect new frames.
 */
package app.dalrelia.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.gallery.ViewerImageView

/**
 * Mapa térmico en vivo: el argb del cuadro ajustado al centro de la vista como en el visor
 * ([ViewerImageView], con sus marcadores), con la retícula y la cuadrícula encima.
 */
internal class ThermalView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ViewerImageView(ctx, attrs) {

    private var bmp: Bitmap? = null
    var frame: ThermalFrame? = null
        private set
    private var crosshair = false
    private var grid = false
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = density; color = 0x99FFFFFF.toInt()
        setShadowLayer(density, 0f, 0f, 0x66000000)
    }

    fun setFrame(f: ThermalFrame, showMarkers: Boolean, showCrosshair: Boolean, showGrid: Boolean) {
        var b = bmp
        // The bitmap is reused while the frame size stays; a new size needs a new bitmap.
        if (b == null || b.width != f.width || b.height != f.height) {
            b = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888)
            bmp = b
        }
        // The argb array is read row by row with a row stride of f.width, so it must hold at least
        // width × height pixels.
        b!!.setPixels(f.argb, 0, f.width, 0, 0, f.width, f.height)
        frame = f
        crosshair = showCrosshair; grid = showGrid
        setImage(b, f, showMarkers)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = imageRect()
        // Before the first frame, or while the image rectangle is empty, only the parent's drawing
        // remains.
        if (frame == null || rect.isEmpty) return
        if (grid) {
            // Tercios de la imagen.
            for (i in 1..2) {
                // Lines fall at one and two thirds; for a rect from x = 0 to x = 300, they are at
                // 100 and 200.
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
    }
}
