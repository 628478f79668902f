/*
 * Click handler for one tab of a BottomTabBar. If the tab is not already selected, it plays a
 * clock-tick haptic, selects the tab and passes the destination's panel to the bar's listener.
 * Clicking the tab that is already selected does nothing.
 */
package app.ui2;

import android.view.HapticFeedbackConstants;
import android.view.View;

import kotlin.jvm.functions.Function1;

public final class TabClickListener implements View.OnClickListener {
    public final BottomTabBar tabBar;
    public final int tabIndex;
    public final TabDestination destination;

    public TabClickListener(BottomTabBar bottomTabBar, int tabIndex, TabDestination tabDestination) {
        this.tabBar = bottomTabBar;
        this.tabIndex = tabIndex;
        this.destination = tabDestination;
    }

    @Override
    public final void onClick(View view) {
        if (this.tabBar.selectedIndex != this.tabIndex) {
            this.tabBar.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            this.tabBar.selectTab(this.tabIndex);
            Function1 listener = this.tabBar.tabSelectedListener;
            if (listener != null) {
                // With no listener set, the tab is still selected but nothing else is told.
                listener.invoke(this.destination.panel);
            }
        }
    }
}
