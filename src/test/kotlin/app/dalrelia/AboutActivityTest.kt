/*
 * Checks the about screen under Robolectric: the version line's text, that each of the three link
 * rows starts a view intent for its own URI, and that a link no activity can handle starts nothing
 * and shows a toast instead.
 */
package app.dalrelia

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionAndEachLinkStartsAViewIntent() {
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Versión 1.1.0", a.findViewById<TextView>(R.id.version)!!.text.toString())

        mapOf(R.id.linkWeb to "https://example.com", R.id.linkMail to "mailto:hola@example.com",
            R.id.linkGithub to "https://example.com/codigo").forEach { (id, uri) ->
            a.findViewById<TextView>(id)!!.performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass sees only the
            // intent from its own click.
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(uri, started.dataString)
        }
    }

    @Test
    fun saysNoAppWhenNothingHandlesTheLink() {
        // With activity checking on, starting an intent that no activity resolves fails as it
        // would on a device, so the screen's failure path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.linkWeb)!!.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(a.getString(R.string.about_no_app), ShadowToast.getTextOfLatestToast())
    }
}
