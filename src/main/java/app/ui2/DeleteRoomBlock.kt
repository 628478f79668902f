/*
 * Deletes a study room on the backend through an RPC on the IO dispatcher, then reports the
 * outcome and redraws the room list of StudyRoomsScreen.
 */
package app.ui2

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Deletes [room] on the backend (its creator only), leaves it here and shows the room list again. */
class DeleteRoomBlock(private val screen: StudyRoomsScreen, private val room: StudyRoom) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = screen.activity
        val result = withContext(Dispatchers.IO) {
            // runCatching turns any thrown error into a failed result, which leads to the failure
            // toast.
            runCatching { StudyRoomStore.callRpc("delete_study_room", JSONObject().put("p_room_code", room.code).put("p_user_id", StudyRoomStore.getDeviceId(activity))) }
        }
        // Only on success are the pending job and the local membership dropped; on failure the
        // room stays joined here.
        if (result.isSuccess) {
            StudyRoomsScreen.pendingJob?.cancel()
            StudyRoomsScreen.pendingJob = null
            StudyRoomStore.leaveRoom(activity, room.code)
        }
        ToastHelper.show(activity, if (result.isSuccess) "Study room deleted" else "Could not delete the room", Toast.LENGTH_SHORT)
        screen.showRoomsList(screen.currentContainer)
    }
}
