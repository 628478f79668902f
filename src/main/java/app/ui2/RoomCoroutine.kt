package app.ui2

import android.widget.FrameLayout

/**
 * Background coroutine for leaving/rejoining room operations.
 */
class RoomCoroutine(
    private val screen: StudyRoomsScreen,
    private val room: StudyRoom,
    private val parent: FrameLayout?,
    private val mode: Int
) {

    /**
     * Runs the operation selected by [mode]: 0 leaves the room, anything else rejoins it.
     */
    suspend fun execute() {
        // Any mode other than 0 falls through to rejoin.
        when (mode) {
            0 -> leave()
            else -> rejoin()
        }
    }

    /**
     * Leaves the current study room.
     * Cancels any pending job, leaves the room and returns to the room list.
     */
    suspend fun leave() {
        val mainActivity = screen.activity
        // The pending job is cancelled and cleared before the store call, so it is not left
        // running.
        StudyRoomsScreen.pendingJob?.cancel()
        StudyRoomsScreen.pendingJob = null
        StudyRoomStore.leaveRoom(mainActivity, room.code)
        // The toast and the return to the list follow the store call whatever it returns.
        ToastHelper.show(mainActivity, "Left study room", 0)
        screen.showRoomsList(parent)
    }

    /**
     * Rejoins the current study room.
     * Returns to the room list on success, otherwise shows the error.
     */
    suspend fun rejoin() {
        val mainActivity = screen.activity
        val result = StudyRoomStore.joinRoom(mainActivity, room.code, null)
        // On failure the joined state and the current screen stay unchanged.
        if (result.isSuccess) {
            ToastHelper.show(mainActivity, "Rejoined ${room.name}", 0)
            screen.inJoinedRoom = false
            screen.showRoomsList(parent)
        } else {
            // Falls back to "Error" when there is no exception or it has no message.
            val msg = result.exceptionOrNull()?.message ?: "Error"
            ToastHelper.show(mainActivity, "Could not rejoin: $msg", 0)
        }
    }
}
