/*
 * Reduces a REST call's stream to success-or-failure answers. It runs the stream through
 * ApiResponseTransformer, so the logout, analytics and no-connection side effects still happen,
 * and drops each item's data.
 */
package unnamed

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.prenly.domain.model.net.ApiEmptyResponse

/** As ApiResponseTransformer, for calls whose answer only tells success or failure. */
class ApiEmptyResponseTransformer<T : Any>(
    private val eventBusProvider: RepositoryEventBusProvider,
    private val authSession: SessionManager,
    private val analytics: ReaderAnalyticsProvider,
) : ObservableTransformer<T, ApiEmptyResponse> {

    /**
     * A DataResult with an error becomes a failure that carries that error; any other result, one
     * per emitted item, becomes a success.
     */
    override fun apply(upstream: Observable<T>): ObservableSource<ApiEmptyResponse> =
        upstream.compose(ApiResponseTransformer(eventBusProvider, authSession, analytics))
            .map { result -> result.error?.let { ApiEmptyResponse.failure(it) } ?: ApiEmptyResponse.success() }
}
