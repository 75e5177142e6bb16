/*
 * Builds a SessionRequest from request parameters and session input by assembling the client,
 * device, visit, data and optional analytic sections in turn. A cancellation check on the caller's
 * scope runs between sections, so a cancelled scope stops the build with CancellationException.
 * The visit section suspends until the visit store's state emits a first value.
 */
package unnamed

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

internal class CreateSessionLambda(
    private val params: RequestParams,
    private val input: SessionInput,
    private val services: ServiceHolder
) {
    /**
     * Each call creates fresh random UUIDs for the request and for every sub-object, so two calls
     * never share ids.
     */
    suspend operator fun invoke(scope: CoroutineScope): SessionRequest {
        val clientInfo = ClientInfo(
            guid = UUID.randomUUID(),
            clientGuid = params.clientGuid,
            sdkVersion = params.sdkVersion,
            os = params.os,
            fingerprintId = params.fingerprintId,
        )

        // ensureActive throws CancellationException once the scope is cancelled, which stops work
        // before the next section is built.
        scope.ensureActive()

        val deviceInfo = DeviceInfo(
            guid = UUID.randomUUID(),
            screen = input.screen,
            metrics = input.metrics
        )

        // The visit step below casts visitStore to DefaultVisitStore, so any other store
        // implementation fails with ClassCastException.
        scope.coroutineContext.ensureActive()

        // Suspends until the visit state yields a visit id
        val visitData = VisitData(
            guid = VisitIdFlow((services.visitStore as DefaultVisitStore).visitState, 1).first(),
            timestamp = TimeProvider.now()
        )

        scope.ensureActive()

        // input.data is encoded with the shared json service into a tree, and asObject then treats
        // that tree as a JSON object.
        val dataJson = services.json.encodeToTree(
            KeyValueSerializer(
                StringKeySerializer.instance,
                JsonValue.serializer(),
                1
            ),
            input.data
        )
        val data = JsonTrees.asObject(dataJson)

        scope.coroutineContext.ensureActive()

        // A null analyticRequest leaves the field null, and each empty map becomes null rather
        // than an empty JSON object.
        val analyticRequest = input.analyticRequest?.let { input ->
            ExtraInfo(
                guid = UUID.randomUUID(),
                name = input.name,
                headers = input.headers.takeIf(Map<*, *>::isNotEmpty)?.let { map ->
                    JsonTrees.asObject(
                        services.json.encodeToTree(
                            KeyValueSerializer(StringKeySerializer.instance, ExtraValueSerializer.instance, 1),
                            map
                        )
                    )
                },
                tags = input.tags.takeIf(Map<*, *>::isNotEmpty)?.let { map ->
                    JsonTrees.asObject(
                        services.json.encodeToTree(
                            KeyValueSerializer(StringKeySerializer.instance, ExtraValueSerializer.instance, 1),
                            map
                        )
                    )
                },
                extraData = input.extraData.takeIf(Map<*, *>::isNotEmpty)?.let { map ->
                    JsonTrees.asObject(
                        services.json.encodeToTree(
                            KeyValueSerializer(StringKeySerializer.instance, ExtraValueSerializer.instance, 1),
                            map
                        )
                    )
                },
                extraHeader = input.extraHeader
            )
        }

        // The timestamp is read again here, so it can be later than the visit timestamp.
        return SessionRequest(
            guid = UUID.randomUUID(),
            name = input.name,
            data = data,
            timestamp = TimeProvider.now(),
            version = input.version,
            client = clientInfo,
            visit = visitData,
            device = deviceInfo,
            analyticRequest = analyticRequest
        )
    }
}
