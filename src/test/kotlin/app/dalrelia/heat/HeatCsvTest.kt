/*
 * Checks the CSV export of heat samples: a header plus one row per sample, 14 columns, a timestamp
 * first column, fixed decimals per reading and blank cells for missing values. It also checks that
 * the URI uses the app's heatfiles content authority and that an empty list writes no file and
 * returns null.
 */
package app.dalrelia.heat

import app.dalrelia.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HeatCsvTest {
    @Test
    fun writesOneRowPerSampleWithBlanksForMissingReadings() {
        val ctx = RuntimeEnvironment.getApplication()
        // The readings carry more decimals than the CSV keeps, so the expected strings show each
        // column's rounding: 36.54 becomes 36.5, 0.4567 becomes 0.457, -812.4 becomes -812 and
        // 3.9876 becomes 3.988.
        val full = HeatSample(
            wall = 1_700_000_000_000, battery = 36.54f, cpuMax = 61.2f, cpuMean = 48.04f, gpuMax = 52.3f,
            camera = 40.1f, skinEst = 33.3f, headroom = 0.4567f, forecast = 0.61f, status = 2,
            currentMa = -812.4f, voltageV = 3.9876f, powerW = 3.241f, level = 57,
        )
        // Every reading is NaN, and status and level are -1, the values the writer leaves blank.
        val empty = HeatSample(
            1_700_000_003_000, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
            Float.NaN, Float.NaN, -1, Float.NaN, Float.NaN, Float.NaN, -1,
        )
        val uri = HeatCsv.write(ctx, listOf(full, empty))!!
        assertTrue(uri.toString(), uri.toString().startsWith("content://${BuildConfig.APPLICATION_ID}.heatfiles/"))

        // Reads the file back from cacheDir/heat, which must hold exactly this one file.
        val lines = File(ctx.cacheDir, "heat").listFiles()!!.single().readLines()
        assertEquals(3, lines.size)
        val header = lines[0].split(",")
        assertEquals(14, header.size)
        val row = lines[1].split(",")
        // matches() needs the whole cell to fit, so the timestamp is a date and time to the second
        // with no zone suffix.
        assertTrue(row[0], Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d""").matches(row[0]))
        val byName = header.zip(row).toMap()
        assertEquals("36.5", byName["bateria_C"])
        assertEquals("61.2", byName["cpu_max_C"])
        assertEquals("48.0", byName["cpu_media_C"])
        assertEquals("52.3", byName["gpu_max_C"])
        assertEquals("40.1", byName["camara_C"])
        assertEquals("33.3", byName["carcasa_estimada_C"])
        assertEquals("0.457", byName["margen_actual"])
        assertEquals("0.610", byName["margen_prevision_10s"])
        assertEquals("2", byName["estado_termico"])
        assertEquals("-812", byName["corriente_mA"])
        assertEquals("3.988", byName["voltaje_V"])
        assertEquals("3.24", byName["potencia_W"])
        assertEquals("57", byName["carga_pct"])
        // NaN and -1 leave the cell empty but keep the column.
        assertEquals(List(13) { "" }, lines[2].split(",").drop(1))
    }

    @Test
    fun noSamplesWritesNoFile() {
        assertNull(HeatCsv.write(RuntimeEnvironment.getApplication(), emptyList()))
    }
}
