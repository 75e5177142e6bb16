/*
 * Concrete subclass of gj1 that adds no fields or behaviour of its own.
 */
package unnamed;

public final class EmptyStateHolder extends gj1 {
    public EmptyStateHolder() {
    }
}
