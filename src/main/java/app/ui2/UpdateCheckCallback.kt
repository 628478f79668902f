/*
 * Handles the result of an update check unless the activity is finishing or destroyed. No result,
 * or a version not newer than the installed one, only gives a toast, and only when showResults is
 * set. A newer version always opens the dialog when showResults is set; otherwise it does so only
 * if the version differs from the one stored under update_dismissed_version.
 */
package app.ui2

import android.content.SharedPreferences
import android.widget.Toast
import com.dorberix.JAI.R
import com.dorberix.JAI.UpdateInfo
import com.dorberix.JAI.safeInt

class UpdateCheckCallback(
    private val owner: DialogHolder,
    private val showResults: Boolean,
    private val prefs: SharedPreferences
) : (UpdateInfo?) -> Unit {
    override fun invoke(info: UpdateInfo?) {
        val act = owner.activity
        if (act.isDestroyed || act.isFinishing) {
            return
        }
        when {
            info == null -> {
                if (showResults) {
                    ToastHelper.show(act, act.getString(R.string.m3_no_update_found), Toast.LENGTH_SHORT)
                }
            }
            info.versionCode <= owner.currentVersionCode() -> {
                if (showResults) {
                    ToastHelper.show(act, act.getString(R.string.m3_current_version_latest, owner.latestVersionName()), Toast.LENGTH_SHORT)
                }
            }
            showResults -> owner.showUpdateDialog(info)
            // For example, with version 40 installed, 41 offered and 41 stored by
            // UpdateDismissListener, an automatic check returns without a dialog.
            prefs.safeInt("update_dismissed_version", -1) == info.versionCode -> return
            else -> owner.showUpdateDialog(info)
        }
    }
}
