/*
 * Holds a response's send and receive times, whether it had a TLS handshake, and its headers, and
 * stores them as newline-terminated text. writeTo emits that format and the RealBufferedSource
 * constructor parses the same lines back, so the two must change together. The Response
 * constructor copies the values from a live response instead. Cache-control and vary data are
 * built lazily on first use, without locking.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;

public final class ResponseMetadata {
    public final Lazy cacheControl;
    public final boolean tls;
    public final Headers headers;
    public final Lazy varyHeaders;
    public final long sentRequestMillis;
    public final long receivedResponseMillis;

    public final void writeTo(BufferedSink sink) {
        // Writes lines such as 1000, 2000, 1, 2, then one "name: value" line per header; byte 10
        // is the newline that readUtf8LineStrict splits on when reading.
        sink.writeDecimalLong(this.sentRequestMillis);
        sink.writeByte(10);
        sink.writeDecimalLong(this.receivedResponseMillis);
        sink.writeByte(10);
        sink.writeDecimalLong(this.tls ? 1L : 0L);
        sink.writeByte(10);
        sink.writeDecimalLong(this.headers.size());
        sink.writeByte(10);
        int index = 0;

        for (int count = this.headers.size(); index < count; ++index) {
            sink.writeUtf8(this.headers.name(index));
            sink.writeUtf8(": ");
            sink.writeUtf8(this.headers.value(index));
            sink.writeByte(10);
        }

    }

    public ResponseMetadata(RealBufferedSource source) {
        this.cacheControl = CoroutineBuilders.lazy(LazyThreadSafetyMode.NONE, new ResponseLazy(this, 0));
        this.varyHeaders = CoroutineBuilders.lazy(LazyThreadSafetyMode.NONE, new ResponseLazy(this, 1));
        String line = source.readUtf8LineStrict(Long.MAX_VALUE);
        this.sentRequestMillis = Long.parseLong(line);
        line = source.readUtf8LineStrict(Long.MAX_VALUE);
        this.receivedResponseMillis = Long.parseLong(line);
        line = source.readUtf8LineStrict(Long.MAX_VALUE);
        // Any positive number counts as TLS, although writeTo only ever writes 1 or 0.
        this.tls = Integer.parseInt(line) > 0;
        line = source.readUtf8LineStrict(Long.MAX_VALUE);
        int headerCount = Integer.parseInt(line);
        Runner builder = new Runner(4);

        for (int index = 0; index < headerCount; ++index) {
            String headerLine = source.readUtf8LineStrict(Long.MAX_VALUE);
            // Splits at the first colon only, so a header value may itself contain colons.
            int separator = Strings.indexOfChar(headerLine, ':', 0, 6);
            if (separator == -1) {
                Errors.illegalArgument("Unexpected header: ".concat(headerLine));
                throw null;
            }

            String name = Strings.trimString(headerLine.substring(0, separator)).toString();
            // The value keeps everything after the colon, including the space writeTo puts there,
            // and reaches the builder untrimmed; only the name is trimmed.
            String value = headerLine.substring(separator + 1);
            builder.checkAndAddHeader(name, value);
        }

        this.headers = builder.toHeaders();
    }

    public ResponseMetadata(Response response) {
        this.cacheControl = CoroutineBuilders.lazy(LazyThreadSafetyMode.NONE, new ResponseLazy(this, 0));
        this.varyHeaders = CoroutineBuilders.lazy(LazyThreadSafetyMode.NONE, new ResponseLazy(this, 1));
        this.sentRequestMillis = response.sentRequestAtMillis;
        this.receivedResponseMillis = response.receivedResponseAtMillis;
        // A non-null handshake is what marks the response as TLS.
        this.tls = response.handshake != null;
        this.headers = response.headers;
    }
}
