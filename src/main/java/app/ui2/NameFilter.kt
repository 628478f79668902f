package app.ui2

/** A name as checked by [NameFilter]: [name] is the cleaned name, [reason] why it is refused. */
data class NameCheck(val allowed: Boolean, val name: String, val reason: String?)

/** Checks display and subject names against blocked words. */
object NameFilter {
    private val blocked = listOf("fuck", "shit", "bitch", "cunt", "asshole", "bastard", "dick", "slut", "whore", "nigger", "faggot")

    /** Trims and collapses spaces; refuses a name with a blocked word (ignoring case), alone or with a plural s. */
    fun check(raw: String): NameCheck {
        // Trims and collapses runs of whitespace, so "  Ann   Lee " becomes "Ann Lee".
        val name = raw.trim().replace(Regex("\\s+"), " ")
        // Any non-letter, accented letters included, splits words. A blocked word counts only as a
        // whole word, or as one plus a single s.
        val word = name.lowercase().split(Regex("[^a-z]+")).firstOrNull { it in blocked || it.removeSuffix("s") in blocked }
        // reason is null exactly when the name is allowed.
        return NameCheck(word == null, name, word?.let { "Name contains inappropriate words \uD83D\uDEE1\uFE0F" })
    }
}
