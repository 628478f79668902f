/*
 * Text watcher with two behaviours picked by type. Type 0 calls a function held in a Ref on every
 * text change. Any other type moves focus to a target EditText.
 */
package app.ui2

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

class AutoAdvanceTextWatcher(
    private val target: Any,
    private val type: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (type) {
            0 -> ((target as Ref.ObjectRef<*>).element as Function0<*>).invoke()
            else -> {}
        }
    }

    override fun afterTextChanged(s: Editable?) {
        when (type) {
            0 -> {}
            else -> {
                // This fires whenever the length becomes exactly 2, including when deleting down
                // from three characters.
                if (s != null && s.length == 2) (target as EditText).requestFocus()
            }
        }
    }
}
