package unnamed;

import kotlin.jvm.functions.Function1;

/** A one-argument state-machine lambda: invoke hands on to invokeRaw. */
public interface RawSuspendFunction1 extends Function1<Object, Object> {
    Object invokeRaw(Object a);

    @Override
    default Object invoke(Object a) {
        return invokeRaw(a);
    }
}
