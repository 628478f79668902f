package app.ui2

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body for loading a user avatar bitmap and showing it on the main thread.
 */
class LoadBitmapCoroutine(
    private val owner: LeaderboardView,
    private val imagePath: String,
    private val bitmapSize: Int,
    private val imageView: ImageView,
    private val titleView: TextView
) {
    /**
     * When no bitmap is loaded the views are left unchanged.
     */
    suspend fun run() {
        // The load runs on the caller's dispatcher; only the view update below moves to the main
        // thread.
        val bitmap: Bitmap? = AvatarLoader.loadBitmap(bitmapSize, owner.activity, imagePath)
        if (bitmap != null) {
            // Views may only be changed on the main thread, so the result is applied inside
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                AvatarApplyTask(imageView, bitmap, titleView, null, 0).invokeSuspend(Unit)
            }
        }
    }
}
