package app.ui2

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Enters [room] from the open-room list (kind 2, after the sign-in gate): joins it on the backend, then shows it as the joined room. */
class RoomEntryAction(private val screen: StudyRoomsScreen, @Suppress("UNUSED_PARAMETER") kind: Int, private val room: StudyRoom) : () -> Unit {
    override fun invoke() {
        val activity = screen.activity
        activity.lifecycleScope.launch {
            val result = StudyRoomStore.joinRoom(activity, room.code, null)
            ToastHelper.show(activity, result.fold({ "Joined ${it.name}" }, { "Could not join: ${it.message}" }), Toast.LENGTH_SHORT)
            if (result.isSuccess) {
                screen.inJoinedRoom = false
                screen.showRoomsList(screen.currentContainer)
            }
        }
    }
}
