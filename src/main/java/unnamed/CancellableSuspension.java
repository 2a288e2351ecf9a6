package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuationImpl;

/** A cancellable suspension point that a state machine prepares, hands out and then awaits. */
public class CancellableSuspension extends CancellableContinuationImpl<Object> {
    public CancellableSuspension(int mode, Continuation<Object> delegate) {
        super(delegate, mode);
    }

    public void prepare() {
        // Must run before the continuation is handed out, so that cancelling the parent job
        // reaches this suspension.
        initCancellability();
    }

    /** The value it was resumed with, or the suspension marker. */
    public Object awaitResult() {
        // Returns COROUTINE_SUSPENDED until resumed; a resumption with an exception, or a
        // cancellation, is thrown from here.
        return getResult();
    }

    /** This suspension is never reused, so there is no claim to release. */
    public void releaseClaim() {
    }
}
