package app.ui2;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * When the dialog closes, every live wallpaper among the direct children is stopped. Both kinds do
 * the same thing.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final FrameLayout layout;

    public DialogDismissListener(FrameLayout frameLayout, int kind) {
        this.kind = kind;
        this.layout = frameLayout;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                ViewGroup group = this.layout;
                int childCount = group.getChildCount();
                // Only direct children are checked. A wallpaper nested deeper is not stopped.
                for (int i = 0; i < childCount; i++) {
                    View childAt = group.getChildAt(i);
                    LiveWallpaperView liveWallpaperView = childAt instanceof LiveWallpaperView ? (LiveWallpaperView) childAt : null;
                    if (liveWallpaperView != null) {
                        // Clears the video view first and then marks the view inactive. Other
                        // children are skipped.
                        liveWallpaperView.clearVideoView();
                        liveWallpaperView.getLiveView().setAnimating(false);
                    }
                }
                return;
            }
            default: {
                ViewGroup group = this.layout;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = group.getChildAt(i);
                    LiveWallpaperView liveWallpaperView = childAt instanceof LiveWallpaperView ? (LiveWallpaperView) childAt : null;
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
