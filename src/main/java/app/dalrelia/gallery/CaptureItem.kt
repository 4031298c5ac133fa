/*
 * Describes one saved capture folder, rebuilding the thumbnail, luma and metadata file paths from
 * its directory and CaptureStore names on every access.
 */
package app.dalrelia.gallery

import android.net.Uri
import org.json.JSONObject
import java.io.File

class CaptureItem(
    val id: String,
    val dir: File,
    val createdAt: Long,
    val width: Int,
    val height: Int,
    val hasLuma: Boolean,
    val jpegUri: Uri?,
    val meta: JSONObject,
    val broken: Boolean = false,
) {
    val thumbFile get() = File(dir, CaptureStore.THUMB)
    val lumaFile get() = File(dir, CaptureStore.LUMA)
    val metaFile get() = File(dir, CaptureStore.META)
    /**
     * When settings are absent, a fresh empty object is returned.
     */
    val settings: JSONObject get() = meta.optJSONObject("settings") ?: JSONObject()
}
