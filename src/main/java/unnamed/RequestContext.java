/*
 * Holds the shared pieces that requests use, such as the byte pool, engine, option factory,
 * modules, content loaders, decoders, flags and log level, on top of the application context. The
 * registry comes from the given source through a memoizing wrapper, and the request settings are
 * created on the first call and marked locked.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.List;
import java.util.Map;

public final class RequestContext extends ContextWrapper {

    /**
     * Shared default whose transition factory is set to NONE.
     */
    public static final DefaultTransition defaultOptions;

    public final ViewTargetFactory engine;

    public final DefaultOptionsFactory memory;

    public final List modules;

    public final MemoizedSource cache;

    public final BytePool registry;

    public final Map keyToContentLoaders;

    public final LoadEngine decoders;

    public final FeatureFlags transcoders;

    public final int logLevel;

    public RequestSettings requestBuilder;

    static {
        DefaultTransition options;
        options = new DefaultTransition();
        options.transitionFactory = TransitionFactories.NONE;
        defaultOptions = options;
    }

    public RequestContext(final Context baseContext, final BytePool registry, final RegistrySource cacheFactory,
            final ViewTargetFactory engine, final DefaultOptionsFactory memory, final CompactMap contentLoaders, final List modules,
            final LoadEngine decoders, final FeatureFlags transcoders, final int logLevel) {
        // Wraps the application context rather than the given one, so keeping this object does not
        // keep a shorter-lived context, such as an activity, alive.
        super(baseContext.getApplicationContext());
        this.registry = registry;
        this.engine = engine;
        this.memory = memory;
        this.modules = modules;
        this.keyToContentLoaders = contentLoaders;
        this.decoders = decoders;
        this.transcoders = transcoders;
        this.logLevel = logLevel;
        this.cache = new MemoizedSource(cacheFactory);
    }

    /**
     * Synchronized so that concurrent first callers share one settings object; the first call
     * creates it locked, and later calls return that same instance.
     */
    public final synchronized RequestSettings getRequestBuilder() {
        if (requestBuilder == null) {
            // getClass is called only to force a null check, so a null options factory throws
            // NullPointerException here.
            this.memory.getClass();
            RequestSettings settings = new RequestSettings();
            settings.locked = true;
            requestBuilder = settings;
        }
        return requestBuilder;
    }

    /**
     * Returns the registry held by the memoizing wrapper around the source given at construction.
     */
    public final ComponentRegistry getCache() {
        return (ComponentRegistry) this.cache.get();
    }
}
