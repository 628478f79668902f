package app.ui2

import android.app.Dialog
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * The join dialog's join (MultiActionClickListener 2): joins the room [code] on the backend, then
 * closes the dialog and runs [onJoined]; on failure the [button] is enabled again.
 */
class RoomJoinCoroutine(
    private val screen: StudyRoomsScreen,
    private val code: String,
    private val passcode: String?,
    private val dialog: Dialog,
    private val onJoined: RoomDialogAction?,
    private val button: View,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = StudyRoomStore.joinRoom(screen.activity, code, passcode)
        ToastHelper.show(screen.activity, result.fold({ "Joined ${it.name}" }, { "Could not join: ${it.message}" }), Toast.LENGTH_SHORT)
        if (result.isSuccess) {
            dialog.dismiss()
            onJoined?.invoke()
        } else {
            button.isEnabled = true
            button.alpha = 1f
        }
    }
}
