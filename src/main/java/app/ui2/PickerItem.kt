/*
 * Immutable picker entry holding a name, an emoji, a hex color and an optional subject tag.
 */
package app.ui2

import com.dorberix.JAI.SubjectTag

data class PickerItem(
    val name: String,
    val emoji: String,
    val colorHex: String,
    val tag: SubjectTag?
)
