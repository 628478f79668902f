/*
 * Forwards each (block, running) callback to the fragment's selectBlock with the stored key and a
 * fresh UiDeferredAction carrying code 4.
 */
package app.ui2

import android.widget.LinearLayout
import com.dorberix.JAI.BlockInfo

class BlockSelectionHandler(
    private val fragment: PlannerFragment,
    private val blockKey: String,
    private val container: LinearLayout,
) : (BlockInfo, Boolean) -> Unit {
    override fun invoke(block: BlockInfo, running: Boolean) {
        fragment.selectBlock(blockKey, block, running, UiDeferredAction(fragment, blockKey, container, 4))
    }
}
