/*
 * Each click moves a shared day offset forward by 30 and asks DashboardController to redraw the
 * calendar, passing back the values this listener was built with.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap

internal class CalendarDayClickListener(
    private val dayOffset: Ref.IntRef,
    private val container: LinearLayout,
    private val calendar: Calendar,
    private val owner: DashboardController,
    private val dayItems: List<Any>,
    private val dateFormat: SimpleDateFormat,
    private val showWeekends: Boolean,
    private val columns: Int,
    private val counts: LinkedHashMap<Any, Any>,
    private val limit: Int,
    private val dialog: Dialog,
    private val enabled: Boolean,
    private val monthFormat: SimpleDateFormat
    ) : View.OnClickListener {
    override fun onClick(v: View) {
    // The offset is a Ref.IntRef shared with refreshCalendar, so the change lasts across clicks:
    // two clicks from 0 give 30, then 60.
    dayOffset.element += 30
        DashboardController.refreshCalendar(
    container, dayOffset, calendar, owner, dayItems, dateFormat,
    showWeekends, columns, counts, limit, dialog, enabled, monthFormat, 0
    )
    } }
