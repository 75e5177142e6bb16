package unnamed

import java.net.HttpURLConnection

/** Sets the headers of a JSON-RPC connection before it is sent. */
interface RequestConfigurer {
    /**
     * Runs before the connection connects; HttpURLConnection rejects header changes after that.
     */
    fun configure(connection: HttpURLConnection)
}
