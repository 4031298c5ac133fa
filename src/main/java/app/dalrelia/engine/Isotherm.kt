package app.dalrelia.engine

/**
 * Isoterma: marca los píxeles donde la temperatura relativa cumple el
 * criterio.
 *
 * No guarda estado propio salvo su configuración.
 */
data class Isotherm(
    val mode: Mode,
    val a: Int,                      // umbral % (0..100), su significado según el modo
    val b: Int = 100,                // segundo umbral % (solo modo BETWEEN)
    val color: Int = 0xFF00E5FF.toInt(),  // color de la marca (ARGB)
    val keepPalette: Boolean = true
) {
    enum class Mode {
        /** Por encima del umbral: lo caliente queda marcado. */
        ABOVE,
        /** Por debajo del umbral: lo frío queda marcado. */
        BELOW,
        /** Entre los dos umbrales: la banda intermedia. */
        BETWEEN
    }

    /** ¿La temperatura relativa (0..100) entra en el criterio? */
    fun matches(rel: Int): Boolean {
        // a is clamped to 0..100 first, so a=150 in ABOVE matches only rel >= 100. rel itself is
        // not clamped.
        val lo = a.coerceIn(0, 100)
        return when (mode) {
            Mode.ABOVE -> rel >= lo
            Mode.BELOW -> rel <= lo
            Mode.BETWEEN -> {
                val hi = b.coerceIn(0, 100)
                // Both bounds are clamped and put in order, so a=80, b=20 marks the same inclusive
                // band 20..80 as a=20, b=80.
                rel >= minOf(lo, hi) && rel <= maxOf(lo, hi)
            }
        }
    }
}
