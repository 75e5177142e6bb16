/*
 * A cache entry built from a source, adding nothing to CacheEntry.
 */
package unnamed;

public final class CachedRequest extends CacheEntry {
    public CachedRequest(CacheSource source) {
        super(source);
    }
}
