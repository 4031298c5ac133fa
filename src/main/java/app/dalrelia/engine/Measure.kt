package app.dalrelia.engine

import kotlin.math.sqrt

/**
 * Mediciones sobre el mapa térmico. Trabajan con el gris del cuadro (`gray`)
 * y devuelven valores relativos (vía `toRel`), de forma que todas las
 * herramientas de medida son coherentes entre sí.
 *
 * NO son temperaturas físicas calibradas.
 */
object Measure {

    /** Estadísticas de una región (punto, área o medida). */
    data class Stats(
        val min: Int,
        val max: Int,
        val mean: Int,
        val minX: Int, val minY: Int,
        val maxX: Int, val maxY: Int,
        val count: Int = 0
    )

    /** ¿El frame trae matriz cruda suficiente para medir? */
    private fun hasGray(f: ThermalFrame): Boolean {
        /**
         * A zero width or height is rejected here because coerceIn(0, w - 1) below would throw on
         * an empty range. gray may be larger than width*height, and only the first n entries are
         * read.
         */
        val n = f.width * f.height
        return f.width > 0 && f.height > 0 && f.gray.size >= n
    }

    /**
     * Valor de un punto: media de la vecindad de radio [radius] centrada en [x],[y]
     * (r=0→1x1, r=1→3x3…), recortada a los bordes. Devuelve el valor relativo.
     */
    fun pointValue(frame: ThermalFrame, x: Int, y: Int, radius: Int = 2): Int {
        if (!hasGray(frame)) return 0
        val w = frame.width
        val h = frame.height
        val cx = x.coerceIn(0, w - 1)
        val cy = y.coerceIn(0, h - 1)
        val r = maxOf(0, radius)
        var sum = 0L
        var n = 0
        for (py in maxOf(0, cy - r)..minOf(h - 1, cy + r)) {
            val row = py * w
            for (px in maxOf(0, cx - r)..minOf(w - 1, cx + r)) {
                // Only the low 8 bits are kept, so each sample counts as 0..255.
                sum += frame.gray[row + px].toInt() and 0xFF
                n++
            }
        }
        // The average rounds half up: a sum of 10 over n=4 gives (10+2)/4 = 3. n is at least 1
        // because the clipped window always contains the clamped centre.
        return frame.toRel(((sum + n / 2) / n).toInt()) // media redondeada, en relativo
    }

    /** Min/Max/Promedio y posición del mínimo y el máximo en el rectángulo [x0,x1]×[y0,y1]. */
    fun rectStats(frame: ThermalFrame, x0: Int, y0: Int, x1: Int, y1: Int): Stats {
        if (!hasGray(frame)) return Stats(0, 0, 0, 0, 0, 0, 0, 0)
        val w = frame.width
        val h = frame.height
        // Corners may arrive in any order or outside the image. They are sorted and clamped, so a
        // rectangle lying fully outside collapses onto the nearest edge pixels.
        val left = minOf(x0, x1).coerceIn(0, w - 1)
        val right = maxOf(x0, x1).coerceIn(0, w - 1)
        val top = minOf(y0, y1).coerceIn(0, h - 1)
        val bottom = maxOf(y0, y1).coerceIn(0, h - 1)
        val g = frame.gray
        // 256 and -1 lie outside 0..255, so the first pixel sets both extremes and its position.
        var lo = 256; var hi = -1; var sum = 0L
        var mnx = left; var mny = top; var mxx = left; var mxy = top
        for (y in top..bottom) {
            val row = y * w
            for (x in left..right) {
                val v = g[row + x].toInt() and 0xFF
                sum += v
                if (v < lo) { lo = v; mnx = x; mny = y }
                if (v > hi) { hi = v; mxx = x; mxy = y }
            }
        }
        // cnt is at least 1 because sorting and clamping leave left<=right and top<=bottom.
        val cnt = (right - left + 1) * (bottom - top + 1)
        // Todo el trío en relativo, consistente entre sí.
        return Stats(
            min = frame.toRel(lo),
            max = frame.toRel(hi),
            mean = frame.toRel(((sum + cnt / 2) / cnt).toInt()),
            minX = mnx, minY = mny, maxX = mxx, maxY = mxy,
            count = cnt
        )
    }

    /**
     * Perfil a lo largo del segmento (x0,y0)→(x1,y1): [samples] lecturas a interpolación
     * bilineal, en relativo, consistente con el resto de medidas.
     */
    fun lineProfile(
        frame: ThermalFrame, x0: Int, y0: Int, x1: Int, y1: Int, samples: Int = 128
    ): IntArray {
        // A samples value of 0 or less still yields one reading. Without gray data every reading
        // is 0.
        val n = maxOf(1, samples)
        val out = IntArray(n)
        if (!hasGray(frame)) return out
        val w = frame.width
        val h = frame.height
        val g = frame.gray
        val ax = x0.coerceIn(0, w - 1).toFloat(); val ay = y0.coerceIn(0, h - 1).toFloat()
        val bx = x1.coerceIn(0, w - 1).toFloat(); val by = y1.coerceIn(0, h - 1).toFloat()
        for (k in 0 until n) {
            // t runs from 0 to 1 inclusive, so both endpoints are sampled. With n=128, k=127 gives
            // t=1. With n=1, only the start point is sampled.
            val t = if (n == 1) 0f else k.toFloat() / (n - 1)
            val px = ax + (bx - ax) * t
            val py = ay + (by - ay) * t
            // px and py are never negative, so toInt floors them. At the last column or row,
            // sx1==sx0, and interpolation then reads the same pixel.
            val sx0 = px.toInt().coerceAtMost(w - 1)
            val sy0 = py.toInt().coerceAtMost(h - 1)
            val sx1 = (sx0 + 1).coerceAtMost(w - 1)
            val sy1 = (sy0 + 1).coerceAtMost(h - 1)
            val fx = px - sx0; val fy = py - sy0
            val v00 = g[sy0 * w + sx0].toInt() and 0xFF
            val v10 = g[sy0 * w + sx1].toInt() and 0xFF
            val v01 = g[sy1 * w + sx0].toInt() and 0xFF
            val v11 = g[sy1 * w + sx1].toInt() and 0xFF
            val topValue = v00 + (v10 - v00) * fx
            val bottomValue = v01 + (v11 - v01) * fx
            val v = topValue + (bottomValue - topValue) * fy
            out[k] = frame.toRel((v + 0.5f).toInt())
        }
        return out
    }

    /** Longitud de una línea en píxeles de imagen. */
    fun lineLength(x0: Int, y0: Int, x1: Int, y1: Int): Float =
        sqrt(((x1 - x0).toFloat().let { it * it }) + (((y1 - y0).toFloat()).let { it * it }))
}
