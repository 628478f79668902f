/*
 * Callback that ignores its string argument and opens the focus panel.
 */
package app.ui2

class FocusPanelCallback(
    val owner: ActivityHolder,
    val kind: Int
) : (String) -> Unit {
    override fun invoke(p1: String) {
        owner.activity.navigateToPanel(Screen.FOCUS)
    }
}
