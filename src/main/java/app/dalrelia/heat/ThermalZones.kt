package app.dalrelia.heat

import androidx.annotation.StringRes
import app.dalrelia.R
import java.io.File
import java.util.Locale

/**
 * Thermal source: walk `/sys/class/thermal/thermal_zone*` and read each zone's type and
 * temperature, then group the zones into heat-page categories (CPU, GPU, NPU, camera, memory …).
 */
object ThermalZones {

    enum class Group(@param:StringRes val label: Int) {
        CPU(R.string.heat_grp_cpu),
        GPU(R.string.heat_grp_gpu),
        NPU(R.string.heat_grp_npu),
        MODEM(R.string.heat_grp_modem),
        CAMERA(R.string.heat_grp_camera),
        MEMORY(R.string.heat_grp_memory),
        BOARD(R.string.heat_grp_board),
        BATTERY(R.string.heat_grp_battery);

        companion object {
            fun of(type: String): Group? {
                // Locale.ROOT keeps the matching independent of the device language.
                val t = type.lowercase(Locale.ROOT)
                return when {
                    t.startsWith("cpu") -> CPU
                    t.startsWith("gpu") -> GPU
                    t.startsWith("nsp") -> NPU
                    t.startsWith("mdm") || t.startsWith("modem") -> MODEM
                    t.startsWith("camera") -> CAMERA
                    t.startsWith("ddr") -> MEMORY
                    t.startsWith("sys-therm") -> BOARD
                    t == "battery" || t.startsWith("batt") -> BATTERY
                    else -> null
                }
            }
        }
    }

    class Zone(val type: String, val celsius: Float)
    class GroupStat(val group: Group, val max: Float, val mean: Float, val count: Int)
    class Snapshot(val zones: List<Zone>, val groups: List<GroupStat>) {
        fun group(g: Group): GroupStat? = groups.firstOrNull { it.group == g }
    }

    private const val BASE = "/sys/class/thermal"
    private const val MIN_C = -40f
    private const val MAX_C = 150f

    // Resolved (dir, type) pairs, cached after the first discovery; `unavailable` is set once
    // discovery found no zones at all.
    @Volatile
    internal var dirs: List<Pair<File, String>>? = null

    @Volatile
    internal var unavailable = false

    /**
     * Snapshot of all thermal zones, grouped. Temperatures are read on every call, but the
     * directory listing is cached. Returns `null` when no zone exists or none has a usable reading.
     */
    fun read(): Snapshot? {
        // Once set, later calls return null without listing the directory again.
        if (unavailable) return null
        // Concurrent first calls may each run discover; the last assignment wins.
        val cached = dirs ?: discover().also { dirs = it }
        if (cached.isEmpty()) {
            unavailable = true
            return null
        }

        val zones = ArrayList<Zone>(cached.size)
        for ((dir, type) in cached) {
            readCelsius(File(dir, "temp"))?.let { zones.add(Zone(type, it)) }
        }
        // Unlike an empty listing, failed reads do not set unavailable, so the next call retries
        // them.
        if (zones.isEmpty()) return null
        // Grouped zones come first in Group order and ungrouped ones last; ties sort by type name.
        zones.sortWith(compareBy({ Group.of(it.type)?.ordinal ?: Int.MAX_VALUE }, { it.type }))

        val groups = ArrayList<GroupStat>()
        for (g in Group.entries) {
            // Starts below any real reading; Float.MIN_VALUE is the smallest positive float and
            // would not work here.
            var max = -Float.MAX_VALUE
            var sum = 0f
            var n = 0
            for (z in zones) {
                if (Group.of(z.type) == g) {
                    if (z.celsius > max) max = z.celsius
                    sum += z.celsius
                    n++
                }
            }
            // Groups with no zones are left out, so Snapshot.group can return null.
            if (n > 0) groups.add(GroupStat(g, max, sum / n, n))
        }
        return Snapshot(zones, groups)
    }

    /** Numeric-sort `thermal_zone*` dirs (name order would put zone10 before zone2). */
    private fun discover(): List<Pair<File, String>> {
        val out = ArrayList<Pair<File, String>>()
        val found = runCatching {
            File(BASE).listFiles { f -> f.name.startsWith("thermal_zone") }
        }.getOrNull()
        val ordered: List<File> = if (!found.isNullOrEmpty()) {
            // A name without a numeric suffix sorts last.
            found.sortedBy { it.name.removePrefix("thermal_zone").toIntOrNull() ?: Int.MAX_VALUE }
        } else {
            // Listing failed or was empty: probe dirs in order, stopping after 16 consecutive misses.
            val probed = ArrayList<File>()
            var miss = 0
            var i = 0
            // Runs of fewer than 16 missing zones are skipped over; probing never goes past
            // thermal_zone255.
            while (i < 256 && miss < 16) {
                val dir = File(BASE, "thermal_zone$i")
                if (readText(File(dir, "type")) != null) {
                    probed.add(dir); miss = 0
                } else miss++
                i++
            }
            probed
        }
        for (dir in ordered) {
            val type = readText(File(dir, "type")) ?: continue
            if (type.isBlank()) continue
            out.add(dir to type)
        }
        return out
    }

    private fun readText(f: File): String? =
        runCatching { f.readText().trim() }.getOrNull()

    /**
     * Parse a `temp` file to degrees Celsius. Values within [-200, 200] are taken as whole
     * degrees, larger ones as millidegrees. Zero and results outside [MIN_C, MAX_C] are rejected.
     */
    internal fun readCelsius(f: File): Float? {
        val raw = readText(f)?.toLongOrNull() ?: return null
        // A zero reading counts as no reading rather than 0 °C.
        if (raw == 0L) return null
        // Values within ±200 are whole degrees and anything else is millidegrees, e.g. 45 → 45.0
        // and 45000 → 45.0, while 250 → 0.25.
        val celsius = if (raw in -200..200) raw.toFloat() else raw / 1000f
        return if (celsius in MIN_C..MAX_C) celsius else null
    }
}
