/*
 * Stores the picked subject tag in tagRef, shows it in label (null means untagged), then calls the
 * function in callbackRef. The callback is read at call time, so it may be assigned after this
 * lambda is created.
 */
package app.ui2

import android.widget.TextView
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class SubjectTagSelectedLambda(
    private val tagRef: Ref.ObjectRef<SubjectTag?>,
    private val label: TextView,
    private val callbackRef: Ref.ObjectRef<Function0<kotlin.Unit>>
) : Lambda<kotlin.Unit>(1), Function1<SubjectTag?, kotlin.Unit> {
    override fun invoke(tag: SubjectTag?) {
        tagRef.element = tag
        if (tag == null) {
            label.text = "Subject Tag: \uD83D\uDCD6 General Focus (Untagged)"
        } else {
            label.text = "Subject Tag: " + tag.iconEmoji + " " + tag.name
        }
        callbackRef.element()
    }
}
