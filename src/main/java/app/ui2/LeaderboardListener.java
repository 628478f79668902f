package app.ui2;

import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.Unit;

/**
 * Pull to refresh on the leaderboard.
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

    /** Syncs with the cloud and refreshes the list; the spinner stops at least 700 ms later. */
    @Override
    public void onRefresh() {
        presenter.launch(new RefreshSuspendLambda(0, presenter.getActivity()));
        presenter.refreshList(layout, false, true, () -> {
            presenter.launch(new RefreshSuspendLambda(1, source));
            return Unit.INSTANCE;
        });
    }
}
