package com.dorberix.JAI

/**
 * A subject a session can be tagged with: a built-in one, or a custom one kept in the
 * `custom_subjects_json` preference (see app.ui2.SubjectStore).
 */
data class SubjectTag(
    val id: String,
    val name: String,
    val iconEmoji: String,
    val colorHex: String,
    val isCustom: Boolean = false
) {
    /** Its emoji and name, as the app's lists and chips show it. */
    val label: String get() = "$iconEmoji $name"
}
