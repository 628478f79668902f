package app

import android.content.Context

/**
 * How new the local data is: the later of when it last changed (`last_data_modified_timestamp`)
 * and when it was last synced with the cloud copy (`last_cloud_sync_timestamp`), in StudyTimerPrefs.
 */
class LocalSyncTimestamp(private val context: Context) {
    fun latest(): Long = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).let {
        maxOf(it.getLong("last_data_modified_timestamp", 0L), it.getLong("last_cloud_sync_timestamp", 0L))
    }
}
