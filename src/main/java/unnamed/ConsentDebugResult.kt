package unnamed

/** Whether a feature may run under the current consent, and why. */
data class ConsentDebugResult(val accessOk: Boolean, val details: String)
