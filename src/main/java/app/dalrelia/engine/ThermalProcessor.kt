package app.dalrelia.engine

import java.util.Arrays

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Procesador del modo térmico por software.
 *
 * Convierte el plano de luminancia (canal Y) del frame de la cámara en un mapa térmico:
 *  1. Submuestrea (promedio por bloques) al tamaño de salida, rotando a la vez.
 *  2. Normaliza el rango (autocontraste con suavizado temporal para evitar parpadeo).
 *  3. Mapea cada píxel a un color de la paleta elegida (LUT precalculada).
 *
 * Los percentiles salen de un histograma acumulado de 256 bins (sin ordenar píxeles).
 */
class ThermalProcessor {

    /** Paleta de color. Si [invertPalette], se usa la versión invertida. */
    var palette: Palette = Palettes.all[0]

    /** Realza bordes (edge enhancement) por convolución Sobel. */
    var edges: Boolean = true

    /** Intensidad del realce de bordes (0-1). */
    var edgeStrength: Float = 0.45f
        set(value) { field = value.coerceIn(0f, 1f) }

    /** Suavizado temporal del autocontraste (0 = sin suavizado, ~0.9 = muy estable). */
    var smoothing: Float = 0.8f
        set(value) { field = value.coerceIn(0f, 0.95f) }

    /** Autocontraste: escala al rango observado por frame. Si no, usa el rango completo 0-255. */
    var autoContrast: Boolean = true

    /** Ganancia: fracción del rango dinámico que se mapea a la paleta
     *  (1 = rango completo; menos = más contraste). */
    var span: Float = 1.0f
        set(value) { field = value.coerceIn(0.2f, 1f) }

    /** Nivel: punto del rango donde cae el centro de la paleta
     *  (0 = extremo bajo, .5 = centrado, 1 = extremo alto). */
    var level: Float = 0.5f
        set(value) { field = value.coerceIn(0f, 1f) }

    /** Lado mayor máximo del mapa térmico; si el frame es mayor, se submuestrea. */
    var maxSide: Int = 480
        set(value) { field = value.coerceAtLeast(1) }

    /** Frame reflejado horizontalmente (cámara frontal). */
    var cameraFacingFront: Boolean = false

    /** Isoterma: temperatura objetivo en porcentaje del rango (null = desactivada). */
    var isotherm: Isotherm? = null

    /** Pre-procesado antirruido (0-2): 0 Off, 1 Mediana 3x3 (preserva bordes), 2 Caja 5x5.
     *  Se aplica sobre la luma reducida, antes del histograma. */
    var denoise: Int = 0
        set(value) { field = value.coerceIn(0, 2) }

    /** Paleta invertida. */
    var invertPalette = false

    /** Modo eficiencia: reusa buffers de salida entre frames (menos ráfagas del recolector
     *  de basura). Los arrays entregados se sobrescriben dos frames después.
     *  Apagado por defecto. */
    var reuseOutput: Boolean = false

    /** Alterna entre dos juegos de buffers de salida (ping-pong) para el reuso. */
    private var outTurn = 0

    // Rango del autocontraste suavizado en el tiempo (NaN = sin historia).
    private var smoothLow = Float.NaN
    private var smoothHigh = Float.NaN

    private var xMap = IntArray(0)
    private var yMap = IntArray(0)
    private var colCount = IntArray(0)
    private var rowCount = IntArray(0)
    private var acc = IntArray(0)
    // img: imagen en escala de gris reducida. Y tmp: buffer de intercambio.
    private var img = IntArray(0)
    private var tmp = IntArray(0)

    // Buffers del prefiltro de mediana 3x3 (mínimo / mediana / máximo por columna).
    private var colLo = IntArray(0)
    private var colMid = IntArray(0)
    private var colHi = IntArray(0)

    private val hist = IntArray(256)           // histograma del área muestreada
    private val idxTable = IntArray(256)       // gris → índice de paleta

    // Buffers de salida con reuso: dos juegos (ping-pong, modo eficiencia) y mapa índice→color
    // efectivo precalculado por frame (incluye inversión e isoterma).
    private val outA = arrayOfNulls<IntArray>(2)
    private val outG = arrayOfNulls<ByteArray>(2)
    private val outH = arrayOfNulls<IntArray>(2)
    private var usedLow = 0
    private var usedHigh = 255
    private val effLut = IntArray(256)
    private val lutLum = IntArray(256)         // luminancia de cada color efectivo

    private companion object {
        // Brillo mínimo (sobre 256) del color de la isoterma.
        const val ISO_MIN = 150
        // Magnitud Sobel a partir de la cual empieza el realce de borde.
        const val EDGE_T0 = 24
        // Rampa de magnitud Sobel hasta el realce completo.
        const val EDGE_RAMP = 200f
        // Suelo de rango dinámico del autocontraste, en grises 0-255: evita ampliar el ruido
        // cuando el frame es casi uniforme.
        const val MIN_RANGE = 12f
        /** Tamaño de la tabla de alfa del borde: magnitud Sobel 0-2040. */
        const val EDGE_TABLE_SIZE = 2041
    }

    // Color hacia el que tira el borde: negro sobre colores claros, blanco sobre oscuros.
    private val edgeTarget = IntArray(256)

    // Buffers auxiliares del Sobel separable: contribución de cada píxel al eje x.
    private var rowV = IntArray(0)             // suavizado vertical: a + 2b + c
    private var rowD = IntArray(0)             // derivada vertical: c - a

    // Isoterma: flag por índice de paleta.
    private val isoMatch = BooleanArray(256)

    // Alfa del borde (0-256) por magnitud del gradiente; se recalcula al cambiar la intensidad.
    private val edgeAlpha = IntArray(EDGE_TABLE_SIZE)
    /**
     * -1 lies outside the 0-1 range of edgeStrength, which forces the table to be built on first
     * use.
     */
    private var edgeTableStrength = -1f

    /** Olvida el rango suavizado: el próximo frame usa percentiles frescos. */
    fun reset() {
        smoothLow = Float.NaN
        smoothHigh = Float.NaN
    }

    /**
     * Procesa el plano Y ([rowStride] ≥ [width]) y devuelve un mapa térmico al tamaño
     * de salida, ya girado según [rotationDegrees] (redondeado a 0/90/180/270) y
     * reflejado si [cameraFacingFront]. Las coordenadas de los extremos, el mapa de color
     * y el gris vienen en píxeles del frame ya rotado.
     */
    fun process(
        luma: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        rotationDegrees: Int,
    ): ThermalFrame {
        require(width > 0 && height > 0) { "Tamaño inválido: ${width}x${height}" }
        require(rowStride >= width) { "rowStride ($rowStride) < width ($width)" }
        // The last row only needs [width] bytes, not a full stride. The Long product keeps large
        // strides from overflowing Int before the comparison.
        require(luma.size >= (height - 1).toLong() * rowStride + width) {
            "Plano de luma demasiado pequeño"
        }

        // Escala para que el lado mayor no supere [maxSide].
        val maxDim = max(width, height)
        val outW: Int
        val outH: Int
        if (maxDim <= maxSide) {
            outW = width
            outH = height
        } else {
            val s = maxSide.toDouble() / maxDim
            // The clamp keeps each side between 1 and the original size. The reduction never
            // upsamples, and no side drops to 0.
            outW = (width * s).roundToInt().coerceIn(1, width)
            outH = (height * s).roundToInt().coerceIn(1, height)
        }
        val outCount = outW * outH
        ensureBuffers(width, height, outW, outH)

        // Rounds any angle, negative ones included, to the nearest quarter turn. For example -30
        // becomes 330, plus 45 gives 375, and 375 / 90 % 4 gives 0. An input of 100 gives 145 / 90
        // = 1, so 90.
        val rot = (((rotationDegrees % 360) + 360) % 360 + 45) / 90 % 4 * 90
        val rW = if (rot == 90 || rot == 270) outH else outW
        val rH = if (rot == 90 || rot == 270) outW else outH

        // Sin antirruido el histograma se llena al reducir; con él, se rehace tras filtrar.
        downsampleRotated(luma, width, height, rowStride, outW, outH, rW, rot, cameraFacingFront,
            withHist = denoise == 0)

        // The histogram is rebuilt from the filtered image, so the percentiles reflect what is
        // actually colored.
        if (denoise != 0) {
            when (denoise) {
                1 -> median3(rW, rH)
                else -> box5(rW, rH)
            }
            Arrays.fill(hist, 0)
            for (i in 0 until outCount) hist[img[i]]++
        }

        buildIndexTable(outCount)

        // LUT efectiva índice → color (paleta + invertida + isoterma).
        val isoFrac = buildEffectiveLut(outCount)

        // The turn has to switch before the obtain* calls, so a frame never overwrites the arrays
        // returned by the previous frame. With reuse on, the same buffer comes back two frames
        // later.
        outTurn = outTurn xor 1
        val rgb = obtainArgb(outCount)
        val gray = obtainGray(outCount)
        val histCopy = obtainHist()
        colorize(rgb, gray, rW, rH)
        // The field histogram is rewritten on the next frame, so the returned frame gets its own
        // copy.
        System.arraycopy(hist, 0, histCopy, 0, 256)

        val center = centerMean(rW, rH)
        blur3Extremes(rW, rH)
        // The extreme values come from blur3Extremes at ×16 scale, so (v + 8) shr 4 is the rounded
        // gray. For example 3207 + 8 = 3215, and shr 4 gives 200. The coordinates are split out of
        // the flat index of the rotated buffer of width rW.
        return ThermalFrame(
            rW, rH,
            rgb,
            toPercent(idxTable[center]),
            extHotI % rW, extHotI / rW,
            extColdI % rW, extColdI / rW,
            toPercent(idxTable[(extHotV + 8) shr 4]),
            toPercent(idxTable[(extColdV + 8) shr 4]),
            gray,
            histCopy,
            usedLow,
            usedHigh,
            isoFrac,
        )
    }

    // Posición y valor del máximo/mínimo del mapa suavizado 3x3 (escritos por blur3Extremes).
    private var extHotI = 0
    private var extColdI = 0
    private var extHotV = 0
    private var extColdV = 0

    // ---- Internos -------------------------------------------------------------

    private fun ensureBuffers(w: Int, h: Int, sw: Int, sh: Int) {
        val size = sw * sh
        if (xMap.size < w) xMap = IntArray(w)
        if (yMap.size < h) yMap = IntArray(h)
        if (colCount.size < sw) colCount = IntArray(sw)
        if (rowCount.size < sh) rowCount = IntArray(sh)
        // Buffers only grow. img and tmp must keep the same size because median3 swaps them.
        if (acc.size < size) {
            acc = IntArray(size); img = IntArray(size); tmp = IntArray(size)
        }
    }

    // Posición inicial y paso en la salida rotada para la fila [sy] de la imagen reducida.
    private var rowBase = 0
    private var rowStep = 1

    /**
     * Calcula [rowBase] y [rowStep] para recorrer la fila [sy] (de ancho [sw]) en la
     * salida de ancho [rw], según la rotación y el espejo.
     */
    private fun rowMapping(sy: Int, sw: Int, sh: Int, rw: Int, rot: Int, mirror: Boolean) {
        when (rot) {
            90 -> {
                // At 90°, a source row becomes a column of the output: it steps by rw, starting
                // from the right for the unmirrored case.
                rowBase = if (mirror) sy else sh - 1 - sy; rowStep = rw
            }
            180 -> {
                if (mirror) {
                    rowBase = (sh - 1 - sy) * rw; rowStep = 1
                } else {
                    rowBase = (sh - 1 - sy) * rw + sw - 1; rowStep = -1
                }
            }
            270 -> {
                val xh = if (mirror) rw - 1 - sy else sy
                rowBase = (sw - 1) * rw + xh; rowStep = -rw
            }
            else -> {
                if (mirror) {
                    rowBase = sy * rw + rw - 1; rowStep = -1
                } else {
                    rowBase = sy * rw; rowStep = 1
                }
            }
        }
    }

    /**
     * Reduce la luma a [sw]×[sh] promediando bloques (el píxel (x, y) cae en el bloque
     * (x*sw/w, y*sh/h)) y la escribe rotada en `img`. Rellena `hist` si [withHist] o si
     * no hay reducción.
     */
    private fun downsampleRotated(
        luma: ByteArray, w: Int, h: Int, stride: Int,
        sw: Int, sh: Int, rw: Int, rot: Int, mirror: Boolean, withHist: Boolean,
    ) {
        val size = sw * sh
        Arrays.fill(hist, 0)
        // Without reduction the histogram is always filled. If denoise is on, it gets cleared and
        // rebuilt afterwards anyway.
        if (sw == w && sh == h) {
            for (y in 0 until h) {
                rowMapping(y, sw, sh, rw, rot, mirror)
                val row = y * stride
                var pos = rowBase
                val step = rowStep
                for (x in 0 until w) {
                    val l = luma[row + x].toInt() and 0xFF
                    img[pos] = l
                    hist[l]++
                    pos += step
                }
            }
            return
        }
        // Mapas independientes de columna y fila al bloque destino, con el recuento por bloque.
        val xMap = xMap
        val yMap = yMap
        val acc = acc
        Arrays.fill(colCount, 0, sw, 0)
        Arrays.fill(rowCount, 0, sh, 0)
        for (x in 0 until w) {
            // Because sw ≤ w, consecutive columns advance at most one block, and every block from
            // 0 to sw-1 receives at least one column. The same holds for rows, so cnt is never 0
            // when dividing. The Long product avoids overflow in x * sw.
            val m = (x.toLong() * sw / w).toInt()
            xMap[x] = m
            colCount[m]++
        }
        for (y in 0 until h) {
            val m = (y.toLong() * sh / h).toInt()
            yMap[y] = m
            rowCount[m]++
        }
        Arrays.fill(acc, 0, size, 0)
        // Recorrido de la imagen original en orden: acceso secuencial a luma.
        for (y in 0 until h) {
            val br = yMap[y] * sw
            val row = y * stride
            for (x in 0 until w) acc[xMap[x] + br] += luma[row + x].toInt() and 0xFF
        }
        // Media redondeada de cada bloque, escrita en la posición rotada.
        val colCount = colCount
        for (y in 0 until sh) {
            val n = rowCount[y]
            val br = y * sw
            rowMapping(y, sw, sh, rw, rot, mirror)
            var pos = rowBase
            val step = rowStep
            for (x in 0 until sw) {
                val cnt = colCount[x] * n
                // This is the rounded mean. For example, a sum of 10 over 4 pixels gives (10 + 2)
                // / 4 = 3.
                val l = (acc[br + x] + (cnt shr 1)) / cnt
                img[pos] = l
                pos += step
                if (withHist) hist[l]++
            }
        }
    }

    /** Prefiltro de mediana 3x3: ordena cada columna de 3 y combina las de los vecinos.
     *  Escribe en `tmp` e intercambia con `img`. */
    private fun median3(w: Int, h: Int) {
        if (colLo.size < w) { colLo = IntArray(w); colMid = IntArray(w); colHi = IntArray(w) }
        val img = img; val dst = tmp
        val lo = colLo; val mid = colMid; val hi = colHi
        for (y in 0 until h) {
            val y0 = (y - 1).coerceAtLeast(0) * w
            val y1 = y * w
            val y2 = (y + 1).coerceAtMost(h - 1) * w
            for (x in 0 until w) {
                var a = img[y0 + x]; var b = img[y1 + x]; var c = img[y2 + x]
                // ordena la columna: a = máximo, c = mediana, b = mínimo
                if (a <= b) { val t = a; a = b; b = t }
                if (a <= c) { val t = a; a = c; c = t }
                if (b > c) { val t = b; b = c; c = t }
                lo[x] = b; mid[x] = c; hi[x] = a
            }
            for (x in 0 until w) {
                val xl = if (x == 0) 0 else x - 1
                val xr = if (x == w - 1) x else x + 1
                val maxLo = max(lo[xl], max(lo[x], lo[xr]))
                val minHi = min(hi[xl], min(hi[x], hi[xr]))
                val ml = mid[xl]; val mm = mid[x]; val mr = mid[xr]
                val medMid = max(min(ml, mm), min(max(ml, mm), mr))
                // clamp: mediana de los 9 = mediana(maxLo, medMid, minHi)
                val m = max(min(maxLo, medMid), min(max(maxLo, medMid), minHi))
                dst[y1 + x] = m
            }
        }
        // swap: img ahora apunta a dst y tmp al viejo img.
        this.img = dst; this.tmp = img
    }

    private fun box5(w: Int, h: Int) {
        val src = img; val dst = tmp
        // suma horizontal de 5 en `dst`, replicando el píxel del borde
        for (y in 0 until h) {
            val row = y * w
            if (w >= 5) {
                val x0 = src[row]; val x1 = src[row + 1]; val x2 = src[row + 2]; val x3 = src[row + 3]
                // The window for x = 0 covers -2..2, with the out-of-range positions replicated
                // from x0.
                dst[row] = 3 * x0 + x1 + x2                           // x=0 (repl. x0 a -2..0)
                dst[row + 1] = 2 * x0 + x1 + x2 + x3                          // x=1 (repl. x0 a -1)
                var s = x0 + x1 + x2 + x3 + src[row + 4]
                dst[row + 2] = s                                          // x=2
                for (x in 3 until w - 2) {
                    // Sliding window: it adds the pixel entering at x + 2 and removes the one
                    // leaving at x - 3.
                    s += src[row + x + 2] - src[row + x - 3]
                    dst[row + x] = s
                }
                val xe = src[row + w - 1]; val xm1 = src[row + w - 2]
                val xm2 = src[row + w - 3]; val xm3 = src[row + w - 4]
                dst[row + w - 2] = xm3 + xm2 + xm1 + 2 * xe
                dst[row + w - 1] = xm2 + xm1 + 3 * xe
            } else {
                for (x in 0 until w) {
                    dst[row + x] = src[row + (x - 2).coerceAtLeast(0)] + src[row + (x - 1).coerceAtLeast(0)] +
                            src[row + x] + src[row + (x + 1).coerceAtMost(w - 1)] + src[row + (x + 2).coerceAtMost(w - 1)]
                }
            }
        }
        // vertical de dst a src
        val lastH = h - 1
        for (y in 0 until h) {
            val r0 = (y - 2).coerceAtLeast(0) * w
            val r1 = (y - 1).coerceAtLeast(0) * w
            val r2 = y * w
            val r3 = (y + 1).coerceAtMost(lastH) * w
            val r4 = (y + 2).coerceAtMost(lastH) * w
            for (x in 0 until w) {
                // Five rows of horizontal sums total 25 pixels. Adding 12 rounds the division. The
                // write into src is safe because this pass only reads dst.
                src[r2 + x] = (dst[r0 + x] + dst[r1 + x] + dst[r2 + x] + dst[r3 + x] + dst[r4 + x] + 12) / 25
            }
        }
        // resultado ya en img (= src)
    }

    private fun buildIndexTable(n: Int) {
        val low: Float
        val high: Float
        if (autoContrast) {
            val pLow = percentile(n, 0.02f)
            val pHigh = percentile(n, 0.98f)
            val a = smoothing
            // On the first frame, or with no smoothing, the fresh percentiles are used directly.
            if (smoothLow.isNaN() || a <= 0f) {
                smoothLow = pLow.toFloat(); smoothHigh = pHigh.toFloat()
            } else {
                // This is an exponential moving average. With smoothing 0.8, a previous value of
                // 40 and a new percentile of 60, the result is 40 × 0.8 + 60 × 0.2 = 44.
                smoothLow = smoothLow * a + pLow * (1 - a)
                smoothHigh = smoothHigh * a + pHigh * (1 - a)
            }
            var l = smoothLow; var h = smoothHigh
            // For example, a range of 100-105 is widened to 96.5-108.5 around its midpoint.
            if (h - l < MIN_RANGE) {               // suelo: ruido de sensor ≠ ver térmico
                val mid = (l + h) / 2f
                l = mid - MIN_RANGE / 2f
                h = mid + MIN_RANGE / 2f
            }
            low = l; high = h
        } else {
            low = 0f; high = 255f
        }
        val fullRange = high - low
        val center = low + level * fullRange
        // The lower bound of 1 avoids dividing by zero. For example, with low 50, high 150, level
        // .5 and span .5: center 100, window 50, lo 75 and scale 5.1, so gray 100 goes to index
        // 128.
        val windowRange = max(1f, fullRange * span)
        val lo = center - windowRange / 2f
        val scale = 255f / windowRange
        // Mapeo lineal de la ventana [lo, lo + windowRange] a los índices 0-255.
        for (b in 0..255) {
            // Grays outside the window saturate at index 0 or 255.
            idxTable[b] = ((b - lo) * scale + 0.5f).toInt().coerceIn(0, 255)
        }
        // Rango que llega a la paleta, en grises 0-255.
        usedLow = lo.roundToInt().coerceIn(0, 255)
        // The lower bound usedLow keeps usedHigh ≥ usedLow even when the window falls outside
        // 0-255.
        usedHigh = (lo + windowRange).roundToInt().coerceIn(usedLow, 255)
    }

    /** Gris del percentil [p] (0-1) del histograma acumulado del área muestreada. */
    private fun percentile(n: Int, p: Float): Int {
        // The minimum of 1 makes a small percentile return the first non-empty bin. With n = 100
        // and p = 0.02, the target is 2 pixels.
        val target = (n * p).toInt().coerceAtLeast(1)
        var cum = 0
        for (b in 0..255) {
            cum += hist[b]
            if (cum >= target) return b
        }
        return 255
    }

    /**
     * Rellena la LUT efectiva índice → color: los índices dentro de la isoterma toman el
     * color de la isoterma con brillo creciente; el resto, la paleta (si se mantiene) o
     * gris. También calcula la luminancia de cada color y el destino del realce de borde.
     * Devuelve la fracción del área muestreada que entra en la isoterma.
     */
    private fun buildEffectiveLut(n: Int): Float {
        val lut = palette.lut
        val iso = isotherm
        val inv = invertPalette
        if (iso != null) for (i in 0..255) isoMatch[i] = iso.matches(toPercent(i))
        val hiR = if (iso != null) (iso.color shr 16) and 0xFF else 0
        val hiG = if (iso != null) (iso.color shr 8) and 0xFF else 0
        val hiB = if (iso != null) iso.color and 0xFF else 0
        for (i in 0..255) {
            val lutIdx = if (inv) 255 - i else i
            val c = when {
                iso == null -> lut[lutIdx]
                !isoMatch[i] -> if (iso.keepPalette) lut[lutIdx] else lutIdx shl 16 or (lutIdx shl 8) or lutIdx or -0x1000000
                else -> {
                    // v goes from 150 up to 256 as the index rises. At index 255 the color equals
                    // the isotherm color exactly, since (x * 256) shr 8 = x.
                    val v = ISO_MIN + i * (256 - ISO_MIN) / 255
                    -0x1000000 or ((hiR * v shr 8) shl 16) or ((hiG * v shr 8) shl 8) or ((hiB * v shr 8))
                }
            }
            effLut[i] = c
            // The weights 77/150/29 add up to 256, so shr 8 gives luminance in 0-255. The edge
            // pulls towards black above 128 and towards white below it.
            val y = ((c shr 16) and 0xFF) * 77 + ((c shr 8) and 0xFF) * 150 + (c and 0xFF) * 29
            val lY = y shr 8
            lutLum[i] = lY
            edgeTarget[i] = if (lY >= 128) 0 else 255
        }
        if (iso == null || n <= 0) return 0f
        // Cuenta los píxeles cuyo gris cae en un índice de la isoterma.
        var sum = 0L
        // The check goes through idxTable because isoMatch is indexed by palette index, while hist
        // counts grays.
        for (j in 0..255) if (isoMatch[idxTable[j]]) sum += hist[j]
        return (sum.toDouble() / n).toFloat()
    }

    // Obtiene (o reusa) el buffer de salida a color del juego activo con el tamaño pedido.
    private fun obtainArgb(n: Int): IntArray =
        if (!reuseOutput) IntArray(n) else outA[outTurn]?.takeIf { it.size == n }
            ?: IntArray(n).also { outA[outTurn] = it }

    private fun obtainGray(n: Int): ByteArray =
        if (!reuseOutput) ByteArray(n) else outG[outTurn]?.takeIf { it.size == n }
            ?: ByteArray(n).also { outG[outTurn] = it }

    private fun obtainHist(): IntArray =
        if (!reuseOutput) IntArray(256) else outH[outTurn] ?: IntArray(256).also { outH[outTurn] = it }

    /**
     * Volcado final: escribe el índice gris y el color de cada píxel. Con realce de borde,
     * el color del interior se mezcla hacia [edgeTarget] según la magnitud Sobel; las filas
     * y columnas del borde de la imagen van sin realce.
     */
    private fun colorize(rgb: IntArray, gray: ByteArray, w: Int, h: Int) {
        val lut = effLut
        val index = idxTable
        val pix = img
        // Edge enhancement needs a full 3x3 neighbor around each interior pixel, so images
        // narrower or shorter than 3 take the plain path.
        if (edges && edgeStrength > 0f && w >= 3 && h >= 3) {
            prepareEdgeTable()
            if (rowV.size < w) { rowV = IntArray(w); rowD = IntArray(w) }
            val rV = rowV; val rD = rowD
            val tgt = edgeTarget
            val alph = edgeAlpha
            // Primera y última fila, sin realce.
            for (x in 0 until w) {
                val iT = index[pix[x]]; gray[x] = iT.toByte(); rgb[x] = lut[iT]
                val iB = index[pix[(h - 1) * w + x]]
                gray[(h - 1) * w + x] = iB.toByte(); rgb[(h - 1) * w + x] = lut[iB]
            }
            for (y in 1 until h - 1) {
                val o = y * w; val up = o - w; val dn = o + w
                // Pasada vertical del Sobel separable (1-2-1 y derivada).
                for (x in 0 until w) {
                    val u = pix[up + x]; val m = pix[o + x]; val dl = pix[dn + x]
                    rV[x] = u + m + m + dl
                    rD[x] = dl - u
                }
                val i0 = index[pix[o]]; gray[o] = i0.toByte(); rgb[o] = lut[i0]
                val iE = index[pix[o + w - 1]]; gray[o + w - 1] = iE.toByte(); rgb[o + w - 1] = lut[iE]
                for (x in 1 until w - 1) {
                    val i = index[pix[o + x]]
                    gray[o + x] = i.toByte()
                    val c = lut[i]
                    // gx is the difference of the vertically smoothed columns. gy is the vertical
                    // derivative smoothed horizontally with 1-2-1. Together they make a full 3x3
                    // Sobel without reading 9 pixels per point.
                    val gx = rV[x + 1] - rV[x - 1]
                    val gy = rD[x - 1] + 2 * rD[x] + rD[x + 1]
                    // Each Sobel component is at most 4 × 255 = 1020, so |gx| + |gy| is at most
                    // 2040, which matches EDGE_TABLE_SIZE - 1. The clamp only guards the table
                    // index.
                    val s = (abs(gx) + abs(gy)).coerceAtMost(EDGE_TABLE_SIZE - 1)
                    val alpha = alph[s]
                    // Mezcla de cada canal hacia el destino con alfa alpha/256.
                    val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val bb = c and 0xFF
                    val target = tgt[i]
                    // Each channel is blended as c + (t - c) * alpha / 256, with alpha between 0
                    // and 256. At 256 the channel equals the target, and the result always stays
                    // within 0-255. -0x1000000 sets the alpha byte to opaque.
                    rgb[o + x] = (bb + ((target - bb) * alpha shr 8)) or
                            ((g + ((target - g) * alpha shr 8)) shl 8) or
                            ((r + ((target - r) * alpha shr 8)) shl 16) or
                            -0x1000000
                }
            }
            return
        }
        // Sin realce: un pase lineal por la LUT.
        val n = w * h
        for (i in 0 until n) {
            val c = index[pix[i]]
            rgb[i] = lut[c]
            // Indices 128-255 become negative bytes, so readers have to mask with 0xFF.
            gray[i] = c.toByte()
        }
    }

    /** Genera la tabla de alfa del borde. Se recalcula sólo si cambia `edgeStrength`. */
    private fun prepareEdgeTable() {
        if (edgeTableStrength != edgeStrength) {
            for (v in 0 until EDGE_TABLE_SIZE) {
                // Alpha is 0 up to magnitude 24 and at its maximum from 224. For example, with
                // strength 0.45 and v = 124: z = 0.5, giving 57.
                val z = ((v - EDGE_T0) / EDGE_RAMP).coerceIn(0f, 1f)
                edgeAlpha[v] = (z * edgeStrength * 256f).toInt().coerceIn(0, 256)
            }
            edgeTableStrength = edgeStrength
        }
    }

    /** Gris medio redondeado de la zona 5×5 central (recortada a la imagen). */
    private fun centerMean(rW: Int, rH: Int): Int {
        val cx = rW / 2; val cy = rH / 2
        var sum = 0; var n = 0
        for (y in (cy - 2).coerceAtLeast(0)..min(rH - 1, cy + 2)) {
            for (x in (cx - 2).coerceAtLeast(0)..min(rW - 1, cx + 2)) {
                sum += img[y * rW + x]; n++
            }
        }
        // n is always ≥ 1 because the center lies inside the image. Adding n / 2 rounds the mean.
        return (sum + n / 2) / n
    }

    /** Suaviza `img` con un núcleo 3x3 (1-2-1 separable, en `tmp`) y guarda posición y
     *  valor del máximo y el mínimo (escala ×16). */
    private fun blur3Extremes(rW: Int, rH: Int) {
        val src = img; val tx = tmp
        for (y in 0 until rH) {
            val r = y * rW
            for (x in 0 until rW) {
                tx[r + x] = src[r + (x - 1).coerceAtLeast(0)] + src[r + x] * 2 + src[r + (x + 1).coerceAtMost(rW - 1)]
            }
        }
        // Pasada vertical y búsqueda del máximo y el mínimo global en un único recorrido.
        var hs = -1; var cs = Int.MAX_VALUE
        var hi = 0; var ci = 0
        for (y in 0 until rH) {
            val yT = (y - 1).coerceAtLeast(0)
            val yB = (y + 1).coerceAtMost(rH - 1)
            val rT = yT * rW; val rC = y * rW; val rB = yB * rW
            for (x in 0 until rW) {
                // The 1-2-1 kernel in both axes has total weight 16, so s is 16 times the smoothed
                // gray. On ties, strict > and < keep the first point in the top-to-bottom,
                // left-to-right scan.
                val s = tx[rT + x] + tx[rC + x] * 2 + tx[rB + x]
                if (s > hs) { hs = s; hi = rC + x }
                if (s < cs) { cs = s; ci = rC + x }
            }
        }
        extHotI = hi; extColdI = ci; extHotV = hs; extColdV = cs
    }

    /** Índice 0-255 → porcentaje 0-100 redondeado. */
    private fun toPercent(idx: Int): Int = (idx * 100 + 127) / 255
}
