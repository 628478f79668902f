/*
 * Turns accelerometer, proximity and light readings into a face-down focus state, with hold delays
 * and a gap between the flip and unflip conditions. start registers this object for every sensor
 * the device has and stores the two callbacks; each reading updates the cached values and reruns
 * evaluateFlip. evaluateFlip asks scheduleState to post a delayed VibrateRunnable toward the
 * focused or unfocused target, and removes that post if the condition lapses first. All state
 * lives in this singleton, so start first calls stopListening, which removes any pending post,
 * unregisters and clears the callbacks and flags.
 */
package app.ui2

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

// ── Flip to Focus Sensor ─────────────────────────────────────
internal object FlipToFocusSensor : SensorEventListener {
    var sensorManager: SensorManager? = null
    var accelerometer: Sensor? = null
    var lightSensor: Sensor? = null
    var registered = false
    @JvmField var focused = false
    var faceDown = false
    /**
     * Starts at 9.8, a face-up reading, so no flip condition holds before the first accelerometer
     * event.
     */
    var gravityZ = 9.8f
    @JvmField var onFlipListener: (() -> Any?)? = null
    @JvmField var onUnflipListener: (() -> Any?)? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set together with pendingState in scheduleState, and cleared together with it when the post
     * is cancelled.
     */
    var pendingAction: VibrateRunnable? = null
    @JvmField var lastChangeTime = 0L
    var nearMode = false
    var tiltX = 0f
    var tiltY = 0f
    var proximitySensor: Sensor? = null
    /**
     * Defaults to 100 until a light reading arrives, and again when a reading has no values.
     */
    var lightLevel = 100f
    var wasNear = false
    @JvmField var pendingState: Boolean? = null
    @JvmField var appContext: Context? = null

    /**
     * Reads the flag from the StudyTimerPrefs preferences, giving false when it was never stored;
     * start does not check it.
     */
    fun isFlipEnabled(context: Context): Boolean {
        return context.getSharedPreferences("StudyTimerPrefs", Context.MODE_PRIVATE)
            .getBoolean("flip_to_focus_enabled", false)
    }

    /**
     * Listens to the accelerometer, and to the proximity and light sensors where the device has
     * them; without a proximity sensor the stricter near mode decides. [onFlip] runs when the phone
     * lies face down, [onUnflip] when it is picked up again.
     */
    fun start(context: Context, onFlip: () -> Any?, onUnflip: () -> Any?) {
        // Clears any earlier session first so a second start does not leave old posts or
        // registrations behind.
        stopListening()
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager = manager
        appContext = context.applicationContext
        onFlipListener = onFlip
        onUnflipListener = onUnflip
        // Without an accelerometer start returns here: the callbacks and context are kept, but
        // nothing is registered and registered stays false.
        accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        proximitySensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        lightSensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT)
        // With no proximity sensor, faceDown is never set, so the stricter near-mode thresholds in
        // evaluateFlip decide instead.
        nearMode = proximitySensor == null
        for (sensor in listOfNotNull(accelerometer, proximitySensor, lightSensor)) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        registered = true
    }

    fun stopListening() {
        // The pending post is removed first so a scheduled change cannot fire after listening
        // stops.
        pendingAction?.let { mainHandler.removeCallbacks(it) }
        pendingAction = null
        if (registered) {
            sensorManager?.unregisterListener(this)
            registered = false
        }
        onFlipListener = null
        onUnflipListener = null
        focused = false
        faceDown = false
        wasNear = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {

            Sensor.TYPE_PROXIMITY -> {
                // Covered means the first value is below both the sensor's maximumRange and 4; a
                // missing value counts as 10, that is far. With maximumRange 5, a reading of 0 is
                // covered and 5 is not.
                faceDown = (event.values.getOrNull(0) ?: 10f).let {
                    it < event.sensor.maximumRange && it < 4f
                }
                evaluateFlip()
            }

            Sensor.TYPE_ACCELEROMETER -> {
                tiltX = (event.values.getOrNull(0) ?: 0f)
                tiltY = (event.values.getOrNull(1) ?: 0f)
                // Missing axes fall back to 0 for tilt and 9.8 for Z, which reads as face up.
                gravityZ = (event.values.getOrNull(2) ?: 9.8f)
                evaluateFlip()
            }

            Sensor.TYPE_LIGHT -> {
                lightLevel = event.values.getOrNull(0) ?: 100f
                evaluateFlip()
            }
        }
    }

    // Schedules a focus change when the phone lies still face down or is picked up again;
    // a pending change is cancelled once its condition no longer holds
    private fun evaluateFlip() {
        // Both sideways tilts must stay small; for example X 3 and Y 4.5 pass, while X 4.3 fails.
        val stable = kotlin.math.abs(tiltX) < 4.2f && kotlin.math.abs(tiltY) < 4.8f
        val shouldFlip: Boolean
        val shouldUnflip: Boolean
        // Flipping needs Z below -6.8, a stable tilt and a covered proximity sensor. Unflipping
        // needs Z above 2.5 while uncovered, or Z above 0 with a tilt over 5.5. A Z between -6.8
        // and 0 therefore never starts either change.
        if (!nearMode) {
            val headDown = gravityZ < -6.8f
            shouldFlip = headDown && stable && faceDown
            val faceUp = gravityZ > 2.5f && !faceDown
            val upright = gravityZ > 0f && (kotlin.math.abs(tiltX) > 5.5f || kotlin.math.abs(tiltY) > 5.5f)
            shouldUnflip = faceUp || upright
        } else {
            val steady = kotlin.math.abs(tiltX) < 2.5f && kotlin.math.abs(tiltY) < 2.5f
            // When wasNear is set the room must also be dark, with light below 8; otherwise Z
            // below -7.8 and both tilts under 2.5 are enough.
            val near = gravityZ < -7.8f && steady && (!wasNear || lightLevel < 8f)
            shouldFlip = near
            // Any clear lift ends focus here: Z above 1.8, or either tilt above 4.5.
            shouldUnflip = gravityZ > 1.8f || kotlin.math.abs(tiltX) > 4.5f || kotlin.math.abs(tiltY) > 4.5f
        }
        when {
            // Focusing waits 850 ms and unfocusing 650 ms; the branches are tried in this order,
            // so a flip toward focus is checked before an unflip.
            shouldFlip && !focused -> scheduleState(targetFocused = true, holdMs = 850L)
            shouldUnflip && focused -> scheduleState(targetFocused = false, holdMs = 650L)
            // A pending change whose condition no longer holds is dropped; for example, lifting
            // the phone 300 ms after laying it down cancels the 850 ms focus post.
            !shouldFlip && pendingState == true -> {
                pendingAction?.let { mainHandler.removeCallbacks(it) }
                pendingAction = null
                pendingState = null
            }
            !shouldUnflip && pendingState == false -> {
                pendingAction?.let { mainHandler.removeCallbacks(it) }
                pendingAction = null
                pendingState = null
            }
        }
    }

    private fun scheduleState(targetFocused: Boolean, holdMs: Long) {
        // Returning when the same target is already pending keeps each new sensor event from
        // restarting the timer; a pending post for the other target is replaced.
        if (pendingState == targetFocused) return
        pendingAction?.let { mainHandler.removeCallbacks(it) }
        pendingAction = null
        pendingState = null
        val action = VibrateRunnable(targetFocused)
        pendingAction = action
        pendingState = targetFocused
        // The change happens only after holdMs on the main looper, unless evaluateFlip or
        // stopListening removes the post first.
        mainHandler.postDelayed(action, holdMs)
    }

    /**
     * Accuracy changes are ignored; only the values in onSensorChanged matter.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
