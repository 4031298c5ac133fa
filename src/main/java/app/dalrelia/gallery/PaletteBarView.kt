/*
 * Draws the active palette as a rounded horizontal gradient and outlines the isotherm's percent
 * range over it. set and onSizeChanged clear the cached shader, so the next onDraw rebuilds it
 * from the current palette, inversion and width.
 */
package app.dalrelia.gallery

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import app.dalrelia.engine.Isotherm
import app.dalrelia.engine.Palette
import app.dalrelia.engine.Palettes
import kotlin.math.max
import kotlin.math.min

/** Barra de la paleta activa con el rango de la isoterma superpuesto como contorno. */
class PaletteBarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var palette: Palette = Palettes.all[0]
    private var invert = false
    private var iso: Isotherm? = null
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val isoPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val dp = resources.displayMetrics.density

    fun set(pal: Palette, inv: Boolean, isoConfig: Isotherm?) {
        // The palette is compared by identity and the isotherm by equals; unchanged input skips
        // the redraw.
        if (pal === palette && inv == invert && isoConfig == iso) return
        palette = pal; invert = inv; iso = isoConfig
        barPaint.shader = null
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        barPaint.shader = null
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        if (w <= 0) return
        rect.set(0f, 0f, w.toFloat(), height.toFloat())
        if (barPaint.shader == null) {
            // Takes 48 evenly spaced LUT samples: i=0 gives 0, i=1 gives 5 and i=47 gives 255, and
            // inversion reads them from the other end.
            val n = 48
            val colors = IntArray(n) { i ->
                val v = i * 255 / (n - 1)
                palette.lut[if (invert) 255 - v else v]
            }
            barPaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
        }
        // A radius of half the height gives pill-shaped ends.
        val r = height / 2f
        canvas.drawRoundRect(rect, r, r, barPaint)
        val i = iso ?: return
        // rango seleccionado en % (0-100) → contorno solo sobre esa región
        val (loP, hiP) = when (i.mode) {
            Isotherm.Mode.ABOVE -> i.a to 100
            Isotherm.Mode.BELOW -> 0 to i.a
            Isotherm.Mode.BETWEEN -> min(i.a, i.b) to max(i.a, i.b)
        }
        // Forces full alpha so the outline is opaque whatever alpha the color carries.
        isoPaint.color = i.color or 0xFF000000.toInt()
        isoPaint.style = Paint.Style.STROKE
        isoPaint.strokeWidth = dp * 2.5f
        val x0 = loP.coerceIn(0, 100) / 100f * w
        val x1 = hiP.coerceIn(0, 100) / 100f * w
        // Insets by one pixel and keeps the right edge at least x0+2 so that an empty range still
        // shows; ABOVE with a=70 on a 200-px bar outlines 141 to 199.
        canvas.drawRoundRect(RectF(x0 + 1, 1f, max(x0 + 2, x1 - 1), height - 1f), r, r, isoPaint)
    }
}
