package unnamed;

import kotlin.jvm.functions.Function1;

/** A one-argument state-machine lambda: invoke hands on to i. */
public interface RawSuspendFunction1 extends Function1<Object, Object> {
    Object i(Object a);

    @Override
    default Object invoke(Object a) {
        return i(a);
    }
}
