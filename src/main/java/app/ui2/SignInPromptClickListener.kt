/*
 * Handles both buttons of a sign-in prompt dialog, and each closes the dialog first. Kind 0 opens
 * the login screen with the auto_google extra set to true. Any other kind selects the profile
 * settings tab, then shows the settings panel.
 */
package app.ui2

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.dorberix.JAI.LoginActivity

class SignInPromptClickListener(
    val dialog: Dialog,
    val owner: StudyRoomsScreen,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                dialog.dismiss()
                val activity = owner.activity
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra("auto_google", true)
                activity.startActivity(intent)
            }
            else -> {
                dialog.dismiss()
                val activity = owner.activity
                activity.currentSettingsTab = MainSection.PROFILE
                activity.navigateToPanel(Screen.SETTINGS)
            }
        }
    }
}
