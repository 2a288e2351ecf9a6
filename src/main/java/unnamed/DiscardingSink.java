/*
 * A sink that drops everything it is given: write skips byteCount bytes from the source buffer,
 * flush and close do nothing, and there is no timeout.
 */
package unnamed;

import java.util.Objects;

public final class DiscardingSink implements DataSink {
    @Override
    public final Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public final void close() {
    }

    @Override
    public final void flush() {
    }

    @Override
    public final void write(long byteCount, Buffer source) {
        Objects.requireNonNull(source);
        source.skip(byteCount);
    }
}
