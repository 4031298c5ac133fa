/*
 * Checks the camera screen on the simulated camera in four parts. The intro dialog appears on
 * first launch and again after the settings screen asks for it. Each control changes the picture
 * exactly as the same setting does on a separately built ThermalProcessor. A restart restores
 * every control from Settings. The menu opens four screens and then the intro. Unlike the capture
 * tests, setup leaves the intro unseen, so the first launch shows it.
 */
package app.dalrelia

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.dalrelia.databinding.ActivityMainBinding
import app.dalrelia.engine.Isotherm
import app.dalrelia.engine.Palettes
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.engine.ThermalProcessor
import app.dalrelia.settings.Settings
import app.dalrelia.settings.SettingsActivity
import app.dalrelia.ui.ThermalView
import com.google.android.material.chip.Chip
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Settings.init(app)
        // Cleared preferences give each test the app's default settings and an unseen intro.
        Settings.prefs.edit().clear().commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Waits until [n] frames newer than the one on screen have been shown. */
    private fun frames(a: MainActivity, n: Int = 1): ThermalFrame {
        val view = a.findViewById<ThermalView>(R.id.thermalView)!!
        var last = view.frame
        var seen = 0
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val f = view.frame
            // Returns as soon as the n-th frame object different from the previous one appears;
            // 1000 rounds of about 10 ms bound the wait.
            if (f != null && f !== last) { last = f; if (++seen == n) return f }
            Thread.sleep(10)
        }
        error("no frame")
    }

    private fun bind(a: Activity) = ActivityMainBinding.bind(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    /**
     * Rebuilds the expected picture from the shown raw input: a fresh processor, the configuration
     * lambdas applied in order, then process with the raw input's size, stride and rotation.
     */
    private fun reference(raw: MainActivity.Raw, cfg: List<ThermalProcessor.() -> Unit>): IntArray =
        ThermalProcessor().apply { cfg.forEach { it() } }.process(raw.luma, raw.width, raw.height, raw.stride, raw.rotation).argb

    @Test
    fun simulatedLiveViewAppliesAndKeepsEveryControl() {
        var c = Robolectric.buildActivity(MainActivity::class.java).setup()
        var a = c.get()
        val intro = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(intro.isShowing)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Settings.introSeen)

        // Settings' intro row, then back: the running camera screen shows the intro again, once.
        c.pause().stop()
        val about = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.secAbout)!!
        about.getChildAt(about.childCount - 1).performClick()
        c.restart().resume()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Settings.introSeen)

        frames(a)
        // Under Robolectric no camera can be opened, so frames come from the simulated scene and
        // its chip is shown.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chipSim)!!.visibility)
        val b = bind(a)
        // No smoothing: each frame then equals a fresh processor's output for the same settings.
        b.sliderSmoothing.value = 0f
        // The app's defaults differ from the processor's in resolution and denoise.
        val cfg = mutableListOf<ThermalProcessor.() -> Unit>({ smoothing = 0f; maxSide = 720; denoise = 1 })
        val steps = listOf<Pair<() -> Unit, ThermalProcessor.() -> Unit>>(
            Pair({ b.paletteRow.findViewWithTag<Chip>("lava").performClick() }, { palette = Palettes.byId("lava") }),
            Pair({ b.sliderLevel.value = 30f }, { level = 0.3f }),
            Pair({ b.sliderSpan.value = 60f }, { span = 0.6f }),
            Pair({ b.groupDenoise.check(R.id.btnDenoise2) }, { denoise = 2 }),
            Pair({ b.groupResolution.check(R.id.btnRes0) }, { maxSide = 480 }),
            Pair({ b.swInvert.isChecked = true }, { invertPalette = true }),
            Pair({ b.swIso.isChecked = true }, { isotherm = Isotherm(Isotherm.Mode.ABOVE, 80, 100, Settings.ISO_COLORS[0], true) }),
        )
        for ((act, effect) in steps) {
            act()
            // The second new frame is checked, not the first, because the first may have been
            // rendered before the change took effect.
            val f = frames(a, 2)
            val raw = a.shownRaw!!
            // The assertFalse shows that the step changes the picture; the assertArrayEquals then
            // shows that the matching processor setting accounts for all of the change.
            assertFalse(f.argb contentEquals reference(raw, cfg))
            // Effects accumulate, so each step is checked on top of all the earlier ones, in this
            // order.
            cfg += effect
            assertArrayEquals(reference(raw, cfg), f.argb)
        }

        // A restart reads every control back from Settings, and frames keep those settings.
        c.pause().stop().destroy()
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = c.get()
        // Still two dialogs: the intro was already seen, so a fresh launch does not show it.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        val b2 = bind(a)
        assertTrue(b2.paletteRow.findViewWithTag<Chip>("lava").isChecked)
        assertEquals(30f, b2.sliderLevel.value)
        assertEquals(60f, b2.sliderSpan.value)
        assertEquals(R.id.btnDenoise2, b2.groupDenoise.checkedButtonId)
        assertEquals(R.id.btnRes0, b2.groupResolution.checkedButtonId)
        assertTrue(b2.swInvert.isChecked && b2.swIso.isChecked)
        val f = frames(a, 2)
        assertArrayEquals(reference(a.shownRaw!!, cfg), f.argb)

        // Menu: four screens, then the intro again.
        val targets = listOf("gallery.GalleryActivity", "settings.SettingsActivity", "heat.PhoneHeatActivity", "AboutActivity")
        // Items 0 to 3 must start the listed activities in order; item 4 starts nothing and shows
        // the intro instead, the third dialog.
        for (i in 0..4) {
            b2.btnMenu.performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(i))
            if (i < 4) assertEquals("app.dalrelia." + targets[i], shadowOf(a as Activity).nextStartedActivity.component!!.className)
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size)
    }
}
