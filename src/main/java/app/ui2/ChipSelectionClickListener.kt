/*
 * Handles a tap on one chip in the planner's row of day chips. It writes the tapped chip's id into
 * the shared selection holder and restyles every TextView chip in the container. The chip whose
 * tag equals that id is highlighted and the others are dimmed. It then asks PlannerFragment to
 * rebuild the summary for the new selection. The holder is written first so that the styling loop
 * and the rebuild both read the new id.
 */
package app.ui2

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.BlockInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

internal class ChipSelectionClickListener(
    private val selectedIndex: Ref.IntRef,
    private val selectedId: Int,
    private val container: LinearLayout,
    private val host: PlannerFragment,
    private val isDark: Boolean,
    private val selectedColor: Int,
    private val summaryContainer: LinearLayout,
    private val selectedHolder: Ref.IntRef,
    private val calendar: Calendar,
    private val dayList: List<Calendar>,
    private val dayFormat: SimpleDateFormat,
    private val columns: Int,
    private val entriesByDay: LinkedHashMap<Int, MutableList<BlockInfo>>,
    private val dialog: Dialog,
    private val enabled: Boolean,
    private val timeFormat: SimpleDateFormat
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = host.activity
        // Set before the loop because each chip's selected state is decided by comparing its tag
        // with this value.
        selectedIndex.element = selectedId
        for (index in 0 until container.childCount) {
            // Children that are not TextViews are skipped. A chip whose tag is not an Int never
            // matches, so it gets the unselected style.
            val tv = (container.getChildAt(index) as? TextView) ?: continue
            val selected = (tv.tag as? Int) == selectedIndex.element
            tv.typeface = activity.themeCoordinator.typefaceFor(selected)
            tv.setTextColor(
                when {
                    selected -> Color.WHITE
                    isDark -> 0xAAFFFFFF.toInt()
                    else -> 0xFF475569.toInt()
                }
            )
            // The selected chip always gets a solid pill in the accent colour. Unselected chips
            // get a faint white tint in dark mode, or a light fill with a 1dp border otherwise.
            tv.background = when {
                selected -> GradientDrawable().apply {
                    cornerRadius = activity.dp(20).toFloat()
                    setColor(selectedColor)
                }
                isDark -> activity.themeCoordinator.tintedBackground(Color.argb(40, 255, 255, 255), 20f)
                else -> GradientDrawable().apply {
                    cornerRadius = activity.dp(20).toFloat()
                    setColor(0xFFF1F5F9.toInt())
                    setStroke(activity.dp(1), 0xFFCBD5E1.toInt())
                }
            }
        }
        // Receives the id just stored, so the summary matches the chip that is now highlighted.
        PlannerFragment.rebuildSummary(summaryContainer, selectedHolder, calendar, host, dayList, dayFormat, isDark, columns, entriesByDay, selectedColor, dialog, enabled, timeFormat, selectedIndex.element)
    }
}
