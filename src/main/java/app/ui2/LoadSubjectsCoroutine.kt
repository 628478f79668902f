package app.ui2

import com.dorberix.JAI.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the day's focus total ([totalSecs]) with its subject to the leaderboard (DialogConfirmListener's sync). */
suspend fun MainActivity.syncFocusToLeaderboard(
    totalSecs: Long,
    subjectName: String,
    colorHex: String
) {
    // The total is narrowed to Int seconds; values outside Int range wrap around.
    withContext(Dispatchers.Default, LeaderboardUploadTask(this, subjectName, colorHex, totalSecs.toInt()))
}
