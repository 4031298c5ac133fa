/*
 * Checks the capture viewer end to end. Every control must visibly change the re-rendered image,
 * and reset must restore the saved look. Picking a tool, exporting, sharing and deleting are
 * exercised: export adds an entry to the metadata, share opens a chooser, and delete removes the
 * folder and finishes the activity. A capture without luma must show its thumbnail with a note and
 * disabled controls, and a corrupt metadata file must close the viewer with an error toast. Each
 * test starts from cleared preferences, and render waits for the background render before reading
 * pixels.
 */
package app.dalrelia.gallery

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.dalrelia.R
import app.dalrelia.settings.Settings
import app.dalrelia.ui.tools.ToolMode
import com.google.android.material.chip.Chip
import java.io.File
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun init() {
        // Settings keeps the first test's preferences object: start each test from the defaults.
        Settings.init(app)
        Settings.prefs.edit().clear().commit()
    }

    private fun open(item: CaptureItem) = Robolectric.buildActivity(
        ViewerActivity::class.java,
        Intent(app, ViewerActivity::class.java).putExtra(ViewerActivity.EXTRA_ID, item.id)
    ).setup().get()

    /** Runs [change], waits for the render it asks for and returns the shown pixels. */
    private fun render(a: ViewerActivity, change: () -> Unit = {}): IntArray {
        change()
        // settle returns silently on timeout, so the assertFalse after it is what fails a render
        // that never finishes.
        settle { !a.running && a.shownBitmap != null }
        assertFalse(a.running)
        val bm = a.shownBitmap!!
        return IntArray(bm.width * bm.height).also { bm.getPixels(it, 0, bm.width, 0, 0, bm.width, bm.height) }
    }

    @Test
    fun capturedLumaRerendersResetsExportsSharesAndDeletes() {
        val item = saveCapture(app)
        val a = open(item)
        val v = a.b
        val saved = render(a)
        assertEquals(View.GONE, v.noData.visibility)

        var last = saved
        val controls = listOf<() -> Unit>(
            { (v.paletteChips.getChildAt(1) as Chip).isChecked = true },
            { v.swInvert.isChecked = true },
            { v.slEdge.value = 100f },
            { v.swEdges.isChecked = false },
            { v.dn2.performClick() },
            { v.swAuto.isChecked = false },
            { v.slLevel.value = 30f },
            { v.slSpan.value = 50f },
            { v.swIso.isChecked = true },
            { v.isoColors.getChildAt(2).performClick() },
            { v.swIsoKeep.isChecked = false },
            { v.slIsoA.value = 60f },
            // Between 60 and 100 marks what "above 60" marks, so the band is narrowed too.
            { v.isoBetween.performClick(); v.slIsoB.value = 90f },
        )
        // Controls stack on top of one another, and each must change the pixels compared with the
        // step before it, so a control with no effect fails with its index.
        controls.forEachIndexed { i, change ->
            val now = render(a, change)
            assertFalse("control $i left the image unchanged", now.contentEquals(last))
            last = now
        }
        // The final isotherm settings mark some pixels, so the fraction label is shown, as is the
        // second threshold row used by the between mode.
        assertTrue(a.shownFrame!!.isoFraction > 0f)
        assertEquals(View.VISIBLE, v.isoFraction.visibility)
        assertEquals(View.VISIBLE, v.rowIsoB.visibility)

        // Reset must bring back the exact pixels of the first render, the first palette chip, and
        // the isotherm switch turned off.
        assertArrayEquals(saved, render(a) { v.btnReset.performClick() })
        assertTrue((v.paletteChips.getChildAt(0) as Chip).isChecked)
        assertFalse(v.swIso.isChecked)

        v.toolRect.performClick()
        assertEquals(ToolMode.RECT, v.tools.mode)

        v.btnExport.performClick()
        // Exports are counted from the exports array in meta.json, which is written in the
        // background, so the test waits on it.
        val exports = { JSONObject(item.metaFile.readText()).getJSONArray("exports").length() }
        settle { exports() == 1 }
        assertEquals(1, exports())

        v.btnShare.performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)

        v.btnDelete.performClick()
        // Idling once lets the confirmation dialog appear before its positive button is pressed.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { a.isFinishing }
        assertTrue(a.isFinishing)
        assertFalse(item.dir.exists())
    }

    @Test
    fun captureWithoutLumaShowsNoteAndCorruptOneCloses() {
        val item = saveCapture(app, raw = false)
        val a = open(item)
        settle { a.b.noData.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, a.b.noData.visibility)
        assertFalse("thumbnail shown", a.b.image.imageRect().isEmpty)
        assertFalse(a.b.swIso.isEnabled)
        assertFalse(a.b.btnExport.isEnabled)

        // Truncated JSON in meta.json makes the next open fail to load, so the activity finishes
        // at once and toasts the load error.
        File(item.dir, CaptureStore.META).writeText("{")
        assertTrue(open(item).isFinishing)
        assertEquals(app.getString(R.string.viewer_load_error), ShadowToast.getTextOfLatestToast())
    }
}
