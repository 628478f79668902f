/*
 * A zero-argument callback whose mode picks the action on the held ActivityHolder: mode 0 calls
 * refresh, and any other mode calls update with false.
 */
package app.ui2

import kotlin.jvm.internal.Lambda

class SubjectSavedAction : Lambda<Unit>, () -> Unit {

    private val target: ActivityHolder

    private val mode: Int

    override fun invoke() {
        when (this.mode) {
            0 -> {
                this.target.refresh()
            }

            else -> {
                this.target.update(false)
            }
        }
    }

    constructor(target: ActivityHolder, mode: Int) : super(0) {
        this.mode = mode
        this.target = target
    }
}
