/*
 * Builds the settings screen in code. render() clears each section card and adds one row per
 * preference; each row is bound to a Settings property by switchRow, sliderRow, choiceRow or
 * colourRow, which read the stored value when built and write on every change. row() supplies the
 * shared title and summary layout, dividers and click ripple. The isotherm switch and mode rows
 * trigger rerender because other rows depend on them, and reset writes defaults and then calls
 * render() again. Settings.init must run before render reads anything.
 */
package app.dalrelia.settings

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dalrelia.AboutActivity
import app.dalrelia.R
import app.dalrelia.databinding.ActivitySettingsBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty0

/**
 * Every preference a user sets, one row each, built into the section cards. Each row shows the
 * stored value and writes through [Settings]; the camera screen reads them on its next frame.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Density multiplier for dp sizes: 12 dp at density 2.0 is 24 px.
     */
    private val dp by lazy { resources.displayMetrics.density }
    /**
     * Resource id of the theme's selectable background, used as the ripple on clickable rows.
     */
    private val ripple by lazy {
        TypedValue().also { theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }.resourceId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before render(), which reads every property.
        Settings.init(applicationContext)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnReset.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.set_reset_title)
                .setMessage(R.string.set_reset_msg)
                .setNegativeButton(R.string.set_reset_cancel, null)
                .setPositiveButton(R.string.set_reset_ok) { _, _ ->
                    // reset() keeps the intro and camera-request flags.
                    Settings.reset()
                    // Redraws so every control shows the reset values.
                    render()
                    toast(R.string.set_reset_done)
                }
                .show()
        }
        render()
    }

    /** (Re)builds every row from the stored values. */
    private fun render() {
        val b = binding
        val s = Settings
        // Cleared first so render() can run again without stacking rows and dividers.
        listOf(b.secScreen, b.secImage, b.secMeasure, b.secIsotherm, b.secAlarm, b.secCapture, b.secAbout)
            .forEach { it.removeAllViews() }

        switchRow(b.secScreen, R.string.set_screen_on, R.string.set_screen_on_sub, s::keepScreenOn)
        switchRow(b.secScreen, R.string.set_fps, null, s::showFps)
        switchRow(b.secScreen, R.string.set_grid, R.string.set_grid_sub, s::gridLines)

        switchRow(b.secImage, R.string.set_invert, R.string.set_invert_sub, s::invertPalette)
        switchRow(b.secImage, R.string.set_auto, R.string.set_auto_sub, s::autoContrast)
        // Continuous range from 0 to 0.95, shown as a percentage: 0.5 shows 50 %.
        sliderRow(b.secImage, R.string.set_smoothing, R.string.set_smoothing_sub, 0f, 0.95f, 0f, s.smoothing, ::percent) { s.smoothing = it }
        // The stored Int is the index of the chosen label: 0 off, 1 soft, 2 strong.
        choiceRow(b.secImage, R.string.set_denoise, R.string.set_denoise_sub,
            intArrayOf(R.string.set_denoise_off, R.string.set_denoise_soft, R.string.set_denoise_strong), s::denoise)
        choiceRow(b.secImage, R.string.set_resolution, R.string.set_resolution_sub,
            intArrayOf(R.string.set_res_fast, R.string.set_res_balanced, R.string.set_res_high), s::resolution)
        switchRow(b.secImage, R.string.set_edges, R.string.set_edges_sub, s::edges)
        sliderRow(b.secImage, R.string.set_edge_strength, null, 0f, 1f, 0f, s.edgeStrength, ::percent) { s.edgeStrength = it }

        switchRow(b.secMeasure, R.string.set_crosshair, R.string.set_crosshair_sub, s::crosshair)
        switchRow(b.secMeasure, R.string.set_markers, R.string.set_markers_sub, s::markers)

        // The alarm summary, the first threshold's name and the second threshold depend on these two.
        switchRow(b.secIsotherm, R.string.set_iso_enabled, R.string.set_iso_enabled_sub, s::isoEnabled, ::rerender)
        choiceRow(b.secIsotherm, R.string.set_iso_mode, null,
            intArrayOf(R.string.set_iso_above, R.string.set_iso_below, R.string.set_iso_between), s::isoMode, ::rerender)
        // Between mode renames the first threshold and adds a second one.
        val between = s.isoMode == Settings.ISO_BETWEEN
        sliderRow(b.secIsotherm, if (between) R.string.set_iso_a_between else R.string.set_iso_a, null,
            0f, 100f, 1f, s.isoA.toFloat(), ::rel) { s.isoA = it.roundToInt() }
        if (between) sliderRow(b.secIsotherm, R.string.set_iso_b, null, 0f, 100f, 1f, s.isoB.toFloat(), ::rel) { s.isoB = it.roundToInt() }
        colourRow(b.secIsotherm)
        switchRow(b.secIsotherm, R.string.set_iso_keep, R.string.set_iso_keep_sub, s::isoKeepPalette)

        // The summary depends on isoEnabled, which is one reason the isotherm switch rerenders.
        switchRow(b.secAlarm, R.string.set_alarm_enabled,
            if (s.isoEnabled) R.string.set_alarm_enabled_sub else R.string.set_alarm_needs_iso, s::alarmEnabled)
        // Range 0.001–0.2 shown as a percentage with decimals: 0.015 shows 1.5.
        sliderRow(b.secAlarm, R.string.set_alarm_fraction, R.string.set_alarm_fraction_sub, 0.001f, 0.2f, 0f,
            s.alarmMinFraction, { getString(R.string.set_value_percent_dec, it * 100f) }) { s.alarmMinFraction = it }
        switchRow(b.secAlarm, R.string.set_alarm_vibrate, R.string.set_alarm_vibrate_sub, s::alarmVibrate)

        // Range 70–100 with step 1, stored as an Int.
        sliderRow(b.secCapture, R.string.set_jpeg, null, 70f, 100f, 1f, s.jpegQuality.toFloat(),
            { getString(R.string.set_value_plain, it.roundToInt()) }) { s.jpegQuality = it.roundToInt() }
        switchRow(b.secCapture, R.string.set_raw, R.string.set_raw_sub, s::saveRawData)
        switchRow(b.secCapture, R.string.set_shutter, null, s::shutterSound)

        row(b.secAbout, R.string.set_about, R.string.set_about_sub) { startActivity(Intent(this, AboutActivity::class.java)) }
        // An action row, not a switch: it only clears the flag.
        row(b.secAbout, R.string.set_intro, R.string.set_intro_sub) {
            Settings.introSeen = false
            toast(R.string.set_intro_done)
        }
    }

    // Posted: the row whose listener asks for it is still dispatching.
    private fun rerender() {
        // render() removes every row, including the one whose listener is still running, so the
        // rebuild waits for the next loop.
        binding.root.post { render() }
    }

    private fun percent(v: Float) = getString(R.string.set_value_percent, (v * 100f).roundToInt())
    private fun rel(v: Float) = getString(R.string.set_value_rel, v.roundToInt())
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private fun text(s: String, sp: Float, colour: Int) = TextView(this).apply {
        text = s
        textSize = sp
        setTextColor(getColor(colour))
    }

    /** A row (title, optional summary, optional view at the end); further views go below it. */
    private fun row(sec: LinearLayout, title: Int, sub: Int?, end: View? = null, onClick: (() -> Unit)? = null): LinearLayout {
        // A divider goes before every row except the first. It is at least 1 px tall, since
        // density 0.75 would otherwise give 0.
        if (sec.childCount > 0) sec.addView(View(this).apply { setBackgroundColor(getColor(R.color.settings_divider)) },
            MATCH_PARENT, maxOf(1, dp.toInt()))
        val texts = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(getString(title), 16f, R.color.text))
            if (sub != null) addView(text(getString(sub), 13f, R.color.muted))
        }
        val head = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (end != null) addView(end)
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (12 * dp).toInt()
            setPadding(0, pad, 0, pad)
            addView(head)
            // Only rows with an action get the ripple and a click listener.
            if (onClick != null) {
                setBackgroundResource(ripple)
                setOnClickListener { onClick() }
            }
            // The row adds itself to the section and is returned, so callers can append controls
            // under the header.
            sec.addView(this)
        }
    }

    private fun switchRow(sec: LinearLayout, title: Int, sub: Int?, prop: KMutableProperty0<Boolean>, then: () -> Unit = {}) {
        val sw = MaterialSwitch(this).apply {
            // The value is set before the listener exists, so filling the switch writes nothing
            // and does not rerender.
            isChecked = prop.get()
            contentDescription = getString(title)
            setOnCheckedChangeListener { _, on -> prop.set(on); then() }
        }
        // Tapping anywhere on the row toggles the switch, which goes through the same listener and
        // write.
        row(sec, title, sub, sw) { sw.toggle() }
    }

    private fun sliderRow(sec: LinearLayout, title: Int, sub: Int?, from: Float, to: Float, step: Float,
                          value: Float, label: (Float) -> String, set: (Float) -> Unit) {
        // Value text at the row's end, updated together with the stored value.
        val shown = text(label(value), 14f, R.color.accent)
        val slider = Slider(this).apply {
            valueFrom = from
            valueTo = to
            stepSize = step
            // Set after the range and step it must fit.
            this.value = value
            contentDescription = getString(R.string.set_slider_cd, getString(title))
            setLabelFormatter { label(it) }
            // Added after the initial value, so building the slider does not write back.
            addOnChangeListener { _, v, _ -> set(v); shown.text = label(v) }
        }
        row(sec, title, sub, shown).addView(slider, MATCH_PARENT, WRAP_CONTENT)
    }

    private fun choiceRow(sec: LinearLayout, title: Int, sub: Int?, labels: IntArray, prop: KMutableProperty0<Int>, then: () -> Unit = {}) {
        val group = MaterialButtonToggleGroup(this).apply {
            isSingleSelection = true
            // Exactly one button is always checked.
            isSelectionRequired = true
        }
        labels.forEach {
            val button = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
            button.text = getString(it)
            // Each button needs an id because check() and the listener work by id.
            button.id = View.generateViewId()
            val pad = (6 * dp).toInt()
            button.setPaddingRelative(pad, button.paddingTop, pad, button.paddingBottom)
            group.addView(button, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        // The stored Int is used as a child index, so it must lie between 0 and labels.size - 1.
        group.check(group.getChildAt(prop.get()).id)
        // Uncheck events are ignored. The index of the newly checked button is stored, and the
        // initial check() above runs before this listener exists.
        group.addOnButtonCheckedListener { g, id, checked ->
            if (checked) { prop.set(g.indexOfChild(g.findViewById(id))); then() }
        }
        row(sec, title, sub).addView(group, MATCH_PARENT, WRAP_CONTENT)
    }

    /** Swatches of Settings.ISO_COLORS; the stored one wears a ring. */
    private fun colourRow(sec: LinearLayout) {
        // Matched to ISO_COLORS by index, so both must be in the same order.
        val names = intArrayOf(R.string.set_color_magenta, R.string.set_color_cyan, R.string.set_color_lime,
            R.string.set_color_yellow, R.string.set_color_red, R.string.set_color_white)
        val strip = LinearLayout(this)
        // Repaints every swatch: the stored colour gets a 3 dp accent ring and a description with
        // the selected wording.
        fun paint() = Settings.ISO_COLORS.forEachIndexed { i, c ->
            val on = Settings.isoColor == c
            strip.getChildAt(i).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(c)
                    if (on) setStroke((3 * dp).toInt(), getColor(R.color.accent))
                }
                contentDescription = getString(names[i]).let { if (on) getString(R.string.set_color_selected, it) else it }
            }
        }
        // Each swatch is 32 dp square, with 8 dp above and 14 dp after it.
        Settings.ISO_COLORS.forEach { c ->
            val size = (32 * dp).toInt()
            // A click writes the colour and repaints only this strip; the rest of the screen is
            // not rebuilt.
            strip.addView(View(this).apply { setOnClickListener { Settings.isoColor = c; paint() } },
                LinearLayout.LayoutParams(size, size).apply { setMargins(0, (8 * dp).toInt(), (14 * dp).toInt(), 0) })
        }
        // Must run after the swatches exist, since paint() looks them up with getChildAt.
        paint()
        row(sec, R.string.set_iso_color, null).addView(strip)
    }
}
