/*
 * Checks ThermalZones against real files in a temporary folder. It covers how one temp file is
 * parsed into degrees, how a list of zone directories becomes a snapshot grouped and ordered by
 * Group, and how the shared unavailable flag reacts to unreadable versus absent zones. The tests
 * set ThermalZones.dirs and unavailable directly, so each test must reset them first.
 */
package app.dalrelia.heat

import app.dalrelia.heat.ThermalZones.Group
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ThermalZonesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Makes a zone directory holding only a "temp" file. It is paired with its type name the way
     * ThermalZones.dirs expects.
     */
    private fun zone(type: String, temp: String): Pair<File, String> {
        val dir = tmp.newFolder()
        File(dir, "temp").writeText(temp)
        return dir to type
    }

    /**
     * The file name comes from the text's hash, so each input gets its own file. A null input
     * writes nothing, so the read sees a missing file.
     */
    private fun celsius(text: String?): Float? {
        val f = File(tmp.root, "t${text.hashCode()}")
        if (text != null) f.writeText(text)
        return ThermalZones.readCelsius(f)
    }

    @Test
    fun parsesDegreesAndMillidegrees() {
        // Values large enough to be millidegrees are divided by 1000: 45000 gives 45 and 250 gives
        // 0.25. Small values such as 45 and -5 are kept as degrees. Surrounding whitespace is
        // ignored.
        assertEquals(45f, celsius("45000"))
        assertEquals(38.5f, celsius(" 38500\n"))
        assertEquals(45f, celsius("45"))
        assertEquals(-5f, celsius("-5"))
        assertEquals(0.25f, celsius("250"))
        // Zero, out of range, not a number, no file: no reading.
        for (bad in listOf("0", "151000", "-41000", "abc", null)) assertNull(bad, celsius(bad))
    }

    @Test
    fun groupsAndSortsZones() {
        ThermalZones.unavailable = false
        ThermalZones.dirs = listOf(
            zone("xo-therm", "40000"), zone("cpu-1", "55000"), zone("gpu0", "50000"),
            zone("CPUSS-0", "45000"), zone("battery", "30"), zone("camera-x", "0"),
        )
        // The camera zone reads 0, which counts as no reading, so that zone is left out and there
        // is no CAMERA group.
        val snap = ThermalZones.read()!!
        // Grouped zones in Group order, ungrouped last; the zero reading is dropped.
        assertEquals(listOf("CPUSS-0", "cpu-1", "gpu0", "battery", "xo-therm"), snap.zones.map { it.type })
        val cpu = snap.group(Group.CPU)!!
        // Type matching ignores case, so CPUSS-0 (45) and cpu-1 (55) are both CPU: max 55, mean
        // (45 + 55) / 2 = 50, count 2.
        assertEquals(listOf(55f, 50f, 2f), listOf(cpu.max, cpu.mean, cpu.count.toFloat()))
        assertEquals(50f, snap.group(Group.GPU)!!.max)
        assertEquals(30f, snap.group(Group.BATTERY)!!.max)
        assertNull(snap.group(Group.CAMERA))
        assertEquals(listOf(Group.CPU, Group.GPU, Group.BATTERY), snap.groups.map { it.group })

        // skin-therm matches no group and maps to null, so a zone like it would be listed after
        // all grouped zones.
        val types = listOf("nsp0", "mdmss0", "modem1", "camera-0", "ddr", "sys-therm-2", "batt_therm", "skin-therm")
        assertEquals(
            listOf(Group.NPU, Group.MODEM, Group.MODEM, Group.CAMERA, Group.MEMORY, Group.BOARD, Group.BATTERY, null),
            types.map { Group.of(it) },
        )
    }

    @Test
    fun unreadableZonesRetryButNoZonesIsFinal() {
        ThermalZones.unavailable = false
        ThermalZones.dirs = listOf(zone("cpu-0", "0"))
        // A zone that exists but reads nothing gives null without setting unavailable, so later
        // reads try again.
        assertNull(ThermalZones.read())
        assertFalse(ThermalZones.unavailable)

        ThermalZones.dirs = emptyList()
        assertNull(ThermalZones.read())
        // No zone directories at all sets unavailable. After that, read stays null even once a
        // readable zone is added.
        assertTrue(ThermalZones.unavailable)
        ThermalZones.dirs = listOf(zone("cpu-0", "40000"))
        assertNull(ThermalZones.read())
    }
}
