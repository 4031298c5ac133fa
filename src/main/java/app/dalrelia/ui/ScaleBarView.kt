/*
 * Draws a vertical legend beside the thermal image: a rounded background, the end labels, the
 * frame's high and low readings, a gradient bar taken from the palette's lookup table (indexed
 * 0..255), an isotherm strip and a tick at the centre value. Callers push state through set, which
 * stores it and requests a redraw; onDraw only reads that state. The gradient shader is cached on
 * barPaint and rebuilt at draw time after set changes the palette or direction, or after a resize,
 * because its coordinates are fixed to the bar's pixel top and bottom.
 */
package app.dalrelia.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import app.dalrelia.R
import app.dalrelia.engine.Isotherm
import app.dalrelia.engine.Palette
import app.dalrelia.engine.Palettes
import app.dalrelia.engine.ThermalFrame

/**
 * Escala vertical de la pantalla de cámara: la paleta activa (lo claro arriba), los extremos del
 * rango del cuadro en brillo relativo, la marca del centro y el tramo de la isoterma.
 */
class ScaleBarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var palette: Palette = Palettes.all[0]
    private var invert = false
    private var iso: Isotherm? = null
    /**
     * Null until the first set call; while null, the readings and the centre tick are left out and
     * the rest is still drawn.
     */
    private var frame: ThermalFrame? = null
    private val dp = resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99101114.toInt() }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp; color = 0x55FFFFFF
    }
    private val isoPaint = Paint()
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 2f * dp }
    private val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFECEDEF.toInt(); textSize = 10f * dp; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF9AA0AA.toInt(); textSize = 9f * dp; textAlign = Paint.Align.CENTER
    }
    private val hot = ctx.getString(R.string.scale_hot)
    private val cold = ctx.getString(R.string.scale_cold)
    private val subtitle = ctx.getString(R.string.scale_subtitle)
    private val rect = RectF()
    private val band = RectF()

    fun set(pal: Palette, inv: Boolean, isoConfig: Isotherm?, f: ThermalFrame) {
        // A new palette or direction needs a new gradient at the next draw.
        if (pal !== palette || inv != invert) barPaint.shader = null
        palette = pal; invert = inv; iso = isoConfig; frame = f
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // The cached gradient spans the old bar's pixel height, so a resize drops it and onDraw
        // builds one for the new band.
        barPaint.shader = null
    }

    private fun rel(v: Int) = context.getString(R.string.main_val_rel, v)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, 10 * dp, 10 * dp, bg)
        val f = frame
        val line = value.fontSpacing
        val cx = w / 2f
        // Arriba: "más claro" y el extremo alto del rango; abajo, el bajo.
        canvas.drawText(hot, cx, 6 * dp + line, label)
        canvas.drawText(cold, cx, h - 6 * dp, label)
        if (f != null) {
            canvas.drawText(rel(f.toRel(f.high)), cx, 6 * dp + line * 2, value)
            canvas.drawText(rel(f.toRel(f.low)), cx, h - 6 * dp - line, value)
        }
        // The bar leaves room for two text lines and a margin at each end; with h = 400 px, dp = 2
        // and a 24 px line, it runs from y = 72 to y = 328.
        band.set(16 * dp, 12 * dp + line * 2, 28 * dp, h - 12 * dp - line * 2)
        // On a view too short for the bar, the gradient, isotherm strip, centre tick and vertical
        // legend are all skipped.
        if (band.height() <= 0f) return
        if (barPaint.shader == null) {
            // 48 stops from the top (index 255) down; inverting swaps which end of the LUT is on top.
            val n = 48
            // Integer steps from 255 down to 0: i = 0 gives 255, i = 1 gives 250 and i = 47 gives
            // 0, so both ends of the lookup always appear.
            val colors = IntArray(n) { i ->
                val v = 255 - i * 255 / (n - 1)
                palette.lut[if (invert) 255 - v else v]
            }
            barPaint.shader = LinearGradient(0f, band.top, 0f, band.bottom, colors, null, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(band, 4 * dp, 4 * dp, barPaint)
        canvas.drawRoundRect(band, 4 * dp, 4 * dp, outline)
        iso?.let {
            // Each mode becomes an inclusive relative span: ABOVE with a = 80 gives 80..100, BELOW
            // with a = 30 gives 0..30, and BETWEEN accepts its two bounds in either order.
            val (lo, hi) = when (it.mode) {
                Isotherm.Mode.ABOVE -> it.a to 100
                Isotherm.Mode.BELOW -> 0 to it.a
                Isotherm.Mode.BETWEEN -> minOf(it.a, it.b) to maxOf(it.a, it.b)
            }
            isoPaint.color = it.color or 0xFF000000.toInt()
            // The strip sits just right of the bar, from the higher value's y down to the lower
            // one's, since y grows downward.
            canvas.drawRect(band.right + 2 * dp, yOf(hi), band.right + 5 * dp, yOf(lo), isoPaint)
        }
        if (f != null) {
            // Marca del valor central sobre la barra, con su lectura a la derecha.
            val y = yOf(f.centerValue)
            canvas.drawLine(band.left - 3 * dp, y, band.right + 3 * dp, y, mark)
            // The shared label paint is switched to left alignment only for this reading and then
            // restored, because the end labels and the legend rely on centred text.
            label.textAlign = Paint.Align.LEFT
            // Subtracting half of ascent plus descent centres the digits vertically on the tick
            // line.
            canvas.drawText(f.centerValue.toString(), band.right + 7 * dp, y - (label.ascent() + label.descent()) / 2f, label)
            label.textAlign = Paint.Align.CENTER
        }
        // Leyenda vertical a la izquierda de la barra, de abajo arriba.
        canvas.save()
        canvas.rotate(-90f, 9 * dp, band.centerY())
        canvas.drawText(subtitle, 9 * dp, band.centerY() - (label.ascent() + label.descent()) / 2f, label)
        canvas.restore()
    }

    /**
     * Maps a relative value to a y on the bar, clamped to 0..100: with band.top 72 and band.bottom
     * 328, 25 gives 328 − 0.25 × 256 = 264, and 150 is drawn as 100.
     */
    private fun yOf(rel: Int): Float = band.bottom - rel.coerceIn(0, 100) / 100f * band.height()
}
