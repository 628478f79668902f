package app.ui2

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object UIUtils {
    /** A short tick, when the device can vibrate. */
    fun vibrateTick(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
    }
}
