package app.ui2

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import java.text.SimpleDateFormat
import java.util.Calendar

/** App helpers grouped under one object. */
object AnimationUtils {
    /** Keeps a day in the streak (`streak_freeze_dates`) although nothing was studied. */
    @JvmStatic
    fun freezeDate(activity: MainActivity, date: String) {
        val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // The stored set is copied before the add, since a set read from preferences must not be
        // changed in place; a date already present leaves the set unchanged.
        val frozen = HashSet(prefs.getStringSet("streak_freeze_dates", emptySet()) ?: emptySet()).apply { add(date) }
        prefs.edit().putStringSet("streak_freeze_dates", frozen).apply()
    }

    /** Keeps [name] as the profile's display name (`custom_display_name`). */
    fun saveProfileName(activity: MainActivity, name: String) {
        activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putString("custom_display_name", name).apply()
    }

    /**
     * A clock-picked range: an end at or before the start moves to the next day, one more than a
     * day after it comes back a day; the end label and the minutes field show the result.
     */
    @JvmStatic
    fun updateDurationViews(end: Calendar, start: Calendar, endLabel: TextView, format: SimpleDateFormat, minutesInput: EditText) {
        // Start 22:00 with end 01:00 on the same day: the end moves to the next day, giving 180
        // minutes.
        while (!end.after(start)) end.add(Calendar.DAY_OF_YEAR, 1)
        // Together with the loop above, this keeps the range above zero and at most one day; equal
        // times give 1440 minutes.
        while (end.timeInMillis - start.timeInMillis > 86_400_000L) end.add(Calendar.DAY_OF_YEAR, -1)
        endLabel.text = "🏁 End: ${format.format(end.time)} ▾"
        // Whole minutes, rounded down.
        minutesInput.setText(((end.timeInMillis - start.timeInMillis) / 60_000L).toString())
    }

    /** A haptic tick on [view] as an option is picked, stronger past half [intensity]. */
    fun vibrateFeedback(activity: MainActivity, view: View, intensity: Float) = activity.performMicroHapticTick(view, intensity)

    /** A subject to attribute time to, or none ("General Focus"): [onPicked] gets the pick. */
    fun showSubjectPicker(activity: MainActivity, theme: ThemeCoordinator, title: String, onPicked: (SubjectTag?) -> Unit) {
        val list = LinearLayout(activity)
        val dialog = dialog(activity, theme, list)
        list.addView(TextView(activity).apply { text = title; textSize = 16f; setTextColor(theme.accentColor) })
        (listOf<SubjectTag?>(null) + SubjectStore.loadTags(activity)).forEach { tag ->
            list.addView(TextView(activity).apply {
                text = if (tag == null) "📖 General Focus (Untagged)" else tag.label
                textSize = 15f
                setTextColor(theme.textColor)
                setPadding(0, activity.dp(10), 0, activity.dp(10))
                if (tag == null) setOnClickListener { dialog.dismiss(); onPicked(null) } else setOnClickListener(DialogClickHandler(onPicked, tag, dialog))
            })
        }
        dialog.show()
    }

    /** Asks before an action: [onConfirm] runs on [confirmLabel], [onCancel] on Cancel. */
    fun showActionDialog(activity: MainActivity, theme: ThemeCoordinator, title: String, message: String, confirmLabel: String,
                         destructive: Boolean, onCancel: (() -> Unit)?, onConfirm: () -> Unit) {
        val root = LinearLayout(activity)
        val dialog = dialog(activity, theme, root)
        root.addView(TextView(activity).apply { text = title; textSize = 16f; setTextColor(theme.accentColor) })
        root.addView(TextView(activity).apply { text = message; textSize = 13f; setTextColor(theme.textColor); setPadding(0, activity.dp(10), 0, activity.dp(14)) })
        root.addView(LinearLayout(activity).apply {
            addView(Button(activity).apply { text = "Cancel"; setOnClickListener(DialogDismissClickListener(dialog, { onCancel?.invoke() }, 0)) })
            addView(Button(activity).apply {
                text = confirmLabel
                setTextColor(Color.WHITE)
                // Destructive actions get a red button; all others use the accent colour.
                background = theme.buttonBackground(if (destructive) 0xFFEF4444.toInt() else theme.accentColor)
                setOnClickListener(DialogDismissClickListener(dialog, onConfirm, 1))
            })
        })
        dialog.show()
    }

    /** A rounded, untitled dialog showing [root] as a column on the theme's dialog background. */
    fun dialog(activity: MainActivity, theme: ThemeCoordinator, root: LinearLayout) = Dialog(activity).apply {
        // Must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root.apply { orientation = LinearLayout.VERTICAL; background = theme.dialogBackground(24f); setPadding(activity.dp(20), activity.dp(18), activity.dp(20), activity.dp(18)) })
        // A transparent window lets only the rounded dialog background show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
