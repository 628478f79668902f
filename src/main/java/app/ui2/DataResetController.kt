/*
 * Builds the confirmation dialog for wiping study data and carries out the wipe. showDialog keeps
 * the dialog it shows in the controller's dialog field, and DataResetTask later reads that field
 * to close it. DataResetTask first clears StudyTimerPrefs on the IO dispatcher, then resets the
 * in-memory caches and counters and returns the user to the focus screen.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dorberix.JAI.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/** The data reset: typing DELETE confirms that every study record on this device goes. */
class DataResetController(val activity: MainActivity) {
    /** The "Delete all data?" dialog, which DataResetTask closes once the reset is done. */
    var dialog: Dialog? = null

    fun showDialog() {
        val theme = activity.themeCoordinator
        val root = LinearLayout(activity)
        // Kept in the field so DataResetTask can dismiss this dialog after the wipe; the Cancel
        // button closes it through the local reference instead.
        val dialog = AnimationUtils.dialog(activity, theme, root).also { this.dialog = it }
        root.addView(TextView(activity).apply { text = "Delete all data?\nSessions, goals, streaks and stats are removed. Type DELETE to confirm."; setTextColor(theme.textColor) })
        val input = EditText(activity).apply { hint = "DELETE"; setTextColor(theme.textColor) }
        root.addView(input)
        root.addView(Button(activity).apply { text = "Delete everything"; setOnClickListener(GoalDialogClickListener2(input, 0, this@DataResetController)) })
        root.addView(Button(activity).apply { text = "Cancel"; setOnClickListener { dialog.dismiss() } })
        dialog.show()
    }
}

/** Removes the study data (StudyTimerPrefs, its backend setting aside), then starts the app's screens afresh and closes the dialog. */
class DataResetTask(
    private val controller: DataResetController,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = controller.activity
        withContext(Dispatchers.IO) {
            val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            val backend = prefs.getString("backend_url", null)
            // Editor.clear() is applied before any put in the same edit, whatever the call order,
            // so backend_url survives the wipe; commit() writes synchronously, so the prefs are
            // already empty when the steps below run.
            prefs.edit().clear().apply { if (backend != null) putString("backend_url", backend) }.commit()
        }
        // These caches and the activity's counters hold values read before the wipe; without
        // resetting them, the screens would keep showing the deleted data.
        FocusTimeline.timelineCache = null
        SubjectStore.cachedSubjects = null
        activity.accumulatedStudy = 0L
        activity.currentBreakSeconds = 0L
        activity.invalidateStatsCache()
        activity.tabPageCache.clear()
        activity.navigateToPanel(Screen.FOCUS)
        controller.dialog?.dismiss()
        ToastHelper.show(activity, "All study data deleted", Toast.LENGTH_SHORT)
    }
}
