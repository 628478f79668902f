package app.ui2

/** A leaderboard row as its profile dialog shows it: today's minutes, subject and status; [isSelf] marks this user. */
data class PartnerEntry(
    val userId: String,
    val displayName: String,
    val todayMinutes: Int,
    val subject: String?,
    val isStudying: Boolean,
    val isSelf: Boolean
)

/** The leaderboard screen shows a partner's profile and its opt-in card. */
typealias PartnerProfileController = LeaderboardView
/**
 * Another name for LeaderboardView, not a separate type.
 */
typealias LeaderboardPanel = LeaderboardView
