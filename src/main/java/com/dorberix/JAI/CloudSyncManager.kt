package com.dorberix.JAI

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The app's calls to its backend (`POST <backend_url>/rest/v1/rpc/<name>`, the setting
 * `backend_url` in StudyTimerPrefs, R.string.backend_url by default) and the results of a sync.
 */
object CloudSyncManager {
    /** A sync's outcome; [isUnauthenticated] when no account is signed in. */
    class SyncResult(val isSuccess: Boolean, val isUnauthenticated: Boolean = false, val errorMessage: String? = null)

    sealed class SyncCheckResult {
        object NotLoggedIn : SyncCheckResult()
        object Success : SyncCheckResult()
        class Conflict(val localTimestamp: Long, val cloudTimestamp: Long, val cloudRecord: JSONObject) : SyncCheckResult()
        class Error(val message: String) : SyncCheckResult()
    }

    /** When the cloud copy's data last changed on a device, and when the server stored it. */
    class CloudRecordMetadata(val lastModifiedTimestamp: Long, val updatedAt: Long)

    /** The backend refused the call; [message] is its reason, fit to show. */
    class RpcException(message: String) : IOException(message)

    /** Calls the RPC [name] with [params] (p_* fields); returns its JSON answer, or null. Blocking. */
    fun rpc(context: Context, name: String, params: JSONObject): Any? {
        val prefs = context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val base = prefs.getString("backend_url", null) ?: context.getString(R.string.backend_url)
        val key = context.getString(R.string.backend_key)
        val connection = (URL("$base/rest/v1/rpc/$name").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("apikey", key)
            setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 5000
            readTimeout = 10000
            doOutput = true
        }
        try {
            connection.outputStream.use { it.write(params.toString().toByteArray(Charsets.UTF_8)) }
            val ok = connection.responseCode in 200..299
            val body = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (!ok) throw RpcException(runCatching { JSONObject(body).getString("message") }.getOrDefault("Server error ${connection.responseCode}"))
            return JSONTokener(body).nextValue().takeUnless { it == JSONObject.NULL }
        } finally {
            connection.disconnect()
        }
    }
}
