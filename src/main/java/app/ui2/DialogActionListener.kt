/*
 * Runs one of several dialog actions when a view is clicked, picking the action from an integer
 * mode fixed at construction. Each constructor packs that action's values into the same untyped
 * slots, and onClick casts them back to the types its branch expects. The actions are: save an
 * exam countdown, create a study room, open an end-time picker, switch to clock-wheel mode, clear
 * subject chip selections, show a profile verification preview, and export a stats report as PNG
 * or PDF. Values held in Ref wrappers are read only at click time, so other controls in the same
 * dialog can change them after this listener is built.
 */
package app.ui2

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfDocument
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.emoji2.text.PlannerStore

import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.R
import com.dorberix.JAI.StatsSnapshot
import com.dorberix.JAI.SubjectTag
import com.dorberix.JAI.UserProfile

import views.DialogViews

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Click listener shared by several dialogs; [mode] selects which action runs and
 * the remaining fields hold that action's captured values.
 */
class DialogActionListener : View.OnClickListener {
    /**
     * Chooses the onClick branch. The dedicated constructors set 0, 1, 2, 3 or 5; 4 and every
     * other value come only from the generic constructor, and anything other than 0 to 5 runs the
     * report export branch.
     */
    @JvmField val mode: Int
    /**
     * These slots have no fixed meaning. For example, primaryView is a title EditText in mode 0
     * but a DashboardController in the export branch. A new constructor must put each value in the
     * slot its branch casts from, or onClick throws ClassCastException.
     */
    @JvmField val primaryView: Any?
    @JvmField val secondaryView: Any?
    @JvmField val host: Any?
    @JvmField val holder: Any?
    @JvmField val selection: Ref.ObjectRef<Any?>
    /**
     * Its content depends on the mode: an exam or null in mode 0, a callback in mode 1, a date
     * format in mode 2, a label in mode 3, a layout in mode 4, a profile in mode 5 and a Ref in
     * the export branch.
     */
    @JvmField val payload: Any?
    @JvmField val dialogRef: Any?

    constructor(
        nameInput: EditText, mottoInput: EditText, activity: MainActivity, button: Button,
        badgeSelection: Ref.ObjectRef<Any?>, profile: UserProfile, profileDialogRef: Ref.ObjectRef<Any?>
    ) {
        mode = 5
        primaryView = nameInput
        secondaryView = mottoInput
        host = activity
        holder = button
        selection = badgeSelection
        payload = profile
        dialogRef = profileDialogRef
    }

    /**
     * Each branch first casts its slots back to concrete types and then runs its action. A branch
     * that fails validation returns early, which leaves its dialog open.
     */
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val titleInput = primaryView as EditText
                val activity = host as MainActivity
                val calendar = holder as Calendar
                val notesInput = secondaryView as EditText
                val selectedSubject = selection
                // A non-null value means an existing countdown is being edited, and null means a
                // new one is being created.
                val examId = payload as ExamCountdown?
                val dialogBox = dialogRef as Dialog

                // The title is trimmed, so an entry of only spaces counts as empty and the dialog
                // stays open with a prompt.
                val title = titleInput.text.toString().trim()
                if (title.isEmpty()) {
                    ToastHelper.show(activity, "Please enter an exam title", 0)
                    return
                }

                // The timestamp and the yyyy-MM-dd string come from the same instant.
                // SimpleDateFormat uses the device's default time zone, so the string shows the
                // local calendar day of that instant.
                val epochMs = calendar.timeInMillis
                val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMs))
                val notes = notesInput.text.toString().trim()
                // If no subject chip is selected, both subjectId and colorHex are stored as null.
                val subject = selectedSubject.element as SubjectTag?
                val subjectId = subject?.id
                val subjectColor = subject?.colorHex

                // When editing, the existing id is kept so the stored entry with that id can be
                // replaced in place. A blank note is stored as null on both paths.
                if (examId != null) {
                    val updated = ExamCountdown(
                        id = examId.id, title = title, targetDateStr = dateStr,
                        targetTimestampMs = epochMs, subjectId = subjectId,
                        colorHex = subjectColor, notes = notes.ifEmpty { null }
                    )
                    // The list is reloaded from storage right before the replacement. If no entry
                    // has this id, indexOfFirst returns -1 and nothing is saved.
                    val list = PlannerStore.loadExamCountdowns(activity).toMutableList()
                    val index = list.indexOfFirst { it.id == updated.id }
                    if (index >= 0) { list[index] = updated; PlannerStore.saveExamCountdowns(activity, list) }
                    ToastHelper.show(activity, "Exam countdown updated", 0)
                } else {
                    val exam = ExamCountdown(
                        id = UUID.randomUUID().toString(), title = title.ifBlank { "Upcoming Exam" },
                        targetDateStr = dateStr, targetTimestampMs = epochMs, subjectId = subjectId,
                        colorHex = subjectColor, notes = notes.ifEmpty { null }
                    )
                    // A new countdown gets a random UUID and is added to the end of the stored
                    // list.
                    val list = PlannerStore.loadExamCountdowns(activity).toMutableList()
                    list.add(exam)
                    PlannerStore.saveExamCountdowns(activity, list)
                    ToastHelper.show(activity, "Exam countdown created", 0)
                }

                // Both paths then close the dialog and drop the cached timeline tab page, so that
                // tab cannot reuse a page built before this change. After that the stats panel is
                // refreshed and shown.
                dialogBox.dismiss()
                activity.tabPageCache.remove(activity.statsTabKey(StatsTab.TIMELINE))
                activity.refreshStatsPanel()
                activity.navigateToPanel(Screen.STATS)
            }

            // Mode 1 validates the room name and then hands every collected value to the screen's
            // createRoom call.
            1 -> {
                val nameInput = primaryView as EditText
                val activity = host as StudyRoomsScreen
                val isPrivate = holder as Ref.BooleanRef
                val passwordInput = secondaryView as EditText
                val chosenIconName = selection
                val dialogBox = dialogRef as Dialog
                @Suppress("UNCHECKED_CAST")
                val listener = payload as () -> Unit

                val enteredName = nameInput.text.toString().trim()
                if (enteredName.isBlank()) {
                    ToastHelper.show(activity.activity, "Please enter a room name", 0)
                    return
                }

                // The clicked button is disabled and dimmed so it cannot start a second creation
                // while the coroutine runs. Nothing here re-enables it; the view itself is passed
                // on to createRoom.
                view.isEnabled = false
                view.alpha = 0.5f

                // A password is taken only for a private room, and an empty entry becomes null.
                // A public room sends no password.
                val password = if (isPrivate.element) passwordInput.text.toString().trim().ifEmpty { null } else null
                // createRoom runs in a coroutine on the main dispatcher, which lets it work with
                // the dialog, the button and the callback on the UI thread. The private flag and
                // icon name are read from their Refs at this moment.
                CoroutineScope(Dispatchers.Main).launch {
                    activity.createRoom(enteredName, chosenIconName.element, isPrivate.element, password, dialogBox, listener, view)
                }
            }

            // Mode 2 opens a time picker whose result goes to ExamTimeListener, along with the
            // start and end calendars, the label, the format, the minutes field and the update
            // callback.
            2 -> {
                val activity = host as MainActivity
                val wheelEnd = holder as Calendar
                val endTimeLabel = secondaryView as TextView
                val dateFormat = payload as SimpleDateFormat
                @Suppress("UNCHECKED_CAST")
                val updateUi = selection as Ref.ObjectRef<() -> Unit>
                val wheelStart = dialogRef as Calendar
                val minutesInput = primaryView as EditText

                // The initial hour and minute come from wheelEnd. The final false argument
                // selects a 12-hour picker.
                val timePicker = TimePickerDialog(activity, R.style.IntegrationsTimePickerDialog,
                    ExamTimeListener(wheelEnd, endTimeLabel, dateFormat, updateUi, wheelStart, minutesInput),
                    wheelEnd.get(Calendar.HOUR_OF_DAY), wheelEnd.get(Calendar.MINUTE), false)
                timePicker.show()
            }

            // Mode 3 turns on clock-wheel mode and redraws the duration views from the two
            // calendars. The Ref is set before the callback runs, so the callback already sees the
            // new mode.
            3 -> {
                val isClockWheelMode = secondaryView as Ref.BooleanRef
                val updateUI = selection
                val endTimeBtn = payload as TextView
                val timeFmt = dialogRef as SimpleDateFormat
                val minutesInput = primaryView as EditText
                val wheelEnd = holder as Calendar
                val wheelStart = host as Calendar

                isClockWheelMode.element = true
                AnimationUtils.updateDurationViews(wheelEnd, wheelStart, endTimeBtn, timeFmt, minutesInput)
                @Suppress("UNCHECKED_CAST")
                (updateUI.element as () -> Unit).invoke()
            }

            // Mode 4 clears the subject selection and then re-renders both chip rows so that no
            // chip stays highlighted.
            4 -> {
                val selectedSubjectId = selection
                @Suppress("UNCHECKED_CAST")
                val selectedSubTopic = primaryView as Ref.ObjectRef<Any?>
                val subjectChipRow = secondaryView as LinearLayout
                val activity = host as DashboardController
                val allSubjects = holder as List<*>
                val subTopicSection = payload as LinearLayout
                val subTopicChipRow = dialogRef as LinearLayout

                selectedSubjectId.element = null
                // The sub-topic selection is cleared together with the subject, because sub-topic
                // chips are rendered from the selected subject id.
                selectedSubTopic.element = null
                DashboardController.renderSubjectChips(subjectChipRow, selectedSubjectId, activity, allSubjects, selectedSubTopic, subTopicSection, subTopicChipRow)
                DashboardController.renderSubTopicChips(subTopicSection, subTopicChipRow, selectedSubjectId, selectedSubTopic, activity)
            }

            // Mode 5 checks the name, then shows a second dialog that previews the profile. The
            // save itself is left to the submit button's listener.
            5 -> {
                val nameInput = primaryView as EditText
                val mottoInput = secondaryView as EditText
                val activity = host as MainActivity
                val saveButton = holder as Button
                val badgeSelection = selection
                val userProfile = payload as UserProfile
                val profileDialogRef = dialogRef as Ref.ObjectRef<*>

                // The motto is optional. Only the display name is checked for being blank and for
                // filtered words.
                val name = nameInput.text.toString().trim()
                val motto = mottoInput.text.toString().trim()

                if (name.isBlank()) {
                    ToastHelper.show(activity, "Please enter a valid display name.", 0)
                    return
                }

                val nameCheck = NameFilter.check(name)
                if (!nameCheck.allowed) {
                    // If the filter gives no reason, a general message about prohibited words is
                    // shown instead.
                    FocusTimeline.showInfoDialog(activity, activity.themeCoordinator, "Inappropriate Name", nameCheck.reason ?: "Display name contains prohibited words.")
                    return
                }

                val verifyDialog = DialogViews.createDialog(1, activity)
                val root = DialogViews.createVerticalLayout(1, activity)
                // The Int returned by setThemedBackground becomes the left padding, so this one
                // call both applies the themed background and supplies that value.
                root.setPadding(ViewHelpers.setThemedBackground(activity, 26f, root, 22), activity.dp(22), activity.dp(22), activity.dp(20))

                val headline = DialogViews.createLabel(activity, "🛡️ Profile Verification")
                DialogViews.styleTitle(headline, activity.themeCoordinator.palette, 17.5f, "sans-serif-medium", 1)
                headline.setPadding(0, 0, 0, activity.dp(4))

                // Adds the headline to the root and returns the subtitle view
                val note = DialogViews.addDescription(root, headline, activity, "Submit details to moderators for live leaderboard", 12.5f)
                DialogViews.styleBody(note, activity.themeCoordinator.palette, 0.65f, 12.5f)
                note.setPadding(0, 0, 0, activity.dp(14))
                root.addView(note)

                // The card shows the values that will be submitted: the name, the badge and, if
                // there is one, the motto.
                val previewCard = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = activity.themeCoordinator.roundedBackground(
                        activity.tintedColor(activity.themeCoordinator.palette, 22),
                        14f
                    )
                    setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
                    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, activity.dp(14)) }
                }

                val displayField = TextView(activity).apply {
                    text = "👤 Display Name: $name"
                    DialogViews.styleTitle(this, activity.themeCoordinator.palette, 13f, "sans-serif-medium", 1)
                    setPadding(0, 0, 0, activity.dp(4))
                }

                // Adds the display name row to the card and returns the next row view
                val iconField = DialogViews.addRow(previewCard, displayField, activity).apply {
                    // The badge is read from the shared Ref now. If it is null, Kotlin string
                    // concatenation shows the text "null".
                    text = "Focus Track: " + (badgeSelection.element as String?)
                    DialogViews.styleBody(this, activity.themeCoordinator.palette, 0.85f, 12f)
                    setPadding(0, 0, 0, activity.dp(4))
                }
                previewCard.addView(iconField)

                // The motto row is added only when the trimmed motto is not empty.
                if (!motto.isBlank()) {
                    val mottoField = TextView(activity).apply {
                        text = "💬 Motto: \"$motto\""
                        DialogViews.styleBody(this, activity.themeCoordinator.palette, 0.85f, 12f)
                    }
                    previewCard.addView(mottoField)
                }

                root.addView(previewCard)

                val warning = TextView(activity).apply {
                    text = "Your profile changes will be checked to maintain a safe, spam-free study community."
                    DialogViews.styleBody(this, activity.themeCoordinator.palette, 0.65f, 11.5f)
                    setPadding(0, 0, 0, activity.dp(18))
                }
                root.addView(warning)

                val actionRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.END
                }

                val editButton = Button(activity).apply {
                    text = "Edit Details"
                    setTextColor(activity.tintedColor(activity.themeCoordinator.palette, 180))
                    textSize = 12f
                    typeface = Typeface.create("sans-serif-medium", 1)
                    background = activity.themeCoordinator.roundedBackground(
                        activity.tintedColor(activity.themeCoordinator.palette, 25),
                        12f
                    )
                    setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8))
                    layoutParams = LinearLayout.LayoutParams(-2, activity.dp(42)).apply { setMargins(0, 0, activity.dp(10), 0) }
                    // This button gets only verifyDialog and a mode value. It has no handle to the
                    // profile dialog or its inputs, so those stay as they were.
                    setOnClickListener(DismissOnClickListener(verifyDialog, 4))
                }
                actionRow.addView(editButton)

                val sendButton = Button(activity).apply {
                    text = "✓ Submit Profile"
                    setTextColor(Color.WHITE)
                    textSize = 12.5f
                    typeface = Typeface.create("sans-serif-medium", 1)
                    background = GradientDrawable().apply {
                        cornerRadius = activity.dp(12).toFloat()
                        setColor(Color.parseColor("#10B981"))
                    }
                    setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8))
                    layoutParams = LinearLayout.LayoutParams(-2, activity.dp(42))
                }
                // Submit receives the trimmed name and motto checked above rather than reading the
                // inputs again, so the submitted values match the preview. It also receives the
                // badge Ref, the profile and the profile dialog Ref.
                sendButton.setOnClickListener(MultiActionClickListener2(verifyDialog, saveButton, activity, name, motto, badgeSelection, userProfile, profileDialogRef))
                actionRow.addView(sendButton)

                // The window may be null. In that case the dialog is shown without the transparent
                // background, centering or width settings.
                val window = ViewHelpers.addDialogContent(root, actionRow, verifyDialog, root)
                if (window != null) {
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    window.setGravity(Gravity.CENTER)
                    // Width comes from saveButton's resources, so a 1080 px wide screen gives a
                    // 972 px dialog.
                    window.setLayout((saveButton.resources.displayMetrics.widthPixels * 0.9f).toInt(), -2)
                }
                verifyDialog.show()
            }

            else -> {
                // The export branch reads the report view from selection. That view can be null
                // until the report has been rendered.
                val reportView = selection.element as View?
                val dashboard = primaryView as DashboardController
                val hostActivity = dashboard.activity
                val formatRef = secondaryView as Ref.ObjectRef<*>
                val periodRef = host as Ref.ObjectRef<*>
                val snap = holder as StatsSnapshot
                val titleRef = payload as Ref.ObjectRef<*>
                val exportDialog = dialogRef as Dialog

                // Haptic feedback comes before the null check, so every tap is felt, even one that
                // then does nothing.
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Without a report view the branch returns before the try block, so the export
                // dialog stays open.
                val container = reportView ?: return
                // Format, period and title are read from Refs that other controls in the export
                // dialog set. A value of the wrong type throws here, outside the try block.
                val reportFormat = formatRef.element as ReportFormat
                val reportPeriod = periodRef.element as ReportPeriod
                val reportTitle = titleRef.element as String

                try {
                    // A laid-out width of 100 px or less is treated as unusable, and 92% of the
                    // screen width is used instead. For example, a 1080 px screen gives 993 px.
                    val containerWidth = container.width.takeIf { it > 100 } ?: (hostActivity.resources.displayMetrics.widthPixels * 0.92f).toInt()
                    // periodTag goes into file names and periodDisplayName into the share texts.
                    // Both when expressions list the three periods with no else, so a new
                    // ReportPeriod value needs a case in each.
                    val periodTag = when (reportPeriod) {
                        ReportPeriod.TODAY -> "Daily"
                        ReportPeriod.THIS_WEEK -> "Weekly"
                        ReportPeriod.THIS_MONTH -> "Monthly"
                    }
                    // The timestamp has minute resolution, so two exports of the same period and
                    // format within one minute get the same file name.
                    val timestamp = SimpleDateFormat(
                        "yyyyMMdd_HHmm", Locale.US
                    ).format(Date())

                    val periodDisplayName = when (reportPeriod) {
                        ReportPeriod.TODAY -> "Daily Report"
                        ReportPeriod.THIS_WEEK -> "Weekly Report"
                        ReportPeriod.THIS_MONTH -> "Monthly Report"
                    }

                    if (reportFormat == ReportFormat.IMAGE_PNG) {
                        // Draw container → bitmap → PNG
                        val containerHeight = DashboardController.measureHeight(container, containerWidth)
                        // An ARGB_8888 bitmap takes 4 bytes per pixel, so a 993 × 3000 px report
                        // needs about 11.9 MB.
                        val bitmap = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888)
                        container.draw(Canvas(bitmap))

                        val imgFileName = "StudyReport_${periodTag}_${timestamp}.png"

                        // Save a copy to Pictures/StudyTimer
                        val imgSavedUri = dashboard.savePngToPictures(bitmap, imgFileName)
                        ToastHelper.show(hostActivity, "Saved to Pictures/StudyTimer! 📸", 0)

                        // If saving gave no URI, share a cached copy through FileProvider
                        val imgShareUri = imgSavedUri ?: run {
                            val imgDir = File(hostActivity.cacheDir, "shared"); imgDir.mkdirs()
                            val f = File(imgDir, imgFileName)
                            FileOutputStream(f).use { out ->
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                            }
                            FileProvider.getUriForFile(hostActivity, "${hostActivity.packageName}.fileprovider", f)
                        }

                        // FLAG_GRANT_READ_URI_PERMISSION lets the app the user picks read the
                        // content URI it receives.
                        val imgIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, imgShareUri)
                            putExtra(Intent.EXTRA_SUBJECT, "StudyTimer — $periodDisplayName")
                            putExtra(Intent.EXTRA_TEXT, "Here is my $periodDisplayName from StudyTimer! 📚")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        hostActivity.startActivity(Intent.createChooser(imgIntent, "Share $periodDisplayName"))
                    } else {
                        // Render the report to PDF pages and share
                        val pdfDoc = PdfDocument()
                        // Monthly PDFs are built from two fresh views made from the snapshot, not
                        // from the visible container. Each page takes its own measured height, so
                        // the two pages can differ in size.
                        if (reportPeriod == ReportPeriod.THIS_MONTH) {
                            // Monthly reports: page 1 from the built report view
                            val scorecardView = dashboard.buildReportPage(snap, ReportPeriod.THIS_MONTH, reportTitle, true)
                            val scorecardHeight = DashboardController.measureHeight(scorecardView, containerWidth)
                            val scorecardPageInfo = PdfDocument.PageInfo.Builder(containerWidth, scorecardHeight, 1).create()
                            val scorecardPage = pdfDoc.startPage(scorecardPageInfo)
                            scorecardView.draw(scorecardPage.canvas)
                            pdfDoc.finishPage(scorecardPage)

                            // Page 2 from the snapshot view
                            val snapshotView = dashboard.buildSnapshotPage(snap)
                            val snapshotHeight = DashboardController.measureHeight(snapshotView, containerWidth)
                            val snapshotPageInfo = PdfDocument.PageInfo.Builder(containerWidth, snapshotHeight, 2).create()
                            val snapshotPage = pdfDoc.startPage(snapshotPageInfo)
                            snapshotView.draw(snapshotPage.canvas)
                            pdfDoc.finishPage(snapshotPage)
                        } else {
                            // Other periods: single page of the visible report
                            val containerHeight = DashboardController.measureHeight(container, containerWidth)
                            val pageInfo = PdfDocument.PageInfo.Builder(containerWidth, containerHeight, 1).create()
                            val page = pdfDoc.startPage(pageInfo)
                            container.draw(page.canvas)
                            pdfDoc.finishPage(page)
                        }

                        val pdfFileName = "StudyReport_${periodTag}_${timestamp}.pdf"

                        // Save a copy to Downloads/StudyTimer
                        val pdfSavedUri = dashboard.savePdfToDownloads(pdfDoc, pdfFileName)
                        ToastHelper.show(hostActivity, "Saved to Downloads/StudyTimer! 📄", 0)

                        // If saving gave no URI, share a cached copy through FileProvider
                        val pdfShareUri = pdfSavedUri ?: run {
                            val pdfDir = File(hostActivity.cacheDir, "shared"); pdfDir.mkdirs()
                            val f = File(pdfDir, pdfFileName)
                            FileOutputStream(f).use { out -> pdfDoc.writeTo(out) }
                            FileProvider.getUriForFile(hostActivity, "${hostActivity.packageName}.fileprovider", f)
                        }

                        // The document is closed whether it was saved or written to the cache,
                        // before the share sheet opens.
                        pdfDoc.close()

                        val pdfIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_STREAM, pdfShareUri)
                            putExtra(Intent.EXTRA_SUBJECT, "StudyTimer — $periodDisplayName (PDF)")
                            putExtra(Intent.EXTRA_TEXT, "Here is my official $periodDisplayName PDF from StudyTimer! 📄")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        hostActivity.startActivity(Intent.createChooser(pdfIntent, "Share $periodDisplayName (PDF)"))
                    }
                } catch (e: Exception) {
                    ToastHelper.show(hostActivity, "Save failed: ${e.localizedMessage}", 0)
                }
                // The export dialog is dismissed after both success and failure, but not after the
                // early return for a missing report view.
                exportDialog.dismiss()
            }
        }
    }

    /**
     * Builds the exam countdown action (mode 0). Passing a null exam makes a click create a new
     * countdown, and passing an exam makes it update that one.
     */
    constructor(
        titleInput: EditText, activity: MainActivity, calendar: Calendar, notesInput: EditText,
        selectedSubject: Ref.ObjectRef<Any?>, exam: ExamCountdown?, dialog: Dialog
    ) {
        mode = 0
        primaryView = titleInput
        host = activity
        holder = calendar
        secondaryView = notesInput
        selection = selectedSubject
        payload = exam
        dialogRef = dialog
    }

    /**
     * Builds the room creation action (mode 1). onCreated is stored as the payload and passed
     * unchanged to createRoom.
     */
    constructor(
        nameInput: EditText, screen: StudyRoomsScreen, isPrivate: Ref.BooleanRef, passwordInput: EditText,
        chosenIconName: Ref.ObjectRef<Any?>, dialog: Dialog, onCreated: () -> Unit
    ) {
        mode = 1
        primaryView = nameInput
        host = screen
        holder = isPrivate
        secondaryView = passwordInput
        selection = chosenIconName
        dialogRef = dialog
        payload = onCreated
    }

    /**
     * Builds the time picker action (mode 2). The start calendar goes in dialogRef and the minutes
     * input in primaryView, matching the casts in that branch.
     */
    constructor(
        activity: MainActivity, wheelEnd: Calendar, endTimeLabel: TextView, dateFormat: SimpleDateFormat,
        updateUi: Ref.ObjectRef<() -> Unit>, wheelStart: Calendar, minutesInput: EditText
    ) {
        mode = 2
        host = activity
        holder = wheelEnd
        secondaryView = endTimeLabel
        payload = dateFormat
        @Suppress("UNCHECKED_CAST")
        selection = updateUi as Ref.ObjectRef<Any?>
        dialogRef = wheelStart
        primaryView = minutesInput
    }

    /**
     * Builds the clock-wheel action (mode 3). Note that the end calendar goes in holder and the
     * start calendar in host.
     */
    constructor(
        isClockWheelMode: Ref.BooleanRef, updateUI: Ref.ObjectRef<() -> Unit>, wheelEnd: Calendar, wheelStart: Calendar,
        endTimeBtn: TextView, timeFmt: SimpleDateFormat, minutesInput: EditText
    ) {
        mode = 3
        secondaryView = isClockWheelMode
        @Suppress("UNCHECKED_CAST")
        selection = updateUI as Ref.ObjectRef<Any?>
        holder = wheelEnd
        host = wheelStart
        payload = endTimeBtn
        dialogRef = timeFmt
        primaryView = minutesInput
    }

    /**
     * A generic constructor that fills every slot and takes the mode directly. It is the only way
     * to get mode 4 or the export branch. dialogRef is typed KeyEvent.Callback, which both Dialog
     * and View implement. The export branch casts it to Dialog and mode 4 casts it to
     * LinearLayout.
     */
    constructor(
        selection: Ref.ObjectRef<Any?>, primaryView: Any?, secondaryView: Any?, host: Any?, holder: Any?,
        payload: Any?, dialogRef: KeyEvent.Callback, mode: Int
    ) {
        this.mode = mode
        this.selection = selection
        this.primaryView = primaryView
        this.secondaryView = secondaryView
        this.host = host
        this.holder = holder
        this.payload = payload
        this.dialogRef = dialogRef
    }
}
