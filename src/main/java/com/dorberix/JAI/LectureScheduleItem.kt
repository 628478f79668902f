package com.dorberix.JAI

import java.util.UUID

/** One class of the lecture timetable (StudyTimerPrefs `lecture_schedules_json`); start and end read "hh:mm AM". */
data class LectureScheduleItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val start: String,
    val end: String,
    val tag: String? = null,
    val completed: Boolean = false
)
