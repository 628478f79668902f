/*
 * Suspends to fetch leaderboard data for the view's period, forwarding forceRefresh.
 */
package app.ui2

suspend fun LeaderboardView.requestSession(forceRefresh: Boolean) = LeaderboardSession.fetchLeaderboard(period, forceRefresh)
