/*
 * Edits analysis tools by touch and hands all drawing to ToolsRenderer. Points, the rectangle and
 * the line are stored normalized to the image rectangle set by setFrame. Until setFrame has run,
 * the view neither draws nor takes touches. On ACTION_DOWN, pick chooses or creates a target. Each
 * ACTION_MOVE past the touch slop calls drag to update that target's model. ACTION_UP clears the
 * gesture and reports the change through onToolsChanged. snapshotInto reuses the same model to
 * draw into an export canvas of another size, with stroke widths scaled to match.
 */
package app.dalrelia.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.dalrelia.R
import app.dalrelia.engine.ThermalFrame
import kotlin.math.hypot

/**
 * Capa transparente para las herramientas de análisis: **puntos** (máx. 3), **rectángulo** que
 * se redimensiona y se mueve, **línea** A→B. Se dibuja con [ToolsRenderer]. Las coordenadas se
 * guardan normalizadas [0;1] respecto al rectángulo de la imagen, así que no dependen de su posición en la vista.
 */
class ToolsOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val renderer = ToolsRenderer(context)
    private val density = resources.displayMetrics.density
    /**
     * A drag only starts once the finger has moved farther than this from the down position. Until
     * then, a held point can still be deleted by long press.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * This is the grab radius in view pixels for handles. pick uses it for points, rectangle
     * corners and line ends, and 0.7 of it for the line body.
     */
    private val hitR = 26f * density

    init {
        contentDescription = context.getString(R.string.cd_tools_overlay)
    }

    /** Herramienta activa; [ToolMode.NONE] oculta la capa y deja pasar los toques. */
    var mode: ToolMode = ToolMode.NONE
        set(value) {
            // Setting the same mode again keeps the current gesture. A real change drops any drag
            // and any pending long press, so a gesture started in the old mode cannot go on in the
            // new one.
            if (field == value) return
            field = value
            cancelGesture()
            invalidate()
        }

    /** Se llama al añadir, mover o quitar un elemento. */
    var onToolsChanged: (() -> Unit)? = null

    /**
     * While this is null, onDraw, snapshotInto and onTouchEvent all return early.
     */
    private var frame: ThermalFrame? = null
    private val img = RectF() // rectángulo de la imagen en píxeles de la vista
    private val points = ArrayList<PointF>(MAX_POINTS) // normalizados [0;1]
    private val rectN = RectF(0.3f, 0.3f, 0.7f, 0.7f)
    private val lineA = PointF(0.25f, 0.5f)
    private val lineB = PointF(0.75f, 0.5f)

    /** Objetivo del gesto actual de «arrastrar esto». */
    private enum class Target { NONE, POINT, RECT_CORNER, RECT_BODY, LINE_A, LINE_B, LINE_BODY }

    private var target = Target.NONE
    /**
     * This indexes into points while a point is held, and is -1 otherwise. onDraw also passes it
     * to the renderer as pendingDelete.
     */
    private var dragPoint = -1
    /**
     * The corner index follows the order built in pick: 0 top-left, 1 top-right, 2 bottom-right, 3
     * bottom-left.
     */
    private var corner = 0
    private var pointerId = -1
    /**
     * lastU and lastV hold the previous normalized position. drag moves the body of the rectangle
     * or line by the difference from them.
     */
    private var downX = 0f; private var downY = 0f; private var lastU = 0f; private var lastV = 0f
    private var moved = false

    private val handler = Handler(Looper.getMainLooper())
    private val longPress = Runnable {
        // The point is deleted only if it is still held, unmoved and within the list. Resetting
        // target means the following ACTION_UP sees no target and reports nothing more.
        if (target == Target.POINT && !moved && dragPoint in points.indices) {
            points.removeAt(dragPoint); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            target = Target.NONE; dragPoint = -1; invalidate(); onToolsChanged?.invoke()
        }
    }

    fun setFrame(frame: ThermalFrame, imageRect: RectF) {
        this.frame = frame
        img.set(imageRect)
        // The image rectangle is copied rather than kept by reference.
        if (mode != ToolMode.NONE) invalidate()
    }

    /** Devuelve todas las herramientas a sus valores por defecto. */
    fun clear() {
        cancelGesture(); points.clear()
        rectN.set(0.3f, 0.3f, 0.7f, 0.7f); lineA.set(0.25f, 0.5f); lineB.set(0.75f, 0.5f)
        invalidate(); onToolsChanged?.invoke()
    }

    /** Dibuja las herramientas en [canvas] dentro del rectángulo de imagen de destino [dst] (para exportar). */
    fun snapshotInto(canvas: Canvas, dst: RectF) {
        val f = frame ?: return
        if (mode == ToolMode.NONE || dst.isEmpty) return
        // If the on-screen image has not been laid out, the view width is used as the reference
        // instead.
        val srcW = if (img.width() > 1f) img.width() else width.toFloat().coerceAtLeast(1f)
        // Strokes scale by how much larger the export is than the screen image. For example, img
        // 540 px wide, dst 1080 px and density 2.75 give 2 × 2.75 = 5.5.
        val strokeMul = (dst.width() / srcW).coerceIn(0.5f, 8f) * density
        renderer.draw(canvas, dst, f, mode, points, rectN, lineA, lineB, strokeMul, drawHandles = false, -1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val f = frame ?: return
        if (mode == ToolMode.NONE || img.isEmpty) return
        // On screen, strokes use plain density and handles are drawn.
        renderer.draw(canvas, img, f, mode, points, rectN, lineA, lineB, density, drawHandles = true, pendingDelete = dragPoint)
    }

    // ---- Modelo de coordenadas (normalizadas ↔ vista) ----
    private fun viewX(u: Float) = img.left + u * img.width()
    private fun viewY(v: Float) = img.top + v * img.height()
    /**
     * Results are clamped, so a finger outside the image pins tools to its edge. onTouchEvent only
     * reaches these with an image at least 2 px each way, which keeps the division away from zero.
     */
    private fun normalizeX(x: Float) = ((x - img.left) / img.width()).coerceIn(0f, 1f)
    private fun normalizeY(y: Float) = ((y - img.top) / img.height()).coerceIn(0f, 1f)

    /**
     * moved and the parent's intercept state are left as they are.
     */
    private fun cancelGesture() { handler.removeCallbacks(longPress); target = Target.NONE; dragPoint = -1; pointerId = -1 }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false lets touches reach the views beneath when no tool is active or there is
        // no image.
        if (mode == ToolMode.NONE || frame == null || img.width() < 2f || img.height() < 2f) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Only the first finger is tracked, by its pointer id.
                pointerId = e.getPointerId(0); downX = e.x; downY = e.y
                lastU = normalizeX(e.x); lastV = normalizeY(e.y); moved = false
                pick(e.x, e.y); invalidate(); return true
            }
            // A second finger cancels the pending long-press delete of a point.
            MotionEvent.ACTION_POINTER_DOWN -> { if (target == Target.POINT) handler.removeCallbacks(longPress); return true }
            MotionEvent.ACTION_MOVE -> {
                val idx = e.findPointerIndex(pointerId)
                if (idx >= 0 && target != Target.NONE) {
                    val x = e.getX(idx); val y = e.getY(idx)
                    if (!moved && hypot(x - downX, y - downY) > touchSlop) {
                        moved = true; handler.removeCallbacks(longPress)
                    }
                    // pick may already have set moved for a new rectangle or line, so those
                    // stretch from the first move without waiting for the slop.
                    if (moved) drag(normalizeX(x), normalizeY(y))
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPress)
                val changed = target != Target.NONE
                target = Target.NONE; dragPoint = -1; pointerId = -1
                parent?.requestDisallowInterceptTouchEvent(false)
                // performClick runs only when something was being edited.
                if (changed) performClick()
                invalidate(); if (changed) onToolsChanged?.invoke()
                return true
            }
            MotionEvent.ACTION_CANCEL -> { cancelGesture(); invalidate(); return true }
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    /** Elige el objetivo del gesto por el punto tocado: el elemento más cercano o uno nuevo en una zona libre de la imagen. */
    private fun pick(x: Float, y: Float) {
        target = Target.NONE; dragPoint = -1
        val inImage = img.contains(x, y)
        when (mode) {
            ToolMode.POINTS -> {
                // Comparing with <= means a later point wins a tie in distance.
                var best = -1; var bestD = hitR
                for (i in points.indices) {
                    val d = hypot(viewX(points[i].x) - x, viewY(points[i].y) - y)
                    if (d <= bestD) { bestD = d; best = i }
                }
                if (best >= 0) { target = Target.POINT; dragPoint = best; handler.postDelayed(longPress, longPressMs) }
                else if (inImage && points.size < MAX_POINTS) {
                    points.add(PointF(normalizeX(x), normalizeY(y)))
                    target = Target.POINT; dragPoint = points.size - 1; onToolsChanged?.invoke()
                }
            }
            ToolMode.RECT -> {
                val corners = floatArrayOf(rectN.left, rectN.top, rectN.right, rectN.top, rectN.right, rectN.bottom, rectN.left, rectN.bottom)
                var bi = -1; var bd = hitR
                for (i in 0 until 4) {
                    val d = hypot(viewX(corners[i * 2]) - x, viewY(corners[i * 2 + 1]) - y)
                    if (d <= bd) { bd = d; bi = i }
                }
                if (bi >= 0) { target = Target.RECT_CORNER; corner = bi }
                else if (x in viewX(rectN.left)..viewX(rectN.right) && y in viewY(rectN.top)..viewY(rectN.bottom)) target = Target.RECT_BODY
                else if (inImage) {
                    // Rectángulo nuevo: se ancla la esquina opuesta donde se tocó y se estira hacia el dedo.
                    val u = normalizeX(x); val v = normalizeY(y)
                    // The new rectangle starts with zero size at the touch, and drag then moves
                    // its bottom-right corner. Moving above or left of the touch flips the corner
                    // in drag.
                    rectN.set(u, v, u, v); target = Target.RECT_CORNER; corner = 2 /* inferior derecha */; moved = true
                }
            }
            ToolMode.LINE -> {
                val da = hypot(viewX(lineA.x) - x, viewY(lineA.y) - y)
                val db = hypot(viewX(lineB.x) - x, viewY(lineB.y) - y)
                when {
                    // When both ends lie within reach and at equal distance, A is chosen.
                    da <= hitR && da <= db -> target = Target.LINE_A
                    db <= hitR -> target = Target.LINE_B
                    distToSegment(x, y) <= hitR * 0.7f -> target = Target.LINE_BODY
                    // Both ends start at the touch, and the drag then pulls end B.
                    inImage -> { lineA.set(normalizeX(x), normalizeY(y)); lineB.set(normalizeX(x), normalizeY(y)); target = Target.LINE_B; moved = true }
                }
            }
            ToolMode.NONE -> Unit
        }
    }

    private fun drag(u: Float, v: Float) {
        // The first drag delta is measured from the down position, so the slop distance is applied
        // too and the body does not lag behind the finger.
        val du = u - lastU; val dv = v - lastV; lastU = u; lastV = v
        when (target) {
            Target.POINT -> if (dragPoint in points.indices) points[dragPoint].set(u, v)
            Target.RECT_CORNER -> {
                when (corner) {
                    0 -> { rectN.left = u; rectN.top = v }
                    1 -> { rectN.right = u; rectN.top = v }
                    2 -> { rectN.right = u; rectN.bottom = v }
                    else -> { rectN.left = u; rectN.bottom = v }
                }
                // Crossing the opposite edge swaps left and right, and the corner index is
                // mirrored (0↔1, 2↔3), so the finger keeps the same physical corner. Corners
                // follow the order in pick: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
                if (rectN.left > rectN.right) { val t = rectN.left; rectN.left = rectN.right; rectN.right = t; corner = if (corner == 0) 1 else if (corner == 1) 0 else if (corner == 2) 3 else 2 }
                // A vertical cross mirrors the corner the same way, 0↔3 and 1↔2. For example, with
                // top 0.3 and bottom 0.7, dragging corner 2 to v = 0.2 makes top 0.2 and bottom
                // 0.3, and corner becomes 1.
                if (rectN.top > rectN.bottom) { val t = rectN.top; rectN.top = rectN.bottom; rectN.bottom = t; corner = if (corner == 0) 3 else if (corner == 1) 2 else if (corner == 3) 0 else 1 }
            }
            Target.RECT_BODY -> {
                // The delta is clamped so the rectangle stays inside [0;1] without changing size.
                // With left 0.3, right 0.7 and du 0.5, dx becomes 0.3.
                val dx = du.coerceIn(-rectN.left, 1f - rectN.right); val dy = dv.coerceIn(-rectN.top, 1f - rectN.bottom)
                rectN.offset(dx, dy)
            }
            Target.LINE_A -> lineA.set(u, v)
            Target.LINE_B -> lineB.set(u, v)
            Target.LINE_BODY -> {
                // Both ends move together, limited by whichever end is closer to each edge.
                val dx = du.coerceIn(-minOf(lineA.x, lineB.x), 1f - maxOf(lineA.x, lineB.x))
                val dy = dv.coerceIn(-minOf(lineA.y, lineB.y), 1f - maxOf(lineA.y, lineB.y))
                lineA.offset(dx, dy); lineB.offset(dx, dy)
            }
            // Without a target there is nothing to redraw.
            Target.NONE -> return
        }
        invalidate()
    }

    private fun distToSegment(x: Float, y: Float): Float {
        val ax = viewX(lineA.x); val ay = viewY(lineA.y); val bx = viewX(lineB.x); val by = viewY(lineB.y)
        val dx = bx - ax; val dy = by - ay; val len2 = dx * dx + dy * dy
        // When the segment is shorter than about 0.03 px, it counts as the single point A.
        if (len2 < 1e-3f) return hypot(x - ax, y - ay)
        // t is the projection of the touch onto AB, clamped so the nearest point stays between the
        // ends.
        val t = (((x - ax) * dx + (y - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot(x - (ax + t * dx), y - (ay + t * dy))
    }

    /**
     * This removes any pending long press so it cannot fire after the view leaves the window.
     */
    override fun onDetachedFromWindow() { handler.removeCallbacks(longPress); super.onDetachedFromWindow() }

    companion object { const val MAX_POINTS = 3 }
}
