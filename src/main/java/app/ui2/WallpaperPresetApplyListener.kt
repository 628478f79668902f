/*
 * Handles the Apply tap on a preset wallpaper card. It resets the previously selected card,
 * tracked through shared Ref holders, to the plain border and hides the old status label. It then
 * gives this card an accent border and shows its label. Finally it stores the preset, may update
 * the dim level, refreshes the wallpaper layer, runs the callback and shows a toast naming the
 * preset.
 */
package app.ui2

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.WallpaperPreset
import kotlin.jvm.internal.Ref

/**
 * Click listener for the "Apply" button on each preset wallpaper card.
 * Updates the preview frame border, applies the preset via WallpaperManager.setPreset(),
 * updates the dim alpha if not user-set, calls updateWallpaperLayer(), fires onApplied(),
 * then shows a toast.
 */
class WallpaperPresetApplyListener(
    private val previewFrame: FrameLayout,
    private val selectedRef: Ref.ObjectRef<FrameLayout?>,
    private val lastRef: Ref.ObjectRef<TextView?>,
    private val statusView: TextView,
    private val context: MainActivity,
    private val preset: WallpaperPreset,
    private val activity: MainActivity,
    private val onApplied: MainActionLambda,
    private val cornerRadius: Float,
    private val host: ThemeCoordinator
) : View.OnClickListener {
    override fun onClick(v: View) {
        val frame = previewFrame
        val selected = selectedRef
        val last = lastRef
        val status = statusView
        val ctx = context
        val wallpaper = preset
        val mainActivity = activity
        val callback = onApplied
        val radius = cornerRadius
        val palette = host

        frame.performHapticFeedback(3)

        // clear previous selection
        val prev = selected.element
        // On the first apply no card is selected yet, so only the new card is styled.
        if (prev != null) {
            prev.background = GradientDrawable().apply {
                cornerRadius = radius
                setColor(0xFF1E293B.toInt())
                setStroke(mainActivity.dp(1), 0x22FFFFFF.toInt())
            }
        }
        val prevLabel = last.element
        if (prevLabel != null) {
            prevLabel.visibility = View.GONE
        }

        // mark new selection
        frame.background = GradientDrawable().apply {
            cornerRadius = radius
            setColor(0xFF1E293B.toInt())
            // The selected card keeps the plain fill; only the stroke thickens to 2dp and takes
            // the accent colour.
            setStroke(mainActivity.dp(2), palette.accentColor)
        }
        status.visibility = View.VISIBLE
        selected.element = frame
        last.element = status

        // apply the preset
        WallpaperManager.setPreset(ctx, wallpaper.id)
        val prefs = ctx.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
        // The preset's recommended dim replaces the current one only while the
        // wallpaper_user_set_dim flag is false, and the call passes userSet = false.
        if (!prefs.getBoolean("wallpaper_user_set_dim", false)) {
            WallpaperManager.setDimAlpha(ctx, wallpaper.recommendedDim, userSet = false)
        }
        // The layer refresh and the callback come after the preset and dim are stored.
        mainActivity.updateWallpaperLayer()
        callback()

        ToastHelper.show(ctx, "${wallpaper.title} applied", Toast.LENGTH_SHORT)
    }
}
