/*
 * Draws a headroom bar on a scale from 0 to MAX. It shows translucent zone backgrounds split at
 * the thresholds, a solid fill up to the current value, ticks at the thresholds, a downward
 * triangle for the forecast, a ringed knob for the current value, and axis labels at 0, 1 and MAX.
 * setThresholds and setValues store state and invalidate. onDraw maps values to x through xOf and
 * to zone colours through zoneIndex. A NaN hides that value or threshold.
 */
package app.dalrelia.heat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import app.dalrelia.R

internal class HeadroomBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private val dp = resources.displayMetrics.density
    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics,
    )

    /**
     * By default only the third threshold is set, at 1, so zoneIndex gives 0 below 1 and 3 from 1
     * upward.
     */
    private var thresholds = floatArrayOf(Float.NaN, Float.NaN, 1f, Float.NaN)
    private var current = Float.NaN
    private var forecast = Float.NaN
    private var currentColor = ContextCompat.getColor(context, R.color.accent)

    /** Un color por tramo entre umbrales, del primero al que supera el último umbral. */
    private val zoneColors = intArrayOf(
        0xFF4CD08A.toInt(),
        0xFFFFC93C.toInt(),
        ContextCompat.getColor(context, R.color.accent),
        ContextCompat.getColor(context, R.color.hot),
        0xFFB0122A.toInt(),
    )

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 255, 255, 255)
        strokeWidth = 1.5f * dp
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text)
    }
    private val knobRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * dp
    }
    private val forecastPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text)
    }
    private val axisText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.muted)
        textSize = sp(10f)
    }

    private val rect = RectF()
    private val tri = Path()

    /** Fija los umbrales de cada tramo; un `NaN` omite ese umbral. */
    fun setThresholds(light: Float, moderate: Float, severe: Float, critical: Float) {
        thresholds = floatArrayOf(light, moderate, severe, critical)
        invalidate()
    }

    /** Margen actual, previsión y el color del marcador de nivel. */
    fun setValues(current: Float, forecast: Float, currentColor: Int) {
        this.current = current
        this.forecast = forecast
        this.currentColor = currentColor
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Width is taken as offered, and height is 46dp unless the parent constrains it.
        val h = View.resolveSize((46 * dp).toInt(), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = 8 * dp
        val right = width - 8 * dp
        // Nothing is drawn when the view is too narrow to leave any track after the 8dp side
        // insets.
        if (right <= left) return
        val barTop = 14 * dp
        val barBottom = barTop + 10 * dp
        val radius = 5 * dp

        // Values are clamped to the scale before mapping, so out-of-range values sit at an end.
        // With MAX 1.2, 0.6 lands at the track's midpoint and 2.0 at the right edge.
        fun xOf(v: Float) = left + v.coerceIn(0f, MAX) / MAX * (right - left)

        // Bordes del recorrido: 0, los umbrales fijados y la escala máxima.
        val bounds = mutableListOf(0f)
        // Bounds keep the array order without sorting, so thresholds must ascend for the segments
        // to tile the track.
        for (t in thresholds) if (!t.isNaN()) bounds += t.coerceIn(0f, MAX)
        bounds += MAX

        // Fondo translúcido por tramos, recortado a una píldora.
        canvas.save()
        rect.set(left, barTop, right, barBottom)
        val clip = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        canvas.clipPath(clip)
        for (i in 0 until bounds.size - 1) {
            // Each segment takes the colour of the zone at its midpoint. With the defaults, bounds
            // 0, 1 and 1.2 give midpoints 0.5 and 1.1, which are zones 0 and 3.
            val zone = zoneIndex((bounds[i] + bounds[i + 1]) / 2f)
            trackPaint.color = withAlpha(zoneColors[zone], 60)
            canvas.drawRect(xOf(bounds[i]), barTop, xOf(bounds[i + 1]), barBottom, trackPaint)
        }

        // Relleno hasta la posición actual.
        if (!current.isNaN()) {
            fillPaint.color = currentColor
            canvas.drawRect(left, barTop, xOf(current), barBottom, fillPaint)
        }
        // Restoring removes the pill clip, so the ticks and markers can extend above and below the
        // bar.
        canvas.restore()

        // Marcas en las fronteras de tramo.
        for (t in thresholds) {
            // Thresholds outside the scale get no tick, rather than being clamped to an end.
            if (t.isNaN() || t !in 0f..MAX) continue
            val x = xOf(t)
            canvas.drawLine(x, barTop - 3 * dp, x, barBottom + 3 * dp, tickPaint)
        }

        // Marcador de previsión: triángulo apuntando hacia abajo.
        if (!forecast.isNaN()) {
            val cx = xOf(forecast)
            tri.reset()
            tri.moveTo(cx - 5 * dp, barTop - 11 * dp)
            tri.lineTo(cx + 5 * dp, barTop - 11 * dp)
            tri.lineTo(cx, barTop - 3 * dp)
            tri.close()
            canvas.drawPath(tri, forecastPaint)
        }

        // Marcador del margen actual: disco con anillo del color de nivel.
        if (!current.isNaN()) {
            val kx = xOf(current)
            val ky = (barTop + barBottom) / 2f
            knobRing.color = currentColor
            canvas.drawCircle(kx, ky, 7f * dp, knobPaint)
            canvas.drawCircle(kx, ky, 7f * dp, knobRing)
        }

        val labelY = barBottom + 16 * dp
        axisText.textAlign = Paint.Align.LEFT
        canvas.drawText("0", left, labelY, axisText)
        axisText.textAlign = Paint.Align.CENTER
        // The limit label sits at value 1, which xOf places at 1/MAX of the track width.
        canvas.drawText(context.getString(R.string.heat_bar_limit), xOf(1f), labelY, axisText)
        axisText.textAlign = Paint.Align.RIGHT
        canvas.drawText("%.1f".format(MAX), right, labelY, axisText)
    }

    /**
     * Returns one past the highest-index set threshold that v reaches, or 0 if it reaches none.
     * With thresholds 0.5, NaN, 1, NaN, v = 0.7 gives 1 and v = 1.1 gives 3.
     */
    private fun zoneIndex(v: Float): Int {
        var z = 0
        for (t in thresholds.indices) {
            if (!thresholds[t].isNaN() && v >= thresholds[t]) z = t + 1
        }
        return z
    }

    /**
     * Keeps the RGB of c and replaces its alpha with a, where 0 is transparent and 255 opaque. The
     * track uses 60.
     */
    private fun withAlpha(c: Int, a: Int) =
        Color.argb(a, Color.red(c), Color.green(c), Color.blue(c))

    companion object {
        /** Tope de la escala de la barra. */
        const val MAX = 1.2f
    }
}
