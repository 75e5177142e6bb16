package se.synenia.prenly.domain.consentmanagement

sealed class Cmp(
    open val featureByPurpose: FeatureByPurpose,
    open val versionHash: String,
)
{
    // A Purpose is identified by an id string.
    // Purposes / vendors are collected into Features, which can be checked during runtime to see what is allowed by the users consent.
    enum class Purpose(val id: String, val mandatory: Boolean = false) {
        /**
         * The only purpose marked mandatory; all others default to false.
         */
        NECESSARY(id = "necessary", mandatory = true),
        FUNCTIONAL(id = "functional"),
        ANALYTICAL(id = "analytical"),
        MARKETING(id = "marketing"),
        /**
         * The semicolon ends the entry list so the companion object can follow.
         */
        ;

        companion object {
            /**
             * Matches the lowercase id ignoring case, so "Necessary" finds NECESSARY; returns null
             * for an unknown id.
             */
            fun byId(id: String) = entries.firstOrNull() { it.id.equals(id, ignoreCase = true) }
            /**
             * Matches the enum constant name instead of the id, also ignoring case; null when
             * nothing matches.
             */
            fun byName(name: String) = entries.firstOrNull() { it.name.equals(name, ignoreCase = true) }
        }
    }

    // Features provide feature flags that can be checked in the code during runtime.
    enum class Feature(val id: String) {
        AUTH(id = "auth"), // Authentication / user identification.
        UI_STATE(id = "ui-state"), // Keep track of different states in the app.
        TTS(id = "text-to-speech"), // Text-to-speech.
        PREFERRED_TITLE(id = "preferred-title"), // A users preferred title.
        FAVORITE_CONTENT(id = "favorite-content"), // Handle users favorite content.
        IN_APP_PURCHASE(id = "in-app-purchase"), // Handle in-app purchases.
        ARCHIVE_SEARCH_FILTER(id = "archive-search-filter"), // Keep a users search filter in the Archive.
        /**
         * Ids are the strings matched by byId, so renaming one breaks lookups of stored or
         * received ids.
         */
        FIREBASE_CRASHLYTICS(id = "firebase-crashlytics"), // Handle crash log events.
        RECURRING_RATING_REQUEST(id = "recurring-rating-request"), // Recurring rating requests.
        FIREBASE_ANALYTICS(id = "firebase-analytics"), // Firebase analytics
        /**
         * The id here is "matomo", not the constant name, so byName-style lookup by constant name
         * would not match.
         */
        MATOMO_ANALYTICS(id = "matomo"), // Matomo analytics
        MATOMO_ANALYTICS_USER_TRACKING(id = "matomo-user-tracking"), // Matomo analytics with user identifying data.
        PULSE_ANALYTICS(id = "pulse"), // Pulse analytics.
        PULSE_ANALYTICS_USER_TRACKING(id = "pulse-user-tracking"), // Pulse analytics with user identifying data.
        PRENLYTICS_ANALYTICS(id = "prenlytics"), // Prenlytics analytics.
        PRENLYTICS_USER_TRACKING(id = "prenlytics-user-tracking"), // Prenlytics analytics with user identifying data.
        VIMEO(id = "vimeo"), // Vimeo video player (web).
        YOUTUBE(id = "youtube"), // Youtube video player (web).
        ;

        companion object {
            /**
             * Case-insensitive id lookup; returns null for an id not in the list.
             */
            fun byId(id: String) = Feature.entries.firstOrNull() { it.id.equals(id, ignoreCase = true) }
        }
    }
}
