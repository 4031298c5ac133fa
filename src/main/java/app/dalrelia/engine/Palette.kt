package app.dalrelia.engine

/** Paleta de temperatura: tabla de color de 256 entradas (ARGB). */
class Palette(
    val id: String,
    val name: String,
    val lut: IntArray,
) {
    /**
     * Exactly 256 entries are required, one per 8-bit level. Any other size throws
     * IllegalArgumentException.
     */
    init { require(lut.size == 256) { "La LUT debe tener 256 colores" } }
    override fun toString() = "Palette($id, $name)"
}
