/*
 * Exercises CaptureStore through the shared saveCapture helper. A saved package must round-trip
 * its luma, settings, thumbnail and media entry, and a save without raw data must have no luma.
 * Ids must not reach outside the captures folder. Listing must put the newest capture first and
 * flag unreadable entries as broken, and uprightLuma must turn and mirror a buffer whose rows
 * carry padding.
 */
package app.dalrelia.gallery

import android.app.Application
import app.dalrelia.settings.Settings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptureStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun packageRoundTrip() {
        val item = saveCapture(app)
        assertTrue(item.hasLuma && !item.broken)
        assertEquals(64, item.width); assertEquals(48, item.height)
        val luma = CaptureStore.loadLuma(item)!!
        assertEquals(64 * 48, luma.data.size)
        assertEquals(Settings.paletteId, item.settings.getString("paletteId"))
        assertTrue(item.thumbFile.isFile && item.jpegUri != null)
        // The only media the package owns is the JPEG it published.
        assertEquals(listOf(item.jpegUri), CaptureStore.ownMediaUris(item))
        // Without raw data the package has no luma.
        val noRaw = saveCapture(app, raw = false)
        assertFalse(noRaw.hasLuma); assertNull(CaptureStore.loadLuma(noRaw))
        // Ids can't leave the captures folder.
        assertNull(CaptureStore.get(app, "../" + item.id))
    }

    @Test
    fun listsNewestFirstAndCorruptEntries() {
        val old = saveCapture(app, daysAgo = 2)
        val new = saveCapture(app)
        // A folder holding invalid JSON and an epoch modification time must still be listed,
        // marked broken rather than dropped.
        val bad = File(app.filesDir, "captures/broken").apply { mkdirs(); File(this, "meta.json").writeText("{no"); setLastModified(0) }
        val list = CaptureStore.list(app)
        // Broken entries are set aside because the test does not check where they land in the
        // order.
        assertEquals(listOf(new.id, old.id), list.filter { !it.broken }.map { it.id })
        assertTrue(list.single { it.id == bad.name }.broken)
        assertEquals(new.id, CaptureStore.latest(app)?.id)
    }

    @Test
    fun uprightLumaTurnsAndMirrors() {
        // 3x2 source with a row padding byte (stride 4): 1 2 3 / 4 5 6.
        val src = byteArrayOf(1, 2, 3, 0, 4, 5, 6, 0)
        // Stride 4 means the fourth byte of each row is skipped.
        fun up(rot: Int, mirror: Boolean = false) = CaptureStore.uprightLuma(src, 3, 2, 4, rot, mirror).let { Triple(it.width, it.height, it.data.toList()) }
        assertEquals(Triple(3, 2, listOf<Byte>(1, 2, 3, 4, 5, 6)), up(0))
        assertEquals(Triple(2, 3, listOf<Byte>(4, 1, 5, 2, 6, 3)), up(90))
        assertEquals(Triple(3, 2, listOf<Byte>(6, 5, 4, 3, 2, 1)), up(180))
        assertEquals(Triple(2, 3, listOf<Byte>(3, 6, 2, 5, 1, 4)), up(-90))
        // 100° rounds to the nearest quarter turn, 90.
        assertEquals(up(90), up(100))
        // A quarter turn plus mirroring is the transpose: each source column read top to bottom
        // becomes a row.
        assertEquals(Triple(2, 3, listOf<Byte>(1, 4, 2, 5, 3, 6)), up(90, mirror = true))
    }
}
