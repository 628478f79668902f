/*
 * Handles an emoji picked by the user: stores it in the shared ref, adds it to the list, and
 * rebuilds the emoji row through the ActivityHolder method chosen by index.
 */
package app.ui2

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class EmojiSelectionLambda(
    private val index: Int,
    private val picker: ActivityHolder,
    private val emojiLayout: LinearLayout,
    private val allEmojis: ArrayList<String>,
    private val emojiRef: Ref.ObjectRef<String>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        emojiRef.element = emoji
        // The check keeps an emoji picked again from being added twice.
        if (emoji !in allEmojis) allEmojis.add(emoji)
        when (index) {
            0 -> ActivityHolder.refreshEmojis(
                emojiLayout,
                allEmojis,
                emojiRef,
                picker
            )
            else -> ActivityHolder.refreshEmojisAlt(
                emojiLayout,
                allEmojis,
                emojiRef,
                picker
            )
        }
    }
}
