package app.ui2

import android.app.Dialog
import android.view.View

/** A profile dialog's "Edit Profile": closes it and opens the profile settings. */
class ProfileDialogClickListener(val dialog: Dialog, val controller: PartnerProfileController, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        controller.activity.currentSettingsTab = MainSection.PROFILE
        controller.activity.navigateToPanel(Screen.SETTINGS)
    }
}
