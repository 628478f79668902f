package app.ui2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Click handler for one option in a selection list; the Ref holders share the current choices with
 * the other listeners built over the same list.
 */
class SelectionClickListener(
    val selectedItem: Ref.ObjectRef<SelectionItem>,
    val item: SelectionItem,
    val holder: J.ActivityHolder,
    val itemView: TextView,
    val optionContainer: LinearLayout,
    val primaryFormat: SimpleDateFormat,
    val selectedSubject: Ref.ObjectRef<Subject>,
    val title: String,
    val secondaryFormat: SimpleDateFormat,
    val primaryText: TextView,
    val secondaryText: TextView,
    val tertiaryText: TextView,
    val selectedDate: Ref.ObjectRef<Date>,
    val tertiaryFormat: SimpleDateFormat,
    val extraFormat: SimpleDateFormat,
    val selectedLabel: Ref.ObjectRef<String>,
    val detailContainer: LinearLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Identity check: clicking the option already chosen does nothing, with no vibration and
        // no redraw.
        if (selectedItem.element !== item) {
            AnimationUtils.vibrateFeedback(holder.activity as MainActivity, itemView, 0f)
            selectedItem.element = item
            // Options are redrawn first to move the highlight, then the details for the new
            // selection.
            J.ActivityHolder.renderOptions(optionContainer, selectedItem, holder, primaryFormat, selectedSubject, title, secondaryFormat, primaryText, secondaryText, tertiaryText, selectedDate, tertiaryFormat, extraFormat, selectedLabel, detailContainer)
            J.ActivityHolder.renderDetails(selectedItem, holder, primaryFormat, selectedSubject, title, secondaryFormat, primaryText, secondaryText, tertiaryText, selectedDate, tertiaryFormat, extraFormat, selectedLabel, detailContainer)
        }
    }
}
