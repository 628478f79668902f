package layout

import android.view.View

/** Ends a reveal animation's step on a view; [kind] 12: the view settles back to its size and angle. */
class LayoutRunnable(private val view: View, @Suppress("UNUSED_PARAMETER") kind: Int) : Runnable {
    override fun run() {
        // Undoes any scale and rotation left by the reveal, animating over 300 ms.
        view.animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(300).start()
    }
}
