package unnamed

/** How the flavour handles the consent notice's custom actions; the app's flavours handle none. */
enum class SourcepointActionHandler { NONE }
