package app.ui2

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.dorberix.JAI.LoginActivity

/**
 * kind 0 closes the dialog and opens login; any other kind closes it and opens the profile tab in
 * settings.
 */
class DialogClickListener(
    val dialog: Dialog,
    val owner: StudyRoomsScreen,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val d = dialog
                val b = owner
                d.dismiss()
                val a = b.activity
                // The "auto_google" extra is passed to LoginActivity when it opens.
                val intent = Intent(a, LoginActivity::class.java)
                intent.putExtra("auto_google", true)
                a.startActivity(intent)
            }
            else -> {
                val d = dialog
                val b = owner
                d.dismiss()
                val a = b.activity
                // The settings tab is set before navigating, so the settings panel opens on the
                // profile tab.
                a.currentSettingsTab = MainSection.PROFILE
                a.navigateToPanel(Screen.SETTINGS)
            }
        }
    }
}
