package app.ui2

import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/*
 * The planner parts that SubjectDialogListener kinds 0 and 1 call (a subject filter list and a tab
 * row); nothing in the app builds those two kinds.
 */

/** A planner tab: its [key] names the content shown. */
class SelectionItem(val key: String, val label: String) : Serializable

/**
 * A single file-level value, so one selection is shared by every planner for the life of the
 * process.
 */
private var plannerSelectedItem: SelectionItem? = null

var DashboardController.Companion.selectedItem: SelectionItem?
    get() = plannerSelectedItem
    set(value) { plannerSelectedItem = value }

/** Marks the tab of [key] in [tabRow] (tabs carry their SelectionItem as tag). */
fun DashboardController.Companion.refreshTabs(tabRow: LinearLayout, owner: PlannerFragment, content: LinearLayout, key: String) {
    // SelectionItem has no equals of its own, so only the very instance stored in [selectedItem]
    // marks a tab. A new item with the same key does not.
    for (i in 0 until tabRow.childCount) (tabRow.getChildAt(i) as? TextView)?.setTextColor(
        if ((tabRow.getChildAt(i).tag as? SelectionItem) == selectedItem) owner.activity.themeCoordinator.accentColor else owner.activity.themeCoordinator.textColor)
}

/** Shows the selected tab's label as [content]'s heading. */
fun DashboardController.Companion.refreshContent(owner: PlannerFragment, key: String, content: LinearLayout) {
    content.removeAllViews()
    // With nothing selected, [key] itself is the heading.
    content.addView(TextView(owner.activity).apply { text = selectedItem?.label ?: key; setTextColor(owner.activity.themeCoordinator.textColor) })
}

/** Lists the focus blocks of day [key] in [container], after a block of that day was picked. */
fun DashboardController.Companion.populateContainer(owner: PlannerFragment, key: String, container: LinearLayout) {
    container.removeAllViews()
    // HH is 24-hour. For example, 09:30–10:15.
    val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    val blocks = owner.activity.statsEngine.loadBlocks(key).first
    // An empty day shows a single placeholder row.
    if (blocks.isEmpty()) container.addView(TextView(owner.activity).apply { text = "No focus blocks on $key"; setTextColor(owner.activity.themeCoordinator.textColor) })
    for (block in blocks) container.addView(TextView(owner.activity).apply {
        // A block without a subject is shown as General Focus.
        text = "${time.format(Date(block.startMs))}–${time.format(Date(block.endMs))}  ${block.subjectName ?: "General Focus"}"
        setTextColor(owner.activity.themeCoordinator.textColor)
        setOnClickListener(ViewClickListener(1, BlockSelectionHandler(owner, key, container), block, block.running))
    })
}

/** An editable list (yesterday's goals): the same checklist as [DashboardController.renderSubTopicStates]. */
@Suppress("UNCHECKED_CAST")
fun DashboardController.Companion.rebuildList(depth: Int, container: LinearLayout, items: ArrayList<Any?>, marks: HashMap<Any?, Any?>, owner: DashboardController) =
    DashboardController.renderSubTopicStates(depth, container, items as ArrayList<SubTopicState>, marks as HashMap<String, Boolean>, owner)

/** The planner's subject list: one row a subject, the [selected] one marked; a tap selects it. */
fun DashboardController.Companion.rebuildList(container: LinearLayout, selected: Ref.ObjectRef<Any?>, owner: PlannerFragment, subjects: List<*>, holder: SubjectTagDialogHolder, secsBySubject: Map<*, *>) {
    container.removeAllViews()
    // Entries that are not SubjectTag are skipped without a row.
    subjects.filterIsInstance<SubjectTag>().forEach { tag ->
        container.addView(TextView(owner.activity).apply {
            text = "${if (selected.element == tag.id) "▶ " else ""}${tag.label}"
            setTextColor(owner.activity.themeCoordinator.textColor)
            setOnClickListener {
                selected.element = tag.id
                // The whole list is rebuilt so the ▶ marker moves to the tapped subject.
                rebuildList(container, selected, owner, subjects, holder, secsBySubject)
                // The summary then counts only this subject's seconds.
                holder.render(secsBySubject.filterKeys { it == tag.id }, owner.activity.themeCoordinator.primaryColor, owner.activity.themeCoordinator.secondaryColor, PlannerRefreshCallback(owner, 0))
            }
        })
    }
}

/** The summary line of the planner's subject list: the time of the subjects in [secsBySubject]. */
class SubjectTagDialogHolder(private val summary: TextView) {
    fun render(secsBySubject: Map<*, *>, primary: Int, secondary: Int, onRefresh: PlannerRefreshCallback) {
        // Values that are not numbers count as 0.
        val total = secsBySubject.values.sumOf { (it as? Number)?.toLong() ?: 0L }
        // An empty map reads All subjects in the secondary colour, even though a map of zeros
        // would show a time.
        summary.text = if (secsBySubject.isEmpty()) "All subjects" else formatStatsTime(total)
        summary.setTextColor(if (secsBySubject.isEmpty()) secondary else primary)
        summary.setOnClickListener { onRefresh() }
    }
}

/** Rebuilds the planner panel; kind 1 shows it now. */
class PlannerRefreshCallback(private val owner: PlannerFragment, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Dropping the cached page makes the next visit rebuild it. Kind 0 stops there.
        owner.activity.tabPageCache.remove(Screen.PLANNER.name)
        if (kind == 1) owner.activity.navigateToPanel(Screen.PLANNER)
    }
}

val ThemeCoordinator.primaryColor: Int get() = textColor
val ThemeCoordinator.secondaryColor: Int get() = translucent(textColor)
/**
 * Keeps the RGB and sets alpha to 0x99, so 0xFF112233 becomes 0x99112233.
 */
private fun translucent(color: Int) = (color and 0x00FFFFFF) or (0x99 shl 24)

/** A quick press-and-release scale of [view], down to [depth] smaller (0: a light tap). */
fun AnimationUtils.animateTap(activity: MainActivity, view: TextView, depth: Float) {
    // The shrink is at least 0.06. Depth 0 scales to 0.94 and depth 0.2 to 0.8.
    val scale = 1f - maxOf(depth, 0.06f)
    // 80 ms down and 80 ms back, 160 ms in all, ending at full size.
    view.animate().scaleX(scale).scaleY(scale).setDuration(80).withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(80).start() }.start()
}
