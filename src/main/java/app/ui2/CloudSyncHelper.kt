package app.ui2

import android.content.Context
import com.dorberix.JAI.CloudSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs cloud sync off the main thread and lists the keys for transient timer and session state.
 */
object CloudSyncHelper {

    // Keys for transient timer and session state.
    @JvmStatic
    val PREF_KEYS = setOf(
        "accumulatedStudy", "currentBreakSeconds", "lastTimestamp", "timerState",
        "pre_pause_state", "prePauseState", "focus_remaining_secs", "break_remaining_secs",
        "break_countdown_secs", "active_session_date_str", "streak_last_calculated",
        "pomo_overtime_alerted", "pomo_grace_realloc_pending", "pending_inactivity_check"
    )

    @JvmStatic
    suspend fun syncAll(context: Context): Boolean = performSync(context, fullSync = true)

    suspend fun performSync(context: Context, fullSync: Boolean): Boolean {
        // The sync block runs on the IO dispatcher, so callers on the main thread are not blocked.
        // Only the success flag is passed back.
        val outcome: CloudSyncManager.SyncResult = withContext(Dispatchers.IO) { CloudSyncBlock(context, fullSync) }
        return outcome.isSuccess
    }
}
