/*
 * Checked-change listener for two settings switches chosen by kind: 0 stores the pomodoro
 * freedom-mode flag in the given SharedPreferences, and any other kind stores the flip-to-focus
 * flag in StudyTimerPrefs through the activity. Both show or hide a related layout.
 */
package app.ui2

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.dorberix.JAI.MainActivity

class ToggleSettingListener(
    private val target: Any,
    private val layout: LinearLayout,
    private val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                val p = target as SharedPreferences
                p.edit().putBoolean("pomodoro_freedom_mode", isChecked).apply()
                // The layout is shown only while freedom mode is off.
                layout.visibility = if (!isChecked) View.VISIBLE else View.GONE
            }
            else -> {
                val activity = target as MainActivity
                activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("flip_to_focus_enabled", isChecked).apply()
                // The activity syncs only after the flag is written.
                activity.syncFlipToFocusState()
                layout.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        }
    }
}
