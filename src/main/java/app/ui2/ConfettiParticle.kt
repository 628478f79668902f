package app.ui2

/** One confetti piece; [x] and [y] given at creation are its starting velocity, later its position. */
class ConfettiParticle(
    var x: Float,
    var y: Float,
    var rotation: Float,
    val rotationSpeed: Float,
    val w: Float,
    val h: Float,
    val color: Int
) {
    var vx = x
    var vy = y
    var alpha = 1f
}
