/*
 * Writes and reads 8-bit grayscale PNGs from a plain row-major byte array of w*h pixels. encode
 * picks a filter per row, deflates all filtered rows, and emits signature, IHDR, IDAT and IEND
 * chunks through chunk and putInt. decode walks the chunks, concatenates IDAT data, inflates it
 * and undoes the filters into a GrayImage. Both directions share the paeth predictor and the
 * big-endian integer helpers.
 */
package app.dalrelia.gallery

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.abs

/**
 * PNG 8-bit escala de grises, sin dependencias: encode con filtros
 * adaptativos (Paeth/Up/Sub/None por menor suma de |residuo|) + Deflate(6); decode
 * sólo el subconjunto que escribimos (8-bit gris, no-interlaced) más tolerancia
 * genérica a filtros 0-4.
 */
object GrayPng {
    private val SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    fun encode(data: ByteArray, w: Int, h: Int, out: OutputStream) {
        require(w > 0 && h > 0 && data.size >= w * h)
        // Each filtered row is one filter-type byte followed by w residuals, so a 100-pixel row
        // takes 101 bytes.
        val stride = w + 1
        val raw = ByteArray(stride * h)
        // One scratch row per candidate filter is reused across all rows, and the winning row is
        // copied into raw.
        val cand = Array(4) { ByteArray(w) }
        // Average (3) is never tried here, though decode accepts it.
        val types = intArrayOf(0, 1, 2, 4) // None, Sub, Up, Paeth
        for (y in 0 until h) {
            val row = y * w
            val prev = row - w
            var bestS = Long.MAX_VALUE
            var bestT = 0
            for (t in 0 until 4) {
                val c = cand[t]
                var s = 0L
                for (x in 0 until w) {
                    val v = data[row + x].toInt() and 0xFF
                    val a = if (x > 0) data[row + x - 1].toInt() and 0xFF else 0 // izq
                    val b = if (y > 0) data[prev + x].toInt() and 0xFF else 0    // arriba
                    val cc = if (x > 0 && y > 0) data[prev + x - 1].toInt() and 0xFF else 0 // arriba-izq
                    val pred = when (types[t]) {
                        1 -> a
                        2 -> b
                        4 -> paeth(a, b, cc)
                        else -> 0
                    }
                    // The residual is taken modulo 256, as PNG filters require.
                    val r = (v - pred) and 0xFF
                    c[x] = r.toByte()
                    // Scores the residual as a signed byte, so 255 counts as 1 and 128 counts as
                    // 128.
                    s += if (r < 128) r else 256 - r
                }
                // Strict comparison keeps the earlier type on ties, so None wins when scores are
                // equal.
                if (s < bestS) {
                    bestS = s; bestT = t
                }
            }
            val fi = y * stride
            raw[fi] = types[bestT].toByte()
            System.arraycopy(cand[bestT], 0, raw, fi + 1, w)
        }
        val def = Deflater(6)
        val baos = ByteArrayOutputStream(raw.size / 2 + 64)
        def.setInput(raw)
        def.finish()
        val buf = ByteArray(65536)
        // Drains the deflater through a 64 KB buffer until all compressed output is written.
        while (!def.finished()) baos.write(buf, 0, def.deflate(buf))
        def.end()

        out.write(SIGNATURE)
        val ihdr = ByteArray(13)
        putInt(ihdr, 0, w)
        putInt(ihdr, 4, h)
        ihdr[8] = 8; ihdr[9] = 0; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0 // 8-bit, gris, def, def, no-interlace
        chunk(out, "IHDR", ihdr, 0, 13)
        // IDAT partido en trozos de ≤256KB
        val z = baos.toByteArray()
        var off = 0
        while (off < z.size) {
            val len = minOf(262_144, z.size - off)
            chunk(out, "IDAT", z, off, len)
            off += len
        }
        chunk(out, "IEND", ByteArray(0), 0, 0)
    }

    fun decode(png: ByteArray): GrayImage {
        require(png.size > 8 && (SIGNATURE.indices.all { png[it] == SIGNATURE[it] })) { "No es PNG" }
        var p = 8
        var w = 0
        var h = 0
        val idat = ByteArrayOutputStream()
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; unknown types
        // are skipped.
        loop@ while (p + 8 <= png.size) {
            val len = getInt(png, p)
            val type = String(png, p + 4, 4, Charsets.US_ASCII)
            p += 8
            // Keeps every read inside the array; a negative length means the high bit of the
            // length was set.
            if (len < 0 || p + len + 4 > png.size) throw IllegalArgumentException("PNG truncado")
            when (type) {
                "IHDR" -> {
                    w = getInt(png, p)
                    h = getInt(png, p + 4)
                    // Only the bit depth, color type and interlace bytes are checked.
                    require(png[p + 8] == 8.toByte() && png[p + 9] == 0.toByte() &&
                        png[p + 12] == 0.toByte()) { "Solo PNG gris 8 bits sin entrelazado" }
                }
                "IDAT" -> idat.write(png, p, len)
                "IEND" -> break@loop
            }
            p += len + 4 // + CRC
        }
        // Caps the image at 64 Mi pixels before allocating raw.
        require(w > 0 && h > 0 && w.toLong() * h <= 64L * 1024 * 1024) { "Tamaño inválido" }
        val stride = w + 1
        val raw = ByteArray(stride * h)
        val inf = Inflater()
        inf.setInput(idat.toByteArray())
        var got = 0
        try {
            // Stops when raw is full, when the stream ends, or when no output comes while more
            // input or a dictionary is needed; the require below then rejects short data.
            while (got < raw.size && !inf.finished()) {
                val n = inf.inflate(raw, got, raw.size - got)
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                got += n
            }
        } finally {
            inf.end()
        }
        require(got == raw.size) { "Datos PNG incompletos" }

        val out = ByteArray(w * h)
        for (y in 0 until h) {
            val fi = y * stride
            val t = raw[fi].toInt()
            val row = fi + 1
            val orow = y * w
            val prev = orow - w
            for (x in 0 until w) {
                // Neighbors come from already reconstructed output, not raw residuals, which
                // mirrors how encode predicted from the original pixels.
                val a = if (x > 0) out[orow + x - 1].toInt() and 0xFF else 0
                val b = if (y > 0) out[prev + x].toInt() and 0xFF else 0
                val cc = if (x > 0 && y > 0) out[prev + x - 1].toInt() and 0xFF else 0
                val v = raw[row + x].toInt() and 0xFF
                val rec = when (t) {
                    0 -> v
                    1 -> v + a
                    2 -> v + b
                    // Average uses floor((a+b)/2); for example, a=3 and b=6 add 4.
                    3 -> v + ((a + b) shr 1)
                    4 -> v + paeth(a, b, cc)
                    else -> throw IllegalStateException("Filtro PNG desconocido $t")
                }
                out[orow + x] = (rec and 0xFF).toByte()
            }
        }
        return GrayImage(w, h, out)
    }

    /**
     * Picks the neighbor nearest to a+b-c, preferring a and then b on ties: a=10, b=20, c=15 gives
     * an estimate of 15 and distances 5, 5 and 0, so c is chosen.
     */
    private fun paeth(a: Int, b: Int, c: Int): Int {
        val pr = a + b - c
        val pa = abs(pr - a)
        val pb = abs(pr - b)
        val pc = abs(pr - c)
        return if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
    }

    private fun chunk(out: OutputStream, type: String, data: ByteArray, off: Int, len: Int) {
        val hdr = ByteArray(8)
        putInt(hdr, 0, len)
        val t = type.toByteArray(Charsets.US_ASCII)
        System.arraycopy(t, 0, hdr, 4, 4)
        out.write(hdr)
        if (len > 0) out.write(data, off, len)
        val crc = CRC32()
        // The CRC covers the type and data but not the length field.
        crc.update(t)
        if (len > 0) crc.update(data, off, len)
        val crcb = ByteArray(4)
        putInt(crcb, 0, crc.value.toInt())
        out.write(crcb)
    }

    /**
     * Writes big-endian, as PNG stores all integers that way.
     */
    private fun putInt(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 24).toByte(); b[o + 1] = (v ushr 16).toByte()
        b[o + 2] = (v ushr 8).toByte(); b[o + 3] = v.toByte()
    }

    private fun getInt(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)
}
