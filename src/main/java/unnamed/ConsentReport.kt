package unnamed

/** The user's consents as the event collector records them (CaseInvoker maps them for the collector). */
data class ConsentReport(
    @JvmField val type: String,
    @JvmField val primaryConsents: Map<String, Boolean>?,
    @JvmField val secondaryConsents: Map<String, Boolean>?,
    @JvmField val consentsStatus: PrenlyConsents?,
    @JvmField val consentText: String?,
)
