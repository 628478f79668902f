package app.ui

import app.ui2.SortComparator
import android.app.Dialog
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.emoji2.text.PlannerStore
import app.ui2.AnimationUtils
import app.ui2.DialogClickHandler
import app.ui2.ExamCountdown
import app.ui2.OwnerDismissListener
import app.ui2.UiDeferredAction
import com.dorberix.JAI.MainActivity

/** The exam schedule screen: the exam countdowns by date; tapping one offers to remove it. */
class ScheduleController(val activity: MainActivity) {
    private var screen: Dialog? = null

    fun show() {
        val theme = activity.themeCoordinator
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        screen = dialog
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.backgroundColor)
            setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20))
        }
        column.addView(TextView(activity).apply { text = "Exam schedule"; textSize = 20f; setTextColor(theme.textColor) })
        val exams = PlannerStore.loadExamCountdowns(activity).sortedWith(SortComparator(4))
        if (exams.isEmpty()) column.addView(TextView(activity).apply { text = "No exam countdowns yet"; setTextColor(theme.textColor) })
        for (exam in exams) {
            val left = PlannerStore.countdownTo(exam.targetTimestampMs)
            column.addView(TextView(activity).apply {
                text = "🎓 ${exam.title} • ${exam.targetDateStr}\n${left.mainHeadline}"
                setTextColor(theme.textColor)
                background = theme.cardBackground(14f)
                setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
                setOnClickListener(DialogClickHandler(dialog, this@ScheduleController, exam, 6))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(8) })
        }
        column.addView(Button(activity).apply { text = "Close"; setOnClickListener(OwnerDismissListener(this@ScheduleController, 0)) })
        dialog.setContentView(ScrollView(activity).apply { addView(column) })
        dialog.show()
    }

    /** Asks whether to remove [exam]; the removal (UiDeferredAction 0) refreshes the stats. */
    fun handleExam(exam: ExamCountdown) {
        val theme = activity.themeCoordinator
        val root = LinearLayout(activity)
        val dialog = AnimationUtils.dialog(activity, theme, root)
        root.addView(TextView(activity).apply { text = "Remove “${exam.title}”?"; textSize = 16f; setTextColor(theme.textColor) })
        root.addView(Button(activity).apply {
            text = "Remove countdown"
            setTextColor(Color.WHITE)
            background = theme.buttonBackground(Color.rgb(0xEF, 0x44, 0x44))
            setOnClickListener { UiDeferredAction(activity, exam, dialog, 0).invoke() }
        })
        root.addView(Button(activity).apply { text = "Keep"; setOnClickListener { dialog.dismiss(); show() } })
        dialog.show()
    }

    /** Closes the schedule screen; [reason] is unused. */
    fun dismiss(reason: Any?) {
        screen?.dismiss()
        screen = null
    }
}
