package app.ui2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import com.dorberix.JAI.UpdateInfo

/** Owns the update check's dialogs ([UpdateCheckCallback]): the update dialog (primary) and a manual check's waiting note (secondary). */
class DialogHolder(val activity: Activity) {
    /** The dialogs this holder shows; ClearOnDismissListener clears each once it is dismissed. */
    var primaryDialog: Dialog? = null
    var secondaryDialog: Dialog? = null

    /**
     * This is a getter, so every use reads the package info again and reflects what is installed
     * now.
     */
    private val packageInfo get() = activity.packageManager.getPackageInfo(activity.packageName, 0)

    /**
     * The long version code is cut to Int; a code above Int.MAX_VALUE would wrap.
     */
    fun currentVersionCode(): Int = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()

    /** The installed version's name: the latest one whenever this is asked. */
    fun latestVersionName(): String = packageInfo.versionName ?: ""

    /** A manual check's note while it waits for the answer; the check dismisses it when the answer comes. */
    fun showCheckingDialog() {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 20 dp in pixels, for example 40 px at density 2.0.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        dialog.setContentView(TextView(activity).apply { text = "Checking for updates…"; setPadding(pad, pad, pad, pad) })
        // Index 1 pairs this dialog with the secondary slot, which is cleared on dismiss.
        dialog.setOnDismissListener(ClearOnDismissListener(this, 1))
        secondaryDialog = dialog
        dialog.show()
    }

    /** "Update" opens the release's download page; "Later" or Back skips this version in automatic checks. */
    fun showUpdateDialog(info: UpdateInfo) {
        // Mode 0 is MODE_PRIVATE, so this opens the same file the rest of the app uses.
        val prefs = activity.getSharedPreferences("StudyTimerPrefs", 0)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        card.addView(TextView(activity).apply { text = "Update available: ${info.versionName}"; textSize = 18f })
        if (info.notes.isNotBlank()) card.addView(TextView(activity).apply { text = info.notes })
        card.addView(Button(activity).apply {
            text = "Update"
            setOnClickListener {
                dialog.dismiss()
                // The dialog is already closed. runCatching keeps a bad link, or no app to open
                // it, from crashing.
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) }
            }
        })
        card.addView(Button(activity).apply {
            text = "Later"
            setOnClickListener(DialogClickHandler(prefs, info, dialog, 24))
        })
        dialog.setContentView(card)
        // Back or an outside tap cancels the dialog, and that cancel goes the same skip route as
        // "Later".
        dialog.setOnCancelListener(UpdateDismissListener(prefs, info))
        // Index 0 pairs this dialog with the primary slot.
        dialog.setOnDismissListener(ClearOnDismissListener(this, 0))
        primaryDialog = dialog
        dialog.show()
    }
}
