/*
 * Builds the stats report as a column of text views, themed for the in-app preview or black on
 * white for print, and saves a drawn report as PNG or PDF through the MediaStore. buildReportPage
 * takes the last days of a StatsSnapshot for the chosen period, recomputing the snapshot when it
 * is too short, and sums focus, goal and per-subject time. showReportExportDialog keeps format,
 * period, title and the last built page in shared Ref.ObjectRef boxes that its chips, preview and
 * click listeners all read or set. The subject and sub-topic chip renderers redraw their rows from
 * the boxes holding the selected subject and topic, and the topic renderer then fires the owner's
 * subjectFilterChanged.
 */
package app.ui2

import android.app.Dialog
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorberix.JAI.StatsSnapshot
import com.dorberix.JAI.SubjectTag
import java.io.OutputStream
import java.util.Calendar
import kotlin.jvm.internal.Ref

/* The stats report (shown, then saved and shared as PNG or PDF) and the subject filter chips of the stats panel. */

enum class ReportFormat { IMAGE_PNG, PDF }

enum class ReportPeriod(val label: String) { TODAY("Today"), THIS_WEEK("This week"), THIS_MONTH("This month") }

/** The height [view] takes at [widthPx] wide; it is laid out at that size, ready to draw. */
fun DashboardController.Companion.measureHeight(view: View, widthPx: Int): Int {
    // The width is forced exactly and the height left unspecified, so the content decides how tall
    // it is.
    view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    // Keeps the height at least one pixel: an empty view that measures 0 still reports 1.
    val height = view.measuredHeight.coerceAtLeast(1)
    // Lays the view out at the origin so that drawing it onto a canvas starts at its top left.
    view.layout(0, 0, widthPx, height)
    return height
}

/** Saves [bitmap] as Pictures/StudyTimer/[fileName]; null when the device's media store can't take it. */
fun DashboardController.savePngToPictures(bitmap: Bitmap, fileName: String): Uri? =
    saveToMediaStore(if (Build.VERSION.SDK_INT >= 29) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else null, fileName, "image/png", Environment.DIRECTORY_PICTURES) {
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

/** Saves [document] as Downloads/StudyTimer/[fileName]; null when the device's media store can't take it. */
fun DashboardController.savePdfToDownloads(document: PdfDocument, fileName: String): Uri? =
    saveToMediaStore(if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.EXTERNAL_CONTENT_URI else null, fileName, "application/pdf", Environment.DIRECTORY_DOWNLOADS) {
        document.writeTo(it)
    }

/** Before Android 10 the shared folders need a storage permission the app doesn't ask for: no collection, no save. */
private fun DashboardController.saveToMediaStore(collection: Uri?, fileName: String, mimeType: String, folder: String, write: (OutputStream) -> Unit): Uri? {
    // Below API 29 the callers pass no collection, so nothing is inserted or written.
    if (collection == null) return null
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // RELATIVE_PATH exists only from API 29, which the null check above guarantees.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/StudyTimer")
    }
    val resolver = activity.contentResolver
    // A failed insert gives null, which is returned as the failed save.
    val uri = resolver.insert(collection, values) ?: return null
    return try {
        // use closes the stream once write returns; the !! throws on a null stream, and the catch
        // below handles it.
        resolver.openOutputStream(uri)!!.use(write)
        uri
    } catch (e: Exception) {
        // Removes the entry just inserted, so a failed write leaves no empty file behind.
        resolver.delete(uri, null, null)
        null
    }
}

/** The days of [period], counted back from today. */
private fun periodDays(period: ReportPeriod): Int = when (period) {
    ReportPeriod.TODAY -> 1
    ReportPeriod.THIS_WEEK -> 7
    // The month runs from the 1st to today, so on the 14th this is 14 days.
    ReportPeriod.THIS_MONTH -> Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
}

private fun DashboardController.reportText(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(activity).apply {
    text = value
    textSize = size
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
    setPadding(0, activity.dp(3), 0, activity.dp(3))
}

private fun DashboardController.reportPage(forPrint: Boolean) = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    // Print pages get a plain white background; the preview uses the themed rounded card.
    if (forPrint) setBackgroundColor(Color.WHITE) else background = activity.themeCoordinator.cardBackground(16f)
    setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16))
}

/**
 * The report of [period]: its focus time, active days, best day, goals reached and subjects.
 * [forPrint] draws it black on white, for a PDF page.
 */
fun DashboardController.buildReportPage(snap: StatsSnapshot, period: ReportPeriod, title: String, forPrint: Boolean): View {
    val days = periodDays(period)
    // The given snapshot is reused when it holds enough days; otherwise one of exactly [days] days
    // is computed. For example, a 7-day snapshot asked for THIS_MONTH on the 20th is replaced by a
    // 20-day one.
    val data = if (days <= snap.dayKeys.size) snap else StatsSnapshot.compute(activity, days)
    // The last [days] indices of dayKeys: with 30 keys and THIS_WEEK this is 23 until 30, that is
    // 23..29.
    val range = data.dayKeys.size - days until data.dayKeys.size
    val color = if (forPrint) Color.BLACK else activity.themeCoordinator.textColor
    val focus = range.sumOf { data.focusSecs[it] }
    // The range is never empty because days is at least 1, so the !! holds; on a tie the earliest
    // index wins.
    val best = range.maxByOrNull { data.focusSecs[it] }!!
    val subjects = HashMap<String, Long>()
    // Adds each day's seconds per subject id, so a subject studied on several days shows one
    // total.
    range.forEach { i -> SubjectStore.subjectDurationsForDay(activity, data.dayKeys[i]).forEach { (id, secs) -> subjects[id] = (subjects[id] ?: 0L) + secs } }
    // Lets each subject id be shown by its label; an id with no matching tag is shown as the raw
    // id.
    val tags = SubjectStore.builtInSubjects(activity) + SubjectStore.customSubjects(activity)
    val page = reportPage(forPrint)
    page.addView(reportText(title, 20f, color, true))
    page.addView(reportText("${period.label}: ${data.dayLabel(range.first)} – ${data.dayLabel(range.last)}", 13f, color))
    page.addView(reportText("⏱️ Focus time: ${formatStatsTime(focus)}", 15f, color, true))
    // A day is active only when it has some focus time.
    page.addView(reportText("📅 Active days: ${range.count { data.focusSecs[it] > 0 }}/$days", 14f, color))
    // A best day is named only if some day has focus time; with all days at zero it shows a dash.
    page.addView(reportText("🏆 Best day: ${if (data.focusSecs[best] > 0) "${data.dayLabel(best)} • ${formatStatsTime(data.focusSecs[best])}" else "—"}", 14f, color))
    // Zero focus never counts as reaching the goal, even when that day's goal is 0.
    page.addView(reportText("🎯 Goal reached: ${range.count { data.focusSecs[it] > 0 && data.focusSecs[it] >= data.goalSecs[it] }}/$days days", 14f, color))
    page.addView(reportText("Subjects", 15f, color, true))
    // Each subject is listed with its label, or its id when no tag matches, and its summed time.
    subjects.entries.sortedWith(SortComparator(12)).forEach { (id, secs) ->
        page.addView(reportText("${tags.firstOrNull { it.id == id }?.label ?: id}: ${formatStatsTime(secs)}", 13f, color))
    }
    // An empty subject map still produces a line, so the section is not left blank.
    if (subjects.isEmpty()) page.addView(reportText("No subject time recorded", 13f, color))
    return page
}

/** The day-by-day page of a monthly PDF: each day of the month with its focus time against its goal. */
fun DashboardController.buildSnapshotPage(snap: StatsSnapshot): View {
    val days = periodDays(ReportPeriod.THIS_MONTH)
    // Applies the same reuse-or-recompute rule as buildReportPage, always for the current month.
    val data = if (days <= snap.dayKeys.size) snap else StatsSnapshot.compute(activity, days)
    val page = reportPage(true)
    page.addView(reportText("Day by day", 18f, Color.BLACK, true))
    for (i in data.dayKeys.size - days until data.dayKeys.size) {
        // Uses the same goal rule as the report: at least the goal and more than zero.
        val reached = data.focusSecs[i] > 0 && data.focusSecs[i] >= data.goalSecs[i]
        page.addView(reportText("${if (reached) "✓" else "○"} ${data.dayLabel(i)}  ${formatStatsTime(data.focusSecs[i])} / ${formatStatsTime(data.goalSecs[i])}", 12f, Color.BLACK))
    }
    return page
}

/** The export sheet: a period and a format, the report as it will be saved, and "Save & share". */
fun DashboardController.showReportExportDialog(snap: StatsSnapshot) {
    val theme = activity.themeCoordinator
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // These boxes hold the dialog's state and are shared with the chip rows, the preview and the
    // listeners; the defaults are PNG, this week and the title.
    val format = Ref.ObjectRef<Any?>().apply { element = ReportFormat.IMAGE_PNG }
    val period = Ref.ObjectRef<Any?>().apply { element = ReportPeriod.THIS_WEEK }
    val title = Ref.ObjectRef<Any?>().apply { element = "My Study Report" }
    // Holds the page built last; it is empty until the first showPreview below.
    val report = Ref.ObjectRef<Any?>()
    val preview = FrameLayout(activity)
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = theme.dialogBackground(22f)
        setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16))
    }
    root.addView(reportText("📤 Export report", 18f, theme.textColor, true))
    // Each render rebuilds every chip, so only the value now held in [ref] is styled as selected.
    fun chipRow(values: List<Any>, ref: Ref.ObjectRef<Any?>, label: (Any) -> String, onPick: () -> Unit): LinearLayout {
        val row = LinearLayout(activity)
        fun render() {
            row.removeAllViews()
            values.forEach { value ->
                row.addView(reportText(label(value), 13f, theme.textColor).apply {
                    DashboardController.styleToggleLabel(this@showReportExportDialog, this, value == ref.element)
                    // The box is set before the redraw so the new pick is the one marked, and
                    // onPick then runs on the updated state.
                    setOnClickListener { ref.element = value; render(); onPick() }
                }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = activity.dp(6) })
            }
        }
        render()
        return row
    }
    fun showPreview() {
        // The preview is built unprinted (themed), and the same page is kept in report.
        val page = buildReportPage(snap, period.element as ReportPeriod, title.element as String, false)
        report.element = page
        preview.removeAllViews()
        preview.addView(page)
    }
    // Picking a period rebuilds the preview for that period.
    root.addView(chipRow(ReportPeriod.values().toList(), period, { (it as ReportPeriod).label }) { showPreview() })
    // The format buttons, a (format, label) pair each (MultiActionClickListener 12).
    val formats = ReportFormat.values().map { it to if (it == ReportFormat.PDF) "📄 PDF" else "🖼️ Image" }
    val formatButtons = ArrayList<TextView>()
    root.addView(LinearLayout(activity).apply {
        formats.forEach { pair ->
            addView(reportText(pair.second, 13f, theme.textColor).apply {
                formatButtons.add(this)
                setOnClickListener(MultiActionClickListener(format, pair, formats, formatButtons, this@showReportExportDialog, 12))
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = activity.dp(6) })
        }
    })
    // Runs after every format button has been added to formatButtons and is given the current
    // format.
    DashboardController.refreshGroupButtons(formatButtons, formats, format, this)
    // A height of 0 with weight 1 lets the scrolling preview fill the space between the chips and
    // the button.
    root.addView(ScrollView(activity).apply { addView(preview) }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = activity.dp(10) })
    // Builds the first page, so report holds a page before the save button is created.
    showPreview()
    root.addView(reportText("Save & share", 15f, Color.WHITE, true).apply {
        background = theme.buttonBackground(theme.accentColor)
        setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10))
        // The listener gets the boxes rather than their values, so it sees whatever is picked
        // later.
        setOnClickListener(DialogActionListener(report, this@showReportExportDialog, format, period, snap, title, dialog, 6))
    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = activity.dp(10) })
    dialog.setContentView(root)
    // The dialog takes 92% of the screen width and 85% of its height; on 1080×2400 that is
    // 993×2040.
    dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.92f).toInt(), (activity.resources.displayMetrics.heightPixels * 0.85f).toInt())
    // A transparent window background lets the root's rounded dialog background show at its edges.
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0))
    dialog.show()
}

/**
 * The subject filter: "All" (DialogActionListener 4 clears it) and a chip a subject
 * (MultiActionClickListener2 1 picks it); the selected one is marked.
 */
fun DashboardController.Companion.renderSubjectChips(
    row: LinearLayout, selectedId: Ref.ObjectRef<Any?>, owner: DashboardController, subjects: List<*>,
    subTopic: Ref.ObjectRef<Any?>, section: LinearLayout, subTopicRow: LinearLayout
) {
    // The row is emptied first because it is redrawn on every selection change.
    row.removeAllViews()
    fun chip(label: String, selected: Boolean, listener: View.OnClickListener) = row.addView(TextView(owner.activity).apply {
        text = label
        textSize = 13f
        styleToggleLabel(owner, this, selected)
        setOnClickListener(listener)
    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = owner.activity.dp(6) })
    // "All" is marked while no subject id is selected.
    chip("All", selectedId.element == null, DialogActionListener(selectedId, subTopic, row, owner, subjects, section, subTopicRow, 4))
    @Suppress("UNCHECKED_CAST")
    val tags = subjects as List<SubjectTag>
    tags.forEach { tag ->
        chip(tag.label, tag.id == selectedId.element, MultiActionClickListener2(selectedId, tag, subTopic, row, owner, tags, section, subTopicRow))
    }
}

/** The selected subject's topics as chips (hidden without a subject or topics): a tap selects one, a long press opens its menu; the filter's listener runs after. */
fun DashboardController.Companion.renderSubTopicChips(
    section: LinearLayout, row: LinearLayout, selectedId: Ref.ObjectRef<Any?>, subTopic: Ref.ObjectRef<Any?>, owner: DashboardController
) {
    row.removeAllViews()
    // With no subject selected the topic list is empty, which hides the whole section.
    val topics = (selectedId.element as String?)?.let { SubjectStore.topics(owner.activity, it) }.orEmpty()
    section.visibility = if (topics.isEmpty()) View.GONE else View.VISIBLE
    // "All topics" clears the topic (MultiActionClickListener 8).
    if (topics.isNotEmpty()) row.addView(TextView(owner.activity).apply {
        text = "All topics"
        textSize = 12f
        styleToggleLabel(owner, this, subTopic.element == null)
        setOnClickListener(MultiActionClickListener(subTopic, selectedId, section, row, owner, 8))
    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = owner.activity.dp(6) })
    topics.forEach { topic ->
        row.addView(TextView(owner.activity).apply {
            text = topic
            textSize = 12f
            styleToggleLabel(owner, this, topic == subTopic.element)
            setOnClickListener(StatsSubTopicChipListener(subTopic, topic, selectedId, section, row, owner))
            // A second listener instance, built with a different argument order, serves the long
            // press.
            val menu = StatsSubTopicChipListener(owner, topic, subTopic, selectedId, section, row)
            // Returning true consumes the long press, so the tap listener does not fire as well.
            setOnLongClickListener { menu.onClick(it); true }
        }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = owner.activity.dp(6) })
    }
    // Fires on every redraw, so the filter's listener runs after every subject or topic change.
    owner.subjectFilterChanged?.invoke()
}

/** The topic chips redrawn after a sub-topic's menu picked [subTopic] (RenameOrFilterCallback 0); a sub-topic that is gone is not kept. */
@Suppress("UNCHECKED_CAST")
fun DashboardController.Companion.refreshAfterRename(section: LinearLayout, row: LinearLayout, selectedId: Ref.ObjectRef<String>, subTopic: Ref.ObjectRef<String>, owner: DashboardController) {
    val topic = subTopic as Ref.ObjectRef<Any?>
    // A picked topic that is no longer among the subject's topics, such as one just renamed, is
    // cleared before the redraw.
    if (topic.element !in SubjectStore.topics(owner.activity, selectedId.element)) topic.element = null
    // The boxes are passed as untyped Ref.ObjectRef<Any?> so the shared chip renderer can be
    // reused.
    renderSubTopicChips(section, row, selectedId as Ref.ObjectRef<Any?>, topic, owner)
}
