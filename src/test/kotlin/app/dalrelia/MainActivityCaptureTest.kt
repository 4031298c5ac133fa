/*
 * Drives the camera screen end to end under Robolectric with native graphics: freezing, importing
 * pictures, the tools and histogram, the isotherm alarm and saving a capture. Each test starts
 * from cleared settings with the intro marked seen and camera permission granted, then waits for
 * frames by idling the main looper in a loop. Frames are told apart by object identity. Most waits
 * go through until, which fails after about ten seconds and reports the newest snackbar text.
 */
package app.dalrelia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaActionSound
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dalrelia.databinding.ActivityMainBinding
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.gallery.CaptureStore
import app.dalrelia.gallery.GalleryActivity
import app.dalrelia.settings.Settings
import app.dalrelia.ui.tools.ToolMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaActionSound

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private lateinit var b: ActivityMainBinding

    @Before
    fun setUp() {
        Settings.init(app)
        // Clearing the preferences makes every control start at its default, so one test's choices
        // cannot carry into the next.
        Settings.prefs.edit().clear().commit()
        Settings.introSeen = true
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The binding is attached to the layout the activity already inflated, the first child of
        // the content frame.
        b = ActivityMainBinding.bind(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    private fun until(check: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return; Thread.sleep(10) }
        error("timed out; snackbar: " + snack())
    }

    /** The [n]-th frame shown from now on. */
    private fun frames(n: Int = 1): ThermalFrame {
        var last = b.thermalView.frame
        var seen = 0
        // A frame counts once, when a different object appears; seeing the same object again adds
        // nothing.
        until { val f = b.thermalView.frame; if (f != null && f !== last) { last = f; seen++ }; seen == n }
        return last!!
    }

    /** Text of the newest snackbar on screen. */
    private fun snack(): String {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) texts += (v as TextView).text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        // With several snackbars in the tree, the last one found in depth-first order is returned;
        // with none, the result is an empty string.
        return texts.lastOrNull() ?: ""
    }

    private fun picture(name: String, format: Bitmap.CompressFormat, color: (Int, Int) -> Int): Uri {
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Every pixel is set from color(x, y), so a test can predict each channel exactly.
        for (y in 0 until 48) for (x in 0 until 64) bmp.setPixel(x, y, color(x, y))
        val f = File(app.cacheDir, name)
        f.outputStream().use { bmp.compress(format, 100, it) }
        return Uri.fromFile(f)
    }

    private fun import(uri: Uri) {
        b.btnImport.performClick()
        // The import button must start a GET_CONTENT request for a result, and the picture's URI
        // is then handed back as the result.
        val request = shadowOf(a as Activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(a as Activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun freezeHoldsTheFrameUntilResumed() {
        frames()
        b.btnFreeze.performClick()
        // The raw input held by the freeze, compared by identity after the controls change.
        val held = a.shownRaw
        val frame = b.thermalView.frame
        assertEquals(a.getString(R.string.state_frozen), b.txtState.text)
        assertTrue(b.txtState.isShown && b.btnBackToCamera.isShown)
        // Half a second of real time with the looper idled; the shown frame must still be the same
        // object.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertSame(frame, b.thermalView.frame)
        // A setting changed while frozen re-renders the same picture.
        b.swInvert.isChecked = true
        frames()
        assertSame(held, a.shownRaw)
        b.btnBackToCamera.performClick()
        frames(2)
        assertNotSame(held, a.shownRaw)
        assertFalse(b.txtState.isShown || b.btnBackToCamera.isShown)
    }

    @Test
    fun importedPictureStaysInFalseColourAndUnreadableFileFails() {
        frames()
        // Red grows by 4 per column up to 252, green by 5 per row up to 235, and blue stays at 40,
        // so no pixel is grey.
        val gradient = { x: Int, y: Int -> 0xFF000000.toInt() or (x * 4 shl 16) or (y * 5 shl 8) or 40 }
        for ((name, format) in listOf("hand.png" to Bitmap.CompressFormat.PNG, "hand.jpg" to Bitmap.CompressFormat.JPEG)) {
            val before = b.thermalView.frame
            import(picture(name, format, gradient))
            // Both conditions are needed, because a new frame alone could still come from the
            // camera.
            until { b.thermalView.frame !== before && a.shownRaw?.lens == "imported" }
            val f = b.thermalView.frame!!
            assertEquals(64, f.width)
            assertEquals(48, f.height)
            assertEquals(a.getString(R.string.state_imported), b.txtState.text)
            // A red channel that differs from blue in some pixel shows that the output is false
            // colour, not a grey copy of the input.
            assertTrue(f.argb.any { ((it shr 16) and 0xFF) != (it and 0xFF) })
            // A PNG is lossless: its luminance (77/150/29 weights) reaches the processor exactly.
            if (format == Bitmap.CompressFormat.PNG) {
                // Worked numbers: the first pixel has only blue 40, so its luma is 40 × 29 >> 8 =
                // 4; the last pixel has red 252, green 235 and blue 40, giving 55814 >> 8 = 218.
                assertEquals(40 * 29 shr 8, a.shownRaw!!.luma[0].toInt() and 0xFF)
                assertEquals((63 * 4 * 77 + 47 * 5 * 150 + 40 * 29) shr 8, a.shownRaw!!.luma[64 * 48 - 1].toInt() and 0xFF)
            }
        }
        val shown = b.thermalView.frame
        b.btnTorch.performClick()
        // Pressing the torch while an imported picture is shown must answer with the
        // torch_imported snackbar.
        until { snack() == a.getString(R.string.torch_imported) }
        // Three bytes are not a valid image, so decoding must fail.
        File(app.cacheDir, "bad.png").writeBytes(byteArrayOf(1, 2, 3))
        import(Uri.fromFile(File(app.cacheDir, "bad.png")))
        until { snack() == a.getString(R.string.import_error) }
        assertSame(shown, b.thermalView.frame)
    }

    @Test
    fun toolsAndHistogramMeasureTheShownFrame() {
        frames()
        b.btnFreeze.performClick()
        b.groupTool.check(R.id.btnToolRect)
        assertEquals(ToolMode.RECT, b.toolsOverlay.mode)
        assertEquals(a.getString(R.string.main_tool_hint_rect), b.txtToolHint.text)
        // Switching invert forces a new frame while frozen, so the overlay and the histogram must
        // have received that frame.
        b.swInvert.isChecked = true
        val f = frames()
        // Reads private fields by name through reflection, so renaming those fields in the overlay
        // or the histogram breaks this test.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        assertSame(f, field(b.toolsOverlay, "frame"))
        assertEquals(b.thermalView.imageRect(), field(b.toolsOverlay, "img"))
        assertArrayEquals(f.hist, field(b.histogram, "hist") as IntArray)
        assertEquals(f.low, field(b.histogram, "low"))
        b.groupTool.check(R.id.btnToolNone)
        assertEquals(ToolMode.NONE, b.toolsOverlay.mode)
    }

    @Test
    fun alarmShowsOnHotFrameVibratesOncePerOnsetAndHidesOnCold() {
        frames()
        b.chipAuto.isChecked = false
        b.swIso.isChecked = true
        b.swAlarm.isChecked = true
        // Threshold 95 rel.: the simulated scene never reaches it, a white picture fills it.
        b.sliderIso.value = 95f
        frames(2)
        assertFalse(b.alarmBorder.isShown)
        val vibrator = shadowOf(a.getSystemService(Vibrator::class.java))
        import(picture("hot.png", Bitmap.CompressFormat.PNG) { _, _ -> -1 })
        // The picture uses −1, which is opaque white in ARGB, so every pixel is at the top of the
        // range and crosses the threshold.
        until { b.alarmBorder.visibility == View.VISIBLE }
        assertTrue(b.txtAlarm.isShown && vibrator.isVibrating)
        // One second on the looper clock ends the vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(vibrator.isVibrating)
        // Changing the level renders a new frame that is still hot; the border stays, but no
        // second vibration starts, because the alarm was already on.
        b.sliderLevel.value = 40f
        frames()
        assertTrue(b.alarmBorder.isShown && !vibrator.isVibrating)
        import(picture("cold.png", Bitmap.CompressFormat.PNG) { _, _ -> 0xFF000000.toInt() })
        // Opaque black puts every pixel below the threshold, which hides the alarm.
        until { b.alarmBorder.visibility == View.GONE }
        assertFalse(b.txtAlarm.isShown)
    }

    @Test
    fun captureWritesPackageMediaAndGalleryThumb() {
        val f = frames()
        b.btnFreeze.performClick()
        // Robolectric has no media store: a stream registered for its first insert (id 1) stands in.
        val jpeg = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        b.btnCapture.performClick()
        until { snack() == a.getString(R.string.saved) }
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        val item = CaptureStore.latest(app)!!
        assertEquals(File(app.filesDir, "captures"), item.dir.parentFile)
        // A capture folder holds its metadata, a thumbnail and the luma plane as PNG.
        assertTrue(listOf("meta.json", "thumb.jpg", "luma.png").all { File(item.dir, it).isFile })
        val luma = CaptureStore.loadLuma(item)!!
        // The stored luma keeps the raw input's size, while item.width matches the shown frame's
        // width.
        assertEquals(a.shownRaw!!.width to a.shownRaw!!.height, luma.width to luma.height)
        assertEquals(f.width, item.width)
        assertEquals("image/jpeg", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker, so the stream
        // holds a JPEG.
        assertEquals(0xFFD8, (jpeg.toByteArray()[0].toInt() and 0xFF shl 8) or (jpeg.toByteArray()[1].toInt() and 0xFF))
        until { b.btnGallery.drawable is BitmapDrawable }
        a.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a as Activity).nextStartedActivity.action)
        b.btnGallery.performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(a as Activity).nextStartedActivity.component!!.className)
    }
}
