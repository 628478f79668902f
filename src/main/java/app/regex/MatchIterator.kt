package app.regex

import java.util.NoSuchElementException
import sequence.MatchInput

/**
 * Splits text into the ranges between matches: for "a,b" with a finder matching "," the ranges are
 * 0..0 and 2..2.
 */
class MatchIterator(val input: MatchInput): Iterator<IntRange>{
	var range: IntRange? = null
	var matchEnd: Int = 0.coerceIn(0, input.text.length)
	var nextSearchIndex: Int = matchEnd
	// -1: next range not computed yet, 0: no more ranges, 1: range is ready
	var state: Int = -1

	fun computeNext() {
		val input = input
		val text = input.text

		if (nextSearchIndex < 0) {
			state = 0
			range = null
			return
		} else if (nextSearchIndex > input.text.length) {
			// Search index passed the end after an empty match; emit the trailing range once, then
			// stop.
			range = matchEnd..input.text.lastIndex
			nextSearchIndex = -1
		} else {
			val finder = input.finder

			val match = finder(text, nextSearchIndex)

			if (match == null) {
				range = matchEnd..input.text.lastIndex
				nextSearchIndex = -1
			} else {
				val (first, second) = match
				// Range runs from the end of the previous match up to, not including, this match's
				// start.
				range = matchEnd until first
				matchEnd = first + second
				// An empty match moves the search forward by one so the same position is not
				// matched again.
				nextSearchIndex = matchEnd + (if (second == 0) 1 else 0)
			}
		}

		state = 1
	}

	override fun hasNext(): Boolean {
		if (state == -1) computeNext()
		return state == 1
	}

	override fun next(): IntRange {
		if (state == -1) computeNext()
		if (state == 0) throw NoSuchElementException()
		val rangeNext = range as IntRange
		range = null
		state = -1
		return rangeNext
	}
}
