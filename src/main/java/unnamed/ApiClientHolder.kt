/*
 * Sends one JSON-RPC 2.0 call per execute as a JSON POST on a new HttpURLConnection and turns
 * every outcome into a JsonRpcResponse that holds either a result node or an ApiError.
 * AuthorizedRequestConfigurer adds its headers before the body is written. A 401 becomes
 * UnauthorizedError without the body being read. Otherwise a non-null error member in the body
 * wins over the HTTP status, and an IOException becomes NoConnectionError. The companion keeps one
 * shared client and replaces it when a different configuration is asked for.
 */
package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The JSON-RPC client: posts calls to the configured JSON-RPC URL with the client's headers. */
class ApiClientHolder private constructor(private val configurationProvider: ApiConfigurationProvider) {

    fun execute(request: JsonRpcRequest, backgroundCall: Boolean): JsonRpcResponse = try {
        val connection = URL(configurationProvider.configuration.baseJsonRpcUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        AuthorizedRequestConfigurer(configurationProvider, backgroundCall).configure(connection)
        val call = mapOf("jsonrpc" to "2.0", "id" to request.id, "method" to request.method, "params" to request.params)
        // All headers must be set before this line, since opening the output stream connects.
        connection.outputStream.use { objectMapper.writeValue(it, call) }
        val status = connection.responseCode
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            JsonRpcResponse(null, UnauthorizedError)
        } else {
            // Statuses of 400 and up carry their body on errorStream; a null stream leaves body
            // null.
            val body = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { objectMapper.readTree(it) }
            val error = body?.get("error")
            when {
                error != null && !error.isNull -> JsonRpcResponse(null, ApiError.of(error["code"]?.asText(), error["message"]?.asText()))
                status >= 400 -> JsonRpcResponse(null, ServerError(null, connection.responseMessage))
                else -> JsonRpcResponse(body?.get("result"), null)
            }
        }
    } catch (e: IOException) {
        JsonRpcResponse(null, NoConnectionError(e))
    }

    companion object {
        private var holder: ApiClientHolder? = null

        /** The client for the given configuration; the last one is reused for the same configuration. */
        @JvmStatic
        @Synchronized
        fun getOrCreate(provider: ApiConfigurationProvider): ApiClientHolder =
            holder?.takeIf { it.configurationProvider.configuration == provider.configuration }
                ?: ApiClientHolder(provider).also { holder = it }
    }
}
