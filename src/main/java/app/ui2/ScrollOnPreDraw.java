/*
 * A one-shot pre-draw hook. Just before the next frame it removes itself, scrolls the view to
 * scrollX with no vertical offset and makes the view visible, so the content first appears already
 * scrolled. Returning true lets that frame draw.
 */
package app.ui2;

import android.view.View;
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
        // Removing the listener first keeps later frames from scrolling back to scrollX.
        this.scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
        this.scrollView.scrollTo(this.scrollX, 0);
        this.scrollView.setVisibility(View.VISIBLE);
        return true;
    }
}
