/*
 * Decides how a cloud sync should go: a missing or blank user id yields NotLoggedIn, a cloud
 * record ahead of the local sync time yields a Conflict carrying that record, and otherwise a sync
 * runs and its boolean result maps to Success or Error.
 */
package com.dorberix.JAI

import android.content.Context
import android.util.Log
import app.ui2.CloudSyncHelper
import app.ui2.FocusTimeline
import app.LocalSyncTimestamp
import com.dorberix.JAI.CloudSyncManager.SyncCheckResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloudSyncChecker {

    suspend fun check(context: Context): SyncCheckResult {
        val userId = FocusTimeline.getUserId(context)
        if (userId.isNullOrBlank()) return SyncCheckResult.NotLoggedIn

        val localTimestamp = LocalSyncTimestamp(context).latest()
        val fetchResult = withContext(Dispatchers.IO) {
            CloudSyncHelper.fetchCloudRecord(context)
        }
        
        val metadata = fetchResult.first
        val record = fetchResult.second

        // If either the metadata or the record is missing, the conflict check is skipped and the
        // sync runs.
        if (metadata != null && record != null) {
            // Cloud timestamp is the later of both recorded times
            val cloudTimestamp = maxOf(metadata.lastModifiedTimestamp, metadata.updatedAt)
            // The comparison is strict: with local 1,000,000, a cloud time of 1,060,000 still
            // syncs while 1,060,001 is a conflict.
            if (cloudTimestamp > localTimestamp + 60000) { // 1 min tolerance
                Log.w("CloudSyncManager", "Cloud timestamp ($cloudTimestamp) is newer than local ($localTimestamp) by >60000ms. Conflict detected.")
                return SyncCheckResult.Conflict(localTimestamp, cloudTimestamp, record)
            }
        }

        return if (CloudSyncHelper.performSync(context, true)) {
            SyncCheckResult.Success
        } else {
            SyncCheckResult.Error("Sync failed")
        }
    }
}
