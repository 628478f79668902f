/*
 * Chart slice holding a label, emoji, value and hex colour, and possibly bundling smaller slices;
 * the colour int and the label words are worked out once, at construction.
 */
package app.ui2

import android.graphics.Color

data class PieSlice(
    val label: String,
    val emoji: String,
    val value: Double,
    val colorHex: String,
    val subCount: Int,
    val bundledSlices: List<PieSlice>
) {
    constructor(label: String, emoji: String, value: Double, colorHex: String) : this(label, emoji, value, colorHex, 1, emptyList())

    val colorInt: Int = try {
        Color.parseColor(colorHex)
    } catch (e: Exception) {
        // Invalid hex falls back to 0, which is fully transparent black.
        0
    }

    /**
     * Splits on runs of whitespace, so "  Linear   Algebra " gives ["Linear", "Algebra"] and a
     * blank label gives an empty list.
     */
    val words: List<String> = label.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
}
