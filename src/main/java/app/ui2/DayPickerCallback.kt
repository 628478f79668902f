package app.ui2

import java.text.SimpleDateFormat
import java.util.Locale

// Formats the given date for display and opens the day detail dialog.
class DayPickerCallback(
    private val parser: SimpleDateFormat,
    private val screen: DashboardController,
    private val mode: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val dateStr = value as String
        // A date that does not parse is not an error; the raw string is used as the label.
        val parsed = try { parser.parse(dateStr) } catch (_: Exception) { null }
        // The display format follows the device locale, so month names are localised.
        val label = parsed?.let { SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(it) } ?: dateStr
        screen.activity.showDayDialog(dateStr, label)
    }
}
