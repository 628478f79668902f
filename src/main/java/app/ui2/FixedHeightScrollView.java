package app.ui2;

import android.view.View;
import android.widget.ScrollView;

import com.dorberix.JAI.MainActivity;

/**
 * ScrollView whose height is capped by fixedHeight regardless of the parent's height constraint.
 */
public final class FixedHeightScrollView extends ScrollView {
    public final int fixedHeight;

    public FixedHeightScrollView(int i, MainActivity mainActivity) {
        super(mainActivity);
        this.fixedHeight = i;
    }

    @Override // android.widget.ScrollView, android.widget.FrameLayout, android.view.View
    public final void onMeasure(int i, int i2) {
        // AT_MOST lets the content be shorter than fixedHeight but never taller.
        super.onMeasure(i, View.MeasureSpec.makeMeasureSpec(this.fixedHeight, Integer.MIN_VALUE));
    }
}
