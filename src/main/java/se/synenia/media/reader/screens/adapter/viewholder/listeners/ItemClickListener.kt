/*
 * A single-method callback that hands the tapped item back.
 */
package se.synenia.media.reader.screens.adapter.viewholder.listeners

fun interface ItemClickListener<T> {
    fun onClick(item: T)
}
