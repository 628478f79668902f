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

    public AnimState(float f, float f2, float f3, int i) {
        this.size = f;
        this.baseSize = f2;
        this.maxSize = f3;
        this.duration = i;
        // Scale starts at 1 and offsets at 0, so a new state draws at its initial size.
        this.scale = 1.0f;
    }
}
