package app.dalrelia.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import app.dalrelia.R
import java.util.Arrays
import kotlin.math.ln

/**
 * Histograma del cuadro con el rango [low;high] resaltado.
 * 256 columnas a lo ancho, altura proporcional a la densidad logarítmica. Las columnas dentro
 * del rango van brillantes y las colas atenuadas. Debajo, la franja de la LUT (x → paleta).
 */
class HistogramView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    private val hist = IntArray(256)
    private val lut = IntArray(256)
    private var low = 0
    private var high = 255
    private var hasData = false

    // Los Paint se crean una sola vez, no en cada onDraw.
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99101114.toInt() }
    private val rangeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40FFFFFF }
    private val barIn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE6FFFFFF.toInt() }
    private val barOut = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x59FFFFFF }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = 0xFFFFFFFF.toInt()
    }
    private val strip = Paint()
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 11f * density
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setShadowLayer(2f * density, 0f, 0f, 0xFF000000.toInt()) // legible sobre columnas oscuras / la franja clara de la LUT
    }
    // RectF reutilizado para drawRoundRect: ahorra una asignación en cada cuadro.
    private val scratchRect = RectF()

    private val title = context.getString(R.string.tools_hist_title)
    private val rangeLabel = context.getString(R.string.tools_hist_range)

    init {
        contentDescription = context.getString(R.string.cd_histogram)
    }

    fun setData(hist: IntArray, low: Int, high: Int, lut: IntArray) {
        val n = minOf(256, hist.size)
        // A shorter input only fills its first n bins, so the rest must be zeroed or the old
        // frame's counts would show in the tail.
        Arrays.fill(this.hist, 0) // borra lo anterior antes de copiar (los tramos pueden diferir)
        System.arraycopy(hist, 0, this.hist, 0, n)
        // A lut shorter than 256 is ignored and the previous table stays in use; it is all zeros
        // until one arrives.
        if (lut.size >= 256) System.arraycopy(lut, 0, this.lut, 0, 256)
        this.low = low.coerceIn(0, 255)
        this.high = high.coerceIn(0, 255)
        // Reversed bounds are swapped, so low <= high always holds during drawing.
        if (this.high < this.low) { val t = this.low; this.low = this.high; this.high = t }
        hasData = true
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = (96 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val l = paddingLeft.toFloat()
        val t = paddingTop.toFloat()
        val r = (width - paddingRight).toFloat()
        val b = (height - paddingBottom).toFloat()
        if (r - l < 10f || b - t < 10f) return

        scratchRect.set(l, t, r, b)
        canvas.drawRoundRect(scratchRect, 10f * density, 10f * density, bg)

        val pad = 8f * density
        val stripH = 10f * density
        val labelH = text.textSize + 4f * density
        val x0 = l + pad
        val x1 = r - pad
        val top = t + pad + labelH
        val stripTop = b - pad - stripH
        val bottom = stripTop - 3f * density
        val w = (x1 - x0) / 256f

        canvas.drawText(title, x0, t + pad + text.textSize - 2f * density, text)
        // The title is drawn even with no data or too little height.
        if (!hasData || bottom - top < 4f) return

        // Resalte del rango
        val xLo = x0 + low * w
        // high + 1 makes the band cover the whole bin of high, so low == high still gives a band
        // one bin wide.
        val xHi = x0 + (high + 1) * w
        canvas.drawRect(xLo, top, xHi, bottom, rangeBg)

        // Columnas (escala logarítmica, para que los picos no se junten)
        var mx = 0
        for (v in hist) if (v > mx) mx = v
        // Log scale, e.g. mx = 1000 gives lmx ≈ 6.91, and a bin of 10 gets ln 11 / 6.91 ≈ 35% of
        // the height. The floor keeps the divisor nonzero.
        val lmx = ln(mx + 1.0).toFloat().coerceAtLeast(0.001f)
        for (i in 0 until 256) {
            val v = hist[i]
            if (v <= 0) continue
            val hFrac = ln(v + 1.0).toFloat() / lmx
            // Any nonzero bin gets at least 1 px, so rare values stay visible.
            val hPx = (hFrac * (bottom - top)).coerceAtLeast(1f)
            val sx = x0 + i * w
            val inRange = i in low..high
            // The extra 0.5 px overlaps neighbours to hide seams from fractional bar widths.
            canvas.drawRect(sx, bottom - hPx, sx + w + 0.5f, bottom, if (inRange) barIn else barOut)
        }

        // Marcas de los límites del rango
        canvas.drawLine(xLo, top, xLo, bottom, edge)
        canvas.drawLine(xHi, top, xHi, bottom, edge)

        // Leyenda del rango a la derecha de la línea del título: muestra de color y texto
        val lw = text.measureText(rangeLabel)
        val swatchW = 16f * density
        val swatchH = 7f * density
        val baseY = t + pad + text.textSize - 2f * density
        val titleEnd = text.measureText(title) + x0
        // The legend is skipped if it would overlap the title or pass the right edge.
        if (titleEnd + 12f * density + swatchW + 5f * density + lw <= x1) { // solo si cabe entera
            val tx = x1 - lw
            val sx = tx - swatchW - 5f * density
            val cy = baseY - text.textSize * 0.35f
            scratchRect.set(sx, cy - swatchH / 2f, swatchW + sx, cy + swatchH / 2f)
            canvas.drawRoundRect(scratchRect, swatchH / 2f, swatchH / 2f, rangeBg)
            canvas.drawText(rangeLabel, tx, baseY, text)
        }

        // Franja de la LUT 0..255 bajo el gráfico
        val denom = maxOf(1, high - low)
        for (i in 0 until 256) {
            val c = when {
                i <= low -> 0
                i >= high -> 255
                else -> ((i - low) * 255 + denom / 2) / denom
            }
            // The alpha is forced opaque, so LUT entries with zero alpha still show.
            strip.color = lut[c.coerceIn(0, 255)] or 0xFF000000.toInt()
            val sx = x0 + i * w
            canvas.drawRect(sx, stripTop, sx + w + 0.5f, stripTop + stripH, strip)
        }
    }
}
