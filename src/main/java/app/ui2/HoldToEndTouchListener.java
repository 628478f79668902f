/*
 * Drives a press-and-hold gesture on a button. A down event records the start time in the
 * activity, marks the hold as active, sets the ring back to zero and restarts the activity's hold
 * runnable on the ring view's handler. A release within 500 ms shows a hint toast, a haptic click
 * and a small shake. Every release, every cancel and every drag outside the button resets the hold
 * through the activity.
 */
package app.ui2;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import effects.ViewEndActionRunnable;

import com.dorberix.JAI.MainActivity;

public final class HoldToEndTouchListener implements View.OnTouchListener {
    public final ProgressRingView ringView;
    public final MainActivity activity;
    public final DashboardController controller;

    public HoldToEndTouchListener(MainActivity mainActivity, ProgressRingView progressRingView, DashboardController dashboardController) {
        this.activity = mainActivity;
        this.ringView = progressRingView;
        this.controller = dashboardController;
    }

    @Override
    public final boolean onTouch(View btnHost, MotionEvent e) {
        MainActivity mainActivity = this.activity;
        ProgressRingView progressRingView = this.ringView;
        DashboardController dashboardController = this.controller;
        // Every event is consumed by returning true.
        int actionMasked = e.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    // Leaving the button bounds cancels the hold
                    if (e.getX() < 0.0f || e.getY() < 0.0f || e.getX() > btnHost.getWidth() || e.getY() > btnHost.getHeight()) {
                        mainActivity.resetHoldToEnd$app_release();
                        return true;
                    }
                } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
                    mainActivity.resetHoldToEnd$app_release();
                }
            } else {
                // Released too early: hint and shake the button
                if (SystemClock.uptimeMillis() - mainActivity.getHoldStartTime$app_release() < 500) {
                    // The trailing 0 is passed to ToastHelper unchanged.
                    ToastHelper.show(dashboardController.context, "Press and hold to finish session", 0);
                    try {
                        // A haptic failure is swallowed, so the shake and the reset still run.
                        btnHost.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    } catch (Exception unused) {
                    }
                    // Moves the button 8 px left over 40 ms; what happens next is left to the
                    // ViewEndActionRunnable built with argument 1.
                    btnHost.animate().translationX(-8.0f).setDuration(40L).withEndAction(new ViewEndActionRunnable(btnHost, 1)).start();
                }
                // This runs for every release, short or long, so the hold state is cleared
                // whatever the timing.
                mainActivity.resetHoldToEnd$app_release();
                return true;
            }
        } else {
            // uptimeMillis is used here and in the 500 ms check, so a change to the wall clock
            // cannot skew the hold length.
            mainActivity.setHoldStartTime$app_release(SystemClock.uptimeMillis());
            mainActivity.setHoldingStop$app_release(true);
            btnHost.setPressed(true);
            progressRingView.setProgress(0.0f);
            // Removing the runnable before posting it keeps only one copy queued if another down
            // event arrives mid-hold.
            progressRingView.getHandler().removeCallbacks(mainActivity.getHoldToEndRunnable$app_release());
            progressRingView.getHandler().post(mainActivity.getHoldToEndRunnable$app_release());
            mainActivity.performMicroHapticTick$app_release(btnHost, 0.0f);
        }
        return true;
    }
}
