/*
 * Wraps a cache entry's reader stream so that closing it releases one reader count on that entry.
 * If removal was requested while readers were open, the last close removes the entry.
 */
package unnamed;

import java.io.IOException;

public final class CountedCloseStream extends DelegatingSource {
    public boolean closed;
    public final DiskCache owner;
    public final CacheEntry state;

    public CountedCloseStream(ByteSource delegate, DiskCache owner, CacheEntry state) {
        super(delegate);
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        // The flag makes the bookkeeping run once even if close is called again; the delegate's
        // close above still runs on every call.
        if (!this.closed) {
            this.closed = true;
            DiskCache cache = this.owner;
            CacheEntry connection = this.state;
            // The decrement and the removal check run under the cache's monitor, so another reader
            // cannot change the count between them.
            synchronized (cache) {
                connection.readerCount--;
                if (connection.readerCount == 0 && connection.pendingRemoval) {
                    cache.removeEntry(connection);
                }
            }
        }
    }
}
