// Stand-in for the Didomi consent SDK (not served by any registry): fired when the SDK cannot start.
package io.didomi.sdk.events

class ErrorEvent(val errorMessage: String)
