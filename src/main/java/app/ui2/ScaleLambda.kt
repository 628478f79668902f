/*
 * Scales a number by scale: mode 1 returns the Float product, and other modes truncate to Int,
 * e.g. 22 × 2.625 gives 57.
 */
package app.ui2

import kotlin.jvm.internal.Lambda

class ScaleLambda(private val mode: Int, private val scale: Float) : Lambda<Any>(1), Function1<Any?, Any> {
    override fun invoke(value: Any?): Any {
        return when (mode) {
            0 -> ((value as Number).toInt() * scale).toInt()
            1 -> (value as Number).toFloat() * scale
            else -> ((value as Number).toInt() * scale).toInt()
        }
    }
}
