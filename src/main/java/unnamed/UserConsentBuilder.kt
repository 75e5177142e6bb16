package unnamed

/** The user's consent as the collector records it with each event. */
class UserConsentBuilder {
    /**
     * A null text is left out of the event's consent block.
     */
    @JvmField var consentText: String? = null
    @JvmField val primaryConsents = HashMap<String, Boolean>()
    @JvmField val secondaryConsents = HashMap<String, Boolean>()
    @JvmField val categoryConsents = HashMap<String, Boolean>()
}
