package app.dalrelia.heat

// SKELETON: replaced by the phone heat work.
class HeatSample(
    val wall: Long, val battery: Float, val cpuMax: Float, val cpuMean: Float, val gpuMax: Float,
    val camera: Float, val skinEst: Float, val headroom: Float, val forecast: Float, val status: Int,
    val currentMa: Float, val voltageV: Float, val powerW: Float, val level: Int,
)
