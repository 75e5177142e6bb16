/*
 * A two-argument callback returning nothing, writable as a lambda.
 */
package se.synenia.media.reader.utils

fun interface TwoArgFunction<A, B> {
    fun call(first: A, second: B)
}
