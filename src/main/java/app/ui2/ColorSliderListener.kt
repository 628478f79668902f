/*
 * Turns hue-slider progress into a subject color. The label always shows the degrees, but only
 * user drags set the shared hex string, tint the swatch, update the preview text and re-mark the
 * palette swatches.
 */
package app.ui2

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ColorSliderListener(
    private val label: TextView,
    private val colorRef: Ref.ObjectRef<String>,
    private val swatch: View,
    private val preview: TextView,
    private val history: ArrayList<View>,
    private val palette: List<String>,
    private val picker: ActivityHolder,
    private val mode: Int
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Both modes do the same work except for which ActivityHolder method re-marks the
        // swatches.
        when (mode) {
            0 -> {
                label.text = "$progress°"
                // Progress changes made in code only update the label, so moving the slider in
                // code never overwrites colorRef.
                if (fromUser) {
                    // Progress is used as the hue in degrees, with saturation fixed at 0.7 and
                    // value at 0.95, so the slider changes only the hue.
                    val color = Color.HSVToColor(
                        floatArrayOf(progress.toFloat(), 0.7f, 0.95f)
                    )
                    // Masking with 0xFFFFFF drops the alpha byte so exactly six hex digits are
                    // printed: an opaque 0xFF33CC66 becomes "#33CC66".
                    colorRef.element = String.format("#%06X", 0xFFFFFF and color)
                    (swatch.background as? GradientDrawable)?.setColor(color)
                    preview.text = "Subject Color: ${colorRef.element}"
                    ActivityHolder.highlightSwatches(history, palette, colorRef, picker)
                }
            }
            else -> {
                label.text = "$progress°"
                if (fromUser) {
                    val color = Color.HSVToColor(
                        floatArrayOf(progress.toFloat(), 0.7f, 0.95f)
                    )
                    colorRef.element = String.format("#%06X", 0xFFFFFF and color)
                    (swatch.background as? GradientDrawable)?.setColor(color)
                    preview.text = "Subject Color: ${colorRef.element}"
                    ActivityHolder.refreshSwatches(history, palette, colorRef, picker)
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    private fun updateHueLabel(seekBar: SeekBar) {
    }

    private fun updateAlphaLabel(seekBar: SeekBar) {
    }

    private fun applySwatch(seekBar: SeekBar) {
    }

    private fun resetPreview(seekBar: SeekBar) {
    }
}
