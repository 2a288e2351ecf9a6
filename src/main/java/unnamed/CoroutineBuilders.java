package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Entry points to the Kotlin lazy and launch builders for Java callers and for the state-machine
 * lambdas, which are Function2 instances.
 */
public final class CoroutineBuilders {
    private CoroutineBuilders() {
    }

    public static <T> Lazy<T> lazy(LazyThreadSafetyMode mode, Function0<? extends T> initializer) {
        // The mode decides whether concurrent first reads lock, may each run the initializer, or
        // must not happen at all.
        return LazyKt.lazy(mode, initializer);
    }

    /** The mask is the default-argument mask of the call site; a null context means none. */
    @SuppressWarnings("unchecked")
    public static Job launch(CoroutineScope scope, CoroutineContext context, Function2 block, int mask) {
        // The mask is ignored and start is always DEFAULT, so the block is scheduled at once,
        // never lazily.
        return BuildersKt.launch(scope, context != null ? context : EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, block);
    }
}
