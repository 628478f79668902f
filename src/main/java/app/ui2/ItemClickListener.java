/*
 * Click handler that passes a list item's id, start and end times and title, all captured at
 * construction, to DashboardController.onItemClick together with its owner controller.
 */
package app.ui2;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final int id;
    public final long startTime;
    public final long endTime;
    public final String title;
    public final DashboardController owner;

    public ItemClickListener(int id, long startTime, long endTime, String title, DashboardController owner, int mode) {
        this.mode = mode;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.owner = owner;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        // Both branches make the identical call, so every value of mode ends in the same handler
        // with the same arguments.
        switch (this.mode) {
            case 0:
                DashboardController.onItemClick(this.owner, this.id, this.startTime, this.endTime, this.title);
                return;
            default:
                DashboardController.onItemClick(this.owner, this.id, this.startTime, this.endTime, this.title);
                return;
        }
    }
}
