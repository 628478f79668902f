/*
 * Immutable record of one exam countdown, with optional subject, color and notes.
 */
package app.ui2

data class ExamCountdown(
    val id: String,
    val title: String,
    val targetDateStr: String,
    val targetTimestampMs: Long,
    val subjectId: String?,
    val colorHex: String?,
    val notes: String?
)
