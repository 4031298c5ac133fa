/*
 * Builds a fixed list of 256-entry ARGB palettes once, using three generators. gradient
 * interpolates each channel linearly between RGB stops tagged with a position. bands maps each
 * index to one color of a list, with hard edges between colors. softBands does the same but blends
 * into the next color over the last quarter of each band. byId looks up a palette by id and falls
 * back to the first palette in the list, and every generator forces alpha to 0xFF because the
 * stops hold RGB only.
 */
package app.dalrelia.engine

/**
 * Paletas disponibles, generadas por interpolación de curvas de color.
 * Cada una es una LUT de 256 entradas.
 */
object Palettes {

    /**
     * Order matters here: byId falls back to index 0, so the first entry acts as the default, and
     * Palette's init rejects any table whose size is not 256.
     */
    val all: List<Palette> = listOf(
        // Hierro
        Palette(
            "hierro", "Hierro",
            gradient(
                0.00f to 0x000000, 0.12f to 0x0B0B3C, 0.30f to 0x4B0F8A,
                0.47f to 0xB4146E, 0.62f to 0xE0301E, 0.78f to 0xF7891A,
                0.92f to 0xFFE135, 1.00f to 0xFFFFFF
            )
        ),
        // Arcoíris (azul frío → verde → amarillo → rojo → blanco caliente)
        Palette(
            "arcoiris", "Arcoíris",
            gradient(
                0.00f to 0x200060, 0.14f to 0x0020FF, 0.30f to 0x00C8FF,
                0.45f to 0x00FF80, 0.60f to 0xC0FF00, 0.74f to 0xFFD000,
                0.88f to 0xFF2A00, 1.00f to 0xFFFFFF
            )
        ),
        // Blanco / negro caliente
        Palette("blanco_caliente", "Blanco caliente", gradient(0f to 0x000000, 1f to 0xFFFFFF)),
        Palette("negro_caliente", "Negro caliente", gradient(0f to 0xFFFFFF, 1f to 0x000000)),
        // Lava (negro → rojo → naranja → amarillo)
        Palette(
            "lava", "Lava",
            gradient(
                0.00f to 0x000000, 0.25f to 0x3A0000, 0.50f to 0xA00000,
                0.70f to 0xFF3000, 0.85f to 0xFF9A00, 1.00f to 0xFFF2B0
            )
        ),
        // Ártico (azul oscuro → azul → blanco)
        Palette(
            "artico", "Ártico",
            gradient(
                0.00f to 0x000A28, 0.30f to 0x003C8C, 0.55f to 0x1E8CDC,
                0.75f to 0x6ED2FF, 0.90f to 0xC8F0FF, 1.00f to 0xFFFFFF
            )
        ),
        // Alto contraste (bandas marcadas)
        Palette(
            "alto_contraste", "Alto contraste",
            bands(
                intArrayOf(
                    0x000000, 0x1A1A80, 0x0050FF, 0x00D0FF, 0x00C040,
                    0xC8F000, 0xFFD000, 0xFF7000, 0xFF0020, 0xFF40C0, 0xFFFFFF
                )
            )
        ),
        // Sepia
        Palette(
            "sepia", "Sepia",
            gradient(
                0.00f to 0x140C06, 0.30f to 0x4A3220, 0.60f to 0x9A7552,
                0.85f to 0xD9BF96, 1.00f to 0xFFF4DC
            )
        ),
        // Visión nocturna (negro → verde → blanco)
        Palette(
            "vision_nocturna", "Visión nocturna",
            gradient(
                0.00f to 0x000800, 0.35f to 0x0A4A0A, 0.70f to 0x2ED02E,
                0.90f to 0x9CFF8C, 1.00f to 0xE8FFE0
            )
        ),
        // Plasma (morado → rosa → naranja)
        Palette(
            "plasma", "Plasma",
            gradient(
                0.00f to 0x0D0887, 0.25f to 0x6A00A8, 0.50f to 0xB12A90,
                0.75f to 0xE16462, 0.90f to 0xFCA636, 1.00f to 0xF0F921
            )
        ),
        // Médica (bandas suaves)
        Palette(
            "medicinal", "Medicinal",
            softBands(
                intArrayOf(
                    0x000000, 0x30106A, 0x1040C8, 0x10A0D0, 0x20B060,
                    0xB0D020, 0xF0B000, 0xF05000, 0xD00020, 0xFFFFFF
                )
            )
        ),
    )

    /**
     * An unknown id never throws and returns all[0] instead; if two palettes shared an id, the
     * first match would win.
     */
    fun byId(id: String): Palette = all.firstOrNull { it.id == id } ?: all[0]

    // ---------- generadores ----------

    /** Interpola entre paradas (posición 0..1, color 0xRRGGBB). */
    private fun gradient(vararg stops: Pair<Float, Int>): IntArray {
        val lut = IntArray(256)
        for (i in 0..255) {
            val t = i / 255f
            // localizar el segmento
            var s = 0
            // Advances while t lies past the next stop's position, and stops at the last pair so
            // that s + 1 stays in range; this needs at least two stops sorted by position.
            // Example: with stops at 0, 0.5 and 1 and t = 0.6, s ends at 1, which selects the
            // segment 0.5..1.
            while (s < stops.size - 2 && t > stops[s + 1].first) s++
            val (p0, c0) = stops[s]
            val (p1, c1) = stops[s + 1]
            // f is the position inside the segment, clamped to 0..1; two stops at the same
            // position give f = 0 instead of dividing by zero. Example: t = 0.6 in the segment
            // 0.5..1 gives f = 0.2.
            val f = if (p1 > p0) ((t - p0) / (p1 - p0)).coerceIn(0f, 1f) else 0f
            val r = lerp((c0 shr 16) and 0xFF, (c1 shr 16) and 0xFF, f)
            val g = lerp((c0 shr 8) and 0xFF, (c1 shr 8) and 0xFF, f)
            val b = lerp(c0 and 0xFF, c1 and 0xFF, f)
            lut[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return lut
    }

    /** Bandas duras entre colores (alto contraste). */
    private fun bands(colors: IntArray): IntArray {
        val lut = IntArray(256)
        for (i in 0..255) {
            // Scales i by the number of colors, so that with 11 colors, i = 255 gives 2805 / 256 =
            // 10, the last color, and each band covers about 23 entries.
            val idx = (i * colors.size) / 256
            val c = colors[idx.coerceAtMost(colors.size - 1)]
            lut[i] = (0xFF shl 24) or c
        }
        return lut
    }

    /** Bandas suavizadas (interpolación entre bandas vecinas). */
    private fun softBands(colors: IntArray): IntArray {
        val lut = IntArray(256)
        val n = colors.size
        for (i in 0..255) {
            // pos is the fractional band position. With 10 colors, i = 20 gives pos 0.78125, idx 0
            // and local 0.78, which is above 0.75, so f = 0.125 toward colors[1]; the last band
            // has no successor and stays flat.
            val pos = i * n / 256f
            val idx = pos.toInt().coerceAtMost(n - 1)
            val local = pos - idx
            // transición suave al final de cada banda
            val c0 = colors[idx]
            val c1 = if (idx < n - 1 && local > 0.75f) {
                val f = (local - 0.75f) / 0.25f
                lerpColor(c0, colors[idx + 1], f)
            } else c0
            lut[i] = (0xFF shl 24) or c1
        }
        return lut
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest value, and coerceIn keeps the result in
     * byte range; for example, a = 0, b = 255 and f = 0.5 give 128.
     */
    private fun lerp(a: Int, b: Int, f: Float) = (a + (b - a) * f + 0.5f).toInt().coerceIn(0, 255)

    /**
     * Returns RGB with no alpha, so softBands ORs in 0xFF shl 24 itself.
     */
    private fun lerpColor(c0: Int, c1: Int, f: Float): Int {
        val r = lerp((c0 shr 16) and 0xFF, (c1 shr 16) and 0xFF, f)
        val g = lerp((c0 shr 8) and 0xFF, (c1 shr 8) and 0xFF, f)
        val b = lerp(c0 and 0xFF, c1 and 0xFF, f)
        return (r shl 16) or (g shl 8) or b
    }
}
