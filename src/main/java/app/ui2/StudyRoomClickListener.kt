package app.ui2

import android.content.Intent
import android.view.View
import com.dorberix.JAI.LoginActivity

class StudyRoomClickListener(
    val owner: StudyRoomsScreen,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val b = owner
                val a = b.activity
                val intent = Intent(a, LoginActivity::class.java)
                intent.putExtra("auto_google", true)
                a.startActivity(intent)
            }
            1 -> {
                // Switches to the leaderboard tab and rebuilds the container
                view.performHapticFeedback(4)
                // Any pending job from the earlier tab is cancelled before the switch, so it
                // cannot redraw the container afterwards.
                StudyRoomsScreen.pendingJob?.cancel()
                StudyRoomsScreen.pendingJob = null
                val b = owner
                b.tab = RoomTab.LEADERBOARD
                b.actions?.invoke()
                val g = b.currentContainer
                if (g != null) {
                    g.removeAllViews()
                    // The tab was just set to LEADERBOARD, so this branch shows the leaderboard.
                    // The check still follows whatever tab is current.
                    if (b.tab == RoomTab.ROOMS) {
                        b.showRoomsList(g)
                    } else {
                        b.showLeaderboard(g)
                    }
                    // Fonts are applied after the children are rebuilt, because the new views did
                    // not exist before.
                    FontManager.applyFontToViews(g)
                }
            }
            2 -> {
                val b = owner
                b.activity.navigateToPanel(Screen.FOCUS)
            }
            else -> {
                val b = owner
                // Creating a room needs Google sign-in first; the goal runs after sign-in.
                b.requireGoogleSignIn("create a study room", RoomDialogAction(b, b.currentContainer, 1))
            }
        }
    }
}
