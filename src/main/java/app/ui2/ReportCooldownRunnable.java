/*
 * Enforces a cooldown on the report button. Each run computes the time left since lastSentTime.
 * While that is positive and alreadyPressed is false, it disables and dims the button, shows a
 * countdown and a warning, and reposts itself one second later. Once the time runs out, or when
 * alreadyPressed is true, it re-enables the button and hides both texts, which ends the loop.
 */
package app.ui2;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

public final class ReportCooldownRunnable implements Runnable {
    public final boolean alreadyPressed;
    public final Button submitBtn;
    public final TextView timerText;
    public final TextView warningMsg;
    public final long lastSentTime;
    public final Handler handler;

    public ReportCooldownRunnable(long lastSentTime, boolean alreadyPressed, Button submitBtn, TextView timerText, TextView warningMsg, Handler handler) {
        this.lastSentTime = lastSentTime;
        this.alreadyPressed = alreadyPressed;
        this.submitBtn = submitBtn;
        this.timerText = timerText;
        this.warningMsg = warningMsg;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Five-minute cooldown after the last report
        long remainingMillis = 300000 - (System.currentTimeMillis() - this.lastSentTime);
        if (!this.alreadyPressed && remainingMillis > 0) {
            // Example: 125400 ms left gives 125 s, shown as 2m 5s; integer division drops the
            // partial second.
            long remainingSeconds = remainingMillis / 1000;
            long minutesLeft = remainingSeconds / 60;
            long secondsLeft = remainingSeconds % 60;
            this.submitBtn.setEnabled(false);
            this.submitBtn.setAlpha(0.5f);
            this.timerText.setVisibility(0);
            this.timerText.setText("⏳ You recently sent a report. Please wait " + minutesLeft + "m " + secondsLeft + "s before submitting another.");
            this.warningMsg.setVisibility(0);
            this.handler.postDelayed(this, 1000L);
            return;
        }
        this.submitBtn.setEnabled(true);
        this.submitBtn.setAlpha(1.0f);
        this.timerText.setVisibility(8);
        this.warningMsg.setVisibility(8);
    }
}
