/*
 * Merges a cloud JSON payload into local storage via CloudSyncHelper.mergeCloudDataIntoRoom on the
 * IO dispatcher. Mode 0 only runs the merge and returns its result. Other modes run a mode-0
 * instance, toast the outcome, then clear the tab cache and recreate the activity whether or not
 * the merge worked.
 */
package app.ui2

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MergeDataCoroutine(
    private val host: SyncConflictDialog,
    private val payload: JSONObject,
    private val mode: Int
) {
    suspend fun run(): Any {
        if (mode == 0) {
            // Performs the merge itself on the IO dispatcher
            return withContext(Dispatchers.IO) {
                CloudSyncHelper.mergeCloudDataIntoRoom(
                    payload,
                    host.activity
                )
            }
        }
        val activity = host.activity
        val success = withContext(Dispatchers.IO) {
            MergeDataCoroutine(host, payload, 0).run()
        }
        // Casts the merge result, so it must be a Boolean.
        if (success as Boolean) {
            ToastHelper.show(activity, "Merged local and cloud data", Toast.LENGTH_SHORT)
        } else {
            ToastHelper.show(
                activity,
                "Merge failed, keeping local state",
                Toast.LENGTH_SHORT
            )
        }
        activity.tabPageCache.clear()
        activity.recreate()
        return Unit
    }
}
