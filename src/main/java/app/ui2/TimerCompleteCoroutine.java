package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Coroutine run when a timer session ends: adds to the stored totals, logs the outcome and updates
 * timer and session state.
 */
public final class TimerCompleteCoroutine extends u1.h_2 implements A1.p_2 {
    public final Context context;
    public final long durationSecs;
    public final boolean completed;
    public final String timerMode;

    public TimerCompleteCoroutine(Context context, long j, boolean z, String str, s1.d_2 continuation) {
        super(continuation);
        this.context = context;
        this.durationSecs = j;
        this.completed = z;
        this.timerMode = str;
    }

    @Override
    public final s1.d_2 a(Object obj, s1.d_2 continuation) {
        return new TimerCompleteCoroutine(this.context, this.durationSecs, this.completed, this.timerMode, continuation);
    }

    @Override
    public final Object b(Object obj) {
        FailureChecksKt.throwOnFailure(obj);
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("studytimer_analytics_prefs", 0);
        long j = sharedPreferences.getLong("stats_total_study_secs", 0L);
        long j2 = this.durationSecs;
        // Every run counts as a session, whether the timer completed or was stopped early.
        long sessions = sharedPreferences.getLong("stats_total_sessions", 0L) + 1L;
        // The two totals are written in one editor with apply(), so the store saves them together
        // without blocking this thread.
        sharedPreferences.edit().putLong("stats_total_study_secs", j + j2).putLong("stats_total_sessions", sessions).apply();
        // The event name depends on completed, e.g. a 1500 s stopped session logs "timer_stopped"
        // with duration_secs 1500 and completed false.
        AnalyticsLogger.INSTANCE.logEvent(this.context, this.completed ? "timer_completed" : "timer_stopped", q1.s_2.r0(new p1.c_2[]{new p1.c_2("timer_mode", this.timerMode), new p1.c_2("duration_secs", new Long(j2)), new p1.c_2("completed", Boolean.valueOf(this.completed))}));
        AnalyticsLogger.updateTimerState(this.context, false);
        AnalyticsLogger.updateSessionState(this.context, true);
        return p1.i_2.a;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TimerCompleteCoroutine coroutine = (TimerCompleteCoroutine) a((I1.s_2) obj, (s1.d_2) obj2);
        coroutine.b(p1.i_2.a);
        return p1.i_2.a;
    }
}
