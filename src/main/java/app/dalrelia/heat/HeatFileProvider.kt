package app.dalrelia.heat

import androidx.core.content.FileProvider

/** Sirve el registro térmico exportado desde la caché. */
class HeatFileProvider : FileProvider()
