package se.synenia.prenly.domain.consentmanagement

/** The app's own consent dialogs, with the purposes they list and how long a consent lasts. */
data class PrenlyCmp(
    override val featureByPurpose: FeatureByPurpose,
    override val versionHash: String,
    val config: Config,
) : Cmp(featureByPurpose, versionHash) {

    /**
     * Lifetimes are in seconds. fullyRejectedConsentExpiresIn applies after a reject-all; 0 means
     * it is not set and consentExpiresIn applies.
     */
    data class Config(
        val texts: Texts,
        val consentExpiresIn: Int,
        val fullyRejectedConsentExpiresIn: Int,
    ) {
        /**
         * The purposes the dialog lists, each with its shown default and whether the user may
         * change it.
         */
        data class Texts(
            val purposes: List<PrenlyPurposes>,
        )

        /** id is a Cmp.Purpose id; approved is the shown consent, changeable whether the user may change it. */
        data class PrenlyPurposes(
            val id: String,
            val approved: Boolean,
            val changeable: Boolean,
        )
    }
}
