/*
 * Draws one of three animated wallpapers. buildParticles fills a flat array of 60 particles, and
 * onDraw paints the variant's backdrop, then places each particle by the seconds since startTime.
 * New frames are scheduled only while animating is true.
 */
package app.ui2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

/**
 * The animated particles of a LIVE_ wallpaper: rain streaks (LIVE_LOFI_RAIN), drifting glows
 * (LIVE_AURORA) or twinkling stars (LIVE_COSMIC), redrawn each frame while [animating].
 */
class LiveBackgroundView(context: Context) : View(context) {
    var animating = false
    var active = false
    var variant = "LIVE_AURORA"
    var startTime = System.currentTimeMillis()
    private var particles = FloatArray(0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Places 60 particles at random; each has x, y (0..1), speed and size. */
    fun buildParticles() {
        // Seeded with the variant's hash, so a variant always gets the same layout.
        val random = Random(variant.hashCode())
        // Slots 0 and 1 hold positions in 0..1; slots 2 and 3 hold speed and size in 0.3..1.3.
        particles = FloatArray(60 * 4) { i -> if (i % 4 < 2) random.nextFloat() else 0.3f + random.nextFloat() }
    }

    override fun onDraw(canvas: Canvas) {
        val t = (System.currentTimeMillis() - startTime) / 1000f
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawColor(when (variant) {
            "LIVE_LOFI_RAIN" -> Color.rgb(0x1E, 0x29, 0x3B)
            "LIVE_COSMIC" -> Color.rgb(0x1E, 0x1B, 0x4B)
            else -> Color.rgb(0x06, 0x3F, 0x46)
        })
        for (i in particles.indices step 4) {
            val speed = particles[i + 2]
            val size = particles[i + 3] * 4f
            val x = particles[i] * w
            when (variant) {
                "LIVE_LOFI_RAIN" -> {
                    // Streaks fall and wrap: y 0.9 at speed 0.6 reaches 0.9 + 0.3 = 1.2 after one
                    // second and is drawn at 0.2 of the height.
                    val y = ((particles[i + 1] + t * speed * 0.5f) % 1f) * h
                    paint.color = Color.argb(110, 0xCB, 0xD5, 0xE1)
                    paint.strokeWidth = size / 2f
                    canvas.drawLine(x, y, x, y + size * 6f, paint)
                }
                "LIVE_COSMIC" -> {
                    // Alpha follows a sine between 0 and 240, and the index shifts each star's
                    // phase.
                    paint.color = Color.argb((120 + 120 * sin(t * speed * 2f + i)).toInt().coerceIn(0, 255), 255, 255, 255)
                    canvas.drawCircle(x, particles[i + 1] * h, size / 2f, paint)
                }
                else -> {
                    val y = ((particles[i + 1] + t * speed * 0.03f) % 1f) * h
                    // The index steps by four, so every second particle is green.
                    paint.color = if (i % 8 == 0) Color.argb(40, 0x34, 0xD3, 0x99) else Color.argb(40, 0xA7, 0x8B, 0xFA)
                    canvas.drawCircle(x, y, size * 12f, paint)
                }
            }
        }
        // Each frame schedules the next; with animating false, the view draws once.
        if (animating) postInvalidateOnAnimation()
    }
}
