package app.ui

import android.app.DatePickerDialog
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ui2.AnimationUtils
import app.ui2.DateChangeListener
import app.ui2.DateKeyLambda
import app.ui2.TopicPickListener
import app.ui2.SelectionClickListener
import com.dorberix.JAI.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The study history of a day, a week or a month: ‹ and › step through the periods up to today,
 * the title picks a date.
 */
class HistoryScreen(val activity: MainActivity) {

    fun showHistory() {
        val theme = activity.themeCoordinator
        val keyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayKey = keyFmt.format(Date())
        val period = Ref.ObjectRef<String>().apply { element = "DAY" }
        val dateKey = Ref.ObjectRef<String>().apply { element = todayKey }
        val weekMonday = Ref.ObjectRef<Calendar>().apply { element = Calendar.getInstance() }
        val monthCal = Ref.ObjectRef<Calendar>().apply { element = Calendar.getInstance() }
        val displayFmt = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val weekFmt = SimpleDateFormat("d MMM", Locale.getDefault())
        val monthFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        fun label(text: String) = TextView(activity).apply {
            this.text = text
            textSize = 15f
            setTextColor(theme.accentColor)
            setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6))
        }
        val prev = label("‹")
        val title = label("")
        val next = label("›")
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        fun refresh() = refreshDateView(period, this, keyFmt, dateKey, todayKey, displayFmt, title, prev, next, weekMonday, weekFmt, monthFmt, monthCal, content)
        fun step(sign: Int) {
            val cal = Calendar.getInstance().apply { time = keyFmt.parse(dateKey.element)!! }
            when (period.element) {
                "DAY" -> cal.add(Calendar.DAY_OF_YEAR, sign)
                "WEEK" -> cal.add(Calendar.DAY_OF_YEAR, 7 * sign)
                else -> cal.add(Calendar.MONTH, sign)
            }
            val key = keyFmt.format(cal.time)
            dateKey.element = if (key > todayKey) todayKey else key
            refresh()
        }
        prev.setOnClickListener { step(-1) }
        next.setOnClickListener { step(1) }
        title.setOnClickListener {
            val cal = Calendar.getInstance().apply { time = keyFmt.parse(dateKey.element)!! }
            DatePickerDialog(activity, DateChangeListener(dateKey, this, keyFmt, period, todayKey, displayFmt, title, prev, next, weekMonday, weekFmt,
                monthFmt, monthCal, content), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        val root = LinearLayout(activity)
        val periods = LinearLayout(activity)
        renderOptions(periods, period, this, keyFmt, dateKey, todayKey, displayFmt, title, prev, next, weekMonday, weekFmt, monthFmt, monthCal, content)
        root.addView(periods)
        root.addView(LinearLayout(activity).apply { addView(prev); addView(title); addView(next) })
        root.addView(ScrollView(activity).apply { addView(content) })
        refresh()
        AnimationUtils.dialog(activity, theme, root).show()
    }

    companion object {
        /** Redraws [items] as rows in [container], the one in [ref] marked; a tap picks one (TopicPickListener 0). */
        @JvmStatic
        fun updateTopicList(container: LinearLayout, items: ArrayList<Any?>, ref: Ref.ObjectRef<String>, owner: HistoryScreen) =
            redraw(container, items, ref, owner, 0)

        /** Redraws [items] as chips in [container], the one in [ref] marked (TopicPickListener 1). */
        @JvmStatic
        fun updateTopicChips(container: LinearLayout, items: ArrayList<Any?>, ref: Ref.ObjectRef<String>, owner: HistoryScreen) =
            redraw(container, items, ref, owner, 1)

        private fun redraw(container: LinearLayout, items: ArrayList<Any?>, ref: Ref.ObjectRef<String>, owner: HistoryScreen, mode: Int) {
            val activity = owner.activity
            val theme = activity.themeCoordinator
            container.removeAllViews()
            items.forEach { item ->
                val selected = item == ref.element
                container.addView(TextView(activity).apply {
                    text = if (mode == 0) "${if (selected) "●" else "○"}  $item" else item.toString()
                    textSize = 13f
                    isSelected = selected
                    setTextColor(if (selected && mode != 0) Color.WHITE else theme.textColor)
                    if (mode != 0) background = theme.roundedBackground(if (selected) theme.accentColor else activity.tintedColor(theme.textColor, 24), 14f)
                    setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6))
                    setOnClickListener(TopicPickListener(ref, item.toString(), container, items, owner, mode))
                }, LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, 0, activity.dp(6), 0) })
            }
        }

        /** The periods (day, week, month) in [container], the one in [period] marked; a tap picks one (SelectionClickListener). */
        @JvmStatic
        fun renderOptions(container: LinearLayout, period: Ref.ObjectRef<String>, owner: HistoryScreen, keyFmt: SimpleDateFormat, dateKey: Ref.ObjectRef<String>,
                          todayKey: String, displayFmt: SimpleDateFormat, titleBtn: TextView, prevBtn: TextView, nextBtn: TextView,
                          weekMonday: Ref.ObjectRef<Calendar>, weekFmt: SimpleDateFormat, monthFmt: SimpleDateFormat,
                          monthCal: Ref.ObjectRef<Calendar>, content: LinearLayout) {
            val activity = owner.activity
            val theme = activity.themeCoordinator
            container.removeAllViews()
            listOf("DAY" to "Day", "WEEK" to "Week", "MONTH" to "Month").forEach { (key, name) ->
                container.addView(TextView(activity).apply {
                    text = name
                    textSize = 15f
                    setTextColor(if (key == period.element) Color.WHITE else theme.accentColor)
                    if (key == period.element) background = theme.roundedBackground(theme.accentColor, 14f)
                    setPadding(activity.dp(10), activity.dp(6), activity.dp(10), activity.dp(6))
                    setOnClickListener(SelectionClickListener(period, key, owner, this, container, keyFmt, dateKey, todayKey, displayFmt, titleBtn, prevBtn, nextBtn,
                        weekMonday, weekFmt, monthFmt, monthCal, content))
                })
            }
        }

        /**
         * Shows the period of [period] around [dateKey]: its title, whether › may go on (not past
         * [todayKey]), and each day's focus and break time in [content].
         */
        @JvmStatic
        fun refreshDateView(period: Ref.ObjectRef<String>, owner: HistoryScreen, keyFmt: SimpleDateFormat, dateKey: Ref.ObjectRef<String>,
                            todayKey: String, displayFmt: SimpleDateFormat, titleBtn: TextView, prevBtn: TextView, nextBtn: TextView,
                            weekMonday: Ref.ObjectRef<Calendar>, weekFmt: SimpleDateFormat, monthFmt: SimpleDateFormat,
                            monthCal: Ref.ObjectRef<Calendar>, content: LinearLayout) {
            val activity = owner.activity
            val date = keyFmt.parse(dateKey.element)!!
            weekMonday.element = Calendar.getInstance().apply {
                time = date
                add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
            }
            monthCal.element = Calendar.getInstance().apply { time = date; set(Calendar.DAY_OF_MONTH, 1) }
            val first: Calendar
            val days: Int
            when (period.element) {
                "DAY" -> { first = Calendar.getInstance().apply { time = date }; days = 1; titleBtn.text = displayFmt.format(date) }
                "WEEK" -> {
                    first = weekMonday.element.clone() as Calendar; days = 7
                    val end = (first.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
                    titleBtn.text = "${weekFmt.format(first.time)} – ${weekFmt.format(end.time)}"
                }
                else -> { first = monthCal.element.clone() as Calendar; days = first.getActualMaximum(Calendar.DAY_OF_MONTH); titleBtn.text = monthFmt.format(first.time) }
            }
            content.removeAllViews()
            var focusSum = 0L
            val rows = ArrayList<String>()
            repeat(days) {
                val key = keyFmt.format(first.time)
                if (key <= todayKey) {
                    val (focus, breaks) = DateKeyLambda(activity.statsEngine, keyFmt, 0)(first.time) as Pair<*, *>
                    focusSum += focus as Long
                    rows.add("${displayFmt.format(first.time)}   ${activity.formatGoalLabel(focus)} focus · ${activity.formatGoalLabel(breaks as Long)} break")
                }
                first.add(Calendar.DAY_OF_YEAR, 1)
            }
            nextBtn.isEnabled = keyFmt.format(first.time) <= todayKey
            nextBtn.alpha = if (nextBtn.isEnabled) 1f else 0.3f
            prevBtn.alpha = 1f
            (listOf("Total focus: ${activity.formatGoalLabel(focusSum)}") + rows).forEach {
                content.addView(TextView(activity).apply { text = it; textSize = 13f; setTextColor(activity.themeCoordinator.textColor); setPadding(0, activity.dp(4), 0, activity.dp(4)) })
            }
        }
    }
}
