/*
 * Samples the phone's heat every SAMPLE_MS while the screen is started. The main-looper tick sends
 * read() to the single io thread, which collects thermal status and headroom from PowerManager,
 * battery data from the sticky ACTION_BATTERY_CHANGED intent, current from BatteryManager and zone
 * temperatures from ThermalZones, then posts the Reading back to show(). show() appends to the
 * bounded samples list, fills the status, headroom, battery and hardware sections, and ends with
 * refreshGraph(), which redraws the chosen series and the alert banner. onStart and onStop start
 * and stop the loop through running. exportCsv snapshots samples on the main thread, writes them
 * on io and shares the file from the main thread.
 */
package app.dalrelia.heat

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.dalrelia.R
import app.dalrelia.databinding.ActivityPhoneHeatBinding
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Calor del teléfono: mientras la pantalla está visible toma una muestra cada [SAMPLE_MS] (estado y
 * margen térmico, batería, zonas térmicas y carcasa estimada), guarda las últimas [MAX_SAMPLES]
 * para la gráfica y la exportación CSV, y avisa cuando la serie elegida pasa del umbral.
 */
class PhoneHeatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhoneHeatBinding
    /** Reads sysfs, the battery and the thermal service; also writes the CSV. */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "dalrelia-heat") }
    /**
     * Everything posted here runs on the UI thread, the only thread that touches samples, binding
     * and the alert fields.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Muestras guardadas, de la más antigua a la más reciente; solo se tocan en el hilo principal. */
    private val samples = ArrayList<HeatSample>()
    /**
     * Chosen by the chip group; decides both what the graph plots and which value the alert
     * compares.
     */
    private var series = Series.BATTERY
    // The alert lives only while this screen does: Settings has no property for it.
    private var alertOn = false
    /**
     * Threshold in °C, compared with the newest value of the chosen series; every Series yields a
     * temperature.
     */
    private var alertAt = DEFAULT_ALERT_C
    /**
     * Kept across samples: showZones rebuilds the rows on each reading and then reapplies this
     * through applyToggle.
     */
    private var showAll = false
    /**
     * Set in onStart and cleared in onStop; once false, a tick that still runs returns without
     * reading or rescheduling.
     */
    private var running = false

    /**
     * pick pulls the plotted value out of a sample, and refreshGraph uses it for both the graph
     * and the alert check.
     */
    private enum class Series(@param:StringRes val label: Int, val pick: (HeatSample) -> Float) {
        BATTERY(R.string.heat_series_battery, { it.battery }),
        CPU(R.string.heat_series_cpu, { it.cpuMax }),
        CAMERA(R.string.heat_series_camera, { it.camera }),
        SKIN(R.string.heat_series_skin, { it.skinEst }),
    }

    /** Una lectura: la muestra y lo que se muestra sin ir al CSV. */
    private class Reading(
        val sample: HeatSample, val headroomSupported: Boolean, val health: Int, val plugged: Int,
        val batStatus: Int, val zones: ThermalZones.Snapshot?,
    )

    /**
     * Each run queues one read on io and reposts itself after SAMPLE_MS. Reads are therefore
     * requested every 3 s whatever read() takes, including its 550 ms headroom sleep.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            io.execute {
                // A read that throws, including one interrupted by shutdownNow during its sleep,
                // yields null, and no sample is added.
                val r = runCatching { read() }.getOrNull()
                // The result can arrive after the activity is gone, so it is shown only while the
                // activity is alive.
                main.post { if (!isDestroyed && r != null) show(r) }
            }
            // Reposted from the main thread right away, not after the read finishes.
            main.postDelayed(this, SAMPLE_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhoneHeatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // An empty selection or an unknown chip falls back to BATTERY.
        binding.seriesGroup.setOnCheckedStateChangeListener { _, ids ->
            series = when (ids.firstOrNull()) {
                R.id.chipCpu -> Series.CPU
                R.id.chipCamera -> Series.CAMERA
                R.id.chipSkin -> Series.SKIN
                else -> Series.BATTERY
            }
            // Redraws from the stored samples at once instead of waiting for the next tick.
            refreshGraph()
        }
        // The slider starts at DEFAULT_ALERT_C (42 °C) and stays disabled until the alert switch
        // is turned on.
        binding.alertSlider.value = alertAt
        binding.alertSlider.isEnabled = alertOn
        binding.alertThresholdText.text = getString(R.string.heat_alert_threshold, alertAt)
        binding.alertSwitch.setOnCheckedChangeListener { _, on ->
            alertOn = on
            binding.alertSlider.isEnabled = on
            // Redrawing adds or removes the threshold line and rechecks the banner against the
            // latest sample.
            refreshGraph()
        }
        binding.alertSlider.addOnChangeListener { _, value, _ ->
            alertAt = value
            binding.alertThresholdText.text = getString(R.string.heat_alert_threshold, value)
            refreshGraph()
        }
        binding.hwToggle.setOnClickListener {
            showAll = !showAll
            applyToggle()
        }
        binding.exportCsv.setOnClickListener { exportCsv() }

        // Device thresholds are read once, at creation; later samples refresh only the other
        // sections.
        showThresholds()
        // With no samples yet, the newest value is NaN, so the banner stays hidden and only the
        // title and origin are set.
        refreshGraph()
    }

    override fun onStart() {
        super.onStart()
        running = true
        // Posted rather than delayed, so the first reading is requested as soon as the screen
        // starts.
        main.post(tick)
    }

    override fun onStop() {
        super.onStop()
        running = false
        // Drops the pending tick; a read already running on io still posts its result.
        main.removeCallbacks(tick)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts the worker and discards queued reads or CSV writes.
        io.shutdownNow()
    }

    // region Lectura (hilo de trabajo)

    private fun read(): Reading {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Holds -1 below Android Q or when the call throws; statusName shows -1 as unsupported.
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { pm.currentThermalStatus }.getOrDefault(-1)
        } else -1
        // Forecast 0 s means current headroom, where 1.0 is the throttling limit. Supported means
        // the call did not throw on Android R and later, even if it returned NaN.
        var headroom = Float.NaN
        val headroomSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            runCatching { headroom = pm.getThermalHeadroom(0) }.isSuccess

        // With a null receiver this only returns the last sticky battery intent, which can be
        // null, so every extra below has a fallback.
        val bat = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val temp = if (bat?.hasExtra(BatteryManager.EXTRA_TEMPERATURE) == true) {
            // For example, an extra of 312 gives 31.2 °C.
            bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f   // décimas de °C
        } else Float.NaN
        // Millivolts: 3850 gives 3.85 V; a missing or non-positive value gives NaN.
        val mv = bat?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1
        val volts = if (mv > 0) mv / 1000f else Float.NaN
        val raw = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Scaled to percent with integer division: raw 45 on a scale of 50 gives 90; a missing
        // level or a zero scale gives -1.
        val level = if (raw >= 0 && scale > 0) raw * 100 / scale else -1
        // µA, positive while charging; MIN_VALUE where the device does not report it.
        val ua = getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: Int.MIN_VALUE
        // Keeps the sign, so discharging stays negative: -412000 µA gives -412.0 mA.
        val ma = if (ua == Int.MIN_VALUE) Float.NaN else ua / 1000f
        // Power is never negative because direction lives in currentMa: 3.85 V × 412 mA / 1000 ≈
        // 1.59 W. It is NaN if either input is missing.
        val watts = if (ma.isNaN() || volts.isNaN()) Float.NaN else volts * abs(ma) / 1000f

        // Null when no zones could be read; every zone-based field then becomes NaN.
        val zones = ThermalZones.read()
        val board = zones?.group(ThermalZones.Group.BOARD)?.mean
        // Casing estimate: the battery lies against the back cover; board thermistors, where
        // readable, are averaged in.
        val skin = when {
            board == null -> temp
            // Worked example: battery 36 °C and board 40 °C give 38 °C. With no board mean and no
            // battery reading, the result is NaN.
            temp.isNaN() -> board
            else -> (temp + board) / 2f
        }

        var forecast = Float.NaN
        if (headroomSupported) {
            // Android answers NaN to a headroom call made less than 500 ms after the previous one.
            Thread.sleep(HEADROOM_GAP_MS)
            // Headroom predicted FORECAST_S (10) seconds ahead, asked HEADROOM_GAP_MS (550 ms)
            // after the first call. A throwing call leaves NaN.
            forecast = runCatching { pm.getThermalHeadroom(FORECAST_S) }.getOrDefault(Float.NaN)
        }
        val sample = HeatSample(
            wall = System.currentTimeMillis(), battery = temp,
            cpuMax = zones?.group(ThermalZones.Group.CPU)?.max ?: Float.NaN,
            cpuMean = zones?.group(ThermalZones.Group.CPU)?.mean ?: Float.NaN,
            gpuMax = zones?.group(ThermalZones.Group.GPU)?.max ?: Float.NaN,
            camera = zones?.group(ThermalZones.Group.CAMERA)?.max ?: Float.NaN,
            skinEst = skin, headroom = headroom, forecast = forecast, status = status,
            currentMa = ma, voltageV = volts, powerW = watts, level = level,
        )
        // Without a battery intent, health falls back to unknown, plugged to 0 and status to -1.
        return Reading(
            sample, headroomSupported,
            bat?.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
                ?: BatteryManager.BATTERY_HEALTH_UNKNOWN,
            bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0,
            bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1,
            zones,
        )
    }

    // endregion

    // region Presentación

    private fun show(r: Reading) {
        samples.add(r.sample)
        // Bounded queue: adding the 201st sample drops the oldest, so the list never holds more
        // than MAX_SAMPLES.
        if (samples.size > MAX_SAMPLES) samples.removeAt(0)
        val s = r.sample
        val b = binding

        b.statusValue.text = getString(statusName(s.status))
        // Severe and above show as hot, moderate as accent, and everything else, including -1, in
        // the normal text colour.
        b.statusValue.setTextColor(color(
            if (s.status >= PowerManager.THERMAL_STATUS_SEVERE) R.color.hot
            else if (s.status == PowerManager.THERMAL_STATUS_MODERATE) R.color.accent else R.color.text,
        ))
        val desc = statusDesc(s.status)
        // Unsupported (-1) and unknown codes have no description, so the line is hidden.
        b.statusDesc.visibility = if (desc == null) View.GONE else View.VISIBLE
        if (desc != null) b.statusDesc.setText(desc)

        val na = getString(R.string.heat_headroom_na)
        // Label order: unsupported device, then supported but still NaN (calculating), then a real
        // value.
        b.headroomNowLabel.setText(when {
            !r.headroomSupported -> R.string.heat_headroom_unsupported
            s.headroom.isNaN() -> R.string.heat_headroom_calculating
            else -> R.string.heat_headroom_now
        })
        b.headroomValue.text = if (s.headroom.isNaN()) na else "%.2f".format(s.headroom)
        // For example, headroom 0.83 shows "0.83" and 83.
        b.headroomPct.text =
            if (s.headroom.isNaN()) "" else getString(R.string.heat_headroom_pct, (s.headroom * 100).roundToInt())
        b.forecastValue.text = getString(
            R.string.heat_headroom_forecast, if (s.forecast.isNaN()) na else "%.2f".format(s.forecast),
        )
        // Hot once headroom reaches the 1.0 limit; NaN fails the comparison and stays accent.
        b.headroomBar.setValues(s.headroom, s.forecast, color(if (s.headroom >= 1f) R.color.hot else R.color.accent))

        showBattery(r)
        b.skinRow.visibility = if (s.skinEst.isNaN()) View.GONE else View.VISIBLE
        // The value is formatted even while the row is hidden.
        b.skinValue.text = getString(R.string.heat_skin_value, s.skinEst)
        showZones(r.zones)
        refreshGraph()
    }

    private fun showBattery(r: Reading) {
        val s = r.sample
        val b = binding
        if (s.battery.isNaN()) {
            b.batteryValue.setText(R.string.heat_battery_unknown)
            b.batteryRange.visibility = View.GONE
        } else {
            b.batteryValue.text = getString(R.string.heat_battery_value, s.battery)
            b.batteryRange.visibility = View.VISIBLE
            b.batteryRange.setText(when {
                // Bands: 33 °C normal, 38 °C warm, 43 °C hot, 45 °C and above very hot.
                s.battery < 35f -> R.string.heat_range_normal
                s.battery < 40f -> R.string.heat_range_warm
                s.battery < 45f -> R.string.heat_range_hot
                else -> R.string.heat_range_very_hot
            })
        }
        b.batteryHealth.text = getString(R.string.heat_health, getString(when (r.health) {
            BatteryManager.BATTERY_HEALTH_GOOD -> R.string.heat_health_good
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> R.string.heat_health_overheat
            BatteryManager.BATTERY_HEALTH_DEAD -> R.string.heat_health_dead
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> R.string.heat_health_over_voltage
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> R.string.heat_health_failure
            BatteryManager.BATTERY_HEALTH_COLD -> R.string.heat_health_cold
            else -> R.string.heat_health_unknown
        }))
        // Any other plug code, including 0, counts as no charger source.
        val plug = when (r.plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> R.string.heat_plug_ac
            BatteryManager.BATTERY_PLUGGED_USB -> R.string.heat_plug_usb
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> R.string.heat_plug_wireless
            else -> 0
        }
        // Precedence: full beats plugged; a known plug names the source; the charging status alone
        // gives the generic text.
        val charge = when {
            r.batStatus == BatteryManager.BATTERY_STATUS_FULL -> getString(R.string.heat_battery_full)
            plug != 0 -> getString(R.string.heat_battery_charging_via, getString(plug))
            r.batStatus == BatteryManager.BATTERY_STATUS_CHARGING -> getString(R.string.heat_battery_charging)
            else -> null
        }
        val level = if (s.level >= 0) getString(R.string.heat_battery_level, s.level) else null
        // Empty when neither level nor charge state is known.
        b.batteryExtra.text = listOfNotNull(level, charge).joinToString(" · ")

        val na = getString(R.string.heat_current_na)
        if (s.currentMa.isNaN()) {
            b.currentValue.text = na
            b.currentDir.text = ""
        } else {
            // Rounded before the sign test, so -0.4 mA shows as 0 with the idle direction; the
            // value shows magnitude only.
            val ma = s.currentMa.roundToInt()
            b.currentValue.text = getString(R.string.heat_current_value, abs(ma))
            b.currentDir.setText(when {
                ma > 0 -> R.string.heat_current_in
                ma < 0 -> R.string.heat_current_out
                else -> R.string.heat_current_idle
            })
        }
        b.voltageValue.text = if (s.voltageV.isNaN()) na else getString(R.string.heat_voltage_value, s.voltageV)
        b.powerValue.text = if (s.powerW.isNaN()) na else getString(R.string.heat_power_value, s.powerW)
    }

    /** Una fila por grupo de zonas y, tras `hwToggle`, una por zona. */
    private fun showZones(z: ThermalZones.Snapshot?) {
        val b = binding
        // Rows are rebuilt on every sample, so both containers are emptied first to avoid
        // duplicates.
        b.hwGroups.removeAllViews()
        b.hwAll.removeAllViews()
        // Without zones the whole hardware block, including the toggle, is hidden.
        if (z == null) {
            b.hwStatus.setText(R.string.heat_hw_unavailable)
            b.hwGroups.visibility = View.GONE
            b.hwToggle.visibility = View.GONE
            b.hwAll.visibility = View.GONE
            return
        }
        b.hwStatus.text = resources.getQuantityString(R.plurals.heat_hw_count, z.zones.size, z.zones.size)
        for (g in z.groups) {
            // CPU rows show max and mean; the other groups show max only.
            val value = if (g.group == ThermalZones.Group.CPU) getString(R.string.heat_hw_cpu_value, g.max, g.mean)
            else getString(R.string.heat_hw_value, g.max)
            b.hwGroups.addView(row(getString(g.group.label), getString(R.string.heat_hw_tag, g.count), value))
        }
        // Every zone gets a row in hwAll; applyToggle decides whether that list is visible.
        for (zone in z.zones) b.hwAll.addView(row(zone.type, null, getString(R.string.heat_hw_value, zone.celsius)))
        b.hwGroups.visibility = if (z.groups.isEmpty()) View.GONE else View.VISIBLE
        b.hwToggle.visibility = View.VISIBLE
        // Restores the visibility of hwAll, which the null branch may have hidden on an earlier
        // sample.
        applyToggle()
    }

    private fun applyToggle() {
        binding.hwAll.visibility = if (showAll) View.VISIBLE else View.GONE
        binding.hwToggle.setText(if (showAll) R.string.heat_hw_hide_all else R.string.heat_hw_show_all)
        binding.hwToggle.setIconResource(if (showAll) R.drawable.heat_ic_collapse else R.drawable.heat_ic_expand)
    }

    /**
     * The name takes the remaining width (weight 1), an optional tag pill follows, and the value
     * sits at the end. -2 is WRAP_CONTENT.
     */
    private fun row(name: String, tag: String?, value: String): LinearLayout {
        val row = LinearLayout(this)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(3), 0, dp(3))
        row.addView(label(name, R.color.text), LinearLayout.LayoutParams(0, -2, 1f))
        if (tag != null) row.addView(label(tag, R.color.accent).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            background = ContextCompat.getDrawable(context, R.drawable.heat_bg_tag)
            setPadding(dp(6), dp(1), dp(6), dp(1))
        }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
        row.addView(label(value, R.color.text))
        return row
    }

    private fun label(text: String, colorRes: Int) = TextView(this).apply {
        this.text = text
        setTextColor(color(colorRes))
    }

    /** Gráfica de la serie elegida con el umbral si la alerta está activa, y el aviso. */
    private fun refreshGraph() {
        val b = binding
        b.graphTitle.text = getString(R.string.heat_graph_title, getString(series.label))
        // The origin text gets the sampling interval in seconds: 3000 / 1000 = 3.
        b.graphOrigin.text = getString(
            if (series == Series.SKIN) R.string.heat_graph_origin_skin else R.string.heat_graph_origin,
            (SAMPLE_MS / 1000).toInt(),
        )
        // NaN as the threshold means alert off.
        b.graph.setData(samples, series.pick, if (alertOn) alertAt else Float.NaN)

        // Only the newest sample counts. NaN never exceeds the threshold, so a missing reading
        // cannot raise the banner. Battery 43.1 °C against 42 does.
        val v = samples.lastOrNull()?.let(series.pick) ?: Float.NaN
        val alert = alertOn && v > alertAt
        b.alertBanner.visibility = if (alert) View.VISIBLE else View.GONE
        if (alert) b.alertText.text = getString(R.string.heat_alert_banner, getString(series.label), v, alertAt)
    }

    /** Umbrales del margen que da el dispositivo (Android 15+); si no, los de la barra por defecto. */
    private fun showThresholds() {
        // Available from Android 15 as a map from thermal status to headroom; a throwing call is
        // treated like no map.
        val map = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            runCatching { (getSystemService(POWER_SERVICE) as PowerManager).thermalHeadroomThresholds }.getOrNull()
        } else null
        if (map.isNullOrEmpty()) {
            binding.thresholdsText.setText(R.string.heat_thresholds_default)
            return
        }
        // A status the device leaves out gives NaN.
        fun at(status: Int) = map[status] ?: Float.NaN
        binding.headroomBar.setThresholds(
            at(PowerManager.THERMAL_STATUS_LIGHT), at(PowerManager.THERMAL_STATUS_MODERATE),
            at(PowerManager.THERMAL_STATUS_SEVERE), at(PowerManager.THERMAL_STATUS_CRITICAL),
        )
        binding.thresholdsText.text = getString(
            R.string.heat_thresholds_device,
            // The framework's ArrayMap can't copy its entries to an array: sort its keys instead.
            map.keys.sorted().joinToString(" · ") { "${getString(statusName(it))} %.2f".format(at(it)) },
        )
    }

    /**
     * -1 is the value read() uses when no thermal status is available.
     */
    private fun statusName(status: Int) = when (status) {
        -1 -> R.string.heat_status_unsupported
        PowerManager.THERMAL_STATUS_NONE -> R.string.heat_status_normal
        PowerManager.THERMAL_STATUS_LIGHT -> R.string.heat_status_light
        PowerManager.THERMAL_STATUS_MODERATE -> R.string.heat_status_moderate
        PowerManager.THERMAL_STATUS_SEVERE -> R.string.heat_status_severe
        PowerManager.THERMAL_STATUS_CRITICAL -> R.string.heat_status_critical
        PowerManager.THERMAL_STATUS_EMERGENCY -> R.string.heat_status_emergency
        PowerManager.THERMAL_STATUS_SHUTDOWN -> R.string.heat_status_shutdown
        else -> R.string.heat_status_unknown
    }

    private fun statusDesc(status: Int): Int? = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> R.string.heat_status_desc_normal
        PowerManager.THERMAL_STATUS_LIGHT -> R.string.heat_status_desc_light
        PowerManager.THERMAL_STATUS_MODERATE -> R.string.heat_status_desc_moderate
        PowerManager.THERMAL_STATUS_SEVERE -> R.string.heat_status_desc_severe
        PowerManager.THERMAL_STATUS_CRITICAL -> R.string.heat_status_desc_critical
        PowerManager.THERMAL_STATUS_EMERGENCY -> R.string.heat_status_desc_emergency
        PowerManager.THERMAL_STATUS_SHUTDOWN -> R.string.heat_status_desc_shutdown
        else -> null
    }

    // endregion

    private fun exportCsv() {
        if (samples.isEmpty()) {
            Snackbar.make(binding.root, R.string.heat_csv_empty, Snackbar.LENGTH_SHORT).show()
            return
        }
        // Snapshot taken on the main thread, because samples keeps changing there while io writes
        // the file.
        val copy = ArrayList(samples)
        val ctx = applicationContext
        io.execute {
            val uri = runCatching { HeatCsv.write(ctx, copy) }.getOrNull()
            main.post {
                if (isDestroyed) return@post
                // A failed write (null uri) and a failed share both end in the same error message.
                val shared = uri != null && runCatching { HeatCsv.share(this, uri) }.isSuccess
                if (!shared) Snackbar.make(binding.root, R.string.heat_csv_error, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun color(res: Int) = ContextCompat.getColor(this, res)

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25 + 0.5, which truncates to 8.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        const val SAMPLE_MS = 3000L
        /** 10 minutos de muestras. */
        const val MAX_SAMPLES = 200
        // Seconds ahead for the second headroom call.
        const val FORECAST_S = 10
        // Pause between the two headroom calls in read().
        const val HEADROOM_GAP_MS = 550L
        // Starting alert threshold in °C.
        const val DEFAULT_ALERT_C = 42f
    }
}
