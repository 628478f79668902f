/*
 * Builds and shows a title-less dialog with a message and two buttons: Later only dismisses it,
 * while Open settings hands the dialog, the code 17 and this prompt to GoalDialogClickListener2.
 */
package app.ui2

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Asks to exempt the app from battery optimisation, so the timer keeps running in the background. */
class BatteryOptimizationPrompt(val context: Context) {
    fun show() {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Padding is in raw pixels, not dp, so it looks smaller on denser screens.
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 40, 48, 32) }
        root.addView(TextView(context).apply { text = "Keep the timer running: allow the app to ignore battery optimisation."; textSize = 14f })
        root.addView(Button(context).apply { text = "Open settings"; setOnClickListener(GoalDialogClickListener2(dialog, 17, this@BatteryOptimizationPrompt)) })
        root.addView(Button(context).apply { text = "Later"; setOnClickListener { dialog.dismiss() } })
        dialog.setContentView(root)
        dialog.show()
    }
}
