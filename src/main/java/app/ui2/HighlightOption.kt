/*
 * Immutable value holding a key plus a title and a subtitle.
 */
package app.ui2

data class HighlightOption(val key: String, val title: String, val subtitle: String)
