/*
 * Stores the tapped topic in the shared topic box and redraws the history screen's topics, as a
 * list when mode is 0 and as chips for any other mode.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import app.ui.HistoryScreen
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class TopicPickListener(
    val topicRef: Ref.ObjectRef<String>,
    val topic: String,
    val container: LinearLayout,
    val items: ArrayList<Any?>,
    val owner: HistoryScreen,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                topicRef.element = topic
                HistoryScreen.updateTopicList(container, items, topicRef, owner)
            }
            else -> {
                topicRef.element = topic
                HistoryScreen.updateTopicChips(container, items, topicRef, owner)
            }
        }
    }
}
