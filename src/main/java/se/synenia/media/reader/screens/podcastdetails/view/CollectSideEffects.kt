/*
 * Suspends while collecting the view model's side-effect flow, passing each effect to a
 * SideEffectCollector that holds the given context.
 */
package se.synenia.media.reader.screens.podcastdetails.view

import android.content.Context

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel

internal suspend fun collectSideEffects(viewModel: PodcastDetailsViewModel, context: Context) {
    viewModel.container.sideEffectFlow.collect(SideEffectCollector<Any?>(context))
}
