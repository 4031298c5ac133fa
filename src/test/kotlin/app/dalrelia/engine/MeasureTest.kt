/*
 * Checks the measurement helpers against a 4x3 grey map: point averages over a clipped window,
 * rectangle statistics with sorted and clamped corners, bilinear line profiles, and all-zero
 * results for a frame with an empty grey buffer. Expected greys go through frame.toRel, so each
 * test compares in the units the helpers return.
 */
package app.dalrelia.engine

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MeasureTest {
    // 4x3 grey map:   0  40  80 120
    //                10  50  90 130
    //                20  60 100 255
    private val g = intArrayOf(0, 40, 80, 120, 10, 50, 90, 130, 20, 60, 100, 255)
    /**
     * Only the grey buffer is filled; every other constructor argument is zero or empty.
     */
    private val frame = ThermalFrame(4, 3, IntArray(12), 0, 0, 0, 0, 0, 0, 0, gray = ByteArray(12) { g[it].toByte() })
    private fun rel(v: Int) = frame.toRel(v)

    @Test
    fun pointAveragesTheClippedNeighbourhood() {
        assertEquals(rel(50), Measure.pointValue(frame, 1, 1, radius = 0))
        // Corner 2x2 window: (0 + 40 + 10 + 50) / 4 = 25.
        assertEquals(rel(25), Measure.pointValue(frame, 0, 0, radius = 1))
        // Outside coordinates clamp to the nearest pixel; grey 255 reads above 128 as a byte.
        assertEquals(100, Measure.pointValue(frame, 99, 99, radius = 0))
    }

    @Test
    fun rectangleStatsSortAndClampTheCorners() {
        val all = Measure.rectStats(frame, 3, 2, 0, 0)
        // The reversed corners (3,2) and (0,0) come back sorted as 0,0,3,2 and cover all 12
        // pixels; rel(80) is the average grey, 955 / 12 ≈ 79.6, rounded.
        assertEquals(Measure.Stats(rel(0), 100, rel(80), 0, 0, 3, 2, 12), all)
        // A rectangle fully outside collapses onto the nearest edge pixel.
        val out = Measure.rectStats(frame, 10, -5, 20, -1)
        // Both x values lie right of the map and both y values above it, so the box clamps to the
        // single pixel (3,0), grey 120.
        assertEquals(Measure.Stats(rel(120), rel(120), rel(120), 3, 0, 3, 0, 1), out)
    }

    @Test
    fun lineProfileInterpolatesBetweenItsEnds() {
        // Along the top row, half-pixel steps land between neighbours.
        assertArrayEquals(
            intArrayOf(0, 20, 40, 60, 80, 100, 120).map(::rel).toIntArray(),
            Measure.lineProfile(frame, 0, 0, 3, 0, samples = 7)
        )
        // Bilinear in both axes: midway from (0,0) to (1,1) is the mean of the four, 25.
        assertEquals(rel(25), Measure.lineProfile(frame, 0, 0, 1, 1, samples = 3)[1])
        // Zero samples still yield one value, the start point (1,1) with grey 50.
        assertArrayEquals(intArrayOf(rel(50)), Measure.lineProfile(frame, 1, 1, 3, 2, samples = 0))
        // The length is Euclidean, here the 3-4-5 triangle.
        assertEquals(5f, Measure.lineLength(0, 0, 3, 4))
    }

    @Test
    fun frameWithoutGreyReadsZero() {
        val empty = frame.copy(gray = ByteArray(0))
        assertEquals(0, Measure.pointValue(empty, 1, 1))
        assertEquals(Measure.Stats(0, 0, 0, 0, 0, 0, 0, 0), Measure.rectStats(empty, 0, 0, 3, 2))
        assertArrayEquals(IntArray(4), Measure.lineProfile(empty, 0, 0, 3, 2, samples = 4))
    }
}
