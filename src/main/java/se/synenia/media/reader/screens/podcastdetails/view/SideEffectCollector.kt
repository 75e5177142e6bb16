/*
 * Adapts the side-effect flow to a FlowCollector: each emitted PodcastDetailsSideEffect is passed
 * to handleSideEffect together with the stored context.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsSideEffect

internal class SideEffectCollector<T>(
    private val context: Context
): FlowCollector<PodcastDetailsSideEffect> {

    override suspend fun emit(value: PodcastDetailsSideEffect) {
        handleSideEffect(context, value)
    }
}
