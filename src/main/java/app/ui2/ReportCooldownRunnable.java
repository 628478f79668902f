package app.ui2;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

/**
 * Ticks every second while the report cooldown runs, keeping submit disabled.
 */
public final class ReportCooldownRunnable implements Runnable {
    public final boolean alreadyPressed;
    public final Button submitBtn;
    public final TextView timerText;
    public final TextView warningMsg;
    public final long lastSentTime;
    public final Handler handler;

    public ReportCooldownRunnable(long j2, boolean z, Button button, TextView textView, TextView textView2, Handler handler) {
        this.lastSentTime = j2;
        this.alreadyPressed = z;
        this.submitBtn = button;
        this.timerText = textView;
        this.warningMsg = textView2;
        this.handler = handler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Five-minute cooldown after the last report
        long jCurrentTimeMillis = 300000 - (System.currentTimeMillis() - this.lastSentTime);
        // Once alreadyPressed is true or the time is used up, the controls are re-enabled and it
        // stops rescheduling.
        if (!this.alreadyPressed && jCurrentTimeMillis > 0) {
            long j = jCurrentTimeMillis / 1000;
            long j2 = j / 60;
            long j3 = j % 60;
            this.submitBtn.setEnabled(false);
            this.submitBtn.setAlpha(0.5f);
            this.timerText.setVisibility(0);
            this.timerText.setText("⏳ You recently sent a report. Please wait " + j2 + "m " + j3 + "s before submitting another.");
            this.warningMsg.setVisibility(0);
            // It posts itself again, so the loop continues until the branch below runs.
            this.handler.postDelayed(this, 1000L);
            return;
        }
        this.submitBtn.setEnabled(true);
        this.submitBtn.setAlpha(1.0f);
        this.timerText.setVisibility(8);
        this.warningMsg.setVisibility(8);
    }
}
