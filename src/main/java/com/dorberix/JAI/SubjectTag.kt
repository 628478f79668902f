package com.dorberix.JAI

/** A subject that study time is tagged with. */
data class SubjectTag(val id: String, val name: String, val colorHex: String, val iconEmoji: String)
