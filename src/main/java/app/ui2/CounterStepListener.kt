/*
 * Handles the two step buttons of a planner goal range, which share one IntRef counter kept
 * between limit and zero. Mode 0 comes from the first constructor and decrements; mode 1 comes
 * from the second and increments. At a bound a click changes nothing. After a change, the new
 * count, the counter itself and all the planner views, maps and selections are passed to
 * PlannerFragment.refreshGoalRange, so that call decides what the panel shows.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.PlannerGoal
import com.dorberix.JAI.SubjectTag
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * Every field is only stored and forwarded; the refs and both maps stay owned by the caller and
 * are passed on as the same objects.
 */
class CounterStepListener private constructor(
    private val mode: Int,
    private val counterRef: Ref.IntRef,
    private val limit: Int,
    private val container: LinearLayout,
    private val owner: PlannerFragment,
    private val dateFormat: SimpleDateFormat,
    private val entries: LinkedHashMap<Long, PlannerSnapshot>,
    private val byMinutes: Boolean,
    private val rangeStart: Int,
    private val rangeEnd: Int,
    private val tagRef: Ref.ObjectRef<SubjectTag?>,
    private val slots: LinkedHashMap<Pair<Int, Int>, Long>,
    private val goal: PlannerGoal,
    private val label: TextView,
    private val summary: TextView,
    private val panel: LinearLayout
) : View.OnClickListener {

    // Steps the counter down, never below the limit
    constructor(
        counterRef: Ref.IntRef,
        limit: Int,
        container: LinearLayout,
        owner: PlannerFragment,
        dateFormat: SimpleDateFormat,
        entries: LinkedHashMap<Long, PlannerSnapshot>,
        byMinutes: Boolean,
        rangeStart: Int,
        rangeEnd: Int,
        tagRef: Ref.ObjectRef<SubjectTag?>,
        slots: LinkedHashMap<Pair<Int, Int>, Long>,
        goal: PlannerGoal,
        label: TextView,
        summary: TextView,
        panel: LinearLayout
    ) : this(0, counterRef, limit, container, owner, dateFormat, entries, byMinutes, rangeStart, rangeEnd, tagRef, slots, goal, label, summary, panel)

    // Steps the counter up, never above zero
    constructor(
        counterRef: Ref.IntRef,
        container: LinearLayout,
        owner: PlannerFragment,
        dateFormat: SimpleDateFormat,
        entries: LinkedHashMap<Long, PlannerSnapshot>,
        byMinutes: Boolean,
        limit: Int,
        rangeStart: Int,
        rangeEnd: Int,
        tagRef: Ref.ObjectRef<SubjectTag?>,
        slots: LinkedHashMap<Pair<Int, Int>, Long>,
        goal: PlannerGoal,
        label: TextView,
        summary: TextView,
        panel: LinearLayout
    ) : this(1, counterRef, limit, container, owner, dateFormat, entries, byMinutes, rangeStart, rangeEnd, tagRef, slots, goal, label, summary, panel)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                var count = counterRef.element
                // With limit -3, clicks from -1 give -2 then -3, and a third click leaves -3 and
                // skips the refresh.
                if (count > limit) {
                    count--
                    counterRef.element = count
                    PlannerFragment.refreshGoalRange(container, owner, dateFormat, entries, byMinutes, rangeStart, counterRef, limit, rangeEnd, tagRef, slots, goal, label, summary, panel, count)
                }
            }
            else -> {
                var count = counterRef.element
                // Zero is the upper bound: -1 becomes 0, and further clicks do nothing.
                if (count < 0) {
                    count++
                    counterRef.element = count
                    // Unlike the mode 0 call, limit and rangeStart trade argument positions here,
                    // so the two refreshGoalRange calls do not pass the same fields in the same
                    // slots.
                    PlannerFragment.refreshGoalRange(container, owner, dateFormat, entries, byMinutes, limit, counterRef, rangeStart, rangeEnd, tagRef, slots, goal, label, summary, panel, count)
                }
            }
        }
    }
}
