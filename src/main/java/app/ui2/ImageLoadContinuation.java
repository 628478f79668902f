package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;

import A1.p_2;

import p1.i_2;

import s1.d_2;

import u1.h_2;

/**
 * Coroutine step that shows a loaded bitmap in a preview dialog.
 */
public final class ImageLoadContinuation extends h_2 implements p_2 {
    public final Bitmap bitmap;
    public final Activity activity;
    public final PreviewImageView imageView;
    public final Dialog previewDialog;

    public ImageLoadContinuation(Bitmap bitmap, Activity activity, PreviewImageView imageView, Dialog dialog, d_2 continuation) {
        super(continuation);
        this.bitmap = bitmap;
        this.activity = activity;
        this.imageView = imageView;
        this.previewDialog = dialog;
    }

    @Override
    public final d_2 a(Object obj, d_2 continuation) {
        // Each run gets a fresh copy carrying the same bitmap, views and dialog.
        return new ImageLoadContinuation(this.bitmap, this.activity, this.imageView, this.previewDialog, continuation);
    }

    @Override
    public final Object b(Object obj) {
        Activity activity = this.activity;
        R1.j0(obj);
        Bitmap bitmap = this.bitmap;
        // A missing bitmap or a finishing or destroyed activity only shows a toast; showing a
        // dialog on a dead activity would fail.
        if (bitmap == null || activity.isFinishing() || activity.isDestroyed()) {
            ToastHelper.show(activity, "Could not open selected image", 0);
        } else {
            this.imageView.setImageBitmap(bitmap);
            this.previewDialog.show();
        }
        return i_2.a;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a new instance and runs it at once, always returning the unit value.
        ImageLoadContinuation continuation = (ImageLoadContinuation) a(obj, (d_2) obj2);
        i_2 unit = i_2.a;
        continuation.b(unit);
        return unit;
    }
}
