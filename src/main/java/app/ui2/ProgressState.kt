/*
 * Immutable snapshot of a progress display: active flag, optional label, text and an integer
 * progress.
 */
package app.ui2

internal class ProgressState(
    val active: Boolean,
    val label: String?,
    val progressText: String,
    val progress: Int
)
