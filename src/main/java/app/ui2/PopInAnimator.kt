package app.ui2

import android.view.View

/** The pop-in of a menu: it grows from 90% and fades in. */
object PopInAnimator {
    @JvmStatic
    fun play(view: View) {
        view.scaleX = 0.9f
        view.scaleY = 0.9f
        view.alpha = 0f
        view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(160L).start()
    }
}
