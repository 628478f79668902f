/*
 * On dialog dismiss, selects subject with no topic, calls onDismissed with null, rebuilds the
 * current panel and toasts the choice. The shared firedRef lets this run once: after it is set,
 * here or by whoever shares the ref, later dismissals do nothing.
 */
package app.ui2

import android.content.DialogInterface
import android.widget.Toast
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import kotlin.jvm.internal.Ref

class SubjectDismissListener(
    private val firedRef: Ref.BooleanRef,
    private val store: ActivityHolder,
    private val subject: SubjectTag,
    private val onDismissed: Function1<SubjectTag?, kotlin.Unit>?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        val activity = store.activity as MainActivity
        if (!firedRef.element) {
            firedRef.element = true
            SubjectStore.selectSubject(activity, subject.id, null)
            onDismissed?.invoke(null)
            activity.buildCurrentPanel()
            ToastHelper.show(
                activity,
                "Studying: " + subject.name + " (All Topics)",
                Toast.LENGTH_SHORT
            )
        }
    }
}
