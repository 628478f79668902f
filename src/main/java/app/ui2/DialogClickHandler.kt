/*
 * Turns one click into one of many actions, chosen by the integer action code. Each action reads
 * the three untyped constructor values by casting each to the type it expects. The secondary
 * constructors fix the order of those values, and for codes 9, 20 and 23 the code itself, so the
 * casts in onClick match what each caller passed. Most branches dismiss a dialog and pass the
 * click on to a controller, the activity or the account helper. Code 11 builds a timer mode sheet
 * in place, and code 12 builds a head-to-head card in place. The shared state lives outside this
 * class, mostly in the StudyTimerPrefs shared preferences and in the controllers it calls.
 */
package app.ui2

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.switchmaterial.SwitchMaterial

import callbacks.SubjectSheetCallback

import com.dorberix.JAI.LeaderboardEntry
import com.dorberix.JAI.LectureScheduleItem
import com.dorberix.JAI.LoginActivity
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.PlannerGoal
import com.dorberix.JAI.R
import com.dorberix.JAI.StatsSnapshot
import com.dorberix.JAI.SubjectTag
import com.dorberix.JAI.UpdateInfo
import com.dorberix.JAI.safeInt
import com.dorberix.JAI.safeLong

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import app.ui.ScheduleController
import sheets.ActionSheet
import signin.SignInHelper

/**
 * Click listener shared by several screens and dialogs; [action] selects what a click does
 * with the three captured values.
 */
class DialogClickHandler(
    val receiver: Any?,
    val extra: Any?,
    val dialog: Any?,
    val action: Int
) : View.OnClickListener {

    /**
     * Puts the callback in receiver, the subject in extra and the dialog in dialog, and fixes the
     * code at 9. Branch 9 calls the callback with the subject and then dismisses the dialog.
     */
    constructor(onSubjectSelected: (SubjectTag) -> Unit, subject: SubjectTag, dialog: Dialog) :
        this(onSubjectSelected, subject, dialog, 9)

    /**
     * Only reorders the arguments. The Dialog is passed first but is stored in the dialog slot,
     * and the caller supplies the action code, so the caller must choose a code whose branch casts
     * dialog to Dialog.
     */
    constructor(dialog: Dialog, receiver: Any?, extra: Any?, action: Int) :
        this(receiver, extra, dialog, action)

    /**
     * Stores accountActions in extra, which branches 0, 1 and 2 cast to AccountActions. The
     * receiver must match the chosen branch: an EditText for 0, a Uri for 1 or a JSONObject for 2.
     */
    constructor(dialog: Dialog, accountActions: AccountActions, receiver: Any?, action: Int) :
        this(receiver, accountActions, dialog, action)

    /**
     * Fixes the code at 20. The edit field goes to receiver, the activity to extra and the
     * controller to dialog, which is the exact order of the casts in branch 20.
     */
    constructor(activity: MainActivity, editNameField: EditText, controller: DashboardController) :
        this(editNameField, activity, controller, 20)

    /**
     * Fixes the code at 23, which routes the click to dismissAndConfirm. The flag goes to receiver
     * and the sheet to extra.
     */
    constructor(dismissedByAction: Ref.BooleanRef, dialog: Dialog, sheet: ActionSheet) :
        this(dismissedByAction, sheet, dialog, 23)

    /**
     * Handles code 22. It stores OVERVIEW as the activity's currentStatsTab and then asks the
     * controller to render that tab into the stats root from the given snapshot. As a result, the
     * stored tab and the drawn tab agree.
     */
    private fun selectOverviewTab(view: View) {
        val controller = receiver as DashboardController
        val statsRoot = extra as FrameLayout
        val statsSnapshot = dialog as StatsSnapshot
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        val activity = controller.activity
        val tab = StatsTab.OVERVIEW
        activity.currentStatsTab = tab
        controller.showStatsTab(statsRoot, statsSnapshot, tab)
    }

    /**
     * Handles code 21 and does the same thing as branch 4, except that it reaches the activity
     * through the controller. The clicked view is not used.
     */
    private fun openDayDialog(view: View) {
        val controller = receiver as DashboardController
        val dateStr = extra as String
        val label = dialog as String
        controller.activity.showDayDialog(dateStr, label)
    }

    /**
     * Handles code 23. The flag is set to true before dismiss() is called, so it is already true
     * when any dismissal callback reads it. After that, the sheet is finished with true.
     */
    private fun dismissAndConfirm(view: View) {
        val dismissedByAction = receiver as Ref.BooleanRef
        val sheetDialog = dialog as Dialog
        val sheet = extra as ActionSheet
        dismissedByAction.element = true
        sheetDialog.dismiss()
        sheet.finish(true)
    }

    /**
     * Each branch casts receiver, extra and dialog to fixed types. If a handler was built with
     * values that don't match its code, the click throws ClassCastException. Codes above 23, and
     * any negative code, fall through to the update-dismiss branch at the end.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // Saves the profile name. The input is trimmed first, so "  abc  " is saved as
                // "abc". If the trimmed text is empty, nothing is saved or synced, but the dialog
                // is still dismissed.
                val profileNameInput = receiver as EditText
                val accountActions = extra as AccountActions
                val dialog = dialog as Dialog
                val mainActivity = accountActions.mainActivity
                val newName = profileNameInput.text.toString().trim()
                if (newName.isNotEmpty()) {
                    AnimationUtils.saveProfileName(mainActivity, newName)
                    // Removes the cached profile settings page, so navigating to SETTINGS builds
                    // it again and shows the new name.
                    mainActivity.tabPageCache.remove(mainActivity.settingsTabKey(MainSection.PROFILE))
                    mainActivity.navigateToPanel(Screen.SETTINGS)
                    // The sync runs on a new IO scope that is not tied to the activity's
                    // lifecycle. It can therefore keep running after the dialog and the screen are
                    // gone.
                    CoroutineScope(Dispatchers.IO).launch { accountActions.syncProfile() }
                }
                dialog.dismiss()
            }
            1 -> {
                // Restores a backup from the chosen Uri. The dialog is dismissed before any file
                // work starts, so it is gone whether the restore succeeds or fails.
                val dialog = dialog as Dialog
                val accountActions = extra as AccountActions
                val uri = receiver as Uri
                dialog.dismiss()
                val mainActivity = accountActions.mainActivity
                val helper = accountActions.backupRestorer.value
                val context = helper.context
                val prefs = context.getSharedPreferences("StudyTimerPrefs", 0)

                // Restores a backup file; success is the result of committing the restored preferences.
                val success = try {
                    // If openInputStream returns null, the restore counts as failed through the ?:
                    // false. The use block closes the stream on both the success path and the
                    // throwing path.
                    context.contentResolver.openInputStream(uri)?.use { inputStream ->
                        val json = BufferedReader(InputStreamReader(inputStream)).readText()
                        // Malformed JSON makes JSONObject throw. That lands in the catch below and
                        // yields false, before any preference has been changed.
                        val jsonObject = JSONObject(json)
                        val editor = prefs.edit()
                        // Clearing inside the same edit means the commit replaces the whole
                        // preferences file instead of merging into it. Any key the backup does not
                        // contain is lost.
                        editor.clear()
                        helper.restorePreferences(jsonObject, editor)
                        // The stored timestamp has three fallbacks. It is last_modified_timestamp
                        // if present, otherwise backup_created_at, otherwise the current time. For
                        // example, a backup with only backup_created_at keeps that value.
                        editor.putLong("last_data_modified_timestamp", jsonObject.optLong("last_modified_timestamp", jsonObject.optLong("backup_created_at", System.currentTimeMillis())))
                        // commit() writes synchronously and returns whether the write succeeded,
                        // and that result becomes the restore's outcome. The later restore steps
                        // run regardless of it.
                        val committed = editor.commit()

                        // Sessions, subjects and goals are restored only after the preferences are
                        // committed. An exception in any of these steps, in the sort or in
                        // finishRestore sends the whole restore to the catch, even if the commit
                        // succeeded.
                        helper.restoreSessions(jsonObject)
                        helper.restoreSubjects(jsonObject)
                        helper.restoreGoals(jsonObject)
                        HeaderSorter(context).sort()
                        helper.finishRestore()
                        committed
                    } ?: false
                } catch (e: Exception) {
                    false
                }

                // Success here means only that the block finished without throwing and that commit
                // returned true.
                if (!success) {
                    ToastHelper.show(mainActivity, mainActivity.getString(R.string.restore_failed), Toast.LENGTH_SHORT)
                } else {
                    ToastHelper.show(mainActivity, mainActivity.getString(R.string.restore_success_relogin), Toast.LENGTH_SHORT)
                    // After a restore, the theme is reloaded and every cached tab page is dropped,
                    // because both may depend on the preferences that were just replaced.
                    mainActivity.themeCoordinator.reload()
                    mainActivity.tabPageCache.clear()
                    // Reads the sign-in state from the separate auth preferences, which the
                    // restore did not clear. With a logged-in flag and a non-empty email, a sync
                    // is launched. Otherwise, the activity is recreated to show the restored data.
                    val authPrefs = mainActivity.getSharedPreferences("studytimer_auth_prefs", 0)
                    val isLoggedIn = authPrefs.getBoolean("is_logged_in", false)
                    val email = authPrefs.getString("user_email", null)
                    if (isLoggedIn && email != null && email.isNotEmpty()) {
                        mainActivity.lifecycleScope.launch { accountActions.syncAfterRestore() }
                    } else {
                        mainActivity.recreate()
                    }
                }
            }
            // Restores a cloud record. The restore runs in the activity's lifecycleScope, so it is
            // cancelled if that lifecycle ends before it finishes.
            2 -> {
                val dialog = dialog as Dialog
                val accountActions = extra as AccountActions
                val cloudData = receiver as JSONObject
                dialog.dismiss()
                accountActions.mainActivity.lifecycleScope.launch { accountActions.restoreCloudRecord(cloudData) }
            }
            // Dismisses the dialog and sets the caller-chosen boolean key to true in
            // StudyTimerPrefs. apply() writes in the background, so a read made right away in the
            // same process already sees true.
            3 -> {
                val dialog = dialog as Dialog
                val controller = receiver as DashboardController
                val key = extra as String
                dialog.dismiss()
                controller.activity.getSharedPreferences("StudyTimerPrefs", 0).edit().putBoolean(key, true).apply()
            }
            // Opens the day dialog for a date key and name that were captured when the listener
            // was built.
            4 -> {
                val activity = receiver as MainActivity
                val key = extra as String
                val name = dialog as String
                activity.showDayDialog(key, name)
            }
            // Opens a date picker that starts on the calendar's current year, month and day.
            // Calendar.MONTH and DatePickerDialog both count months from zero, so the month is
            // passed unchanged. ExamDateListener holds the same calendar and label to apply the
            // chosen date.
            5 -> {
                val activity = receiver as MainActivity
                val calendar = extra as Calendar
                val textView = dialog as TextView
                val listener = ExamDateListener(calendar, textView)
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                DatePickerDialog(activity, R.style.IntegrationsDatePickerDialog, listener, year, month, day).show()
            }
            // Dismisses the dialog first, then passes the captured ExamCountdown to the schedule
            // controller.
            6 -> {
                val dialog = dialog as Dialog
                val controller = receiver as ScheduleController
                val exam = extra as ExamCountdown
                dialog.dismiss()
                controller.handleExam(exam)
            }
            // Gives haptic feedback at once. The join itself is wrapped in a UiDeferredAction with
            // code 2, built from the label, the screen and the container.
            7 -> {
                val controller = receiver as StudyRoomsScreen
                val label = extra as TextView
                val container = dialog as FrameLayout
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                val action = UiDeferredAction(label, controller, container, 2)
                // Quick join runs only through requireGoogleSignIn, which receives the deferred action
                // to perform.
                controller.requireGoogleSignIn("quick join a study room", action)
            }
            // Dismisses the current dialog before opening the pie chart details for the captured
            // date, so the two are not on screen together.
            8 -> {
                val dialog = dialog as Dialog
                val controller = receiver as DashboardController
                val date = extra as String
                dialog.dismiss()
                controller.activity.showPieChartDetailsModal(date)
            }
            // The selection callback runs before the dialog is dismissed. If the callback throws,
            // the dialog stays open.
            9 -> {
                @Suppress("UNCHECKED_CAST")
                val onSubjectSelected = receiver as (SubjectTag) -> Unit
                val subject = extra as SubjectTag
                val dialog = dialog as Dialog
                onSubjectSelected(subject)
                dialog.dismiss()
            }
            // Opens an ActionSheet for the subject and gives it a SubjectSheetCallback with code 2
            // on the same controller.
            10 -> {
                val container = receiver as LinearLayout
                val controller = extra as DashboardController
                val subject = dialog as SubjectTag
                container.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                ActionSheet(controller.activity).show(subject, SubjectSheetCallback(controller, 2))
            }
            // Opens the timer mode sheet unless a session is active. The STUDYING, BREAK and
            // PAUSED check runs first on the receiver activity and then on the dashboard's
            // activity. If either one is busy, a toast is shown and nothing is built. Haptic
            // feedback happens only after the first check passes.
            11 -> {
                val controller = receiver as MainActivity
                val dashboard = extra as DashboardController
                val activity = dashboard.activity
                val container = dialog as LinearLayout
                if (controller.currentTimerState == TimerState.STUDYING ||
                    controller.currentTimerState == TimerState.BREAK ||
                    controller.currentTimerState == TimerState.PAUSED) {
                    ToastHelper.show(activity, "Stop or finish current session to switch timer mode", Toast.LENGTH_SHORT)
                    return
                } else {
                    container.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    // A single refresh callback on the dashboard, with code 3, is passed both to
                    // the mode cards and to every preset chip.
                    val refresh = androidx.lifecycle.DialogCallback(dashboard, 3)
                    if (activity.currentTimerState == TimerState.STUDYING ||
                        activity.currentTimerState == TimerState.BREAK ||
                        activity.currentTimerState == TimerState.PAUSED) {
                        ToastHelper.show(activity, "Stop or finish current session to switch timer mode", Toast.LENGTH_SHORT)
                        return
                    } else {
                        val dialogCard = Dialog(activity)
                        dialogCard.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        val themeCoordinator = activity.themeCoordinator
                        val isDark = themeCoordinator.isDark()
                        val primary = themeCoordinator.accentColor
                        val textMain = themeCoordinator.textColor
                        val prefs = activity.getSharedPreferences("StudyTimerPrefs", 0)
                        val layout = LinearLayout(activity)
                        layout.orientation = 1
                        val bg = GradientDrawable()
                        val topRad = activity.dp(24).toFloat()
                        // GradientDrawable takes eight radii, two for each corner, in the order
                        // top-left, top-right, bottom-right, bottom-left. Only the first four are
                        // set, so the top corners are rounded and the bottom corners are square.
                        bg.cornerRadii = floatArrayOf(topRad, topRad, topRad, topRad, 0f, 0f, 0f, 0f)
                        // The background colour depends on dark mode and, in dark mode, also on
                        // whether the theme name is ECLIPSE. Light mode uses one colour for all
                        // themes.
                        val bgCol = if (isDark) {
                            if (themeCoordinator.themeName == "ECLIPSE") -267380954 else -301134059
                        } else {
                            -167772161
                        }
                        bg.setColor(bgCol)
                        val strokeCol = if (isDark) 956301311 else 1087100385
                        bg.setStroke(activity.dp(1), strokeCol)
                        layout.background = bg
                        layout.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(24))

                        // A small rounded bar at the top centre of the sheet. It has no listener.
                        val handle = View(activity)
                        val handleBg = GradientDrawable()
                        handleBg.cornerRadius = activity.dp(3).toFloat()
                        handleBg.setColor(if (isDark) -12102295 else -3418655)
                        handle.background = handleBg
                        val handleLp = LinearLayout.LayoutParams(activity.dp(36), activity.dp(4))
                        handleLp.gravity = 1
                        handleLp.bottomMargin = activity.dp(14)
                        handle.layoutParams = handleLp
                        layout.addView(handle)

                        val header = LinearLayout(activity)
                        header.orientation = 0
                        header.gravity = 16
                        header.setPadding(0, 0, 0, activity.dp(14))

                        val title = TextView(activity)
                        title.text = "TIMER MODE & OPTIONS"
                        title.textSize = 12f
                        title.letterSpacing = 0.16f
                        title.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        title.setTextColor(primary)
                        title.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

                        val closeBtn = TextView(activity)
                        closeBtn.text = "\u2715"
                        closeBtn.textSize = 15f
                        closeBtn.typeface = Typeface.DEFAULT_BOLD
                        closeBtn.setTextColor(if (isDark) -7035976 else -10193781)
                        closeBtn.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4))
                        // The close glyph dismisses the sheet itself through
                        // DismissOnClickListener with code 14.
                        closeBtn.setOnClickListener(DismissOnClickListener(dialogCard, 14))

                        header.addView(title)
                        header.addView(closeBtn)
                        layout.addView(header)

                        val metrics = activity.resources.displayMetrics
                        // The scroll area is 72% of the screen height, clamped between dp(360) and
                        // dp(580). For example, a 2000-pixel-high screen gives 1440. That value is
                        // used only if it lies between the two bounds, otherwise the nearer bound
                        // is used.
                        val screenHeightTarget = (metrics.heightPixels * 0.72f).toInt()
                        val finalHeight = screenHeightTarget.coerceIn(activity.dp(360), activity.dp(580))

                        val scrollView = NestedScrollView(activity, null)
                        scrollView.isFillViewport = true
                        scrollView.isVerticalScrollBarEnabled = true
                        scrollView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                        scrollView.layoutParams = LinearLayout.LayoutParams(-1, finalHeight)

                        val contentLayout = LinearLayout(activity)
                        contentLayout.orientation = 1

                        val modeGroupLabel = TextView(activity)
                        modeGroupLabel.text = "Focus Mode"
                        modeGroupLabel.textSize = 14f
                        modeGroupLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        modeGroupLabel.setTextColor(textMain)
                        modeGroupLabel.setPadding(0, 0, 0, activity.dp(8))
                        contentLayout.addView(modeGroupLabel)

                        // The mode is held in an ObjectRef and passed to renderTimerModeCards, so
                        // the cards can read and replace the current selection through the same
                        // holder. A missing or null stored value becomes SUBJECT.
                        val currentTimerMode = Ref.ObjectRef<String?>()
                        currentTimerMode.element = prefs.getString("timer_mode", "SUBJECT") ?: "SUBJECT"
                        // Each triple holds a value in the same form as the stored timer_mode,
                        // then a title, then a description. The default SUBJECT matches the second
                        // entry.
                        val modes = listOf(
                            Triple("STOPWATCH", "Stopwatch", "Continuous count-up focus timer without limits"),
                            Triple("SUBJECT", "Subject Wise", "Track time tagged to specific subjects & topics"),
                            Triple("COUNTDOWN", "Pomodoro", "Structured study & break interval cycles"),
                            Triple("LECTURE", "Lecture / Classes", "Sync with your custom class timetable")
                        )

                        val cardsContainer = LinearLayout(activity)
                        cardsContainer.orientation = 1
                        cardsContainer.setPadding(0, 0, 0, activity.dp(16))

                        TimerHelpers.renderTimerModeCards(cardsContainer, modes, currentTimerMode, activity, primary, isDark, prefs, dialogCard, refresh, textMain)
                        contentLayout.addView(cardsContainer)

                        val presetsLabel = TextView(activity)
                        presetsLabel.text = "Interval Presets"
                        presetsLabel.textSize = 14f
                        presetsLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        presetsLabel.setTextColor(textMain)
                        presetsLabel.setPadding(0, activity.dp(4), 0, activity.dp(8))
                        contentLayout.addView(presetsLabel)

                        val presetsRow = LinearLayout(activity)
                        presetsRow.orientation = 0
                        presetsRow.setPadding(0, 0, 0, activity.dp(18))

                        // Each preset pairs a label with study minutes and break minutes.
                        val intervals = listOf(
                            Pair("25 / 5", Pair(25, 5)),
                            Pair("50 / 10", Pair(50, 10)),
                            Pair("90 / 20", Pair(90, 20))
                        )
                        for ((labelText, timings) in intervals) {
                            val studyVal = timings.first
                            val breakVal = timings.second
                            // The stored study and break minutes are read on every pass, with
                            // defaults of 25 and 5. A chip is active only when both match. For
                            // example, stored 50 and 10 marks only "50 / 10", while stored 25 and
                            // 10 marks no chip.
                            val activeStudy = prefs.safeLong("study_interval_minutes", 25L).toInt()
                            val activeBreak = prefs.safeLong("break_interval_minutes", 5L).toInt()
                            val isPresetActive = activeStudy == studyVal && activeBreak == breakVal

                            val chip = TextView(activity)
                            chip.text = labelText
                            chip.textSize = 13f
                            chip.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                            chip.gravity = 17
                            chip.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
                            chip.setTextColor(if (isPresetActive) primary else textMain)

                            val chipBg = GradientDrawable()
                            chipBg.cornerRadius = activity.dp(12).toFloat()
                            if (isPresetActive) {
                                // The active chip gets a tinted fill and a border two dp wide in
                                // the accent colour. The other chips get a neutral fill and a
                                // border one dp wide.
                                chipBg.setColor(activity.tintedColor(primary, if (isDark) 35 else 20))
                                chipBg.setStroke(activity.dp(2), primary)
                            } else {
                                chipBg.setColor(if (isDark) -15065817 else -460036)
                                chipBg.setStroke(activity.dp(1), if (isDark) -14276040 else -1906448)
                            }
                            chip.background = chipBg

                            // Each chip has a width weight of 1, so the three chips share the row
                            // equally. Every chip, including the last, keeps the right margin.
                            val chipLp = LinearLayout.LayoutParams(0, -2, 1f)
                            chipLp.rightMargin = activity.dp(6)
                            chip.layoutParams = chipLp
                            // A tap passes the preset's minutes, the preferences, this sheet and
                            // the refresh callback to OptionClickListener.
                            chip.setOnClickListener(OptionClickListener(studyVal, breakVal, prefs, activity, dialogCard, refresh))
                            presetsRow.addView(chip)
                        }
                        contentLayout.addView(presetsRow)

                        val smartLabel = TextView(activity)
                        smartLabel.text = "Smart Controls"
                        smartLabel.textSize = 14f
                        smartLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        smartLabel.setTextColor(textMain)
                        smartLabel.setPadding(0, activity.dp(4), 0, activity.dp(8))
                        contentLayout.addView(smartLabel)

                        val gestureRow = LinearLayout(activity)
                        gestureRow.orientation = 0
                        gestureRow.gravity = 16
                        gestureRow.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8))
                        val gestureRowBg = GradientDrawable()
                        gestureRowBg.cornerRadius = activity.dp(14).toFloat()
                        gestureRowBg.setColor(if (isDark) -15065817 else -460036)
                        gestureRow.background = gestureRowBg
                        val gestureLp = LinearLayout.LayoutParams(-1, -2)
                        gestureLp.bottomMargin = activity.dp(8)
                        gestureRow.layoutParams = gestureLp

                        val gestureCol = LinearLayout(activity)
                        gestureCol.orientation = 1
                        gestureCol.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        val gestTitle = TextView(activity)
                        gestTitle.text = "Flip-to-Focus Gesture"
                        gestTitle.textSize = 13.5f
                        gestTitle.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        gestTitle.setTextColor(textMain)
                        gestureCol.addView(gestTitle)
                        val gestDesc = TextView(activity)
                        gestDesc.text = "Place phone face down to start timer automatically"
                        gestDesc.textSize = 11.5f
                        gestDesc.setTextColor(if (isDark) -7035976 else -10193781)
                        gestureCol.addView(gestDesc)
                        gestureRow.addView(gestureCol)

                        val gestSwitch = SwitchMaterial(activity)
                        // The switch's state is set before its listener is attached, so setting
                        // the initial value does not fire FlipToFocusListener.
                        gestSwitch.isChecked = FlipToFocusSensor.isFlipEnabled(activity)
                        gestSwitch.setOnCheckedChangeListener(FlipToFocusListener(activity, 1))
                        gestureRow.addView(gestSwitch)
                        contentLayout.addView(gestureRow)

                        val breakRow = LinearLayout(activity)
                        breakRow.orientation = 0
                        breakRow.gravity = 16
                        breakRow.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8))
                        val breakRowBg = GradientDrawable()
                        breakRowBg.cornerRadius = activity.dp(14).toFloat()
                        breakRowBg.setColor(if (isDark) -15065817 else -460036)
                        breakRow.background = breakRowBg
                        val breakLp = LinearLayout.LayoutParams(-1, -2)
                        breakLp.bottomMargin = activity.dp(8)
                        breakRow.layoutParams = breakLp

                        val breakCol = LinearLayout(activity)
                        breakCol.orientation = 1
                        breakCol.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                        val breakTitle = TextView(activity)
                        breakTitle.text = "Auto-Start Breaks"
                        breakTitle.textSize = 13.5f
                        breakTitle.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        breakTitle.setTextColor(textMain)
                        breakCol.addView(breakTitle)
                        val breakDesc = TextView(activity)
                        breakDesc.text = "Transition seamlessly into break without tapping"
                        breakDesc.textSize = 11.5f
                        breakDesc.setTextColor(if (isDark) -7035976 else -10193781)
                        breakCol.addView(breakDesc)
                        breakRow.addView(breakCol)

                        val breakSwitch = SwitchMaterial(activity)
                        // The same order applies here: the stored value of auto_break_enabled,
                        // false by default, is set first. Only then does PreferenceToggleListener
                        // with code 6 start to receive changes.
                        breakSwitch.isChecked = prefs.getBoolean("auto_break_enabled", false)
                        breakSwitch.setOnCheckedChangeListener(PreferenceToggleListener(prefs, 6))
                        breakRow.addView(breakSwitch)
                        contentLayout.addView(breakRow)

                        scrollView.addView(contentLayout)
                        layout.addView(scrollView)

                        // Fonts are applied after every child is added, so applyFontToViews reaches the
                        // whole tree.
                        FontManager.applyFontToViews(layout)
                        dialogCard.setContentView(layout)

                        // The window is set up only if it exists. Its layout, gravity and
                        // animation are set, and its background is replaced with a ColorDrawable
                        // so the rounded layout background is what shows.
                        val window = dialogCard.window
                        if (window != null) {
                            window.setLayout(-1, -2)
                            window.setGravity(80)
                            window.setBackgroundDrawable(ColorDrawable(0))
                            window.setWindowAnimations(android.R.style.Animation_InputMethod)
                        }
                        // show() is called last, after the content and window settings are in
                        // place.
                        dialogCard.show()
                    }
                }
            }
            12 -> {
                val dialog = dialog as Dialog
                // Dismisses the current dialog and opens a head-to-head card comparing the user
                // with the tapped leaderboard entry.
                val controller = receiver as LeaderboardView
                val entry = extra as LeaderboardEntry
                dialog.dismiss()
                val activity = controller.activity
                val peersDialog = Dialog(activity)
                peersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                // The user's own entry is looked up only when signed in. It is the first entry
                // that LeaderboardSession reports as the current user, or null.
                val loggedIn = LeaderboardSession.isLoggedIn(activity)
                val myEntry = if (loggedIn) {
                    controller.entries.firstOrNull { LeaderboardSession.isCurrentUser(it, activity) }
                } else {
                    null
                }
                // The user's seconds come from their leaderboard entry when it exists and is
                // positive. Otherwise they come from the locally computed total for the period.
                // For example, an entry with 0 and a local total of 3600 shows 3600.
                val myActualSecs = LeaderboardSession.secondsFor(activity, controller.period).toInt()
                val targetSecs = if (myEntry != null && myEntry.totalSeconds > 0) myEntry.totalSeconds else myActualSecs
                // The rank text is "Unranked" when signed out. When signed in, it is "#" plus the
                // rank if the rank is above zero, otherwise "--". The peer's rank follows the same
                // rule.
                val myRankStr = if (!loggedIn) "Unranked" else if (myEntry != null && myEntry.rank > 0) "#${myEntry.rank}" else "--"
                val peerTargetSecs = entry.totalSeconds
                val peerRankStr = if (entry.rank > 0) "#${entry.rank}" else "--"
                // The difference is the user's seconds minus the peer's, and only its absolute
                // value is formatted. For example, 5400 against 3600 gives 1800 ahead, and 3600
                // against 5400 gives 1800 behind. A tie counts as ahead here but is handled
                // separately below.
                val diffSecs = targetSecs - peerTargetSecs
                val diffStr = LeaderboardSession.formatDuration(Math.abs(diffSecs))
                val isAhead = diffSecs >= 0
                // These when expressions have no else branch, so they compile only while they
                // cover every Period value.
                val periodLabel = when (controller.period) {
                    Period.DAILY -> "TODAY"
                    Period.WEEKLY -> "THIS WEEK"
                    Period.MONTHLY -> "THIS MONTH"
                }
                val headerTitle = when (controller.period) {
                    Period.DAILY -> "Today's Head-to-Head"
                    Period.WEEKLY -> "Weekly Head-to-Head"
                    Period.MONTHLY -> "Monthly Head-to-Head"
                }

                val cardLayout = LinearLayout(activity)
                cardLayout.orientation = 1
                cardLayout.background = activity.themeCoordinator.cardBackground(24f)
                cardLayout.setPadding(controller.dp(18), controller.dp(20), controller.dp(18), controller.dp(18))
                cardLayout.gravity = 1

                val periodBadge = TextView(activity)
                periodBadge.text = periodLabel
                periodBadge.textSize = 11f
                periodBadge.typeface = Typeface.DEFAULT_BOLD
                periodBadge.setTextColor(activity.themeCoordinator.accentColor)
                periodBadge.background = activity.themeCoordinator.roundedBackground(activity.tintedColor(activity.themeCoordinator.accentColor, 35), 10f)
                periodBadge.setPadding(controller.dp(12), controller.dp(4), controller.dp(12), controller.dp(4))
                periodBadge.gravity = 17
                val periodBadgeLp = LinearLayout.LayoutParams(-2, -2)
                periodBadgeLp.setMargins(0, 0, 0, controller.dp(6))
                periodBadge.layoutParams = periodBadgeLp
                cardLayout.addView(periodBadge)

                val cardTitle = TextView(activity)
                cardTitle.text = headerTitle
                cardTitle.textSize = 17f
                cardTitle.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                cardTitle.setTextColor(activity.themeCoordinator.textColor)
                cardTitle.gravity = 17
                cardTitle.setPadding(0, 0, 0, controller.dp(16))
                cardLayout.addView(cardTitle)

                val duelingRow = LinearLayout(activity)
                duelingRow.orientation = 0
                duelingRow.gravity = 16
                val rowLp = LinearLayout.LayoutParams(-1, -2)
                rowLp.setMargins(0, 0, 0, controller.dp(16))
                duelingRow.layoutParams = rowLp

                val youCard = LinearLayout(activity)
                youCard.orientation = 1
                youCard.gravity = 17
                youCard.background = activity.themeCoordinator.roundedBackground(activity.tintedColor(activity.themeCoordinator.accentColor, 30), 16f)
                youCard.setPadding(controller.dp(12), controller.dp(16), controller.dp(12), controller.dp(16))
                val youLp = LinearLayout.LayoutParams(0, -2, 1f)
                youCard.layoutParams = youLp

                // avatarView receives the user's entry, which may be null when signed out or not
                // listed, together with the accent colour.
                val youAvatar = controller.avatarView(myEntry, controller.dp(48), activity.themeCoordinator.accentColor)
                youCard.addView(youAvatar)

                val youLabel = TextView(activity)
                youLabel.text = "You"
                youLabel.textSize = 14f
                youLabel.maxLines = 1
                youLabel.ellipsize = TextUtils.TruncateAt.END
                youLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                youLabel.setTextColor(activity.themeCoordinator.accentColor)
                youLabel.gravity = 17
                youLabel.setPadding(0, controller.dp(8), 0, controller.dp(2))
                youCard.addView(youLabel)

                val youRank = TextView(activity)
                youRank.text = myRankStr
                youRank.textSize = 19f
                youRank.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                youRank.setTextColor(activity.themeCoordinator.textColor)
                youRank.gravity = 17
                youCard.addView(youRank)

                val youScore = TextView(activity)
                youScore.text = LeaderboardSession.formatDuration(targetSecs)
                youScore.textSize = 14f
                youScore.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                youScore.alpha = 0.95f
                youScore.setTextColor(activity.themeCoordinator.textColor)
                youScore.gravity = 17
                youScore.setPadding(0, controller.dp(4), 0, 0)
                youCard.addView(youScore)
                duelingRow.addView(youCard)

                val vsCircle = TextView(activity)
                vsCircle.text = "VS"
                vsCircle.textSize = 11f
                vsCircle.typeface = Typeface.DEFAULT_BOLD
                vsCircle.setTextColor(-1)
                val circleBg = GradientDrawable()
                circleBg.shape = GradientDrawable.OVAL
                circleBg.setColor(activity.themeCoordinator.accentColor)
                vsCircle.background = circleBg
                vsCircle.gravity = 17
                val vsLp = LinearLayout.LayoutParams(controller.dp(32), controller.dp(32))
                vsLp.setMargins(controller.dp(6), 0, controller.dp(6), 0)
                vsCircle.layoutParams = vsLp
                duelingRow.addView(vsCircle)

                val peerCard = LinearLayout(activity)
                peerCard.orientation = 1
                peerCard.gravity = 17
                peerCard.background = activity.themeCoordinator.roundedBackground(activity.tintedColor(activity.themeCoordinator.textColor, 18), 16f)
                peerCard.setPadding(controller.dp(12), controller.dp(16), controller.dp(12), controller.dp(16))
                val peerLp = LinearLayout.LayoutParams(0, -2, 1f)
                peerCard.layoutParams = peerLp

                // The peer side uses one fixed colour for its avatar and rank, whatever the theme.
                val peerAvatar = controller.avatarView(entry, controller.dp(48), Color.parseColor("#F59E0B"))
                peerCard.addView(peerAvatar)

                val peerLabel = TextView(activity)
                peerLabel.text = entry.userName
                peerLabel.textSize = 14f
                peerLabel.maxLines = 1
                peerLabel.ellipsize = TextUtils.TruncateAt.END
                peerLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                peerLabel.setTextColor(activity.themeCoordinator.textColor)
                peerLabel.gravity = 17
                peerLabel.setPadding(0, controller.dp(8), 0, controller.dp(2))
                peerCard.addView(peerLabel)

                val peerRank = TextView(activity)
                peerRank.text = peerRankStr
                peerRank.textSize = 19f
                peerRank.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                peerRank.setTextColor(Color.parseColor("#F59E0B"))
                peerRank.gravity = 17
                peerCard.addView(peerRank)

                val peerScore = TextView(activity)
                peerScore.text = LeaderboardSession.formatDuration(peerTargetSecs)
                peerScore.textSize = 14f
                peerScore.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                peerScore.alpha = 0.95f
                peerScore.setTextColor(activity.themeCoordinator.textColor)
                peerScore.gravity = 17
                peerScore.setPadding(0, controller.dp(4), 0, 0)
                peerCard.addView(peerScore)
                duelingRow.addView(peerCard)
                cardLayout.addView(duelingRow)

                // The message is "tied" when the difference is zero. Otherwise it shows a plus or
                // minus sign, the formatted difference and "ahead" or "behind".
                val reasonMsg = if (diffSecs == 0) {
                    "You and ${entry.userName} are tied"
                } else {
                    "You are ${if (isAhead) "+" else "-"}$diffStr ${if (isAhead) "ahead" else "behind"}"
                }
                val alertBox = TextView(activity)
                alertBox.text = reasonMsg
                alertBox.textSize = 15f
                alertBox.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                // A tie uses the accent colour for both text and fill. Ahead and behind each use
                // their own fixed colour, and the fill is that colour at low alpha.
                alertBox.setTextColor(
                    if (diffSecs == 0) activity.themeCoordinator.accentColor
                    else Color.parseColor(if (isAhead) "#10B981" else "#EF4444")
                )
                alertBox.background = activity.themeCoordinator.roundedBackground(
                    when {
                        diffSecs == 0 -> activity.tintedColor(activity.themeCoordinator.accentColor, 30)
                        isAhead -> Color.argb(35, 16, 185, 129)
                        else -> Color.argb(35, 239, 68, 68)
                    },
                    14f
                )
                alertBox.setPadding(controller.dp(14), controller.dp(12), controller.dp(14), controller.dp(12))
                alertBox.gravity = 17
                val alertBoxLp = LinearLayout.LayoutParams(-1, -2)
                alertBoxLp.setMargins(0, 0, 0, controller.dp(16))
                alertBox.layoutParams = alertBoxLp
                cardLayout.addView(alertBox)

                val closeCta = Button(activity)
                closeCta.text = "Close"
                closeCta.setTextColor(-1)
                closeCta.textSize = 12.5f
                closeCta.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                closeCta.background = activity.themeCoordinator.buttonBackground(activity.themeCoordinator.accentColor)
                val closeLp = LinearLayout.LayoutParams(-1, controller.dp(42))
                closeCta.layoutParams = closeLp
                // The Close button dismisses only this card, through CloseButtonClickListener with
                // code 21.
                closeCta.setOnClickListener(CloseButtonClickListener(peersDialog, 21))
                cardLayout.addView(closeCta)

                peersDialog.setContentView(cardLayout)
                // The card is centred and takes 88% of the screen width. For example, a screen
                // 1080 pixels wide gives 950.
                peersDialog.window?.apply {
                    setBackgroundDrawable(ColorDrawable(0))
                    setGravity(17)
                    setLayout((activity.resources.displayMetrics.widthPixels * 0.88f).toInt(), -2)
                }

                // The card starts at 85% scale and fully transparent before show(), so its first
                // frame is small and invisible. It then grows to full size and opacity over 220 ms
                // with an overshoot.
                cardLayout.scaleX = 0.85f
                cardLayout.scaleY = 0.85f
                cardLayout.alpha = 0f
                peersDialog.show()

                cardLayout.animate()
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setDuration(220L)
                    .setInterpolator(OvershootInterpolator(1.4f))
                    .start()
            }
            13 -> {
                // Switches the leaderboard period. A tap on the period that is already selected
                // does nothing.
                val controller = receiver as LeaderboardView
                val selectedPeriod = extra as Period
                val holder = dialog as LinearLayout
                if (controller.period != selectedPeriod) {
                    controller.period = selectedPeriod
                    controller.placeholder = false
                    val peekEntries = LeaderboardSession.cachedEntries(selectedPeriod)
                    // Cached entries for the new period are shown at once, and the flag is reset
                    // so the entries animate again. With no cache or an empty cache, the list is
                    // emptied and render is called with different flags.
                    if (peekEntries != null && peekEntries.isNotEmpty()) {
                        controller.entries = peekEntries
                        controller.animationPlayed = false
                        controller.showEntries(holder)
                        controller.render(holder, false, true)
                    } else {
                        controller.entries = emptyList()
                        controller.render(holder, false, false)
                    }
                }
            }
            // Passes the checkbox, the login activity, the sign-in helper and the clicked view to
            // LoginActivity.onSignInClick.
            14 -> {
                LoginActivity.onSignInClick(
                    receiver as CheckBox,
                    extra as LoginActivity,
                    dialog as SignInHelper,
                    view
                )
            }
            15 -> {
                // The date key is read from a shared ObjectRef when the click happens, not when
                // the listener is built. It therefore reflects the latest selection. If the key is
                // null, nothing happens, not even haptic feedback.
                val lastSelectedDateKey = receiver as Ref.ObjectRef<*>
                val controller = extra as DashboardController
                val goal = dialog as PlannerGoal
                val dateKey = lastSelectedDateKey.element as String?
                if (dateKey != null) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    // The goal's own fields, together with the selected date, are passed to
                    // scheduleGoal.
                    controller.scheduleGoal(goal.id, goal.title, goal.note, goal.subjectId, dateKey, goal.targetMinutes)
                }
            }
            16 -> {
                // Dismisses the dialog before opening the editor for the captured lecture.
                val dialog = dialog as Dialog
                val controller = receiver as DashboardController
                val lecture = extra as LectureScheduleItem
                dialog.dismiss()
                controller.editLecture(lecture)
            }
            17 -> {
                // Like code 15, but the date key is fixed when the listener is built, so the goal
                // is always scheduled for that date.
                val controller = receiver as DashboardController
                val item = extra as MatrixGoalItem
                val dateKey = dialog as String
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                controller.scheduleGoal(item.id, item.title, item.note, item.subjectId, dateKey, item.targetMinutes)
            }
            18 -> {
                val prefs = receiver as SharedPreferences
                val picker = extra as LinearLayout
                val timeBtn = dialog as TextView
                // The picker opens at the saved reminder time, which defaults to 20:00.
                // TimeSetListener receives the preferences, the button and the picker row to store
                // and show the chosen time.
                val savedHour = prefs.safeInt("reminder_hour", 20)
                val savedMinute = prefs.safeInt("reminder_minute", 0)
                val ctx = picker.context
                // The clock style comes from time_format in StudyTimerPrefs, which defaults to
                // SYSTEM. SYSTEM follows the device setting, H24 forces a 24-hour clock and H12
                // forces a 12-hour clock.
                val timeFormat = ctx.getSharedPreferences("StudyTimerPrefs", 0).getString("time_format", "SYSTEM") ?: "SYSTEM"
                // Unknown stored values fall back to the system setting.
                val is24h = when (runCatching { TimeFormat.valueOf(timeFormat) }.getOrDefault(TimeFormat.SYSTEM)) {
                    TimeFormat.SYSTEM -> DateFormat.is24HourFormat(ctx)
                    TimeFormat.H24 -> true
                    TimeFormat.H12 -> false
                }
                TimePickerDialog(
                    picker.context,
                    TimeSetListener(prefs, timeBtn, picker),
                    savedHour,
                    savedMinute,
                    is24h
                ).show()
            }
            19 -> {
                // No-op
            }
            20 -> {
                // The typed name is written to StudyTimerPrefs under a draft key before
                // pickProfileAvatar is called, so the text is kept in preferences while the avatar
                // picker is open.
                val activity = extra as MainActivity
                val input = receiver as EditText
                val controller = dialog as DashboardController
                val currentName = input.text.toString()
                val prefs = activity.getSharedPreferences("StudyTimerPrefs", 0)
                prefs.edit().apply {
                    putString("__draft_profile_name__", currentName)
                    apply()
                }
                controller.activity.pickProfileAvatar()
            }
            21 -> openDayDialog(view)
            22 -> selectOverviewTab(view)
            23 -> dismissAndConfirm(view)
            else -> {
                // Any code not listed above records the offered update's versionCode as dismissed
                // and then closes the update dialog.
                val prefs = receiver as SharedPreferences
                val info = extra as UpdateInfo
                val updateDialog = dialog as Dialog
                prefs.edit().putInt("update_dismissed_version", info.versionCode).apply()
                updateDialog.dismiss()
            }
        }
    }
}
