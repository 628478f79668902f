/*
 * One click listener plays three roles, chosen by the constructor used and recorded in kind. Every
 * constructor packs its arguments into the same generic fields, and onClick casts them back by
 * kind, so what a field means depends on kind. Kind 0 sets the chosen category and rebuilds the
 * room filter chips. Kind 1 removes a list entry and rebuilds the list. Kind 2 saves a countdown
 * preset, updates the activity's timer, dismisses the dialog and then invokes the confirm
 * callback.
 */
package app.ui2

import android.app.Dialog
import android.content.SharedPreferences
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.dorberix.JAI.MainActivity
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

class OptionClickListener : View.OnClickListener {
    /**
     * Chooses the onClick branch: 0 for a category chip, 1 for item removal, and every other value
     * for the pomodoro preset.
     */
    private val kind: Int
    /**
     * Holds the forwarded int in kind 0, the list position in kind 1 and the study minutes in kind
     * 2.
     */
    private val primaryValue: Int
    /**
     * Holds the forwarded int in kinds 0 and 1 and the break minutes in kind 2.
     */
    private val secondaryValue: Int
    /**
     * state, source, host and owner are untyped slots whose real types follow kind and must match
     * the casts in onClick. host is typed as KeyEvent.Callback, which both the LinearLayout and
     * the Dialog passed in implement.
     */
    private val state: Any
    private val source: Any
    private val host: KeyEvent.Callback
    private val owner: Any

    // Category filter chip: stores the picked category and rebuilds the filter chips
    constructor(selectedCategory: Ref.ObjectRef<String>, categoryName: String, contentView: LinearLayout, roomsScreen: StudyRoomsScreen, primaryValue: Int, secondaryValue: Int) {
        kind = 0
        state = selectedCategory; source = categoryName; host = contentView; owner = roomsScreen; this.primaryValue = primaryValue; this.secondaryValue = secondaryValue
    }
    // Removes the item at the given position and rebuilds the list
    constructor(goalsList: ArrayList<Any?>, position: Int, contentView: LinearLayout, screen: DashboardController, entries: HashMap<Any?, Any?>, secondaryValue: Int) {
        kind = 1
        state = goalsList; primaryValue = position; host = contentView; source = screen; owner = entries; this.secondaryValue = secondaryValue
    }
    // Pomodoro preset: switches the timer to countdown with the given study and break minutes
    constructor(studyMinutes: Int, breakMinutes: Int, prefs: SharedPreferences, act: MainActivity, dialog: Dialog, onConfirm: androidx.lifecycle.DialogCallback) {
        kind = 2
        primaryValue = studyMinutes; secondaryValue = breakMinutes; state = prefs; source = act; host = dialog; owner = onConfirm
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val selectedCategory = state as Ref.ObjectRef<String>; val category = source as String; val contentView = host as LinearLayout; val roomsScreen = owner as StudyRoomsScreen
                selectedCategory.element = category; StudyRoomsScreen.buildCategoryFilterChips(contentView, roomsScreen, selectedCategory, primaryValue, secondaryValue)
            }
            // The entry is removed before the rebuild, so the rebuilt list no longer shows it. A
            // position outside the list makes removeAt throw.
            1 -> { (state as ArrayList<Any?>).removeAt(primaryValue); DashboardController.rebuildList(secondaryValue, host as LinearLayout, state as ArrayList<Any?>, owner as HashMap<Any?, Any?>, source as DashboardController) }
            else -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                val studyMinutes = primaryValue.toLong(); val breakMinutes = secondaryValue.toLong()
                // For example, a 25/5 preset stores 1500 focus seconds and 300 break seconds. The
                // mode is written under both key spellings, so a reader of either key sees the
                // countdown.
                val focusSecs = studyMinutes * 60L; val breakSecs = 60L * breakMinutes
                (state as SharedPreferences).edit()
                    .putString("timer_mode", "COUNTDOWN")
                    .putString("timerMode", "COUNTDOWN")
                    .putLong("study_interval_minutes", studyMinutes)
                    .putLong("break_interval_minutes", breakMinutes)
                    .putLong("focus_countdown_secs", focusSecs)
                    .putLong("break_countdown_secs", breakSecs)
                    .putLong("focus_remaining_secs", focusSecs)
                    .putLong("break_remaining_secs", breakSecs)
                    .putInt("pomodoro_study_minutes", primaryValue)
                    .putInt("pomodoro_break_minutes", secondaryValue)
                    .apply()
                val act = source as MainActivity; act.timerMode = "COUNTDOWN"
                // Only an idle timer takes the new focus length at once. A running or paused timer
                // keeps its current countdown, and the break length is only saved to preferences.
                if (act.currentTimerState == TimerState.IDLE) { act.focusCountdownSecs = focusSecs; act.focusRemainingSecs = focusSecs }
                (host as Dialog).dismiss(); (owner as androidx.lifecycle.DialogCallback).invoke()
            }
        }
    }
}
