/*
 * Holds a byte array and start position tied to a Buffer; close detaches all three, sets start to
 * -1, and reports a failure if nothing is attached.
 */
package unnamed;

import java.io.Closeable;

public final class BufferCursor implements Closeable {
    public Buffer buffer;
    public byte[] data;
    public int start;

    @Override
    public final void close() {
        if (this.buffer != null) {
            this.buffer = null;
            this.data = null;
            this.start = -1;
        } else {
            Logger.fail("not attached to a buffer");
        }
    }
}
