/*
 * Holds whether context tokens are enabled and the base URL their requests use.
 */
package se.synenia.prenlyapi.api

data class ContextTokenInfo(
    val isEnabled: Boolean = false,
    val apiUrl: String,
)
