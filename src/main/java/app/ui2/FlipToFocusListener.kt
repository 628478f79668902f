/*
 * Writes a switch's checked state into the StudyTimerPrefs preferences, with kind picking the key:
 * 0 stores the pause-when-face-up flag, and 1 stores the enabled flag and then updates the
 * activity. Other kinds do nothing.
 */
package app.ui2

import android.content.Context
import android.view.KeyEvent
import android.widget.CompoundButton
import com.dorberix.JAI.MainActivity

/**
 * kind 0 and 1 need owner to be a MainActivity; a wrong owner type throws ClassCastException.
 */
class FlipToFocusListener(private val owner: KeyEvent.Callback, private val kind: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
        when (kind) {
            0 -> {
                val context = owner as MainActivity
                context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("flip_to_focus_pause_face_up", checked).apply()
            }

            1 -> {
                val activity = owner as MainActivity
                activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("flip_to_focus_enabled", checked).apply()
                activity.syncFlipToFocusState()
                // Dropping the cached timer settings page makes it rebuild with the new flag
                // instead of being reused.
                activity.tabPageCache.remove(activity.settingsTabKey(MainSection.TIMER))
            }
        }
    }
}
