/*
 * Handles three kinds of dashboard clicks, picked by the constructor used. Mode 0 opens a dialog
 * for adding a goal to yesterday's list, mode 1 clears the chosen schedule days and redraws their
 * chips, and mode 2 switches the days filter for a chart. The untyped fields dataSource,
 * selection, host and chipRow hold different objects per mode and onClick casts them back, so the
 * constructor alone fixes their meaning. index is the chip or option position the listener was
 * made for.
 */
package app.ui2

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import util.FormatUtils

class YesterdayGoalClickListener : View.OnClickListener {
    // Selects which of the three click actions this listener performs
    val mode: Int
    /**
     * dataSource is a DashboardController in all three constructors. By mode, selection holds the
     * goal list, the selected-day set or the filter labels; host holds the container, the schedule
     * chip row or the filter options; chipRow holds the goal map, the day names or the chart
     * callback ref.
     */
    val dataSource: Any
    val selection: Collection<*>
    val host: Any
    val chipRow: Any
    val index: Int

    constructor(
        index: Int,
        host: LinearLayout,
        selection: ArrayList<*>,
        chipRow: HashMap<*, *>,
        dataSource: DashboardController
    ) {
        mode = 0
        this.dataSource = dataSource
        this.selection = selection
        this.host = host
        this.chipRow = chipRow
        this.index = index
    }

    constructor(
        index: Int,
        host: LinearLayout,
        chipRow: List<*>,
        selection: MutableSet<*>,
        dataSource: DashboardController
    ) {
        mode = 1
        this.selection = selection
        this.host = host
        this.dataSource = dataSource
        this.chipRow = chipRow
        this.index = index
    }

    constructor(
        dataSource: DashboardController,
        host: List<Int>,
        index: Int,
        chipRow: Ref.ObjectRef<*>,
        selection: ArrayList<TextView>
    ) {
        mode = 2
        this.dataSource = dataSource
        this.host = host
        this.index = index
        this.chipRow = chipRow
        this.selection = selection
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val controller = dataSource as DashboardController
                val goals = selection as ArrayList<SubTopicState>
                val container = host as LinearLayout
                val goalViews = chipRow as HashMap<String, Boolean>
                val activity = controller.mainActivity
                // The dialog is built in code on each click as a vertical column holding a title,
                // a name input and a row with Cancel and Add Goal buttons, themed from the
                // activity's themeCoordinator.
                val dialog = Dialog(activity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val root = LinearLayout(activity)
                root.setOrientation(1)
                val dialogPad = activity.dp(20)
                // The left padding is the value returned by ViewHelpers.setThemedBackground, which
                // also receives root. Top and bottom padding use 18 dp and right padding uses 20
                // dp.
                root.setPadding(ViewHelpers.setThemedBackground(
                    activity,
                    24.0f,
                    root,
                    20
                ), activity.dp(18), dialogPad, activity.dp(18))
                val title = FormatUtils.createTextView(activity, "Add Yesterday's Goal")
                FormatUtils.styleText(title, activity.themeCoordinator.accentColor, 15.0f, "sans-serif-medium", 1)
                title.setPadding(0, 0, 0, activity.dp(12))
                val input = EditText(activity)
                input.setHint("Goal name (e.g. Math homework)")
                input.setTextColor(activity.themeCoordinator.textColor)
                // The hint and the field background use tinted versions of the text colour, at
                // levels 100 and 30.
                input.setHintTextColor(activity.tintedColor(activity.themeCoordinator.textColor, 100))
                input.setBackground(activity.themeCoordinator.roundedBackground(
                    activity.tintedColor(activity.themeCoordinator.textColor, 30),
                    10.0f
                ))
                input.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
                val inputLp = LinearLayout.LayoutParams(-1, -2)
                inputLp.setMargins(0, 0, 0, activity.dp(14))
                input.setLayoutParams(inputLp)
                val btnRow = LinearLayout(activity)
                btnRow.setOrientation(0)
                btnRow.setGravity(8388613)
                val cancel = Button(activity)
                cancel.setText("Cancel")
                cancel.setTextColor(activity.tintedColor(activity.themeCoordinator.textColor, 180))
                cancel.setTextSize(12.0f)
                cancel.setBackground(activity.themeCoordinator.roundedBackground(
                    activity.tintedColor(activity.themeCoordinator.textColor, 25),
                    10.0f
                ))
                cancel.setOnClickListener(CloseButtonClickListener(dialog, 28))
                val cancelLp = LinearLayout.LayoutParams(-2, activity.dp(38))
                cancelLp.setMargins(0, 0, activity.dp(8), 0)
                cancel.setLayoutParams(cancelLp)
                val add = Button(activity)
                add.setText("Add Goal")
                add.setTextColor(-1)
                add.setTextSize(12.0f)
                add.setTypeface(Typeface.create("sans-serif-medium", 1))
                val addBg = GradientDrawable()
                addBg.setCornerRadius(activity.dp(10).toFloat())
                addBg.setColor(activity.themeCoordinator.accentColor)
                add.setBackground(addBg)
                val addLp = LinearLayout.LayoutParams(-2, activity.dp(38))
                add.setLayoutParams(addLp)
                // Adding is handed to GoalSubTopicChipListener, which receives the input field,
                // goal list, dialog, container, controller, goal map and index. Reading the typed
                // name and updating the list happen there.
                add.setOnClickListener(GoalSubTopicChipListener(
                    input,
                    goals,
                    dialog,
                    container,
                    controller,
                    goalViews,
                    index
                ))
                btnRow.addView(cancel)
                btnRow.addView(add)
                root.addView(title)
                root.addView(input)
                root.addView(btnRow)
                dialog.setContentView(root)
                // getWindow may return null. When a window is present, its background is made
                // transparent so only root's background is drawn. Its width is set to 88% of the
                // screen, so a 1080 px screen gives 950 px, and its height wraps the content.
                val window = dialog.getWindow()
                if (window != null) {
                    window.setBackgroundDrawable(ColorDrawable(0))
                    val widthPixels = activity.getResources().getDisplayMetrics().widthPixels
                    window.setLayout((widthPixels * 0.88f).toInt(), -2)
                }
                dialog.show()
            }
            1 -> {
                val selectedDays = selection as MutableSet<Int>
                val scheduleChipRow = host as LinearLayout
                val controller = dataSource as DashboardController
                val scheduleDaysList = chipRow as List<String>
                // Every selected day is removed before the schedule chips for index are redrawn,
                // so this click resets the day selection.
                selectedDays.clear()
                DashboardController.renderScheduleChips(
                    index,
                    scheduleChipRow,
                    scheduleDaysList,
                    selectedDays,
                    controller
                )
            }
            else -> {
                val controller = dataSource as DashboardController
                val filterOptions = host as List<Int>
                val buildChartRef = chipRow as Ref.ObjectRef<((Int) -> Unit)?>
                val filterLabels = selection as ArrayList<TextView>
                val activity = controller.mainActivity
                val currentFilter = activity.selectedDaysFilter
                // Clicking the filter that is already selected does nothing. Otherwise the new
                // value is stored on the activity and in prefs under selected_days_filter before
                // the labels are restyled.
                if (currentFilter != filterOptions[index]) {
                    activity.selectedDaysFilter = filterOptions[index]
                    controller.prefs().edit().putInt("selected_days_filter", activity.selectedDaysFilter).apply()
                    // Each option's label is restyled by position. The selected one gets the
                    // accent colour, full alpha, the selected typeface and a rounded tinted
                    // background; the others get the text colour, 0.65 alpha and no background. A
                    // label missing at that index is skipped.
                    for (i in 0 until filterOptions.size) {
                        val selected = activity.selectedDaysFilter == filterOptions[i]
                        val label = filterLabels.getOrNull(i)
                        if (label != null) {
                            label.setTextColor(
                                if (selected) activity.themeCoordinator.accentColor
                                else activity.themeCoordinator.textColor
                            )
                            label.setAlpha(if (selected) 1.0f else 0.65f)
                            label.setTypeface(activity.themeCoordinator.typefaceFor(selected))
                            label.setBackground(
                                if (selected) activity.themeCoordinator.roundedBackground(
                                    activity.tintedColor(activity.themeCoordinator.accentColor, 110),
                                    20.0f
                                ) else null
                            )
                        }
                    }
                    // The chart is rebuilt with the new filter through the callback in
                    // buildChartRef. If that callback has not been set, the click throws
                    // UninitializedPropertyAccessException after the new filter has already been
                    // saved.
                    val buildChartFn = buildChartRef.element
                        ?: throw UninitializedPropertyAccessException(
                            "lateinit property buildChartFn has not been initialized"
                        )
                    buildChartFn(activity.selectedDaysFilter)
                }
            }
        }
    }
}
