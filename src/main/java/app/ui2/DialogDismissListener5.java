package app.ui2;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener whose behaviour is picked by mode; both branches dismiss the dialog first, then
 * launch a SyncConflictCoroutine in the activity's lifecycle scope.
 */
public final class DialogDismissListener5 implements View.OnClickListener {
    public final Dialog dialog;
    public final SyncConflictDialog owner;

    public DialogDismissListener5(Dialog dialog, SyncConflictDialog syncConflictDialog, int i) {
        this.mode = i;
        this.dialog = dialog;
        this.owner = syncConflictDialog;
    }

    public final int mode;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        SyncConflictDialog syncConflictDialog = this.owner;
        Dialog dialog = this.dialog;
        switch (i) {
            case 0:
                dialog.dismiss();
                // Mode 0 starts the coroutine with variant 5; any other mode uses variant 7.
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(syncConflictDialog.activity), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SyncConflictCoroutine(syncConflictDialog, null, 5));
                return;
            default:
                dialog.dismiss();
                kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(syncConflictDialog.activity), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SyncConflictCoroutine(syncConflictDialog, null, 7));
                return;
        }
    }
}
