package app.ui2

import com.dorberix.JAI.MainActivity
import kotlinx.coroutines.CoroutineScope

/** The leaderboard call of [syncFocusToLeaderboard]: today's [seconds] with the subject studied; false when it fails. */
class LeaderboardUploadTask(
    private val activity: MainActivity,
    private val subjectName: String,
    private val colorHex: String,
    private val seconds: Int
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The Boolean comes straight from submitLeaderboardTime. The scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        StudyRoomStore.submitLeaderboardTime(activity, subjectName, colorHex, seconds)
}
