package app.ui2;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorberix.JAI.LoginActivity;

/**
 * Show listener for a sheet dialog; mode 0 hands off to LoginActivity, any other mode expands the
 * sheet.
 */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final S0.l_2 sheetHolder;

    public BottomSheetShowListener(S0.l_2 appDialog, int i) {
        this.mode = i;
        this.sheetHolder = appDialog;
    }

    public final int mode;

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = this.mode;
        S0.l_2 appDialog = this.sheetHolder;
        switch (i) {
            case 0:
                LoginActivity.onSheetShown(appDialog, dialogInterface);
                return;
            default:
                // Calling e() when f is null is expected to populate f before it is used below.
                if (appDialog.f == null) {
                    appDialog.e();
                }
                BottomSheetBehavior bottomSheetBehavior = appDialog.f;
                bottomSheetBehavior.J = true;
                if (bottomSheetBehavior == null) {
                    appDialog.e();
                }
                // State 3 is passed to H once the sheet is shown, so the sheet opens in that state
                // instead of its default.
                appDialog.f.H(3);
                return;
        }
    }
}
