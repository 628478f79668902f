/*
 * Lays out a horizontal row of equal-width tabs, each an icon above a label, from a list of
 * destinations. setTabs rebuilds the row and remembers the destinations. selectTab colours the
 * chosen tab with the accent colour and the rest grey. showSelected maps a screen to its tab
 * index. Taps go through TabClickListener with the tab's index and destination.
 */
package app.ui2

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The main bottom navigation: one tab per destination; a tap selects it and calls
 * tabSelectedListener (TabClickListener).
 */
class BottomTabBar(context: Context, private val theme: ThemeCoordinator) : LinearLayout(context) {
    /**
     * -1 means no tab is chosen yet; setTabs raises it to 0, so the first build selects the first
     * tab.
     */
    @JvmField
    var selectedIndex: Int = -1

    @JvmField
    var tabSelectedListener: ((Screen) -> Unit)? = null

    private val tabs = mutableListOf<TabDestination>()

    init {
        orientation = HORIZONTAL
        setBackgroundColor(theme.cardColor)
    }

    fun setTabs(destinations: List<TabDestination>) {
        removeAllViews()
        tabs.clear()
        tabs.addAll(destinations)
        val pad = (8 * resources.displayMetrics.density).toInt()
        destinations.forEachIndexed { index, destination ->
            val tab = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                setPadding(0, pad, 0, pad)
                addView(ImageView(context).apply { setImageResource(destination.iconRes) },
                    LayoutParams(pad * 3, pad * 3))
                addView(TextView(context).apply { text = destination.label; textSize = 11f; gravity = Gravity.CENTER })
                contentDescription = destination.label
                setOnClickListener(TabClickListener(this@BottomTabBar, index, destination))
            }
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // Keeps the previous choice across rebuilds; an index past the new tab count leaves every
        // tab grey.
        selectTab(selectedIndex.coerceAtLeast(0))
    }

    fun selectTab(index: Int) {
        selectedIndex = index
        for (i in 0 until childCount) {
            // Relies on the child order from setTabs, icon at 0 and label at 1; any other child
            // here would fail these casts.
            val tab = getChildAt(i) as LinearLayout
            val color = if (i == index) theme.accentColor else Color.GRAY
            (tab.getChildAt(0) as ImageView).setColorFilter(color)
            (tab.getChildAt(1) as TextView).setTextColor(color)
            tab.isSelected = i == index
        }
    }

    /** Shows the tab of [screen] as selected (none, if it has no tab), without calling the listener. */
    fun showSelected(screen: Screen) {
        val index = tabs.indexOfFirst { it.panel == screen }
        selectTab(index)
    }
}
