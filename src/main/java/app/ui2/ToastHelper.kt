/*
 * Shows toasts from any thread using the application context, posting to the main looper when
 * called off it, and drops blank or null messages.
 */
package app.ui2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastHelper {
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    var currentToast: Toast? = null

    @Volatile
    var lastMessage: String? = null

    @Volatile
    var lastShownAt: Long = 0L

    @JvmStatic
    fun show(
        context: Context?,
        message: CharSequence?,
        duration: Int
    ) {
        val ctx = context ?: return
        val text = message?.toString() ?: return
        if (text.isBlank()) return

        val now = System.currentTimeMillis()
        // Drop the same message repeated within 1.5 seconds
        if (text == lastMessage && now - lastShownAt < 1500L) return

        val appContext = ctx.applicationContext

        val runnable = ToastRunnable(appContext, text, duration, now)

        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }
}
