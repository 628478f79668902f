/*
 * When a dialog is dismissed, walks the direct children of one FrameLayout. For each
 * LiveWallpaperView among them it clears the video view and stops the live view animating, and it
 * leaves other children alone. Both kind branches do the same work.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Kind 0 and any other value run identical code.
     */
    public final int kind;
    public final FrameLayout layout;

    public DialogDismissListener(FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                // The child count is read once before the loop, so children must not be added or
                // removed while the loop runs. Views nested more than one level down are not
                // reached.
                int childCount = this.layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = this.layout.getChildAt(i);
                    LiveWallpaperView liveWallpaperView = child instanceof LiveWallpaperView ? (LiveWallpaperView) child : null;
                    if (liveWallpaperView != null) {
                        liveWallpaperView.clearVideoView();
                        liveWallpaperView.getLiveView().setAnimating(false);
                    }
                }
                return;
            }
            default: {
                int childCount = this.layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = this.layout.getChildAt(i);
                    LiveWallpaperView liveWallpaperView = child instanceof LiveWallpaperView ? (LiveWallpaperView) child : null;
                    if (liveWallpaperView != null) {
                        liveWallpaperView.clearVideoView();
                        liveWallpaperView.getLiveView().setAnimating(false);
                    }
                }
                return;
            }
        }
    }
}
