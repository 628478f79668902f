/*
 * Click handler for one option in the history screen's option list. If the clicked item is not
 * already selected, it calls AnimationUtils.vibrateFeedback, stores the item in the shared
 * selectedItem holder, then redraws the option row and the date view. Every format, text view and
 * Ref holder is passed unchanged to the two HistoryScreen renderers, which read the newly stored
 * selection.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.HistoryScreen
import com.dorberix.JAI.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class SelectionClickListener(
    val selectedItem: Ref.ObjectRef<String>,
    val item: String,
    val holder: HistoryScreen,
    val itemView: TextView,
    val optionContainer: LinearLayout,
    val primaryFormat: SimpleDateFormat,
    val selectedSubject: Ref.ObjectRef<String>,
    val title: String,
    val secondaryFormat: SimpleDateFormat,
    val primaryText: TextView,
    val secondaryText: TextView,
    val tertiaryText: TextView,
    val selectedDate: Ref.ObjectRef<Calendar>,
    val tertiaryFormat: SimpleDateFormat,
    val extraFormat: SimpleDateFormat,
    val selectedLabel: Ref.ObjectRef<Calendar>,
    val detailContainer: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // This compares by reference, not equals, so only the same String instance as the stored
        // one counts as already selected; clicking that option again does nothing.
        if (selectedItem.element !== item) {
            AnimationUtils.vibrateFeedback(holder.activity as MainActivity, itemView, 0f)
            selectedItem.element = item
            HistoryScreen.renderOptions(optionContainer, selectedItem, holder, primaryFormat, selectedSubject, title, secondaryFormat, primaryText, secondaryText, tertiaryText, selectedDate, tertiaryFormat, extraFormat, selectedLabel, detailContainer)
            HistoryScreen.refreshDateView(selectedItem, holder, primaryFormat, selectedSubject, title, secondaryFormat, primaryText, secondaryText, tertiaryText, selectedDate, tertiaryFormat, extraFormat, selectedLabel, detailContainer)
        }
    }
}
