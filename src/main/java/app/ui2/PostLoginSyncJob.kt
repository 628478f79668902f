package app.ui2

import android.content.Context
import android.util.Log
import com.dorberix.JAI.CloudSyncManager.CloudRecordMetadata
import com.dorberix.JAI.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * Runs after a successful sign-in: stores the account record, loads the avatar when
 * one is given, then reconciles local and cloud data. The main-thread step at the end
 * always runs, whether the sync succeeded or failed.
 */
suspend fun LoginActivity.postLoginSync(email: String, password: String, uid: String, photoUrl: String?, hasLocalData: Boolean, isRemoteNewer: Boolean) {
    try {
        val prefs = getSharedPreferences("studytimer_auth_prefs", Context.MODE_PRIVATE)
        // The stored terms version is saved with the profile, defaulting to "v1.0" when none is
        // stored.
        val termsAcceptedVersion = prefs.getString("terms_version", "v1.0") ?: "v1.0"

        withContext(Dispatchers.IO) {
            CloudSyncHelper.saveUserProfile(this@postLoginSync, termsAcceptedVersion, email, password, uid)
        }

        // The avatar is loaded only when a non-blank photo address is given.
        if (!photoUrl.isNullOrBlank()) {
            AvatarLoader.load(this@postLoginSync, photoUrl)
        }

        // Fetch the latest cloud record together with its data
        val fetchedRecord = withContext(Dispatchers.IO) {
            CloudSyncHelper.fetchCloudRecord(this@postLoginSync)
        }

        val meta: CloudRecordMetadata? = fetchedRecord.first
        val recordData: JSONObject? = fetchedRecord.second

        // A record counts only when it has metadata, a positive update time and data; otherwise a
        // full sync runs.
        if (meta != null && meta.updatedAt > 0 && recordData != null) {
            // The cloud copy replaces local data when there is no local data or the remote copy
            // is newer; otherwise the local copy is uploaded.
            if (!hasLocalData || isRemoteNewer) {
                // Apply the cloud copy locally
                withContext(Dispatchers.IO) {
                    CloudSyncHelper.restoreFromCloud(recordData, this@postLoginSync)
                }
            } else {
                // Push the local data to the cloud
                withContext(Dispatchers.IO) {
                    CloudSyncHelper.uploadLocalData(this@postLoginSync)
                }
            }
        } else {
            // No usable cloud record yet: run a full sync
            CloudSyncHelper.performSync(this@postLoginSync, true)
        }
    } catch (err: Exception) {
        // A failure here is only logged so that sign-in still finishes.
        Log.e("LoginActivity", "Post-login sync error", err)
    } finally {
        // Runs even after an error, so the user always reaches the main screen, on the main
        // thread.
        withContext(Dispatchers.Main) {
            openMainScreen(uid)
        }
    }
}
