package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/** The scope that a flow's collection runs in, completing the collector's continuation. */
public class ScopeCoroutine extends kotlinx.coroutines.internal.ScopeCoroutine<Object> {
    public ScopeCoroutine(Continuation<Object> uCont, CoroutineContext context) {
        // kotlinx's ScopeCoroutine takes the context first, so the two arguments change places
        // here.
        super(context, uCont);
    }
}
