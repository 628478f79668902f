/*
 * Opens the owning view's profile dialog for the bound leaderboard entry when its row is clicked.
 */
package app.ui2

import android.view.View
import com.dorberix.JAI.LeaderboardEntry

/**
 * Click listener that shows a leaderboard entry's profile dialog.
 */
class LeaderboardEntryClickListener(
    private val owner: LeaderboardView,
    private val entry: LeaderboardEntry,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // All three branches make the same call, so mode does not change the outcome.
        when (mode) {
            0 -> owner.showProfileDialog(entry)
            1 -> owner.showProfileDialog(entry)
            else -> owner.showProfileDialog(entry)
        }
    }
}
