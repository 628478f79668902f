package app.ui2

import android.view.View
import android.widget.LinearLayout
import app.ui.HistoryScreen
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class EmailClickListener(
    val emailRef: Ref.ObjectRef<String>,
    val email: String,
    val container: LinearLayout,
    val items: ArrayList<Any?>,
    val owner: HistoryScreen,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Both branches set the shared reference first; mode 0 redraws a list, any other value
        // redraws the picker.
        when (mode) {
            0 -> {
                emailRef.element = email
                HistoryScreen.updateEmailList(container, items, emailRef, owner)
            }
            else -> {
                emailRef.element = email
                HistoryScreen.updateEmailPicker(container, items, emailRef, owner)
            }
        }
    }
}
