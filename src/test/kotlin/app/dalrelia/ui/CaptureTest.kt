/*
 * Builds a synthetic thermal frame, composes a capture from it and checks the output size and
 * where the image sits inside it.
 */
package app.dalrelia.ui

import android.graphics.Bitmap
import android.graphics.Rect
import app.dalrelia.engine.Palettes
import app.dalrelia.engine.ThermalProcessor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    @Test
    fun composeSizeAndImageRect() {
        // A 256 × 192 frame whose bytes ramp 0..255 along each row, so every row covers the full
        // range.
        val frame = ThermalProcessor().process(ByteArray(256 * 192) { (it % 256).toByte() }, 256, 192, 256, 0)
        val thermal = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val out = Capture.compose(RuntimeEnvironment.getApplication(), thermal, frame, Palettes.all[0], markers = true)
        // 1080 wide image at the thermal's aspect, plus the 252 px scale bar and the 102 px footer.
        assertEquals(1332, out.width); assertEquals(810 + 102, out.height)
        // At 1080 wide the image height is 1080 × 192 / 256 = 810. imageRectIn recovers that
        // top-left area from the composed 1332 × 912 size, leaving out the bar and the footer.
        assertEquals(Rect(0, 0, 1080, 810), Capture.imageRectIn(out.width, out.height))
        // Any other size is taken whole.
        assertEquals(Rect(0, 0, 256, 192), Capture.imageRectIn(256, 192))
    }
}
