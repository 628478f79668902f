/*
 * Immutable description of one font choice, carrying its system family name, style and sample
 * text.
 */
package app.ui2

data class AppFontItem(
    val id: String,
    val displayName: String,
    val category: String,
    val sampleText: String,
    val systemFamily: String,
    val style: Int
)

/** FontManager names its entries FontEntry. */
typealias FontEntry = AppFontItem
