package unnamed

/** Told when a new app configuration is set, so the cached title list follows it. */
fun interface TitleCacheUpdateTrigger {
    /**
     * A fun interface, so a lambda can stand in for it.
     */
    fun configurationChanged()
}
