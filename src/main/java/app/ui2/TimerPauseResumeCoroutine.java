/*
 * Coroutine body that logs one timer analytics event against a TimerService. Mode 0 logs
 * "timer_paused" and any other mode logs "timer_resumed", both with empty parameters. create,
 * invokeSuspend and invoke all branch on the same mode field. invoke builds a fresh instance
 * through create and runs its body synchronously, returning Unit.
 */
package app.ui2;

import com.dorberix.JAI.TimerService;

public final class TimerPauseResumeCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final TimerService service;

    public TimerPauseResumeCoroutine(TimerService timerService, kotlin.coroutines.Continuation continuation, int eventMode) {
        super(2, continuation);
        this.mode = eventMode;
        this.service = timerService;
    }

    public final int mode;

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        // Any nonzero mode is rebuilt as 1. That keeps the resumed branch, because only 0 is told
        // apart anywhere in the class.
        int i = this.mode;
        TimerService timerService = this.service;
        switch (i) {
            case 0:
                return new TimerPauseResumeCoroutine(timerService, continuation, 0);
            default:
                return new TimerPauseResumeCoroutine(timerService, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int i = this.mode;
        TimerService timerService = this.service;
        switch (i) {
            case 0:
                // throwOnFailure rethrows when the incoming result holds an exception, so nothing
                // is logged in that case.
                kotlin.ResultKt.throwOnFailure(result);
                AnalyticsLogger.INSTANCE.logEvent(timerService, "timer_paused", kotlin.collections.MapsKt.emptyMap());
                return kotlin.Unit.INSTANCE;
            default:
                kotlin.ResultKt.throwOnFailure(result);
                AnalyticsLogger.INSTANCE.logEvent(timerService, "timer_resumed", kotlin.collections.MapsKt.emptyMap());
                return kotlin.Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        int i = this.mode;
        // These casts throw ClassCastException if invoke gets anything other than a coroutine
        // scope and a continuation.
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) scope;
        kotlin.coroutines.Continuation callerContinuation = (kotlin.coroutines.Continuation) completion;
        switch (i) {
            case 0:
                ((TimerPauseResumeCoroutine) create(coroutineScope, callerContinuation)).invokeSuspend(kotlin.Unit.INSTANCE);
                return kotlin.Unit.INSTANCE;
            default:
                ((TimerPauseResumeCoroutine) create(coroutineScope, callerContinuation)).invokeSuspend(kotlin.Unit.INSTANCE);
                return kotlin.Unit.INSTANCE;
        }
    }
}
