/*
 * Holds a list of study rooms paired with a Long timestamp.
 */
package app.ui2

data class CacheRecord(
    val timestamp: Long,
    val entries: List<StudyRoom>
)
