package app.dalrelia.ui.tools

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import app.dalrelia.engine.ThermalFrame

// SKELETON
class ToolsRenderer(private val context: Context) {
    fun draw(
        canvas: Canvas, dst: RectF, frame: ThermalFrame, mode: ToolMode, points: List<PointF>, rectN: RectF,
        lineA: PointF, lineB: PointF, strokeMul: Float, drawHandles: Boolean, pendingDelete: Int,
    ) {}
}
