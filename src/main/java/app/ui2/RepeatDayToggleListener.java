/*
 * Click handler for one choice in a selectable row. It changes a set of chosen integers shared
 * with the other choices' listeners, then has DashboardController redraw the row from that set.
 */
package app.ui2;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashSet;
import java.util.List;

public final class RepeatDayToggleListener implements View.OnClickListener {
    public final boolean single;
    public final LinkedHashSet selected;
    public final int value;
    public final LinearLayout container;
    public final DashboardController updater;
    public final List items;

    public RepeatDayToggleListener(boolean single, LinkedHashSet selected, int value, LinearLayout container, DashboardController updater, List items) {
        this.single = single;
        this.selected = selected;
        this.value = value;
        this.container = container;
        this.updater = updater;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        // In single mode the set ends holding only this value, so {1,3} clicked with 3 gives {3}.
        // Otherwise the value toggles, so {1,3} with 3 gives {1}.
        if (this.single) {
            this.selected.clear();
            this.selected.add(this.value);
        } else {
            if (this.selected.contains(this.value)) {
                this.selected.remove(this.value);
            } else {
                this.selected.add(this.value);
            }
        }
        // The redraw runs after every click, even when single mode re-selects the value already
        // chosen.
        DashboardController.renderSelection(this.container, this.selected, this.items, this.updater);
    }
}
