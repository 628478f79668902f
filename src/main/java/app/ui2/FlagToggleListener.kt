/*
 * Click handler for a two-way visibility option: it writes the chosen flag into the shared boolean
 * holder and then asks the study-rooms screen to refresh the option's texts, summary and
 * container.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FlagToggleListener(
    private val state: Ref.BooleanRef,
    private val primaryText: TextView,
    private val secondaryText: TextView,
    private val count: Int,
    private val summaryText: TextView,
    private val container: LinearLayout,
    private val owner: StudyRoomsScreen,
    private val position: Int,
    private val enabled: Boolean,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {

            0 -> {
                // Mode 0 selects false and any other mode selects true; the same holder is passed
                // on, so updateVisibilityOption reads the value just written.
                state.element = false
                StudyRoomsScreen.updateVisibilityOption(
                    state, primaryText, secondaryText,
                    count, summaryText, container,
                    owner, position, enabled
                )
            }

            else -> {
                state.element = true
                StudyRoomsScreen.updateVisibilityOption(
                    state, primaryText, secondaryText,
                    count, summaryText, container,
                    owner, position, enabled
                )
            }
        }
    }
}
