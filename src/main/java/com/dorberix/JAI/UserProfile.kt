package com.dorberix.JAI

/** The account's public profile as the profile editor holds it. */
data class UserProfile(val avatarUrl: String?, val dailyGoalMinutes: Int)
