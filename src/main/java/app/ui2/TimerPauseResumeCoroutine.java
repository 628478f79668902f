package app.ui2;

import com.dorberix.JAI.TimerService;

/**
 * Coroutine that logs a timer pause (mode 0) or resume (other modes) event with no parameters.
 */
public final class TimerPauseResumeCoroutine extends u1.h_2 implements A1.p_2 {
    public final TimerService service;

    public TimerPauseResumeCoroutine(TimerService timerService, s1.d_2 continuation, int i) {
        super(continuation);
        this.mode = i;
        this.service = timerService;
    }

    public final int mode;

    @Override
    public final s1.d_2 a(Object obj, s1.d_2 continuation) {
        int i = this.mode;
        TimerService timerService = this.service;
        switch (i) {
            case 0:
                // The copy keeps the mode so the bound instance logs the same event.
                return new TimerPauseResumeCoroutine(timerService, continuation, 0);
            default:
                return new TimerPauseResumeCoroutine(timerService, continuation, 1);
        }
    }

    @Override
    public final Object b(Object obj) {
        int i = this.mode;
        TimerService timerService = this.service;
        switch (i) {
            case 0:
                // Rethrows a failed resume result before logging.
                FailureChecksKt.throwOnFailure(obj);
                AnalyticsLogger.INSTANCE.logEvent(timerService, "timer_paused", q1.q_2.a);
                return p1.i_2.a;
            default:
                FailureChecksKt.throwOnFailure(obj);
                AnalyticsLogger.INSTANCE.logEvent(timerService, "timer_resumed", q1.q_2.a);
                return p1.i_2.a;
        }
    }

    /**
     * Creates a bound copy and runs its body straight away; nothing suspends, so unit is returned.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        I1.s_2 coroutineScope2 = (I1.s_2) obj;
        s1.d_2 continuation2 = (s1.d_2) obj2;
        switch (i) {
            case 0:
                ((TimerPauseResumeCoroutine) a(coroutineScope2, continuation2)).b(p1.i_2.a);
                return p1.i_2.a;
            default:
                ((TimerPauseResumeCoroutine) a(coroutineScope2, continuation2)).b(p1.i_2.a);
                return p1.i_2.a;
        }
    }
}
