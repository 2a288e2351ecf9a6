package unnamed;

import kotlin.jvm.functions.Function1;

/** A one-argument state-machine lambda: invoke hands on to invokeRaw. */
public interface RawSuspendFunction1 extends Function1<Object, Object> {
    Object invokeRaw(Object completion);

    @Override
    default Object invoke(Object completion) {
        // This only hands on, so the answer may be the suspension marker rather than a value.
        return invokeRaw(completion);
    }
}
