/*
 * Shows one stored capture and lets the user re-render it with its own copy of the processing
 * controls, then export, share or delete it. onCreate parses the saved settings, copies them into
 * the controls and loads the luminance on worker; rendering only becomes possible once loaded
 * receives it. Every control change flows through changed, which refreshes labels and calls
 * request. request stores readState in pending and submits a RenderRunnable only while running is
 * false. process runs the ThermalProcessor off the main thread, and show keeps the displayed
 * bitmap, frame and state together for export. Deletion runs on worker and may loop through the
 * system consent dialog.
 */
package app.dalrelia.gallery

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.dalrelia.R
import app.dalrelia.databinding.ActivityViewerBinding
import app.dalrelia.engine.Isotherm
import app.dalrelia.engine.Palette
import app.dalrelia.engine.Palettes
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.engine.ThermalProcessor
import app.dalrelia.settings.Settings
import app.dalrelia.ui.Capture
import app.dalrelia.ui.tools.ToolMode
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Visor de una captura. Con luminancia guardada la vuelve a pasar por [ThermalProcessor] con
 * sus propios controles, en [worker] y una pasada cada vez ([RenderRunnable]: gana la petición
 * más nueva). Sin ella muestra la miniatura con la nota "sin datos". Exporta, comparte y borra
 * (con la ronda de consentimiento del sistema, como la galería).
 */
class ViewerActivity : AppCompatActivity() {
    internal lateinit var b: ActivityViewerBinding
    /**
     * Holds the latest render request. Each request overwrites it, so whatever takes it later sees
     * only the newest state, never a queue of intermediate ones.
     */
    internal val pending = AtomicReference<State?>(null)
    internal val main = Handler(Looper.getMainLooper())
    /**
     * One thread serves loading, rendering, export and deletion, so these jobs run strictly in
     * submission order. An export queued behind a render waits for it to finish.
     */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "dalrelia-viewer") }
    /**
     * Stops request from submitting a second pass while one is marked running. It is volatile so a
     * change made on another thread is visible to the main thread.
     */
    @Volatile internal var running = false

    private lateinit var item: CaptureItem
    /**
     * These are the settings the capture was taken with. They are parsed once in onCreate and
     * never changed, and btnReset reapplies them.
     */
    private lateinit var saved: State
    /**
     * Stays null until the worker load succeeds. While it is null, request does nothing, which
     * lets the controls be filled before data arrives, or without any.
     */
    private var luma: GrayImage? = null
    private var palette: Palette = Palettes.all[0]
    /**
     * Kept in a field because the colour swatches are plain views, not a checkable group.
     * readState and changed read the selection from here.
     */
    private var isoColor = Settings.Defaults.ISO_COLOR
    // Mientras se copian unos ajustes a los controles, sus listeners no piden render.
    private var applying = false
    /**
     * Counts runDelete calls since the last confirmation. confirmDelete resets it to 0 and
     * runDelete increments it first, so after the first consent round it is 2. Consent granted
     * when the counter is already 4 falls into the cancelled snackbar.
     */
    private var deleteTries = 0

    // Lo que se ve ahora mismo: es lo que exporta btnExport.
    internal var shownBitmap: Bitmap? = null
    internal var shownFrame: ThermalFrame? = null
    /**
     * Set together with shownBitmap and shownFrame in show. Export therefore uses the state that
     * produced the visible image, even if the controls have moved since.
     */
    private var shownState: State? = null

    private val deleteRequest = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        // Same retry rule as the gallery: only after consent, at most four attempts.
        if (result.resultCode == Activity.RESULT_OK && deleteTries < 4) runDelete()
        else Snackbar.make(b.root, R.string.gal_delete_cancelled, Snackbar.LENGTH_LONG).show()
    }

    /** Estado de los controles del visor: una petición de render. */
    internal data class State(
        val palette: Palette,
        val invert: Boolean,
        val auto: Boolean,
        val level: Float,
        val span: Float,
        val denoise: Int,
        val edges: Boolean,
        val edgeStrength: Float,
        val markers: Boolean,
        val isoOn: Boolean,
        val iso: Isotherm,
    ) {
        /**
         * Returns null when isoOn is false, while iso still holds the mode, bounds and colour.
         * Switching the isotherm back on therefore restores its previous values.
         */
        val isotherm: Isotherm? get() = if (isoOn) iso else null

        companion object {
            /** Ajustes guardados con la captura (Settings.toJson); lo que falte, por defecto. */
            fun from(j: JSONObject): State {
                val d = Settings.Defaults
                val i = j.optJSONObject("isotherm") ?: JSONObject()
                // A missing isotherm object becomes an empty one, so each isotherm field falls
                // back to its default. The stored mode index is clamped to 0..2 before indexing
                // Mode.entries: a stored 5 becomes 2 instead of throwing.
                return State(
                    Palettes.byId(j.optString("paletteId", d.PALETTE_ID)),
                    j.optBoolean("invertPalette", d.INVERT_PALETTE),
                    j.optBoolean("autoContrast", d.AUTO_CONTRAST),
                    j.optDouble("level", d.LEVEL.toDouble()).toFloat(),
                    j.optDouble("span", d.SPAN.toDouble()).toFloat(),
                    j.optInt("denoise", d.DENOISE),
                    j.optBoolean("edges", d.EDGES),
                    j.optDouble("edgeStrength", d.EDGE_STRENGTH.toDouble()).toFloat(),
                    j.optBoolean("markers", d.MARKERS),
                    i.optBoolean("enabled", d.ISO_ENABLED),
                    Isotherm(
                        Isotherm.Mode.entries[i.optInt("mode", d.ISO_MODE).coerceIn(0, 2)],
                        i.optInt("a", d.ISO_A), i.optInt("b", d.ISO_B),
                        i.optInt("color", d.ISO_COLOR), i.optBoolean("keepPalette", d.ISO_KEEP_PALETTE)
                    )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failure in Settings.init is swallowed, so the viewer still opens.
        runCatching { Settings.init(applicationContext) }
        b = ActivityViewerBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A missing extra, an unknown id or a broken record all end the activity before any
        // controls are built.
        val found = intent.getStringExtra(EXTRA_ID)?.let { CaptureStore.get(this, it) }
        if (found == null || found.broken) {
            Toast.makeText(this, R.string.viewer_load_error, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        item = found
        saved = State.from(found.settings)
        b.title.text = SimpleDateFormat("d MMM yyyy, HH:mm", Locale("es")).format(Date(found.createdAt))
        b.subtitle.text = "${found.width} × ${found.height}"

        b.btnBack.setOnClickListener { finish() }
        b.btnExport.setOnClickListener { export() }
        b.btnShare.setOnClickListener { share() }
        b.btnDelete.setOnClickListener { confirmDelete() }
        // Reset goes through apply, so it produces a single render request rather than one per
        // control.
        b.btnReset.setOnClickListener { apply(saved) }
        // Re-aligns the measuring overlay whenever the image rectangle inside the view changes.
        // This only happens once a frame has been shown.
        b.image.onImageRectChanged = { r -> shownFrame?.let { b.tools.setFrame(it, r) } }
        buildControls()
        // Runs before luma exists, so it only fills the controls. request returns early until
        // loaded sets luma.
        apply(saved)

        b.progress.visibility = View.VISIBLE
        // Luminance is read off the main thread, and the thumbnail is read only as a fallback when
        // luminance is missing. The result is posted back and dropped if the activity was
        // destroyed in the meantime.
        worker.execute {
            val img = CaptureStore.loadLuma(found)
            val thumb = if (img == null) CaptureStore.loadThumb(found) else null
            main.post { if (!isDestroyed) loaded(img, thumb) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts the current job and drops queued ones. Any results that still get
        // posted are discarded by their isDestroyed checks.
        worker.shutdownNow()
    }

    private fun loaded(img: GrayImage?, thumb: Bitmap?) {
        b.progress.visibility = View.GONE
        if (img == null) {
            // Sin luminancia no hay nada que re-renderizar ni medir: solo la miniatura.
            b.noData.visibility = View.VISIBLE
            thumb?.let { b.image.setImage(it, null, false) }
            setEnabledDeep(b.controls, false)
            b.btnReset.isEnabled = false
            b.btnExport.isEnabled = false
            return
        }
        // From here request can render. Its first call renders the saved state that onCreate
        // already applied.
        luma = img
        request()
    }

    // region Controls

    private fun buildControls() {
        for (p in Palettes.all) {
            // Chips are added in Palettes.all order, each carrying its Palette in tag. apply
            // relies on this order when it selects a chip by index.
            b.paletteChips.addView(Chip(this).apply {
                setChipDrawable(ChipDrawable.createFromAttributes(
                    context, null, 0, com.google.android.material.R.style.Widget_Material3_Chip_Filter
                ))
                // The checked-state listener reports view ids, so every chip needs its own id.
                id = View.generateViewId()
                text = p.name
                tag = p
            })
        }
        // Only the first checked id counts. An empty list, meaning nothing is checked, leaves
        // palette unchanged.
        b.paletteChips.setOnCheckedStateChangeListener { group, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            palette = group.findViewById<Chip>(id)!!.tag as Palette
            changed()
        }
        Settings.ISO_COLORS.forEachIndexed { i, c ->
            b.isoColors.addView(View(this).apply {
                // The swatch's colour Int is its tag. changed compares tags with isoColor to mark
                // the selection and paints every background from the tag.
                tag = c
                contentDescription = getString(R.string.viewer_cd_color, i + 1)
                setOnClickListener { isoColor = c; changed() }
            }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(12) })
        }
        for (s in listOf(b.swInvert, b.swAuto, b.swEdges, b.swMarkers, b.swIso, b.swIsoKeep)) {
            s.setOnCheckedChangeListener { _, _ -> changed() }
        }
        for (s in listOf(b.slLevel, b.slSpan, b.slEdge, b.slIsoA, b.slIsoB)) {
            s.addOnChangeListener { _, _, _ -> changed() }
        }
        for (g in listOf(b.denoiseGroup, b.isoModeGroup)) {
            // Button groups report both the button that was unchecked and the one that was
            // checked. Only the checked event calls changed, so one switch causes one request.
            g.addOnButtonCheckedListener { _, _, checked -> if (checked) changed() }
        }
        b.toolGroup.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            val (mode, hint) = when (id) {
                R.id.toolPoints -> ToolMode.POINTS to R.string.tools_hint_points
                R.id.toolRect -> ToolMode.RECT to R.string.tools_hint_rect
                R.id.toolLine -> ToolMode.LINE to R.string.tools_hint_line
                else -> ToolMode.NONE to 0
            }
            b.tools.mode = mode
            if (hint != 0) Snackbar.make(b.root, hint, Snackbar.LENGTH_SHORT).show()
        }
        // Checking toolNone fires the listener above, which sets ToolMode.NONE and shows no
        // snackbar because hint is 0.
        b.toolGroup.check(R.id.toolNone)
    }

    /** Copia [s] a los controles y pide un único render. */
    private fun apply(s: State) {
        // Setting each widget fires its listener, which calls changed. While applying is true
        // those calls only refresh labels, and the final changed below issues the one request.
        applying = true
        palette = s.palette
        (b.paletteChips.getChildAt(Palettes.all.indexOf(s.palette)) as Chip).isChecked = true
        b.swInvert.isChecked = s.invert
        b.swAuto.isChecked = s.auto
        // Fractions become rounded, clamped slider percentages. A level of 0.437 gives 44, and a
        // span of 0.1 is raised to the span minimum of 20.
        b.slLevel.value = percent(s.level, 0)
        b.slSpan.value = percent(s.span, 20)
        b.denoiseGroup.check(DENOISE_IDS[s.denoise.coerceIn(0, 2)])
        b.swEdges.isChecked = s.edges
        b.slEdge.value = percent(s.edgeStrength, 0)
        b.swMarkers.isChecked = s.markers
        b.swIso.isChecked = s.isoOn
        // ISO_MODE_IDS follows Mode.entries order, so the ordinal picks the matching button.
        b.isoModeGroup.check(ISO_MODE_IDS[s.iso.mode.ordinal])
        b.slIsoA.value = s.iso.a.coerceIn(0, 100).toFloat()
        b.slIsoB.value = s.iso.b.coerceIn(0, 100).toFloat()
        isoColor = s.iso.color
        b.swIsoKeep.isChecked = s.iso.keepPalette
        applying = false
        changed()
    }

    /**
     * This is the inverse of apply: slider values are divided back to fractions, so a span of 35
     * gives 0.35. A group with no checked button yields index -1, which is clamped to the first
     * option.
     */
    private fun readState() = State(
        palette, b.swInvert.isChecked, b.swAuto.isChecked, b.slLevel.value / 100f, b.slSpan.value / 100f,
        DENOISE_IDS.indexOf(b.denoiseGroup.checkedButtonId).coerceAtLeast(0),
        b.swEdges.isChecked, b.slEdge.value / 100f, b.swMarkers.isChecked, b.swIso.isChecked,
        Isotherm(
            Isotherm.Mode.entries[ISO_MODE_IDS.indexOf(b.isoModeGroup.checkedButtonId).coerceAtLeast(0)],
            b.slIsoA.value.toInt(), b.slIsoB.value.toInt(), isoColor, b.swIsoKeep.isChecked
        )
    )

    /** Refresca valores y filas dependientes; fuera de [apply], pide un render. */
    private fun changed() {
        b.valLevel.text = getString(R.string.viewer_percent, b.slLevel.value.toInt())
        b.valSpan.text = getString(R.string.viewer_percent, b.slSpan.value.toInt())
        b.valEdge.text = getString(R.string.viewer_percent, b.slEdge.value.toInt())
        b.valIsoA.text = getString(R.string.viewer_rel, b.slIsoA.value.toInt())
        b.valIsoB.text = getString(R.string.viewer_rel, b.slIsoB.value.toInt())
        b.rowEdge.visibility = if (b.swEdges.isChecked) View.VISIBLE else View.GONE
        // Only between mode uses a second bound, so its row appears and the first label switches
        // wording.
        val between = b.isoModeGroup.checkedButtonId == R.id.isoBetween
        b.rowIsoB.visibility = if (between) View.VISIBLE else View.GONE
        b.lblIsoA.setText(if (between) R.string.viewer_iso_a2 else R.string.viewer_iso_a)
        // Swatch backgrounds are rebuilt on every call so the 3 dp stroke moves to the newly
        // selected colour.
        for (v in b.isoColors.children) {
            v.isSelected = v.tag == isoColor
            v.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(v.tag as Int)
                if (v.isSelected) setStroke(dp(3), ContextCompat.getColor(this@ViewerActivity, R.color.text))
            }
        }
        if (!applying) request()
    }

    // endregion

    // region Render

    /** Deja el estado actual como la petición más nueva y arranca una pasada si no hay otra. */
    private fun request() {
        val img = luma ?: return
        pending.set(readState())
        b.progress.visibility = View.VISIBLE
        // Only a call made while running is false submits a pass. Calls made during a pass just
        // replace pending, so rapid slider moves do not queue one pass each.
        if (!running) {
            running = true
            worker.execute(RenderRunnable(this, img))
        }
    }

    /** En [worker]: la luminancia ya está derecha, así que va sin rotar ni reducir. */
    internal fun process(image: GrayImage, state: State): Pair<Bitmap, ThermalFrame> {
        // A new processor is built for each pass, so nothing set by an earlier pass carries over.
        // maxSide equals the image's longer side.
        val p = ThermalProcessor().apply {
            palette = state.palette
            invertPalette = state.invert
            autoContrast = state.auto
            smoothing = 0f
            level = state.level
            span = state.span
            denoise = state.denoise
            edges = state.edges
            edgeStrength = state.edgeStrength
            isotherm = state.isotherm
            maxSide = max(image.width, image.height)
        }
        val f = p.process(image.data, image.width, image.height, image.width, 0)
        // The frame's ARGB pixels become a bitmap at the frame's own size. The frame is returned
        // alongside so the overlay and markers can use its data.
        return Bitmap.createBitmap(f.argb, f.width, f.height, Bitmap.Config.ARGB_8888) to f
    }

    internal fun show(bitmap: Bitmap, frame: ThermalFrame, state: State) {
        shownBitmap = bitmap
        shownFrame = frame
        shownState = state
        b.image.setImage(bitmap, frame, state.markers)
        // The overlay is re-aligned to the image rectangle as it stands now, for the new frame.
        b.tools.setFrame(frame, b.image.imageRect())
        b.scaleBar.set(state.palette, state.invert, state.isotherm)
        b.isoFraction.visibility = if (state.isoOn) View.VISIBLE else View.GONE
        // The fraction is multiplied by 100 for display, so 0.125 becomes 12.5.
        b.isoFraction.text = getString(R.string.viewer_iso_fraction, frame.isoFraction * 100f)
    }

    // endregion

    // region Actions

    private fun export() {
        // Nothing is exported until a render has been shown, because all three values come from
        // show.
        val bmp = shownBitmap ?: return
        val f = shownFrame ?: return
        val s = shownState ?: return
        // Composition includes the measuring overlay and uses the capture's own creation time. It
        // runs on the main thread, and only the JPEG write goes to worker, behind any render
        // already queued.
        val out = Capture.compose(
            this, bmp, f, s.palette, s.markers, b.tools, s.invert, s.isotherm, Date(item.createdAt)
        )
        val ctx = applicationContext
        worker.execute {
            val ok = CaptureStore.exportJpeg(ctx, item, out).isSuccess
            main.post {
                if (isDestroyed) return@post
                Snackbar.make(
                    b.root, if (ok) R.string.viewer_exported else R.string.viewer_export_error,
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun share() {
        // Shares the JPEG already recorded for this capture, not the current render. If there is
        // no JPEG, only a snackbar appears.
        val uri = item.jpegUri
        if (uri == null) {
            Snackbar.make(b.root, R.string.viewer_no_jpeg, Snackbar.LENGTH_LONG).show()
            return
        }
        startActivity(Capture.shareIntent(this, uri))
    }

    private fun confirmDelete() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.gal_delete_title)
            .setMessage(R.string.gal_delete_body)
            .setNegativeButton(R.string.gal_cancel, null)
            .setPositiveButton(R.string.gal_delete) { _, _ ->
                deleteTries = 0
                runDelete()
            }
            .show()
    }

    private fun runDelete() {
        // Incremented before the work is queued, so the consent callback sees how many rounds have
        // run.
        deleteTries++
        val ctx = applicationContext
        worker.execute {
            // Re-read, so exports made in this visit are deleted too.
            val result = runCatching { CaptureStore.delete(ctx, CaptureStore.get(ctx, item.id) ?: item) }
            main.post {
                if (isDestroyed) return@post
                // A non-null result is the consent request to launch. A null success means the
                // deletion finished without one.
                val perm = result.getOrNull()
                when {
                    result.isFailure ->
                        Snackbar.make(b.root, R.string.gal_delete_error, Snackbar.LENGTH_LONG).show()
                    // Needs user consent; runDelete runs again after the dialog.
                    perm != null -> runCatching {
                        deleteRequest.launch(IntentSenderRequest.Builder(perm).build())
                    }.onFailure {
                        Snackbar.make(b.root, R.string.gal_delete_error, Snackbar.LENGTH_LONG).show()
                    }
                    else -> {
                        Toast.makeText(this, R.string.gal_deleted, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
    }

    // endregion

    private fun setEnabledDeep(v: View, on: Boolean) {
        // Applies to the whole subtree, so nested controls inside groups are disabled too.
        v.isEnabled = on
        if (v is ViewGroup) v.children.forEach { setEnabledDeep(it, on) }
    }

    /**
     * Rounds to the nearest whole percent, then clamps to min..100: 1.2 gives 100, and -0.1 with
     * min 0 gives 0.
     */
    private fun percent(v: Float, min: Int) = (v * 100).roundToInt().coerceIn(min, 100).toFloat()

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5, truncated to 5.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        const val EXTRA_ID = "app.dalrelia.gallery.ID"
        // A button's position in this list is the denoise level stored in State, so dn1 means 1.
        private val DENOISE_IDS = listOf(R.id.dn0, R.id.dn1, R.id.dn2)
        // This order must match Isotherm.Mode.entries, because apply indexes it by ordinal and
        // readState maps positions back to entries.
        private val ISO_MODE_IDS = listOf(R.id.isoAbove, R.id.isoBelow, R.id.isoBetween)
    }
}
