/*
 * Coroutine body run when a timer session ends. It adds the session's length to stored study
 * totals, then logs either a completed or a stopped analytics event carrying the mode, duration
 * and flag. Last, it updates AnalyticsLogger's timer and session state. Its invoke runs the whole
 * body at once with no suspension point.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

public final class TimerCompleteCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final Context context;
    public final long durationSecs;
    public final boolean completed;
    public final String timerMode;

    public TimerCompleteCoroutine(Context context, long durationSecs, boolean completed, String timerMode, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.durationSecs = durationSecs;
        this.completed = completed;
        this.timerMode = timerMode;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new TimerCompleteCoroutine(this.context, this.durationSecs, this.completed, this.timerMode, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        SharedPreferences prefs = this.context.getSharedPreferences("studytimer_analytics_prefs", Context.MODE_PRIVATE);
        // This is a read, add and write with no locking, and missing keys count from 0. For
        // example, a stored 3600 s over 2 sessions with durationSecs 1500 becomes 5100 s over 3
        // sessions. apply() updates memory at once and writes to disk in the background.
        long totalStudySecs = prefs.getLong("stats_total_study_secs", 0L);
        long sessions = prefs.getLong("stats_total_sessions", 0L) + 1L;
        prefs.edit().putLong("stats_total_study_secs", totalStudySecs + this.durationSecs).putLong("stats_total_sessions", sessions).apply();
        // The event name depends only on completed, and the same three parameters go out either
        // way.
        AnalyticsLogger.INSTANCE.logEvent(this.context, this.completed ? "timer_completed" : "timer_stopped", kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("timer_mode", this.timerMode), new kotlin.Pair("duration_secs", this.durationSecs), new kotlin.Pair("completed", this.completed)}));
        AnalyticsLogger.updateTimerState(this.context, false);
        AnalyticsLogger.updateSessionState(this.context, true);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create copies the captured fields into a fresh instance tied to the caller's
        // continuation, and that copy's body runs synchronously.
        TimerCompleteCoroutine coroutine = (TimerCompleteCoroutine) create(scope, (kotlin.coroutines.Continuation) completion);
        coroutine.invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }
}
