/*
 * Holds the two click handlers of the subject editor, which are linked by a shared colour holder.
 * A swatch tap stores its hex in that holder and updates the preview circle, the colour label and
 * the hue slider to match. It then has ActivityHolder redraw the swatch row. The save tap
 * validates the name, stores the weekly target and saves a copy of the subject carrying the name,
 * the held colour and the held emoji. It then closes the dialog, returns to the focus screen and
 * runs the caller's callback.
 */
package app.ui2

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Ref

internal class SwatchColorClickListener(
    private val selectedColorHex: Ref.ObjectRef<String>,
    private val hex: String,
    private val colorPreviewCircle: View,
    private val colorLabel: TextView,
    private val hueSeekBar: SeekBar,
    private val hueValLabel: TextView,
    private val swatchViews: ArrayList<View>,
    private val presetColors: List<String>,
    private val owner: ActivityHolder,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        selectedColorHex.element = hex
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // preset hex must be a valid colour string.
        val parsedColor = Color.parseColor(hex)
        // Only shape backgrounds can be recoloured in place
        (colorPreviewCircle.background as? GradientDrawable)?.setColor(parsedColor)
        colorLabel.text = "Subject Color: " + selectedColorHex.element
        val hsv = FloatArray(3)
        Color.colorToHSV(parsedColor, hsv)
        // colorToHSV gives a hue from 0 up to 360, and toInt truncates it. For example, a hue of
        // 210.7 puts the slider at 210 and the label at 210°.
        hueSeekBar.progress = hsv[0].toInt()
        hueValLabel.text = hsv[0].toInt().toString() + "\u00b0"
        // The mode chosen when the listener was built decides which ActivityHolder routine redraws
        // the swatches.
        if (mode == 0) {
            ActivityHolder.highlightSwatches(swatchViews, presetColors, selectedColorHex, owner)
        } else {
            ActivityHolder.refreshSwatches(swatchViews, presetColors, selectedColorHex, owner)
        }
    }
}

internal class SubjectEditClickListener(
    private val subjectNameInput: EditText,
    private val owner: ActivityHolder,
    private val weeklyTargetInput: EditText,
    private val target: SubjectTag,
    private val selectedColorHex: Ref.ObjectRef<String>,
    private val iconEmojiRef: Ref.ObjectRef<String>,
    private val items: ArrayList<String>,
    private val dialog: Dialog,
    private val onUpdated: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        val name = subjectNameInput.text.toString().trim()
        // Trimming first means an input of only spaces counts as empty. Nothing is saved and the
        // dialog stays open.
        if (name.isEmpty()) {
            ToastHelper.show(owner.activity, "Please enter a subject name", Toast.LENGTH_SHORT)
            return
        }

        val validation = NameFilter.check(name)
        if (!validation.allowed) {
            ToastHelper.show(
                owner.activity,
                validation.reason ?: "Subject name contains inappropriate words \uD83D\uDEE1\uFE0F",
                Toast.LENGTH_SHORT
            )
            return
        }

        // Blank or non-numeric text becomes 0.0. For example, "abc" gives 0.0 and " 2.5 " gives
        // 2.5.
        val weeklyTarget = weeklyTargetInput.text.toString().trim().toFloatOrNull() ?: 0.0f
        // The weekly target is stored by subject id, separately from the subject record saved
        // below.
        SubjectStore.setWeeklyTarget(owner.activity, this@SubjectEditClickListener.target.id, weeklyTarget)

        // Saves the filtered name returned by the check, not the raw text. copy keeps the id and
        // every other field of the original subject.
        val updated = this@SubjectEditClickListener.target.copy(
            name = validation.name,
            colorHex = selectedColorHex.element,
            iconEmoji = iconEmojiRef.element
        )
        SubjectStore.updateSubject(owner.activity, updated)

        // The dialog is closed only after both writes have run, so a failed save leaves it open.
        dialog.dismiss()

        ToastHelper.show(owner.activity, "Subject updated across history", Toast.LENGTH_SHORT)

        owner.activity.navigateToPanel(Screen.FOCUS)
        // Runs last, after the navigation call.
        this@SubjectEditClickListener.onUpdated()
    }
}
