package app.dalrelia.ui

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.dalrelia.R
import app.dalrelia.engine.Isotherm
import app.dalrelia.engine.Palette
import app.dalrelia.engine.ThermalFrame
import app.dalrelia.settings.Settings
import app.dalrelia.ui.tools.ToolsOverlayView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captura compuesta: térmica con overlay + barra de escala + marcadores +
 * marca de agua + marca de tiempo. Se guarda en Galería (MediaStore) y se
 * comparte con un Intent de envío.
 */
object Capture {

    private const val IMG_W = 1080
    private const val FOLDER = "Dalrelia"

    // Densidad de dibujo fija de la captura.
    private const val density: Float = 3f
    /**
     * At the fixed density 3 this is 252 px, and the footer is 102 px.
     */
    private val BAR_PX = (84 * density).toInt()   // ancho de la barra de escala
    private val FOOTER_PX = (34 * density).toInt()
    // Rect de la imagen dentro del bitmap generado por [compose] (lado izq., sin barra/pie).
    fun imageRectIn(w: Int, h: Int): Rect {
        // Only a bitmap exactly BAR_PX + IMG_W wide (252 + 1080 = 1332) is treated as compose
        // output, and the footer is cut off. Any other size, including the raw thermal, maps to
        // its full area.
        return if (w == BAR_PX + IMG_W && h > FOOTER_PX) Rect(0, 0, IMG_W, h - FOOTER_PX)
        else Rect(0, 0, w, h)
    }

    /**
     * @param thermal  térmica renderizada, tal cual se ve.
     * @param frame    datos del cuadro para leer marcadores (coordenadas y valores).
     * @param extra    dibujo EXTRA opcional en el canvas sobre la imagen. Recibe el canvas y el
     *                 Rect de la imagen DENTRO del bitmap para escalar coordenadas. Se aplica tras
     *                 marcadores y herramientas.
     */
    fun compose(
        ctx: Context,
        thermal: Bitmap,
        frame: ThermalFrame,
        palette: Palette,
        markers: Boolean,
        tools: ToolsOverlayView? = null,
        invertPalette: Boolean = false,
        isotherm: Isotherm? = null,
        date: Date = Date(),
        extra: ((Canvas, RectF) -> Unit)? = null,
    ): Bitmap {
        val w = IMG_W.toFloat()
        // Thermal is scaled to 1080 px wide, keeping its aspect. A 256x192 frame gives scale
        // 4.21875, h = 810, and an output of 1332x912.
        val scale = w / thermal.width
        val h = (thermal.height * scale).toInt()
        val totalW = IMG_W + BAR_PX
        val out = Bitmap.createBitmap(totalW, h + FOOTER_PX, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(0xFF0E0F13.toInt())

        val dst = RectF(0f, 0f, w, h.toFloat())
        c.drawBitmap(thermal, null, dst, Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))

        // Formato de las etiquetas de valor — localizable
        val rel = ctx.getString(R.string.cap_rel_suffix)
        // Markers are drawn before the tools and extra drawing, so those end up on top.
        if (markers) drawMarkers(c, dst, frame, density, rel)

        // Herramientas del overlay SOBRE la térmica
        tools?.let {
            c.save()
            c.clipRect(dst)                       // no dibujar fuera del área de imagen
            // A failing snapshot is swallowed so the capture still completes. restore() always
            // runs, so the clip never reaches the scale bar.
            runCatching { it.snapshotInto(c, dst) }
            c.restore()
        }

        // Dibujo extra (si se aporta): sobre la imagen, antes de la barra.
        extra?.invoke(c, dst)

        // Barra de escala vertical (rango + isoterma)
        val barLeftGap = (4 * density)
        // The bar spans the middle 80% of the image height.
        val barRect = RectF(w + barLeftGap, h * 0.10f, totalW - barLeftGap, h * 0.90f)
        drawScale(ctx, c, barRect, palette, invertPalette, isotherm, frame.centerValue, density, rel)

        // Marca de agua + fecha
        val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF9AA0AA.toInt(); textSize = 10f * density
        }
        val stamp = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es")).format(date)
        val wm = ctx.getString(R.string.cap_watermark)   // localizable
        // Baseline for text vertically centered in the footer: footer middle minus half of (ascent
        // + descent).
        val fy = h + FOOTER_PX / 2f - ((pt.fontMetrics.ascent + pt.fontMetrics.descent) / 2f)
        c.drawText(wm, 10 * density, fy, pt)
        pt.textAlign = Paint.Align.RIGHT
        pt.color = 0xC8ECEDEF.toInt()
        c.drawText(stamp, out.width - 10 * density, fy, pt)

        return out
    }

    /**
     * Retícula del centro + triángulo del máximo (caliente) + triángulo invertido del mínimo (frío),
     * cada uno con su valor.
     */
    internal fun drawMarkers(c: Canvas, dst: RectF, f: ThermalFrame, density: Float, rel: String) {
        // Guards against dividing by zero in the per-cell scale factors.
        if (f.width <= 0 || f.height <= 0) return
        val fx = dst.width() / f.width
        val fy = dst.height() / f.height

        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.6f * density
            color = 0xFFFFFFFF.toInt()
            setShadowLayer(2f * density, 0f, 0f, 0xAA000000.toInt())
        }
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 11f * density; typeface = Typeface.DEFAULT_BOLD
        }

        // Centro de la imagen
        val cx = dst.centerX(); val cy = dst.centerY()
        val ctr = 9f * density
        c.drawLine(cx - ctr * 2, cy, cx - ctr * 0.45f, cy, ring)
        c.drawLine(cx + ctr * 0.45f, cy, cx + ctr * 2, cy, ring)
        c.drawLine(cx, cy - ctr * 2, cx, cy - ctr * 0.45f, ring)
        c.drawLine(cx, cy + ctr * 0.45f, cx, cy + ctr * 2, ring)
        c.drawCircle(cx, cy, ctr, ring)
        pill(c, String.format(Locale("es"), rel, f.centerValue), cx + ctr * 2.4f, cy - ctr * 1.6f, txt, null, density, dst)

        // The +0.5 places the marker at the center of the frame cell, not its top-left corner.
        fun mapX(mx: Int) = dst.left + (mx + 0.5f) * fx
        fun mapY(my: Int) = dst.top + (my + 0.5f) * fy

        val hx = mapX(f.hotX); val hy = mapY(f.hotY)
        val cx2 = mapX(f.coldX); val cy2 = mapY(f.coldY)
        val tr = 8f * density
        // Máximo (calor) = triángulo rojo sólido
        triangle(c, hx, hy, tr, up = true, color = 0xFFFF3B2F.toInt(), density = density)
        // Mínimo (frío) = triángulo azul sólido
        triangle(c, cx2, cy2, tr, up = false, color = 0xFF2F8CFF.toInt(), density = density)

        pill(c, "▲ " + String.format(Locale("es"), rel, f.hotValue), hx + 10 * density, hy - 10 * density, txt, 0xFFFF3B2F.toInt(), density, dst)
        pill(c, "▼ " + String.format(Locale("es"), rel, f.coldValue), cx2 + 10 * density, cy2 + 4 * density, txt, 0xFF2F8CFF.toInt(), density, dst)
    }

    private fun triangle(c: Canvas, x: Float, y: Float, s: Float, up: Boolean, color: Int, density: Float) {
        val p = Path()
        if (up) { p.moveTo(x, y - s); p.lineTo(x + s * .9f, y + s * .6f); p.lineTo(x - s * .9f, y + s * .6f) }
        else { p.moveTo(x, y + s); p.lineTo(x + s * .9f, y - s * .6f); p.lineTo(x - s * .9f, y - s * .6f) }
        p.close()
        c.drawPath(p, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        c.drawPath(p, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.4f * density; this.color = 0xFFFFFFFF.toInt()
        })
    }

    /** Dibuja una píldora (con borde opcional y color de acento) CLAVADA dentro de `bounds`. */
    private fun pill(c: Canvas, s: String, x: Float, y: Float, p: Paint, accent: Int?, density: Float, bounds: RectF) {
        val padX = 6f * density; val padY = 3.5f * density
        val tw = p.measureText(s); val fm = p.fontMetrics; val th = fm.descent - fm.ascent
        val boxW = tw + padX * 2; val boxH = th + padY * 2
        val margin = 4 * density
        // Desplazamos a la izquierda si la píldora se sale del ancho útil
        val rawX = if (x + boxW > bounds.right - margin) x - boxW - 20 * density else x
        val minY = bounds.top + margin
        // th + padY * 2 equals boxH, so this keeps the whole pill above the bottom margin.
        val maxY = bounds.bottom - th - margin - padY * 2
        // coerceIn throws when min > max. If the pill is wider than the bounds, the upper limit is
        // lifted to the lower one, so it pins to the left margin instead of crashing.
        val cx = rawX.coerceIn(bounds.left + margin, (bounds.right - boxW - margin).coerceAtLeast(bounds.left + margin))
        // Same guard vertically: a pill taller than the bounds pins to the top margin.
        val cy = y.coerceIn(minY, maxY.coerceAtLeast(minY))
        val r = RectF(cx, cy, cx + boxW, cy + boxH)
        c.drawRoundRect(r, r.height() / 2, r.height() / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xB3101218.toInt()
        })
        if (accent != null) c.drawRoundRect(r, r.height() / 2, r.height() / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.2f * density; color = accent
        })
        // ascent is negative, so subtracting it moves the baseline down to sit inside the top
        // padding.
        c.drawText(s, r.left + padX, r.top + padY - fm.ascent, p)
    }

    private fun drawScale(ctx: Context, c: Canvas, area: RectF, palette: Palette, invert: Boolean, iso: Isotherm?, center: Int, density: Float, rel: String) {
        val locale = Locale("es")
        // reserva espacio arriba/abajo para las etiquetas de valor
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFECEDEF.toInt(); textSize = 9.5f * density; typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        val labH = (txt.fontMetrics.descent - txt.fontMetrics.ascent)
        val bandTop = area.top + labH + 6 * density
        val bandBot = area.bottom - labH - 6 * density
        val barW = 14f * density
        val band = RectF(area.left + 6f * density, bandTop, area.left + 6f * density + barW, bandBot)

        // gradiente vertical: valores altos arriba (respeta inversión). Saltos finos (64 paradas)
        // para que el gradiente se vea continuo y NO en "sábanas" de color.
        val n = 63; val colors = IntArray(n + 1)
        for (i in 0..n) {
            // Stop 0 is at the top and reads index 255, stop 63 reads index 0. For example, i = 32
            // gives 255 - 8160/63 = 255 - 129 = 126. palette.lut must hold at least 256 entries.
            val idx = 255 - (i * 255 / n)
            // Inverting only reverses which end of the LUT goes on top. The 0..100 labels stay
            // where they are.
            val j = if (invert) 255 - idx else idx
            colors[i] = palette.lut[j]
        }
        val g = LinearGradient(0f, band.top, 0f, band.bottom, colors, null, Shader.TileMode.CLAMP)
        val rx = 4f * density
        c.drawRoundRect(band, rx, rx, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = g })
        c.drawRoundRect(band, rx, rx, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1f * density; color = 0x55FFFFFF.toInt()
        })

        // Banda de isoterma (tramo coloreado junto a la barra)
        iso?.let {
            // Isotherm limits use the same 0..100 scale as the bar. ABOVE runs to the top and
            // BELOW runs from the bottom.
            val (lo, hi) = when (it.mode) {
                Isotherm.Mode.ABOVE -> it.a to 100
                Isotherm.Mode.BELOW -> 0 to it.a
                Isotherm.Mode.BETWEEN -> minOf(it.a, it.b) to maxOf(it.a, it.b)
            }
            // hi gives the smaller y because yOf puts 100 at the top of the band.
            val y1 = yOf(band, hi); val y2 = yOf(band, lo)
            c.drawRect(RectF(band.right + 2 * density, y1, band.right + 5 * density, y2), Paint().apply {
                // Forces full alpha so a translucent isotherm color still shows as a solid strip.
                color = it.color or 0xFF000000.toInt()
            })
        }

        // Extremos del rango (siempre 0..100 en la barra)
        val cxs = area.centerX()
        c.drawText(String.format(locale, rel, 100), cxs, area.top + labH - txt.fontMetrics.descent, txt)
        c.drawText(String.format(locale, rel, 0), cxs, area.bottom - txt.fontMetrics.descent, txt)

        // Marca del valor central: línea sobre la barra + valor a la derecha.
        val cyMark = yOf(band, center)
        val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 2f * density }
        val tlen = 3 * density
        c.drawLine(band.left - tlen, cyMark, band.right + tlen, cyMark, mark)
        val lab = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFECEDEF.toInt(); textSize = 9f * density; textAlign = Paint.Align.LEFT
        }
        val fml = lab.fontMetrics
        c.drawText(String.format(locale, rel, center), band.right + 5 * density, cyMark - (fml.ascent + fml.descent) / 2f, lab)

        // Leyenda vertical pequeña y localizable
        val cap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF9AA0AA.toInt(); textSize = 9.5f * density; textAlign = Paint.Align.CENTER
        }
        c.save()
        // Rotating -90° around the drawing point makes the caption read bottom-to-top along the
        // right edge.
        c.rotate(-90f, area.right - 6 * density, band.centerY())
        c.drawText(ctx.getString(R.string.cap_scale_caption), area.right - 6 * density, band.centerY(), cap)
        c.restore()
    }

    private fun yOf(band: RectF, temp: Int): Float {
        // Out-of-range values are clamped to the band ends. 0 maps to band.bottom and 100 to
        // band.top.
        val f = (temp.coerceIn(0, 100) / 100f)
        return band.bottom - f * band.height()
    }

    // ---------------- Guardado / compartir ----------------

    @Throws(IOException::class)
    fun save(ctx: Context, bmp: Bitmap, quality: Int = Settings.Defaults.JPEG_QUALITY): Uri {
        // JPEG quality outside 1..100 is clamped instead of rejected.
        val q = quality.coerceIn(1, 100)   // calidad JPEG (1..100)
        // The millisecond timestamp keeps names distinct for captures within the same second.
        // Locale.US keeps the digits ASCII.
        val name = "Dalrelia_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.jpg"
        val resolver: ContentResolver = ctx.contentResolver
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER)
                // IS_PENDING hides the entry from other apps until the JPEG is fully written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("insert null")
            try {
                resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.JPEG, q, it) }
                    ?: throw IllegalStateException("stream null")
                // Clearing IS_PENDING only after the stream closes publishes the finished file.
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                uri
            } catch (e: Exception) {
                // Any failure after insert removes the half-created entry, then rethrows to the
                // caller.
                resolver.delete(uri, null, null)   // no dejar entrada huérfana
                throw e
            }
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
            // Succeeds when the folder already exists. Fails only when it is missing and cannot be
            // created.
            if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("mkdirs")
            val file = File(dir, name)
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, q, it) }
            @Suppress("DEPRECATION")
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.DATA, file.absolutePath)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: run {
                    // The JPEG is already on disk, so the media scanner is still asked to index
                    // it. The caller gets an exception either way.
                    MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
                    throw IllegalStateException("insert null")
                }
        }
    }

    fun shareIntent(ctx: Context, uri: Uri): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen app read the content Uri without holding storage permission itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, ctx.getString(R.string.cap_share_title))  // localizable
    }
}
