/*
 * Checks GrayPng, a greyscale PNG encoder and decoder with one byte per pixel. A mixed image must
 * round-trip byte for byte with its size. Garbage input, truncated data, a non-grey colour type,
 * or a buffer too short to encode must all throw IllegalArgumentException.
 */
package app.dalrelia.gallery

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GrayPngTest {
    private fun encode(data: ByteArray, w: Int, h: Int) = ByteArrayOutputStream().also { GrayPng.encode(data, w, h, it) }.toByteArray()

    @Test
    fun roundTripKeepsEveryByte() {
        // Gradients, flat areas and noise make the encoder pick different row filters.
        val w = 37; val h = 23
        // Every third row is scrambled by a modular formula and the others are smooth ramps, so
        // rows differ in kind.
        val data = ByteArray(w * h) { i -> if (i / w % 3 == 0) (i * 7919 % 251).toByte() else (i % w * 5 + i / w).toByte() }
        val img = GrayPng.decode(encode(data, w, h))
        assertEquals(w, img.width); assertEquals(h, img.height)
        assertArrayEquals(data, img.data)
    }

    @Test
    fun rejectsWhatItCannotRead() {
        // Offset 8 + 8 + 9 below skips the PNG signature, the IHDR length and type, then width,
        // height and bit depth, landing on the colour type.
        val png = encode(ByteArray(16) { it.toByte() }, 4, 4)
        assertThrows(IllegalArgumentException::class.java) { GrayPng.decode(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)) }
        // Cut inside the IDAT chunk.
        assertThrows(IllegalArgumentException::class.java) { GrayPng.decode(png.copyOf(png.size - 20)) }
        // Colour type 2 (RGB) in IHDR.
        assertThrows(IllegalArgumentException::class.java) { GrayPng.decode(png.copyOf().also { it[8 + 8 + 9] = 2 }) }
        // Too little data for the stated size, and a bad size to encode.
        assertThrows(IllegalArgumentException::class.java) { GrayPng.encode(ByteArray(3), 2, 2, ByteArrayOutputStream()) }
    }
}
