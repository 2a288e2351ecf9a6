/*
 * Abstract response body exposing content type, length, a buffered source and a character stream;
 * close passes the buffered source to Util.closeQuietly.
 */
package unnamed;

import java.io.Closeable;

public abstract class Repository implements Closeable {
    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract BufferedSource bufferedSource();

    public abstract CoroutineBuilders charStream();

    @Override
    public void close() {
        Util.closeQuietly(bufferedSource());
    }
}
