package app.dalrelia.gallery

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {
    @Test
    fun emptyGalleryShowsEmptyState() {
        val activity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(app.dalrelia.R.id.empty)!!.visibility)
    }
}
