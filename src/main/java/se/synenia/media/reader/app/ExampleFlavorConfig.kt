package se.synenia.media.reader.app

/** The example flavour: the API client the backend knows (the stand-in's is in stubs/data/server.json). */
class ExampleFlavorConfig : BaseFlavorConfig() {
    /**
     * clientId and clientSecret must match the API client the backend knows.
     */
    override val clientId = "reader-android"
    override val clientSecret = "stand-in-secret"
    override val showVoiceSelectPage = true
}
