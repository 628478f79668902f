/*
 * Opens store's emoji picker for the name currently held in nameRef. Mode 0 gives the selection
 * callback mode 0, and every other mode gives it mode 1, with the same store, layout, items and
 * ref.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ListItemClickListener(
    private val mode: Int,
    private val store: ActivityHolder,
    private val layout: LinearLayout,
    private val items: ArrayList<String>,
    private val nameRef: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> store.showEmojiPicker(nameRef.element, EmojiSelectionLambda(0, store, layout, items, nameRef))
            else -> store.showEmojiPicker(nameRef.element, EmojiSelectionLambda(1, store, layout, items, nameRef))
        }
    }
}
