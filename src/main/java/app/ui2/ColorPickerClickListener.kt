/*
 * Applies one palette colour when its chip is tapped. It writes the colour into the shared holder,
 * repaints the swatch and labels, saves it under prefKey, syncs the hue slider, notifies the
 * callback and refreshes the recent colours. Each step reads colorRef after it is set, and
 * updateRecentColors receives that holder.
 */
package app.ui2

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class ColorPickerClickListener(
    private val colorRef: Ref.IntRef,
    private val colorValue: Int,
    private val swatch: View,
    private val hexLabel: TextView,
    private val prefLabel: String,
    private val prefs: SharedPreferences,
    private val prefKey: String,
    private val hueSeekBar: SeekBar,
    private val hueLabel: TextView,
    private val callback: (Int) -> Unit,
    private val recentColors: ArrayList<Int>,
    private val palette: List<Int>,
    private val activity: MainActivity,
) : View.OnClickListener {
    override fun onClick(v: View) {
        colorRef.element = colorValue
        (swatch.background as? GradientDrawable)?.setColor(colorRef.element)
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC is shown as #3366CC.
        val hex = String.format("#%06X", 0xFFFFFF and colorRef.element)
        hexLabel.text = "$prefLabel  •  $hex"
        prefs.edit().putInt(prefKey, colorRef.element).apply()
        val hsv = FloatArray(3)
        Color.colorToHSV(colorRef.element, hsv)
        // Hue is in degrees from 0 to 360 and is truncated to an int, so 210.7 becomes 210.
        hueSeekBar.progress = hsv[0].toInt()
        hueLabel.text = "${hsv[0].toInt()}°"
        callback(colorRef.element)
        PlannerFragment.updateRecentColors(recentColors, palette, colorRef, activity)
    }
}
