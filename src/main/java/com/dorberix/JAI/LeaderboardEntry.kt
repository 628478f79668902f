package com.dorberix.JAI

/** One ranked row of the leaderboard. */
data class LeaderboardEntry(
    val rank: Int,
    val userId: String,
    val userName: String,
    val totalSeconds: Int,
    val subject: String = ""
)
