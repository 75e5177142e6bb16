package se.synenia.media.reader

import se.synenia.media.reader.activity.TestSyneniaReaderApplication

/** The app without its Koin start, for tests that start Koin with just the definitions they need. */
class BareApplication : TestSyneniaReaderApplication() {
    /**
     * Left empty, so each test can start Koin itself without clashing with the app's own start.
     */
    override fun startKoin() {}
}
