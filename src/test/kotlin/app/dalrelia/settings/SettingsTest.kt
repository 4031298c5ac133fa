/*
 * Checks the Settings store on its own. Setters clamp what they write and getters clamp what they
 * read back from raw preferences. Reset restores defaults but keeps the intro and camera flags.
 * The JSON export carries derived and clamped values. Preferences are cleared before each test so
 * every test starts from defaults.
 */
package app.dalrelia.settings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun init() {
        Settings.init(RuntimeEnvironment.getApplication())
        Settings.prefs.edit().clear().commit()
    }

    @Test
    fun clampsOnWriteAndRead() {
        // Each value is out of range and clamped on write: span rises to 0.2, denoise drops to 2,
        // quality rises to 70, alarmMinFraction drops to 0.2.
        Settings.span = 0.05f; Settings.denoise = 7; Settings.jpegQuality = 10; Settings.alarmMinFraction = 1f
        assertEquals(0.2f, Settings.span, 0f); assertEquals(2, Settings.denoise)
        assertEquals(70, Settings.jpegQuality); assertEquals(0.2f, Settings.alarmMinFraction, 0f)
        // Raw keys written straight into preferences skip the setters, yet reading still clamps
        // them: resolution 9 reads as maxSide 960, level -3 as 0.
        Settings.prefs.edit().putInt("resolucion", 9).putFloat("nivel", -3f).commit()
        assertEquals(960, Settings.maxSide); assertEquals(0f, Settings.level, 0f)
        // A colour without alpha is stored fully opaque: 0x00FF0000 reads back as 0xFFFF0000.
        Settings.isoColor = 0x00FF0000
        assertEquals(0xFFFF0000.toInt(), Settings.isoColor)
    }

    @Test
    fun resetKeepsIntroAndCameraFlags() {
        Settings.introSeen = true; Settings.cameraAsked = true
        Settings.paletteId = "arcoiris"; Settings.panelOpen = false; Settings.isoEnabled = true
        // Reset keeps introSeen and cameraAsked, brings panelOpen back to true and returns the
        // palette and isotherm to their defaults.
        Settings.reset()
        assertTrue(Settings.introSeen && Settings.cameraAsked && Settings.panelOpen)
        assertEquals(Settings.Defaults.PALETTE_ID, Settings.paletteId); assertFalse(Settings.isoEnabled)
    }

    @Test
    fun jsonHoldsClampedValuesAndIsotherm() {
        // The JSON holds the derived size, so resolution 2 appears as maxSide 960. The isotherm's
        // mode and colour sit in a nested "isotherm" object, with colour as a signed int.
        Settings.resolution = 2; Settings.isoMode = Settings.ISO_BETWEEN; Settings.isoColor = -1
        val json = JSONObject(Settings.toJson())
        assertEquals(960, json.getInt("maxSide"))
        val iso = json.getJSONObject("isotherm")
        assertEquals(2, iso.getInt("mode")); assertEquals(-1, iso.getInt("color"))
    }
}
