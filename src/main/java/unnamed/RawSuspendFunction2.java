package unnamed;

import kotlin.jvm.functions.Function2;

/** A two-argument state-machine lambda: invoke hands on to invokeRaw, so real builders can start it. */
public interface RawSuspendFunction2 extends Function2<Object, Object, Object> {
    Object invokeRaw(Object receiver, Object completion);

    @Override
    default Object invoke(Object receiver, Object completion) {
        // As with a suspend lambda's invoke, the answer may be the suspension marker rather than a
        // value.
        return invokeRaw(receiver, completion);
    }
}
