/*
 * Produces a synthetic luminance plane for time t: a background that darkens toward the bottom,
 * four Gaussian blobs whose centres follow sine and cosine paths, and per-pixel noise, clamped to
 * 0..255. Each call builds fresh buffers; only the noise state carries over from one call to the
 * next.
 */
package app.dalrelia.ui

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Stand-in for the camera when none can be opened (no camera exists, as under Robolectric, or
 * opening fails): a moving scene of warm blobs on a cooler background, given as a Y plane of
 * [width] x [height] with [stride] bytes per row, the same shape as a Camera2 frame.
 */
class SimulatedCamera(val width: Int = 960, val height: Int = 720) {
    val stride = width
    /**
     * State of a shift-xor generator advanced once per pixel; because it persists, two calls with
     * the same t still return different noise.
     */
    private var noise = 0x2545F491

    /** Plano Y del instante [t] (segundos). */
    fun frame(t: Double): ByteArray {
        val out = ByteArray(stride * height)
        // Blobs as separable Gaussians: each is (amplitude, centre x, centre y, radius), all in
        // fractions of the frame. The last one is a cold spot.
        val blobs = arrayOf(
            doubleArrayOf(120.0, 0.50 + 0.22 * sin(t * 0.7), 0.45 + 0.15 * cos(t * 0.5), 0.10),
            doubleArrayOf(85.0, 0.25 + 0.08 * cos(t * 1.1), 0.70 + 0.10 * sin(t * 0.9), 0.07),
            doubleArrayOf(60.0, 0.78 + 0.06 * sin(t * 0.4), 0.25 + 0.08 * cos(t * 0.6), 0.16),
            doubleArrayOf(-45.0, 0.15 + 0.05 * sin(t * 0.3), 0.22, 0.09),
        )
        // Per-axis weights are computed once per frame, so each pixel costs one multiply-add per
        // blob instead of an exp.
        val gx = Array(blobs.size) { k -> gauss(width, blobs[k][1], blobs[k][3]) }
        val gy = Array(blobs.size) { k -> gauss(height, blobs[k][2], blobs[k][3]) }
        // The background runs from 95 on the top row to just above 60 on the bottom one; for
        // height 720, row 360 gets 77.5.
        for (y in 0 until height) {
            // Fondo: más templado arriba que abajo.
            val base = 95.0 - 35.0 * y / height
            val row = y * stride
            for (x in 0 until width) {
                var v = base
                for (k in blobs.indices) v += blobs[k][0] * gx[k][x] * gy[k][y]
                noise = noise xor (noise shl 13); noise = noise xor (noise ushr 17); noise = noise xor (noise shl 5)
                // The low three bits give 0..7, so the added noise lies in −3.5..3.5.
                v += (noise and 7) - 3.5
                // Clamping before toByte keeps bright values from wrapping; values above 127 are
                // stored as negative bytes and read back unsigned.
                out[row + x] = v.toInt().coerceIn(0, 255).toByte()
            }
        }
        return out
    }

    private fun gauss(n: Int, centre: Double, radius: Double): DoubleArray {
        // The centre is a fraction of this axis; the radius is always a fraction of the width, so
        // blobs stay round.
        val c = centre * n; val r = radius * width
        // The weight is 1 at the centre and exp(−0.5), about 0.61, one radius away; for a 960-wide
        // frame the first blob's radius is 96 px.
        return DoubleArray(n) { i -> exp(-(i - c) * (i - c) / (2 * r * r)) }
    }
}
