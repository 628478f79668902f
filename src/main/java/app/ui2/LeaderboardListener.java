package app.ui2;

import android.widget.LinearLayout;

import viewevents.ViewEventListener;
import viewevents.ViewEventSource;

/**
 * Holds the leaderboard view, its layout, and the event source together for a single event
 * subscription.
 */
public final class LeaderboardListener implements ViewEventListener {
    public final LinearLayout layout;
    public final LeaderboardView presenter;
    public final ViewEventSource source;

    public LeaderboardListener(LeaderboardView leaderboardView, LinearLayout linearLayout, ViewEventSource eventSource) {
        this.presenter = leaderboardView;
        this.layout = linearLayout;
        this.source = eventSource;
    }
}
