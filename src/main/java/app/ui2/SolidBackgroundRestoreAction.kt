/*
 * Resets the background to a plain color: sets the wallpaper type to NONE, deletes the stored
 * custom wallpaper file and the saved live video, and redraws the wallpaper layer. It then runs
 * onRestored, shows a toast and closes the sheet. Each deletion has its own try, so one failing
 * still lets the other run.
 */
package app.ui2

import android.widget.Toast
import com.dorberix.JAI.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File

class SolidBackgroundRestoreAction(
    private val context: MainActivity,
    private val activity: MainActivity,
    private val onRestored: () -> Unit,
    private val sheet: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        WallpaperManager.setWallpaperType(context, "NONE")
        try {
            val file = WallpaperManager.getCustomWallpaperFile(context)
            if (file.exists()) {
                file.delete()
            }
        } catch (_: Exception) {
        }
        try {
            val file = File(context.filesDir, "custom_live_video.mp4")
            if (file.exists()) {
                file.delete()
            }
        } catch (_: Exception) {
        }
        activity.updateWallpaperLayer()
        onRestored()
        ToastHelper.show(context, "Solid background restored", Toast.LENGTH_SHORT)
        sheet.dismiss()
    }
}
