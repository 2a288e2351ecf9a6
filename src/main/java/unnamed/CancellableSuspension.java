package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancellableContinuationImpl;

/** A cancellable suspension point that a state machine prepares, hands out and then awaits. */
public class CancellableSuspension extends CancellableContinuationImpl<Object> {
    public CancellableSuspension(int mode, Continuation<Object> delegate) {
        super(delegate, mode);
    }

    public void prepare() {
        initCancellability();
    }

    /** The value it was resumed with, or the suspension marker. */
    public Object awaitResult() {
        return getResult();
    }

    public Object v() {
        return getResult();
    }

    public void h(Object value, Function1<? super Throwable, Unit> onCancel) {
        resume(value, onCancel);
    }

    /** This suspension is never reused, so there is no claim to release. */
    public void D() {
    }
}
