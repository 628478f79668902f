package com.dorberix.JAI

/** A stretch of focus or break time read from the timeline; a [running] one ends now. */
data class BlockInfo(
    val startMs: Long,
    val endMs: Long,
    val secs: Long,
    val subjectId: String?,
    val subjectName: String?,
    val colorHex: String?,
    val running: Boolean
)
