package app.dalrelia.gallery

/** Imagen de luminancia de 8 bits (una fila tras otra, sin relleno). */
class GrayImage(val width: Int, val height: Int, val data: ByteArray)
