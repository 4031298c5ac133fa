/*
 * Drives ThermalProcessor.process on tiny synthetic luma buffers and checks the frame it returns.
 * The tests cover the low/high range under fixed, windowed, automatic and smoothed contrast,
 * isotherm colouring and counting, denoising ahead of the histogram, and rotation and mirroring
 * compared with CaptureStore.uprightLuma. proc turns edges and smoothing off first, so each test
 * sees only the settings it changes. run passes the width as the row stride, so buffers are
 * tightly packed.
 */
package app.dalrelia.engine

import app.dalrelia.gallery.CaptureStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThermalProcessorTest {
    private fun proc(block: ThermalProcessor.() -> Unit = {}) =
        ThermalProcessor().apply { edges = false; smoothing = 0f; block() }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Bytes are signed in Kotlin; masking with 0xFF reads them back as 0..255.
     */
    private fun gray(f: ThermalFrame) = IntArray(f.gray.size) { f.gray[it].toInt() and 0xFF }
    private fun ThermalProcessor.run(luma: ByteArray, w: Int, h: Int, rot: Int = 0) = process(luma, w, h, w, rot)

    @Test
    fun rangeFollowsAutoContrastLevelAndSpan() {
        val ramp = ByteArray(256) { it.toByte() }
        // Fixed range 0..255 with the full window maps each grey onto itself.
        val fixed = proc { autoContrast = false }.run(ramp, 256, 1)
        assertEquals(0, fixed.low); assertEquals(255, fixed.high)
        assertArrayEquals(IntArray(256) { it }, gray(fixed))
        // Half span around the centre: 63.75..191.25, saturating outside.
        val half = proc { autoContrast = false; span = 0.5f }.run(ramp, 256, 1)
        // A span of 0.5 gives 127.5 greys around 127.5, so 63.75..191.25, reported as 64 and 191;
        // grey 128 maps to (128 - 63.75) / 127.5 * 255 = 128.5, stored as 129.
        assertEquals(64, half.low); assertEquals(191, half.high)
        assertEquals(0, gray(half)[60]); assertEquals(129, gray(half)[128]); assertEquals(255, gray(half)[200])
        // Auto contrast takes the 2nd and 98th percentiles.
        val auto = proc().run(ramp, 256, 1)
        assertEquals(4, auto.low); assertEquals(249, auto.high)
        // A flat frame is widened to the 12-grey floor instead of amplifying noise.
        val flat = proc().run(ByteArray(16) { 100 }, 4, 4)
        // The 12-grey floor around 100 gives 94..106, so 100 maps to (100 - 94) / 12 * 255 =
        // 127.5, stored as 128.
        assertEquals(94, flat.low); assertEquals(106, flat.high); assertEquals(128, gray(flat)[0])
        // Smoothing blends with the previous range until reset.
        val p = proc { smoothing = 0.5f }
        p.run(ByteArray(16) { 100 }, 4, 4)
        // The second frame's own low would be 200 - 6 = 194; smoothing 0.5 blends it with the
        // previous 94, giving (94 + 194) / 2 = 144, and after reset the unblended 194 comes back.
        assertEquals(144, p.run(ByteArray(16) { 200.toByte() }, 4, 4).low)
        p.reset()
        assertEquals(194, p.run(ByteArray(16) { 200.toByte() }, 4, 4).low)
    }

    @Test
    fun isothermColoursMatchesAndCountsThem() {
        // Left half grey 50 (20 %), right half 255 (100 %).
        val luma = ByteArray(100) { if (it % 10 < 5) 50 else 255.toByte() }
        val pal = Palettes.all[0]
        val cold = 0; val hot = 9
        val none = proc { autoContrast = false }.run(luma, 10, 10)
        assertEquals(0f, none.isoFraction)
        val above = proc { autoContrast = false; isotherm = Isotherm(Isotherm.Mode.ABOVE, 50) }.run(luma, 10, 10)
        // Under the fixed 0..255 range the left half reads 20 % and the right half 100 %, so only
        // the 50 right-hand pixels of 100 reach the threshold of 50.
        assertEquals(0.5f, above.isoFraction)
        // At index 255 the mark is exactly the isotherm colour; the rest keeps the palette.
        assertEquals(0xFF00E5FF.toInt(), above.argb[hot]); assertEquals(pal.lut[50], above.argb[cold])
        val grey = proc { autoContrast = false; isotherm = Isotherm(Isotherm.Mode.ABOVE, 50, keepPalette = false) }.run(luma, 10, 10)
        // With keepPalette off, unmatched pixels are drawn as their grey level, and 50 is 0x32 in
        // each channel.
        assertEquals(0xFF323232.toInt(), grey.argb[cold])
        val inverted = proc { autoContrast = false; invertPalette = true; isotherm = Isotherm(Isotherm.Mode.ABOVE, 50) }.run(luma, 10, 10)
        // Inverting reads the LUT at 255 - 50 = 205 for the cold half.
        assertEquals(pal.lut[205], inverted.argb[cold])
        val between = proc { autoContrast = false; isotherm = Isotherm(Isotherm.Mode.BETWEEN, 30, 10) }.run(luma, 10, 10)
        // The band 10..30 % catches the 20 % left half, still half the frame, while the unmatched
        // hot half keeps LUT entry 255.
        assertEquals(0.5f, between.isoFraction); assertEquals(pal.lut[255], between.argb[hot])
    }

    @Test
    fun denoiseFiltersBeforeTheHistogram() {
        // Flat 100 with one hot pixel in the middle of 9x9.
        val spot = ByteArray(81) { if (it == 40) 255.toByte() else 100 }
        assertEquals(255, gray(proc { autoContrast = false }.run(spot, 9, 9))[40])
        val median = proc { autoContrast = false; denoise = 1 }.run(spot, 9, 9)
        // The median removes the lone hot pixel, and all 81 histogram counts land on 100, which
        // shows that the histogram is built from the filtered image.
        assertEquals(100, gray(median)[40]); assertEquals(81, median.hist[100])
        // Box 5x5: (24 * 100 + 255) / 25, rounded.
        val box = proc { autoContrast = false; denoise = 2 }.run(spot, 9, 9)
        // No pixel stays at 255 after the box filter, so that bin is empty.
        assertEquals(106, gray(box)[40]); assertEquals(0, box.hist[255])
        // The median keeps a step edge; the box blurs it.
        val step = ByteArray(81) { if (it % 9 < 4) 0 else 200.toByte() }
        val plain = gray(proc { autoContrast = false }.run(step, 9, 9))
        // On a clean step edge the median output equals the unfiltered output exactly, while the
        // box output differs.
        assertArrayEquals(plain, gray(proc { autoContrast = false; denoise = 1 }.run(step, 9, 9)))
        assertFalse(plain.contentEquals(gray(proc { autoContrast = false; denoise = 2 }.run(step, 9, 9))))
    }

    @Test
    fun rotationMatchesTheStoredUprightLuma() {
        val luma = bytes(10, 20, 30, 40, 50, 60) // 3x2
        val cw = proc { autoContrast = false }.run(luma, 3, 2, 90)
        assertEquals(2, cw.width); assertEquals(3, cw.height)
        // A clockwise quarter turn makes each new row read one source column from bottom to top:
        // 40 above 10, then 50 above 20, then 60 above 30.
        assertArrayEquals(intArrayOf(40, 10, 50, 20, 60, 30), gray(cw))
        // Angles round to the nearest quarter turn, negatives included.
        assertArrayEquals(gray(cw), gray(proc { autoContrast = false }.run(luma, 3, 2, 100)))
        // Every quarter turn, with and without front-camera mirroring, must match the stored
        // upright luma pixel for pixel, so the processor and the store agree on orientation.
        for (rot in listOf(0, 90, 180, 270, -90)) for (mirror in listOf(false, true)) {
            val f = proc { autoContrast = false; cameraFacingFront = mirror }.run(luma, 3, 2, rot)
            val up = CaptureStore.uprightLuma(luma, 3, 2, 3, rot, mirror)
            assertEquals("$rot/$mirror", up.width, f.width)
            assertArrayEquals("$rot/$mirror", IntArray(up.data.size) { up.data[it].toInt() and 0xFF }, gray(f))
        }
        // Reduced path: 4x2 to 2x1 block means, then turned.
        val small = proc { autoContrast = false; maxSide = 2 }.run(bytes(0, 20, 40, 60, 80, 100, 120, 140), 4, 2, 90)
        // maxSide 2 halves the 4x2 frame to 2x1 by averaging 2x2 blocks, (0+20+80+100)/4 = 50 and
        // (40+60+120+140)/4 = 90; the turn then stands that row up as a 1x2 column.
        assertEquals(1, small.width); assertArrayEquals(intArrayOf(50, 90), gray(small))
    }
}
