/*
 * Implements the state registry by forwarding saveAll, canSave, consumeRestored and register
 * unchanged to the wrapped registry, and holds a fallback function beside it.
 */
package unnamed;

import java.util.Map;

public final class DelegatingLookup implements StateRegistry {
    public final NoArgFunction fallback;
    public final StateRegistry delegate;

    /**
     * The constructor takes narrower types than the fields hold: the delegate must be a
     * StateRegistryImpl and the fallback a FallbackAction.
     */
    public DelegatingLookup(StateRegistryImpl delegate, FallbackAction fallback) {
        this.fallback = fallback;
        this.delegate = delegate;
    }

    @Override
    public final Map saveAll() {
        return this.delegate.saveAll();
    }

    @Override
    public final boolean canSave(Object variableName) {
        return this.delegate.canSave(variableName);
    }

    @Override
    public final Object consumeRestored(String str) {
        return this.delegate.consumeRestored(str);
    }

    @Override
    public final RegistryEntry register(String str, SavedValueProvider provider) {
        return this.delegate.register(str, provider);
    }
}
