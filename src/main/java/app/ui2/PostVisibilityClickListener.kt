package app.ui2

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PostVisibilityClickListener(
	val postRef: Ref.BooleanRef,
	val clickedLabel: TextView,
	val holder: PlannerFragment,
	val otherLabel: TextView,
	val mode: Int,
) : View.OnClickListener {
	/**
	 * All modes draw the same label styling, with the clicked label highlighted; they differ only in
	 * what they write to the shared flag.
	 */
	override fun onClick(view: View) {
		when (mode) {
			0 -> {
				// Modes 0 and 2 write false and modes 1 and else write true, and postRef is shared
				// by reference, so the creator reads the choice after the click.
				postRef.element = false
				val activity = holder.activity
				clickedLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				clickedLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				otherLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				// The other label gets the secondary text colour on a 20% tint of itself with 10f
				// corners, which marks it as the unselected side.
				otherLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
			1 -> {
				postRef.element = true
				val activity = holder.activity
				clickedLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				clickedLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				otherLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				otherLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
			2 -> {
				postRef.element = false
				val activity = holder.activity
				clickedLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				clickedLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				otherLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				otherLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
			else -> {
				postRef.element = true
				val activity = holder.activity
				clickedLabel.setTextColor(activity.themeCoordinator.primaryTextColor)
				clickedLabel.background = activity.rippleBackground(activity.themeCoordinator.accentColor)
				otherLabel.setTextColor(activity.themeCoordinator.secondaryTextColor)
				otherLabel.background = activity.themeCoordinator.roundedBackground(
					activity.tintedColor(activity.themeCoordinator.secondaryTextColor, 20),
					10f,
				)
			}
		}
	}
}
