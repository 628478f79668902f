package app.ui2;

/**
 * Continuation that stores the resumed value and re-enters the task's suspend call with itself.
 */
public final class SuspendCallWrapper extends u1.c_2 {
    public Object result;
    public int label;
    public final SuspendTask task;

    public SuspendCallWrapper(SuspendTask task, u1.c_2 continuation) {
        super(continuation);
        this.task = task;
    }

    @Override
    public final Object b(Object result) {
        this.result = result;
        // Flag the continuation as resumed before re-entering the suspend call
        label |= 0x80000000;
        return task.run(null, false, this);
    }
}
