/*
 * Adapts the codec's underlying source into a readable source that can be closed off once input
 * ends. The constructor wraps the underlying timeout in a DelegatingTimeout, which endOfInput
 * later detaches. Reads pass straight through to the codec's source. An IOException during a read
 * marks the connection failed and ends input before the exception is rethrown.
 */
package unnamed;

import java.io.IOException;

public abstract class AbstractSource implements ReadableSource {
    public final HttpStreamCodec codec;
    public boolean closed;
    public final DelegatingTimeout timeout;

    public AbstractSource(HttpStreamCodec httpStreamCodec) {
        this.codec = httpStreamCodec;
        this.timeout = new DelegatingTimeout(httpStreamCodec.source.timeout());
    }

    @Override
    public final TimeoutPolicy timeout() {
        return this.timeout;
    }

    /**
     * Returns at once when state is already 6, so repeated calls do nothing. Any state other than
     * 5 or 6 is rejected. The delegate is swapped to NONE before the old delegate's deadline and
     * timeout are cleared, so later timeout use no longer reaches the underlying source.
     */
    public final void endOfInput() {
        HttpStreamCodec httpStreamCodec = this.codec;
        int i = httpStreamCodec.state;
        if (i == 6) {
            return;
        }
        if (i != 5) {
            throw new IllegalStateException("state: " + this.codec.state);
        }
        DelegatingTimeout delegatingTimeout = this.timeout;
        TimeoutPolicy delegate = delegatingTimeout.delegate;
        TimeoutPolicy delegate2 = TimeoutPolicy.NONE;
        delegatingTimeout.delegate = delegate2;
        delegate.clearDeadline();
        delegate.clearTimeout();
        this.codec.state = 6;
    }

    @Override
    public long read(SegmentBuffer sink, long j) {
        HttpStreamCodec httpStreamCodec = this.codec;
        NullChecks.checkParameter(sink, "sink");
        try {
            return httpStreamCodec.source.read(sink, j);
        } catch (Exception e) {
            // The underlying read does not declare IOException, so it is caught and rethrown unchecked
            if (e instanceof IOException) {
                httpStreamCodec.connection.markFailed();
                endOfInput();
            }
            throw e;
        }
    }
}
