package app.ui2;

import com.dorberix.JAI.MainActivity;

/**
 * Runnable that forwards to one of ten MainActivity tasks by mode; mode 0 to 8 map in order, and
 * any other value, including out-of-range ones, runs the tenth task.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityRunnable(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    public final int mode;

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                MainActivity.runFirstTask(mainActivity);
                return;
            case 1:
                MainActivity.runSecondTask(mainActivity);
                return;
            case 2:
                MainActivity.runThirdTask(mainActivity);
                return;
            case 3:
                MainActivity.runFourthTask(mainActivity);
                return;
            case 4:
                MainActivity.runFifthTask(mainActivity);
                return;
            case 5:
                MainActivity.runSixthTask(mainActivity);
                return;
            case 6:
                MainActivity.runSeventhTask(mainActivity);
                return;
            case 7:
                MainActivity.runEighthTask(mainActivity);
                return;
            case 8:
                MainActivity.runNinthTask(mainActivity);
                return;
            default:
                MainActivity.runTenthTask(mainActivity);
                return;
        }
    }
}
