/*
 * Handles the two resolution buttons of a sync conflict dialog. It closes the dialog and starts a
 * SyncConflictCoroutine on the owning activity's lifecycle scope, passing 5 for mode 0 and 7 for
 * any other mode.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class SyncConflictResolveListener implements View.OnClickListener {
    public final Dialog dialog;
    public final SyncConflictDialog owner;

    public SyncConflictResolveListener(Dialog dialog, SyncConflictDialog owner, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.owner = owner;
    }

    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The dialog is dismissed before the coroutine launches. Coroutines in
                // lifecycleScope are cancelled when the activity is destroyed.
                this.dialog.dismiss();
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.owner.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SyncConflictCoroutine(this.owner, null, 5));
                return;
            default:
                this.dialog.dismiss();
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.owner.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SyncConflictCoroutine(this.owner, null, 7));
                return;
        }
    }
}
