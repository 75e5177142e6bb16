/*
 * Supplies the credentials, endpoint URLs, device identifier and version name that a client reads.
 */
package unnamed;

public interface ClientConfiguration {
    String getAuthorizationToken();

    String getBaseJsonRpcUrl();

    String getBaseRestUrl();

    String getClientId();

    String getClientSecret();

    String getDeviceUuidString();

    String getVersionName();
}
