/*
 * Immutable goal record with title, note, minute target, deletion flag, optional subject and
 * topic, scheduled days and creation time.
 */
package app.ui2

data class MatrixGoalItem(
    val id: String,
    val title: String,
    val note: String,
    val targetMinutes: Int,
    val isDeleted: Boolean,
    val subjectId: String?,
    val subTopic: String?,
    val scheduledDays: List<Any?>,
    val createdAt: Long
)
