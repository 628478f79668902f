package app.ui2

import android.content.Context
import app.LocalSyncTimestamp
import com.dorberix.JAI.CloudSyncManager.SyncResult

/**
 * One sync of the signed-in account's data with its cloud record (blocking; run it on IO): a newer
 * cloud copy replaces the local data on a [fullSync], newer local data is uploaded.
 */
fun CloudSyncBlock(context: Context, fullSync: Boolean): SyncResult {
    if (FocusTimeline.getUserId(context).isNullOrBlank()) return SyncResult(false, isUnauthenticated = true, errorMessage = "Not signed in")
    return try {
        val (meta, data) = CloudSyncHelper.fetchCloudRecord(context)
        val local = LocalSyncTimestamp(context).latest()
        when {
            meta != null && data != null && meta.lastModifiedTimestamp > local -> if (fullSync) CloudSyncHelper.restoreFromCloud(data, context)
            meta == null || meta.lastModifiedTimestamp < local || local == 0L -> CloudSyncHelper.uploadLocalData(context)
        }
        SyncResult(true)
    } catch (e: Exception) {
        SyncResult(false, errorMessage = e.message)
    }
}
