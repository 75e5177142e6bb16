/*
 * Effect carrying an error message for the replica overview to show.
 */
package se.synenia.media.reader.screens.replicaoverview.effect

data class ErrorMessageEffect(@JvmField val message: String)
