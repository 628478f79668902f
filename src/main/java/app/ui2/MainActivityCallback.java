/*
 * One object serves as both a window-insets listener and an activity-result callback for
 * MainActivity. Insets always go to onApplyInsets, while results go to one of five handlers picked
 * by mode.
 */
package app.ui2;

import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dorberix.JAI.MainActivity;

public final class MainActivityCallback implements OnApplyWindowInsetsListener, ActivityResultCallback {
    public final MainActivity activity;

    public MainActivityCallback(int mode, MainActivity mainActivity) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(Object activityResult) {
        // Modes 1 to 3 cast the result to Uri, while mode 4 and any other value cast it to
        // ActivityResult. Pairing an instance with a launcher that delivers the other result type
        // makes the cast throw ClassCastException.
        switch (this.mode) {
            case 1:
                MainActivity.onCustomWallpaperPicked(this.activity, (Uri) activityResult);
                return;
            case 2:
                MainActivity.onLiveVideoPicked(this.activity, (Uri) activityResult);
                return;
            case 3:
                MainActivity.onAvatarPicked(this.activity, (Uri) activityResult);
                return;
            case 4:
                MainActivity.onBackupDocumentCreated(this.activity, (ActivityResult) activityResult);
                return;
            default:
                MainActivity.onBackupFilePicked(this.activity, (ActivityResult) activityResult);
                return;
        }
    }

    public final int mode;

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // mode plays no part here, so any instance handles insets the same way.
        return MainActivity.onApplyInsets(this.activity, view, insets);
    }
}
