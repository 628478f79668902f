package app.ui2;

import kotlin.Result;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saves the state of a suspended pushRoom call. It sets the sign bit of stateFlags so that the
 * call resumes instead of starting again.
 */
public final class PushRoomContinuation extends ContinuationImpl {
    public final StudyRoomStore owner;
    public Object result;
    public int stateFlags;

    public PushRoomContinuation(StudyRoomStore studyRoomStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = studyRoomStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.stateFlags |= Integer.MIN_VALUE;
        Object pushRoom = this.owner.pushRoom(null, null, false, this);
        if (pushRoom == CoroutineSingletons.COROUTINE_SUSPENDED) {
            // A suspended result is passed on unchanged. Any other value is wrapped in Result.
            return pushRoom;
        }
        return new Result(pushRoom);
    }
}
