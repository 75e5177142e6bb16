package unnamed

/** The repository's module: the API client, the app configuration, the session and SSL settings. */
class RepositoryKoinModule
