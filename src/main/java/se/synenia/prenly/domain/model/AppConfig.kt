package se.synenia.prenly.domain.model

/** The app configuration, as read by the screens (built from the stored app-config JSON). */
data class AppConfig(
    val auth: Auth?,
    val inAppProducts: List<InAppProduct>,
    val isLoginModuleExternal: Boolean,
    val collectiveWorkMode: CollectiveWorkMode?,
) {
    /**
     * True when the config lists any product, active or not.
     */
    fun hasProducts(): Boolean = inAppProducts.isNotEmpty()

    /** How a collective work's inserted issues are shown in the replica: in line, or as inserts. */
    enum class CollectiveWorkMode { Continuous, Inserted }
}
