/*
 * Checks that every palette has a unique id and a 256-entry, fully opaque LUT whose two ends
 * differ. It also checks that an unknown id falls back to hierro, that a LUT of the wrong size is
 * rejected, and that each isotherm mode matches its thresholds inclusively.
 */
package app.dalrelia.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PalettesIsothermTest {
    @Test
    fun palettesAreDistinctOpaqueLuts() {
        assertEquals(Palettes.all.size, Palettes.all.map { it.id }.toSet().size)
        for (p in Palettes.all) {
            assertEquals(256, p.lut.size)
            // ushr 24 leaves only the alpha byte, which must be 0xFF in every entry.
            assertTrue(p.lut.all { it ushr 24 == 0xFF })
            assertTrue(p.lut[0] != p.lut[255])
        }
        assertEquals("hierro", Palettes.byId("no-existe").id)
        assertEquals("arcoiris", Palettes.byId("arcoiris").id)
        assertThrows(IllegalArgumentException::class.java) { Palette("x", "x", IntArray(10)) }
    }

    @Test
    fun isothermModes() {
        val above = Isotherm(Isotherm.Mode.ABOVE, 80)
        assertTrue(above.matches(80)); assertFalse(above.matches(79))
        val below = Isotherm(Isotherm.Mode.BELOW, 20)
        assertTrue(below.matches(20)); assertFalse(below.matches(21))
        // Thresholds given in any order mark the same inclusive band.
        val between = Isotherm(Isotherm.Mode.BETWEEN, 80, 20)
        assertTrue(between.matches(20) && between.matches(80)); assertFalse(between.matches(81))
        assertTrue(Isotherm(Isotherm.Mode.ABOVE, 150).matches(100))
    }
}
