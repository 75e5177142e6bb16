package unnamed

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import se.synenia.media.reader.utils.ReaderAnalyticsProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.prenly.domain.model.net.DataResult

/**
 * Turns a REST call's items into successful DataResults and its error into a failed one. An
 * unauthorized answer logs the user out on this device first; no connection is announced.
 */
class ApiResponseTransformer<T>(
    private val eventBusProvider: RepositoryEventBusProvider,
    private val authSession: SessionManager,
    private val analytics: ReaderAnalyticsProvider,
) : ObservableTransformer<T & Any, DataResult<T>> {

    /**
     * A failure emits one failed DataResult and completes, instead of onError.
     */
    override fun apply(upstream: Observable<T & Any>): ObservableSource<DataResult<T>> =
        upstream.map { DataResult.success<T>(it) }.onErrorReturn { DataResult.failure(handle(it)) }

    private fun handle(e: Throwable): Throwable {
        val error = ApiError.of(e)
        when (error) {
            UnauthorizedError -> {
                // Logged out before the failure is emitted, so subscribers already see the
                // logged-out state.
                authSession.logoutLocally()
                analytics.apiTokenInvalid()
            }
            is NoConnectionError -> eventBusProvider.postNoInternetConnection()
            else -> {}
        }
        // Subscribers get the HttpError form, not the ApiError.
        return error.toException()
    }
}
