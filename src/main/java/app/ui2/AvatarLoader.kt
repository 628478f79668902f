package app.ui2

import android.graphics.Color

object AvatarLoader {
    private val palette = listOf("#3B82F6", "#10B981", "#F59E0B", "#EF4444", "#8B5CF6", "#EC4899", "#14B8A6", "#F97316")

    /** A colour picked by [name], the same for the same name. */
    fun getAvatarColor(name: String): Int = Color.parseColor(palette[Math.floorMod(name.hashCode(), palette.size)])
}
