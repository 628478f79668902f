/*
 * Stores the version code of a cancelled update dialog under update_dismissed_version, which
 * UpdateCheckCallback checks to skip automatic prompts for that version.
 */
package app.ui2

import android.content.DialogInterface
import android.content.SharedPreferences
import com.dorberix.JAI.UpdateInfo

class UpdateDismissListener(
    private val prefs: SharedPreferences,
    private val info: UpdateInfo
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        prefs.edit().putInt("update_dismissed_version", info.versionCode).apply()
    }
}
