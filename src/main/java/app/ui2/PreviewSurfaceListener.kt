package app.ui2

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

/**
 * TextureView.SurfaceTextureListener that hands the preview surface to [host].
 *
 * State reads/writes operate directly on [host]:
 *   host.surface / host.surfaceReady / host.videoCallback
 *
 * @param host The owning [LiveWallpaperView] whose properties this manages.
 */
class PreviewSurfaceListener(val host: LiveWallpaperView) : TextureView.SurfaceTextureListener {

    /**
     * surfaceReady is set after surface is assigned, so startVideoPlayback never finds the flag
     * true with a null surface.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        host.surface      = Surface(surface)
        host.surfaceReady = true
        host.startVideoPlayback()
    }

    /**
     * Without a stored callback pair there is nothing to rescale, so resizes before the video
     * reports are ignored.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        val callback = host.videoCallback
        if (callback != null) {
            host.updateVideoTransform(callback.first, callback.second)
        }
    }

    /**
     * Returning true tells TextureView the SurfaceTexture may be released now; the Surface is
     * released and cleared here so playback cannot render into it afterwards.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        host.surfaceReady = false
        host.surface?.release()
        host.surface      = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
