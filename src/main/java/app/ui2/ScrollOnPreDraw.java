package app.ui2;

import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public final class ScrollOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    public final HorizontalScrollView scrollView;
    public final int scrollX;

    public ScrollOnPreDraw(HorizontalScrollView horizontalScrollView, int scrollX) {
        this.scrollView = horizontalScrollView;
        this.scrollX = scrollX;
    }

    @Override
    public final boolean onPreDraw() {
        HorizontalScrollView horizontalScrollView = this.scrollView;
        horizontalScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        horizontalScrollView.scrollTo(this.scrollX, 0);
        horizontalScrollView.setVisibility(0);
        return true;
    }
}
