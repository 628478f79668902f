/*
 * Handles clicks for several study-room controls, with mode picking the branch. Modes 1 and 2 give
 * a haptic tick and pass requireGoogleSignIn a reason text plus a RoomDialogAction built with mode
 * 3 or 1. Mode 0 and any other mode set host.inJoinedRoom and redraw the rooms list in the
 * container.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout

class RoomDialogClickListener(
    val host: StudyRoomsScreen,
    val container: FrameLayout,
    val mode: Int,
) : View.OnClickListener {

    override fun onClick(view: View) = when (this.mode) {
        0 -> {
            this.host.inJoinedRoom = false
            this.host.showRoomsList(this.container)
        }

        1 -> {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            this.host.requireGoogleSignIn(
                "join with a room code",
                RoomDialogAction(this.host, this.container, 3)
            )
        }

        2 -> {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            this.host
                .requireGoogleSignIn(
                    "create a study room",
                    RoomDialogAction(this.host, this.container, 1)
                )
        }

        else -> {
            // Stops and clears the companion-level pending job before the host is marked as being
            // in a joined room.
            val job = StudyRoomsScreen.pendingJob
            if (job != null) {
                job.cancel()
            }
            StudyRoomsScreen.pendingJob = null
            this.host.inJoinedRoom = true
            this.host
                .showRoomsList(this.container)
        }
    }

}
