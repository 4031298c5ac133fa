/*
 * Holds the shared fixtures for the gallery tests and checks the gallery screen. saveCapture
 * writes a real capture through ThermalProcessor and CaptureStore.save, finds it as the one id
 * missing from the earlier listing, and can backdate it by rewriting createdAt. settle pumps the
 * main looper while worker threads finish. The activity tests check the empty state, the day
 * headers, the capture count in the toolbar subtitle, opening a tile in ViewerActivity, and
 * deleting a tile after the confirmation dialog.
 */
package app.dalrelia.gallery

import android.app.Application
import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.dalrelia.R
import app.dalrelia.engine.ThermalProcessor
import app.dalrelia.settings.Settings
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import org.json.JSONObject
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

/** Saves a capture the way the camera screen does, optionally moved [daysAgo] back in time. */
internal fun saveCapture(app: Application, daysAgo: Int = 0, raw: Boolean = true): CaptureItem {
    // Settings must be initialised before saveRawData is set; that flag decides whether the
    // package keeps its luma.
    Settings.init(app)
    Settings.saveRawData = raw
    val w = 64; val h = 48
    // A horizontal ramp of 4 greys per column, with rows 10..20 raised by 100 and capped at 255,
    // so the frame holds both a gradient and a bright band.
    val luma = ByteArray(w * h) { i -> (i % w * 4 + (if (i / w in 10..20) 100 else 0)).coerceAtMost(255).toByte() }
    val frame = ThermalProcessor().process(luma, w, h, w, 0)
    val bmp = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888)
    val before = CaptureStore.list(app).map { it.id }.toSet()
    assertTrue(CaptureStore.save(app, frame, luma, w, h, Settings.toJson(), bmp).isSuccess)
    // Diffing against the earlier snapshot finds the new capture even when earlier tests left
    // captures behind.
    val item = CaptureStore.list(app).first { it.id !in before }
    if (daysAgo > 0) {
        val meta = JSONObject(item.metaFile.readText())
        // 86_400_000 ms is one day; the item is reloaded below so the returned copy carries the
        // new time.
        item.metaFile.writeText(meta.put("createdAt", item.createdAt - daysAgo * 86_400_000L).toString())
    }
    return CaptureStore.get(app, item.id)!!
}

/** Lets the activity's worker threads finish and runs what they posted. */
internal fun settle(until: () -> Boolean = { false }) {
    // Up to 40 rounds of 50 ms, about two seconds, ending early once until() holds; the last idle
    // runs anything posted during the final sleep, and a timeout returns without failing.
    for (i in 0 until 40) {
        ShadowLooper.idleMainLooper()
        if (until()) return
        Thread.sleep(50)
    }
    ShadowLooper.idleMainLooper()
}

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun init() {
        Settings.init(app)
        // DateUtils.isToday reads Robolectric's clock; align it with the clock captures are stamped with.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @Test
    fun emptyGalleryShowsEmptyState() {
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val empty = activity.findViewById<View>(R.id.empty)!!
        settle { empty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(app.getString(R.string.gal_count_zero), activity.findViewById<MaterialToolbar>(R.id.toolbar)!!.subtitle)
    }

    @Test
    fun listsByDayOpensAndDeletes() {
        val today = saveCapture(app)
        val yesterday = saveCapture(app, daysAgo = 1)
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.grid)!!
        settle { grid.adapter!!.itemCount > 0 }
        assertEquals("2 capturas", activity.findViewById<MaterialToolbar>(R.id.toolbar)!!.subtitle)
        // The grid is measured and laid out by hand so it has child views for the clicks below.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        // Header "Hoy", today's tile, header "Ayer", yesterday's tile.
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(app.getString(R.string.gal_today), (grid.getChildAt(0) as android.widget.TextView).text)
        assertEquals(app.getString(R.string.gal_yesterday), (grid.getChildAt(2) as android.widget.TextView).text)

        // Child 1 is today's tile, and the extra carries its capture id.
        grid.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, started.component!!.className)
        assertEquals(today.id, started.getStringExtra("app.dalrelia.gallery.ID"))

        // A long press on yesterday's tile asks for confirmation; the positive button deletes it,
        // leaving one header and one tile.
        grid.getChildAt(3).performLongClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle { grid.adapter!!.itemCount == 2 }
        assertFalse(yesterday.dir.exists())
        assertTrue(File(today.dir, CaptureStore.META).isFile)
        assertEquals("1 captura", activity.findViewById<MaterialToolbar>(R.id.toolbar)!!.subtitle)
    }
}
