package app.ui2

import android.content.Context
import android.util.Log

/**
 * The app's usage events (timer started, paused, resumed, completed or stopped, features used):
 * each event and state is written to the device log under the tag AnalyticsLogger.
 */
object AnalyticsLogger {
    private const val TAG = "AnalyticsLogger"

    fun logEvent(context: Context, name: String, params: Map<String, Any>) {
        // One info line: the event name, then the params map as text.
        Log.i(TAG, "$name $params")
    }

    /** Whether the focus timer is running. */
    @JvmStatic
    fun updateTimerState(context: Context, running: Boolean) {
        // Logged as timer_running=true or timer_running=false.
        Log.i(TAG, "timer_running=$running")
    }

    /** Whether the user has finished a session. */
    @JvmStatic
    fun updateSessionState(context: Context, finished: Boolean) {
        Log.i(TAG, "session_finished=$finished")
    }
}
