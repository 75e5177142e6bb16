/*
 * Maps an article audio response to ArticleAudio, keeping its URL, hash and duration.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.model.ArticleAudio
import se.synenia.prenlyapi.api.model.audio.ArticleAudioTO

object AudioMappers {
    val articleAudio = Function<ArticleAudioTO, ArticleAudio> { ArticleAudio(it.url, it.hash, it.duration) }
}
