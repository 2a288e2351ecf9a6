package unnamed;

import java.util.Collections;
import java.util.Map;

/** The one shared empty map of cache keys without extras (Kotlin's own EmptyMap is private). */
public final class EmptyMap {
    /**
     * Immutable and shared: put or remove throws UnsupportedOperationException.
     */
    public static final Map<Object, Object> INSTANCE = Collections.emptyMap();

    private EmptyMap() {
    }
}
