package app.regex

import util.findMatch

class MatchNextFunction: (MatchResultImpl) -> MatchResultImpl? {
	override fun invoke(result: MatchResultImpl): MatchResultImpl? {
		val input = result.input
		val matcher = result.matcher
		// An empty match advances by one character so the search cannot stall
		val nextIndex = matcher.end() + (if (matcher.end() == matcher.start()) 1 else 0)
		return if (nextIndex <= input.length) {
			// A fresh matcher leaves the previous result's matcher unchanged.
			val nextMatcher = matcher.pattern().matcher(input)
			nextMatcher.findMatch(nextIndex, input)
		} else null
	}

	companion object {
		/**
		 * Holds no state, so one shared instance serves every caller.
		 */
		val NEXT_MATCH = MatchNextFunction()
	}
}
