/*
 * Runs the heat screen under Robolectric against a fake thermal service, a sticky battery
 * broadcast, shadowed battery current and thermal status, and an empty thermal-zone list. It then
 * checks the readings, the thresholds line, the graph, the alert banner and the CSV export. All
 * fakes must be in place before the activity is built, because sampling starts as soon as it is
 * set up and runs on another thread. waitFor joins that thread to the paused main looper by
 * sleeping and idling in turns, so posted UI updates can land.
 */
package app.dalrelia.heat

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.IThermalService
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import app.dalrelia.BuildConfig
import app.dalrelia.R
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHeatActivityTest {

    /** Lets the sampling thread finish and runs what it posts, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Polls up to 200 times, 25 ms apart, so the wait is about five seconds. Idling the main
        // looper each round runs whatever the sampling thread posted. The last assert fails with
        // "timed out" if the condition never held.
        repeat(200) {
            if (done()) return
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        assertTrue("timed out", done())
    }

    /** Columns of the graph holding the series' line colour (accent). */
    private fun lineColumns(graph: View): Int {
        // Draws the graph into an offscreen bitmap of its laid-out size and counts the x columns
        // that have at least one pixel passing the colour test below. A line drawn across more
        // columns gives a larger count.
        val bmp = Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888)
        graph.draw(Canvas(bmp))
        return (0 until bmp.width).count { x ->
            (0 until bmp.height).any { y ->
                val c = bmp.getPixel(x, y)
                Color.red(c) > 220 && Color.green(c) in 110..160 && Color.blue(c) < 70
            }
        }
    }

    @Test
    fun samplesBatteryDrawsAlertsAndExportsCsv() {
        // A thermal service reporting headroom thresholds for every status past "none",
        // in place before the power manager first binds to it.
        ShadowServiceManager.addBinderService(
            Context.THERMAL_SERVICE, IThermalService::class.java,
            object : IThermalService.Default() {
                // Seven values, one per thermal status. The NaN first slot belongs to "none". The
                // other six pair in order with light through shutdown and are expected back with
                // two decimals, so 0.7f appears as "0.70".
                override fun getThermalHeadroomThresholds() = floatArrayOf(Float.NaN, 0.55f, 0.7f, 1f, 1.2f, 1.35f, 1.5f)
            },
        )
        val app = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 365)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        // The current is expected on screen as 500, a thousand times smaller than the 500_000 set
        // here.
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 500_000)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        // As on this host: no readable thermal zone.
        ThermalZones.dirs = emptyList()
        // unavailable is reset because ThermalZones keeps it between reads. With dirs empty, the
        // next read sets it, which produces the unavailable hardware line checked below.
        ThermalZones.unavailable = false

        val a = Robolectric.buildActivity(PhoneHeatActivity::class.java).setup().get()
        fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
        fun text(id: Int) = v<TextView>(id).text.toString()
        waitFor { text(R.id.batteryValue).isNotEmpty() }

        // EXTRA_TEMPERATURE is in tenths of a degree, so 365 gives 36.5. EXTRA_VOLTAGE is in
        // millivolts, so 4100 gives 4.1.
        assertEquals(a.getString(R.string.heat_battery_value, 36.5f), text(R.id.batteryValue))
        assertEquals(a.getString(R.string.heat_voltage_value, 4.1f), text(R.id.voltageValue))
        assertEquals(a.getString(R.string.heat_current_value, 500), text(R.id.currentValue))
        assertEquals(a.getString(R.string.heat_current_in), text(R.id.currentDir))
        // Power is voltage times current: 4.1 V × 0.5 A = 2.05 W.
        assertEquals(a.getString(R.string.heat_power_value, 2.05f), text(R.id.powerValue))
        // Level 80 of scale 100 appears as a percentage, followed by the charging text with the
        // USB plug name.
        assertEquals(
            "80 % · " + a.getString(R.string.heat_battery_charging_via, a.getString(R.string.heat_plug_usb)),
            text(R.id.batteryExtra),
        )
        assertEquals(a.getString(R.string.heat_status_moderate), text(R.id.statusValue))
        assertEquals(a.getString(R.string.heat_hw_unavailable), text(R.id.hwStatus))
        val names = listOf(
            R.string.heat_status_light, R.string.heat_status_moderate, R.string.heat_status_severe,
            R.string.heat_status_critical, R.string.heat_status_emergency, R.string.heat_status_shutdown,
        ).map { a.getString(it) }
        assertEquals(
            a.getString(R.string.heat_thresholds_device, names.zip(listOf("0.55", "0.70", "1.00", "1.20", "1.35", "1.50")).joinToString(" · ") { "${it.first} ${it.second}" }),
            text(R.id.thresholdsText),
        )

        // Next samples: the line spans the graph.
        val graph = v<View>(R.id.graph)
        // Moving the main clock three seconds ahead lets scheduled sample ticks fire. The graph
        // then has enough points for its line to cover more than half the width.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        waitFor { lineColumns(graph) > graph.width / 2 }

        val banner = v<View>(R.id.alertBanner)
        v<MaterialSwitch>(R.id.alertSwitch).isChecked = true
        assertEquals(View.GONE, banner.visibility)          // 36.5 °C is under the default 42 °C
        // Lowering the limit to 35 puts the 36.5 °C reading above it, so the banner shows at once.
        v<Slider>(R.id.alertSlider).value = 35f
        assertEquals(View.VISIBLE, banner.visibility)

        v<View>(R.id.exportCsv).performClick()
        var chooser: Intent? = null
        // The export finishes off the main thread, so the chooser intent is polled until it has
        // been started.
        waitFor { chooser = shadowOf(a).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The shared file is exposed through a content URI under the app id plus ".heatfiles", not
        // as a file path.
        assertTrue(uri.toString().startsWith("content://${BuildConfig.APPLICATION_ID}.heatfiles/"))
        // Export leaves exactly one file in cache/heat. Row 0 is a header, so at least three rows
        // means at least two samples.
        val rows = File(a.cacheDir, "heat").listFiles()!!.single().readLines()
        assertTrue(rows.size >= 3)
        // battery, no zones, casing estimate, status, current, voltage, power, level
        val r = rows[1].split(",")
        // Column 2 is empty because no zone was read. The casing estimate in column 6 equals the
        // battery's 36.5. Status 2 is the value of THERMAL_STATUS_MODERATE. Voltage is written
        // with three decimals and power with two.
        assertEquals(
            listOf("36.5", "", "36.5", "2", "500", "4.100", "2.05", "80"),
            listOf(r[1], r[2], r[6], r[9], r[10], r[11], r[12], r[13]),
        )
    }
}
