package com.dorberix.JAI

/** A subject the user studies (smallest version for the feedback report; issue 6 owns it). */
data class SubjectTag(
    val id: String,
    val name: String,
    val iconEmoji: String = "📚",
    val colorHex: String = "#4F6BED",
    val isCustom: Boolean = false
)
