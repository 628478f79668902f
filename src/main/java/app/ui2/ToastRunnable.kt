/*
 * Runs on the main thread to cancel the previous toast, show the new one and record it in
 * ToastHelper for later duplicate checks; any exception is swallowed.
 */
package app.ui2

import android.content.Context
import android.widget.Toast

class ToastRunnable(
    private val context: Context?,
    private val message: String,
    private val duration: Int,
    private val timestamp: Long
) : Runnable {
    override fun run() {
        try {
            ToastHelper.currentToast?.cancel()
            val toast = Toast.makeText(context, message, duration)
            ToastHelper.currentToast = toast
            ToastHelper.lastMessage = message
            ToastHelper.lastShownAt = timestamp
            toast.show()
        } catch (_: Exception) {
        }
    }
}
