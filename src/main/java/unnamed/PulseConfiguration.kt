package unnamed

/** Consent purpose ids per Pulse consent category. */
data class PulseConfiguration(
    val analytics: List<String>,
    val marketing: List<String>,
    val advertisement: List<String>,
    val personalization: List<String>,
)
