/*
 * Runs the sync check on the IO dispatcher against the host's activity, then shows the conflict
 * dialog for a Conflict, shows a toast and recreates the activity for Success, and only recreates
 * the activity for any other result.
 */
package com.dorberix.JAI

import android.widget.Toast
import app.ui2.SyncConflictDialog
import app.ui2.ToastHelper
import com.dorberix.JAI.CloudSyncManager.SyncCheckResult.Conflict
import com.dorberix.JAI.CloudSyncManager.SyncCheckResult.Success
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloudSyncResultHandler(private val host: SyncConflictDialog) {

    suspend fun handle() {
        val activity = host.activity
        val result = withContext(Dispatchers.IO) {
            CloudSyncChecker().check(host.activity)
        }

        // These branches run in the caller's context after withContext returns, so handle must be
        // called where UI work is allowed.
        when (result) {
            is Conflict -> host.showSyncConflictDialog(
                result.localTimestamp,
                result.cloudTimestamp,
                result.cloudRecord
            )
            is Success -> {
                ToastHelper.show(activity, "Cloud sync updated successfully", Toast.LENGTH_SHORT)
                activity.recreate()
            }
            else -> activity.recreate()
        }
    }
}
