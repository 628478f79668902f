package app.ui2;

import kotlin.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saves the state of a suspended upsertMember call. It sets the sign bit of stateFlags so that the
 * call resumes instead of starting again.
 */
public final class UpsertMemberContinuation extends ContinuationImpl {
    public final StudyRoomStore owner;
    public Object result;
    public int stateFlags;

    public UpsertMemberContinuation(StudyRoomStore studyRoomStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = studyRoomStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.stateFlags |= Integer.MIN_VALUE;
        Object upsertMember = this.owner.upsertMember(null, null, null, false, null, this);
        // A suspended result is passed on unchanged. Any other value is wrapped in Result.
        if (upsertMember == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return upsertMember;
        }
        return new Result(upsertMember);
    }
}
