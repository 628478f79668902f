/*
 * Recomputes the manual time-adjustment panel on each invoke. It reads the stored focus and break
 * totals for the date in dateRef from SharedPreferences and, when that date is today, adds the
 * activity's live counters. It then repaints the date header, the two pairs of toggle tabs, the
 * mode tabs, the preset chips, the preview text and the confirm button. The Ref holders (dateRef,
 * isFocusMode, isBreakMode, mode, subjectRef) are read fresh on every call, so any change to them
 * shows up on the next invoke. The confirm button is disabled when the result would push focus
 * plus break past 86400 seconds.
 */
package app.ui2

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.MainActivity
import com.dorberix.JAI.SubjectTag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/*
 * Refreshes the time-adjustment panel: date header, focus/break and mode tabs,
 * preset chips, the preview text and the confirm button state.
 */
class FocusAdjustLambda(val dateRef: Ref.ObjectRef<String>, val todayDate: String, val prefs: SharedPreferences, val activity: MainActivity, val dateLabel: TextView, val isFocusMode: Ref.BooleanRef, val focusTab: TextView, val breakTab: TextView, val theme: ThemeCoordinator, val focusTabIndicator: TextView, val isBreakMode: Ref.BooleanRef, val breakTabLabel: TextView, val breakTabIndicator: TextView, val presetContainer: LinearLayout, val manualEntryLayout: LinearLayout, val mode: Ref.IntRef, val mode0Tab: TextView, val mode1Tab: TextView, val mode2Tab: TextView, val minutesInput: EditText, val subjectRef: Ref.ObjectRef<SubjectTag?>, val summaryText: TextView, val statusText: TextView, val confirmButton: Button, val dpConverter: DpToPx): Lambda<Unit>(0), () -> Unit {
    /**
     * The steps run in a fixed order: the totals come first because the header, the preview and
     * the 24-hour check all depend on them.
     */
    override fun invoke() {
        // Plain string equality on the date key, so any formatting difference between dateRef and
        // todayDate treats the day as past and drops the live counters.
        val isToday = dateRef.element == todayDate

        val focusKey = "${dateRef.element}_focus_total"
        val storedFocusTotal = prefs.getLong(focusKey, 0L)
        // Live seconds are added only for today, for example 3600 stored plus 900 live gives 4500
        // s.
        val liveStudy = if (isToday) activity.accumulatedStudy else 0L
        val currentFocusSecs = storedFocusTotal + liveStudy
        // Integer division drops leftover seconds, so 4559 s shows as 75 minutes.
        val currentFocusMins = currentFocusSecs / 60

        val breakKey = "${dateRef.element}_break_total"
        val storedBreakTotal = prefs.getLong(breakKey, 0L)
        val liveBreak = if (isToday) activity.currentBreakSeconds else 0L
        val currentBreakSecs = storedBreakTotal + liveBreak
        val currentBreakMins = currentBreakSecs / 60

        // The key is parsed as yyyy-MM-dd with Locale.US and re-formatted in the device locale. If
        // parsing throws, the raw key is shown instead.
        val displayDateStr = try {
            val parser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val dateObj = parser.parse(dateRef.element)
            val formatter = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault())
            formatter.format(dateObj ?: Date())
        } catch (e: Exception) {
            dateRef.element
        }
        // For other dates the raw key is appended in parentheses after the formatted date.
        dateLabel.text = if (isToday) {
            "📅 Today • ${displayDateStr}"
        } else {
            "📅 Target Date • ${displayDateStr} (${dateRef.element})"
        }

        // Only one of focusTab and breakTab is filled. The other is cleared and dimmed to the text
        // colour at alpha 140 of 255.
        if (isFocusMode.element) {
            focusTab.setTextColor(Color.WHITE)
            focusTab.background = GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(10).toFloat()
                setColor(theme.accentColor)
            }
            breakTab.setTextColor(Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
            breakTab.background = null
            focusTabIndicator.visibility = android.view.View.VISIBLE
        } else {
            breakTab.setTextColor(Color.WHITE)
            breakTab.background = GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(10).toFloat()
                setColor(Color.parseColor("#F43F5E"))
            }
            focusTab.setTextColor(Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
            focusTab.background = null
            focusTabIndicator.visibility = android.view.View.GONE
        }

        // isBreakMode decides which of breakTabLabel and breakTabIndicator is filled. It also
        // decides whether the preset chips or the manual entry layout is visible, never both.
        if (isBreakMode.element) {
            breakTabLabel.setTextColor(Color.WHITE)
            breakTabLabel.background = GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(9).toFloat()
                setColor(Color.parseColor("#38BDF8"))
            }
            breakTabIndicator.setTextColor(Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
            breakTabIndicator.background = null
            presetContainer.visibility = android.view.View.GONE
            manualEntryLayout.visibility = android.view.View.VISIBLE
        } else {
            breakTabIndicator.setTextColor(Color.WHITE)
            breakTabIndicator.background = GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(9).toFloat()
                setColor(theme.accentColor)
            }
            breakTabLabel.setTextColor(Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
            breakTabLabel.background = null
            presetContainer.visibility = android.view.View.VISIBLE
            manualEntryLayout.visibility = android.view.View.GONE
        }

        // Mode 1 maps to red and any mode other than 0 or 1 maps to blue. Mode 0 follows the
        // focus/break tab colour. This colour also fills mode0Tab and the enabled confirm button.
        val tabHighlightColor = if (mode.element == 1) {
            Color.parseColor("#EF4444") // Red
        } else if (mode.element != 0) {
            Color.parseColor("#38BDF8") // Blue
        } else {
            if (isFocusMode.element) theme.accentColor else Color.parseColor("#F43F5E")
        }

        mode0Tab.setTextColor(if (mode.element == 0) Color.WHITE else Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
        mode0Tab.background = if (mode.element == 0) {
            GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(10).toFloat()
                setColor(tabHighlightColor)
            }
        } else null

        mode1Tab.setTextColor(if (mode.element == 1) Color.WHITE else Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
        mode1Tab.background = if (mode.element == 1) {
            GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(10).toFloat()
                setColor(Color.parseColor("#EF4444"))
            }
        } else null

        mode2Tab.setTextColor(if (mode.element == 2) Color.WHITE else Color.argb(140, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor)))
        mode2Tab.background = if (mode.element == 2) {
            GradientDrawable().apply {
                cornerRadius = dpConverter.invoke(10).toFloat()
                setColor(Color.parseColor("#38BDF8"))
            }
        } else null

        // The chips are cleared before they are rebuilt, so repeated invokes do not stack
        // duplicate buttons.
        presetContainer.removeAllViews()

        // Only the mode 2 lists start at 0, so the total can be set to zero. Break presets are the
        // same list for modes 0 and 1.
        val presetButtons = if (mode.element == 2) {
            if (isFocusMode.element) listOf(0L, 30L, 60L, 120L, 240L) else listOf(0L, 5L, 15L, 30L, 60L)
        } else {
            if (isFocusMode.element) {
                if (mode.element == 0) listOf(15L, 30L, 45L, 60L, 120L) else listOf(10L, 15L, 30L, 45L, 60L)
            } else {
                if (mode.element == 0) listOf(5L, 10L, 15L, 20L, 30L) else listOf(5L, 10L, 15L, 20L, 30L)
            }
        }

        for (minutes in presetButtons) {
            val btn = Button(activity).apply {
                // Whole hours of 60 or more show as hours, so 120 gives "2h", while 90 gives "90m"
                // and 0 gives "0m".
                val labelText = if (minutes >= 60 && minutes % 60 == 0L) "${minutes / 60}h" else "${minutes}m"
                // Mode 1 chips get a minus prefix, mode 0 chips a plus, and mode 2 chips carry no
                // sign.
                text = if (mode.element == 1) "-$labelText" else if (mode.element == 0) "+$labelText" else "$labelText"
                textSize = 11f
                setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                val baseBtnColor = if (mode.element == 1) Color.parseColor("#EF4444") else if (mode.element == 2) Color.parseColor("#38BDF8") else theme.accentColor
                setTextColor(if (mode.element == 1) Color.parseColor("#EF4444") else if (mode.element == 2) Color.parseColor("#38BDF8") else theme.accentColor)
                // The chip background is the chip's text colour at alpha 40 of 255, giving a light
                // tint.
                background = theme.roundedBackground(Color.argb(40, Color.red(baseBtnColor), Color.green(baseBtnColor), Color.blue(baseBtnColor)), 10f)
                // A zero width with weight 1 makes the chips share the row width equally.
                layoutParams = LinearLayout.LayoutParams(0, dpConverter.invoke(36), 1f).apply {
                    setMargins(dpConverter.invoke(2).toInt(), 0, dpConverter.invoke(2).toInt(), 0)
                }
                // Each chip gets its own listener built from minutesInput and the chip's minute
                // value.
                setOnClickListener(MinutesPresetClickListener(minutesInput, minutes))
            }
            presetContainer.addView(btn)
        }

        // Empty or non-numeric input counts as 0 minutes.
        val typedMinutes = minutesInput.text.toString().toLongOrNull() ?: 0L
        var typedSecs = typedMinutes * 60L

        val selectedTarget = subjectRef.element
        // When no subject is selected, the preview text uses the fallback name.
        val targetName = selectedTarget?.name ?: "General Focus"

        val maxSecondsPerDay = 86400L
        // The room left is the day minus the other category's total. For example, in focus mode
        // with 7200 s of break, 79200 s remain, shown as 1320 mins or 22h 0m. A negative result is
        // shown as 0.
        val maxRemAllowed = maxSecondsPerDay - (if (isFocusMode.element) currentBreakSecs else currentFocusSecs)
        val maxRemAllowedMins = if (maxRemAllowed < 0) 0L else (maxRemAllowed / 60)

        var isLimitExceeded = false

        if (isFocusMode.element) {
            summaryText.text = "• Current Recorded Focus: ${currentFocusMins / 60}h ${currentFocusMins % 60}m (${currentFocusMins} mins)"
            // Mode 0 adds, mode 1 subtracts but never below zero, and any other mode replaces the
            // total. With 4500 s current and 90 minutes typed (5400 s), the results are 9900 s (2h
            // 45m), 0 s and 5400 s.
            val newTotalSecs = when (mode.element) {
                0 -> currentFocusSecs + typedSecs
                1 -> {
                    val subbed = currentFocusSecs - typedSecs
                    if (subbed < 0) 0L else subbed
                }
                else -> typedSecs
            }
            val newH = newTotalSecs / 3600
            val newM = (newTotalSecs % 3600) / 60
            // The limit counts both categories. With 7200 s of break, a new focus total of 80000 s
            // gives 87200, which is over 86400, so the preview switches to the error text.
            if (newTotalSecs > 86400L || (newTotalSecs + currentBreakSecs) > 86400L) {
                isLimitExceeded = true
                statusText.text = "❌ Exceeds 24 hours in a single day!\n• Maximum total allowable focus: ${maxRemAllowedMins / 60}h ${maxRemAllowedMins % 60}m (${maxRemAllowedMins} mins)"
                statusText.setTextColor(Color.parseColor("#EF4444"))
                confirmButton.text = "EXCEEDS 24-HOUR LIMIT"
            } else if (mode.element == 0) {
                statusText.text = "✨ Will add $typedMinutes" + "m to $targetName → New Focus Total: ${newH}h ${newM}m"
                statusText.setTextColor(theme.accentColor)
                confirmButton.text = "ADD $typedMinutes" + "m TO FOCUS"
            } else if (mode.element == 1) {
                statusText.text = "⚠️ Will deduct $typedMinutes" + "m from $targetName → New Focus Total: ${newH}h ${newM}m"
                statusText.setTextColor(Color.parseColor("#F59E0B"))
                confirmButton.text = "DEDUCT $typedMinutes" + "m FROM FOCUS"
            } else {
                statusText.text = "🎯 Will set total focus to $typedMinutes" + "m (${newH}h ${newM}m)"
                statusText.setTextColor(Color.parseColor("#38BDF8"))
                confirmButton.text = "SET FOCUS TOTAL TO $typedMinutes" + "m"
            }
        } else {
            // The break branch mirrors the focus branch with the two totals swapped, and its texts
            // leave out the subject name.
            summaryText.text = "• Current Recorded Break: ${currentBreakMins / 60}h ${currentBreakMins % 60}m (${currentBreakMins} mins)"
            val newTotalSecs = when (mode.element) {
                0 -> currentBreakSecs + typedSecs
                1 -> {
                    val subbed = currentBreakSecs - typedSecs
                    if (subbed < 0) 0L else subbed
                }
                else -> typedSecs
            }
            val newH = newTotalSecs / 3600
            val newM = (newTotalSecs % 3600) / 60
            // Here the new break total is checked together with the current focus total.
            if (newTotalSecs > 86400L || (newTotalSecs + currentFocusSecs) > 86400L) {
                isLimitExceeded = true
                statusText.text = "❌ Exceeds 24 hours in a single day!\n• Maximum total allowable break: ${maxRemAllowedMins / 60}h ${maxRemAllowedMins % 60}m (${maxRemAllowedMins} mins)"
                statusText.setTextColor(Color.parseColor("#EF4444"))
                confirmButton.text = "EXCEEDS 24-HOUR LIMIT"
            } else if (mode.element == 0) {
                statusText.text = "☕ Will add $typedMinutes" + "m → New Break Total: ${newH}h ${newM}m"
                statusText.setTextColor(Color.parseColor("#F43F5E"))
                confirmButton.text = "ADD $typedMinutes" + "m TO BREAK"
            } else if (mode.element == 1) {
                statusText.text = "⚠️ Will deduct $typedMinutes" + "m → New Break Total: ${newH}h ${newM}m"
                statusText.setTextColor(Color.parseColor("#F59E0B"))
                confirmButton.text = "DEDUCT $typedMinutes" + "m FROM BREAK"
            } else {
                statusText.text = "🎯 Will set total break to $typedMinutes" + "m (${newH}h ${newM}m)"
                statusText.setTextColor(Color.parseColor("#38BDF8"))
                confirmButton.text = "SET BREAK TOTAL TO $typedMinutes" + "m"
            }
        }

        // Outside mode 2, at least one typed minute is needed. In mode 2, 0 minutes is a valid
        // target for setting the total to zero. A limit breach always disables the button.
        val enabled = !isLimitExceeded && (typedMinutes > 0 || mode.element == 2)
        confirmButton.isEnabled = enabled
        confirmButton.alpha = if (enabled) 1.0f else 0.5f
        confirmButton.background = GradientDrawable().apply {
            cornerRadius = dpConverter.invoke(14).toFloat()
            // The button turns slate grey when the limit is exceeded. Otherwise it takes the mode
            // colour chosen above.
            setColor(if (isLimitExceeded) Color.parseColor("#475569") else tabHighlightColor)
        }
    }
}
