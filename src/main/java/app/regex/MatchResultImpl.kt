package app.regex

import java.util.regex.Matcher

class MatchResultImpl(
	val matcher: Matcher,
	val input: String
) {
	/**
	 * Built on first access and reused afterwards.
	 */
	var groupsCache: List<String?>? = null
	val groups: List<String?>
		get() {
			if (groupsCache == null) {
				groupsCache = MatchGroupList(this)
			}
			return groupsCache!!
		}
}
