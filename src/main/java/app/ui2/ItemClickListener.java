package app.ui2;

import android.view.View;

/**
 * Item click listener; both modes pass the item's id, time range and title to the same handler.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int id;
    public final long startTime;
    public final long endTime;
    public final String title;
    public final DashboardController owner;

    public ItemClickListener(int i, long j, long j2, String str, DashboardController dashboardController, int i2) {
        this.mode = i2;
        this.id = i;
        this.startTime = j;
        this.endTime = j2;
        this.title = str;
        this.owner = dashboardController;
    }

    public final int mode;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        int i2 = this.id;
        DashboardController dashboardController = this.owner;
        String str = this.title;
        switch (i) {
            case 0:
                DashboardController.onItemClick(dashboardController, i2, this.startTime, this.endTime, str);
                return;
            default:
                DashboardController.onItemClick(dashboardController, i2, this.startTime, this.endTime, str);
                return;
        }
    }
}
