/*
 * Click handler for the two tabs of StudyRoomsScreen. Mode 0 switches to the rooms tab and any
 * other mode to the leaderboard. It writes the screen's tab field directly and then calls
 * renderTab with the content frame and both tab labels, so the stored tab and the shown content
 * change together.
 */
package app.ui2;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class RoomsPanelTabClickListener implements View.OnClickListener {
    public final FrameLayout layout;
    public final TextView leaderboardText;
    public final StudyRoomsScreen host;
    public final TextView roomsText;

    public RoomsPanelTabClickListener(StudyRoomsScreen studyRoomsScreen, FrameLayout frameLayout, TextView roomsLabel, TextView leaderboardLabel, int mode) {
        this.mode = mode;
        this.host = studyRoomsScreen;
        this.layout = frameLayout;
        this.roomsText = roomsLabel;
        this.leaderboardText = leaderboardLabel;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        StudyRoomsScreen studyRoomsScreen = this.host;
        switch (this.mode) {
            case 0:
                // A tap on the tab that is already active returns at once, with no haptic tick and
                // no re-render.
                if (studyRoomsScreen.tab != RoomTab.ROOMS) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    studyRoomsScreen.tab = RoomTab.ROOMS;
                    // The tab field is set before rendering because renderTab reads it to
                    // decide what to show.
                    StudyRoomsScreen.renderTab(this.layout, studyRoomsScreen, this.roomsText, this.leaderboardText);
                    return;
                }
                return;
            default:
                // The leaderboard branch uses the same guard, haptic tick, field write and render
                // order as the rooms branch.
                if (studyRoomsScreen.tab != RoomTab.LEADERBOARD) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    studyRoomsScreen.tab = RoomTab.LEADERBOARD;
                    StudyRoomsScreen.renderTab(this.layout, studyRoomsScreen, this.roomsText, this.leaderboardText);
                    return;
                }
                return;
        }
    }
}
