/*
 * Drives the camera screen. A source submits luma planes as jobs: Camera2 when the permission is
 * held and a lens opens, otherwise a simulated thread. One worker thread runs the shared
 * ThermalProcessor on the newest job, and the main thread shows the result only if it still
 * matches the current live or held state. Settings is the shared state: panel controls write it
 * and call changed(), configure() reads it before each pass, and loadControls() copies it back
 * into the controls with loading set so their listeners don't echo. Torch, lock, manual exposure
 * and zoom are rebuilt into one repeating request by applyRequest().
 */
package app.dalrelia

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings as SystemSettings
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.dalrelia.databinding.ActivityMainBinding
import app.dalrelia.engine.Isotherm
import app.dalrelia.engine.Palettes
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.engine.ThermalProcessor
import app.dalrelia.gallery.CaptureStore
import app.dalrelia.gallery.GalleryActivity
import app.dalrelia.heat.PhoneHeatActivity
import app.dalrelia.settings.Settings
import app.dalrelia.settings.SettingsActivity
import app.dalrelia.ui.Capture
import app.dalrelia.ui.SimulatedCamera
import app.dalrelia.ui.tools.ToolMode
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Pantalla de cámara: el plano Y de la cámara (Camera2) o, si no se puede abrir ninguna, de la
 * simulación propia, pasa por [ThermalProcessor] en un hilo de trabajo y se muestra en falso color
 * con su escala. El panel inferior ajusta cada opción de [Settings], que usa el siguiente cuadro.
 * Un cuadro congelado o una imagen importada se quedan en pantalla (y se reprocesan al cambiar un
 * ajuste); sobre el cuadro mostrado actúan las herramientas de medida, la alarma y la captura.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only the worker thread touches it: configure and process run inside task, and reset drops
     * its smoothing history between held and live passes.
     */
    private val processor = ThermalProcessor()
    /**
     * A single thread, so passes never overlap and the processor's state needs no locking.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "dalrelia-thermal") }
    /**
     * Kept apart from worker so that decoding imports, saving captures and loading the thumbnail
     * never hold up a thermal pass.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "dalrelia-io") }
    /**
     * Created on the first capture made with sound on, then reused; released in onDestroy.
     */
    private var shutter: MediaActionSound? = null

    /** Un plano Y tal como llega de su fuente; [lens] la nombra en la captura. */
    internal class Raw(
        val luma: ByteArray, val width: Int, val height: Int, val stride: Int,
        val rotation: Int, val mirror: Boolean, val lens: String,
    )

    /**
     * live marks a camera or simulation frame. False means a frozen or imported picture, which
     * submit keeps in place and show checks against held.
     */
    private class Job(val raw: Raw, val live: Boolean)

    // Latest frame waiting for the worker; newer frames replace it, so a slow pass drops frames
    // instead of queueing them.
    private val pending = AtomicReference<Job?>(null)
    /**
     * True from the moment a task is handed to the worker until the main thread has shown its
     * result and found nothing pending. Both sources read it to skip building frames while a pass
     * is in flight.
     */
    private val running = AtomicBoolean(false)
    // Live frames show while [live]; otherwise a frozen or imported picture stays on screen.
    @Volatile private var live = true
    /**
     * Tells an imported picture from a frozen frame, for the state label and the torch button.
     */
    private var imported = false
    // The frozen or imported picture while not live.
    private var held: Raw? = null
    // Worker thread only: whether the previous pass was live, to drop the smoothing history.
    private var lastLive = true
    /**
     * Alarm state of the previously shown frame, so the vibration fires only on the change from
     * off to on.
     */
    private var alarmOn = false

    /** Plano del cuadro en pantalla. */
    internal var shownRaw: Raw? = null
        private set

    /**
     * Set while code writes values into controls. Every listener checks it, so these programmatic
     * changes don't write Settings back, reprocess or restart the camera.
     */
    private var loading = false
    private var fpsCount = 0
    /**
     * Frames shown since fpsStart. A value of 0 means the next live frame opens a new measuring
     * window.
     */
    private var fpsStart = 0L
    /**
     * Kept so onResume can tell whether the intro dialog is already on screen.
     */
    private var intro: AlertDialog? = null

    // Camera2
    private var front = false
    private var camThread: HandlerThread? = null
    private var camHandler: Handler? = null
    private var reader: ImageReader? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * Characteristics of the lens being opened; openChars hides them until a session exists.
     */
    private var chars: CameraCharacteristics? = null
    private var torch = false
    /**
     * aeLock also locks white balance. manual turns auto-exposure off and uses the three sliders.
     * zoom is one of the bar's levels and goes back to 1 on a lens change.
     */
    private var aeLock = false
    private var manual = false
    private var zoom = 1f
    /**
     * Non-null while the simulation runs; the lens switch uses this to notice that a camera failed
     * to open.
     */
    private var simThread: Thread? = null

    /**
     * GetContent gives null when the picker is cancelled, and then nothing happens.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importImage(uri)
    }

    // Before Android 10 the photo goes to shared storage, which needs this permission.
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) capture() else snack(R.string.storage_needed)
    }

    /**
     * The panel is refreshed whatever the answer. On a grant the source restarts, so Camera2
     * replaces the simulation.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        updatePermissionPanel()
        if (granted) startSource()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because controls and the worker read Settings from here on.
        Settings.init(applicationContext)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // When the view's image area moves, the measuring overlay is fitted again to the same
        // frame so its marks stay aligned.
        binding.thermalView.onImageRectChanged = { r -> binding.thermalView.frame?.let { binding.toolsOverlay.setFrame(it, r) } }
        setupSheet()
        setupControls()
        setupCameraControls()
        setupHeldAndCapture()
        binding.btnMenu.setOnClickListener { showMenu(it) }
        binding.btnPermission.setOnClickListener {
            // Once the system no longer shows the permission dialog, the app's details page in
            // system settings is the only way left.
            if (permanentlyDenied()) {
                startActivity(Intent(SystemSettings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            } else askCamera()
        }
        // The intro's dismiss listener asks for the camera itself, so only one of the two happens
        // here.
        if (!Settings.introSeen) showIntro()
        else if (!hasCamera() && !Settings.cameraAsked) askCamera()
    }

    override fun onResume() {
        super.onResume()
        // Settings may have changed on another screen, so every control reads them again.
        loadControls()
        if (Settings.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        updatePermissionPanel()
        // The source is rebuilt from scratch on every resume. onPause stops it, so the camera is
        // released while the screen is hidden.
        startSource()
        loadGalleryThumb()
        // Back from Settings' "see the intro" row; on first start onCreate has shown it already.
        if (!Settings.introSeen && intro?.isShowing != true) showIntro()
    }

    override fun onPause() {
        super.onPause()
        stopSource()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts any pass in flight. The task's main.post checks isDestroyed, so a
        // late result touches no views.
        worker.shutdownNow()
        // A capture being written is let finish.
        io.shutdown()
        shutter?.release()
    }

    // region Frames

    private fun submit(raw: Raw, isLive: Boolean) {
        // A live frame taken just before a freeze or import doesn't replace the held picture.
        pending.updateAndGet { if (isLive && it?.live == false) it else Job(raw, isLive) }
        // Only the caller that flips running from false to true starts a task; the others just
        // leave their job in pending for the running task. If the executor rejects the task after
        // shutdown, running is reset so later submits don't wait forever.
        if (running.compareAndSet(false, true)) runCatching { worker.execute(task) }.onFailure { running.set(false) }
    }

    /**
     * Runs on the worker: takes the newest job and processes it, then hands off to the main
     * thread. The main thread either reschedules this same runnable or clears running.
     */
    private val task: Runnable = object : Runnable {
        override fun run() {
            // Taking and clearing in one step means a frame submitted during the pass lands in an
            // empty slot, where the main-thread check below finds it.
            val job = pending.getAndSet(null)
            val frame = job?.let { j ->
                runCatching {
                    // A held picture has no history: fresh percentiles, not the live smoothing;
                    // live frames after a held one start afresh too.
                    if (!j.live || !lastLive) processor.reset()
                    lastLive = j.live
                    configure(j.raw.mirror)
                    // An exception in configure or process yields a null frame instead of ending
                    // the worker thread.
                    processor.process(j.raw.luma, j.raw.width, j.raw.height, j.raw.stride, j.raw.rotation)
                }.getOrNull()
            }
            main.post {
                // The activity may be gone by the time this runs.
                if (isDestroyed) return@post
                if (job != null) {
                    // A failed live frame is dropped quietly because another follows. A failed
                    // held picture would leave nothing on screen, so that failure is reported.
                    if (frame != null) show(job, frame) else if (!job.live) snack(R.string.proc_error)
                }
                // The worker stays busy until the main thread has shown the frame, so results
                // never pile up there; a frame that came meanwhile runs next.
                if (pending.get() != null) worker.execute(this)
                else {
                    running.set(false)
                    // Clearing running and then checking again closes the gap in which submit saw
                    // running still true, left its job and started nothing. The compareAndSet
                    // stops this from starting a second task if a submit raced in.
                    if (pending.get() != null && running.compareAndSet(false, true)) worker.execute(this)
                }
            }
        }
    }

    /**
     * Copies every processing option from Settings into the processor right before each pass, so a
     * changed setting applies to the next frame with no other wiring.
     */
    private fun configure(mirror: Boolean) = with(processor) {
        palette = Palettes.byId(Settings.paletteId)
        invertPalette = Settings.invertPalette
        autoContrast = Settings.autoContrast
        level = Settings.level
        span = Settings.span
        smoothing = Settings.smoothing
        denoise = Settings.denoise
        maxSide = Settings.maxSide
        edges = Settings.edges
        edgeStrength = Settings.edgeStrength
        isotherm = isotherm()
        // This comes from the frame's own mirror flag rather than from front, so a held picture
        // keeps the orientation it was taken with.
        cameraFacingFront = mirror
    }

    /**
     * Built fresh from Settings on each call; null means no isotherm. isoMode indexes
     * Mode.entries, so the stored index must follow the enum's order.
     */
    private fun isotherm(): Isotherm? = if (!Settings.isoEnabled) null else Isotherm(
        Isotherm.Mode.entries[Settings.isoMode], Settings.isoA, Settings.isoB, Settings.isoColor, Settings.isoKeepPalette
    )

    private fun show(job: Job, f: ThermalFrame) {
        // A frame processed for the other state (live vs held), or for an earlier held picture,
        // is stale by now.
        if (job.live != live || (!job.live && job.raw !== held)) return
        shownRaw = job.raw
        val pal = Palettes.byId(Settings.paletteId)
        val inv = Settings.invertPalette
        binding.thermalView.setFrame(f, Settings.markers, Settings.crosshair, Settings.gridLines)
        binding.toolsOverlay.setFrame(f, binding.thermalView.imageRect())
        binding.scaleBar.set(pal, inv, isotherm(), f)
        // The histogram gets the palette as 256 colours, reversed when the palette is inverted:
        // with inversion on, entry 0 takes lut[255], matching the scale bar.
        binding.histogram.setData(f.hist, f.low, f.high, IntArray(256) { pal.lut[if (inv) 255 - it else it] })
        binding.txtCamInfo.text = getString(R.string.main_cam_info, lensName(), f.width, f.height)
        binding.txtFps.isVisible = Settings.showFps
        // Only live frames count toward fps, because reprocessing a held picture would inflate the
        // rate.
        if (job.live) countFps()
        alarm(f)
    }

    private fun alarm(f: ThermalFrame) {
        // The alarm needs the isotherm on, since it compares isoFraction with alarmMinFraction.
        // With a threshold of 0.05, a frame whose isoFraction is 0.05 or more turns it on.
        val on = Settings.isoEnabled && Settings.alarmEnabled && f.isoFraction >= Settings.alarmMinFraction
        binding.alarmBorder.isVisible = on
        binding.txtAlarm.isVisible = on
        // One vibration when the alarm starts, not one per frame while it lasts.
        if (on && !alarmOn && Settings.alarmVibrate) vibrate()
        alarmOn = on
    }

    private fun vibrate() {
        // VibratorManager exists from API 31; earlier versions get the Vibrator service directly.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") getSystemService(Vibrator::class.java)
        // A device without a vibrator is skipped quietly; otherwise it gets one 300 ms pulse at
        // default strength.
        if (v?.hasVibrator() == true) v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun countFps() {
        val now = System.nanoTime()
        // The first call only opens the window. Once at least a second has passed, the rate is
        // frames over elapsed seconds: 14 frames in 1.05 s shows about 13.3.
        fpsCount++
        if (fpsStart == 0L) { fpsStart = now; fpsCount = 0 }
        else if (now - fpsStart >= 1_000_000_000L) {
            binding.txtFps.text = getString(R.string.main_fps, fpsCount * 1e9 / (now - fpsStart))
            fpsStart = now; fpsCount = 0
        }
    }

    /** Tras cambiar un ajuste: un cuadro retenido se vuelve a procesar; el vivo lo usa solo. */
    private fun changed() {
        // Runs even while live, so the visibility of dependent options follows each change at
        // once.
        refreshDependents()
        if (!live) held?.let { submit(it, false) }
    }

    private fun lensName() = getString(if (front) R.string.main_lens_front else R.string.main_lens_back)

    // endregion

    // region Source: Camera2 or the simulation

    private fun hasCamera() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Resetting fpsStart keeps the first measurement after a restart from spanning the gap.
     */
    private fun startSource() {
        stopSource()
        fpsStart = 0L
        // True from openCamera only means opening has started; a later failure falls back through
        // cameraFailed.
        if (!openCamera()) startSim()
        updateCameraUi()
    }

    private fun stopSource() {
        // The simulation loop ends on interrupt, caught either by its loop check or during the
        // sleep.
        simThread?.interrupt()
        simThread = null
        binding.chipSim.isVisible = false
        closeCamera()
    }

    private fun startSim() {
        binding.chipSim.isVisible = true
        simThread = Thread({
            val cam = SimulatedCamera()
            val t0 = System.nanoTime()
            while (!Thread.currentThread().isInterrupted) {
                // Frames are made only while live and with no pass running, so the simulation
                // never queues work. The 66 ms sleep caps it near 15 frames per second.
                if (live && !running.get()) {
                    val luma = cam.frame((System.nanoTime() - t0) / 1e9)
                    submit(Raw(luma, cam.width, cam.height, cam.stride, 0, false, "simulated"), true)
                }
                try { Thread.sleep(66) } catch (_: InterruptedException) { break }
            }
        }, "dalrelia-sim").apply { start() }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(): Boolean {
        // Without the permission, the caller falls back to the simulation.
        if (!hasCamera()) return false
        val mgr = getSystemService(CameraManager::class.java) ?: return false
        try {
            val want = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            // Takes the first camera id facing the wanted way; if none exists, the simulation runs
            // instead.
            val id = mgr.cameraIdList.firstOrNull { mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == want }
                ?: return false
            // For example, a lens offering 1920x1080, 1280x720 and 640x480 streams at 1280x720,
            // the largest size whose long side is at most 1280.
            val ch = mgr.getCameraCharacteristics(id)
            // The processor reduces to at most 960 px anyway; a larger stream only costs copying.
            val size = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
                ?.filter { max(it.width, it.height) <= 1280 }
                ?.maxByOrNull { it.width * it.height } ?: return false
            // Camera callbacks and images arrive on this thread. Anything they change on the
            // activity is handed to main with main.post.
            val t = HandlerThread("dalrelia-camera").apply { start() }
            val h = Handler(t.looper)
            // Two buffers, so acquireLatestImage in onImage can drop an old image while the newest
            // one waits.
            val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            // Rotation, mirror and lens are fixed when the camera opens and captured by the
            // listener. Each frame therefore carries the values of the lens that produced it.
            val rot = frameRotation(ch)
            val mirror = front
            val lens = if (front) "front" else "back"
            r.setOnImageAvailableListener({ onImage(it, rot, mirror, lens) }, h)
            // Stored before any callback can run. The callbacks compare their own reader with this
            // field to know whether they still belong to the current opening.
            camThread = t; camHandler = h; reader = r; chars = ch
            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    // If a newer start or close has replaced reader, this device is stale and is
                    // closed at once.
                    main.post { if (reader !== r || isDestroyed) d.close() else { device = d; startSession(d, r) } }
                }
                // Only the current opening falls back to the simulation; a stale one is just
                // closed.
                override fun onDisconnected(d: CameraDevice) { d.close(); main.post { if (reader === r) cameraFailed() } }
                override fun onError(d: CameraDevice, error: Int) { d.close(); main.post { if (reader === r) cameraFailed() } }
            }, h)
            return true
        } catch (_: Exception) {
            closeCamera()
            return false
        }
    }

    @Suppress("DEPRECATION")
    private fun startSession(d: CameraDevice, r: ImageReader) {
        try {
            // The session feeds only the reader's surface; what appears on screen is drawn from
            // the processed plane.
            d.createCaptureSession(listOf(r.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // The session is kept only if its device is still the current one; otherwise
                    // it is closed.
                    main.post { if (device === d) { session = s; applyRequest(); updateCameraUi() } else s.close() }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) { main.post { if (device === d) cameraFailed() } }
            }, camHandler)
        } catch (_: Exception) {
            cameraFailed()
        }
    }

    /**
     * After a camera error the app carries on with the simulation.
     */
    private fun cameraFailed() {
        closeCamera()
        snack(R.string.camera_error)
        startSim()
        updateCameraUi()
    }

    private fun closeCamera() {
        // Each close is guarded, so one failure doesn't leave the others open. Clearing every
        // field makes callbacks from the old opening see a different reader and back off.
        runCatching { session?.close() }
        runCatching { device?.close() }
        // quitSafely lets messages already queued run, then stops the looper.
        camThread?.quitSafely()
        runCatching { reader?.close() }
        session = null; device = null; reader = null; camThread = null; camHandler = null; chars = null
    }

    private fun onImage(r: ImageReader, rotation: Int, mirror: Boolean, lens: String) {
        // acquireLatestImage discards older buffered images; a failure or an empty queue just
        // skips this call.
        val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        try {
            // While a pass runs, camera frames are dropped instead of copied; the finally block
            // still closes the image.
            if (!live || running.get()) return
            // Plane 0 of YUV_420_888 is Y with a pixel stride of 1; rows may be padded.
            val p = img.planes[0]
            val w = img.width; val h = img.height; val stride = p.rowStride
            // Copies through the last row's pixels but not its trailing padding. For example,
            // width 640, height 480 and stride 704 give 704·479+640 = 337,856 bytes.
            val luma = ByteArray(stride * (h - 1) + w)
            val buf = p.buffer
            buf.rewind()
            // min guards against a buffer shorter than the array, which then keeps zeros at its
            // end.
            buf.get(luma, 0, min(luma.size, buf.remaining()))
            submit(Raw(luma, w, h, stride, rotation, mirror, lens), true)
        } catch (_: Exception) {
        } finally {
            // Always closed here; with only two buffers, an image left open would soon stop new
            // frames.
            img.close()
        }
    }

    /** Giro que pone el cuadro del sensor derecho en la pantalla. */
    private fun frameRotation(ch: CameraCharacteristics): Int {
        val sensor = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        @Suppress("DEPRECATION")
        val r = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display?.rotation else windowManager.defaultDisplay.rotation)
        // An unknown rotation counts as 0°, the same as ROTATION_0.
        val deg = when (r) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
        // Front lenses add the display rotation and back lenses subtract it. A back sensor at 90°
        // with the display at 270° gives (90-270+360)%360 = 180.
        return if (front) (sensor + deg) % 360 else (sensor - deg + 360) % 360
    }

    private fun applyRequest() {
        // Does nothing until device, session, reader and characteristics all exist, for example
        // while opening or in the simulation.
        val d = device ?: return; val s = session ?: return; val r = reader ?: return; val ch = chars ?: return
        try {
            val b = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            b.addTarget(r.surface)
            b.set(CaptureRequest.FLASH_MODE, if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            // Auto-exposure and white-balance locks follow the same flag.
            b.set(CaptureRequest.CONTROL_AE_LOCK, aeLock)
            b.set(CaptureRequest.CONTROL_AWB_LOCK, aeLock)
            // Without manual mode, auto-exposure keeps the template's default and the sliders are
            // ignored.
            if (manual) {
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                b.set(CaptureRequest.SENSOR_SENSITIVITY, camIso(ch))
                b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, camExposure(ch))
            }
            ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { a ->
                // Digital zoom: a centred crop of the active array.
                val cw = (a.width() / zoom).toInt() / 2; val chh = (a.height() / zoom).toInt() / 2
                // A 4000x3000 array at zoom 2 gives half sizes of 1000 and 750, so the crop is
                // 2000x1500 around the centre.
                b.set(CaptureRequest.SCALER_CROP_REGION, Rect(a.centerX() - cw, a.centerY() - chh, a.centerX() + cw, a.centerY() + chh))
            }
            // The whole request is rebuilt each time any control changes, and it replaces the
            // repeating one.
            s.setRepeatingRequest(b.build(), null, camHandler)
        } catch (_: Exception) {
        }
    }

    /** Características del objetivo abierto; null en la simulación. */
    private fun openChars(): CameraCharacteristics? = chars?.takeIf { session != null }

    /**
     * False for null, so the simulation never offers a torch.
     */
    private fun hasFlash(ch: CameraCharacteristics?) = ch?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

    /**
     * Before API 28 the key doesn't exist, so the lock is offered whenever a lens is open.
     */
    private fun hasLock(ch: CameraCharacteristics?) = ch != null &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || ch.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true)

    private fun hasManual(ch: CameraCharacteristics?) = ch?.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true

    private fun camIso(ch: CameraCharacteristics): Int {
        val r = ch.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE) ?: return 100
        // Logarithmic along the lens's range: the slider's middle is the geometric mean.
        val t = binding.sliderIsoCam.value / 100.0
        // With a range of 100 to 1600 and the slider at 50, the result is 100·16^0.5 = 400.
        return (r.lower * (r.upper.toDouble() / r.lower).pow(t)).roundToInt().coerceIn(r.lower, r.upper)
    }

    private fun camExposure(ch: CameraCharacteristics): Long {
        // 10 ms is used when the lens reports no range.
        val r = ch.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) ?: return 10_000_000L
        // Times past 1/4 s would stall the live view, so the slider stops there.
        val hi = min(r.upper, 250_000_000L).coerceAtLeast(r.lower)
        val t = binding.sliderShutter.value / 100.0
        // Same log mapping as the ISO slider: slider 0 gives the lens's minimum time and 100 gives
        // hi.
        val base = r.lower * (hi.toDouble() / r.lower).pow(t)
        // EV shifts the manual exposure: +1 doubles the time.
        return (base * 2.0.pow(binding.sliderEv.value.toDouble())).roundToLong().coerceIn(r.lower, r.upper)
    }

    /**
     * One second or more reads as seconds with one decimal in Spanish format, with a comma.
     * Shorter times read as a fraction: 4,000,000 ns gives 1/250 s.
     */
    private fun shutterText(ns: Long): String =
        if (ns >= 1_000_000_000L) String.format(Locale("es"), "%.1f s", ns / 1e9)
        else "1/" + (1e9 / ns).roundToInt() + " s"

    // endregion

    // region Freeze, import, tools, capture

    private val toolIds = listOf(R.id.btnToolNone, R.id.btnToolPoints, R.id.btnToolRect, R.id.btnToolLine)
    /**
     * Both lists follow the order of ToolMode.entries, which the tool group indexes by button
     * position.
     */
    private val toolHints = listOf(
        R.string.main_tool_hint_navigate, R.string.main_tool_hint_points, R.string.main_tool_hint_rect, R.string.main_tool_hint_line,
    )

    private fun setupHeldAndCapture() = with(binding) {
        // The same button freezes and resumes. Freezing holds the plane already on screen, so no
        // new pass is needed.
        btnFreeze.setOnClickListener {
            when {
                !live -> resume()
                shownRaw == null -> snack(R.string.no_frame)
                else -> { held = shownRaw; live = false; imported = false; updateState() }
            }
        }
        btnBackToCamera.setOnClickListener { resume() }
        btnImport.setOnClickListener { pickImage.launch("image/*") }
        groupTool.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            // indexOf gives -1 for an id not in toolIds, so every button in the group must be
            // listed there.
            val i = toolIds.indexOf(id)
            toolsOverlay.mode = ToolMode.entries[i]
            txtToolHint.setText(toolHints[i])
        }
        btnClearTools.setOnClickListener { toolsOverlay.clear() }
        btnCapture.setOnClickListener { capture() }
        btnGallery.setOnClickListener { startActivity(Intent(this@MainActivity, GalleryActivity::class.java)) }
    }

    /**
     * Clearing held makes any held result still in flight stale in show; the running source
     * supplies the next live frame.
     */
    private fun resume() {
        live = true
        fpsStart = 0L
        held = null
        imported = false
        updateState()
    }

    private fun updateState() = with(binding) {
        txtState.isVisible = !live
        txtState.setText(if (imported) R.string.state_imported else R.string.state_frozen)
        btnBackToCamera.isVisible = !live
        btnFreeze.setImageResource(if (live) R.drawable.ic_pause else R.drawable.ic_play)
        btnFreeze.contentDescription = getString(if (live) R.string.cd_freeze else R.string.cd_resume)
    }

    private fun importImage(uri: Uri) {
        val cr = contentResolver
        // Decoding runs on io. The result is applied on main, where it becomes the held picture
        // and is sent for processing.
        io.execute {
            val raw = runCatching { decodeLuma(cr, uri) }.getOrNull()
            main.post {
                if (isDestroyed) return@post
                if (raw == null) { snack(R.string.import_error); return@post }
                held = raw
                live = false
                imported = true
                updateState()
                submit(raw, false)
            }
        }
    }

    /** Luminancia (pesos 77/150/29, como el procesador) de la imagen, reducida a 2048 px de lado. */
    private fun decodeLuma(cr: android.content.ContentResolver, uri: Uri): Raw? {
        // The first pass reads only the size; the stream is opened again for the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample size until the long side fits: a 6000x4000 photo gets sample 4, about
        // 1500x1000.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        bmp.recycle()
        // The weights sum to 256, so shr 8 divides by 256: pure white gives 255·256 >> 8 = 255.
        val luma = ByteArray(w * h) { i ->
            val c = px[i]
            ((((c shr 16) and 0xFF) * 77 + ((c shr 8) and 0xFF) * 150 + (c and 0xFF) * 29) shr 8).toByte()
        }
        // Rows are packed, so the stride equals the width.
        return Raw(luma, w, h, w, 0, false, "imported")
    }

    private fun capture() {
        val f = binding.thermalView.frame
        val raw = shownRaw
        // A capture needs a shown frame. The view's frame and shownRaw are set by the same show
        // call.
        if (f == null || raw == null) { snack(R.string.no_frame); return }
        // Up to API 28 the write permission is asked for first, and the grant callback calls
        // capture again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // The composed picture is made on main from the frame and the overlay's current marks,
        // before either can change.
        val composed = try {
            val thermal = Bitmap.createBitmap(f.argb, f.width, f.height, Bitmap.Config.ARGB_8888)
            Capture.compose(this, thermal, f, Palettes.byId(Settings.paletteId), Settings.markers, binding.toolsOverlay,
                Settings.invertPalette, isotherm())
        } catch (_: Exception) {
            snack(R.string.save_error); return
        }
        binding.flash.apply {
            alpha = 0.85f; isVisible = true
            animate().alpha(0f).setDuration(220).withEndAction { isVisible = false }.start()
        }
        if (Settings.shutterSound) {
            val sound = shutter ?: MediaActionSound().also { shutter = it }
            sound.play(MediaActionSound.SHUTTER_CLICK)
        }
        // Settings are taken here so the saved JSON matches the options of this capture.
        val json = Settings.toJson()
        val ctx = applicationContext
        io.execute {
            // Saves the thermal frame, the raw plane with its geometry and lens, the settings and
            // the composed picture. The returned Result is handled on main.
            val result = CaptureStore.save(ctx, f, raw.luma, raw.width, raw.height, json, composed,
                raw.rotation, raw.mirror, raw.stride, raw.lens)
            main.post {
                if (isDestroyed) return@post
                result.onSuccess { uri ->
                    Snackbar.make(binding.root, R.string.saved, Snackbar.LENGTH_LONG).setAnchorView(binding.bottomPanel)
                        .setAction(R.string.share) { startActivity(Capture.shareIntent(this, uri)) }.show()
                    loadGalleryThumb()
                }.onFailure { snack(R.string.save_error) }
            }
        }
    }

    private fun loadGalleryThumb() {
        val ctx = applicationContext
        io.execute {
            // Any failure leaves thumb null, and the button shows its default icon.
            val thumb = runCatching { CaptureStore.latest(ctx)?.let { CaptureStore.loadThumb(it) } }.getOrNull()
            main.post {
                if (isDestroyed) return@post
                if (thumb != null) binding.btnGallery.setImageBitmap(thumb) else binding.btnGallery.setImageResource(R.drawable.ic_gallery)
            }
        }
    }

    // endregion

    // region Camera controls

    private fun setupCameraControls() {
        // loading blocks this listener when updateCameraUi checks the button that matches front.
        binding.groupLens.addOnButtonCheckedListener { _, id, checked ->
            if (!checked || loading) return@addOnButtonCheckedListener
            val f = id == R.id.btnLensFront
            if (f != front) {
                front = f
                torch = false; zoom = 1f
                // Torch and zoom don't carry over between lenses.
                startSource()
                // The other lens didn't open and the simulation runs instead; say so.
                if (simThread != null && hasCamera()) snack(R.string.camera_error)
            }
        }
        binding.btnFlip.setOnClickListener {
            // Checking the other button fires the group listener, which makes the switch.
            binding.groupLens.check(if (front) R.id.btnLensBack else R.id.btnLensFront)
        }
        binding.btnTorch.setOnClickListener {
            when {
                imported -> snack(R.string.torch_imported)
                // Covers both a lens without a flash and the simulation, since openChars is null
                // there.
                !hasFlash(openChars()) -> snack(R.string.torch_front)
                else -> { torch = !torch; applyRequest(); updateCameraUi() }
            }
        }
        binding.btnLock.setOnClickListener { setLock(!aeLock) }
        // The switch and the button both go through setLock, which refuses when the lens can't
        // lock.
        binding.swLock.setOnCheckedChangeListener { _, c -> if (!loading) setLock(c) }
        binding.swManual.setOnCheckedChangeListener { _, c ->
            if (loading) return@setOnCheckedChangeListener
            // A refused switch stays checked until updateCameraUi resets it from manual.
            if (c && !hasManual(openChars())) snack(R.string.main_manual_unavailable) else manual = c
            applyRequest(); updateCameraUi()
        }
        for (s in listOf(binding.sliderIsoCam, binding.sliderShutter, binding.sliderEv)) {
            // Each slider rebuilds the request so the new exposure applies at once.
            s.addOnChangeListener { _, _, _ -> if (!loading) { applyRequest(); updateCameraUi() } }
        }
    }

    private fun setLock(on: Boolean) {
        if (on && !hasLock(openChars())) snack(R.string.main_manual_unavailable) else aeLock = on
        applyRequest(); updateCameraUi()
    }

    /** Pone los controles de cámara al estado del objetivo abierto (o de la simulación). */
    private fun updateCameraUi() {
        // Null in the simulation, which clears torch, lock and manual below.
        val ch = openChars()
        if (!hasFlash(ch)) torch = false
        if (!hasLock(ch)) aeLock = false
        if (!hasManual(ch)) manual = false
        // Setting the switches and the lens group fires their listeners; loading keeps those
        // listeners from acting.
        loading = true
        binding.groupLens.check(if (front) R.id.btnLensFront else R.id.btnLensBack)
        binding.swLock.isChecked = aeLock
        binding.swManual.isChecked = manual
        loading = false
        binding.btnTorch.setImageResource(if (torch) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
        binding.btnTorch.contentDescription = getString(if (torch) R.string.cd_torch_on else R.string.cd_torch_off)
        binding.btnLock.setImageResource(if (aeLock) R.drawable.ic_lock else R.drawable.ic_lock_open)
        binding.btnLock.contentDescription = getString(if (aeLock) R.string.main_cd_lock_on else R.string.main_cd_lock_off)
        binding.manualOptions.isVisible = manual
        val exp = ArrayList<String>()
        if (!hasManual(ch)) exp += getString(R.string.main_manual_unavailable)
        if (aeLock) exp += getString(R.string.main_exp_locked)
        if (manual && ch != null) {
            val iso = camIso(ch); val ns = camExposure(ch)
            binding.valIsoCam.text = getString(R.string.main_val_iso, iso)
            binding.valShutter.text = shutterText(ns)
            binding.valEv.text = getString(R.string.main_val_ev, binding.sliderEv.value)
            exp += getString(R.string.main_exp_manual) + " · " + getString(R.string.main_val_iso, iso) + " · " + shutterText(ns)
        }
        binding.txtExposure.text = exp.joinToString("\n")
        binding.txtExposure.isVisible = exp.isNotEmpty()
        buildZoomBar(ch)
    }

    private fun buildZoomBar(ch: CameraCharacteristics?) {
        // A missing key or no open lens means 1, which hides the bar.
        val maxZoom = ch?.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        // A maximum of 5 gives levels 1, 2 and 4.
        val levels = listOf(1f, 2f, 4f, 8f).filter { it <= maxZoom }
        val bar = binding.zoomBar
        bar.removeAllViews()
        bar.isVisible = levels.size > 1
        if (levels.size < 2) return
        for (z in levels) {
            bar.addView(TextView(this).apply {
                text = getString(R.string.main_zoom_value, z)
                setTextColor(ContextCompat.getColor(context, if (z == zoom) R.color.accent else R.color.text))
                if (z == zoom) setBackgroundResource(R.drawable.bg_zoom_chip)
                setPadding(dp(10), dp(6), dp(10), dp(6))
                contentDescription = getString(R.string.main_cd_zoom) + " " + text
                // The bar is rebuilt so the highlight moves to the chosen level.
                setOnClickListener { zoom = z; applyRequest(); buildZoomBar(openChars()) }
            })
        }
    }

    // endregion

    // region Sheet and image controls

    private fun setupSheet() {
        // The open state lives in Settings, so the panel comes back the way it was left.
        val toggle = View.OnClickListener {
            Settings.panelOpen = !Settings.panelOpen
            applySheet()
        }
        binding.btnSheet.setOnClickListener(toggle)
        binding.sheetHandle.setOnClickListener(toggle)
        val pages = listOf(binding.pageCamera, binding.pagePalette, binding.pageImage, binding.pageMeasure, binding.pageAlarm)
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Pages are listed in tab order, and the tab's position picks the one page shown.
            override fun onTabSelected(tab: TabLayout.Tab) { pages.forEachIndexed { i, p -> p.isVisible = i == tab.position } }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun applySheet() {
        val open = Settings.panelOpen
        binding.tabRow.isVisible = open
        binding.sheetContent.isVisible = open
        binding.btnSheet.setImageResource(if (open) R.drawable.ic_expand_more else R.drawable.ic_expand_less)
        binding.btnSheet.contentDescription = getString(if (open) R.string.main_cd_sheet_collapse else R.string.main_cd_sheet_expand)
    }

    /**
     * The position of the checked button is what Settings stores, so each list must follow the
     * stored indices.
     */
    private val denoiseIds = listOf(R.id.btnDenoise0, R.id.btnDenoise1, R.id.btnDenoise2)
    private val resIds = listOf(R.id.btnRes0, R.id.btnRes1, R.id.btnRes2)
    private val isoModeIds = listOf(R.id.btnIsoAbove, R.id.btnIsoBelow, R.id.btnIsoBetween)

    private fun setupControls() = with(binding) {
        for (p in Palettes.all) {
            paletteRow.addView(Chip(this@MainActivity).apply {
                setChipDrawable(ChipDrawable.createFromAttributes(context, null, 0, R.style.Main_Chip))
                text = p.name
                tag = p.id
                // The icon is a gradient of eight palette samples, at lut indices 0, 36, 72, 109,
                // 145, 182, 218 and 255.
                chipIcon = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, IntArray(8) { p.lut[it * 255 / 7] })
                    .apply { cornerRadius = dp(4).toFloat() }
                isChipIconVisible = true
                setOnClickListener { Settings.paletteId = p.id; markPalette(); changed() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(6) })
        }
        // Each swatch keeps its colour in tag, where markIsoColor reads it back.
        Settings.ISO_COLORS.forEachIndexed { i, c ->
            isoColorRow.addView(View(this@MainActivity).apply {
                tag = c
                contentDescription = getString(R.string.main_cd_iso_color, i + 1)
                setOnClickListener { Settings.isoColor = c; markIsoColor(); changed() }
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(10) })
        }
        switch(swInvert) { Settings.invertPalette = it }
        switch(chipAuto) { Settings.autoContrast = it }
        switch(chipEdges) { Settings.edges = it }
        switch(chipMarkers) { Settings.markers = it }
        switch(chipCrosshair) { Settings.crosshair = it }
        switch(chipGrid) { Settings.gridLines = it }
        switch(swFps) { Settings.showFps = it }
        switch(swIso) { Settings.isoEnabled = it }
        switch(swIsoKeep) { Settings.isoKeepPalette = it }
        switch(swAlarmVibrate) { Settings.alarmVibrate = it }
        switch(swAlarm) {
            Settings.alarmEnabled = it
            // This is only a hint. The setting is saved anyway, and alarm() keeps the alarm off
            // until the isotherm is on.
            if (it && !Settings.isoEnabled) snack(R.string.main_alarm_needs_iso)
        }
        // Settings keep fractions while sliders show percent: a level of 0.5 shows as 50, and 50
        // writes back 50/100.
        slider(sliderLevel, valLevel, Settings.Defaults.LEVEL * 100, { Settings.level = it / 100f }) { pct(it) }
        slider(sliderSpan, valSpan, Settings.Defaults.SPAN * 100, { Settings.span = it / 100f }) { pct(it) }
        slider(sliderSmoothing, valSmoothing, Settings.Defaults.SMOOTHING * 100, { Settings.smoothing = it / 100f }) { pct(it) }
        slider(sliderEdge, valEdge, Settings.Defaults.EDGE_STRENGTH * 100, { Settings.edgeStrength = it / 100f }) { pct(it) }
        slider(sliderAlarm, valAlarm, Settings.Defaults.ALARM_MIN_FRACTION * 100, { Settings.alarmMinFraction = it / 100f }) {
            getString(R.string.main_val_fraction, it)
        }
        // isoA backs both the single threshold slider and the range slider's first value.
        slider(sliderIso, valIso, Settings.Defaults.ISO_A.toFloat(), { Settings.isoA = it.roundToInt() }) {
            getString(R.string.main_val_rel, it.roundToInt())
        }
        rangeIso.addOnChangeListener { s, _, _ ->
            if (loading) return@addOnChangeListener
            Settings.isoA = s.values[0].roundToInt(); Settings.isoB = s.values[1].roundToInt()
            changed()
        }
        group(groupDenoise, denoiseIds) { Settings.denoise = it }
        group(groupResolution, resIds) { Settings.resolution = it }
        group(groupIsoMode, isoModeIds) { Settings.isoMode = it }
    }

    private fun pct(v: Float) = getString(R.string.main_val_percent, v.roundToInt())

    /**
     * A change made by loadControls is ignored, so reading Settings back never writes it or
     * reprocesses.
     */
    private fun switch(b: CompoundButton, write: (Boolean) -> Unit) =
        b.setOnCheckedChangeListener { _, c -> if (!loading) { write(c); changed() } }

    private fun slider(s: Slider, value: TextView, default: Float, write: (Float) -> Unit, label: (Float) -> String) {
        // The label updates even while loading, so loaded values show their text; only user
        // changes write Settings.
        s.addOnChangeListener { _, v, _ ->
            value.text = label(v)
            if (!loading) { write(v); changed() }
        }
        // Long-pressing the value puts the default back (main_reset_hint).
        value.setOnLongClickListener { s.value = snap(s, default); true }
    }

    /**
     * Only the newly checked button counts; the unchecked one is ignored.
     */
    private fun group(g: MaterialButtonToggleGroup, ids: List<Int>, write: (Int) -> Unit) =
        g.addOnButtonCheckedListener { _, id, checked -> if (checked && !loading) { write(ids.indexOf(id)); changed() } }

    /** Valor válido del deslizador: dentro de su rango y en su paso. */
    private fun snap(s: Slider, v: Float): Float {
        val step = s.stepSize
        val x = v.coerceIn(s.valueFrom, s.valueTo)
        // With a range from 0 and a step of 5, 37 becomes 35 and 38 becomes 40. A value off the
        // step would make Slider throw.
        return if (step > 0f) s.valueFrom + ((x - s.valueFrom) / step).roundToInt() * step else x
    }

    /** Cada control toma el valor de su ajuste, sin volver a escribirlo. */
    private fun loadControls() = with(binding) {
        loading = true
        swInvert.isChecked = Settings.invertPalette
        chipAuto.isChecked = Settings.autoContrast
        chipEdges.isChecked = Settings.edges
        chipMarkers.isChecked = Settings.markers
        chipCrosshair.isChecked = Settings.crosshair
        chipGrid.isChecked = Settings.gridLines
        swFps.isChecked = Settings.showFps
        swIso.isChecked = Settings.isoEnabled
        swIsoKeep.isChecked = Settings.isoKeepPalette
        swAlarm.isChecked = Settings.alarmEnabled
        swAlarmVibrate.isChecked = Settings.alarmVibrate
        sliderLevel.value = snap(sliderLevel, Settings.level * 100)
        sliderSpan.value = snap(sliderSpan, Settings.span * 100)
        sliderSmoothing.value = snap(sliderSmoothing, Settings.smoothing * 100)
        sliderEdge.value = snap(sliderEdge, Settings.edgeStrength * 100)
        sliderAlarm.value = snap(sliderAlarm, Settings.alarmMinFraction * 100)
        sliderIso.value = snap(sliderIso, Settings.isoA.toFloat())
        // Lower value first, since Settings may hold isoA above isoB.
        rangeIso.values = listOf(min(Settings.isoA, Settings.isoB).toFloat(), max(Settings.isoA, Settings.isoB).toFloat())
        groupDenoise.check(denoiseIds[Settings.denoise])
        groupResolution.check(resIds[Settings.resolution])
        groupIsoMode.check(isoModeIds[Settings.isoMode])
        // Cleared before the refreshes below, which set no control values that fire these
        // listeners.
        loading = false
        markPalette()
        markIsoColor()
        refreshDependents()
        applySheet()
    }

    private fun markPalette() {
        for (i in 0 until binding.paletteRow.childCount) {
            val c = binding.paletteRow.getChildAt(i) as Chip
            // tag holds the palette id.
            c.isChecked = c.tag == Settings.paletteId
        }
        binding.txtPalette.text = Palettes.byId(Settings.paletteId).name
    }

    private fun markIsoColor() {
        for (i in 0 until binding.isoColorRow.childCount) {
            val v = binding.isoColorRow.getChildAt(i)
            val c = v.tag as Int
            v.isSelected = c == Settings.isoColor
            v.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(c)
                // The selected swatch gets a thick white ring, the others a faint thin one.
                if (v.isSelected) setStroke(dp(3), 0xFFFFFFFF.toInt()) else setStroke(dp(1), 0x66FFFFFF)
            }
        }
    }

    /** Lo que depende de otros ajustes: opciones visibles y la etiqueta de la isoterma. */
    private fun refreshDependents() = with(binding) {
        // The between mode shows the range slider; the other modes show the single threshold.
        val between = Settings.isoMode == Settings.ISO_BETWEEN
        isoOptions.isVisible = Settings.isoEnabled
        alarmOptions.isVisible = Settings.alarmEnabled
        sliderIso.isVisible = !between
        rangeIso.isVisible = between
        lblIso.setText(if (between) R.string.main_iso_range else R.string.main_iso_threshold)
        valIso.text = if (between) getString(R.string.main_val_rel_range, min(Settings.isoA, Settings.isoB), max(Settings.isoA, Settings.isoB))
        else getString(R.string.main_val_rel, Settings.isoA)
        txtFps.isVisible = Settings.showFps
    }

    // endregion

    // region Permission, intro, menu

    private fun permanentlyDenied() =
        Settings.cameraAsked && !hasCamera() && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)

    private fun askCamera() {
        // Recorded before the request so permanentlyDenied can tell "never asked" from "denied for
        // good", since neither shows a rationale.
        Settings.cameraAsked = true
        cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun updatePermissionPanel() {
        // Visible whenever the permission is missing. The text and button change once asking again
        // would have no effect.
        binding.permissionPanel.isVisible = !hasCamera()
        val permanent = permanentlyDenied()
        binding.txtPermBody.setText(if (permanent) R.string.perm_body_permanent else R.string.perm_body)
        binding.btnPermission.setText(if (permanent) R.string.perm_settings else R.string.perm_allow)
    }

    private fun showIntro() {
        // The positive button only dismisses; everything that follows is in the dismiss listener.
        intro = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.intro_title)
            .setMessage(R.string.intro_body)
            .setPositiveButton(R.string.intro_ok, null)
            .setOnDismissListener {
                // Closed either way counts as seen; the camera is asked for right after.
                Settings.introSeen = true
                if (!hasCamera() && !Settings.cameraAsked) askCamera()
            }
            .show()
    }

    private fun showMenu(anchor: View) {
        // The item id is the list index, and a null target means the intro.
        val items = listOf(
            R.string.main_menu_gallery to GalleryActivity::class.java,
            R.string.main_menu_settings to SettingsActivity::class.java,
            R.string.menu_heat to PhoneHeatActivity::class.java,
            R.string.menu_about to AboutActivity::class.java,
            R.string.menu_intro to null,
        )
        PopupMenu(this, anchor).apply {
            items.forEachIndexed { i, (title, _) -> menu.add(0, i, i, title) }
            setOnMenuItemClickListener { item ->
                val target = items[item.itemId].second
                if (target != null) startActivity(Intent(this@MainActivity, target)) else showIntro()
                true
            }
            show()
        }
    }

    // endregion

    private fun snack(res: Int) =
        Snackbar.make(binding.root, res, Snackbar.LENGTH_LONG).setAnchorView(binding.bottomPanel).show()

    /**
     * Rounds dp to pixels: 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
