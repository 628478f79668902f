/*
 * Background view that shows, depending on a mode string, either a looping muted video from the
 * app's files directory or an animated LiveBackgroundView. setWallpaperMode switches between them.
 * LIVE_VIDEO modes create a TextureView whose surface callback starts playback. Other LIVE_ modes
 * show the particle view, and anything else hides both. The player and its file stream are rebuilt
 * on each start and torn down with the texture view. The shared active flag set by pause and
 * resume gates both playback and animation.
 */
package app.ui2

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.io.FileInputStream

class LiveWallpaperView(context: Context) : FrameLayout(context, null, 0) {
    var textureView: TextureView? = null
    var mediaPlayer: MediaPlayer? = null
    var videoStream: FileInputStream? = null
    var mode: String = "NONE"
    val liveView = LiveBackgroundView(context)
    /**
     * Set by resume and cleared by pause. The prepared listener and the LIVE_ branch of
     * setWallpaperMode start playback or animation only while it is true.
     */
    var active = false

    // Surface of the texture view and whether it can be used for playback
    var surface: Surface? = null
    var surfaceReady = false
    var videoCallback: Pair<Int, Int>? = null

    init {
        addView(liveView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setLiveMode(mode: String) { setWallpaperMode(mode) }

    fun setWallpaperMode(mode: String) {
        this.mode = mode
        // LIVE_VIDEO is tested before LIVE_ because every LIVE_VIDEO mode also matches the LIVE_
        // prefix.
        if (mode.startsWith("LIVE_VIDEO")) {
            liveView.visibility = View.GONE
            liveView.animating = false
            // The texture view is built once and kept until clearVideoView removes it. Its surface
            // callback starts playback when the surface first appears.
            if (textureView == null) {
                textureView = TextureView(context).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                            surface = Surface(st)
                            surfaceReady = true
                            startVideoPlayback()
                        }
                        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            surfaceReady = false
                            clearVideoView()
                            return true
                        }
                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                    }
                    // keep the video cropped to the view after layout changes
                    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        mediaPlayer?.let { updateVideoTransform(it.videoWidth, it.videoHeight) }
                    }
                }
                addView(textureView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
            textureView?.visibility = View.VISIBLE
            // start if surface ready
            if (surfaceReady) startVideoPlayback()
        } else if (mode.startsWith("LIVE_")) {
            clearVideoView()
            liveView.visibility = View.VISIBLE
            liveView.variant = mode
            liveView.buildParticles()
            liveView.invalidate()
            if (active && !liveView.animating) { liveView.animating = true; liveView.startTime = System.currentTimeMillis(); liveView.postInvalidateOnAnimation() }
        } else {
            clearVideoView()
            liveView.visibility = View.GONE
            liveView.animating = false
        }
    }

    fun startVideoPlayback() {
        val surf = surface ?: return
        val videoFile = File(context.getFilesDir(), "custom_live_video.mp4")
        if (!videoFile.exists() || videoFile.length() <= 0L) return
        try {
            releasePlayer()
            videoStream = FileInputStream(videoFile)
            mediaPlayer = MediaPlayer().apply {
                setSurface(surf)
                // The player reads through this stream's file descriptor, so the stream stays open
                // in videoStream until releasePlayer closes it.
                setDataSource(videoStream!!.fd, 0L, videoFile.length())
                isLooping = true
                setVolume(0f, 0f)
                setOnVideoSizeChangedListener { _, vw, vh -> updateVideoTransform(vw, vh) }
                setOnErrorListener { _, _, _ -> true }
                // Playback starts after preparing only while the view is active; otherwise resume
                // starts the existing player later.
                setOnPreparedListener { if (active) start() }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e("LiveWallpaperView", "startVideoPlayback exception", e)
        }
    }

    /**
     * Scales around the centre so the stretched video regains its aspect ratio and covers the
     * view, cropping the overflow. Example: a 1080x1920 view (ratio 0.5625) with a 1920x1080 video
     * (ratio 1.778) gives sx = 1.778/0.5625 ≈ 3.16 and sy = 1, so the sides are cut off.
     */
    fun updateVideoTransform(videoWidth: Int, videoHeight: Int) {
        val tv = textureView ?: return
        val vw = tv.width.toFloat(); val vh = tv.height.toFloat()
        // Zero sizes, which occur before layout or before the video size is known, skip the
        // transform. The layout and size-change listeners apply it later.
        if (vw <= 0 || vh <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val viewRatio = vw / vh; val videoRatio = videoWidth.toFloat() / videoHeight
        var sx = 1f; var sy = 1f
        if (viewRatio > videoRatio) sy = viewRatio / videoRatio else sx = videoRatio / viewRatio
        val matrix = Matrix(); matrix.setScale(sx, sy, vw/2f, vh/2f); tv.setTransform(matrix)
    }

    fun releasePlayer() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        try { videoStream?.close() } catch (_: Exception) {}
        videoStream = null
    }

    fun clearVideoView() {
        releasePlayer()
        textureView?.let { removeView(it) }
        textureView = null
        surface?.release(); surface = null; surfaceReady = false; videoCallback = null
    }

    fun pause() {
        active = false
        if (mode.startsWith("LIVE_VIDEO")) {
            try { if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause() } catch (_: Exception) {}
        }
        liveView.animating = false
    }
    fun resume() {
        active = true
        if (mode.startsWith("LIVE_VIDEO")) {
            try {
                if (mediaPlayer != null) { mediaPlayer?.start() } else if (surfaceReady) { startVideoPlayback() }
            } catch (_: Exception) {}
        } else if (mode.startsWith("LIVE_") && !liveView.animating) {
            liveView.animating = true; liveView.startTime = System.currentTimeMillis(); liveView.postInvalidateOnAnimation()
        }
    }
}
