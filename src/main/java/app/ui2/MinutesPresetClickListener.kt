/*
 * Fills the minutes field with a fixed preset value when its button is tapped, replacing whatever
 * text was there.
 */
package app.ui2

import android.view.View
import android.widget.EditText

internal class MinutesPresetClickListener(
    private val minutesInput: EditText,
    private val minutes: Long
) : View.OnClickListener {
    override fun onClick(view: View) {
        minutesInput.setText(minutes.toString())
    }
}
