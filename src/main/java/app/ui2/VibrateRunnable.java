/*
 * Applies a pending flip-to-focus change held in FlipToFocusSensor's static fields. It drops
 * repeats and changes that come too soon, records the new focused flag and time, gives a short
 * vibration, and then calls the flip or unflip callback. enabled is the focus state this runnable
 * tries to apply.
 */
package app.ui2;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import kotlin.jvm.functions.Function0;

public final class VibrateRunnable implements Runnable {
    public final boolean enabled;

    public VibrateRunnable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        Vibrator vibrator = null;
        // pendingState is cleared first, even when the change is then ignored.
        FlipToFocusSensor.pendingState = null;
        long currentTimeMillis = System.currentTimeMillis();
        // Ignore unchanged states and changes within 1.5 s of the previous one
        if (this.enabled == FlipToFocusSensor.focused || currentTimeMillis - FlipToFocusSensor.lastChangeTime < 1500) {
            return;
        }
        // lastChangeTime moves only on accepted changes. With the last change at 10000 ms, a
        // differing state at 11200 ms (1200 ms later) is dropped, while one at 11600 ms is
        // applied.
        FlipToFocusSensor.lastChangeTime = currentTimeMillis;
        FlipToFocusSensor.focused = this.enabled;
        Context context = FlipToFocusSensor.appContext;
        if (context != null) {
            // Any exception in the lookup or the vibration is caught and ignored, so the callbacks
            // below still run.
            try {
                // API 31 (S) and later get the default vibrator through VibratorManager, and older
                // versions ask for the Vibrator service directly. Either way the pulse lasts 75 ms
                // at default amplitude.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Object systemService = context.getSystemService("vibrator_manager");
                    VibratorManager vibratorManager = systemService instanceof VibratorManager ? (VibratorManager) systemService : null;
                    if (vibratorManager != null) {
                        vibrator = vibratorManager.getDefaultVibrator();
                    }
                } else {
                    Object systemService = context.getSystemService("vibrator");
                    if (systemService instanceof Vibrator) {
                        vibrator = (Vibrator) systemService;
                    }
                }
                if (vibrator != null) {
                    vibrator.vibrate(VibrationEffect.createOneShot(75L, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } catch (Exception unused) {
            }
        }
        // The callback is chosen from the newly stored focused flag, and a null callback means
        // nothing is called.
        if (FlipToFocusSensor.focused) {
            Function0<?> primary = FlipToFocusSensor.onFlipListener;
            if (primary != null) {
                primary.invoke();
                return;
            }
            return;
        }
        Function0<?> secondary = FlipToFocusSensor.onUnflipListener;
        if (secondary != null) {
            secondary.invoke();
        }
    }
}
