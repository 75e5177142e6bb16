/*
 * A callback taking one nullable argument, writable as a lambda.
 */
package se.synenia.media.reader.utils

fun interface OneArgFunction<T> {
    fun call(arg: T?)
}
