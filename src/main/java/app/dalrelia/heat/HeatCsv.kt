/*
 * write produces the URI that share needs, and the two hold no state between calls. A caller
 * therefore calls write, checks for null, and passes the result to share. Each write empties the
 * directory first, so a URI from an earlier call points to a deleted file.
 */
package app.dalrelia.heat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.dalrelia.R
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Exportación CSV de las muestras del registro térmico: un único fichero
 * en la caché, con su ruta pública por `FileProvider` (authority
 * `<paquete>.heatfiles`) y compartido mediante `ACTION_SEND` (`text/csv`).
 */
object HeatCsv {

    /**
     * getUriForFile fails unless a FileProvider is registered under this exact authority.
     */
    private fun authority(ctx: Context): String = "${ctx.packageName}.heatfiles"

    /** Escribe la exportación en la caché y devuelve su URI compartible,
     *  o `null` si no hay muestras. Antes de escribir se borran los
     *  ficheros anteriores del directorio. */
    @Throws(IOException::class)
    fun write(ctx: Context, samples: List<HeatSample>): Uri? {
        if (samples.isEmpty()) return null
        val dir = File(ctx.cacheDir, "heat").apply { mkdirs() }
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        dir.listFiles()?.forEach { it.delete() }
        // Locale.US keeps the digits ASCII, and both formatters use the device's default time
        // zone.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "dalrelia-calor-$timestamp.csv")
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

        // A NaN becomes an empty field, and Locale.US forces a dot decimal so commas only separate
        // columns. For example, 0.8456 with 3 decimals gives 0.846.
        fun num(v: Float, decimals: Int = 1) =
            if (v.isNaN()) "" else "%.${decimals}f".format(Locale.US, v)

        file.bufferedWriter().use { out ->
            out.appendLine(
                "fecha_hora,bateria_C,cpu_max_C,cpu_media_C," +
                    "gpu_max_C,camara_C,carcasa_estimada_C,margen_actual," +
                    "margen_prevision_10s,estado_termico,corriente_mA,voltaje_V,potencia_W,carga_pct",
            )
            for (s in samples) {
                // Fields follow the header's column order. A negative status or level becomes an
                // empty field, as NaN readings do.
                out.appendLine(
                    listOf(
                        stamp.format(Date(s.wall)),
                        num(s.battery),
                        num(s.cpuMax),
                        num(s.cpuMean),
                        num(s.gpuMax),
                        num(s.camera),
                        num(s.skinEst),
                        num(s.headroom, 3),
                        num(s.forecast, 3),
                        if (s.status >= 0) s.status.toString() else "",
                        num(s.currentMa, 0),
                        num(s.voltageV, 3),
                        num(s.powerW, 2),
                        if (s.level >= 0) s.level.toString() else "",
                    ).joinToString(","),
                )
            }
        }
        return FileProvider.getUriForFile(ctx, authority(ctx), file)
    }

    fun share(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.heat_csv_subject))
            // Gives the app chosen from the chooser temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(
            Intent.createChooser(intent, ctx.getString(R.string.heat_csv_share)),
        )
    }
}
