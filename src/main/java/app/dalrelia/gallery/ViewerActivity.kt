package app.dalrelia.gallery

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.dalrelia.databinding.ActivityViewerBinding
import app.dalrelia.engine.ThermalFrame
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

// SKELETON: replaced by the viewer work.
class ViewerActivity : AppCompatActivity() {
    internal lateinit var b: ActivityViewerBinding
    internal val pending = AtomicReference<State?>(null)
    internal val main = Handler(Looper.getMainLooper())
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile internal var running = false

    internal class State

    internal fun process(image: GrayImage, state: State): Pair<Bitmap, ThermalFrame> = TODO()
    internal fun show(bitmap: Bitmap, frame: ThermalFrame, state: State) {}
}
