package app.ui2

import android.widget.Toast
import com.dorberix.JAI.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Background syncs started from the main screen: mode 12 syncs both ways ("Sync now"), mode 11
 * sends this device's newer data only ("Back up now"); each reports its outcome in a toast. Modes 7
 * and 8 (live status hidden) tell the active study room that the user no longer shows as studying.
 */
class MainSyncTask(
    private val activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            11, 12 -> {
                val result = CloudSyncBlock(activity, fullSync = mode == 12)
                val message = when {
                    result.isSuccess -> "Cloud sync complete"
                    result.isUnauthenticated -> "Sign in to sync your data"
                    else -> "Sync failed: ${result.errorMessage}"
                }
                ToastHelper.show(activity, message, Toast.LENGTH_SHORT)
            }
            7, 8 -> PresenceUpdater(activity, false, null, null, 0).run()
        }
    }
}
