/*
 * Builds the exam countdown dialogs in code. show lists the exams that PlannerStore holds, and
 * each row and the add button dismiss the list before opening the next dialog. showEditor keeps
 * the chosen date in one Calendar, which the date picker changes in place and the Save listener
 * reads, so Save uses the last date picked. countdownCell is a static builder for one equal-width
 * figure tile.
 */
package exams

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.emoji2.text.PlannerStore
import app.ui2.AnimationUtils
import app.ui2.DialogActionListener
import app.ui2.ExamCountdown
import app.ui2.GoalDialogClickListener2
import app.ui2.DpToPx
import app.ui2.ThemeCoordinator
import com.dorberix.JAI.MainActivity
import java.util.Calendar
import kotlin.jvm.internal.Ref

/** The exam countdowns: a card per exam opens its detail; the editor adds or changes one. */
class ExamPanel(val activity: MainActivity) {
    /**
     * Read through a getter on each use, so it follows the activity's current theme coordinator.
     */
    private val theme get() = activity.themeCoordinator

    private fun dialog(content: LinearLayout): Dialog = AnimationUtils.dialog(activity, theme, content)

    /** The list of exams, each with its countdown headline, and "+ Add exam". */
    fun show() {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The dialog is made before the rows so that their click handlers can dismiss it.
        val dialog = dialog(content)
        content.addView(TextView(activity).apply { text = "🎓 Exam countdowns"; textSize = 16f; setTextColor(theme.accentColor); typeface = Typeface.DEFAULT_BOLD })
        // With no stored exams, only the heading and the add button appear.
        for (exam in PlannerStore.loadExamCountdowns(activity)) {
            content.addView(TextView(activity).apply {
                // The headline is computed once, as the row is built, and does not tick while the
                // list is open.
                text = "${exam.title} • ${PlannerStore.countdownTo(exam.targetTimestampMs).mainHeadline}"
                setTextColor(theme.textColor)
                setPadding(0, activity.dp(8), 0, activity.dp(8))
                setOnClickListener { dialog.dismiss(); GoalDialogClickListener2(this@ExamPanel, 1, exam).onClick(it) }
            })
        }
        content.addView(Button(activity).apply { text = "+ Add exam"; setOnClickListener { dialog.dismiss(); showEditor(null) } })
        dialog.show()
    }

    /** The exam editor: title, date and notes; Save adds [exam] or replaces it. */
    fun showEditor(exam: ExamCountdown?) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val dialog = dialog(content)
        val title = EditText(activity).apply { hint = "Exam title"; setText(exam?.title ?: "") }
        val notes = EditText(activity).apply { hint = "Notes / syllabus"; setText(exam?.notes ?: "") }
        // A new exam starts from the current moment. The picker's set(year, month, day) replaces
        // only the date, so an exam at 09:30 moved to another day keeps 09:30.
        val calendar = Calendar.getInstance().apply { if (exam != null) timeInMillis = exam.targetTimestampMs }
        val date = TextView(activity).apply { setTextColor(theme.accentColor); setPadding(0, activity.dp(8), 0, activity.dp(8)) }
        // Uses the device's short date format, and runs both at first display and after each pick.
        fun showDate() { date.text = "📅 ${DateFormat.getDateFormat(activity).format(calendar.time)}" }
        date.setOnClickListener {
            DatePickerDialog(activity, { _, year, month, day -> calendar.set(year, month, day); showDate() },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        showDate()
        content.addView(title); content.addView(date); content.addView(notes)
        content.addView(Button(activity).apply {
            text = "Save"
            // The listener gets the live title, notes and calendar, so it reads their contents
            // when tapped, not as they are now.
            setOnClickListener(DialogActionListener(title, activity, calendar, notes, Ref.ObjectRef<Any?>(), exam, dialog))
        })
        dialog.show()
    }

    companion object {
        /** One countdown figure: [value] over its [label]. */
        @JvmStatic
        fun countdownCell(activity: MainActivity, theme: ThemeCoordinator, panel: ExamPanel, accent: Int, dp: DpToPx, value: String, label: String): View =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = theme.roundedBackground(activity.tintedColor(accent, 35), 12f)
                setPadding(dp(6), dp(8), dp(6), dp(8))
                // Width 0 with weight 1 shares a row equally among the cells; -2 is wrap-content
                // height.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3), 0, dp(3), 0) }
                addView(TextView(activity).apply { text = value; textSize = 18f; setTextColor(accent); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER })
                addView(TextView(activity).apply { text = label; textSize = 9.5f; setTextColor(theme.textColor); gravity = Gravity.CENTER })
            }
    }
}
