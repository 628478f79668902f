/*
 * A Kotlin coroutine body that puts a bitmap into an ImageView, shows the image and hides a
 * TextView. invoke asks create for a fresh copy bound to the given continuation and runs that
 * copy's invokeSuspend at once. The body never suspends, so it finishes in that one call. index
 * picks one of five branches, but every branch of create, invokeSuspend and invoke does the same
 * work, so the value only decides which copy is made.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class AvatarApplyTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Bitmap bitmap;
    public final int index;
    public final ImageView imageView;
    public final TextView textView;

    /**
     * The 2 passed to SuspendLambda is the lambda's arity, matching the two arguments of
     * Function2: scope and continuation.
     */
    public AvatarApplyTask(ImageView imageView, Bitmap bitmap, TextView textView, Continuation continuation, int index) {
        super(2, continuation);
        this.index = index;
        this.imageView = imageView;
        this.bitmap = bitmap;
        this.textView = textView;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each run gets its own instance tied to the new continuation, keeping the views, the
        // bitmap and the index. An index outside 0 to 3 is carried on as 4.
        switch (this.index) {
            case 0:
                return new AvatarApplyTask(this.imageView, this.bitmap, this.textView, continuation, 0);
            case 1:
                return new AvatarApplyTask(this.imageView, this.bitmap, this.textView, continuation, 1);
            case 2:
                return new AvatarApplyTask(this.imageView, this.bitmap, this.textView, continuation, 2);
            case 3:
                return new AvatarApplyTask(this.imageView, this.bitmap, this.textView, continuation, 3);
            default:
                return new AvatarApplyTask(this.imageView, this.bitmap, this.textView, continuation, 4);
        }
    }

    @Override
    public final Object invokeSuspend(Object resumeResult) {
        Unit unit = Unit.INSTANCE;
        View label = this.textView;
        Bitmap image = this.bitmap;
        ImageView target = this.imageView;
        switch (this.index) {
            case 0:
                // throwOnFailure rethrows if the resume value is a failed Result. invoke passes
                // Unit, so the view updates go ahead.
                kotlin.ResultKt.throwOnFailure(resumeResult);
                target.setImageBitmap(image);
                // 0 is View.VISIBLE and 8 is View.GONE, so the image shows and the label stops
                // taking up layout space.
                target.setVisibility(0);
                label.setVisibility(8);
                return unit;
            case 1:
                kotlin.ResultKt.throwOnFailure(resumeResult);
                target.setImageBitmap(image);
                target.setVisibility(0);
                label.setVisibility(8);
                return unit;
            case 2:
                kotlin.ResultKt.throwOnFailure(resumeResult);
                target.setImageBitmap(image);
                target.setVisibility(0);
                label.setVisibility(8);
                return unit;
            case 3:
                kotlin.ResultKt.throwOnFailure(resumeResult);
                target.setImageBitmap(image);
                target.setVisibility(0);
                label.setVisibility(8);
                return unit;
            default:
                kotlin.ResultKt.throwOnFailure(resumeResult);
                target.setImageBitmap(image);
                target.setVisibility(0);
                label.setVisibility(8);
                return unit;
        }
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        // The casts expect a CoroutineScope first and a Continuation second; any other type throws
        // ClassCastException.
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) completion;
        switch (this.index) {
            case 0: {
                AvatarApplyTask task = (AvatarApplyTask) create(scope, continuation);
                Unit unit = Unit.INSTANCE;
                // The copy's result is dropped and Unit is returned, so the caller never sees a
                // suspension marker. The body touches views, so it has to run on the main thread,
                // and that depends on the dispatcher the caller chose.
                task.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                AvatarApplyTask task = (AvatarApplyTask) create(scope, continuation);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
            case 2: {
                AvatarApplyTask task = (AvatarApplyTask) create(scope, continuation);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
            case 3: {
                AvatarApplyTask task = (AvatarApplyTask) create(scope, continuation);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
            default: {
                AvatarApplyTask task = (AvatarApplyTask) create(scope, continuation);
                Unit unit = Unit.INSTANCE;
                task.invokeSuspend(unit);
                return unit;
            }
        }
    }
}
