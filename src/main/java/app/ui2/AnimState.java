package app.ui2;

/**
 * Mutable size, scale and offset for one animated item, along with fixed bounds and duration.
 */
public final class AnimState {
    public final float baseSize;
    public final int duration;
    public final float maxSize;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float scale;
    public float size;

    public AnimState(float size, float baseSize, float maxSize, int duration) {
        this.size = size;
        this.baseSize = baseSize;
        this.maxSize = maxSize;
        this.duration = duration;
        // Scale starts at 1 and offsets at 0, so a new state draws at its initial size.
        this.scale = 1.0f;
    }
}
