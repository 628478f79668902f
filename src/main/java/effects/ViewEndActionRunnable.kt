package effects

import android.view.View

/** The end step of a short shake: moves [view] back to its place. */
class ViewEndActionRunnable(private val view: View, private val kind: Int) : Runnable {
    override fun run() {
        // Only translationX is reset, over 40 ms; the view's other properties stay as they are.
        view.animate().translationX(0f).setDuration(40L).start()
    }
}
