/*
 * A ScrollView whose measured height never exceeds a fixed pixel value given at construction,
 * while width follows the parent's spec unchanged.
 */
package app.ui2;

import android.view.View;
import android.widget.ScrollView;

import com.dorberix.JAI.MainActivity;

public final class FixedHeightScrollView extends ScrollView {
    public final int fixedHeight;

    public FixedHeightScrollView(int fixedHeight, MainActivity mainActivity) {
        super(mainActivity);
        this.fixedHeight = fixedHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets shorter content shrink the view, while taller content is clipped to
        // fixedHeight and scrolls.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.fixedHeight, View.MeasureSpec.AT_MOST));
    }
}
