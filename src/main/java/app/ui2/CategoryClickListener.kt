/*
 * Handles a tap on a category chip in the study-rooms screen by storing the category as selected,
 * rebuilding the chip row and putting the list into its loading state.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout

internal class CategoryClickListener(
    private val owner: StudyRoomsScreen,
    private val category: String,
    private val listContainer: LinearLayout,
    private val activeRoom: StudyRoom?,
    private val categoryRow: LinearLayout,
    private val rowIndex: Int,
    private val columnCount: Int,
) : View.OnClickListener {
    override fun onClick(viewParam: View?) {
        // A null view ends the click with no haptic tick and no change of state.
        val v = viewParam ?: return
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // The selection is stored on the owner before the chips are rebuilt and the list reloaded,
        // so both steps run after it has changed.
        owner.selectedCategory = category
        StudyRoomsScreen.buildCategoryChips(
            categoryRow = categoryRow,
            owner = owner,
            listContainer = listContainer,
            rowIndex = rowIndex,
            columnCount = columnCount,
            activeRoom = activeRoom
        )
        owner.showLoadingState(listContainer, activeRoom)
    }
}
