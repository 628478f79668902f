/*
 * Lets one Runnable type stand for several deferred MainActivity actions, with mode choosing which
 * static MainActivity method receives the captured activity when run is called.
 */
package app.ui2;

import com.dorberix.JAI.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityRunnable(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;

    @Override
    public final void run() {
        // The activity is read once into a local and handed to whichever method the mode selects.
        MainActivity mainActivity = this.activity;
        // Modes 0 to 8 each map to a different method, and any other value, including negatives,
        // falls to recreateActivity.
        switch (this.mode) {
            case 0:
                MainActivity.checkForUpdatesAfterStart(mainActivity);
                return;
            case 1:
                MainActivity.syncAfterStart(mainActivity);
                return;
            case 2:
                MainActivity.tickTimer(mainActivity);
                return;
            case 3:
                MainActivity.stepHoldToEnd(mainActivity);
                return;
            case 4:
                MainActivity.refreshVisualStyles(mainActivity);
                return;
            case 5:
                MainActivity.showFocusPanel(mainActivity);
                return;
            case 6:
                MainActivity.showStatsPanel(mainActivity);
                return;
            case 7:
                MainActivity.showSettingsPanel(mainActivity);
                return;
            case 8:
                MainActivity.rebuildAllPanels(mainActivity);
                return;
            default:
                MainActivity.recreateActivity(mainActivity);
                return;
        }
    }
}
