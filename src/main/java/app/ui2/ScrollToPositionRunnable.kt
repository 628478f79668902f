/*
 * Scrolls a ScrollView to a fixed vertical offset. Kind 0 also clears SettingsTab.pendingScroll,
 * so the saved position is applied once.
 */
package app.ui2

import android.widget.ScrollView

class ScrollToPositionRunnable(private val scrollView: ScrollView, private val scrollY: Int, private val kind: Int): Runnable {
    override fun run() {
        when(kind) {
            0 -> {
                scrollView.scrollTo(0, scrollY)
                SettingsTab.pendingScroll = null
            }
            else -> {
                scrollView.scrollTo(0, scrollY)
            }
        }
    }

}
