package app.regex

import java.io.Serializable
import java.util.regex.Pattern

class CompiledRegex(source: String) : Serializable {
	/**
	 * Compiled once at construction; an invalid source throws PatternSyntaxException here.
	 */
	val pattern: Pattern = Pattern.compile(source)
	override fun toString() = pattern.toString()
}
