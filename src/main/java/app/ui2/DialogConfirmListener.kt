/*
 * Handles a dialog's confirm button in one of two ways, chosen by the constructor that built it:
 * mode 1 saves a planner goal, and mode 0 adds, deducts or sets a day's focus or break minutes.
 * Each constructor puts its arguments into shared, loosely typed fields, and onClick casts them
 * back to the types its mode needs, so the arguments must match the mode. The Ref holders are read
 * only when the button is pressed, so the dialog's other controls can change them until then. A
 * time entry writes the day's stored total and timeline, then rebuilds the totals from the saved
 * blocks and refreshes stats, streak, widgets and sync.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.PlannerGoal
import com.dorberix.JAI.StudyWidgetProvider
import com.dorberix.JAI.SubjectTag
import com.dorberix.JAI.safeLong
import com.dorberix.JAI.safeString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.max

/** Handles planner-goal input and detailed manual-time entry. */
class DialogConfirmListener: View.OnClickListener{
    /**
     * Picks the branch in onClick. The first constructor sets 1 (goal editor) and the second sets
     * 0; any value other than 1 takes the time-entry branch.
     */
    @JvmField val mode:Int

    /**
     * The fields below are loosely typed because each mode stores different things in them and
     * onClick casts each one back, so a field's meaning depends on mode. For example, target is
     * the goal's note field in mode 1 and the MainActivity in mode 0.
     */
    @JvmField val input:EditText?
    @JvmField val target:KeyEvent.Callback?
    @JvmField val extra:Any?
    @JvmField val prefs:Any?
    @JvmField val enabled:Ref.BooleanRef?
    @JvmField val selection:Any?
    @JvmField val useDate:Ref.BooleanRef?
    @JvmField val element:Ref.ObjectRef<*>?
    @JvmField val subjectRef:Ref.ObjectRef<*>?
    @JvmField val syncLeaderboard:Ref.BooleanRef?
    @JvmField val modeRef:Ref.IntRef?
    @JvmField val endTime:Serializable?
    @JvmField val dialog:Dialog
    /** The planner goal being edited, which the saved goal replaces in place (its id, place and done state kept). */
    @JvmField var editing:PlannerGoal? = null

    /**
     * Builds the goal editor. Arguments land in fields named for the other mode: the note field
     * goes to target, the minutes field to extra, the controller to prefs, the weekday set to
     * selection, the target date holder to element, the reminder hour holder to modeRef and the
     * reminder minute holder to endTime.
     */
    constructor(
        input:EditText?,
        target:EditText?,
        extra:EditText?,
        prefs:DashboardController,
        enabled:Ref.BooleanRef?,
        selection:LinkedHashSet<*>?,
        useDate:Ref.BooleanRef?,
        element:Ref.ObjectRef<*>?,
        subjectRef:Ref.ObjectRef<*>?,
        syncLeaderboard:Ref.BooleanRef?,
        modeRef:Ref.IntRef?,
        endTime:Ref.IntRef?,
        dialog:Dialog
    ){
        mode = 1
        this.input = input
        this.target = target
            this.extra = extra
        this.prefs = prefs
            this.enabled = enabled
        this.selection = selection
            this.useDate = useDate
        this.element = element
            this.subjectRef = subjectRef
        this.syncLeaderboard = syncLeaderboard
            this.modeRef = modeRef
        this.endTime = endTime
            this.dialog = dialog
    }

    /**
     * Builds the manual time entry. modeRef holds the operation, element the day key as
     * yyyy-MM-dd, extra today's key, and subjectRef a SubjectTag or null. enabled picks focus
     * (true) or break (false), useDate says whether a clock range is used, and selection and
     * endTime hold that range's start and end.
     */
    constructor(
        input:EditText?,
        modeRef:Ref.IntRef?,
        target:MainActivity?,
        element:Ref.ObjectRef<*>?,
        extra:String?,
        subjectRef:Ref.ObjectRef<*>?,
        enabled:Ref.BooleanRef?,
        prefs:SharedPreferences?,
        useDate:Ref.BooleanRef?,
        syncLeaderboard:Ref.BooleanRef?,
        dialog:Dialog,
        selection:Calendar?,
        endTime:Calendar?
    ){
        mode = 0
        this.input = input
        this.modeRef = modeRef
        this.target = target
        this.element = element
        this.extra = extra
        this.subjectRef = subjectRef
        this.enabled = enabled
        this.prefs = prefs
        this.useDate = useDate
        this.syncLeaderboard = syncLeaderboard
        this.dialog = dialog
        this.selection = selection
        this.endTime = endTime
    }

    /**
     * A rejected time entry returns early or shows a toast, and the dialog stays open for a
     * correction. Mode 1 always dismisses, even when the title is blank.
     */
    override fun onClick(view: View?){
        when(mode){
            1->{
                val inputText:EditText = input!!
                val descriptionInput = target as EditText
                val minutesInput = extra as EditText
                val planner = prefs as DashboardController
                val enabled = enabled!!
                @Suppress("UNCHECKED_CAST")
                val selection = selection as LinkedHashSet<Int>
                val useDate = useDate!!
                val targetDateRef = element!!
                val subjectRef = subjectRef!!
                val syncLeaderboard = syncLeaderboard!!
                val reminderHourRef = modeRef!!
                val reminderMinuteRef = endTime as Ref.IntRef
                val activity = planner.activity
                // The trimmed title decides everything: a blank one saves nothing, but the dialog
                // still closes below.
                val enteredTitle = inputText.text.toString().trim()
                if(!enteredTitle.isBlank()){
                    val enteredNote = descriptionInput.text.toString().trim()
                    // Non-numeric minutes become 0, and anything above 1440 is capped, so 2000 is
                    // stored as 1440.
                    val minutes = minutesInput.text.toString().toIntOrNull() ?: 0
                    val targetMinutes = if(minutes > 1440) 1440 else minutes
                    // Goals are read fresh from StudyTimerPrefs, with a missing value read as an
                    // empty list, and the whole list is written back after the change.
                    val json = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).getString("session_goals_json", "[]")
                    val goals = activity.loadSessionGoalsFromJson(json ?: "[]").toMutableList()
                    // Repeat days only apply when some, but not all, weekdays are chosen
                    val days = if(enabled.element && !selection.isEmpty() && selection.size < 7) selection.toList() else emptyList()
                    // The target date and the subject name are both gated on useDate; without it
                    // the goal has neither.
                    val targetDate = if(useDate.element) targetDateRef.element as String? else null
                    val subName = if(useDate.element) subjectRef.element as String? else null
                    // The done state is the stored one: the row may have been ticked since the editor was handed its goal.
                    val stored = goals.firstOrNull { it.id == editing?.id }
                    // A new goal gets a random UUID. An edited goal keeps its id, so the
                    // indexOfFirst lookup below replaces it in place. If the edited id is no
                    // longer stored, stored is null, so the goal is appended under the old id as
                    // not completed.
                    val goal = PlannerGoal(
                        id = editing?.id ?: UUID.randomUUID().toString(),
                        title = enteredTitle,
                        note = enteredNote,
                        targetMinutes = targetMinutes,
                        targetDate = targetDate,
                        syncToLeaderboard = syncLeaderboard.element,
                        reminderHour = reminderHourRef.element,
                        reminderMinute = reminderMinuteRef.element,
                        subjectName = subName,
                        completed = stored?.completed ?: false,
                        completedAt = stored?.completedAt ?: 0L,
                        repeatDays = days
                    )
                    val at = goals.indexOfFirst { it.id == goal.id }
                    if (at >= 0) goals[at] = goal else goals.add(goal)
                    // The whole list, with the new goal appended or the edited one replaced, is saved back.
                    planner.saveSessionGoals(goals)
                    // The sync flag also decides the reminder: when it is set, the goal goes to
                    // scheduleGoalReminder. When it is clear, only a goal that was already stored
                    // has a cancel call, and a new goal gets neither call.
                    if (syncLeaderboard.element) {
                        androidx.emoji2.text.PlannerStore.scheduleGoalReminder(activity, goal)
                    } else if (stored != null) {
                        // Saved without its reminder, the edited goal loses its alarm.
                        androidx.emoji2.text.PlannerStore.cancelGoalReminder(activity, goal.id)
                    }
                    // The stats panel is redrawn only after a save; a blank title skips it.
                    activity.refreshStatsPanel()
                }
                dialog.dismiss()
            }

            else -> {
                // The casts below expect the argument types of the second constructor.
                val inputText:EditText = input!!
                val operationRef = modeRef!!
                val activity = target as MainActivity
                val dateKeyRef = element!!
                val todayDate = extra as String
                val subjectRef = subjectRef!!
                val enabled = enabled!!
                val prefs = prefs as SharedPreferences
                val useDate = useDate!!
                val syncLeaderboard = syncLeaderboard!!
                val startTime = selection as Calendar
                val endTime = endTime as Calendar

                // Only whole numbers parse; 1.5 or an empty field gives null.
                val enteredMinutes = inputText.text.toString().toLongOrNull()
                // operationRef.element chooses the action: 0 adds, 1 deducts and 2 sets. Only set
                // accepts zero, so a day's total can be cleared. Any non-numeric entry falls
                // through to the error toast.
                if (enteredMinutes != null && (operationRef.element == 2 || enteredMinutes > 0L)) {
                    // The 1440-minute limit applies to the entry itself and runs before the
                    // operation is applied; the resulting day total is checked separately below.
                    if (enteredMinutes > 1440L) {
                        Toast.makeText(activity, "Cannot add more than 24 hours (1,440 minutes) to a single day", Toast.LENGTH_LONG).show()
                        return
                    }
                    // Totals are kept in seconds, so 90 minutes become 5400.
                    val seconds = enteredMinutes * 60L
                    // Only today's totals include the live counters held by the activity; any
                    // other day uses the stored values alone.
                    val isToday = dateKeyRef.element == todayDate
                    val modifiedAt = System.currentTimeMillis()
                    // Time without a subject is credited to the id general.
                    val subject = subjectRef.element as SubjectTag?
                    val subjectId = subject?.id ?: "general"
                    if (enabled.element) {
                        // This is the stored focus total plus, for today, the running study
                        // seconds that are not yet saved.
                        val autoFocus =
                            prefs.getLong("${dateKeyRef.element}_focus_total", 0L) + (if (isToday) activity.accumulatedStudy else 0L)
                        // The break total is read only to check the combined day limit below.
                        val autoBreaks =
                            prefs.getLong("${dateKeyRef.element}_break_total", 0L) + (if (isToday) activity.currentBreakSeconds else 0L)

                        // A deduction floors at zero: 1800 s minus 3600 s gives 0, not -1800.
                        val newTotal = when (operationRef.element) {
                            0 -> autoFocus + seconds
                            1 -> max(autoFocus - seconds, 0L)
                            else -> seconds
                        }
                        
                        // The day cap is 86400 seconds for focus and breaks together. With 72000 s
                        // of breaks, maxAllowed = (86400 - 72000) / 60 = 240, shown as 4h 0m (240
                        // mins). If breaks alone exceed a day, maxAllowed is held at 0.
                        if (newTotal > 86400L || newTotal + autoBreaks > 86400L) {
                            var maxAllowed = (86400L - autoBreaks) / 60L
                            if (maxAllowed < 0L) maxAllowed = 0L
                            Toast.makeText(
                                activity,
                                "Cannot exceed 24 hours in a single day. Maximum allowable total study time is ${maxAllowed / 60L}h ${maxAllowed % 60L}m ($maxAllowed mins).",
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        // The change is also applied to the timeline. An add records a
                        // MANUAL_FOCUS session, a deduct trims blocks, and a set calls
                        // adjustDailyFocus. These calls get false here and true in the break
                        // branch.
                        when (operationRef.element) {
                            0 -> {
                                // With a clock range, the session is placed on the chosen day at
                                // the picked start and end times. An unparsable day key falls back
                                // to the current date.
                                if (useDate.element) {
                                    val dFormat =
                                        SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                    val parsedDate = try {
                                        dFormat.parse(dateKeyRef.element as String)
                                    } catch (e: Exception) {
                                        null
                                    } ?: Date()

                                    // Seconds are zeroed so the range starts and ends on whole
                                    // minutes; milliseconds keep whatever getInstance returned.
                                    val sCal = Calendar.getInstance();
                                    sCal.time = parsedDate;
                                    sCal.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY))
                                    sCal.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE))
                                    sCal.set(Calendar.SECOND, 0)
                                    val eCal = Calendar.getInstance();
                                    eCal.time = parsedDate;
                                    eCal.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY))
                                    eCal.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE))
                                    eCal.set(Calendar.SECOND, 0);

                                    val startMs = sCal.timeInMillis
                                    // An end at or before the start, such as 23:00 to 01:00, is
                                    // replaced by the start plus the entered minutes. Since an add
                                    // needs at least one minute, the range always has a positive
                                    // length.
                                    val endMs = if (eCal.timeInMillis > startMs) eCal.timeInMillis else startMs + (enteredMinutes * 60000L)

                                    FocusTimeline.recordSessionRange(
                                        activity,
                                        startMs,
                                        endMs,
                                        "MANUAL_FOCUS",
                                        subject?.id,
                                        subject?.name,
                                        subject?.colorHex
                                    )
                                } else {
                                    // Without a range, only the duration is recorded against the
                                    // day key.
                                    FocusTimeline.recordSession(
                                        activity,
                                        dateKeyRef.element as String,
                                        seconds,
                                        "MANUAL_FOCUS",
                                        subject?.id,
                                        subject?.name,
                                        subject?.colorHex
                                    )
                                }
                                // Only adds credit per-subject time here; deducts and sets pass
                                // the subject id to the timeline call instead.
                                SubjectStore.recordSubjectTime(
                                    seconds,
                                    activity,
                                    subjectId,
                                    dateKeyRef.element as String
                                )
                            }

                            1 -> FocusTimeline.adjustBlocks(
                                activity,
                                dateKeyRef.element as String,
                                seconds,
                                false,
                                subject?.id
                            )

                            else -> FocusTimeline.adjustDailyFocus(
                                activity,
                                dateKeyRef.element as String,
                                seconds,
                                false,
                                subject?.id,
                                subject?.name,
                                subject?.colorHex
                            )
                        }

                        // The computed total replaces the day's stored focus total, the day's
                        // focus_manual value is reset to 0, and the modification time is stamped.
                        prefs.edit()
                            .putLong(
                                "${dateKeyRef.element}_focus_total",
                                newTotal
                            )
                            .putLong("${dateKeyRef.element}_focus_manual", 0L)
                            .putLong(
                                "last_data_modified_timestamp",
                                modifiedAt
                            ).apply()

                        if (isToday) {
                            // The live session's time is now part of the stored total
                            activity.accumulatedStudy = 0L
                            // The persisted accumulatedStudy is zeroed too, so it matches the
                            // in-memory value.
                            prefs.edit().putLong("accumulatedStudy", 0L).apply()
                        }

                        // enabled is always true in this branch, so only the sync flag matters.
                        // The new day total, not the entered minutes, is sent from a fresh IO
                        // coroutine scope that is not tied to the dialog. It uses General Focus
                        // and a fixed default colour when no subject is chosen.
                        if (enabled.element && syncLeaderboard.element) {
                            val targetSubjectName = subject?.name ?: "General Focus"
                            val targetSubjectColor = subject?.colorHex ?: "#3b82f6"
                            CoroutineScope(Dispatchers.IO).launch {
                                activity.syncFocusToLeaderboard(newTotal, targetSubjectName, targetSubjectColor)
                            }
                        }

                        val displaySubjectName =
                            subject?.name ?: "General Focus"
                        val leaderboardStatus =
                            if (syncLeaderboard.element) " 🏆 [Synced to Leaderboard]" else ""
                        // The message names the day as today's or by its key; the set message
                        // leaves out the subject.
                        val toastMsg = when (operationRef.element) {
                            0 -> "Added ${enteredMinutes}m to ${if (isToday) "today's" else dateKeyRef.element} focus ($displaySubjectName)!$leaderboardStatus"
                            1 -> "Deducted ${enteredMinutes}m from ${if (isToday) "today's" else dateKeyRef.element} focus ($displaySubjectName)!$leaderboardStatus"
                            else -> "Set ${if (isToday) "today's" else dateKeyRef.element} focus total to ${enteredMinutes}m!$leaderboardStatus"
                        }
                        Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show()
                    } else {
                        // This branch mirrors the focus branch with the roles swapped: the break
                        // total changes, and the focus total limits it.
                        val autoBreaks =
                            prefs.getLong("${dateKeyRef.element}_break_total", 0L) + (if (isToday) activity.currentBreakSeconds else 0L)
                        val autoFocus =
                            prefs.getLong("${dateKeyRef.element}_focus_total", 0L) + (if (isToday) activity.accumulatedStudy else 0L)

                        // Same arithmetic as for focus: a deduction floors at zero, and a set
                        // replaces the total outright.
                        val newTotal = when (operationRef.element) {
                            0 -> autoBreaks + seconds
                            1 -> max(autoBreaks - seconds, 0L)
                            else -> seconds
                        }
                        
                        // With 82800 s of focus, a 90-minute set (5400 s) fails because 5400 +
                        // 82800 > 86400. maxAllowed is then (86400 - 82800) / 60 = 60 minutes.
                        if (newTotal > 86400L || newTotal + autoFocus > 86400L) {
                            var maxAllowed = (86400L - autoFocus) / 60L
                            if (maxAllowed < 0L) maxAllowed = 0L
                            Toast.makeText(
                                activity,
                                "Cannot exceed 24 hours in a single day. Maximum allowable total break time is ${maxAllowed / 60L}h ${maxAllowed % 60L}m ($maxAllowed mins).",
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }

                        // Break entries carry no subject. Adds go through recordSessionSimple as
                        // MANUAL_BREAK, the other calls get null subject fields, and no subject
                        // time or leaderboard sync is recorded.
                        when (operationRef.element) {
                            1 -> FocusTimeline.adjustBlocks(
                                activity,
                                dateKeyRef.element as String,
                                seconds,
                                true,
                                null
                            )

                            0 -> FocusTimeline.recordSessionSimple(
                                activity,
                                dateKeyRef.element as String,
                                seconds,
                                "MANUAL_BREAK"
                            )
                            else -> FocusTimeline.adjustDailyFocus(
                                activity,
                                dateKeyRef.element as String,
                                seconds,
                                true,
                                null,
                                null,
                                null
                            )
                        }

                        // The new break total is stored, break_manual is reset to 0, and the
                        // modification time is stamped.
                        prefs.edit()
                            .putLong(
                                "${dateKeyRef.element}_break_total",
                                newTotal
                            )
                            .putLong("${dateKeyRef.element}_break_manual", 0L)
                            .putLong(
                                "last_data_modified_timestamp",
                                modifiedAt
                            ).apply()

                        if (isToday) {
                            // The live break's time is now part of the stored total
                            activity.currentBreakSeconds = 0L
                            // The persisted currentBreakSeconds is zeroed to match the in-memory
                            // value.
                            prefs.edit().putLong("currentBreakSeconds", 0L).apply()
                        }

                        val toastMsg = when (operationRef.element) {
                            0 -> "Added ${enteredMinutes}m to ${if (isToday) "today's" else dateKeyRef.element} break!"
                            1 -> "Deducted ${enteredMinutes}m from ${if (isToday) "today's" else dateKeyRef.element} break!"
                            else -> "Set ${if (isToday) "today's" else dateKeyRef.element} break total to ${enteredMinutes}m!"
                        }
                        Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show()
                    }

                    // The cached timeline is dropped before the day's subject durations are
                    // recomputed from the changed timeline.
                    FocusTimeline.timelineCache = null
                    FocusTimeline.updateDailySubjectDurations(
                        activity,
                        dateKeyRef.element as String
                    )
                    // The day's totals are then rebuilt from the saved blocks through the stats
                    // engine's prefs. The stored totals therefore end up matching the blocks
                    // rather than the newTotal written above.
                    val statsEngine = activity.statsEngine
                    val dateStr = dateKeyRef.element as String
                    val statsPrefs = statsEngine.prefs
                    val blocksPair = statsEngine.loadBlocks(dateStr)
                    val focusBlocks = blocksPair.first
                    val breakBlocks = blocksPair.second

                    // Totals sum completed blocks only; running blocks are left out
                    val focusTotal = focusBlocks.filter { !it.running }.sumOf { it.secs }
                    val breakTotal = breakBlocks.filter { !it.running }.sumOf { it.secs }

                    val key = "${dateStr}_focus_total"
                    val breakKey = "${dateStr}_break_total"

                    // The timer counts as live when its state is anything but IDLE or when saved
                    // study seconds are still pending.
                    val liveState = statsPrefs.safeString("timerState", "IDLE")
                    val isLive =
                        ((liveState ?: "IDLE") != "IDLE") || statsPrefs.safeLong("accumulatedStudy", 0L) > 0
                    // Today's key is taken from the clock here, apart from the todayDate passed
                    // in.
                    val today = SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.US
                    ).format(Date())
                    // For today while live, the larger of the stored total and the block sum is
                    // kept; for example, stored 3600 with blocks 3000 keeps 3600. Other days, and
                    // an idle timer, take the block sum.
                    val focusFinal = if (isLive && dateStr == today) maxOf(
                        statsPrefs.safeLong(
                            key,
                            0L
                        ), focusTotal
                    ) else focusTotal
                    val breakFinal = if (isLive && dateStr == today) maxOf(
                        statsPrefs.safeLong(
                            breakKey,
                            0L
                        ), breakTotal
                    ) else breakTotal

                    statsPrefs.edit()
                        .putLong(key, focusFinal)
                        .putLong(breakKey, breakFinal)
                        .apply()

                    // Subject durations are recomputed again after the totals are rewritten, this
                    // time with the stats engine's context.
                    FocusTimeline.updateDailySubjectDurations(
                        statsEngine.context,
                        dateStr
                    )

                    // The stats cache is invalidated first, so the streak and the stats panel
                    // recomputed next read the new totals; styles and widgets are refreshed after
                    // them.
                    activity.invalidateStatsCache()
                    activity.recalculateStreak()
                    activity.refreshStatsPanel()
                    activity.updateVisualStyles()
                    StudyWidgetProvider.updateAllWidgets(activity)

                    // The sync payload is built on a background IO coroutine; the dialog closes
                    // without waiting for it.
                    CoroutineScope(Dispatchers.IO).launch {
                        activity.prepareSyncPayload()
                    }

                    // Only an accepted entry that passed both limits closes the dialog.
                    dialog.dismiss()
                } else {
                    // A non-number, or zero or less for an add or deduct, lands here, and the
                    // dialog stays open.
                    Toast.makeText(activity, "Please enter a valid number of minutes", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
