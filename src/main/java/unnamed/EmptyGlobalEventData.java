package unnamed;

import java.util.Collections;
import java.util.Map;

/** The global event data of a user who is not logged in: none. */
public final class EmptyGlobalEventData {
    /**
     * Immutable; putting into it throws UnsupportedOperationException.
     */
    public static final Map<String, String> INSTANCE = Collections.emptyMap();

    private EmptyGlobalEventData() {
    }
}
