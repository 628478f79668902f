package app.ui2

import android.widget.Toast
import app.ui.SwitchedRunnable
import com.dorberix.JAI.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Background syncs started from the main screen: mode 12 syncs both ways ("Sync now"), mode 11
 * sends this device's newer data only ("Back up now", whose toast SwitchedRunnable 5 shows); each reports its outcome in a toast. Mode 9
 * takes the user's time off today's leaderboard after participation is paused. Modes 7
 * and 8 (live status hidden) tell the active study room that the user no longer shows as studying.
 */
class MainSyncTask(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * The continuation passed in is never used. All work depends on [mode] alone.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Modes other than 7, 8, 9, 11 and 12 do nothing.
        when (mode) {
            11, 12 -> {
                // Only mode 12 syncs both ways. Mode 11 only sends.
                val result = CloudSyncBlock(activity, fullSync = mode == 12)
                // "Back up now" tells its outcome in the backup's own words.
                if (mode == 11) return activity.runOnUiThread(SwitchedRunnable(result, 5, activity))
                // Success is checked first. A failure that is neither success nor unauthenticated
                // shows the error message.
                val message = when {
                    result.isSuccess -> "Cloud sync complete"
                    result.isUnauthenticated -> "Sign in to sync your data"
                    else -> "Sync failed: ${result.errorMessage}"
                }
                ToastHelper.show(activity, message, Toast.LENGTH_SHORT)
            }
            // Leaving the leaderboard: today's time on the board goes back to nothing.
            9 -> StudyRoomStore.submitLeaderboardTime(activity, "", "#3b82f6", 0)
            // false marks the user as no longer studying.
            7, 8 -> PresenceUpdater(activity, false, null, null, 0).run()
        }
    }
}
