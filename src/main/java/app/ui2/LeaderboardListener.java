package app.ui2;

import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh on the leaderboard: refreshes the list, then stops the spinner.
 */
public final class LeaderboardListener implements SwipeRefreshLayout.OnRefreshListener {
    public final LinearLayout layout;
    public final LeaderboardView presenter;
    public final SwipeRefreshLayout source;

    public LeaderboardListener(LeaderboardView leaderboardView, LinearLayout linearLayout, SwipeRefreshLayout eventSource) {
        this.presenter = leaderboardView;
        this.layout = linearLayout;
        this.source = eventSource;
    }

    @Override
    public void onRefresh() {
        presenter.refreshList(layout, false, true, () -> {
            source.setRefreshing(false);
            return kotlin.Unit.INSTANCE;
        });
    }
}
