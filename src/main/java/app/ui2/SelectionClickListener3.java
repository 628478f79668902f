package app.ui2;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Toggle listener for one option; in single mode it replaces the selection, otherwise it flips
 * membership of this value.
 */
public final class SelectionClickListener3 implements View.OnClickListener {
    public final boolean single;
    /**
     * LinkedHashSet keeps the selection in the order values were picked, and adding a duplicate
     * has no effect.
     */
    public final LinkedHashSet selected;
    public final int value;
    public final LinearLayout container;
    public final DashboardController updater;
    public final List items;

    public SelectionClickListener3(boolean z, LinkedHashSet linkedHashSet, int i, LinearLayout linearLayout, DashboardController dashboardController, List list) {
        this.single = z;
        this.selected = linkedHashSet;
        this.value = i;
        this.container = linearLayout;
        this.updater = dashboardController;
        this.items = list;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i;
        boolean z = this.single;
        LinkedHashSet linkedHashSet = this.selected;
        if (z) {
            // Single mode clears the set first, so at most one value is ever selected.
            linkedHashSet.clear();
            i = this.value;
            linkedHashSet.add(Integer.valueOf(i));
        } else {
            i = this.value;
            if (linkedHashSet.contains(Integer.valueOf(i))) {
                linkedHashSet.remove(Integer.valueOf(i));
            } else {
                linkedHashSet.add(Integer.valueOf(i));
            }
        }
        // Re-renders after every click, including when the selection did not change.
        DashboardController.renderSelection(this.container, this.selected, this.items, this.updater);
    }
}
