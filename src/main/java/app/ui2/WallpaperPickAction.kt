/*
 * Closes the dialog, then opens the custom wallpaper picker for kind 0 or the live video wallpaper
 * picker for any other kind.
 */
package app.ui2

import android.app.Dialog
import com.dorberix.JAI.MainActivity

class WallpaperPickAction(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        when (kind) {
            0 -> activity.pickCustomWallpaper()
            else -> activity.pickLiveVideoWallpaper()
        }
    }
}
