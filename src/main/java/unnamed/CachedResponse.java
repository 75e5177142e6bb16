/*
 * A cache entry built from a source, adding nothing to CacheEntry.
 */
package unnamed;

public final class CachedResponse extends CacheEntry {
    public CachedResponse(CacheSource source) {
        super(source);
    }
}
