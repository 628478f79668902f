package app.ui2

import android.view.ViewTreeObserver
import android.widget.ScrollView

/** Keeps [scrollView] at most [maxHeight] pixels tall once laid out ([kind] names its dialog). */
class ScrollHeightLimiter(val scrollView: ScrollView, val maxHeight: Int, val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (scrollView.height > maxHeight) {
            scrollView.layoutParams = scrollView.layoutParams.apply { height = maxHeight }
        }
    }
}
