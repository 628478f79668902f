/*
 * Handles clicks for three features, chosen by mode: picking a stats range chip, adding a topic to
 * a subject and deleting a topic. All arguments go into generic fields, whose meaning depends on
 * the mode, and onClick casts them back. The range path updates a shared selected-key reference
 * before redrawing the chips and the chart, since both redraws read that reference. The topic
 * paths change the stored topics through SubjectStore, keep the in-memory list in step, and then
 * call ActivityHolder.renderTopics to rebuild the topic rows.
 */
package app.ui2

import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.StatsSnapshot
import com.dorberix.JAI.SubjectTag
import java.util.ArrayList
import kotlin.jvm.internal.Ref

/** Click handler for a stats option chip (mode 0), adding a topic (mode 1) or deleting a topic (mode 2). */
class TopicClickListener private constructor(
    val mode: Int,
    val firstValue: Any?,
    val secondValue: Any?,
    val thirdValue: Any?,
    val topicList: ArrayList<*>,
    val fourthValue: Any?,
    val label: Any?,
    val map: Any?,
    val owner: Any?,
    val dialog: KeyEvent.Callback,
    val snapshot: Any?,
) : View.OnClickListener {

    /**
     * Used for modes 1 and 2, with the mode given by the caller. The callback ends up in the
     * snapshot field, and the slots are read differently per mode: mode 1 expects an EditText
     * first, and mode 2 expects the holder first.
     */
    constructor(
        firstValue: Any?,
        secondValue: Any?,
        thirdValue: Any?,
        topicList: ArrayList<*>,
        fourthValue: Any?,
        label: Any?,
        map: Map<*, *>,
        owner: Ref.BooleanRef,
        dialog: Dialog,
        callback: (String) -> Unit,
        mode: Int,
    ) : this(mode, firstValue, secondValue, thirdValue, topicList, fourthValue, label, map, owner, dialog, callback)

    /**
     * The chip overload always uses mode 0. It stores option in fourthValue, chips in map, the
     * controller in owner, the chart container in dialog and stats in snapshot.
     */
    constructor(
        selectedKey: Ref.ObjectRef<Any?>,
        option: ChartRange,
        titleView: TextView,
        chips: List<*>,
        items: ArrayList<*>,
        controller: DashboardController,
        chartContainer: FrameLayout,
        stats: StatsSnapshot,
        secondRef: Ref.ObjectRef<String?>,
        thirdRef: Ref.ObjectRef<String?>,
    ) : this(0, selectedKey, secondRef, thirdRef, items, option, titleView, chips, controller, chartContainer, stats)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val selectedKey = firstValue as Ref.ObjectRef<Any?>
                val option = fourthValue as ChartRange
                val titleView = label as TextView
                val chips = map as List<*>
                val controller = owner as DashboardController
                val chartContainer = dialog as FrameLayout
                val stats = snapshot as StatsSnapshot
                val secondRef = secondValue as Ref.ObjectRef<String?>
                val thirdRef = thirdValue as Ref.ObjectRef<String?>
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // The key must be set before both calls below, because each receives selectedKey
                // and reads the new choice from it.
                selectedKey.element = option.key
                DashboardController.refreshRangeChips(selectedKey, titleView, chips, topicList, controller)
                DashboardController.renderStatsChart(chartContainer, stats, selectedKey, secondRef, thirdRef, controller)
            }
            1 -> {
                val input = firstValue as EditText
                val holder = secondValue as ActivityHolder
                val activity = holder.activity as MainActivity
                val subject = thirdValue as SubjectTag
                val topics = topicList as ArrayList<String>
                val topicsLayout = fourthValue as LinearLayout
                val selectedTopic = label as String?
                val flag = owner as Ref.BooleanRef
                val topicDialog = dialog as Dialog
                val onChanged = snapshot as (String) -> Unit
                // Surrounding whitespace is trimmed, and an empty result does nothing, with no
                // message.
                val topic = input.text.toString().trim()
                if (topic.isNotEmpty()) {
                    // The local list changes only when addTopic returns true; a false result shows
                    // the duplicate message instead.
                    if (SubjectStore.addTopic(activity, subject.id, topic)) {
                        topics.add(topic)
                        // The input is cleared only after a successful add, so text that was
                        // refused stays editable.
                        input.setText("")
                        // The rows are rebuilt from the updated list, with the previous selection
                        // passed through unchanged.
                        ActivityHolder.renderTopics(topicsLayout, holder, topics, selectedTopic, map as Map<*, *>, subject, flag, topicDialog, onChanged)
                    } else {
                        ToastHelper.show(activity, "Topic already exists", Toast.LENGTH_SHORT)
                    }
                }
            }
            else -> {
                val holder = firstValue as ActivityHolder
                val subject = secondValue as SubjectTag
                val topic = thirdValue as String
                val topics = topicList as ArrayList<String>
                val selectedTopic = fourthValue as String?
                val topicsLayout = label as LinearLayout
                val flag = owner as Ref.BooleanRef
                val topicDialog = dialog as Dialog
                val onChanged = snapshot as (String) -> Unit
                val activity = holder.activity as MainActivity
                // The topic is removed from the store first, then from the local list;
                // ArrayList.remove drops only the first element equal to the topic, with case
                // counting.
                SubjectStore.removeTopic(activity, subject.id, topic)
                topics.remove(topic)
                // Clears the selection when the deleted topic was the selected one
                if (topic.equals(selectedTopic, ignoreCase = true)) {
                    SubjectStore.setSelectedTopic(activity, subject.id, null)
                }
                // The rows are rebuilt with a null selection when the deleted topic matched it,
                // and with the old selection otherwise.
                ActivityHolder.renderTopics(topicsLayout, holder, topics, selectedTopic.takeUnless { topic.equals(it, ignoreCase = true) }, map as Map<*, *>, subject, flag, topicDialog, onChanged)
            }
        }
    }
}
