/*
 * Supplies a value picked by the integer id fixed at construction. Id 4 yields a new US-locale
 * year-month-day SimpleDateFormat, and every other id, including any id outside 0 to 12, yields
 * Unit. The companion holds one shared instance per id, so callers choose a behaviour by choosing
 * an instance.
 */
package app.ui2

import java.text.SimpleDateFormat
import java.util.Locale

internal class DefaultValueSupplier private constructor(private val id: Int) : Function0<Any> {
    override fun invoke(): Any = when (id) {
        0 -> Unit
        1 -> Unit
        2 -> Unit
        3 -> Unit
        // A fresh formatter is built on each invoke, so no two callers share one SimpleDateFormat.
        4 -> SimpleDateFormat("yyyy-MM-dd", Locale.US)
        5 -> Unit
        6 -> Unit
        7 -> Unit
        8 -> Unit
        9 -> Unit
        10 -> Unit
        11 -> Unit
        12 -> Unit
        else -> Unit
    }

    companion object {
        val noop_0 = DefaultValueSupplier(0)
        val noop_1 = DefaultValueSupplier(1)
        val noop_2 = DefaultValueSupplier(2)
        val noop_3 = DefaultValueSupplier(3)
        val defaultDateFormatter = DefaultValueSupplier(4)
        val noop_5 = DefaultValueSupplier(5)
        val noop_6 = DefaultValueSupplier(6)
        val noop_7 = DefaultValueSupplier(7)
        val noop_8 = DefaultValueSupplier(8)
        val noop_9 = DefaultValueSupplier(9)
        val noop_10 = DefaultValueSupplier(10)
        val noop_11 = DefaultValueSupplier(11)
        val noop_12 = DefaultValueSupplier(12)
    }
}
