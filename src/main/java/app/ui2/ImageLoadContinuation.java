/*
 * A Kotlin coroutine block that, once resumed, shows a bitmap in a preview dialog. If the bitmap
 * is null or the activity is finishing or destroyed, it shows an error toast instead. create
 * copies the captured bitmap, activity, image view and dialog into a fresh instance for each run.
 * invoke builds one of these and calls invokeSuspend directly with Unit.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ImageLoadContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Bitmap bitmap;
    public final Activity activity;
    public final PreviewImageView imageView;
    public final Dialog previewDialog;

    public ImageLoadContinuation(Bitmap bitmap, Activity activity, PreviewImageView imageView, Dialog dialog, Continuation continuation) {
        super(2, continuation);
        this.bitmap = bitmap;
        this.activity = activity;
        this.imageView = imageView;
        this.previewDialog = dialog;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ImageLoadContinuation(this.bitmap, this.activity, this.imageView, this.previewDialog, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Activity activity = this.activity;
        // Rethrows if the resumed result holds a failure, before any UI is touched.
        kotlin.ResultKt.throwOnFailure(result);
        Bitmap bitmap = this.bitmap;
        // Checking the activity state first keeps the dialog from being shown on an activity that
        // is going away.
        if (bitmap == null || activity.isFinishing() || activity.isDestroyed()) {
            ToastHelper.show(activity, "Could not open selected image", 0);
        } else {
            this.imageView.setImageBitmap(bitmap);
            this.previewDialog.show();
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ImageLoadContinuation continuation = (ImageLoadContinuation) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }
}
