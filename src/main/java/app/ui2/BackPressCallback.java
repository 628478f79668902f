package app.ui2;

import com.dorberix.JAI.MainActivity;
import com.dorberix.JAI.R;

public final class BackPressCallback extends androidx.activity.OnBackPressedCallback {
    public final MainActivity activity;
    public long lastBackPressTime;

    public BackPressCallback(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isPortraitFullscreenActive$app_release()) {
            mainActivity.exitPortraitFullscreenMode$app_release();
        } else if (mainActivity.getCurrentPanel$app_release() == Screen.HEATMAP) {
            mainActivity.navigateToPanel$app_release(Screen.STATS);
        } else if (mainActivity.getCurrentPanel$app_release() == Screen.SETTINGS) {
            mainActivity.handleSettingsBack$app_release();
        } else if (mainActivity.getCurrentPanel$app_release() != Screen.FOCUS) {
            mainActivity.navigateToPanel$app_release(Screen.FOCUS);
        } else {
            // A second press within two seconds closes the activity
            long currentTimeMillis = System.currentTimeMillis();
            // For example, presses at 10000 and 11500 ms close the activity, while 10000 and 12000
            // ms do not.
            if (currentTimeMillis - this.lastBackPressTime < 2000) {
                mainActivity.finish();
                return;
            }
            // The time is stored only when the press does not exit, so each press that shows the
            // hint starts a new window.
            this.lastBackPressTime = currentTimeMillis;
            try {
                ToastHelper.show(mainActivity, mainActivity.getString(R.string.press_back_exit), 0);
            } catch (Exception e) {
                // Failing to show the hint is ignored
            }
        }
    }
}
