package app.ui2

/**
 * Immutable value holding a countdown's past/today flags, day, week and month totals, a
 * month-day-hour-minute split and two display strings.
 */
data class ExamCountdownBreakdown(
    val isPast: Boolean,
    val isToday: Boolean,
    val daysAgo: Long,
    val totalDays: Long,
    val totalWeeks: Double,
    val totalMonths: Double,
    val monthsPart: Long,
    val daysPart: Long,
    val hoursPart: Long,
    val minsPart: Long,
    val mainHeadline: String,
    val readableSubtitle: String
)
