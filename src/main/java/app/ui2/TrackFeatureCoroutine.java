/*
 * Coroutine body that logs one analytics event for a TimerService from a captured string. Mode 0
 * sends "feature_used" with the string under "feature". Any other mode sends "timer_started" with
 * it under "timer_mode". The feature field therefore holds either a feature name or a timer mode,
 * depending on mode.
 */
package app.ui2;

import com.dorberix.JAI.TimerService;

public final class TrackFeatureCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final TimerService service;
    public final String feature;

    public TrackFeatureCoroutine(TimerService service, String feature, kotlin.coroutines.Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.service = service;
        this.feature = feature;
    }

    public final int mode;

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // Nonzero modes collapse to 1 in the copy, which still selects the timer_started branch.
        switch (this.mode) {
            case 0:
                return new TrackFeatureCoroutine(this.service, this.feature, continuation, 0);
            default:
                return new TrackFeatureCoroutine(this.service, this.feature, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.mode) {
            case 0:
                kotlin.ResultKt.throwOnFailure(result);
                AnalyticsLogger.INSTANCE.logEvent(this.service, "feature_used", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("feature", this.feature)));
                return kotlin.Unit.INSTANCE;
            default:
                kotlin.ResultKt.throwOnFailure(result);
                AnalyticsLogger.INSTANCE.logEvent(this.service, "timer_started", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("timer_mode", this.feature)));
                return kotlin.Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each branch creates a fresh copy tied to the caller's continuation and runs its body
        // straight through. It returns Unit unless the body throws.
        switch (this.mode) {
            case 0:
                ((TrackFeatureCoroutine) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
                return kotlin.Unit.INSTANCE;
            default:
                ((TrackFeatureCoroutine) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
                return kotlin.Unit.INSTANCE;
        }
    }
}
