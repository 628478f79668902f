package app.ui2

import android.content.Context
import android.widget.Toast

object AppToast {
    const val LENGTH_SHORT = Toast.LENGTH_SHORT

    fun makeText(context: Context, text: CharSequence, duration: Int = LENGTH_SHORT): Toast =
        Toast.makeText(context, text, duration)
}
