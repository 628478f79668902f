package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.EditText

/**
 * Click listener for quick-pick duration chips that fills the custom duration input field
 * and moves the cursor to the end.
 */
class DurationInputClickListener(
    private val durationInput: EditText,
    private val duration: Int,
    private val mode: Int
) : View.OnClickListener {
    /**
     * Both modes behave the same way.
     */
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                durationInput.setText(duration.toString())
                // The cursor goes to the end of the new text, e.g. after "45" at index 2, so
                // typing appends.
                durationInput.setSelection(durationInput.text.length)
            }
            else -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                durationInput.setText(duration.toString())
                durationInput.setSelection(durationInput.text.length)
            }
        }
    }
}
