package com.dorberix.JAI

/**
 * One change of the timer's state at [timestamp]: STUDYING / MANUAL_FOCUS start focus time,
 * BREAK / MANUAL_BREAK start break time, IDLE ends both.
 */
data class TimelineEntry(
    val timestamp: Long,
    val state: String,
    val subjectId: String? = null,
    val subjectName: String? = null,
    val colorHex: String? = null
)
