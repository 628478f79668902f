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

    public BottomSheetShowListener(BottomSheetDialog sheet, int mode) {
        this.mode = mode;
        this.sheetHolder = sheet;
    }

    public final int mode;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                LoginActivity.onSheetShown(this.sheetHolder, dialogInterface);
                return;
            default:
                // getBehavior() makes the sheet's behavior when it has none yet.
                this.sheetHolder.getBehavior().setSkipCollapsed(true);
                // STATE_EXPANDED is passed to setState once the sheet is shown, so the sheet opens
                // expanded instead of in its default state.
                this.sheetHolder.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                return;
        }
    }
}
