/*
 * Starts a lecture countdown from a schedule dialog. It closes the dialog, sets the activity's
 * focus countdown and remaining seconds to the lecture's remaining time, and switches its timer
 * mode to LECTURE. It then asks TimerService to start in the foreground with the lecture's name,
 * tag and remaining seconds as extras.
 */
package app.ui2

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.dorberix.JAI.LectureScheduleItem
import com.dorberix.JAI.TimerService

class LectureStartListener(
    private val dialog: Dialog,
    private val owner: SettingsTab,
    private val remainingSecs: Long,
    private val item: LectureScheduleItem
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        val activity = owner.activity
        activity.focusCountdownSecs = remainingSecs
        activity.focusRemainingSecs = remainingSecs
        activity.timerMode = "LECTURE"
        activity.startForegroundService(
            Intent(
                activity,
                TimerService::class.java
            ).apply {
                action = "com.dorberix.JAI.ACTION_START_LECTURE"
                putExtra("LECTURE_TITLE", item.name)
                putExtra("LECTURE_SUBJECT_ID", item.tag)
                putExtra("LECTURE_REMAINING_SECS", remainingSecs)
            })
    }
}
