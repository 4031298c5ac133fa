/*
 * Launches whatever activity the manifest resolves for a launcher intent inside Robolectric and
 * lets it run for a while. It then draws the window offscreen at a fixed pixel size and saves the
 * result as a PNG. The steps run in one straight line: resolve the activity, build and set it up,
 * pump the main looper so posted work lands, measure and lay out, draw, and write the file.
 */
package app.dalrelia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as a launcher would, under Robolectric (the host here, with no camera, so the
 * camera screen runs its simulated scene), and writes its window to the PNG named by
 * `-Dscreenshot=` (default target/screenshot.png). Not part of the test suite: run it with
 * `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() stops the run unless exactly one activity answers the launcher intent, so a
        // second launcher entry in the manifest breaks this.
        val info = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launcher).setup().get()
        // Let the frame source deliver a few frames.
        repeat(30) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        val root = activity.window.decorView
        val w = 1080; val h = 2340
        // EXACTLY specs followed by a layout with the same bounds make the decor view fill the
        // bitmap, whatever size the configured qualifiers gave the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        // Creates the folder for a custom or fresh target path; if that fails, opening the stream
        // below throws.
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of ${info.name}: $out")
    }
}
