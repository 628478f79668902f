package app.ui2;

import com.dorberix.JAI.TimerService;

/**
 * Coroutine body that logs one analytics event; mode 0 logs "feature_used" with the feature name,
 * other modes log "timer_started" with the timer mode.
 */
public final class TrackFeatureCoroutine extends u1.h_2 implements A1.p_2 {
    public final TimerService service;
    public final String feature;

    public TrackFeatureCoroutine(TimerService timerService, String str, s1.d_2 continuation, int i) {
        super(continuation);
        this.mode = i;
        this.service = timerService;
        this.feature = str;
    }

    public final int mode;

    @Override
    public final s1.d_2 a(Object obj, s1.d_2 continuation) {
        int i = this.mode;
        String str = this.feature;
        TimerService timerService = this.service;
        switch (i) {
            case 0:
                // The copy keeps the same mode, so the resumed instance logs the same event.
                return new TrackFeatureCoroutine(timerService, str, continuation, 0);
            default:
                return new TrackFeatureCoroutine(timerService, str, continuation, 1);
        }
    }

    @Override
    public final Object b(Object obj) {
        int i = this.mode;
        String str = this.feature;
        TimerService timerService = this.service;
        switch (i) {
            case 0:
                // A failed resume result is rethrown here before any event is logged.
                FailureChecksKt.throwOnFailure(obj);
                AnalyticsLogger.INSTANCE.logEvent(timerService, "feature_used", q1.s_2.q0(new p1.c_2("feature", str)));
                return p1.i_2.a;
            default:
                FailureChecksKt.throwOnFailure(obj);
                AnalyticsLogger.INSTANCE.logEvent(timerService, "timer_started", q1.s_2.q0(new p1.c_2("timer_mode", str)));
                return p1.i_2.a;
        }
    }

    /**
     * Builds a fresh instance bound to the given continuation and runs it at once; the body never
     * suspends, so the unit result is returned directly.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        I1.s_2 coroutineScope2 = (I1.s_2) obj;
        s1.d_2 continuation2 = (s1.d_2) obj2;
        switch (i) {
            case 0:
                ((TrackFeatureCoroutine) a(coroutineScope2, continuation2)).b(p1.i_2.a);
                return p1.i_2.a;
            default:
                ((TrackFeatureCoroutine) a(coroutineScope2, continuation2)).b(p1.i_2.a);
                return p1.i_2.a;
        }
    }
}
