/*
 * Starts three view animations together when run. fadeView shrinks to 0.15 and fades out over 380
 * ms. pulseView grows to 1.25 with an overshoot over 500 ms. spinView grows to 1.35 and rotates 14
 * degrees over 450 ms. Each animation hands its follow-up to an end-action runnable built with its
 * own integer argument.
 */
package app.ui2;

import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.SwitchedRunnable;

import layout.LayoutRunnable;

import com.dorberix.JAI.MainActivity;

public final class RevealAnimationRunnable implements Runnable {
    public final MainActivity activity;
    public final TextView fadeView;
    public final ImageView spinView;
    public final TextView pulseView;

    public RevealAnimationRunnable(TextView fadeView, TextView pulseView, ImageView spinView, MainActivity activity) {
        this.fadeView = fadeView;
        this.pulseView = pulseView;
        this.spinView = spinView;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.fadeView.animate().scaleX(0.15f).scaleY(0.15f).alpha(0.0f).setDuration(380L).withEndAction(new AnimationRunnable(this.fadeView, 3)).start();
        this.pulseView.animate().scaleX(1.25f).scaleY(1.25f).alpha(1.0f).setDuration(500L).setInterpolator(new OvershootInterpolator(1.8f)).withEndAction(new SwitchedRunnable(this.pulseView, 6, this.activity)).start();
        this.spinView.animate().scaleX(1.35f).scaleY(1.35f).rotation(14.0f).setDuration(450L).withEndAction(new LayoutRunnable(this.spinView, 12)).start();
    }
}
