/*
 * Handles back presses for MainActivity by checking cases in a fixed order. It leaves portrait
 * fullscreen, goes from HEATMAP to STATS, lets the activity handle SETTINGS, and sends any other
 * panel except FOCUS to FOCUS. On FOCUS a first press shows a hint and a second press within two
 * seconds finishes the activity.
 */
package app.ui2;

import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.dorberix.JAI.MainActivity;
import com.dorberix.JAI.R;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    /**
     * Starts at 0, so the first press on FOCUS always falls far outside the window and only shows
     * the hint.
     */
    public long lastBackPressTime;

    public BackPressCallback(MainActivity mainActivity) {
        // true enables the callback at once, so it receives back presses as soon as it is
        // registered.
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        // Fullscreen is checked before the panel, so back leaves fullscreen first, whatever panel
        // is open.
        if (this.activity.isPortraitFullscreenActive$app_release()) {
            this.activity.exitPortraitFullscreenMode$app_release();
        } else if (this.activity.getCurrentPanel$app_release() == Screen.HEATMAP) {
            this.activity.navigateToPanel$app_release(Screen.STATS);
        } else if (this.activity.getCurrentPanel$app_release() == Screen.SETTINGS) {
            this.activity.handleSettingsBack$app_release();
        } else if (this.activity.getCurrentPanel$app_release() != Screen.FOCUS) {
            this.activity.navigateToPanel$app_release(Screen.FOCUS);
        } else {
            // A second press within two seconds closes the activity
            long currentTimeMillis = System.currentTimeMillis();
            // Example: a press at 10,000 ms stores that time. A press at 11,500 gives 1,500 and
            // finishes the activity. A press at 12,500 instead gives 2,500, stores 12,500 and
            // shows the hint again.
            if (currentTimeMillis - this.lastBackPressTime < 2000) {
                this.activity.finish();
                return;
            }
            this.lastBackPressTime = currentTimeMillis;
            try {
                ToastHelper.show(this.activity, this.activity.getString(R.string.press_back_exit), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                // Failing to show the hint is ignored
            }
        }
    }
}
