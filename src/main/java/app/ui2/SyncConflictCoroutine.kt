package app.ui2

import android.widget.Toast
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sync-conflict dialog's two one-sided choices, launched on the main screen: mode 5 keeps the
 * cloud copy (it replaces the local data), mode 7 overwrites the cloud copy with the local data.
 */
class SyncConflictCoroutine(
    private val host: SyncConflictDialog,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val mode: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = host.activity
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                if (mode == 5) {
                    val data = CloudSyncHelper.fetchCloudRecord(activity).second ?: error("No cloud copy")
                    CloudSyncHelper.restoreFromCloud(data, activity)
                } else {
                    CloudSyncHelper.uploadLocalData(activity)
                }
            }.isSuccess
        }
        val message = when {
            !ok -> "Sync failed"
            mode == 5 -> "Cloud data restored"
            else -> "Cloud data overwritten with this device's data"
        }
        ToastHelper.show(activity, message, Toast.LENGTH_SHORT)
        activity.tabPageCache.clear()
        activity.recreate()
    }
}
