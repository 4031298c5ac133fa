package app.dalrelia.heat

/**
 * Una muestra del registro térmico (una fila de `HeatCsv`). Temperaturas en °C, margen sin unidad
 * (1 = límite), corriente en mA (positiva = entrando en la batería). Una lectura ausente es `NaN`;
 * en `status` y `level` (0–100 %) es -1.
 */
class HeatSample(
    val wall: Long, val battery: Float, val cpuMax: Float, val cpuMean: Float, val gpuMax: Float,
    val camera: Float, val skinEst: Float, val headroom: Float, val forecast: Float, val status: Int,
    val currentMa: Float, val voltageV: Float, val powerW: Float, val level: Int,
)
