/*
 * Stores the app's preferences in one private SharedPreferences file and exposes each one as a
 * typed property. Each getter falls back to a default value, and most numeric getters and setters
 * clamp to the same range. init must run before any property is used; until then, prefs throws.
 * The integer constants and MAX_SIDES give meaning to stored integers. reset removes keys so that
 * getters return defaults again, and toJson takes a snapshot of some settings as a JSON string.
 */
package app.dalrelia.settings

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Preferencias persistentes (SharedPreferences). Se inicializa con init(). */
object Settings {

    /**
     * These strings are the names stored on disk, so renaming a key makes its getter ignore values
     * already saved under the old name and return the default.
     */
    private const val K_PALETTE = "paleta"
    private const val K_EDGES = "contornos"
    private const val K_EDGE_STRENGTH = "contornos_fuerza"
    private const val K_MARKERS = "marcadores"
    private const val K_AUTO = "autocontraste"
    private const val K_SPAN = "rango"
    private const val K_LEVEL = "nivel"
    private const val K_SMOOTHING = "suavizado"
    private const val K_DENOISE = "ruido"
    private const val K_RESOLUTION = "resolucion"
    private const val K_INVERT = "paleta_invertida"
    private const val K_CROSSHAIR = "reticula"
    private const val K_ISO_ENABLED = "iso_activa"
    private const val K_ISO_MODE = "iso_modo"
    private const val K_ISO_A = "iso_a"
    private const val K_ISO_B = "iso_b"
    private const val K_ISO_COLOR = "iso_color"
    private const val K_ISO_KEEP = "iso_conservar_paleta"
    private const val K_ALARM = "alarma_activa"
    private const val K_ALARM_VIBRATE = "alarma_vibrar"
    private const val K_ALARM_FRACTION = "alarma_fraccion"
    private const val K_JPEG = "jpeg_calidad"
    private const val K_RAW = "guardar_datos"
    private const val K_SHUTTER = "sonido_obturador"
    private const val K_INTRO = "intro_visto"
    private const val K_CAMERA_ASKED = "camara_pedida"
    private const val K_GRID = "cuadricula"
    private const val K_FPS = "mostrar_fps"
    private const val K_SCREEN_ON = "pantalla_encendida"
    private const val K_PANEL = "panel_abierto"

    /**
     * These are the fallback values passed to the getters. Because reset removes keys instead of
     * writing values, these defaults also define the state after a reset.
     */
    object Defaults {
        const val PALETTE_ID = "hierro"
        const val EDGES = true
        const val EDGE_STRENGTH = 0.45f
        const val MARKERS = true
        const val AUTO_CONTRAST = true
        const val SPAN = 1.0f
        const val LEVEL = 0.5f
        const val SMOOTHING = 0.80f
        const val DENOISE = 1
        const val RESOLUTION = 1                   // 0=rápida, 1=equilibrada, 2=alta
        const val INVERT_PALETTE = false
        const val CROSSHAIR = true
        const val ISO_ENABLED = false
        const val ISO_MODE = 0                     // 0 above, 1 below, 2 between
        const val ISO_A = 80
        const val ISO_B = 100
        /**
         * This is not const because it reads an element of an array at initialization, the first
         * colour in ISO_COLORS.
         */
        val ISO_COLOR = ISO_COLORS[0]
        const val ISO_KEEP_PALETTE = true
        const val ALARM_ENABLED = false
        const val ALARM_VIBRATE = true
        const val ALARM_MIN_FRACTION = 0.01f
        const val JPEG_QUALITY = 92
        const val SAVE_RAW_DATA = true
        const val SHUTTER_SOUND = true
        const val GRID_LINES = false
        const val SHOW_FPS = false
        const val KEEP_SCREEN_ON = true
    }

    /** Modos de la banda isotérmica. */
    const val ISO_ABOVE = 0
    const val ISO_BELOW = 1
    const val ISO_BETWEEN = 2

    /** Colores seleccionables para la banda isotérmica. */
    val ISO_COLORS = intArrayOf(
        0xFFFF2BD6.toInt(), 0xFF00E5FF.toInt(), 0xFF76FF03.toInt(),
        0xFFFFEA00.toInt(), 0xFFFF1744.toInt(), 0xFFFFFFFF.toInt()
    )

    /** Resolución de captura → tamaño máximo del lado largo. */
    const val RES_FAST = 0
    const val RES_BALANCED = 1
    const val RES_HIGH = 2
    /**
     * This array is indexed by resolution, which is clamped to 0..2, so the index is always valid.
     */
    val MAX_SIDES = intArrayOf(480, 720, 960)

    const val PREFS_NAME = "prefs"

    /**
     * This is volatile so the unlocked null check in init sees a value published by another
     * thread.
     */
    @Volatile private var sp: SharedPreferences? = null

    /** Debe llamarse una vez al arrancar la app. */
    fun init(ctx: Context) {
        // Double-checked locking. The outer check avoids taking the lock once the preferences are
        // set, and the inner check stops two racing threads from both assigning. Later calls with
        // another context are ignored. Using applicationContext means no Activity is held.
        if (sp == null) {
            synchronized(this) {
                if (sp == null) sp = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * This fails with IllegalStateException from error() if init has not been called, so every
     * property access depends on init running first.
     */
    val prefs: SharedPreferences
        get() = sp ?: error("Settings.init(context) no se ha llamado")

    private fun put(block: SharedPreferences.Editor.() -> Unit) {
        // Each call uses a fresh editor and apply(), which updates memory at once and writes to
        // disk asynchronously. Every setter is its own transaction, while reset groups all its
        // removals into one.
        prefs.edit().apply(block).apply()
    }

    // === Visualización ===
    var paletteId: String
        get() = prefs.getString(K_PALETTE, Defaults.PALETTE_ID) ?: Defaults.PALETTE_ID
        set(v) = put { putString(K_PALETTE, v) }
    var edges: Boolean get() = prefs.getBoolean(K_EDGES, Defaults.EDGES); set(v) = put { putBoolean(K_EDGES, v) }
    /**
     * Clamping on both read and write keeps the returned value in range even if the stored value
     * came from somewhere else.
     */
    var edgeStrength: Float get() = prefs.getFloat(K_EDGE_STRENGTH, Defaults.EDGE_STRENGTH).coerceIn(0f, 1f)
        set(v) = put { putFloat(K_EDGE_STRENGTH, v.coerceIn(0f, 1f)) }
    var markers: Boolean get() = prefs.getBoolean(K_MARKERS, Defaults.MARKERS); set(v) = put { putBoolean(K_MARKERS, v) }

    // === Control térmico ===
    var autoContrast: Boolean get() = prefs.getBoolean(K_AUTO, Defaults.AUTO_CONTRAST); set(v) = put { putBoolean(K_AUTO, v) }
    /**
     * The span floor is 0.2, so setting 0.1 stores 0.2, and a stored 1.5 reads back as 1.0.
     */
    var span: Float get() = prefs.getFloat(K_SPAN, Defaults.SPAN).coerceIn(0.2f, 1f); set(v) = put { putFloat(K_SPAN, v.coerceIn(0.2f, 1f)) }
    var level: Float get() = prefs.getFloat(K_LEVEL, Defaults.LEVEL).coerceIn(0f, 1f); set(v) = put { putFloat(K_LEVEL, v.coerceIn(0f, 1f)) }
    /**
     * Smoothing is capped at 0.95, so setting 1.0 stores 0.95.
     */
    var smoothing: Float get() = prefs.getFloat(K_SMOOTHING, Defaults.SMOOTHING).coerceIn(0f, 0.95f)
        set(v) = put { putFloat(K_SMOOTHING, v.coerceIn(0f, 0.95f)) }
    var denoise: Int get() = prefs.getInt(K_DENOISE, Defaults.DENOISE).coerceIn(0, 2); set(v) = put { putInt(K_DENOISE, v.coerceIn(0, 2)) }
    var resolution: Int get() = prefs.getInt(K_RESOLUTION, Defaults.RESOLUTION).coerceIn(0, 2); set(v) = put { putInt(K_RESOLUTION, v.coerceIn(0, 2)) }
    /**
     * This value is derived, not stored. For example, resolution 2 (RES_HIGH) gives MAX_SIDES[2] =
     * 960.
     */
    val maxSide: Int get() = MAX_SIDES[resolution]

    // === Colores / dibujo ===
    var invertPalette: Boolean get() = prefs.getBoolean(K_INVERT, Defaults.INVERT_PALETTE); set(v) = put { putBoolean(K_INVERT, v) }
    var crosshair: Boolean get() = prefs.getBoolean(K_CROSSHAIR, Defaults.CROSSHAIR); set(v) = put { putBoolean(K_CROSSHAIR, v) }
    var gridLines: Boolean get() = prefs.getBoolean(K_GRID, Defaults.GRID_LINES); set(v) = put { putBoolean(K_GRID, v) }
    var showFps: Boolean get() = prefs.getBoolean(K_FPS, Defaults.SHOW_FPS); set(v) = put { putBoolean(K_FPS, v) }
    var keepScreenOn: Boolean get() = prefs.getBoolean(K_SCREEN_ON, Defaults.KEEP_SCREEN_ON); set(v) = put { putBoolean(K_SCREEN_ON, v) }

    // === Isoterma ===
    var isoEnabled: Boolean get() = prefs.getBoolean(K_ISO_ENABLED, Defaults.ISO_ENABLED); set(v) = put { putBoolean(K_ISO_ENABLED, v) }
    var isoMode: Int get() = prefs.getInt(K_ISO_MODE, Defaults.ISO_MODE).coerceIn(0, 2); set(v) = put { putInt(K_ISO_MODE, v.coerceIn(0, 2)) }
    /**
     * isoA and isoB are each clamped to 0..100 on their own, and no order between them is
     * enforced.
     */
    var isoA: Int get() = prefs.getInt(K_ISO_A, Defaults.ISO_A).coerceIn(0, 100); set(v) = put { putInt(K_ISO_A, v.coerceIn(0, 100)) }
    var isoB: Int get() = prefs.getInt(K_ISO_B, Defaults.ISO_B).coerceIn(0, 100); set(v) = put { putInt(K_ISO_B, v.coerceIn(0, 100)) }
    /**
     * The setter forces full alpha, so 0x00112233 is stored as 0xFF112233. The getter does not
     * mask the value it reads.
     */
    var isoColor: Int get() = prefs.getInt(K_ISO_COLOR, Defaults.ISO_COLOR); set(v) = put { putInt(K_ISO_COLOR, v or 0xFF000000.toInt()) }
    var isoKeepPalette: Boolean get() = prefs.getBoolean(K_ISO_KEEP, Defaults.ISO_KEEP_PALETTE); set(v) = put { putBoolean(K_ISO_KEEP, v) }

    // === Alarma térmica ===
    var alarmEnabled: Boolean get() = prefs.getBoolean(K_ALARM, Defaults.ALARM_ENABLED); set(v) = put { putBoolean(K_ALARM, v) }
    var alarmVibrate: Boolean get() = prefs.getBoolean(K_ALARM_VIBRATE, Defaults.ALARM_VIBRATE); set(v) = put { putBoolean(K_ALARM_VIBRATE, v) }
    /**
     * The fraction is kept between 0.001 and 0.2. For example, 0.5 is stored as 0.2.
     */
    var alarmMinFraction: Float get() = prefs.getFloat(K_ALARM_FRACTION, Defaults.ALARM_MIN_FRACTION).coerceIn(0.001f, 0.2f)
        set(v) = put { putFloat(K_ALARM_FRACTION, v.coerceIn(0.001f, 0.2f)) }

    // === Captura ===
    var jpegQuality: Int get() = prefs.getInt(K_JPEG, Defaults.JPEG_QUALITY).coerceIn(70, 100); set(v) = put { putInt(K_JPEG, v.coerceIn(70, 100)) }
    var saveRawData: Boolean get() = prefs.getBoolean(K_RAW, Defaults.SAVE_RAW_DATA); set(v) = put { putBoolean(K_RAW, v) }
    var shutterSound: Boolean get() = prefs.getBoolean(K_SHUTTER, Defaults.SHUTTER_SOUND); set(v) = put { putBoolean(K_SHUTTER, v) }

    // === Estado de UI ===
    var introSeen: Boolean get() = prefs.getBoolean(K_INTRO, false); set(v) = put { putBoolean(K_INTRO, v) }
    var panelOpen: Boolean get() = prefs.getBoolean(K_PANEL, true); set(v) = put { putBoolean(K_PANEL, v) }
    var cameraAsked: Boolean get() = prefs.getBoolean(K_CAMERA_ASKED, false); set(v) = put { putBoolean(K_CAMERA_ASKED, v) }

    /** Restablece todos los ajustes a sus valores por defecto. */
    fun reset() = put {
        // Removing the keys makes each getter return its default. K_INTRO and K_CAMERA_ASKED are
        // not in this list, so introSeen and cameraAsked survive a reset.
        listOf(
            K_PALETTE, K_EDGES, K_EDGE_STRENGTH, K_MARKERS, K_AUTO, K_SPAN, K_LEVEL, K_SMOOTHING, K_DENOISE,
            K_RESOLUTION, K_INVERT, K_CROSSHAIR, K_FPS, K_ISO_ENABLED, K_ISO_MODE, K_ISO_A, K_ISO_B,
            K_ISO_COLOR, K_ISO_KEEP, K_ALARM, K_ALARM_VIBRATE, K_ALARM_FRACTION, K_JPEG, K_RAW, K_SHUTTER,
            K_GRID, K_SCREEN_ON, K_PANEL
        ).forEach { remove(it) }
    }

    /** Exporta los ajustes actuales a JSON. */
    fun toJson(): String = JSONObject().apply {
        // Values are read through the getters, so they come out clamped or defaulted. The alarm,
        // capture, crosshair, grid, fps, screen and UI settings are not exported.
        put("paletteId", paletteId); put("invertPalette", invertPalette); put("edges", edges)
        put("edgeStrength", edgeStrength); put("markers", markers); put("autoContrast", autoContrast)
        put("span", span); put("level", level); put("smoothing", smoothing); put("denoise", denoise)
        // maxSide is exported even though it is derived from resolution rather than stored.
        put("resolution", resolution); put("maxSide", maxSide)
        put("isotherm", JSONObject().apply {
            put("enabled", isoEnabled); put("mode", isoMode); put("a", isoA); put("b", isoB)
            // The colour is written as a signed Int, so opaque colours such as 0xFFFF2BD6 appear
            // as negative numbers.
            put("color", isoColor); put("keepPalette", isoKeepPalette)
        })
    }.toString()
}
