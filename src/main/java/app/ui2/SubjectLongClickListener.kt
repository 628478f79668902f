/*
 * Serves two long-press roles, chosen by which public constructor is used. Mode 0 asks the
 * activity to confirm deleting a stored day that is not today. Mode 1 replaces a parent dialog
 * with a menu for one subject. Both constructors pack their arguments into three untyped slots,
 * and onLongClick casts them back by mode, so each constructor's slot order must match those
 * casts. Each menu button gets a SubjectMenuClickListener with the same new dialog, host and
 * subject, and a different code.
 */
package app.ui2

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import java.util.Date

/** Long-press handler: confirms deleting a past day, or opens the actions menu of a subject. */
class SubjectLongClickListener : View.OnLongClickListener {
    /**
     * 0 selects the day-deletion branch; any other value selects the subject menu.
     */
    private val mode: Int
    /**
     * The slots hold constructor arguments as Any; what each one holds depends on mode, and each
     * is read back with an unchecked cast.
     */
    private val firstPayload: Any?
    private val secondPayload: Any?
    private val thirdPayload: Any?

    private constructor(mode: Int, firstPayload: Any?, secondPayload: Any?, thirdPayload: Any?) {
        this.mode = mode
        this.firstPayload = firstPayload
        this.secondPayload = secondPayload
        this.thirdPayload = thirdPayload
    }

    /**
     * Mode 0 stores the date in the first slot, the second string in the second and the activity
     * in the third, which differs from the parameter order.
     */
    constructor(dateStr: String, activity: MainActivity, secondStr: String) : this(0, dateStr, secondStr, activity)

    /**
     * Mode 1 stores the dialog, host and subject in parameter order.
     */
    constructor(dialog: Dialog, host: ActivityHolder, subject: SubjectTag) : this(1, dialog, host, subject)

    override fun onLongClick(view: View): Boolean {
        when (mode) {
            0 -> {
                val date = firstPayload as String
                val act = thirdPayload as MainActivity
                // Today's entry cannot be deleted
                val today = act.dateKeyFmt.format(Date())
                // This is plain string equality, so dateStr must use dateKeyFmt's format for
                // today's entry to be recognised.
                if (date != today) {
                    act.confirmDeleteDay(date, secondPayload as String)
                    return true
                }
                // Returning false leaves the long press on today's row unconsumed.
                return false
            }
            else -> {
                val parentDialog = firstPayload as Dialog
                val host = secondPayload as ActivityHolder
                val subject = thirdPayload as SubjectTag
                // The parent dialog is closed before the menu is built. If anything below throws,
                // the exception is dropped and no menu appears, but the long press is still
                // reported as handled.
                parentDialog.dismiss()
                val act = host.activity
                try {
                    val manage = Dialog(act)
                    manage.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // A transparent window background lets the card's own rounded background
                    // define the visible corners.
                    manage.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    val layout = LinearLayout(act).apply {
                        orientation = LinearLayout.VERTICAL
                        background = act.themeCoordinator.cardBackground(24f)
                        setPadding(act.dp(20), act.dp(20), act.dp(20), act.dp(20))
                        // The width is 85% of the screen, capped at 360 dp. A 1080 px screen gives
                        // 918 px; at density 3 the cap is 1080 px, so 918 px is used.
                        val screenW = (act.resources.displayMetrics.widthPixels * 0.85f).toInt()
                        val maxW = act.dp(360)
                        layoutParams = LinearLayout.LayoutParams(if (screenW > maxW) maxW else screenW, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    val title = TextView(act).apply {
                        text = "${subject.iconEmoji} ${subject.name}"
                        textSize = 17f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(act.themeCoordinator.textColor)
                        gravity = Gravity.CENTER
                        setPadding(0, 0, 0, act.dp(14))
                    }
                    layout.addView(title)

                    val chapBtn = Button(act).apply {
                        text = "Chapters & Sub-Topics"
                        textSize = 13.5f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(act.themeCoordinator.textColor)
                        background = act.themeCoordinator.roundedBackground(
                            act.tintedColor(act.themeCoordinator.textColor, 30),
                            12f
                        )
                        // (-1, -2) are MATCH_PARENT and WRAP_CONTENT; the 10 dp bottom margin
                        // separates this button from the next one.
                        layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, 0, 0, act.dp(10)) }
                        // The three buttons differ only in the code passed: 3 here, 4 for edit and
                        // 5 for delete. Each receives the same manage dialog.
                        setOnClickListener(SubjectMenuClickListener(manage, host, subject, 3))
                    }
                    layout.addView(chapBtn)

                    val editBtn = Button(act).apply {
                        text = "Edit Subject"
                        textSize = 13.5f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(Color.WHITE)
                        val btnBg = GradientDrawable().apply {
                            // An unparsable colorHex makes Color.parseColor throw, and the theme's
                            // accent colour is used instead.
                            val colorVal = try { Color.parseColor(subject.colorHex) } catch (_: Exception) { act.themeCoordinator.accentColor }
                            setColor(colorVal)
                            cornerRadius = act.dp(12).toFloat()
                        }
                        background = btnBg
                        layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, 0, 0, act.dp(10)) }
                        setOnClickListener(SubjectMenuClickListener(manage, host, subject, 4))
                    }
                    layout.addView(editBtn)

                    // The subject whose id is "general" gets no delete button.
                    if (subject.id != "general") {
                        // The literal exceeds Int range, so Kotlin types it as a Long; toInt keeps
                        // the low 32 bits, including the alpha byte.
                        val deleteColor = 0xFFEF4444.toInt()
                        val deleteBtn = Button(act).apply {
                            text = "Delete Subject"
                            textSize = 13.5f
                            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                            setTextColor(deleteColor)
                            background = act.themeCoordinator.roundedBackground(
                                act.tintedColor(deleteColor, 30),
                                12f
                            )
                            // There is no bottom margin because this is the last button.
                            layoutParams = LinearLayout.LayoutParams(-1, -2)
                            setOnClickListener(SubjectMenuClickListener(manage, host, subject, 5))
                        }
                        layout.addView(deleteBtn)
                    }

                    manage.setContentView(layout)
                    manage.show()
                } catch (_: Exception) {
                }
                return true
            }
        }
    }
}
