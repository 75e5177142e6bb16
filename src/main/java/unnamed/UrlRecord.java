/*
 * Immutable triple of an index, a URL and a long offset.
 */
package unnamed;

import java.net.URL;

public final class UrlRecord {
    public final int index;
    public final URL url;
    public final long offset;

    public UrlRecord(int index, URL url, long offset) {
        this.index = index;
        this.url = url;
        this.offset = offset;
    }
}
