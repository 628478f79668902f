/*
 * Handles a tap on one live wallpaper swatch. It restyles the previously selected swatch back to
 * the plain look, hides the previous status label, paints this swatch with the shader's gradient
 * and an accent border, and records it as the new selection. The two Ref holders are shared by
 * every swatch built with the same refs, so each click sees the last one chosen. Afterwards the
 * activity switches to the shader and the caller's callback runs.
 */
package app.ui2

import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Click listener for the live wallpaper preset swatches.
 * Selects the active preset (updates both the frame stroke and background), updates the status
 * text visibility, calls setLiveWallpaper, then calls onApplied().
 */
class LiveWallpaperClickListener(
    private val previewFrame: FrameLayout,
    private val selectedRef: Ref.ObjectRef<FrameLayout?>,
    private val lastRef: Ref.ObjectRef<TextView?>,
    private val shaderType: String,
    private val statusView: TextView,
    private val activity: MainActivity,
    private val onApplied: MainActionLambda,
    private val cornerRadius: Float,
    private val host: ThemeCoordinator
) : View.OnClickListener {
    override fun onClick(v: View) {
        previewFrame.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

        // This is null on the first pick, when nothing is selected yet.
        val previousSelected = selectedRef.element
        if (previousSelected != null) {
            previousSelected.background = GradientDrawable().apply {
                cornerRadius = this@LiveWallpaperClickListener.cornerRadius
                setColor(0xFF1E293B.toInt())
                setStroke(activity.dp(1), 0x22FFFFFF.toInt())
            }
        }

        val lastActive = lastRef.element
        if (lastActive != null) {
            lastActive.visibility = View.GONE
        }

        // Unknown shader names fall back to the same three colours as LIVE_AURORA.
        val colors = when (shaderType) {
            "LIVE_LOFI_RAIN" -> intArrayOf(0xFF0F172A.toInt(), 0xFF1E293B.toInt(), 0xFF334155.toInt())
            "LIVE_AURORA"    -> intArrayOf(0xFF0F172A.toInt(), 0xFF065F46.toInt(), 0xFF4C1D95.toInt())
            "LIVE_COSMIC"    -> intArrayOf(0xFF090D16.toInt(), 0xFF1E1B4B.toInt(), 0xFF312E81.toInt())
            else             -> intArrayOf(0xFF0F172A.toInt(), 0xFF065F46.toInt(), 0xFF4C1D95.toInt())
        }
        previewFrame.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            cornerRadius = this@LiveWallpaperClickListener.cornerRadius
            setStroke(activity.dp(2), host.accentColor)
        }
        statusView.visibility = View.VISIBLE
        selectedRef.element = previewFrame
        lastRef.element = statusView

        // The selection visuals are updated before the wallpaper is applied, and onApplied runs
        // after both.
        activity.setLiveWallpaper(shaderType)
        onApplied()
    }
}
