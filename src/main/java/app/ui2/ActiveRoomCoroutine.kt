package app.ui2

import android.widget.FrameLayout
import android.widget.TextView
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Quick join: joins the fullest open room not left in this run, shows it, and gives the button back. */
class ActiveRoomCoroutine(
    private val screen: StudyRoomsScreen,
    private val button: TextView,
    private val overlay: FrameLayout,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = screen.activity
        // Rooms left earlier in this run are skipped, and the one with the most members wins; when
        // no room remains, the result is a failure carrying the "No open rooms" message.
        val room = StudyRoomStore.fetchOpenRooms(activity, "All").filter { it.code !in StudyRoomStore.leftRoomCodes }.maxByOrNull { it.memberCount }
        val result = if (room == null) Result.failure(Exception("No open rooms right now. Create one!")) else StudyRoomStore.joinRoom(activity, room.code, null)
        ToastHelper.show(activity, result.fold({ "Joined ${it.name}" }, { it.message ?: "Could not join" }), 0)
        // The button is restored on failure as well as on success; only a successful join opens
        // the rooms list.
        button.text = "Quick Join Any Room"
        button.isEnabled = true
        if (result.isSuccess) screen.showRoomsList(overlay)
    }
}
