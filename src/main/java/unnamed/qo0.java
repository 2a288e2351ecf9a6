package unnamed;

import kotlin.ResultKt;

/** Result checks of the state machines: the raw value is a plain value or a failure. */
public final class qo0 {
    private qo0() {
    }

    /** Throws the exception held by a raw failure; any other value passes. */
    public static void t(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /** The raw failure that carries the exception. */
    public static Object f(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
