// Stand-in for the Didomi consent SDK (not served by any registry): the SDK's callback type.
package io.didomi.sdk

fun interface DidomiCallable {
    fun call()
}
