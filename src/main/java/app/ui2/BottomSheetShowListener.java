package app.ui2;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dorberix.JAI.LoginActivity;

/**
 * Show listener for a sheet dialog; mode 0 hands off to LoginActivity, any other mode expands the
 * sheet.
 */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final BottomSheetDialog sheetHolder;

    public BottomSheetShowListener(BottomSheetDialog appDialog, int i) {
        this.mode = i;
        this.sheetHolder = appDialog;
    }

    public final int mode;

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = this.mode;
        BottomSheetDialog appDialog = this.sheetHolder;
        switch (i) {
            case 0:
                LoginActivity.onSheetShown(appDialog, dialogInterface);
                return;
            default:
                // getBehavior() makes the sheet's behavior when it has none yet.
                BottomSheetBehavior bottomSheetBehavior = appDialog.getBehavior();
                bottomSheetBehavior.setSkipCollapsed(true);
                // State 3 is passed to setState once the sheet is shown, so the sheet opens in that
                // state instead of its default.
                appDialog.getBehavior().setState(3);
                return;
        }
    }
}
