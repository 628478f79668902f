package app.ui2;

/**
 * Maps ViewAttachLifecycle ordinals to switch case numbers from 1 to 4.
 */
public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$app$ui2$ViewAttachLifecycle;

    static {
        int[] iArr = new int[ViewAttachLifecycle.values().length];
        // Each entry is guarded on its own, so one missing constant leaves only that slot at 0 and
        // does not abort the class setup.
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[2] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            iArr[3] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        $SwitchMap$app$ui2$ViewAttachLifecycle = iArr;
    }
}
