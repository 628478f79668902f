package app.ui2

import android.widget.LinearLayout
import com.dorberix.JAI.BlockInfo

class BlockSelectionHandler(
    private val adapter: PlannerFragment,
    private val blockKey: String,
    private val container: LinearLayout,
) : (BlockInfo, Boolean) -> Unit {
    /**
     * Forwards a block choice to the fragment with a deferred UI action; 4 is passed through
     * unchanged.
     */
    override fun invoke(b: BlockInfo, running: Boolean) {
        val target = adapter
        val key = blockKey
        val root = container
        target.selectBlock(key, b, running, UiDeferredAction(target, key, root, 4))
    }
}
