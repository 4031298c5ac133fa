/*
 * Holds one rendered thermal frame with its hot, cold and center readings, and converts 0–255 gray
 * levels to 0–100 percentages at any clamped pixel.
 */
package app.dalrelia.engine

data class ThermalFrame(
    val width: Int,
    val height: Int,
    val argb: IntArray,
    val centerValue: Int,
    val hotX: Int, val hotY: Int,
    val coldX: Int, val coldY: Int,
    val hotValue: Int,
    val coldValue: Int,
    val gray: ByteArray = ByteArray(0),
    val hist: IntArray = IntArray(256),
    val low: Int = 0,
    val high: Int = 255,
    val isoFraction: Float = 0f,
) {
    fun toRel(v: Int): Int {
        val c = v.coerceIn(0, 255)
        // Rounds to the nearest percent: 128 gives 12927/255 = 50, and 255 gives 100.
        return ((c * 100 + 127) / 255)
    }

    fun relAt(x: Int, y: Int): Int {
        if (gray.size < width * height || width <= 0 || height <= 0) return 0
        val xx = x.coerceIn(0, width - 1)
        val yy = y.coerceIn(0, height - 1)
        return toRel(gray[yy * width + xx].toInt() and 0xFF)
    }
}
