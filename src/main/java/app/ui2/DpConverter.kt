package app.ui2

import com.dorberix.JAI.MainActivity

/** Converts dp to pixels for a dialog's views; [kind] names the dialog that made it. */
class DpConverter(val kind: Int, val activity: MainActivity) : (Int) -> Int {
    /**
     * The kind plays no part in the conversion; every converter gives the same pixels.
     */
    override fun invoke(value: Int): Int = activity.dp(value)
}

/** A dp-to-pixel converter as the dialog helpers take it. */
typealias DpToPx = (Int) -> Int
