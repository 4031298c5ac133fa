/*
 * Draws the measurement overlay for one tool mode onto a canvas: rings with sampled values for
 * POINTS, an outline with mean, maximum and minimum markers for RECT, and a segment with end
 * labels and a profile graph for LINE. Normalised tool coordinates are mapped in two ways, to
 * canvas positions inside dst and to frame columns and rows through px, and the numbers come from
 * Measure. The paints and the path are shared by the helpers and changed during drawing, so each
 * helper restores or resets what it changes.
 */
package app.dalrelia.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import app.dalrelia.R
import app.dalrelia.engine.Measure
import app.dalrelia.engine.ThermalFrame

/**
 * Dibuja las herramientas de [ToolsOverlayView] (puntos, rectángulo, línea) con sus lecturas de
 * [Measure] sobre el cuadro. Las coordenadas llegan normalizadas [0;1] respecto al rectángulo de
 * imagen `dst`; `mul` escala trazos y texto (densidad en pantalla, mayor al exportar).
 */
class ToolsRenderer(private val context: Context) {

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt() }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0x99000000.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); typeface = Typeface.DEFAULT_BOLD }
    private val pillBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3101218.toInt() }
    private val path = Path()

    /** Columna/fila del cuadro bajo la coordenada normalizada. */
    private fun px(u: Float, size: Int) = (u * size).toInt().coerceIn(0, size - 1)

    fun draw(
        canvas: Canvas, dst: RectF, frame: ThermalFrame, mode: ToolMode, points: List<PointF>, rectN: RectF,
        lineA: PointF, lineB: PointF, mul: Float, drawHandles: Boolean, pendingDelete: Int,
    ) {
        // A frame or destination with no area gives nothing to measure or place, and px would
        // throw, since coerceIn rejects the range 0..−1.
        if (frame.width <= 0 || frame.height <= 0 || dst.isEmpty) return
        // Widths are reset on every draw because dot changes the shadow width; mul scales all
        // sizes, so at 2.5 the stroke is 5 px.
        stroke.strokeWidth = 2f * mul; shadow.strokeWidth = 4f * mul; text.textSize = 12f * mul
        fun x(u: Float) = dst.left + u * dst.width()
        fun y(v: Float) = dst.top + v * dst.height()
        when (mode) {
            ToolMode.POINTS -> points.forEachIndexed { i, p ->
                val v = Measure.pointValue(frame, px(p.x, frame.width), px(p.y, frame.height))
                // El punto que se borrará al mantener pulsado se marca en rojo.
                val c = if (drawHandles && i == pendingDelete) 0xFFFF3B2F.toInt() else 0xFFFFFFFF.toInt()
                // A point is drawn in red only while handles are drawn, so with drawHandles false
                // every point is white; labels number points from 1.
                ring(canvas, x(p.x), y(p.y), 7f * mul, c)
                label(canvas, context.getString(R.string.tools_point_label, i + 1, v), x(p.x) + 10f * mul, y(p.y) - 10f * mul, dst, mul)
            }
            ToolMode.RECT -> {
                val r = RectF(x(rectN.left), y(rectN.top), x(rectN.right), y(rectN.bottom))
                canvas.drawRect(r, shadow); canvas.drawRect(r, stroke)
                val s = Measure.rectStats(
                    frame, px(rectN.left, frame.width), px(rectN.top, frame.height),
                    px(rectN.right, frame.width), px(rectN.bottom, frame.height),
                )
                // Posición del máximo y del mínimo, en el centro de su celda.
                dot(canvas, dst.left + (s.maxX + .5f) * dst.width() / frame.width, dst.top + (s.maxY + .5f) * dst.height() / frame.height, 4f * mul, 0xFFFF3B2F.toInt())
                // Both markers add 0.5 to land at cell centres: with dst 320 px wide over a
                // 160-column frame, maxX = 10 lands 21 px from dst.left.
                dot(canvas, dst.left + (s.minX + .5f) * dst.width() / frame.width, dst.top + (s.minY + .5f) * dst.height() / frame.height, 4f * mul, 0xFF2F8CFF.toInt())
                val txt = context.getString(R.string.tools_rect_label, s.mean) + "  " +
                    context.getString(R.string.tools_rect_max, s.max) + "  " + context.getString(R.string.tools_rect_min, s.min)
                // Placed 22·mul above the rectangle; for a rectangle at the top edge, label clamps
                // the pill down inside dst.
                label(canvas, txt, r.left, r.top - 22f * mul, dst, mul)
                if (drawHandles) for (cx in floatArrayOf(r.left, r.right)) for (cy in floatArrayOf(r.top, r.bottom)) dot(canvas, cx, cy, 6f * mul, 0xFFFFFFFF.toInt())
            }
            ToolMode.LINE -> {
                val ax = x(lineA.x); val ay = y(lineA.y); val bx = x(lineB.x); val by = y(lineB.y)
                canvas.drawLine(ax, ay, bx, by, shadow); canvas.drawLine(ax, ay, bx, by, stroke)
                if (drawHandles) { dot(canvas, ax, ay, 6f * mul, 0xFFFFFFFF.toInt()); dot(canvas, bx, by, 6f * mul, 0xFFFFFFFF.toInt()) }
                label(canvas, context.getString(R.string.tools_line_end_a), ax + 8f * mul, ay - 8f * mul, dst, mul)
                label(canvas, context.getString(R.string.tools_line_end_b), bx + 8f * mul, by - 8f * mul, dst, mul)
                // px clamps to size − 1 because u = 1.0 would give size: with width 160, u = 1.0
                // maps to column 159 and u = −0.2 to column 0.
                val x0 = px(lineA.x, frame.width); val y0 = px(lineA.y, frame.height)
                val x1 = px(lineB.x, frame.width); val y1 = px(lineB.y, frame.height)
                // 64 samples are requested along the segment, and the length is computed from
                // frame columns and rows, not screen pixels.
                profile(canvas, dst, Measure.lineProfile(frame, x0, y0, x1, y1, 64), Measure.lineLength(x0, y0, x1, y1), mul)
            }
            ToolMode.NONE -> Unit
        }
    }

    /** Panel con el perfil de la línea (0..100 rel.) en la parte baja de la imagen. */
    private fun profile(canvas: Canvas, dst: RectF, values: IntArray, length: Float, mul: Float) {
        val pad = 8f * mul
        val panel = RectF(dst.left + pad, dst.bottom - 90f * mul, dst.right - pad, dst.bottom - pad)
        // The panel's width is dst's minus both pads, so it is left out when dst is narrower than
        // about 76·mul.
        if (panel.height() < 30f * mul || panel.width() < 60f * mul) return
        canvas.drawRoundRect(panel, 8f * mul, 8f * mul, pillBg)
        val title = context.getString(R.string.tools_profile_title, Math.round(length)) + "  " +
            context.getString(R.string.tools_profile_range, values.minOrNull() ?: 0, values.maxOrNull() ?: 0)
        canvas.drawText(title, panel.left + pad, panel.top + pad + text.textSize * .8f, text)
        val top = panel.top + pad + text.textSize + 4f * mul
        val h = panel.bottom - pad - top
        val w = panel.width() - 2 * pad
        path.reset()
        values.forEachIndexed { i, v ->
            val gx = panel.left + pad + if (values.size > 1) w * i / (values.size - 1) else 0f
            // Samples spread evenly over the graph width, and a single sample sits at the left
            // edge instead of dividing by zero; values are read as 0..100, so 100 lands on the
            // graph's top, 0 on its bottom and 50 halfway.
            val gy = top + h * (1f - v / 100f)
            if (i == 0) path.moveTo(gx, gy) else path.lineTo(gx, gy)
        }
        canvas.drawPath(path, stroke)
    }

    private fun ring(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        canvas.drawCircle(cx, cy, r, shadow)
        // stroke is shared with the rectangle and line outlines, so its colour is put back to
        // white after the ring.
        stroke.color = color
        canvas.drawCircle(cx, cy, r, stroke)
        // The cross arms reach 1.6 radii, beyond the ring: 11.2 px either side for a 7 px ring.
        canvas.drawLine(cx - r * 1.6f, cy, cx + r * 1.6f, cy, stroke)
        canvas.drawLine(cx, cy - r * 1.6f, cx, cy + r * 1.6f, stroke)
        stroke.color = 0xFFFFFFFF.toInt()
    }

    private fun dot(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        fill.color = color
        canvas.drawCircle(cx, cy, r, fill)
        // The outline width scales with the radius: 1.5 px at r = 4 and 2.25 px at r = 6.
        canvas.drawCircle(cx, cy, r, shadow.apply { strokeWidth = 1.5f * r / 4f })
    }

    /** Texto en píldora, desplazado para quedar dentro de [bounds]. */
    private fun label(canvas: Canvas, s: String, x: Float, y: Float, bounds: RectF, mul: Float) {
        val padX = 5f * mul; val padY = 3f * mul
        val fm = text.fontMetrics
        val w = text.measureText(s) + 2 * padX; val h = fm.descent - fm.ascent + 2 * padY
        // coerceAtLeast keeps the range valid when the pill is wider or taller than bounds, since
        // coerceIn throws if its maximum is below its minimum; the pill then pins to the left or
        // top edge.
        val l = x.coerceIn(bounds.left, (bounds.right - w).coerceAtLeast(bounds.left))
        val t = y.coerceIn(bounds.top, (bounds.bottom - h).coerceAtLeast(bounds.top))
        canvas.drawRoundRect(l, t, l + w, t + h, h / 2, h / 2, pillBg)
        // The ascent is negative, so subtracting it moves the baseline down and leaves the glyph
        // tops at the pad.
        canvas.drawText(s, l + padX, t + padY - fm.ascent, text)
    }
}
