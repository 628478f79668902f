/*
 * One-argument function that forwards a date key to owner.host.resolveGoalFor; every kind, whether
 * 0, 1 or any other value, makes that same call.
 */
package app.ui2

import kotlin.jvm.internal.Lambda

internal class ResolveGoalFunction(
    private val owner: DashboardController,
    private val kind: Int,
) : Lambda<String>(1), (String) -> String {
    override fun invoke(dateKey: String): String =
        when (kind) {

            0 -> owner.host.resolveGoalFor(dateKey)

            1 -> owner.host.resolveGoalFor(dateKey)

            else -> owner.host.resolveGoalFor(dateKey)
        }
}
