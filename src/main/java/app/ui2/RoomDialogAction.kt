/*
 * Runs one of several study-room UI actions, chosen by branch, when invoked as a no-argument
 * function. Branches 0 and 2 both clear the host's joined-room flag and redraw the room list in
 * the container. Branch 1 opens the create-room dialog. Any other value builds and shows the
 * join-room dialog. Both dialog paths pass in a new RoomDialogAction for the same host and
 * container, so their follow-up reuses this class's list-refresh branches.
 */
package app.ui2

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.Window
import android.widget.EditText
import app.ui.SwitchedRunnable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import views.DialogViews

class RoomDialogAction(
    private val host: StudyRoomsScreen,
    private val container: FrameLayout?,
    private val branch: Int
) : () -> Unit {
    override fun invoke() {
        when (branch) {
            0 -> {
                host.inJoinedRoom = false
                host.showRoomsList(container)
            }
            1 -> {
                // The create dialog receives a branch-0 action, which clears the flag and shows
                // the list in this same container when invoked.
                StudyRoomsScreen.showCreateRoomDialog(host, RoomDialogAction(host, container, 0))
            }
            2 -> {
                host.inJoinedRoom = false
                host.showRoomsList(container)
            }
            else -> {
                val activity = host.activity
                // Built before the dialog so the join button's listener can be handed this
                // branch-2 follow-up.
                val onJoined = RoomDialogAction(host, container, 2)
                val dialog = Dialog(activity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // The theme is read once here, so the fill and hint colours below are fixed for
                // the dialog's lifetime even if the theme changes while it is open.
                val isDark = activity.themeCoordinator.isDark()
                val accentColor = activity.themeCoordinator.accentColor
                val root = DialogViews.createVerticalLayout(1, activity)
                root.setBackground(activity.themeCoordinator.roundedDrawable(24.0f))
                // dpToPx turns density-independent sizes into pixels, so padding scales with
                // screen density.
                root.setPadding(host.dpToPx(22), host.dpToPx(20), host.dpToPx(22), host.dpToPx(20))
                
                val titleTextView = TextView(activity)
                titleTextView.setText("JOIN STUDY ROOM")
                titleTextView.setTextSize(11.5f)
                titleTextView.setLetterSpacing(0.12f)
                titleTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                titleTextView.setTextColor(accentColor)
                titleTextView.setPadding(0, 0, 0, host.dpToPx(6))
                
                // The returned description view is styled here and added to root, placing it after
                // whatever the helper did with the title.
                val descTextView = DialogViews.addDescription(root, titleTextView, activity, "Enter the 6-character room code shared by your study partner or group.", 13.0f)
                descTextView.setTextColor(activity.themeCoordinator.primaryTextColor)
                descTextView.setAlpha(0.8f)
                descTextView.setPadding(0, 0, 0, host.dpToPx(14))
                root.addView(descTextView)

                val codeInput = EditText(activity)
                codeInput.setHint("e.g. SILENT or K8M2P4")
                codeInput.setHintTextColor(if (isDark) -10193781 else -7035976)
                codeInput.setTextColor(activity.themeCoordinator.primaryTextColor)
                codeInput.setTextSize(16.0f)
                codeInput.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                codeInput.setGravity(Gravity.CENTER)
                // Input is capped at 10 characters and letters are upper-cased as typed, so
                // "silent" is entered as "SILENT"; no minimum length is enforced here.
                codeInput.setFilters(arrayOf(InputFilter.LengthFilter(10), InputFilter.AllCaps()))
                
                val codeBackground = GradientDrawable()
                codeBackground.setCornerRadius(host.dpToPx(12).toFloat())
                codeBackground.setColor(if (isDark) -14800581 else -920071)
                // Only the code field gets the 1dp accent stroke; the passcode field shares its
                // fill and corner radius but has no border.
                codeBackground.setStroke(host.dpToPx(1), accentColor)
                codeInput.setBackground(codeBackground)
                codeInput.setPadding(host.dpToPx(14), host.dpToPx(12), host.dpToPx(14), host.dpToPx(12))
                root.addView(codeInput)

                val passcodeInput = EditText(activity)
                passcodeInput.setHint("Passcode (optional if private)")
                passcodeInput.setHintTextColor(if (isDark) -10193781 else -7035976)
                passcodeInput.setTextColor(activity.themeCoordinator.primaryTextColor)
                passcodeInput.setTextSize(14.0f)

                val passcodeBackground = GradientDrawable()
                passcodeBackground.setCornerRadius(host.dpToPx(12).toFloat())
                passcodeBackground.setColor(if (isDark) -14800581 else -920071)
                passcodeInput.setBackground(passcodeBackground)
                passcodeInput.setPadding(host.dpToPx(14), host.dpToPx(10), host.dpToPx(14), host.dpToPx(10))
                
                // Width matches the parent and height wraps content; the top margin separates this
                // field from the code field above.
                val passcodeParams = LinearLayout.LayoutParams(-1, -2)
                passcodeParams.topMargin = host.dpToPx(8)
                passcodeInput.setLayoutParams(passcodeParams)
                root.addView(passcodeInput)

                val buttonRow = LinearLayout(activity)
                buttonRow.setOrientation(LinearLayout.HORIZONTAL)
                buttonRow.setGravity(Gravity.END)
                buttonRow.setPadding(0, host.dpToPx(16), 0, 0)

                // Cancel is a plain text view, dimmed to 0.7 alpha, so it reads as secondary to
                // the filled join button.
                val cancelButton = ViewHelpers.createText(activity, "Cancel", 14.0f)
                cancelButton.setTextColor(activity.themeCoordinator.primaryTextColor)
                cancelButton.setAlpha(0.7f)
                cancelButton.setPadding(host.dpToPx(14), host.dpToPx(10), host.dpToPx(14), host.dpToPx(10))
                cancelButton.setOnClickListener(CloseButtonClickListener(dialog, 9))
                buttonRow.addView(cancelButton)

                val joinButton = TextView(activity)
                joinButton.setText("Join Room")
                joinButton.setTextSize(14.0f)
                joinButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                joinButton.setTextColor(-1)

                val joinBackground = GradientDrawable()
                DialogViews.applyButtonStyle(joinBackground, host.dpToPx(12), accentColor, joinButton, joinBackground)
                joinButton.setPadding(host.dpToPx(18), host.dpToPx(10), host.dpToPx(18), host.dpToPx(10))
                // Both inputs, the host, the dialog and the branch-2 follow-up go to the listener,
                // so the code and passcode are read when the button is clicked, not when the
                // dialog is built.
                joinButton.setOnClickListener(MultiActionClickListener(codeInput, passcodeInput, host, dialog, onJoined, 2))
                
                buttonRow.addView(joinButton)
                // The helper's result may be null; only when it is not are the full-width,
                // wrap-height layout and the ColorDrawable(0) background applied.
                ViewHelpers.addDialogContent(root, buttonRow, dialog, root)?.let {
                    it.setLayout(-1, -2)
                    it.setBackgroundDrawable(ColorDrawable(0))
                }
                
                // The dialog is shown before the runnable is posted, so the queued runnable runs
                // after show() returns and the field is attached.
                dialog.show()
                // The keyboard opens on the code field once the dialog shows.
                codeInput.post(SwitchedRunnable(activity, 2, codeInput))
            }
        }
    }
}
