// Stand-in for the Didomi consent SDK (not served by any registry): the user's consent per purpose and vendor.
package io.didomi.sdk

class CurrentUserStatus(
    val purposes: Map<String, PurposeStatus>,
    val vendors: Map<String, VendorStatus>,
    val consentString: String,
) {
    class PurposeStatus(val id: String, val enabled: Boolean)

    class VendorStatus(val id: String, val enabled: Boolean)
}
