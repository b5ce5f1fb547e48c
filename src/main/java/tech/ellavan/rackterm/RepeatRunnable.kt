package tech.ellavan.rackterm

import android.os.Handler

/**
 * Auto-repeat for press-and-hold keys: runs the action and reposts itself every 55 ms
 * until it is removed from the handler.
 */
class RepeatRunnable(private val action: () -> Unit, private val handler: Handler) : Runnable {

    override fun run() {
        action()
        // It keeps reposting until the owner calls removeCallbacks with this same instance.
        handler.postDelayed(this, 55)
    }
}
