package app.ui

import android.view.View

import androidx.core.widget.NestedScrollView

import com.google.android.material.sidesheet.SideSheetBehavior

/**
 * type chooses the action, and value is the failure code, the target sheet state or the scroll Y,
 * depending on type.
 */
class OffsetRunnable(
    @JvmField val arg2: Any?,
    @JvmField val value: Int,
    @JvmField val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                (arg2 as FontCallback).deliverFailure(value)
            }

            1 -> {
                val behavior = arg2 as SideSheetBehavior<*>
                // The sheet view may be gone by the time this runs, and nothing happens then.
                val vh = behavior.p.get() as View?
                if (vh != null) behavior.y(vh, value, false)
            }

            else -> {
                (arg2 as NestedScrollView).scrollTo(0, value)
            }
        }
    }
}
