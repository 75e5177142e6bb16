// Stand-in for the Didomi consent SDK (not served by any registry): the SDK's event listener.
package io.didomi.sdk.events

open class EventListener {
    open fun consentChanged(event: ConsentChangedEvent) {}

    open fun error(event: ErrorEvent) {}
}
