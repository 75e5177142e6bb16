package unnamed

/** One Firebase analytics reporter the app flavour asks for. */
open class ReporterInitConfiguration
