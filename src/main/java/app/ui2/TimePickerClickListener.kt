/*
 * Opens a TimePickerDialog on the SettingsTab's activity, seeded from the shared hour and minute
 * refs, and hands the refs and label to a TimeSetListener. The two branches differ only in the
 * kind they forward: 0 for kind 0, and 1 for any other value.
 */
package app.ui2

import android.app.TimePickerDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TimePickerClickListener(
    private val owner: SettingsTab,
    private val hourRef: Ref.IntRef,
    private val minuteRef: Ref.IntRef,
    private val label: TextView,
    private val kind: Int
) : View.OnClickListener {
    /**
     * Opens a 12-hour picker preset from the refs; kind is passed on to TimeSetListener.
     */
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                TimePickerDialog(
                    owner.activity,
                    TimeSetListener(hourRef, minuteRef, label, 0),
                    hourRef.element,
                    minuteRef.element,
                    false
                ).show()
            }

            else -> {
                TimePickerDialog(
                    owner.activity,
                    TimeSetListener(hourRef, minuteRef, label, 1),
                    hourRef.element,
                    minuteRef.element,
                    false
                ).show()
            }
        }
    }


}
