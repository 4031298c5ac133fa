/*
 * Draws one series of timed temperature samples as a line chart, scaled to fit both the data and
 * an optional alert threshold. setData copies the timestamps and the chosen value of each sample
 * into parallel arrays and requests a redraw. onDraw rebuilds the whole picture from those arrays
 * and the current view size every time. Missing readings break the line, the min and max guides
 * are labelled with the data's own extremes, and the bottom row shows the time from the first to
 * the last sample.
 */
package app.dalrelia.heat

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import app.dalrelia.R
import kotlin.math.max
import kotlin.math.min

/**
 * Gráfica de una serie del registro térmico: línea de las muestras guardadas en el tiempo, umbral
 * de alerta discontinuo, guías de mínimo y máximo con su valor, y la antigüedad de la primera
 * muestra. Sin ninguna lectura de la serie muestra un aviso.
 */
class HeatGraphView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private var times = LongArray(0)
    private var values = FloatArray(0)
    /**
     * NaN means no alert: no dashed line is drawn and the scale is not widened.
     */
    private var threshold = Float.NaN

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * dp
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val guidePaint = Paint().apply {
        strokeWidth = 1f * dp
        color = ContextCompat.getColor(context, R.color.settings_card_stroke)
    }
    private val thresholdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * dp
        pathEffect = DashPathEffect(floatArrayOf(6f * dp, 4f * dp), 0f)
        color = ContextCompat.getColor(context, R.color.hot)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.muted)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }
    /**
     * Reused for the dashed threshold and then for the series line, and reset before each.
     */
    private val path = Path()

    /**
     * Muestras en orden de tiempo, la serie que se dibuja (`NaN` = sin lectura, deja un hueco) y el
     * umbral de alerta (`NaN` = sin alerta).
     */
    fun setData(samples: List<HeatSample>, pick: (HeatSample) -> Float, threshold: Float) {
        // Timestamps and values are extracted at call time, so later changes to the samples are
        // not drawn until setData runs again.
        times = LongArray(samples.size) { samples[it].wall }
        values = FloatArray(samples.size) { pick(samples[it]) }
        this.threshold = threshold
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = 10 * dp
        val right = width - 10 * dp
        // Room above the max guide and below the min guide for their labels, and a row for time.
        val top = 22 * dp
        val bottom = height - 36 * dp
        // A view too small for the insets draws nothing.
        if (right <= left || bottom <= top) return

        var lo = Float.POSITIVE_INFINITY
        var hi = Float.NEGATIVE_INFINITY
        // NaN readings are skipped. If no value is a number, including an empty list, lo stays
        // above hi and only the empty notice is drawn, which also keeps times.first() below from
        // running on an empty array.
        for (v in values) if (!v.isNaN()) { lo = min(lo, v); hi = max(hi, v) }
        if (lo > hi) {
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(context.getString(R.string.heat_graph_empty), width / 2f, height / 2f, textPaint)
            return
        }
        val dataLo = lo
        val dataHi = hi
        // The threshold widens the scale so its line stays on screen, but the guides keep the data
        // extremes saved above.
        if (!threshold.isNaN()) { lo = min(lo, threshold); hi = max(hi, threshold) }
        // A flat series still gets a 2 °C window, centred on it.
        if (hi - lo < 2f) { val mid = (hi + lo) / 2f; lo = mid - 1f; hi = mid + 1f }

        val t0 = times.first()
        // At least 1 ms, so a single sample or identical timestamps do not divide by zero; every
        // point then sits at left.
        val span = max(1L, times.last() - t0)
        fun x(t: Long) = left + (t - t0).toFloat() / span * (right - left)
        // Maps lo to bottom and hi to top. With a scale of 19..21 and a 100 px plot, 20 lands 50
        // px above bottom.
        fun y(v: Float) = bottom - (v - lo) / (hi - lo) * (bottom - top)

        // Guías de máximo y mínimo, con su valor encima y debajo.
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawLine(left, y(dataHi), right, y(dataHi), guidePaint)
        // The max label sits above its guide and the min label below its own, which is what the
        // top and bottom insets leave room for.
        canvas.drawText(context.getString(R.string.heat_graph_max, dataHi), left, y(dataHi) - 4 * dp, textPaint)
        canvas.drawLine(left, y(dataLo), right, y(dataLo), guidePaint)
        canvas.drawText(context.getString(R.string.heat_graph_min, dataLo), left, y(dataLo) + 14 * dp, textPaint)

        if (!threshold.isNaN()) {
            val ty = y(threshold)
            path.reset()
            path.moveTo(left, ty)
            path.lineTo(right, ty)
            canvas.drawPath(path, thresholdPaint)
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(context.getString(R.string.heat_graph_threshold, threshold), right, ty - 4 * dp, textPaint)
        }

        // The line breaks at missing readings; the newest reading gets a dot.
        path.reset()
        var pen = false
        // Ends at the newest non-NaN index. The empty check above guarantees one exists, so it is
        // never -1 when the dot is drawn.
        var last = -1
        for (i in values.indices) {
            val v = values[i]
            if (v.isNaN()) { pen = false; continue }
            if (pen) path.lineTo(x(times[i]), y(v)) else path.moveTo(x(times[i]), y(v))
            pen = true
            last = i
        }
        canvas.drawPath(path, linePaint)
        canvas.drawCircle(x(times[last]), y(values[last]), 3.5f * dp, dotPaint)

        // Eje de tiempo: antigüedad de la primera muestra a la izquierda, "ahora" a la derecha.
        val ty = height - 10 * dp
        // Milliseconds become whole seconds, split into minutes and seconds: 125000 ms gives 2 and
        // 5. The right label marks the last sample's time, not the clock.
        val secs = (times.last() - t0) / 1000
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(context.getString(R.string.heat_graph_ago, secs / 60, secs % 60), left, ty, textPaint)
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(context.getString(R.string.heat_graph_now), right, ty, textPaint)
    }
}
