package app.ui2;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Applies a pending flip-to-focus state; enabled is the new focused value.
 */
public final class VibrateRunnable implements Runnable {
    public final boolean enabled;

    public VibrateRunnable(boolean z) {
        this.enabled = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Vibrator vibrator = null;
        // The pending slot is cleared first, so this runnable is treated as consumed even if the
        // change below is ignored.
        FlipToFocusSensor.pendingState = null;
        long currentTimeMillis = System.currentTimeMillis();
        boolean z = FlipToFocusSensor.focused;
        boolean z2 = this.enabled;
        // Ignore unchanged states and changes within 1.5 s of the previous one
        if (z2 == z || currentTimeMillis - FlipToFocusSensor.lastChangeTime < 1500) {
            return;
        }
        // Time and state are recorded before the vibration and callbacks, so a re-entrant call
        // inside a listener sees the new state.
        FlipToFocusSensor.lastChangeTime = currentTimeMillis;
        FlipToFocusSensor.focused = z2;
        Context context = FlipToFocusSensor.appContext;
        if (context != null) {
            try {
                // API 31 and later get the vibrator through VibratorManager; older versions use
                // the plain vibrator service.
                if (Build.VERSION.SDK_INT >= 31) {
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
                    // A 75 ms pulse at the default amplitude; a failure here is swallowed so the
                    // listeners still run.
                    vibrator.vibrate(VibrationEffect.createOneShot(75L, -1));
                }
            } catch (Exception unused) {
            }
        }
        // The primary listener runs on entering focus and the secondary on leaving it; a null
        // listener is skipped.
        if (FlipToFocusSensor.focused) {
            kotlin.jvm.functions.Function0<?> primary = FlipToFocusSensor.primaryListener;
            if (primary != null) {
                primary.invoke();
                return;
            }
            return;
        }
        kotlin.jvm.functions.Function0<?> secondary = FlipToFocusSensor.secondaryListener;
        if (secondary != null) {
            secondary.invoke();
        }
    }
}
