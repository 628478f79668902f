/*
 * Click listener for a two-label toggle on the stats view. Mode 0 sets the shared expanded flag to
 * true and passes true to styleToggleLabel for labelOne and false for labelTwo. Any other mode
 * sets the flag to false and swaps those values. Both branches then rebuild the stats blocks from
 * the same snapshot, labels and views, so the flag must be written before renderStatsBlocks reads
 * it.
 */
package app.ui2

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorberix.JAI.StatsSnapshot
import kotlin.jvm.internal.Ref

class StatsToggleListener(
    val expandedFlag: Ref.BooleanRef,
    val labelOne: TextView,
    val labelTwo: TextView,
    val host: PlannerFragment,
    val snapshot: StatsSnapshot,
    val blockRow: LinearLayout,
    val blockLabels: Array<out String?>,
    val startLabelView: TextView,
    val scrollView: HorizontalScrollView,
    val startLabels: Array<out String?>,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) = when (this.mode) {
        0 -> {
            // The flag is a Ref.BooleanRef passed by reference, so setting element changes what
            // renderStatsBlocks and anyone else holding the box will see.
            this.expandedFlag.element = true
            PlannerFragment.styleToggleLabel(this.host, this.labelOne, true);

            PlannerFragment.styleToggleLabel(
                this.host,
                this.labelTwo,
                false
            )
            PlannerFragment.renderStatsBlocks(
                this.expandedFlag,
                this.snapshot,
                this.blockRow,
                this.host,
                this.blockLabels,
                this.startLabelView,
                this.scrollView,
                this.startLabels
            )
        }

        else -> {
            // This mirrors mode 0, with the flag and both label states reversed.
            this.expandedFlag.element = false
            PlannerFragment.styleToggleLabel(this.host, this.labelOne, false);

            PlannerFragment.styleToggleLabel(
                this.host,
                this.labelTwo,
                true
            )
            PlannerFragment.renderStatsBlocks(
                this.expandedFlag,
                this.snapshot,
                this.blockRow,
                this.host,
                this.blockLabels,
                this.startLabelView,
                this.scrollView,
                this.startLabels
            )
        }
    }
}
