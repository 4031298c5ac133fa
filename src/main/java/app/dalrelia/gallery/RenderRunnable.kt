/*
 * Renders the newest pending state on the worker, then on the main thread shows the result, hides
 * the progress view, and either queues itself again or clears running.
 */
package app.dalrelia.gallery

import android.view.View

internal class RenderRunnable(
    private val activity: ViewerActivity,
    private val image: GrayImage
) : Runnable {
    override fun run() {
        // getAndSet empties the slot, so states replaced before this run starts are skipped.
        val state = activity.pending.getAndSet(null)
        val result = if (state == null) {
            null
        } else {
            runCatching { activity.process(image, state) }.getOrNull()
        }
        activity.main.post {
            if (activity.isDestroyed) return@post
            if (result != null && state != null) {
                activity.show(result.first, result.second, state)
            }
            activity.b.progress.visibility = View.GONE
            if (activity.pending.get() != null) {
                activity.worker.execute(this)
            } else {
                activity.running = false
            }
        }
    }
}
