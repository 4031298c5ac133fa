/*
 * Lists captures from CaptureStore on a two-thread pool, groups them into day headers and square
 * tiles, and shows them in a three-column grid where headers span the full width. reload runs on
 * every resume and bumps loadSeq, so only the newest listing's result is applied on the main
 * thread. Tile binding decodes thumbnails on the same pool into an LRU cache sized by bitmap
 * bytes, and a tile paints a decoded bitmap only if it still shows that id. A delete goes from
 * confirmDelete to runDelete; when the store asks for consent, the launcher's callback re-runs
 * runDelete, with deleteTries capping the attempts. onDestroy stops the pool and empties the
 * cache.
 */
package app.dalrelia.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dalrelia.R
import app.dalrelia.databinding.ActivityGalleryBinding
import app.dalrelia.settings.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Gallery of captures grouped by day. Thumbnails are loaded off the main thread;
 * deleting may ask the user for consent through a system dialog before retrying.
 */
class GalleryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGalleryBinding
    /**
     * Reset to 0 by confirmDelete and raised by each runDelete call. The consent callback retries
     * only while it is below 4: runs 1 to 4 make it 1 to 4, and then the callback gives up, so
     * each confirmation allows at most four attempts.
     */
    private var deleteTries = 0
    /**
     * The item whose delete is running or waiting for consent. The consent callback reads it to
     * know what to retry, and every final outcome sets it back to null.
     */
    private var deleting: CaptureItem? = null
    /**
     * Incremented by each reload. A posted listing is dropped when a newer reload has started in
     * the meantime, so a slower, older listing cannot overwrite a newer one.
     */
    private var loadSeq = 0
    /**
     * Shared by listing, deleting and thumbnail decoding. Only two tasks run at once; the rest
     * queue.
     */
    private val io = Executors.newFixedThreadPool(2) { r -> Thread(r, "dalrelia-gallery") }
    private val main = Handler(Looper.getMainLooper())
    /**
     * The budget is one eighth of the heap limit in bytes, and sizeOf charges each bitmap's
     * byteCount, so eviction follows memory use, not entry count. Example: a 256 MiB maxMemory
     * gives a 32 MiB budget.
     */
    private val thumbs = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val adapter = GridAdapter()

    // Result of the system consent dialog for a pending delete.
    private val deleteRequest = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val item = deleting
        // A retry needs three things: the user approved, an item is still pending, and fewer than
        // four attempts have run. Any other outcome, including a refusal, clears the pending item
        // and shows the cancelled message.
        if (result.resultCode == Activity.RESULT_OK && item != null && deleteTries < 4) runDelete(item)
        else {
            deleting = null
            Snackbar.make(binding.root, R.string.gal_delete_cancelled, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failure here is swallowed, so the gallery still opens.
        runCatching { Settings.init(applicationContext) }
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnEmpty.setOnClickListener { finish() }

        val lm = GridLayoutManager(this, SPAN)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Header rows take all SPAN columns, so each day starts on a fresh line; tiles take
            // one column. This reads adapter.rows, so it must match what the grid is laying out.
            override fun getSpanSize(position: Int): Int =
                if (adapter.rows[position] is Row.Header) SPAN else 1
        }
        binding.grid.layoutManager = lm
        binding.grid.adapter = adapter
        binding.grid.setHasFixedSize(true)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the list after returning from ViewerActivity or from
        // the system consent dialog.
        reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts running tasks and discards queued ones. Callbacks already posted
        // to main still run, which is why they check isDestroyed.
        io.shutdownNow()
        thumbs.evictAll()
    }

    private fun reload() {
        val seq = ++loadSeq
        // The spinner appears only while nothing is shown yet, so a refresh keeps the current grid
        // on screen.
        if (adapter.rows.isEmpty()) binding.progress.visibility = View.VISIBLE
        val ctx = applicationContext
        io.execute {
            val items = runCatching { CaptureStore.list(ctx) }
            main.post {
                if (isDestroyed || seq != loadSeq) return@post
                binding.progress.visibility = View.GONE
                // A failed listing keeps what is shown instead of claiming there are no captures.
                items.onSuccess { show(it) }.onFailure {
                    Snackbar.make(binding.root, R.string.gal_load_error, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun show(items: List<CaptureItem>) {
        binding.toolbar.subtitle =
            if (items.isEmpty()) getString(R.string.gal_count_zero)
            else resources.getQuantityString(R.plurals.gal_count, items.size, items.size)
        binding.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.grid.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE

        // Group by calendar day; a header starts each new day in the list order.
        val rows = ArrayList<Row>(items.size + 8)
        var lastKey = ""
        for (item in items) {
            val key = dayKey(item.createdAt)
            // A header is added whenever an item's day differs from the previous item's, the first
            // item included. Grouping follows list order without sorting, so one day split by
            // another day gets two headers.
            if (key != lastKey) {
                rows.add(Row.Header(dayLabel(item.createdAt)))
                lastKey = key
            }
            rows.add(Row.Tile(item))
        }
        adapter.submit(rows)
    }

    /**
     * Produces an eight-digit year, month and day string in the device's default time zone;
     * Locale.US keeps the digits ASCII.
     */
    private fun dayKey(t: Long): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(t))

    private fun dayLabel(t: Long): String {
        if (DateUtils.isToday(t)) return getString(R.string.gal_today)
        // If the time plus one day falls today, the time itself falls yesterday.
        if (DateUtils.isToday(t + DateUtils.DAY_IN_MILLIS)) return getString(R.string.gal_yesterday)
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val d = Calendar.getInstance().apply { timeInMillis = t }
        // Dates in the current year show weekday, day and month; older dates show day, month and
        // year. Both use Spanish names, and the first letter is then capitalised.
        val pattern = if (d.get(Calendar.YEAR) == year) "EEEE, d 'de' MMMM" else "d 'de' MMMM 'de' yyyy"
        return SimpleDateFormat(pattern, Locale("es")).format(Date(t))
            .replaceFirstChar { it.uppercase() }
    }

    // region Interactions

    private fun open(item: CaptureItem) {
        startActivity(
            Intent(this, ViewerActivity::class.java)
                .putExtra(ViewerActivity.EXTRA_ID, item.id)
        )
    }

    private fun confirmDelete(item: CaptureItem) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.gal_delete_title)
            .setMessage(R.string.gal_delete_body)
            .setNegativeButton(R.string.gal_cancel, null)
            .setPositiveButton(R.string.gal_delete) { _, _ ->
                deleteTries = 0
                // Each new confirmation starts the retry budget again from zero.
                runDelete(item)
            }
            .show()
    }

    private fun runDelete(item: CaptureItem) {
        deleting = item
        deleteTries++
        val ctx = applicationContext
        io.execute {
            // A null result counts as deleted. A non-null result is wrapped in an
            // IntentSenderRequest and sent to the system for consent, and the delete is retried
            // afterwards.
            val result = runCatching { CaptureStore.delete(ctx, item) }
            main.post {
                if (isDestroyed) return@post
                if (result.isSuccess) {
                    val perm = result.getOrNull()
                    if (perm != null) {
                        // Needs user consent; re-enter runDelete after the dialog.
                        val chain = runCatching {
                            deleteRequest.launch(
                                IntentSenderRequest.Builder(perm).build()
                            )
                        }
                        // If the consent dialog cannot be launched, the pending item is cleared so
                        // no later callback retries it.
                        if (chain.isFailure) {
                            deleting = null
                            Snackbar.make(binding.root, R.string.gal_delete_error, Snackbar.LENGTH_LONG).show()
                        }
                    } else {
                        deleting = null
                        // Drops the cached thumbnail for the removed id before the list reloads.
                        thumbs.remove(item.id)
                        Snackbar.make(binding.root, R.string.gal_deleted, Snackbar.LENGTH_SHORT).show()
                        reload()
                    }
                } else {
                    deleting = null
                    Snackbar.make(binding.root, R.string.gal_delete_error, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    // endregion

    // region Adapter / rows

    private sealed class Row {
        class Header(val label: String) : Row()
        class Tile(val item: CaptureItem) : Row()
    }

    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<Row> = emptyList()
            private set

        fun submit(r: List<Row>) {
            rows = r
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size
        override fun getItemViewType(position: Int) =
            if (rows[position] is Row.Header) TYPE_HEADER else TYPE_TILE

        /**
         * Tile ids are the id's hash shifted left one bit, so they are always even. Header ids are
         * the raw label hash, which can be either odd or even.
         */
        override fun getItemId(position: Int): Long = when (val r = rows[position]) {
            is Row.Header -> r.label.hashCode().toLong()
            is Row.Tile -> r.item.id.hashCode().toLong() shl 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == TYPE_HEADER) HeaderVH(makeHeader(parent.context))
            else TileVH(TileView(parent.context))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val r = rows[position]) {
                is Row.Header -> (holder as HeaderVH).text.text = r.label
                is Row.Tile -> (holder as TileVH).bind(r.item)
            }
        }
    }

    private class HeaderVH(val text: TextView) : RecyclerView.ViewHolder(text)

    private inner class TileVH(val tile: TileView) : RecyclerView.ViewHolder(tile) {
        /**
         * Records which item this recycled holder shows now. A late thumbnail is painted only
         * while this still matches, so the tile never shows another item's picture.
         */
        private var boundId: String? = null
        fun bind(item: CaptureItem) {
            boundId = item.id
            // The full date and time goes only into the content description; the visible label
            // shows just HH:mm.
            val whenTxt = SimpleDateFormat("d MMM yyyy, HH:mm", Locale("es")).format(Date(item.createdAt))
            tile.time.text = SimpleDateFormat("HH:mm", Locale("es")).format(Date(item.createdAt))
            tile.badge.visibility = if (item.hasLuma) View.VISIBLE else View.GONE
            tile.contentDescription =
                getString(if (item.hasLuma) R.string.gal_cd_thumb_data else R.string.gal_cd_thumb, whenTxt)

            tile.setOnClickListener { open(item) }
            tile.setOnLongClickListener {
                confirmDelete(item); true
            }

            val cached = thumbs.get(item.id)
            if (cached != null) {
                tile.image.setImageBitmap(cached)
                tile.image.alpha = 1f
            } else {
                tile.image.setImageDrawable(null)
                // The image stays hidden until its bitmap arrives, then fades in over 160 ms.
                tile.image.alpha = 0f
                io.execute {
                    // A null bitmap leaves the tile blank until it is bound again.
                    val b = CaptureStore.loadThumb(item)
                    if (b != null) main.post {
                        if (isDestroyed) return@post
                        // The bitmap is cached even if the holder has been rebound, so the next
                        // bind of that item hits the cache.
                        thumbs.put(item.id, b)
                        if (boundId == item.id) {
                            tile.image.setImageBitmap(b)
                            tile.image.animate().alpha(1f).setDuration(160).start()
                        }
                    }
                }
            }
        }
    }

    /** Square tile = full-bleed thumbnail + bottom-left time + top-right data badge.
     *  The height follows the measured width. */
    private inner class TileView(ctx: Context) : FrameLayout(ctx) {
        val image = ImageView(ctx)
        val time = TextView(ctx)
        val badge = TextView(ctx)

        init {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { val pad = dp(3); setMargins(pad, pad, pad, pad) }
            background = ContextCompat.getDrawable(ctx, R.drawable.gal_bg_tile)
            // Clips the thumbnail and scrim to the outline of the background drawable.
            clipToOutline = true
            isClickable = true
            isFocusable = true
            val tv = TypedValue()
            ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
            // Resolves the theme's selectable-item drawable for touch feedback above the tile's
            // content.
            foreground = ContextCompat.getDrawable(ctx, tv.resourceId)

            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

            val scrim = View(ctx).apply {
                background = ContextCompat.getDrawable(ctx, R.drawable.gal_bg_scrim_bottom)
            }
            addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)).apply { gravity = Gravity.BOTTOM })

            time.setTextColor(Color.WHITE)
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            time.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            time.setShadowLayer(4f, 0f, 1f, 0x99000000.toInt())
            addView(time, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                setMargins(dp(8), 0, 0, dp(6))
            })

            badge.text = ctx.getString(R.string.gal_badge_data)
            badge.setTextColor(0xFF2A1200.toInt())
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
            badge.typeface = Typeface.DEFAULT_BOLD
            badge.letterSpacing = 0.06f
            badge.background = ContextCompat.getDrawable(ctx, R.drawable.gal_bg_badge)
            badge.setPadding(dp(5), dp(2), dp(5), dp(2))
            addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                setMargins(0, dp(6), dp(6), 0)
            })
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The height spec is replaced by an exact copy of the width spec, so every tile is
            // square and its height equals its column width.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
        }
    }

    private fun makeHeader(ctx: Context): TextView = TextView(ctx).apply {
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        // Full-span header row.
        setPadding(dp(6), dp(18), dp(6), dp(8))
        setTextColor(ContextCompat.getColor(ctx, R.color.text))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        letterSpacing = 0.01f
        isFocusable = false
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: dp(3) at density 2.625 gives 7.875 +
     * 0.5 = 8.375, which truncates to 8.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    // endregion

    private companion object {
        private const val SPAN = 3
        private const val TYPE_HEADER = 0
        private const val TYPE_TILE = 1
    }
}
