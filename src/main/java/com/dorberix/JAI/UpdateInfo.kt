package com.dorberix.JAI

/** A published release of the app, as the update check reads it from the backend. */
data class UpdateInfo(val versionCode: Int, val versionName: String, val downloadUrl: String, val notes: String)

/** The newest published release (backend `latest_app_version`), or null when there is none. Blocking. */
fun fetchLatestUpdate(context: android.content.Context): UpdateInfo? {
    val r = CloudSyncManager.rpc(context, "latest_app_version", org.json.JSONObject()) as? org.json.JSONObject ?: return null
    return UpdateInfo(r.getInt("version_code"), r.getString("version_name"), r.optString("download_url"), r.optString("notes"))
}
