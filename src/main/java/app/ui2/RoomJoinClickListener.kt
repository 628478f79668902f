/*
 * Handles a study room click in one of two ways, set by kind. Kind 0 launches the room coroutine
 * on the main dispatcher. Any other kind gives haptic feedback and sends the click through the
 * sign-in requirement, with a deferred action of kind 3.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RoomJoinClickListener : View.OnClickListener {
    private val helper: StudyRoomsScreen
    private val state: StudyRoom
    private val parent: FrameLayout
    private val kind: Int

    /**
     * kind is not checked here, so every value other than 0 takes the sign-in path.
     */
    constructor(roomScreen: StudyRoomsScreen, room: StudyRoom, view: FrameLayout, kind: Int) {
        helper = roomScreen
        state = room
        parent = view
        this.kind = kind
    }

    override fun onClick(v: View) {
        when (kind) {
            // Launches the room coroutine on the main dispatcher
            0 -> CoroutineScope(Dispatchers.Main).launch { RoomCoroutine(helper, state, parent, 0).execute() }
            // Rejoining requires Google sign-in first
            else -> { v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); helper.requireGoogleSignIn("rejoin this study room", UiDeferredAction(helper, state, parent, 3)) }
        }
    }
}
