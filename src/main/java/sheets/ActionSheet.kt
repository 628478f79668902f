/*
 * Builds a bottom sheet for one subject showing its name, its time today and one action button,
 * and reports the outcome through the callback. show stores the subject and callback; finish reads
 * them. The dismiss listener calls finish(false) only while the flag shared with the button's
 * handler is still false.
 */
package sheets

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ui2.DialogClickHandler
import app.ui2.SubjectStore
import app.ui2.formatStatsTime
import callbacks.SubjectSheetCallback
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/** A subject's bottom sheet: its time today and one action; [finish] tells the callback whether it was taken. */
class ActionSheet(private val activity: MainActivity) {
    private var subject: SubjectTag? = null
    private var callback: SubjectSheetCallback? = null

    fun show(subject: SubjectTag, callback: SubjectSheetCallback) {
        this.subject = subject
        this.callback = callback
        val theme = activity.themeCoordinator
        val sheet = BottomSheetDialog(activity)
        // Shared with the button's DialogClickHandler; it stays false unless something sets it, so
        // a plain dismiss counts as no action.
        val dismissedByAction = Ref.BooleanRef()
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.cardColor)
            setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(24))
        }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Today's total in seconds for this subject; a subject with no entry for the day shows as
        // 0.
        val secs = SubjectStore.subjectDurationsForDay(activity, today)[subject.id] ?: 0L
        column.addView(TextView(activity).apply { text = subject.label; textSize = 18f; setTextColor(theme.textColor) })
        column.addView(TextView(activity).apply { text = "Today: ${formatStatsTime(secs)}"; setTextColor(theme.textColor) })
        column.addView(Button(activity).apply {
            text = callback.actionLabel
            setOnClickListener(DialogClickHandler(dismissedByAction, sheet, this@ActionSheet))
        })
        sheet.setOnDismissListener { if (!dismissedByAction.element) finish(false) }
        sheet.setContentView(column)
        sheet.show()
    }

    fun finish(actionTaken: Boolean) {
        // Clearing the subject before invoking makes any later call return early, so the callback
        // runs at most once per show.
        val tag = subject ?: return
        subject = null
        callback?.invoke(tag, actionTaken)
    }
}
