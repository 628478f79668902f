/*
 * Acts on the result of a feedback submission passed in as `succeeded`, either recording the
 * success or falling back to email. On success it stores the submission time and a per-category
 * counter in the supplied preferences, shows a toast and closes the dialog. On failure it restores
 * the submit button, logs the HTTP error, and builds a subject and a body that can carry a
 * dedented block of device and app diagnostics. It then offers the report through an email
 * chooser. If launching the chooser throws, the same text is copied to the clipboard instead, and
 * the dialog is dismissed on every path.
 */
package app.ui2

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Button
import kotlin.math.min

/**
 * Receives everything the outcome handler needs as constructor values. `category` keys the stored
 * counter, `categoryName` only appears in the email subject, and `httpError` is used only in the
 * log line.
 */
class FeedbackSubmitter(
    private val succeeded: Boolean,
    private val preferences: SharedPreferences,
    private val category: String,
    private val submissionCount: Int,
    private val holder: DashboardController,
    private val dialog: Dialog,
    private val submitButton: Button,
    private val httpError: String?,
    private val categoryName: String,
    private val includeDiagnostics: Boolean,
    private val message: String
) : Runnable {

    override fun run() {
        val button = this.submitButton
        val dlg = this.dialog
        val activity = this.holder.activity
        if (this.succeeded) {
            // The counter key is per category: with category "bug" and submissionCount 2, the key
            // "submissions_count_bug" is set to 3. apply() queues the write without blocking the
            // caller.
            this.preferences.edit()
                .putLong("last_feedback_submission_epoch", System.currentTimeMillis())
                .putInt("submissions_count_" + this.category, this.submissionCount + 1)
                .apply()
            ToastHelper.show(activity, "Report submitted successfully! Thank you for your feedback.", 1)
            dlg.dismiss()
        } else {
            // The button is put back into an enabled, labelled state before the fallback starts.
            button.setEnabled(true)
            button.setText("Submit Report")
            Log.w("FeedbackSubmission", "HTTP Failed: " + this.httpError + ". Triggering email fallback.")
            
            // The subject is assembled by ViewHelpers.appendPair from a bracketed prefix,
            // categoryName and a closing suffix.
            val subjectStr = ViewHelpers.appendPair(StringBuilder("[StudyTimer Feedback - "), this.categoryName, "] v3.3.5")
            
            // Diagnostics are an empty string when not requested, so the body is then just the
            // message followed by one newline.
            val diagnosticInfo = if (this.includeDiagnostics) {
                val sb = StringBuilder()
                sb.append("\n")
                sb.append("                            \n")
                sb.append("                            -------------------------------------\n")
                sb.append("                            Diagnostic Info (Helps us fix bugs faster):\n")
                sb.append("                            \u2022 App Version: 3.3.5 (49)\n")
                sb.append("                            \u2022 Android Version: ")
                sb.append(Build.VERSION.RELEASE)
                sb.append(" (API ")
                sb.append(Build.VERSION.SDK_INT)
                sb.append(")\n")
                sb.append("                            \u2022 Device: ")
                sb.append(Build.MANUFACTURER)
                sb.append(' ')
                sb.append(Build.MODEL)
                sb.append("\n")
                sb.append("                            \u2022 Timer Mode Active: ")
                sb.append(activity.timerMode)
                sb.append("\n")
                sb.append("                            \u2022 Sync Status: ")
                val authPrefs = activity.getSharedPreferences("studytimer_auth_prefs", 0)
                val isLoggedIn = authPrefs.getBoolean("is_logged_in", false)
                val userEmail = authPrefs.getString("user_email", null)
                // Sync status reads "Online" only when the auth preferences say logged in and also
                // hold a non-empty email. A missing or empty email shows "Guest" even if the flag
                // is true.
                sb.append(if (isLoggedIn && userEmail != null && userEmail.length != 0) "Online" else "Guest")
                sb.append("\n")
                sb.append("                            -------------------------------------\n")
                sb.append("                            ")
                // Strips the common leading indentation from the diagnostic block
                val unindentedLines = sb.toString().lines().filter { line -> !line.isBlank() }
                // Takes the smallest indentation among non-blank lines; since every content line
                // carries the same leading run of spaces, that run is what gets cut. Falls back to
                // 0 if no line has text.
                val minIndent = unindentedLines.map { line ->
                    val index = line.indexOfFirst { c -> !c.isWhitespace() }
                    if (index == -1) line.length else index
                }.minOrNull() ?: 0
                val linesList = sb.toString().lines()
                val lastIndex = linesList.size - 1
                // The first and last lines are dropped when blank, which removes the leading
                // newline and the trailing indent-only line. A blank middle line is kept and cut
                // to empty, because substring is bounded by min(minIndent, length).
                linesList.mapIndexedNotNull { index, line ->
                    if ((index != 0 && index != lastIndex) || !line.isBlank()) {
                        val startIndex = minIndent
                        if (startIndex < 0) throw IllegalArgumentException("Requested character count $startIndex is less than zero.")
                        line.substring(min(startIndex, line.length))
                    } else {
                        null
                    }
                }.joinToString("\n")
            } else {
                ""
            }
            
            // The body is the user's message, a newline, then the diagnostics block, whose own
            // leading blank line was already dropped.
            val bodyStr = this.message + "\n" + diagnosticInfo
            
            // SENDTO with a bare mailto: URI limits the chooser to email apps; recipient, subject
            // and body travel as extras.
            val emailIntent = Intent("android.intent.action.SENDTO")
            emailIntent.setData(Uri.parse("mailto:"))
            emailIntent.putExtra("android.intent.extra.EMAIL", arrayOf("feedback@mail.example"))
            emailIntent.putExtra("android.intent.extra.SUBJECT", subjectStr)
            emailIntent.putExtra("android.intent.extra.TEXT", bodyStr)
            
            // A failure to launch the chooser is caught, so the report is not lost: it goes to the
            // clipboard with the recipient and subject written into the text itself.
            try {
                ToastHelper.show(activity, "Opening email client to send your feedback...", 1)
                activity.startActivity(Intent.createChooser(emailIntent, "Send Feedback via Email..."))
                dlg.dismiss()
            } catch (e: Exception) {
                val clipboard = activity.getSystemService("clipboard") as ClipboardManager
                val clip = ClipData.newPlainText("StudyTimer Feedback", "To: feedback@mail.example\nSubject: $subjectStr\n\n$bodyStr")
                clipboard.setPrimaryClip(clip)
                ToastHelper.show(activity, "Feedback copied to clipboard! Please email to feedback@mail.example", 1)
                dlg.dismiss()
            }
        }
    }
}
