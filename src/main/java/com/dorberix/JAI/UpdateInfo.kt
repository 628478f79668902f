package com.dorberix.JAI

import android.content.Context
import org.json.JSONObject

/** A published release of the app, as the update check reads it from the backend. */
data class UpdateInfo(val versionCode: Int, val versionName: String, val downloadUrl: String, val notes: String)

/** The newest published release (backend `latest_app_version`), or null when there is none. Blocking. */
fun fetchLatestUpdate(context: Context): UpdateInfo? {
    /**
     * Any reply that is not a JSON object yields null instead of an UpdateInfo.
     */
    val release = CloudSyncManager.rpc(context, "latest_app_version", JSONObject()) as? JSONObject ?: return null
    /**
     * version_code and version_name are required and throw when absent; the download URL and notes
     * default to empty.
     */
    return UpdateInfo(release.getInt("version_code"), release.getString("version_name"), release.optString("download_url"), release.optString("notes"))
}
