package app.ui2

import com.dorberix.JAI.MainActivity

/**
 * Ignores both the string argument and kind; every call opens the focus panel.
 */
class FocusPanelCallback(
    val owner: ActivityHolder,
    val kind: Int
) : (String) -> Unit {
    override fun invoke(p1: String) {
        val main = owner.activity as MainActivity
        main.navigateToPanel(Screen.FOCUS)
    }
}
