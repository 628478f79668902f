package app.ui2

/** Keys of the feedback records kept in the caller's preferences. */
object CrashLogStore {
    /** The same key FeedbackSubmitter writes, so both feedback flows share one cooldown. */
    const val KEY_LAST_SUGGESTION_SUBMIT_MS = "last_feedback_submission_epoch"
}
