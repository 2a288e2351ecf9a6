/*
 * Adapts either a nested sink or an OutputStream to the DataSink interface, chosen by kind and
 * fixed at construction. In kind 0, every flush, close and write is wrapped in asyncTimeout.enter
 * and exit, so a deadline that passes during the delegate call is reported as a timeout exception.
 * In kind 1, writes copy buffer segments into the stream and check the Timeout before each
 * segment. All three operations rethrow checked exceptions unchanged through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public final class WrappedSink implements DataSink {
    // 0: forwards to another sink under an AsyncTimeout, 1: writes to an OutputStream
    public final int kind;

    /**
     * An AsyncTimeout in kind 0, an OutputStream in kind 1.
     */
    public final Object target;
    /**
     * The delegate WrappedSink in kind 0, the Timeout in kind 1.
     */
    public final Object other;

    public WrappedSink(OutputStream target, Timeout other) {
        kind = 1;
        // Only the stream is checked for null; the Timeout is stored as given.
        Objects.requireNonNull(target);
        this.target = target;
        this.other = other;
    }

    public WrappedSink(AsyncTimeout target, WrappedSink other) {
        kind = 0;
        this.target = target;
        this.other = other;
    }

    @Override
    public final Timeout timeout() {
        switch (kind) {
            case 0:
                // In kind 0, callers see the AsyncTimeout itself as the timeout.
                return (AsyncTimeout) target;
            default:
                return (Timeout) other;
        }
    }

    @Override
    public final void flush() {
        try {
            switch (kind) {
                case 0: {
                    AsyncTimeout asyncTimeout = (AsyncTimeout) target;
                    WrappedSink delegate = (WrappedSink) other;

                    // enter starts the deadline before the delegate call; exit runs on every path
                    // afterwards and reports whether the deadline passed.
                    asyncTimeout.enter();

                    try {
                        try {
                            // never taken; lets the IOException catch below compile
                            if (false) {
                                throw (IOException) null;
                            }
                            delegate.flush();
                        } catch (IOException exception) {
                            // An IOException is wrapped in a timeout exception, with the original
                            // as cause, only when exit reports that the deadline passed; otherwise
                            // it is rethrown as it is.
                            throw asyncTimeout.exit() ? asyncTimeout.newTimeoutException(exception) : exception;
                        }
                    } catch (Throwable throwable) {
                        // Other throwables, and the exception rethrown just above, still leave the
                        // timeout before they propagate.
                        asyncTimeout.exit();
                        throw throwable;
                    }

                    // A call that succeeded but ran past the deadline still fails, with a timeout
                    // exception that has no cause.
                    if (asyncTimeout.exit()) {
                        throw asyncTimeout.newTimeoutException(null);
                    }
                    return;
                }
                default:
                    ((OutputStream) this.target).flush();
                    return;
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave this undeclared method this way, unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        try {
            switch (kind) {
                case 0: {
                    AsyncTimeout asyncTimeout = (AsyncTimeout) target;
                    WrappedSink delegate = (WrappedSink) other;

                    // Close follows the same enter, call, exit pattern as flush.
                    asyncTimeout.enter();

                    try {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            delegate.close();
                        } catch (IOException exception) {
                            throw asyncTimeout.exit() ? asyncTimeout.newTimeoutException(exception) : exception;
                        }
                    } catch (Throwable throwable) {
                        asyncTimeout.exit();
                        throw throwable;
                    }

                    if (asyncTimeout.exit()) {
                        throw asyncTimeout.newTimeoutException(null);
                    }
                    return;
                }
                default:
                    ((OutputStream) this.target).close();
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void write(long byteCount, Buffer source) {
        try {
            Objects.requireNonNull(source);
            switch (kind) {
                case 0:
                    // Checks byteCount against source.size before any bytes move.
                    BooleanUtils.checkOffsetAndCount(source.size, 0L, byteCount);

                    while (byteCount > 0L) {
                        // Read again on each pass because the delegate's write consumes bytes from
                        // the front of source.
                        Segment head = source.head;
                        Objects.requireNonNull(head);

                        long toWrite = 0L;

                        // Adds up whole segments from the head until the sum reaches 65536 or
                        // covers byteCount, so one enter/exit spans a large chunk. With 8192-byte
                        // segments and byteCount 200000, three passes take 65536 each and a fourth
                        // takes the remaining 3392.
                        do {
                            if (toWrite >= 65536L) {
                                break;
                            }

                            toWrite += (long) (head.limit - head.pos);
                            if (toWrite >= byteCount) {
                                toWrite = byteCount;
                                break;
                            }

                            head = head.next;
                            Objects.requireNonNull(head);

                        } while (true);

                        AsyncTimeout asyncTimeout = (AsyncTimeout) this.target;
                        WrappedSink delegate = (WrappedSink) this.other;
                        asyncTimeout.enter();

                        try {
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                delegate.write(toWrite, source);
                            } catch (IOException exception) {
                                throw asyncTimeout.exit() ? asyncTimeout.newTimeoutException(exception) : exception;
                            }
                        } catch (Throwable throwable) {
                            asyncTimeout.exit();
                            throw throwable;
                        }

                        if (asyncTimeout.exit()) {
                            throw asyncTimeout.newTimeoutException(null);
                        }

                        byteCount -= toWrite;
                    }
                    return;
                default:
                    BooleanUtils.checkOffsetAndCount(source.size, 0L, byteCount);

                    // The Timeout is checked once per segment, before that segment's bytes are
                    // written.
                    while (byteCount > 0L) {
                        ((Timeout) other).throwIfReached();

                        Segment head = source.head;
                        Objects.requireNonNull(head);
                        // Copies at most the readable part of the head segment: with byteCount
                        // 10000 and an 8192-byte head, it writes 8192 and pops that segment, then
                        // writes 1808 from the next one.
                        int toCopy = (int) Math.min(byteCount, (long) (head.limit - head.pos));
                        ((OutputStream) this.target).write(head.data, head.pos, toCopy);
                        head.pos += toCopy;
                        byteCount -= (long) toCopy;
                        source.size -= (long) toCopy;
                        // An emptied head is unlinked and returned to SegmentPool; a partly read
                        // head stays in place with pos advanced.
                        if (head.pos == head.limit) {
                            source.head = head.pop();
                            SegmentPool.recycle(head);
                        }
                    }
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String toString() {
        // Shows the delegate in kind 0 and the stream in kind 1.
        switch (kind) {
            case 0:
                return "AsyncTimeout.sink(" + other + ")";
            default:
                return "sink(" + this.target + ")";
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown unchanged and the method
        // never returns; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
