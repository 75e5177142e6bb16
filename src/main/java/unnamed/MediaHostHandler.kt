package unnamed

/** Bound by the app's Koin module for the repository; nothing in the tree calls a member of it. */
interface MediaHostHandler
