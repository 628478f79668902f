package app.ui2

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ThemeToggleClickListener(
	val flagRef: Ref.BooleanRef,
	val leftLabel: TextView,
	val holder: PlannerFragment,
	val rightLabel: TextView,
	val mode: Int,
) : View.OnClickListener {
	/**
	 * All modes draw the same label styling, with the left label highlighted; they differ only in
	 * what they write to the shared flag.
	 */
	override fun onClick(view: View) {
		when (mode) {
			0 -> {
				// Modes 0 and 2 write false and modes 1 and else write true, and flagRef is shared
				// by reference, so the creator reads the choice after the click.
				flagRef.element = false
				val activity = holder.activity
				leftLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				leftLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				rightLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				// The right label gets the secondary text colour on a 20% tint of itself with 10f
				// corners, which marks it as the unselected side.
				rightLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
			1 -> {
				flagRef.element = true
				val activity = holder.activity
				leftLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				leftLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				rightLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				rightLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
			2 -> {
				flagRef.element = false
				val activity = holder.activity
				leftLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				leftLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				rightLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				rightLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
			else -> {
				flagRef.element = true
				val activity = holder.activity
				leftLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				leftLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				rightLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				rightLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
		}
	}
}
