// Stand-in for the Didomi consent SDK (not served by any registry): fired when the user's choice changes.
package io.didomi.sdk.events

class ConsentChangedEvent
