package app.ui2;

import android.net.Uri;
import android.view.View;

import com.dorberix.JAI.MainActivity;

/**
 * Result and insets callback for MainActivity; mode 1 to 3 deliver a Uri, mode 4 and any other
 * value deliver an activity result.
 */
public final class MainActivityCallback implements androidx.core.view.OnApplyWindowInsetsListener, androidx.activity.result.ActivityResultCallback {
    public final MainActivity activity;

    public MainActivityCallback(int i, MainActivity mainActivity) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        switch (this.mode) {
            case 1:
                MainActivity.onFirstUriResult(this.activity, (Uri) obj);
                return;
            case 2:
                MainActivity.onSecondUriResult(this.activity, (Uri) obj);
                return;
            case 3:
                MainActivity.onThirdUriResult(this.activity, (Uri) obj);
                return;
            case 4:
                MainActivity.onFirstActivityResult(this.activity, (androidx.activity.result.ActivityResult) obj);
                return;
            default:
                MainActivity.onSecondActivityResult(this.activity, (androidx.activity.result.ActivityResult) obj);
                return;
        }
    }

    public final int mode;

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat g0_2) {
        return MainActivity.onApplyInsets(this.activity, view, g0_2);
    }
}
