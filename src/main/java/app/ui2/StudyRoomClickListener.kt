/*
 * Click handler for the study room screen, with kind picking the action. Kind 0 opens login with
 * auto_google set, kind 1 switches to the leaderboard tab, kind 2 opens the focus panel, and any
 * other kind asks for Google sign-in before a room dialog action. The tab switch cancels the job
 * held in StudyRoomsScreen's shared pendingJob, then redraws the current container.
 */
package app.ui2

import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.View
import com.dorberix.JAI.LoginActivity

class StudyRoomClickListener(
    val owner: StudyRoomsScreen,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val intent = Intent(owner.activity, LoginActivity::class.java)
                intent.putExtra("auto_google", true)
                owner.activity.startActivity(intent)
            }
            1 -> {
                // Switches to the leaderboard tab and rebuilds the container
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // The pending job is cancelled and cleared before the tab changes, so it cannot
                // keep acting on the old tab's views.
                StudyRoomsScreen.pendingJob?.cancel()
                StudyRoomsScreen.pendingJob = null
                owner.tab = RoomTab.LEADERBOARD
                owner.actions?.invoke()
                val container = owner.currentContainer
                // With no current container, only the tab field and actions change and nothing is
                // redrawn.
                if (container != null) {
                    container.removeAllViews()
                    // The tab is read again after actions runs, so whatever tab is set at that
                    // point decides which list is drawn.
                    if (owner.tab == RoomTab.ROOMS) {
                        owner.showRoomsList(container)
                    } else {
                        owner.showLeaderboard(container)
                    }
                    FontManager.applyFontToViews(container)
                }
            }
            2 -> {
                owner.activity.navigateToPanel(Screen.FOCUS)
            }
            else -> {
                owner.requireGoogleSignIn("create a study room", RoomDialogAction(owner, owner.currentContainer, 1))
            }
        }
    }
}
