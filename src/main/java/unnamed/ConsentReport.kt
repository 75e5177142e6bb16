package unnamed

/** The user's consents as the event collector records them. */
data class ConsentReport(
    val type: String,
    val purposeConsents: Map<String, Boolean>?,
    val serviceConsents: Map<String, Boolean>?,
    val consents: PrenlyConsents?,
    val consentText: String?,
)
