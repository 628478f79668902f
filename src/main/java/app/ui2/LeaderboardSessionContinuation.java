package app.ui2;

import kotlin.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saves the state of a suspended runSession call. It sets the sign bit of stateFlags so that the
 * call resumes instead of starting again.
 */
public final class LeaderboardSessionContinuation extends ContinuationImpl {
    public final LeaderboardSession repo;
    public Object result;
    public int stateFlags;

    public LeaderboardSessionContinuation(LeaderboardSession leaderboardSession, ContinuationImpl continuation) {
        super(continuation);
        this.repo = leaderboardSession;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.stateFlags |= Integer.MIN_VALUE;
        Object outcome = this.repo.runSession(null, false, this);
        // A suspended result is passed on unchanged. Any other value is wrapped in Result.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new Result(outcome);
    }
}
