/*
 * Click handler that saves whether live study status is shared, under
 * "leaderboard_share_live_status" in the private "StudyTimerPrefs" preferences, and then shows a
 * short toast. When sharing is turned off it also launches a MainSyncTask on Dispatchers.IO. The
 * constructor used sets the mode: (MainActivity, Checkable) gives 1 and (Checkable, MainActivity)
 * gives 0.
 */
package app.ui2;

import android.content.Context;
import android.view.View;

import com.dorberix.JAI.MainActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import android.widget.Checkable;

public final class LiveStatusToggleListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Checkable checkBox;
    public final int mode;

    public LiveStatusToggleListener(MainActivity mainActivity, Checkable checkableView) {
        this.mode = 1;
        this.activity = mainActivity;
        this.checkBox = checkableView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Mode 0 takes the view's checked state as the new value, so it relies on the view
                // already showing the new state when the click arrives.
                boolean isChecked = this.checkBox.isChecked();
                this.activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putBoolean("leaderboard_share_live_status", isChecked).apply();
                if (!isChecked) {
                    // The task runs in a new IO scope, and the toast shows at once without waiting
                    // for it. The 0 passed to ToastHelper matches Toast.LENGTH_SHORT.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MainSyncTask(this.activity, null, 8));
                    ToastHelper.show(this.activity, "Live study status hidden", 0);
                    return;
                }
                ToastHelper.show(this.activity, "Live study status visible", 0);
                return;
            default:
                // Mode 1 reads the saved value through FeatureFlags rather than the view, flips
                // it, saves it and sets the view to match. Example: true before means false is
                // saved, the box is unchecked, the task is launched and the "hidden" toast shows.
                boolean wasEnabled = FeatureFlags.INSTANCE.isLiveStatusSharing(this.activity);
                boolean enabled = !wasEnabled;
                // apply writes to disk in the background, but the new value can be read from
                // memory right away.
                this.activity.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE).edit().putBoolean("leaderboard_share_live_status", enabled).apply();
                this.checkBox.setChecked(enabled);
                if (wasEnabled) {
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MainSyncTask(this.activity, null, 7));
                    ToastHelper.show(this.activity, "Live study status hidden", 0);
                    return;
                }
                ToastHelper.show(this.activity, "Live study status visible", 0);
                return;
        }
    }

    public LiveStatusToggleListener(Checkable checkableView, MainActivity mainActivity) {
        this.mode = 0;
        this.checkBox = checkableView;
        this.activity = mainActivity;
    }
}
