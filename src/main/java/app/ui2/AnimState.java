package app.ui2;

/**
 * Mutable step, scale and offset for one animated item, along with its radius and duration.
 */
public final class AnimState {
    public final float stepY;
    public final int duration;
    public final float radius;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float scale;
    public float stepX;

    public AnimState(float stepX, float stepY, float radius, int duration) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.radius = radius;
        this.duration = duration;
        // Scale starts at 1 and offsets at 0, so a new state draws at its full radius.
        this.scale = 1.0f;
    }
}
