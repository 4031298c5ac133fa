/*
 * Saves each capture as a MediaStore photo plus a private package directory under filesDir holding
 * meta.json, an optional upright luma PNG and a thumbnail, and reads those packages back for the
 * gallery. save writes the composed JPEG through Capture.save first. Only after that succeeds does
 * writePackage build the package in a hidden ".tmp_" directory and rename it into place, which is
 * why listing and counting skip dot-prefixed directories. list and get turn directories into
 * CaptureItem values through read, which reduces unreadable metadata to a broken entry. exportJpeg
 * appends URIs to meta.json under a lock on this object. delete and deleteMedia remove only URIs
 * that pass isOwnMediaUri, and return an IntentSender when the system needs user confirmation.
 */
package app.dalrelia.gallery

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Context
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import app.dalrelia.BuildConfig
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.settings.Settings
import app.dalrelia.ui.Capture
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro de cada captura, guardado en paquetes PRIVADOS de la app
 * (filesDir/captures/<id>/).
 *
 * Cada captura es un directorio con:
 *   - meta.json   : datos del frame (relativos, no temperatura), settings,
 *                   info de luma, jpeg y exportaciones.
 *   - luma.png    : luminancia cruda ya orientada (Gray8), si se guardan datos crudos.
 *   - thumb.jpg   : miniatura para la galería.
 * La foto completa va a MediaStore.
 */
object CaptureStore {

    private const val TAG = "CaptureStore"
    const val DIR = "captures"
    const val META = "meta.json"
    const val LUMA = "luma.png"
    const val THUMB = "thumb.jpg"
    /**
     * Upper bound in pixels for the longer side of a thumbnail; smaller sources are never scaled
     * up.
     */
    private const val THUMB_SIDE = 360
    /**
     * Written as "version" in every meta.json.
     */
    private const val META_VERSION = 1

    /**
     * Guarda la captura y devuelve su Uri pública en la galería del sistema.
     * El paquete privado se crea también (con la luminancia cruda sólo si
     * "guardar datos crudos" está activo), pero sus fallos no invalidan una
     * foto que ya quedó salvada en MediaStore.
     */
    fun save(
        ctx: Context,
        frame: ThermalFrame,
        luma: ByteArray,
        lumaW: Int,
        lumaH: Int,
        settingsJson: String,
        composedJpeg: Bitmap,
        rotationDegrees: Int = 0,
        mirror: Boolean = false,
        lumaStride: Int = lumaW,
        camera: String? = null
    ): Result<Uri> {
        val app = ctx.applicationContext
        // Taken once, so the package id and the "createdAt"/"date" fields describe the same
        // instant.
        val createdAt = System.currentTimeMillis()
        // Falls back to the default if reading the setting throws, then clamps it to 50..100.
        val quality = runCatching { Settings.jpegQuality }.getOrDefault(Settings.Defaults.JPEG_QUALITY).coerceIn(50, 100)
        // If MediaStore saving fails, the failure is returned at once and no private package is
        // written.
        val savedUri = try {
            Capture.save(app, composedJpeg, quality)
        } catch (t: Throwable) {
            return Result.failure(t)
        }
        // Falls back to false when the setting can't be read; luma is then passed as null, so no
        // luma.png is written and meta's "luma" becomes null.
        val saveRaw = runCatching { Settings.saveRawData }.getOrDefault(false)
        try {
            writePackage(
                app, createdAt, frame, if (saveRaw) luma else null, lumaW, lumaH,
                lumaStride, rotationDegrees, mirror, settingsJson, savedUri, camera,
                quality, composedJpeg
            )
        } catch (t: Throwable) {
            // A package failure is only logged; the caller still gets success with the MediaStore
            // Uri.
            Log.w(TAG, "No se pudo guardar el paquete privado", t)
        }
        return Result.success(savedUri)
    }

    /** Escritura atómica: nunca deja una carpeta visible hasta tenerla completa. */
    private fun writePackage(
        ctx: Context,
        now: Long,
        frame: ThermalFrame,
        luma: ByteArray?,
        lw: Int,
        lh: Int,
        stride: Int,
        rotation: Int,
        mirror: Boolean,
        settingsJson: String,
        jpegUri: Uri,
        camera: String?,
        quality: Int,
        composed: Bitmap
    ) {
        val root = rootDir(ctx)
        // The id is local time to the millisecond; if that directory already exists, "x" is
        // appended until the name is free, so a second shot in the same millisecond ends in "x".
        var id = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(now))
        while (File(root, id).exists()) id += "x" // sin colisiones en ráfagas de disparos
        val tmp = File(root, ".tmp_$id")
        // Leftovers from an earlier failed attempt are cleared first; mkdirs runs before the try,
        // so if check throws there is nothing to clean up.
        tmp.deleteRecursively()
        check(tmp.mkdirs()) { "mkdirs" }
        try {
            // These stay 0 when no luma is written, and that zero width is what makes meta's
            // "luma" entry null below.
            var outW = 0
            var outH = 0
            if (luma != null && lw > 0 && lh > 0) {
                // The stride lets source rows carry padding beyond lw bytes.
                val orient = uprightLuma(luma, lw, lh, stride, rotation, mirror)
                outW = orient.width
                outH = orient.height
                FileOutputStream(File(tmp, LUMA)).use { GrayPng.encode(orient.data, orient.width, orient.height, it) }
            }
            // Miniatura: desde el buffer argb del frame si lo hay; si no, escalada
            // de la foto ya compuesta.
            (thumbFromFrame(frame) ?: thumbFromComposed(composed))?.let { t ->
                FileOutputStream(File(tmp, THUMB)).use { t.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                t.recycle()
            }

            // Settings that don't parse as a JSON object are kept as the raw string under
            // "settingsRaw" instead of "settings".
            val settings = runCatching { JSONObject(settingsJson) }.getOrNull()
            val meta = JSONObject().apply {
                put("version", META_VERSION)
                put("app", "Dalrelia ${BuildConfig.VERSION_NAME}")
                put("id", id)
                put("createdAt", now)
                put("date", isoDate(now))
                put("camera", camera ?: JSONObject.NULL)
                put("frame", JSONObject().apply {
                    put("width", frame.width); put("height", frame.height)
                    put("centerRel", frame.centerValue)
                    put("hotRel", frame.hotValue); put("hotX", frame.hotX); put("hotY", frame.hotY)
                    put("coldRel", frame.coldValue); put("coldX", frame.coldX); put("coldY", frame.coldY)
                    put("low", frame.low); put("high", frame.high)
                    put("isoFraction", frame.isoFraction)
                })
                // Records source size and the rotation and mirror that were applied, so a reader
                // knows the PNG is already upright.
                put("luma", if (luma != null && outW > 0) JSONObject().apply {
                    put("file", LUMA); put("format", "png-gray8")
                    put("width", outW); put("height", outH)
                    put("sourceWidth", lw); put("sourceHeight", lh)
                    put("rotationApplied", rotation); put("mirrorApplied", mirror)
                } else JSONObject.NULL)
                put("jpeg", JSONObject().apply {
                    put("uri", jpegUri.toString()); put("quality", quality); put("createdByApp", true)
                })
                // Starts empty; exportJpeg appends one entry per later export.
                put("exports", JSONArray())
                if (settings != null) {
                    put("settings", settings)
                } else {
                    put("settingsRaw", settingsJson)
                }
                put("note", "Brillo relativo (0..100 rel.), no temperatura.")
            }
            // meta.json is written last and the rename comes after it, so a package only appears
            // under its final name once all files exist. If renameTo returns false, check throws,
            // the catch removes the temp directory, and save logs the error.
            File(tmp, META).writeText(meta.toString(2))
            check(tmp.renameTo(File(root, id))) { "rename" }
        } catch (t: Throwable) {
            tmp.deleteRecursively()
            throw t
        }
    }

    /**
     * Temp cleanup runs first. read returns non-null for every directory, so broken packages are
     * listed too. Results are sorted newest first by createdAt, and an unreadable root gives an
     * empty list.
     */
    fun list(ctx: Context): List<CaptureItem> {
        cleanTmp(ctx)
        return rootDir(ctx).listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
            ?.mapNotNull { read(it) }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()
    }

    /** Borra paquetes temporales huérfanos de más de una hora. */
    private fun cleanTmp(ctx: Context) {
        // Only temp directories last modified more than an hour ago are removed, so a package
        // being written right now is left alone.
        val cutoff = System.currentTimeMillis() - 60 * 60_000L
        rootDir(ctx).listFiles { f ->
            f.isDirectory && f.name.startsWith(".tmp_")
        }?.forEach { if (it.lastModified() < cutoff) it.deleteRecursively() }
    }

    /**
     * Runs the full list, including temp cleanup and reading every meta.json, just to get the
     * newest item.
     */
    fun latest(ctx: Context): CaptureItem? = list(ctx).firstOrNull()

    /**
     * Counts directories without reading meta.json, so broken packages are counted, and temp
     * cleanup does not run.
     */
    fun count(ctx: Context): Int =
        rootDir(ctx).listFiles { f -> f.isDirectory && !f.name.startsWith(".") }?.size ?: 0

    /** Lee un paquete por id (nombre de directorio) validando que esté bajo la raíz. */
    fun get(ctx: Context, id: String): CaptureItem? {
        // Rejecting empty ids, slashes and ".." keeps the lookup to a direct child of the root;
        // read then returns null unless it is a directory.
        if (id.isEmpty() || id.contains('/') || id.contains("..")) return null
        return read(File(rootDir(ctx), id))
    }

    /**
     * Yields null when the thumbnail is missing or can't be decoded.
     */
    fun loadThumb(item: CaptureItem): Bitmap? =
        runCatching { BitmapFactory.decodeFile(item.thumbFile.path) }.getOrNull()

    fun loadLuma(item: CaptureItem): GrayImage? {
        // Skips all file I/O when read found no luma entry or no luma.png.
        if (!item.hasLuma) return null
        return runCatching { GrayPng.decode(item.lumaFile.readBytes()) }.getOrNull()
    }

    /**
     * Exporta la foto ya compuesta a MediaStore y la enlaza al paquete.
     */
    fun exportJpeg(ctx: Context, item: CaptureItem, composed: Bitmap): Result<Uri> {
        // Uses the same clamped quality as save.
        val quality = runCatching { Settings.jpegQuality }.getOrDefault(Settings.Defaults.JPEG_QUALITY).coerceIn(50, 100)
        // If the MediaStore save fails, the failure is returned and meta.json is not touched. A
        // failure while updating meta.json is swallowed, and the result stays success.
        return runCatching { Capture.save(ctx.applicationContext, composed, quality) }.onSuccess { uri ->
            runCatching {
                // Serializa la escritura: dos exportaciones simultáneas no deben
                // escribir exports/ desde snapshots viejos.
                synchronized(CaptureStore) {
                    // Reads the current file rather than item.meta, so exports added after this
                    // item was loaded are kept.
                    val meta = JSONObject(item.metaFile.readText())
                    val arr = meta.optJSONArray("exports") ?: JSONArray()
                    arr.put(JSONObject().put("uri", uri.toString()).put("createdAt", System.currentTimeMillis()))
                    meta.put("exports", arr)
                    item.metaFile.writeText(meta.toString(2))
                }
            }
        }
    }

    /**
     * Borra el paquete y las fotos propias. Si MediaStore exige confirmación, se
     * devuelve el IntentSender sin tocar filesDir.
     */
    fun delete(ctx: Context, item: CaptureItem): IntentSender? {
        val resolver = ctx.contentResolver
        val pending = mutableListOf<Uri>()
        // Tries every own URI in turn. A SecurityException on Android 11+ queues the URI for one
        // batched request. On Android 10 a RecoverableSecurityException returns its intent at
        // once, leaving later URIs untried and the package in place. Any other failure is skipped.
        for (uri in ownMediaUris(item)) {
            try {
                resolver.delete(uri, null, null)
            } catch (e: SecurityException) {
                when {
                    // En Android 11+ se agrupan en una sola solicitud de borrado.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> pending += uri
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException ->
                        return e.userAction.actionIntent.intentSender
                }
            } catch (_: Throwable) {
                // Se ignora y se sigue con el resto.
            }
        }
        // When confirmation is needed, the private directory is kept and only the request is
        // returned.
        if (pending.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return MediaStore.createDeleteRequest(resolver, pending).intentSender
        }
        // Reached only when no confirmation was needed; the result of the recursive delete is not
        // checked.
        item.dir.deleteRecursively()
        return null
    }

    /**
     * The set removes duplicates. The main photo counts only when meta marks it "createdByApp".
     * Empty export URIs are dropped, and everything left must pass isOwnMediaUri.
     */
    fun ownMediaUris(item: CaptureItem): List<Uri> =
        buildSet {
            item.meta.optJSONObject("jpeg")
                ?.takeIf { it.optBoolean("createdByApp") }
                ?.let { item.jpegUri }?.let(::add)
            item.meta.optJSONArray("exports")?.let { exports ->
                for (i in 0 until exports.length()) {
                    exports.optJSONObject(i)?.optString("uri", "")
                        ?.takeIf { it.isNotEmpty() }?.let { add(Uri.parse(it)) }
                }
            }
        }.filter(::isOwnMediaUri)

    /** Borra una imagen exportada sin tocar el resto del paquete privado. */
    fun deleteMedia(ctx: Context, uri: Uri): IntentSender? {
        // A URI that isn't an own image returns null without deleting, the same value as a
        // successful delete.
        if (!isOwnMediaUri(uri)) return null
        val resolver = ctx.contentResolver
        return try {
            resolver.delete(uri, null, null); null
        } catch (e: SecurityException) {
            when {
                // Same confirmation rules as delete, but for a single URI.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    MediaStore.createDeleteRequest(resolver, listOf(uri)).intentSender
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    e is RecoverableSecurityException -> e.userAction.actionIntent.intentSender
                else -> null
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Requires the content scheme, the MediaStore authority, a numeric last segment (parseId
     * throwing or giving -1 yields false) and an "images" path segment. A media image URI ending
     * in 42 passes; a file URI or a video URI does not.
     */
    private fun isOwnMediaUri(uri: Uri): Boolean =
        uri.scheme == "content" && uri.authority == MediaStore.AUTHORITY &&
            runCatching { ContentUris.parseId(uri) >= 0 }.getOrDefault(false) &&
            uri.pathSegments.contains("images")

    // ----------------------------------------------------------------- interno

    private fun read(dir: File): CaptureItem? {
        val meta = File(dir, META)
        // Non-directories give null. A directory with missing or invalid meta.json throws inside
        // the try and becomes a broken item.
        if (!dir.isDirectory) return null
        return try {
            val json = JSONObject(meta.readText())
            val frame = json.optJSONObject("frame")
            val jpegUri = json.optJSONObject("jpeg")?.optString("uri", "")?.takeIf { it.isNotEmpty() }
            CaptureItem(
                id = dir.name,
                dir = dir,
                createdAt = json.optLong("createdAt", dir.lastModified()),
                width = frame?.optInt("width") ?: 0,
                height = frame?.optInt("height") ?: 0,
                hasLuma = json.optJSONObject("luma") != null && File(dir, LUMA).isFile,
                jpegUri = jpegUri?.let(Uri::parse),
                meta = json
            )
        } catch (_: Throwable) {
            // Entrada corrupta: se lista mínima para no romper toda la galería.
            CaptureItem(dir.name, dir, dir.lastModified(), 0, 0, false, null, JSONObject(), broken = true)
        }
    }

    /**
     * Creates the root on each call; the mkdirs result is ignored.
     */
    private fun rootDir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, DIR).apply { mkdirs() }

    /**
     * ISO 8601 with milliseconds and the offset of the device's default time zone.
     */
    private fun isoDate(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }.format(Date(t))

    /** Miniatura desde el buffer argb del frame, reducida a THUMB_SIDE como máximo. */
    private fun thumbFromFrame(f: ThermalFrame): Bitmap? {
        // Needs positive dimensions and at least width*height argb pixels; otherwise save falls
        // back to the composed photo.
        if (f.width <= 0 || f.height <= 0 || f.argb.size < f.width * f.height) return null
        val source = Bitmap.createBitmap(f.argb, 0, f.width, f.width, f.height, Bitmap.Config.ARGB_8888)
        // A 1024x768 frame gives scale 360/1024, about 0.35, and a 360x270 thumbnail. A 256x192
        // frame gives a scale above 1, and the source is returned unscaled.
        val scale = THUMB_SIDE.toFloat() / maxOf(f.width, f.height)
        if (scale >= 1f) return source
        return Bitmap.createScaledBitmap(
            source, maxOf(1, (f.width * scale).roundToInt()),
            maxOf(1, (f.height * scale).roundToInt()), true,
        ).also { if (it !== source) source.recycle() }
    }

    private fun thumbFromComposed(c: Bitmap): Bitmap? {
        if (c.isRecycled || c.width <= 0 || c.height <= 0) return null
        // Only the region reported by Capture.imageRectIn is copied. A 1080x1440 rect scales by
        // 0.25 to 270x360; the composed bitmap is left for the caller to manage.
        val rect = Capture.imageRectIn(c.width, c.height)
        if (rect.width() <= 0 || rect.height() <= 0) return null
        val scale = (THUMB_SIDE.toFloat() / maxOf(rect.width(), rect.height())).coerceAtMost(1f)
        val w = maxOf(1, (rect.width() * scale).roundToInt())
        val h = maxOf(1, (rect.height() * scale).roundToInt())
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(c, rect, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /**
     * Aplica la rotación (redondeada a múltiplos de 90°) y el espejo a la
     * luminancia cruda al guardarla.
     */
    internal fun uprightLuma(
        src: ByteArray, w: Int, h: Int, stride: Int, rotationDegrees: Int, mirror: Boolean
    ): GrayImage {
        // Normalises to 0..359, adds 45 and divides by 90 to round to the nearest quarter turn.
        // -100 becomes 260, then 305/90 = 3, which is 270°. 315 becomes 360/90 = 4, which wraps to
        // 0, and 44 rounds to 0.
        val turns = (((rotationDegrees % 360) + 360) % 360 + 45) / 90 % 4
        val turnDegrees = turns * 90
        // A quarter or three-quarter turn swaps width and height.
        val outW = if (turnDegrees == 90 || turnDegrees == 270) h else w
        val outH = if (turnDegrees == 90 || turnDegrees == 270) w else h
        val out = ByteArray(outW * outH)
        for (y in 0 until h) {
            // src must hold at least (h-1)*stride + w bytes.
            val row = y * stride
            for (x in 0 until w) {
                // Clockwise mapping: at 90° with w=4, h=2, source pixel (0,0) lands at (1,0), the
                // top-right of the 2x4 output.
                val dest = when (turnDegrees) {
                    90 -> h - 1 - y to x
                    180 -> w - 1 - x to h - 1 - y
                    270 -> y to w - 1 - x
                    else -> x to y
                }
                // Mirroring flips horizontally in the output, after the rotation.
                val outX = if (mirror) outW - 1 - dest.first else dest.first
                out[dest.second * outW + outX] = src[row + x]
            }
        }
        return GrayImage(outW, outH, out)
    }
}
