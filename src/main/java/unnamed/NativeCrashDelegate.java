/*
 * Stands in for a native crash component that becomes available later through a deferred provider.
 * Queries read the current delegate from an AtomicReference and fall back to an empty session file
 * or false while it is null, whereas openSession queues its work on the provider instead of
 * touching the delegate.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class NativeCrashDelegate implements NativeCrashComponent {
	/**
	 * Shared fallback returned by getSessionFile whenever no delegate is set.
	 */
	public static final SessionFiles EMPTY_SESSION_FILE = new SessionFiles(null);
	public final AtomicReference<NativeCrashComponent> delegate = new AtomicReference(null);
	public final DeferredComponent deferredSource;

	/**
	 * Registers a callback carrying this instance with the provider, which must be a
	 * DeferredComponentProvider for the cast to succeed.
	 */
	public NativeCrashDelegate(DeferredComponent deferredComponent) {
		this.deferredSource = deferredComponent;
		((DeferredComponentProvider) deferredComponent).whenAvailable(new IndexedCallback(this, 17));
	}

	public final SessionFiles getSessionFile(String sessionId) {
		NativeCrashComponent component = this.delegate.get();
		return component == null ? EMPTY_SESSION_FILE : component.getSessionFile(sessionId);
	}

	public final boolean hasCrashData() {
		NativeCrashComponent component = this.delegate.get();
		return component != null && component.hasCrashData();
	}

	public final boolean hasCrashDataForSession(String sessionId) {
		NativeCrashComponent component = this.delegate.get();
		return component != null && component.hasCrashDataForSession(sessionId);
	}

	public final void openSession(String sessionId, String generatorName, long startTime, SessionData sessionData) {
		Logger.DEFAULT.v("Deferring native open session: " + sessionId);
		DeferredComponent deferredComponent = this.deferredSource;
		((DeferredComponentProvider) deferredComponent).whenAvailable(new IndexedTask(sessionId, generatorName, startTime, sessionData, 3));
	}
}
