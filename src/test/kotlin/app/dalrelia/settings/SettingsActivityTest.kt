/*
 * Drives SettingsActivity's rows and checks that each control writes through to Settings and that
 * dependent rows rebuild. Controls are located by walking a section's view tree for a widget class
 * and taking one by index, so the tests depend on the order the rows are built in. Each test
 * starts from reset settings with the intro already marked as seen.
 */
package app.dalrelia.settings

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dalrelia.AboutActivity
import app.dalrelia.R
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Collects every view of class c in pre-order: the view itself first, then each child's
     * subtree from left to right. Indexes like [0] or [1] used below rely on this order.
     */
    private fun <T : View> View.all(c: Class<T>): List<T> =
        (if (c.isInstance(this)) listOf(c.cast(this)!!) else emptyList()) +
            (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(c) } else emptyList())

    private fun View.texts() = all(TextView::class.java).map { it.text.toString() }

    @Before
    fun clean() {
        // Settings keeps static state across tests, so it is initialised and reset each time.
        // Reset leaves the intro flag alone, which is why it is set here.
        Settings.init(RuntimeEnvironment.getApplication())
        Settings.reset()
        Settings.introSeen = true
    }

    @Test
    fun rowsWriteSettingsAndResetReturnsDefaults() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val sec = { id: Int -> a.findViewById<LinearLayout>(id)!! }

        // The screen switch starts on, so one click turns keepScreenOn off.
        sec(R.id.secScreen).all(MaterialSwitch::class.java)[0].performClick()
        assertFalse(Settings.keepScreenOn)
        // The slider writes the quality at once, and the row's label shows the new value as text.
        sec(R.id.secCapture).all(Slider::class.java)[0].value = 75f
        assertEquals(75, Settings.jpegQuality)
        assertTrue(sec(R.id.secCapture).texts().contains("75"))
        // In the image section the second toggle group is resolution, and its third button (index
        // 2) stands for a 960 px long side.
        sec(R.id.secImage).all(MaterialButtonToggleGroup::class.java)[1].getChildAt(2).performClick()
        assertEquals(960, Settings.maxSide)
        val lime = a.getString(R.string.set_color_lime)
        // Colour swatches carry their name as content description. The chosen swatch's description
        // is then rewritten with set_color_selected, so it is found by its prefix.
        sec(R.id.secIsotherm).all(View::class.java).first { it.contentDescription == lime }.performClick()
        assertEquals(Settings.ISO_COLORS[2], Settings.isoColor)
        assertEquals(a.getString(R.string.set_color_selected, lime), sec(R.id.secIsotherm).all(View::class.java)
            .first { it.contentDescription?.startsWith(lime) == true }.contentDescription)

        // Rows that depend on the isotherm follow it: the alarm summary, the second threshold.
        assertTrue(sec(R.id.secAlarm).texts().contains(a.getString(R.string.set_alarm_needs_iso)))
        sec(R.id.secIsotherm).all(MaterialSwitch::class.java)[0].performClick()
        // The button index equals the mode constant. Idling the looper lets the dependent rows
        // rebuild before they are checked: the alarm summary changes and a second threshold slider
        // appears.
        sec(R.id.secIsotherm).all(MaterialButtonToggleGroup::class.java)[0].getChildAt(Settings.ISO_BETWEEN).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Settings.isoEnabled)
        assertTrue(sec(R.id.secAlarm).texts().contains(a.getString(R.string.set_alarm_enabled_sub)))
        assertTrue(sec(R.id.secIsotherm).texts().contains(a.getString(R.string.set_iso_a_between)))
        assertEquals(2, sec(R.id.secIsotherm).all(Slider::class.java).size)

        // Cancel keeps everything; confirming resets every row but leaves the intro flag.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            a.findViewById<View>(R.id.btnReset)!!.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(if (button == DialogInterface.BUTTON_NEGATIVE) 75 else 92, Settings.jpegQuality)
        }
        assertTrue(sec(R.id.secScreen).all(MaterialSwitch::class.java)[0].isChecked)
        assertEquals(92f, sec(R.id.secCapture).all(Slider::class.java)[0].value)
        val res = sec(R.id.secImage).all(MaterialButtonToggleGroup::class.java)[1]
        // The checked resolution button must again be the one at the default index.
        assertEquals(res.getChildAt(Settings.Defaults.RESOLUTION).id, res.checkedButtonId)
        assertEquals(1, sec(R.id.secIsotherm).all(Slider::class.java).size)
        assertFalse(sec(R.id.secIsotherm).all(MaterialSwitch::class.java)[0].isChecked)
        assertEquals(Settings.Defaults.ISO_COLOR, Settings.isoColor)
        assertTrue(Settings.introSeen)
        assertEquals(a.getString(R.string.set_reset_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutRowOpensAboutIntroRowClearsFlagToolbarGoesBack() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = a.findViewById<LinearLayout>(R.id.secAbout)!!

        // The first About row opens AboutActivity. The last row clears the intro flag and shows a
        // toast.
        rows.getChildAt(0).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        rows.getChildAt(rows.childCount - 1).performClick()
        assertFalse(Settings.introSeen)
        assertEquals(a.getString(R.string.set_intro_done), ShadowToast.getTextOfLatestToast())

        // The toolbar's first ImageButton is its navigation button, and clicking it finishes the
        // activity.
        a.findViewById<View>(R.id.toolbar)!!.all(ImageButton::class.java)[0].performClick()
        assertTrue(a.isFinishing)
    }
}
