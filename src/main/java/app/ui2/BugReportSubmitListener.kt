/*
 * Handles the submit tap of a feedback dialog. It enforces a five-minute gap since the previous
 * send and a cap of ten sends per calendar day, validates the message, gathers device and app
 * diagnostics into a JSON string, then calls the activity's submitSuggestionToCloud on an IO
 * coroutine. The gap uses lastSubmitMillis fixed at construction, and the daily count lives in
 * prefs under a per-date key; both are written back only after a successful send. Category and
 * dashboard flag are read from Ref holders at tap time. bypassLimits skips both limits but not
 * message validation.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.dorberix.JAI.R
import com.dorberix.JAI.safeInt
import com.dorberix.JAI.safeLong
import com.dorberix.JAI.safeString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

class BugReportSubmitListener(
    private val lastSubmitMillis: Long,
    private val bypassLimits: Boolean,
    private val host: PlannerFragment,
    private val prefs: SharedPreferences,
    private val messageField: EditText,
    private val subjectField: EditText,
    private val submitButton: Button,
    private val categoryRef: Ref.ObjectRef<String>,
    private val flagRef: Ref.BooleanRef,
    private val dialog: Dialog,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val act = host.activity

        val now = System.currentTimeMillis()

        // 1. Rate limit check: 5 minutes
        val rateLimitMs = 5 * 60 * 1000L
        val timeSinceLastSubmit = now - lastSubmitMillis
        if (!bypassLimits && timeSinceLastSubmit < rateLimitMs) {
            // Integer division drops partial seconds. Example: a send 90 s ago leaves 300000 −
            // 90000 = 210000 ms, which is 210 s and shows as "3m 30s".
            val remainingSeconds = (rateLimitMs - timeSinceLastSubmit) / 1000
            val mins = remainingSeconds / 60
            val secs = remainingSeconds % 60
            ToastHelper.show(act, "Please wait ${mins}m ${secs}s before submitting another report.", Toast.LENGTH_SHORT)
            return
        }

        // 2. Daily quota limit: 10/day max
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The key ends with the date formatted in the device's default time zone, so the count
        // starts again at 0 once the local date changes.
        val submissionsKey = "submissions_count_$todayDate"
        val submissionsCount = prefs.safeInt(submissionsKey, 0)
        if (!bypassLimits && submissionsCount >= 10) {
            ToastHelper.show(act, "Daily submission limit reached (10/day). Please try again tomorrow.", Toast.LENGTH_LONG)
            return
        }

        // 3. Extract and trim inputs
        val message = messageField.text.toString().trim().take(2000)
        // The check runs after trimming and the 2000-character cap, so whitespace-only input is
        // rejected; the subject has no minimum and may be empty.
        if (message.length < 5) {
            ToastHelper.show(act, "Please enter at least 5 characters.", Toast.LENGTH_SHORT)
            return
        }
        val subject = subjectField.text.toString().trim().take(100)

        // 4. Set loading state
        submitButton.isEnabled = false
        // The button was disabled just above, which blocks repeat taps while the request runs;
        // only the failure branch turns it back on.
        submitButton.text = "⏳ Submitting..."

        // 5. Gather detailed diagnostic context!
        val powerManager = try { act.getSystemService(Context.POWER_SERVICE) as? PowerManager } catch (_: Exception) { null }
        val isIgnoringBatteryOpt = try {
            powerManager?.isIgnoringBatteryOptimizations(act.packageName) ?: false
        } catch (_: Exception) { false }
        val notificationsOn = try {
            androidx.core.app.NotificationManagerCompat.from(act).areNotificationsEnabled()
        } catch (_: Exception) { true }
        val prefsTimer = act.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        val timerState = prefsTimer.safeString("timerState", "IDLE") ?: "IDLE"
        val activeSubject = try { SubjectStore.resolve(act).name } catch (_: Exception) { "General" }
        val displayMetrics = act.resources.displayMetrics
        // These are JVM heap figures in whole MiB; freeMemory is free space in the current heap,
        // not device RAM.
        val freeRam = Runtime.getRuntime().freeMemory() / (1024 * 1024)
        val maxRam = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        val prefsSync = act.getSharedPreferences("studytimer_auth_prefs", Context.MODE_PRIVATE)
        val isLoggedIn = prefsSync.getBoolean("is_logged_in", false)
        val userEmail = prefsSync.getString("user_email", null)
        // ONLINE_SYNCED needs both the login flag and a non-empty email; anything else is reported
        // as GUEST_OFFLINE.
        val cloudSyncStatus = if (isLoggedIn && !userEmail.isNullOrEmpty()) "ONLINE_SYNCED" else "GUEST_OFFLINE"
        val dateKeyToday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val todayFocusSecs = prefsTimer.safeLong("${dateKeyToday}_focus_total", 0L)

        val metadataObj = JSONObject().apply {
            put("app_version", "3.3.5 (49)")
            put("android_os", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
            put("device", (Build.MANUFACTURER + " " + Build.MODEL).trim())
            put("brand", Build.BRAND)
            put("timer_mode", act.timerMode)
            put("timer_state", timerState)
            put("active_subject", activeSubject)
            put("sync_status", cloudSyncStatus)
            put("notifications_enabled", notificationsOn)
            put("battery_opt_ignored", isIgnoringBatteryOpt)
            put("leaderboard_participating", FeatureFlags.isLeaderboardParticipating(act))
            put("live_status_sharing", FeatureFlags.isLiveStatusSharing(act))
            put("today_focus_secs", todayFocusSecs)
            put("screen_resolution", "${displayMetrics.widthPixels}x${displayMetrics.heightPixels} (${displayMetrics.densityDpi}dpi)")
            put("memory_mb", "$freeRam / $maxRam MB")
            put("timestamp_epoch", System.currentTimeMillis() / 1000)
        }

        // Any label other than the two listed, including null, maps to GENERAL_FEEDBACK.
        val categoryCode = when (categoryRef.element) {
            "Bug Report" -> "BUG_REPORT"
            "Feature Request" -> "FEATURE_REQUEST"
            else -> "GENERAL_FEEDBACK"
        }

        // 6. Submit off the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // A thrown exception counts as a failure, the same as a false return, so the UI always
            // reaches one of the two branches below.
            val success = try {
                host.activity.submitSuggestionToCloud(
                    category = categoryCode,
                    subject = subject,
                    message = message,
                    postToDashboard = flagRef.element,
                    metadata = metadataObj.toString()
                )
            } catch (e: Exception) {
                false
            }

            withContext(Dispatchers.Main) {
                // The stored count is the value read at tap time plus one. The saved last-submit
                // time is the completion time, not the tap time.
                if (success) {
                    // Update submission counters
                    prefs.edit()
                        .putLong(CrashLogStore.KEY_LAST_SUGGESTION_SUBMIT_MS, System.currentTimeMillis())
                        .putInt(submissionsKey, submissionsCount + 1)
                        .apply()

                    // Show success dialog
                    dialog.dismiss()
                    // If building the success dialog throws, a toast is shown instead; a failure
                    // inside show() alone is swallowed with no message.
                    try {
                        val resultDlg = Dialog(act)
                        resultDlg.setContentView(R.layout.dialog_bug_report_success)
                        resultDlg.findViewById<android.widget.ImageView>(R.id.closeBtn)?.setOnClickListener {
                            resultDlg.dismiss()
                        }
                        try { resultDlg.show() } catch (_: Exception) {}
                    } catch (_: Exception) {
                        ToastHelper.show(act, "✅ Report sent! We will review it shortly.", Toast.LENGTH_LONG)
                    }
                } else {
                    // Failure state reset
                    submitButton.isEnabled = true
                    submitButton.text = "🚀 Submit Report"
                    ToastHelper.show(act, "Submission failed due to network issues. Please check your internet connection.", Toast.LENGTH_LONG)
                }
            }
        }
    }
}
