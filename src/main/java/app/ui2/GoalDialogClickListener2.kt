/*
 * Routes clicks from many unrelated buttons through one View.OnClickListener: the integer kind
 * picks a branch in onClick, and host and payload are cast to whatever that branch expects, so a
 * wrong pairing fails with a ClassCastException only when the view is tapped. Small branches act
 * inline by toggling views, writing preferences, navigating or launching background tasks. Four
 * larger branches build themed dialogs entirely in code from the activity's theme coordinator. The
 * adjust-time dialog shares its state among sub-listeners through Ref holders and a refresh lambda
 * that is installed after every view exists and then run once before the dialog is shown.
 */
package app.ui2

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.emoji2.text.PlannerStore
import androidx.emoji2.text.GoalPressEndRunnable
import androidx.lifecycle.lifecycleScope
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.PlannerGoal
import com.dorberix.JAI.StatsSnapshot
import com.dorberix.JAI.SubjectTag
import com.dorberix.JAI.safeInt
import com.dorberix.JAI.safeString
import exams.ExamPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.regex.ActionRunner
import views.DialogViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

// Click listener whose behaviour is selected by [kind]; [host] and [payload] carry the captured state.
class GoalDialogClickListener2(
    val host: Any,
    val kind: Int,
    val payload: Any
) : View.OnClickListener {

    // Haptic row that runs the given action when tapped.
    constructor(row: LinearLayout, action: () -> Unit) : this(row, 18, action)

    /**
     * Each branch casts host and payload to the types its creator passed for that kind; v is the
     * tapped view and is used only by the branches that give haptic or scale feedback on it or
     * anchor a dialog to it.
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Kind 0: typed confirmation before a full data reset; host is the text field and
                // payload the reset controller.
                val input = host as EditText
                val controller = payload as DataResetController
                val activity = controller.activity
                // Trimming lets stray spaces pass, but the comparison is case-sensitive, so
                // "delete" or "Delete" is rejected with the toast below.
                val typed = input.text.toString().trim()
                if (typed != "DELETE") {
                    ToastHelper.show(activity, "Please type 'DELETE' exactly to confirm deletion", Toast.LENGTH_SHORT)
                } else {
                    activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).getBoolean("haptics_enabled", true)
                    // The reset task runs on the activity's lifecycleScope, so it is cancelled if
                    // the activity's lifecycle is destroyed before it finishes.
                    activity.lifecycleScope.launch(block = DataResetTask(controller, null, 2))
                }
            }
            // Kind 1 opens the exam detail dialog; the builder does its own casts of host and
            // payload.
            1 -> showExamDetails()
            // Kind 2 opens a study partner's profile dialog.
            2 -> showPartnerProfile(v)
            3 -> {
                // Kind 3 expands or collapses a logs section; host is the scrolling body and
                // payload the chevron label.
                val logsScroll = host as ScrollView
                val logsChevron = payload as TextView
                // Expansion is decided from the current visibility, so a body that is INVISIBLE,
                // not just GONE, counts as collapsed and is shown.
                val expand = logsScroll.visibility != View.VISIBLE
                logsScroll.visibility = if (expand) View.VISIBLE else View.GONE
                // The chevron points up while expanded and down while collapsed.
                logsChevron.text = if (expand) "\u25b4" else "\u25be"
            }
            4 -> {
                val row = host as LinearLayout
                val activity = payload as MainActivity
                // Kind 4 gives a tick before navigating so the feedback lands while the row is
                // still on screen.
                row.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                activity.navigateToPanel(Screen.PLANNER)
            }
            5 -> {
                val activity = host as MainActivity
                val dashboardActivity = (payload as DashboardController).activity
                // Kind 5: the timer state is read from host, while the clear call and toast use
                // the activity held by the dashboard in payload.
                if (activity.currentTimerState != TimerState.STUDYING
                    && activity.currentTimerState != TimerState.BREAK
                ) {
                    // Clearing is allowed in any state other than STUDYING or BREAK, so an idle or
                    // paused timer lets the active goal be removed.
                    dashboardActivity.clearActivePlannerGoal()
                } else {
                    ToastHelper.show(dashboardActivity, "Pause or stop timer to remove active task", Toast.LENGTH_SHORT)
                }
            }
            6 -> {
                val panel = host as LeaderboardPanel
                val container = payload as LinearLayout
                val activity = panel.activity
                // Kind 6: participation is switched on and confirmed to the user before the list
                // refresh starts.
                LeaderboardSettings.setParticipationEnabled(activity, true)
                ToastHelper.show(activity, "Leaderboard participation enabled", Toast.LENGTH_SHORT)
                // The refresh runs on Dispatchers.IO in a fresh CoroutineScope that no lifecycle
                // owns, so it keeps running even if the panel goes away.
                CoroutineScope(Dispatchers.IO).launch(block = LeaderboardRefreshTask(panel, container, null))
            }
            7 -> {
                val prefs = host as SharedPreferences
                val dialog = payload as Dialog
                // Kind 7 records onboarding as done; apply() writes asynchronously, and the dialog
                // is dismissed without waiting for the write.
                prefs.edit().putBoolean("has_completed_onboarding_v2", true).apply()
                dialog.dismiss()
            }
            8 -> {
                // Kind 8: host is a function that restyles a mode button; it is applied to the
                // button in payload.
                val updateModeButton = host as (TextView) -> Unit
                val modeBtn = payload as TextView
                updateModeButton(modeBtn)
            }
            9 -> {
                val includeDiagnostics = host as Ref.BooleanRef
                val checkIcon = payload as TextView
                // Kind 9 flips a BooleanRef shared with the code that built this row, so that code
                // reads the new value later; the icon shows a check when it is true and a circle
                // when false.
                includeDiagnostics.element = !includeDiagnostics.element
                checkIcon.text = if (includeDiagnostics.element) "✓" else "○"
            }
            // Kind 10 opens the planner options menu anchored to the tapped view.
            10 -> showPlannerOptions(v)
            11 -> {
                val dashboard = host as DashboardController
                val goal = payload as PlannerGoal
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // Kind 11 shrinks the tapped view to 92% over 70 ms as press feedback; the
                // goal-specific work runs in GoalPressEndRunnable only after the animation ends.
                v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(70L)
                    .withEndAction(GoalPressEndRunnable(v, dashboard, goal, 2)).start()
            }
            // Kind 12 shows the detail dialog for a planner goal item.
            12 -> showGoalDetails(v)
            // Kind 13 opens the manual time adjustment dialog, which first checks that no timer is
            // active.
            13 -> showAdjustTimeDialog(v)
            14 -> {
                val activity = host as MainActivity
                val targetTab = payload as MainSection
                // Kind 14: the target section is stored on the activity before navigating, so it
                // is already set when the settings panel is shown.
                activity.currentSettingsTab = targetTab
                activity.navigateToPanel(Screen.SETTINGS)
            }
            15 -> {
                val dashboard = host as DashboardController
                val snap = payload as StatsSnapshot
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // Kind 15 shows the stats detail through a newly created DashboardController built
                // from the dashboard's activity, not through the host controller.
                DashboardController(6, dashboard.activity).showStatsDetail(snap)
            }
            16 -> {
                val dashboard = host as DashboardController
                val card = payload as LinearLayout
                // Kind 16 saves the opt-out before removing the card, so the card stays hidden on
                // later screens even though it is removed only from this layout now.
                dashboard.prefs().edit().putBoolean("show_focus_pattern", false).apply()
                // The safe cast means a card that is already detached from a ViewGroup is simply
                // left alone.
                val group = card.parent as? ViewGroup
                group?.removeView(card)
                ToastHelper.show(dashboard.activity, "Daily Study Rhythm hidden (re-enable in Settings)", Toast.LENGTH_SHORT)
            }
            17 -> {
                val dialog = host as Dialog
                val context = (payload as BatteryOptimizationPrompt).context
                // Kind 17 dismisses the prompt before launching settings, so the dialog is gone
                // whichever path below succeeds.
                dialog.dismiss()
                try {
                    // First tries the direct per-app request, addressed with a "package:" URI
                    // built from this app's package name.
                    val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    intent.data = Uri.parse("package:" + context.packageName)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        // If the direct request cannot be started, falls back to the general
                        // battery optimisation list; a toast is the last resort when neither
                        // screen opens.
                        context.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                    } catch (e2: Exception) {
                        ToastHelper.show(context, "Battery settings unavailable", Toast.LENGTH_SHORT)
                    }
                }
            }
            else -> {
                // Reached by kind 18 from the secondary constructor and also by any kind not
                // handled above, which then must carry a LinearLayout and a function.
                val row = host as LinearLayout
                val action = payload as () -> Unit
                // Uses a keyboard-tap haptic, unlike the clock tick used by the other branches,
                // and then runs the stored action.
                row.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                action.invoke()
            }
        }
    }

    /**
     * Builds and shows the exam detail dialog: a header with title and close button, the formatted
     * date, a countdown or a today or past notice, optional notes, and edit and delete buttons;
     * host must be the ExamPanel and payload the exam.
     */
    private fun showExamDetails() {
        val examPanel = host as ExamPanel
        val exam = payload as ExamCountdown
        val activity = examPanel.activity as MainActivity
        val theme = activity.themeCoordinator
        val dialog = DialogViews.newDialog(1, activity)
        val dpConverter = DpConverter(1, activity)
        // Local shorthand so the layout code below reads dpi(n) instead of calling the converter
        // directly.
        fun dpi(x: Int): Int = dpConverter(x)

        val layout = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, activity)
        layout.background = theme.dialogBackground(28f)
        layout.setPadding(dpi(22), dpi(20), dpi(22), dpi(20))

        // Looks up the subject tag whose id equals the exam's subjectId; null when no tag matches,
        // which sends the accent to the theme colour unless the exam has its own colour.
        val tag = SubjectStore.loadTags(activity).firstOrNull { it.id == exam.subjectId }
        val colorHex = exam.colorHex
        val notes = exam.notes
        var examDate = exam.targetDateStr
        // Accent priority is the exam's own colour, then its subject tag's colour, then the theme
        // accent. A parse failure drops straight to the theme accent without trying the next
        // source: an unparseable exam colour with a valid tag still yields the theme accent.
        val accent = if (colorHex != null) {
            try {
                Color.parseColor(colorHex)
            } catch (e: Exception) {
                theme.accentColor
            }
        } else if (tag != null) {
            try {
                Color.parseColor(tag.colorHex)
            } catch (e: Exception) {
                theme.accentColor
            }
        } else {
            theme.accentColor
        }
        // The countdown is computed once, so the numbers shown stay fixed while the dialog is
        // open.
        val countdown = PlannerStore.countdownTo(exam.targetTimestampMs)
        val isToday = countdown.isToday

        // Header row
        val headerRow = UiKit.FormatUtils.rowLayout(activity, 0, Gravity.CENTER_VERTICAL)
        // Bottom padding separates the header from the date pill below.
        headerRow.setPadding(0, 0, 0, dpi(14))
        val titleView = TextView(activity)
        titleView.text = exam.title
        titleView.setTextColor(accent)
        titleView.textSize = 17f
        titleView.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // Width 0 with weight 1 lets the title take the remaining row width and pushes the close
        // mark to the right edge.
        titleView.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        val closeBtn = TextView(activity)
        closeBtn.text = "\u2715"
        closeBtn.textSize = 16f
        closeBtn.setTextColor(theme.textColor)
        closeBtn.alpha = 0.6f
        closeBtn.setPadding(dpi(8), dpi(4), dpi(4), dpi(4))
        // The close mark is given the dialog so its listener can dismiss it.
        closeBtn.setOnClickListener(CloseButtonClickListener(dialog, 6))
        headerRow.addView(titleView)
        headerRow.addView(closeBtn)
        layout.addView(headerRow)

        try {
            // The stored date is parsed with Locale.US so the yyyy-MM-dd digits parse the same on
            // every device, then shown as weekday, day, month name and year in the device locale.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(examDate)
            // If parsing or formatting throws, examDate keeps the raw stored text, and the label
            // shows that instead.
            examDate = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(date ?: Date())
        } catch (e: Exception) {
        }
        val dateView = TextView(activity)
        dateView.text = "Exam Date: $examDate"
        DialogViews.styleTitle(dateView, theme.textColor, 12.5f, "sans-serif-medium", Typeface.BOLD)
        // The pill background is the text colour tinted to a low level, so it reads in both light
        // and dark themes.
        dateView.background = theme.roundedBackground(activity.tintedColor(theme.textColor, 25), 12f)
        dateView.setPadding(dpi(14), dpi(10), dpi(14), dpi(10))
        val dateLp = LinearLayout.LayoutParams(-1, -2)
        dateLp.setMargins(0, 0, 0, dpi(14))
        dateView.layoutParams = dateLp
        layout.addView(dateView)

        // Three cases: a future exam not due today gets countdown cells, an exam due today gets a
        // greeting, and anything else is treated as past. Because isToday is tested before the
        // past case, a countdown that flags both past and today shows the greeting.
        if (!countdown.isPast && !isToday) {
            val countdownRow = DialogViews.createVerticalLayout(LinearLayout.HORIZONTAL, activity)
            val countdownLp = LinearLayout.LayoutParams(-1, -2)
            countdownLp.setMargins(0, 0, 0, dpi(14))
            countdownRow.layoutParams = countdownLp
            val months = countdown.monthsPart
            // The months cell appears only when months is above zero, so the row holds three cells
            // or four.
            if (months > 0L) {
                countdownRow.addView(ExamPanel.countdownCell(activity, theme, examPanel, accent, dpConverter, months.toString(), "MONTHS"))
            }
            countdownRow.addView(ExamPanel.countdownCell(activity, theme, examPanel, accent, dpConverter, countdown.daysPart.toString(), "DAYS"))
            countdownRow.addView(ExamPanel.countdownCell(activity, theme, examPanel, accent, dpConverter, countdown.hoursPart.toString(), "HOURS"))
            countdownRow.addView(ExamPanel.countdownCell(activity, theme, examPanel, accent, dpConverter, countdown.minsPart.toString(), "MINS"))
            layout.addView(countdownRow)
        } else if (isToday) {
            val todayView = DialogViews.createLabel(activity, "Exam is today! Good luck.")
            todayView.setTextColor(Color.parseColor("#10B981"))
            todayView.textSize = 14f
            todayView.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            todayView.setPadding(0, 0, 0, dpi(14))
            layout.addView(todayView)
        } else {
            val passedView = TextView(activity)
            // Uses the countdown's daysAgo value directly, so an exam that passed yesterday reads
            // "1 days ago".
            passedView.text = "Exam date passed " + countdown.daysAgo + " days ago"
            passedView.setTextColor(Color.parseColor("#94A3B8"))
            passedView.textSize = 13.5f
            passedView.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            passedView.setPadding(0, 0, 0, dpi(14))
            layout.addView(passedView)
        }

        // The notes box is added only when notes exist and contain more than whitespace.
        if (notes != null && !notes.isBlank()) {
            val notesBox = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, activity)
            notesBox.background = theme.roundedBackground(activity.tintedColor(theme.textColor, 18), 12f)
            notesBox.setPadding(dpi(12), dpi(10), dpi(12), dpi(10))
            val notesLp = LinearLayout.LayoutParams(-1, -2)
            notesLp.setMargins(0, 0, 0, dpi(14))
            notesBox.layoutParams = notesLp
            val notesHeader = TextView(activity)
            notesHeader.text = "Notes / Syllabus:"
            // The notes header uses the theme accent rather than the exam accent.
            DialogViews.styleTitle(notesHeader, theme.accentColor, 11.5f, "sans-serif-medium", Typeface.BOLD)
            val notesView = DialogViews.addAndNewTextView(notesBox, notesHeader, activity, notes)
            notesView.setTextColor(theme.textColor)
            notesView.textSize = 12.5f
            notesView.setPadding(0, dpi(4), 0, 0)
            notesBox.addView(notesView)
            layout.addView(notesBox)
        }

        val actionsRow = DialogViews.createVerticalLayout(LinearLayout.HORIZONTAL, activity)
        actionsRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
        val editBtn = Button(activity)
        editBtn.text = "Edit / Rename"
        editBtn.setTextColor(-1)
        editBtn.textSize = 12f
        editBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        editBtn.background = theme.roundedBackground(activity.tintedColor(theme.accentColor, 50), 12f)
        // Both action buttons use width 0 with weight 1 and 6 dp inner margins, so they split the
        // row evenly with a 12 dp gap.
        val editLp = LinearLayout.LayoutParams(0, dpi(42), 1f)
        editLp.setMargins(0, 0, dpi(6), 0)
        editBtn.layoutParams = editLp
        // The edit listener receives the dialog, panel and exam so it can act on this exam from
        // inside the open dialog.
        editBtn.setOnClickListener(ExamActionClickListener(dialog, examPanel, exam, 6))
        val deleteBtn = Button(activity)
        deleteBtn.text = "Delete"
        deleteBtn.setTextColor(-1)
        deleteBtn.textSize = 12f
        deleteBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        val deleteBg = GradientDrawable()
        deleteBg.cornerRadius = dpi(12).toFloat()
        // Delete uses a fixed red background regardless of theme or exam colour.
        deleteBg.setColor(Color.parseColor("#EF4444"))
        deleteBtn.background = deleteBg
        val deleteLp = LinearLayout.LayoutParams(0, dpi(42), 1f)
        deleteLp.setMargins(dpi(6), 0, 0, 0)
        deleteBtn.layoutParams = deleteLp
        // The delete listener receives the dialog as well, alongside the activity, theme and exam.
        deleteBtn.setOnClickListener(ExamDeleteOrSummaryListener(activity, theme, exam, dialog, 3))
        actionsRow.addView(editBtn)
        actionsRow.addView(deleteBtn)
        layout.addView(actionsRow)

        dialog.setContentView(layout)
        val window = dialog.window
        if (window != null) {
            // A transparent window background lets the rounded layout background show its corners
            // instead of a rectangular frame.
            window.setBackgroundDrawable(ColorDrawable(0))
            window.setGravity(Gravity.CENTER)
            // Width is 90% of the screen in pixels and height wraps its content (-2 is
            // WRAP_CONTENT); a 1080 px wide screen gives a 972 px dialog.
            window.setLayout((activity.resources.displayMetrics.widthPixels * 0.9f).toInt(), -2)
        }
        dialog.show()
    }

    /**
     * Builds and shows a partner profile dialog with avatar, name, exam label, bio, a four-column
     * stats row, and either an edit button for the user's own entry or cheer buttons for others;
     * host is the profile controller and payload the entry.
     */
    private fun showPartnerProfile(v: View) {
        val controller = host as PartnerProfileController
        val entry = payload as PartnerEntry
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        val activity = controller.activity
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val isSelf = entry.isSelf
        val isStudying = entry.isStudying
        val isDark = activity.themeCoordinator.isDarkMode()
        val textColor = activity.themeCoordinator.textColor
        val accent = activity.themeCoordinator.accentColor

        val layout = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, activity)
        layout.background = activity.themeCoordinator.dialogBackground(26f)
        layout.setPadding(controller.dp(22), controller.dp(22), controller.dp(22), controller.dp(20))
        layout.gravity = Gravity.CENTER_HORIZONTAL

        // Avatar
        val avatarFrame = FrameLayout(activity)
        val avatarLp = LinearLayout.LayoutParams(controller.dp(72), controller.dp(72))
        avatarLp.setMargins(0, 0, 0, controller.dp(12))
        avatarFrame.layoutParams = avatarLp
        // Avatar selection: own entry with a local avatar uses the bitmap; own entry without one
        // tries a remote URL; anyone else gets an initials avatar.
        if (isSelf && AvatarStore.hasLocalAvatar(activity)) {
            val bitmap = AvatarStore.loadAvatar(activity, controller.dp(72))
            // If the local bitmap fails to load, initials are shown instead of leaving the frame
            // empty.
            if (bitmap != null) {
                val avatarImage = ImageView(activity)
                avatarImage.setImageBitmap(bitmap)
                avatarImage.layoutParams = FrameLayout.LayoutParams(controller.dp(72), controller.dp(72), Gravity.CENTER)
                val ring = GradientDrawable()
                ring.shape = GradientDrawable.OVAL
                ring.setStroke(controller.dp(1), accent)
                avatarImage.background = ring
                avatarFrame.addView(avatarImage)
            } else {
                avatarFrame.addView(controller.initialsAvatar(entry, controller.dp(72)))
            }
        } else if (isSelf) {
            val avatarUrl = ProfileStore.avatarUrl(activity)
            // Only http or https URLs are fetched; any other value, including an empty one, falls
            // back to initials.
            if (!avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                avatarFrame.addView(controller.initialsAvatar(entry, controller.dp(72)))
            } else {
                val remoteFrame = FrameLayout(activity)
                remoteFrame.layoutParams = FrameLayout.LayoutParams(controller.dp(72), controller.dp(72), Gravity.CENTER)
                val initialsView = controller.initialsAvatar(entry, controller.dp(72))
                remoteFrame.addView(initialsView)
                val remoteImage = ImageView(activity)
                remoteImage.layoutParams = FrameLayout.LayoutParams(controller.dp(72), controller.dp(72), Gravity.CENTER)
                val ring = GradientDrawable()
                ring.shape = GradientDrawable.OVAL
                ring.setColor(0)
                ring.setStroke(controller.dp(1), accent)
                remoteImage.background = ring
                // The remote image starts GONE, so the initials placed under it are what shows
                // until the image view is made visible.
                remoteImage.visibility = View.GONE
                remoteFrame.addView(remoteImage)
                // The remote load runs on Dispatchers.IO in an unowned scope and receives both the
                // image and initials views.
                CoroutineScope(Dispatchers.IO).launch(block = ProfileLoadTask(controller, avatarUrl, remoteImage, initialsView, null, 1))
                avatarFrame.addView(remoteFrame)
            }
        } else {
            avatarFrame.addView(controller.initialsAvatar(entry, controller.dp(72)))
        }
        layout.addView(avatarFrame)

        // Name, exam and bio
        val cleanName = entry.displayName.replace("(You)", "").trim()
        val nameView = ViewHelpers.createText(activity, if (isSelf) ViewHelpers.concatStrings(cleanName, " (You)") else cleanName, 18f)
        nameView.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        nameView.setTextColor(textColor)
        nameView.gravity = Gravity.CENTER
        nameView.setPadding(0, 0, 0, controller.dp(4))
        layout.addView(nameView)

        // Defaults to "Self-Study"; only the user's own entry can replace it, with the stored
        // target exam when that is not blank.
        var examLabel = "Self-Study"
        if (isSelf) {
            val targetExam = ProfileStore.loadProfile(activity).targetExam
            if (!targetExam.isBlank()) {
                examLabel = targetExam
            }
        }
        val examView = ViewHelpers.createText(activity, examLabel, 12f)
        examView.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        examView.setTextColor(accent)
        examView.background = activity.themeCoordinator.roundedBackground(activity.tintedColor(accent, 35), 12f)
        examView.setPadding(controller.dp(12), controller.dp(4), controller.dp(12), controller.dp(4))
        val examLp = LinearLayout.LayoutParams(-2, -2)
        examLp.setMargins(0, 0, 0, controller.dp(10))
        examView.layoutParams = examLp
        layout.addView(examView)

        // Only the user's own bio is known locally; for others the bio starts empty and its view
        // GONE.
        val bio = if (isSelf) ProfileStore.loadProfile(activity).bio else ""
        val bioView = TextView(activity)
        bioView.text = if (!bio.isBlank()) "\"" + bio + "\"" else ""
        bioView.textSize = 12.5f
        bioView.alpha = 0.8f
        bioView.setTextColor(textColor)
        bioView.gravity = Gravity.CENTER
        bioView.setPadding(0, 0, 0, controller.dp(12))
        bioView.visibility = if (!bio.isBlank()) View.VISIBLE else View.GONE
        layout.addView(bioView)
        // For other users with a non-blank id, the exam label and bio views are passed to a
        // background profile load; with a blank id they keep their defaults.
        if (!isSelf && !entry.userId.isBlank()) {
            CoroutineScope(Dispatchers.IO).launch(block = ProfileLoadTask(controller, entry, examView, bioView, null, 2))
        }

        // Stats row
        val statsRow = DialogViews.createVerticalLayout(LinearLayout.HORIZONTAL, activity)
        statsRow.background = activity.themeCoordinator.roundedBackground(activity.tintedColor(textColor, 20), 14f)
        statsRow.setPadding(controller.dp(12), controller.dp(12), controller.dp(12), controller.dp(12))
        val statsLp = LinearLayout.LayoutParams(-1, -2)
        statsLp.setMargins(0, 0, 0, controller.dp(16))
        // Builds the first stats column from statsRow and its params; statsLp gives the row full
        // width and a 16 dp bottom margin.
        val todayColumn = DialogViews.applyParamsThenNewLinearLayout(statsRow, statsLp, activity, 1, Gravity.CENTER)
        val todayLabel = ViewHelpers.createCell(0, -2, 1.1f, todayColumn, activity)
        todayLabel.text = "TODAY"
        todayLabel.textSize = 9.5f
        todayLabel.alpha = 0.6f
        todayLabel.setTextColor(textColor)
        todayColumn.addView(todayLabel)
        val todayMinutes = entry.todayMinutes
        val hours = todayMinutes / 60
        val minutes = todayMinutes % 60
        // Minutes split into hours and remainder: 135 shows "2h 15m", 45 shows "45m".
        val todayValue = ViewHelpers.createText(activity, if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m", 14f)
        todayValue.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        todayValue.setTextColor(textColor)
        todayColumn.addView(todayValue)
        statsRow.addView(todayColumn)

        val subjectColumn = LinearLayout(activity)
        subjectColumn.orientation = LinearLayout.VERTICAL
        subjectColumn.gravity = Gravity.CENTER
        val subjectLabel = ViewHelpers.createCell(0, -2, 1.2f, subjectColumn, activity)
        subjectLabel.text = "SUBJECT"
        subjectLabel.textSize = 9.5f
        subjectLabel.alpha = 0.6f
        subjectLabel.setTextColor(textColor)
        subjectColumn.addView(subjectLabel)
        // A null or blank subject shows "Focusing".
        val subject = entry.subject?.takeIf { it.isNotBlank() } ?: "Focusing"
        // Subjects longer than nine characters are cut to eight plus an ellipsis: "Chemistry"
        // stays whole, "Mathematics" becomes "Mathemat…".
        val subjectValue = ViewHelpers.createText(activity, if (subject.length > 9) subject.take(8) + "\u2026" else subject, 13.5f)
        subjectValue.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // The subject turns green while the person is studying.
        subjectValue.setTextColor(if (isStudying) Color.parseColor("#10B981") else textColor)
        subjectColumn.addView(subjectValue)
        statsRow.addView(subjectColumn)

        val statusColumn = LinearLayout(activity)
        statusColumn.orientation = LinearLayout.VERTICAL
        statusColumn.gravity = Gravity.CENTER
        val statusLabel = ViewHelpers.createCell(0, -2, 1.1f, statusColumn, activity)
        statusLabel.text = "STATUS"
        statusLabel.textSize = 9.5f
        statusLabel.alpha = 0.6f
        statusLabel.setTextColor(textColor)
        val statusValue = DialogViews.addRow(statusColumn, statusLabel, activity)
        ViewHelpers.setTextWithStyle(statusValue, if (isStudying) "Studying" else "Resting", 12f, "sans-serif-medium", Typeface.BOLD)
        // Status uses the accent while studying, otherwise a fixed colour chosen by dark or light
        // mode.
        statusValue.setTextColor(if (isStudying) accent else if (isDark) -7035976 else -10193781)
        statusColumn.addView(statusValue)
        statsRow.addView(statusColumn)

        // Streak comes from local preferences and only for the user's own entry; others always
        // show "--".
        val streak = if (isSelf) {
            val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            prefs.safeInt("current_streak", 0)
        } else {
            0
        }
        val streakColumn = UiKit.FormatUtils.rowLayout(activity, 1, Gravity.CENTER)
        val streakLabel = ViewHelpers.createCell(0, -2, 0.9f, streakColumn, activity)
        streakLabel.text = "STREAK"
        streakLabel.textSize = 9.5f
        streakLabel.alpha = 0.6f
        streakLabel.setTextColor(textColor)
        streakColumn.addView(streakLabel)
        val streakRow = LinearLayout(activity)
        streakRow.orientation = LinearLayout.HORIZONTAL
        streakRow.gravity = Gravity.CENTER
        // The streak icon is added only for a positive streak, so a zero streak shows plain text
        // with no icon.
        if (streak > 0) {
            // Streak icon drawable
            val streakIcon = ImageView(activity)
            streakIcon.setImageResource(2131165358)
            streakIcon.setColorFilter(Color.parseColor("#F59E0B"))
            val iconLp = LinearLayout.LayoutParams(controller.dp(14), controller.dp(14))
            iconLp.marginEnd = controller.dp(3)
            streakIcon.layoutParams = iconLp
            streakRow.addView(streakIcon)
        }
        val streakValue = TextView(activity)
        ViewHelpers.setTextWithStyle(streakValue, if (streak > 0) "${streak}d" else "--", 13.5f, "sans-serif-medium", Typeface.BOLD)
        streakValue.setTextColor(if (streak > 0) Color.parseColor("#F59E0B") else textColor)
        streakRow.addView(streakValue)
        streakColumn.addView(streakRow)
        statsRow.addView(streakColumn)
        layout.addView(statsRow)

        // The user's own entry gets an edit button whose listener receives both the dialog and the
        // controller.
        if (isSelf) {
            val editBtn = Button(activity)
            editBtn.text = "Edit Profile"
            editBtn.setTextColor(-1)
            editBtn.textSize = 13f
            editBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            editBtn.background = activity.themeCoordinator.buttonBackground(accent)
            val editLp = LinearLayout.LayoutParams(-1, controller.dp(42))
            editLp.setMargins(0, 0, 0, controller.dp(10))
            editBtn.layoutParams = editLp
            editBtn.setOnClickListener(ProfileDialogClickListener(dialog, controller, 1))
            layout.addView(editBtn)
        }
        // Other entries get three cheer buttons; each call passes a visible label with emoji and a
        // separate plain message string.
        if (!isSelf) {
            val cheerTitle = ViewHelpers.createText(activity, "Cheer On Study Partner", 11.5f)
            cheerTitle.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            cheerTitle.setTextColor(accent)
            cheerTitle.setPadding(0, 0, 0, controller.dp(8))
            layout.addView(cheerTitle)
            val cheerRow = LinearLayout(activity)
            cheerRow.orientation = LinearLayout.HORIZONTAL
            cheerRow.gravity = Gravity.CENTER
            val cheerLp = LinearLayout.LayoutParams(-1, -2)
            cheerLp.bottomMargin = controller.dp(14)
            cheerRow.layoutParams = cheerLp
            PartnerProfileController.addCheerButton(controller, cheerRow, textColor, accent, dialog, entry, "\ud83d\udc4f High Five", "High five")
            PartnerProfileController.addCheerButton(controller, cheerRow, textColor, accent, dialog, entry, "\ud83d\udd25 Keep Going", "Motivation")
            PartnerProfileController.addCheerButton(controller, cheerRow, textColor, accent, dialog, entry, "\u2615 Coffee", "Coffee break cheer")
            layout.addView(cheerRow)
        }

        val closeBtn = Button(activity)
        closeBtn.text = "Close"
        closeBtn.setTextColor(-1)
        closeBtn.textSize = 12.5f
        closeBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // Own profile uses a neutral fixed colour per theme for Close; others use the accent.
        closeBtn.background = activity.themeCoordinator.buttonBackground(
            if (isSelf) (if (isDark) -13418155 else -12102295) else accent
        )
        closeBtn.layoutParams = LinearLayout.LayoutParams(-1, controller.dp(42))
        closeBtn.setOnClickListener(CloseButtonClickListener(dialog, 11))
        layout.addView(closeBtn)

        dialog.setContentView(layout)
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(0))
            window.setGravity(Gravity.CENTER)
            // Width is 88% of the screen, height wraps the content.
            window.setLayout((activity.resources.displayMetrics.widthPixels * 0.88f).toInt(), -2)
        }
        dialog.show()
    }

    /**
     * Shows a small planner options menu with four entries; host is the dashboard and payload the
     * ViewGroup passed on to the clear-completed action.
     */
    private fun showPlannerOptions(v: View) {
        val dashboard = host as DashboardController
        val target = payload as ViewGroup
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        val activity = dashboard.activity
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        if (window != null) {
            // The window style is applied before content is set, only when a window exists.
            DialogViews.applyWindowStyle(0, window)
        }
        val isDark = activity.themeCoordinator.isDarkMode()
        // The menu accent is the first of the planner colour pair, not the theme accent.
        val accent = activity.resolvePlannerColors().first
        val textColor = activity.themeCoordinator.textColor

        val menuLayout = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, activity)
        // setThemedBackground applies the rounded background and its return value serves as the
        // start padding.
        menuLayout.setPadding(
            ViewHelpers.setThemedBackground(activity, 22f, menuLayout, 18), activity.dp(18), activity.dp(18),
            activity.dp(16)
        )
        // FrameLayout params because the menu sits inside the padded frame built below; the width
        // is fixed at 270 dp.
        menuLayout.layoutParams = FrameLayout.LayoutParams(activity.dp(270), -2)

        val menuTitle = TextView(activity)
        menuTitle.text = "PLANNER OPTIONS"
        menuTitle.textSize = 11.5f
        menuTitle.letterSpacing = 0.12f
        menuTitle.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        menuTitle.setTextColor(accent)
        menuTitle.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(12))
        menuLayout.addView(menuTitle)

        // Each option receives the dialog so it can be dismissed when chosen; the first three use
        // PlannerMenuAction with indices 0 to 2.
        menuLayout.addView(
            DashboardController.buildMenuOption(
                dashboard, accent, isDark, dialog, textColor, "Weekly Goal Tracker",
                "See which goals you finished each day", PlannerMenuAction(dashboard, 0)
            )
        )
        menuLayout.addView(
            DashboardController.buildMenuOption(
                dashboard, accent, isDark, dialog, textColor, "Yesterday's Goals",
                "Review or adjust previous day's completed goals", PlannerMenuAction(dashboard, 1)
            )
        )
        menuLayout.addView(
            DashboardController.buildMenuOption(
                dashboard, accent, isDark, dialog, textColor, "Goal Colors",
                "Customize colors and theme accents", PlannerMenuAction(dashboard, 2)
            )
        )
        // Clearing completed goals goes through ActionRunner with the target ViewGroup from
        // payload rather than a PlannerMenuAction.
        menuLayout.addView(
            DashboardController.buildMenuOption(
                dashboard, accent, isDark, dialog, textColor, "Clear Completed Goals",
                "Archive all marked check items", ActionRunner(dashboard, 5, target)
            )
        )

        val frame = FrameLayout(activity)
        // The 20 dp frame padding keeps the menu's rounded edges and pop-in animation clear of the
        // window edge.
        frame.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20))
        frame.addView(menuLayout)
        dialog.setContentView(frame)
        // The pop-in animation is started on the menu before the dialog is shown.
        PopInAnimator.play(menuLayout)
        dialog.show()
    }

    /**
     * Shows a detail dialog for a planner goal item, merging in the stored goal with the same id
     * when one exists; host is the dashboard and payload the item.
     */
    private fun showGoalDetails(anchorView: View) {
        val dashboardController = host as DashboardController
        val item = payload as MatrixGoalItem

        val mainActivity = dashboardController.activity
        val dialog = Dialog(mainActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The first planner colour is used as main text and the second as muted text.
        val colors = mainActivity.resolvePlannerColors()
        val text = colors.first
        val textMuted = colors.second

        val goalId = item.id
        var goalTitle = item.title
        var goalNote = item.note
        var targetMinutes = item.targetMinutes
        val isArchived = item.isDeleted

        var goalRef: PlannerGoal? = null
        val prefs = mainActivity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // Stored goals are read from the saved JSON; a missing or null value becomes "[]", giving
        // an empty list and no match.
        val plannerGoals = mainActivity.loadSessionGoalsFromJson(
            prefs.getString("session_goals_json", "[]") ?: "[]"
        )
        // The first stored goal whose id matches wins; later duplicates are ignored.
        for (candidate in plannerGoals) {
            if (candidate.id == goalId) {
                goalRef = candidate
                break
            }
        }

        // Stored values override the item only when meaningful: a non-blank note and a positive
        // target. Item target 30 with stored 0 keeps 30; item 0 with stored 45 becomes 45.
        if (goalRef != null) {
            if (!goalRef.note.isBlank()) goalNote = goalRef.note
            if (goalRef.targetMinutes > 0) targetMinutes = goalRef.targetMinutes
        }

        val wrapper = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, mainActivity)
        val wrapperPadStart = ViewHelpers.setThemedBackground(mainActivity, 28f, wrapper, 22)
        val wrapperPadH = mainActivity.dp(22)
        val wrapperPadBottom = mainActivity.dp(20)
        wrapper.setPadding(wrapperPadStart, wrapperPadH, wrapperPadH, wrapperPadBottom)

        val indicatorText = TextView(mainActivity)
        // The header reflects the item's deleted flag, which is not refreshed from the stored
        // goal.
        indicatorText.text = if (isArchived) "ARCHIVED GOAL" else "GOAL DETAILS"
        indicatorText.setTextColor(textMuted)
        indicatorText.textSize = 11f
        indicatorText.letterSpacing = 0.15f
        indicatorText.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        wrapper.addView(indicatorText)

        // The scroll area is capped at 240 dp by the layout listener attached below.
        val maxScrollHeight = mainActivity.dp(240)

        val scrollView = ScrollView(mainActivity)
        val scvLp = LinearLayout.LayoutParams(-1, -2)
        scvLp.setMargins(0, mainActivity.dp(4), 0, mainActivity.dp(4))
        scrollView.layoutParams = scvLp
        // Fill viewport makes short content stretch to the scroll area's height instead of leaving
        // it collapsed.
        scrollView.isFillViewport = true
        scrollView.isVerticalScrollBarEnabled = true
        scrollView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS

        val contentLayout = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, mainActivity)

        val titleTv = TextView(mainActivity)
        // A blank title is shown as "Untitled Goal".
        titleTv.text = if (goalTitle.isBlank()) "Untitled Goal" else goalTitle
        titleTv.setTextColor(text)
        titleTv.textSize = 18f
        val titlePad = ViewHelpers.setFont("sans-serif-medium", Typeface.BOLD, titleTv, mainActivity, 4)
        titleTv.setPadding(0, titlePad, 0, mainActivity.dp(6))
        contentLayout.addView(titleTv)

        // The daily target line appears only when the merged target is above zero.
        if (targetMinutes > 0) {
            val targetTv = TextView(mainActivity)
            targetTv.text = "Target: $targetMinutes min / day"
            DialogViews.styleBody(targetTv, mainActivity.themeCoordinator.textColor, 0.85f, 13f)
            targetTv.setPadding(0, 0, 0, mainActivity.dp(6))
            contentLayout.addView(targetTv)
        }

        // The notes section, with divider and header, appears only for a non-blank merged note.
        if (!goalNote.isBlank()) {
            val dividerNote = mainActivity.createDivider()
            contentLayout.addView(dividerNote)
            val noteHeader = TextView(mainActivity)
            noteHeader.text = "NOTES"
            noteHeader.setTextColor(mainActivity.tintedColor(mainActivity.themeCoordinator.textColor, 140))
            noteHeader.textSize = 10f
            noteHeader.letterSpacing = 0.12f
            noteHeader.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            noteHeader.setPadding(0, mainActivity.dp(10), 0, mainActivity.dp(4))

            val noteContent = DialogViews.addAndNewTextView(contentLayout, noteHeader, mainActivity, goalNote)
            noteContent.setTextColor(if (!mainActivity.themeCoordinator.isDarkMode()) -15788246 else mainActivity.themeCoordinator.textColor)
            noteContent.textSize = 14f
            noteContent.setLineSpacing(mainActivity.dp(3).toFloat(), 1.1f)

            // Light mode draws a card with a stroke via applyCardStyle; dark mode uses a
            // translucent white rounded fill.
            val noteBg = if (!mainActivity.themeCoordinator.isDarkMode()) {
                GradientDrawable().apply {
                    setStroke(ViewHelpers.applyCardStyle(this, mainActivity.dp(14).toFloat(), -460036, mainActivity, 1), -3418655)
                }
            } else {
                mainActivity.themeCoordinator.roundedBackground(Color.argb(30, 255, 255, 255), 14f)
            }
            noteContent.background = noteBg
            noteContent.setPadding(mainActivity.dp(14), mainActivity.dp(10), mainActivity.dp(14), mainActivity.dp(10))
            contentLayout.addView(noteContent)
        }

        scrollView.addView(contentLayout)
        // Caps the scroll area at maxScrollHeight
        scrollView.viewTreeObserver.addOnGlobalLayoutListener(ScrollHeightLimiter(scrollView, maxScrollHeight, 0))
        wrapper.addView(scrollView)

        val actionsLayout = DialogViews.createVerticalLayout(LinearLayout.HORIZONTAL, mainActivity)
        actionsLayout.setPadding(0, mainActivity.dp(12), 0, 0)

        val isDark = mainActivity.themeCoordinator.isDarkMode()

        // Goal History appears only when a stored goal was found, because its listener needs that
        // PlannerGoal.
        if (goalRef != null) {
            val historyBtn = TextView(mainActivity)
            historyBtn.text = "Goal History"
            historyBtn.setTextColor(-0x1)
            historyBtn.textSize = 12f
            historyBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

            val historyBg = GradientDrawable()
            DialogViews.applyButtonStyle(
                historyBg, mainActivity.dp(20), text,
                historyBtn, historyBg
            )
            historyBtn.gravity = Gravity.CENTER
            historyBtn.setPadding(mainActivity.dp(12), mainActivity.dp(10), mainActivity.dp(12), mainActivity.dp(10))

            val historyLp = LinearLayout.LayoutParams(0, mainActivity.dp(44), 1f)
            historyLp.setMargins(0, 0, mainActivity.dp(8), 0)
            historyBtn.layoutParams = historyLp
            // The history listener gets the dialog, dashboard and stored goal.
            historyBtn.setOnClickListener(GoalDialogClickListener(dialog, dashboardController, goalRef, 0))
            actionsLayout.addView(historyBtn)
        }

        val closeBtn = DialogViews.createLabel(mainActivity, "Close")
        DialogViews.styleTitle(closeBtn, if (isDark) -1 else -15788246, 12f, "sans-serif-medium", Typeface.BOLD)

        // In dark mode Close is translucent white beside the history button, or solid in the text
        // colour when it stands alone.
        val closeBg = if (isDark) {
            mainActivity.themeCoordinator.roundedBackground(
                if (goalRef != null) Color.argb(40, 255, 255, 255) else text,
                20f
            )
        } else {
            GradientDrawable().apply {
                setStroke(ViewHelpers.applyCardStyle(this, mainActivity.dp(20).toFloat(), -920071, mainActivity, 1), -3418655)
            }
        }
        closeBtn.background = closeBg
        closeBtn.gravity = Gravity.CENTER
        closeBtn.setPadding(mainActivity.dp(12), mainActivity.dp(10), mainActivity.dp(12), mainActivity.dp(10))

        // Close takes width 0 with weight 1 to share the row with history, or full width when
        // alone.
        val closeLp = LinearLayout.LayoutParams(
            if (goalRef != null) 0 else -1,
            mainActivity.dp(44), 1f
        )
        closeBtn.layoutParams = closeLp
        closeBtn.setOnClickListener(DismissOnClickListener(dialog, 1))
        actionsLayout.addView(closeBtn)

        // Adds the wrapper and actions to the dialog; the returned value, when not null, has the
        // window style applied.
        val finalLp = ViewHelpers.addDialogContent(wrapper, actionsLayout, dialog, wrapper)
        finalLp?.let { DialogViews.applyWindowStyle(0, it) }

        val window = dialog.window
        if (window != null) {
            // Width is 88% of the screen, height wraps the content.
            val screenWidth = (mainActivity.resources.displayMetrics.widthPixels * 0.88f).toInt()
            window.setLayout(screenWidth, -2)
        }
        dialog.show()
    }

    /**
     * Builds the manual study or break time adjustment dialog; host is the dashboard, and payload
     * is the activity used only for its theme coordinator.
     */
    private fun showAdjustTimeDialog(v: View) {
        val dashboardController = host as DashboardController
        val activity = dashboardController.activity
        val colors = (payload as MainActivity).themeCoordinator

        // State validation
        val prefs = activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // The stored timer state is read as well as the in-memory one; a missing value counts as
        // IDLE.
        val timerState = prefs.safeString("timerState", "IDLE") ?: "IDLE"

        val timerIsIdle = activity.currentTimerState == TimerState.IDLE
        // Any sign of an active session blocks editing: a non-idle state in memory or in
        // preferences, or any accumulated study or break time. For example, an idle timer with 1
        // second of accumulated study is still refused.
        if (!timerIsIdle || timerState != "IDLE" || activity.accumulatedStudy > 0L || activity.currentBreakSeconds > 0L) {
            // The info dialog offers a "Go to Timer" action and a no-op for its other callback,
            // and then the method returns without building anything.
            FocusTimeline.showInfoDialog(
                activity, colors,
                "\u23f1\ufe0f Timer Is Running",
                "Time can only be adjusted when no timer is running.\n\nPlease pause or finish your active timer session first before adjusting study or break records.",
                "Go to Timer",
                false,
                FontManager.noopOne,
                MainActionLambda(0, activity)
            )
            return
        }

        // Build dialog
        val dialog = DialogViews.newDialog(1, activity)
        val dpConverter = DpConverter(2, activity)
        val displayMetrics = activity.resources.displayMetrics
        fun dpi(x: Int): Int = dpConverter(x)

        // Today's key uses the same yyyy-MM-dd format as the date picker below, so the two strings
        // compare equal.
        val todayStr = util.FormatUtils.formatToday(SimpleDateFormat("yyyy-MM-dd", Locale.US))
        // Ref holders let every sub-listener and the refresh lambda read and write the same state:
        // the day being edited starts as today, the mode starts on study, the operation starts at
        // 0 and summary editing starts off.
        val activeDate = Ref.ObjectRef<String>()
        activeDate.element = todayStr
        val adjustStudy = Ref.BooleanRef()
        adjustStudy.element = true
        val operation = Ref.IntRef()
        val editSummary = Ref.BooleanRef()
        editSummary.element = false

        val subjectTags = SubjectStore.loadTags(activity)
        val selectedSubject = Ref.ObjectRef<SubjectTag?>()
        // The first subject tag is preselected; with no tags it is null and the button reads
        // "General Focus".
        selectedSubject.element = subjectTags.firstOrNull()

        // Root container
        val mainLayout = DialogViews.createVerticalLayout(LinearLayout.VERTICAL, activity)
        mainLayout.background = colors.dialogBackground(28f)
        mainLayout.setPadding(dpi(20), dpi(18), dpi(20), dpi(18))

        // Header row
        val headerRow = UiKit.FormatUtils.rowLayout(activity, 0, Gravity.CENTER_VERTICAL)
        headerRow.setPadding(0, 0, 0, dpi(10))

        val dialogTitle = DialogViews.createLabel(activity, "\u23f1\ufe0f Adjust Today's Time")
        dialogTitle.setTextColor(colors.accentColor)
        dialogTitle.textSize = 16.5f
        dialogTitle.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        dialogTitle.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

        val closeBtn = TextView(activity)
        closeBtn.text = "\u2715"
        closeBtn.textSize = 16f
        closeBtn.setTextColor(colors.textColor)
        closeBtn.alpha = 0.6f
        closeBtn.setPadding(dpi(10), dpi(4), dpi(4), dpi(4))
        closeBtn.setOnClickListener(CloseButtonClickListener(dialog, 17))

        headerRow.addView(dialogTitle)
        headerRow.addView(closeBtn)
        mainLayout.addView(headerRow)

        // Scroll content
        val scrollView = ScrollView(activity)
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        scrollView.layoutParams = LinearLayout.LayoutParams(-1, -2)

        val contentLayout = LinearLayout(activity)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.setPadding(0, 0, 0, dpi(12))

        // Edit summary toggle
        val editSummaryBtn = TextView(activity)
        editSummaryBtn.textSize = 12f
        editSummaryBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        editSummaryBtn.gravity = Gravity.CENTER
        editSummaryBtn.setPadding(dpi(12), dpi(10), dpi(12), dpi(10))
        val editSummaryLp = LinearLayout.LayoutParams(-1, -2)
        editSummaryLp.setMargins(0, 0, 0, dpi(10))
        editSummaryBtn.layoutParams = editSummaryLp
        // The summary toggle starts hidden; styleSummaryToggle sets its initial look from
        // editSummary once here.
        editSummaryBtn.visibility = View.GONE
        editSummaryBtn.setOnClickListener(
            ExamDeleteOrSummaryListener(editSummary, editSummaryBtn, colors, dpConverter, 6)
        )
        FocusTimeline.styleSummaryToggle(editSummary, editSummaryBtn, colors, dpConverter)
        contentLayout.addView(editSummaryBtn)

        // Mode selection
        val modeRow = LinearLayout(activity)
        modeRow.orientation = LinearLayout.HORIZONTAL
        // Mode and operation rows use a low-alpha text colour so their selected tab can stand out.
        modeRow.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.textColor, 25), 14f)
        modeRow.setPadding(dpi(4), dpi(4), dpi(4), dpi(4))
        val modeRowLp = LinearLayout.LayoutParams(-1, -2)
        modeRowLp.setMargins(0, 0, 0, dpi(10))
        modeRow.layoutParams = modeRowLp

        val studyTab = TextView(activity)
        studyTab.text = "\u23f1\ufe0f Study Focus"
        studyTab.textSize = 12.5f
        studyTab.gravity = Gravity.CENTER
        studyTab.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        studyTab.setPadding(dpi(8), dpi(10), dpi(8), dpi(10))
        studyTab.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

        val breakTab = TextView(activity)
        breakTab.text = "\u2615 Break Time"
        breakTab.textSize = 12.5f
        breakTab.gravity = Gravity.CENTER
        breakTab.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        breakTab.setPadding(dpi(8), dpi(10), dpi(8), dpi(10))
        DialogViews.setWeightedParams(0, -2, 1f, breakTab)

        modeRow.addView(studyTab)
        modeRow.addView(breakTab)
        contentLayout.addView(modeRow)

        // Date row
        val datePickerLayout = UiKit.FormatUtils.rowLayout(activity, 0, Gravity.CENTER_VERTICAL)
        datePickerLayout.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.textColor, 20), 12f)
        datePickerLayout.setPadding(dpi(12), dpi(10), dpi(12), dpi(10))
        val dateLp = LinearLayout.LayoutParams(-1, -2)
        dateLp.setMargins(0, 0, 0, dpi(10))
        datePickerLayout.layoutParams = dateLp

        val dateText = TextView(activity)
        dateText.textSize = 12f
        dateText.setTextColor(colors.textColor)
        dateText.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        DialogViews.setWeightedParams(0, -2, 1f, dateText)

        datePickerLayout.addView(dateText)

        // Holds the preview refresher; a no-op until it is built below
        val updateFn = Ref.ObjectRef<() -> Unit>()
        updateFn.element = FontManager.noopUpdate
        contentLayout.addView(datePickerLayout)
        // The date row picks the day to adjust, today or before.
        datePickerLayout.setOnClickListener {
            // The picker opens on the day currently being edited; it is parsed back from the key
            // and falls back to now if parse returns null.
            val keyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val day = Calendar.getInstance().apply { time = keyFormat.parse(activeDate.element) ?: Date() }
            DatePickerDialog(activity, { _, y, m, d ->
                activeDate.element = keyFormat.format(Calendar.getInstance().apply { set(y, m, d) }.time)
                updateFn.element.invoke()
            }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
        }

        // Operation row
        val operationRow = LinearLayout(activity)
        operationRow.orientation = LinearLayout.HORIZONTAL
        operationRow.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.textColor, 25), 14f)
        operationRow.setPadding(dpi(4), dpi(4), dpi(4), dpi(4))
        val opRowLp = LinearLayout.LayoutParams(-1, -2)
        opRowLp.setMargins(0, 0, 0, dpi(10))
        operationRow.layoutParams = opRowLp

        val addBtn = TextView(activity)
        addBtn.text = "\u2795 Add"
        addBtn.textSize = 11.5f
        addBtn.gravity = Gravity.CENTER
        addBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        addBtn.setPadding(dpi(6), dpi(8), dpi(6), dpi(8))
        addBtn.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

        val deductBtn = TextView(activity)
        deductBtn.text = "\u2796 Deduct"
        deductBtn.textSize = 11.5f
        deductBtn.gravity = Gravity.CENTER
        deductBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        deductBtn.setPadding(dpi(6), dpi(8), dpi(6), dpi(8))
        deductBtn.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

        val setTotalBtn = TextView(activity)
        setTotalBtn.text = "\ud83c\udfaf Set Total"
        setTotalBtn.textSize = 11.5f
        setTotalBtn.gravity = Gravity.CENTER
        setTotalBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setTotalBtn.setPadding(dpi(6), dpi(8), dpi(6), dpi(8))
        setTotalBtn.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

        operationRow.addView(addBtn)
        operationRow.addView(deductBtn)
        operationRow.addView(setTotalBtn)
        contentLayout.addView(operationRow)

        // byWheel starts false, so duration entry is the initial method.
        val byWheel = Ref.BooleanRef()
        val timeFormatter = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val startCal = Calendar.getInstance()
        val endCal = Calendar.getInstance()
        // The clock wheel defaults to now through 30 minutes later, matching the default of 30 in
        // the minute field.
        endCal.add(Calendar.MINUTE, 30)

        // Method selection
        val methodRow = LinearLayout(activity)
        methodRow.orientation = LinearLayout.HORIZONTAL
        methodRow.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.textColor, 18), 12f)
        methodRow.setPadding(dpi(3), dpi(3), dpi(3), dpi(3))
        val methodLp = LinearLayout.LayoutParams(-1, -2)
        methodLp.setMargins(0, 0, 0, dpi(8))
        methodRow.layoutParams = methodLp

        val durationSwitch = TextView(activity)
        durationSwitch.text = "\u23f1\ufe0f By Duration"
        durationSwitch.textSize = 11.5f
        durationSwitch.gravity = Gravity.CENTER
        durationSwitch.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        durationSwitch.setPadding(dpi(6), dpi(7), dpi(6), dpi(7))
        durationSwitch.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)

        val wheelSwitch = TextView(activity)
        wheelSwitch.text = "\ud83d\udd52 Clock Wheel (Time of Day)"
        wheelSwitch.textSize = 11.5f
        wheelSwitch.gravity = Gravity.CENTER
        wheelSwitch.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        wheelSwitch.setPadding(dpi(6), dpi(7), dpi(6), dpi(7))
        DialogViews.setWeightedParams(0, -2, 1f, wheelSwitch)

        methodRow.addView(durationSwitch)
        methodRow.addView(wheelSwitch)
        contentLayout.addView(methodRow)

        // Quick chips
        val chipGroup = DialogViews.createVerticalLayout(LinearLayout.HORIZONTAL, activity)
        chipGroup.setPadding(0, 0, 0, dpi(8))
        contentLayout.addView(chipGroup)

        // Duration input
        val minuteInput = EditText(activity)
        minuteInput.hint = "Enter minutes (e.g. 30)"
        // Number input rejects letters and signs, so the field holds only digits or is empty.
        minuteInput.inputType = InputType.TYPE_CLASS_NUMBER
        minuteInput.setText("30")
        minuteInput.setTextColor(colors.textColor)
        minuteInput.setHintTextColor(FocusTimeline.withAlpha(colors.textColor, 100))
        minuteInput.textSize = 14.5f
        minuteInput.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.textColor, 30), 12f)
        minuteInput.setPadding(dpi(14), dpi(12), dpi(14), dpi(12))
        val minuteLp = LinearLayout.LayoutParams(-1, -2)
        minuteLp.setMargins(0, 0, 0, dpi(8))
        minuteInput.layoutParams = minuteLp
        contentLayout.addView(minuteInput)

        // Wheel panel
        val wheelStartLabel = TextView(activity)
        wheelStartLabel.text = "\u23f0 Start: ${timeFormatter.format(startCal.time)} \u25be"
        wheelStartLabel.textSize = 12f
        wheelStartLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        wheelStartLabel.setTextColor(-0x1)
        wheelStartLabel.gravity = Gravity.CENTER
        wheelStartLabel.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.accentColor, 50), 12f)
        wheelStartLabel.setPadding(dpi(10), dpi(10), dpi(10), dpi(10))
        val wheelStartLp = LinearLayout.LayoutParams(0, -2, 1f)
        wheelStartLp.setMargins(0, 0, dpi(4), 0)
        wheelStartLabel.layoutParams = wheelStartLp

        val wheelEndLabel = TextView(activity)
        wheelEndLabel.text = "\ud83c\udfc1 End: ${timeFormatter.format(endCal.time)} \u25be"
        wheelEndLabel.textSize = 12f
        wheelEndLabel.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        wheelEndLabel.setTextColor(-0x1)
        wheelEndLabel.gravity = Gravity.CENTER
        wheelEndLabel.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.accentColor, 50), 12f)
        wheelEndLabel.setPadding(dpi(10), dpi(10), dpi(10), dpi(10))
        val wheelEndLp = LinearLayout.LayoutParams(0, -2, 1f)
        wheelEndLp.setMargins(dpi(4), 0, 0, 0)
        wheelEndLabel.layoutParams = wheelEndLp

        val panelRow = DialogViews.createVerticalLayout(LinearLayout.HORIZONTAL, activity)
        panelRow.layoutParams = LinearLayout.LayoutParams(-1, -2)
        panelRow.addView(wheelStartLabel)
        panelRow.addView(wheelEndLabel)

        val wheelContainer = LinearLayout(activity)
        wheelContainer.orientation = LinearLayout.VERTICAL
        // The start and end wheel panel starts hidden because duration mode is the default.
        wheelContainer.visibility = View.GONE
        wheelContainer.setPadding(0, 0, 0, dpi(8))
        wheelContainer.addView(panelRow)

        contentLayout.addView(wheelContainer)

        // The start picker gets both calendars, both labels, the minute field and the refresh Ref,
        // so a change can involve the end time and the duration as well.
        wheelStartLabel.setOnClickListener(
            MultiActionClickListener2(activity, startCal, wheelStartLabel, timeFormatter, updateFn, endCal, wheelEndLabel, minuteInput)
        )
        // The end picker gets the same kinds of arguments but not the start label.
        wheelEndLabel.setOnClickListener(
            DialogActionListener(activity, endCal, wheelEndLabel, timeFormatter, updateFn, startCal, minuteInput)
        )

        // Subject selection
        val subjectPickerBtn = TextView(activity)
        subjectPickerBtn.text = "Subject Tag: ${selectedSubject.element?.iconEmoji ?: "\ud83d\udcd6"} ${selectedSubject.element?.name ?: "General Focus"}"
        DialogViews.styleTitle(subjectPickerBtn, colors.textColor, 13f, "sans-serif-medium", Typeface.BOLD)
        subjectPickerBtn.background = colors.roundedBackground(FocusTimeline.withAlpha(colors.accentColor, 50), 12f)
        subjectPickerBtn.setPadding(dpi(14), dpi(10), dpi(14), dpi(10))
        val subjectPickerLp = LinearLayout.LayoutParams(-1, -2)
        subjectPickerLp.setMargins(0, 0, 0, dpi(10))
        subjectPickerBtn.layoutParams = subjectPickerLp
        // The subject picker writes into selectedSubject and updates its own label, with the
        // refresh Ref passed along.
        subjectPickerBtn.setOnClickListener(
            MultiActionClickListener(activity, colors, selectedSubject, subjectPickerBtn, updateFn, 4)
        )
        contentLayout.addView(subjectPickerBtn)

        // Preview card
        val previewCard = LinearLayout(activity)
        previewCard.orientation = LinearLayout.VERTICAL
        previewCard.background = colors.cardBackground(18f)
        previewCard.setPadding(dpi(14), dpi(12), dpi(14), dpi(12))
        val previewCardLp = LinearLayout.LayoutParams(-1, -2)
        previewCardLp.setMargins(0, 0, 0, dpi(14))
        previewCard.layoutParams = previewCardLp

        val previewLabel = TextView(activity)
        previewLabel.textSize = 12f
        previewLabel.setTextColor(colors.textColor)
        previewLabel.alpha = 0.7f
        previewLabel.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        previewLabel.setPadding(0, 0, 0, dpi(4))

        val previewValue = TextView(activity)
        previewValue.textSize = 13f
        previewValue.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)

        previewCard.addView(previewLabel)
        previewCard.addView(previewValue)
        contentLayout.addView(previewCard)

        // Apply button
        val applyBtn = Button(activity)
        applyBtn.text = "APPLY ADJUSTMENT"
        applyBtn.setTextColor(-0x1)
        applyBtn.textSize = 13.5f
        applyBtn.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        applyBtn.layoutParams = LinearLayout.LayoutParams(-1, dpi(48))
        contentLayout.addView(applyBtn)

        scrollView.addView(contentLayout)
        mainLayout.addView(scrollView)

        // Wire listeners
        updateFn.element = FocusAdjustLambda(
            activeDate, todayStr, prefs, activity,
            dateText, adjustStudy, studyTab, breakTab, colors,
            subjectPickerBtn, byWheel, wheelSwitch, durationSwitch,
            chipGroup, wheelContainer, operation, addBtn, deductBtn, setTotalBtn,
            minuteInput, selectedSubject, previewLabel, previewValue, applyBtn, dpConverter
        )

        // The method switches share byWheel; the wheel switch also gets both calendars, the end
        // label and the minute field.
        durationSwitch.setOnClickListener(ToggleClickListener(byWheel, updateFn, 0))
        wheelSwitch.setOnClickListener(DialogActionListener(byWheel, updateFn, endCal, startCal, wheelEndLabel, timeFormatter, minuteInput))
        // Study and break tabs share adjustStudy and differ by index, 1 for study and 2 for break.
        studyTab.setOnClickListener(ToggleClickListener(adjustStudy, updateFn, 1))
        breakTab.setOnClickListener(ToggleClickListener(adjustStudy, updateFn, 2))
        // Add, Deduct and Set Total write 0, 1 and 2 into the shared operation holder, then
        // refresh.
        addBtn.setOnClickListener(FocusAdjustOperationListener(operation, updateFn, 0))
        deductBtn.setOnClickListener(FocusAdjustOperationListener(operation, updateFn, 1))
        setTotalBtn.setOnClickListener(FocusAdjustOperationListener(operation, updateFn, 2))

        // Every edit of the minute field reruns the refresher so the preview tracks the typed
        // value.
        minuteInput.addTextChangedListener(AutoAdvanceTextWatcher(updateFn, 0))

        // Apply receives the Refs, not their values, so it reads the date, mode, operation,
        // subject and method chosen at the moment it is tapped.
        applyBtn.setOnClickListener(DialogConfirmListener(
            minuteInput, operation, activity, activeDate, todayStr, selectedSubject, adjustStudy, prefs, byWheel,
            editSummary, dialog, startCal, endCal
        ))

        // One initial refresh fills in the date text, tab styles and preview before the dialog
        // first appears.
        updateFn.element.invoke()

        dialog.setContentView(mainLayout)
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(ColorDrawable(0))
            dialogWindow.setGravity(Gravity.CENTER)
            // Width is 92% of the screen, wider than the other dialogs, with height wrapping its
            // content.
            val dialogWidth = (displayMetrics.widthPixels * 0.92f).toInt()
            dialogWindow.setLayout(dialogWidth, -2)
        }
        dialog.show()
    }
}
