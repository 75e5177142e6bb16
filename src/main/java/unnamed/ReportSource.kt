/*
 * Captures the push token, the notification flag and the offline title ids at construction, and
 * sends them in one Device.report JSON-RPC call on each invoke, returning the raw response.
 */
package unnamed

/** Reports the device's push token, notification choice and offline titles. */
class ReportSource(
    private val repository: PrenlyRepository,
    private val firebaseInstanceId: String,
    private val notificationsEnabled: Boolean,
    private val offlineTitles: List<Int>,
) : () -> JsonRpcResponse {
    /**
     * true is passed as execute's second argument, where RepositorySource and the share sources
     * pass false.
     */
    override fun invoke(): JsonRpcResponse = repository.apiClientHolder.execute(
        JsonRpcRequest(
            hashMapOf("push_token" to firebaseInstanceId, "notifications_enabled" to notificationsEnabled, "offline_title_ids" to offlineTitles),
            "Device.report", 0
        ),
        true
    )
}
