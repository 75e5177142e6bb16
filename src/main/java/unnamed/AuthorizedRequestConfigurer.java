/*
 * Adds authentication and client-identity headers to an outgoing HttpURLConnection, reading every
 * value from the provider's configuration each time a request is configured. The client id and
 * secret are joined with a bar, UTF-8 encoded and Base64 encoded into one header, followed by
 * device id, bearer token and app version headers, plus a marker header for background calls.
 */
package unnamed;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import se.synenia.prenlyapi.api.PrenlyApiConfiguration;

public final class AuthorizedRequestConfigurer implements RequestConfigurer {
  public final ApiConfigurationProvider apiConfigurationProvider;
  public final boolean isBackgroundCall;

  public AuthorizedRequestConfigurer(ApiConfigurationProvider apiConfigurationProvider, boolean isBackgroundCall) {
    Objects.requireNonNull(apiConfigurationProvider, "apiConfigurationProvider");
    this.apiConfigurationProvider = apiConfigurationProvider;
    this.isBackgroundCall = isBackgroundCall;
  }

  @Override
  public void configure(HttpURLConnection connection) {
    ApiConfigurationProvider provider = this.apiConfigurationProvider;
    String clientId = provider.configuration.getClientId();
    Objects.requireNonNull(clientId, "value");
    PrenlyApiConfiguration configuration = provider.configuration;
    String clientSecret = configuration.getClientSecret();
    Objects.requireNonNull(clientSecret, "value");
    String credentials = clientId + "|" + clientSecret;
    Charset charset = StandardCharsets.UTF_8;
    byte[] bytes = credentials.getBytes(charset);
    Objects.requireNonNull(bytes, "getBytes(...)");
    // Flag 2 is Android's NO_WRAP, so the value has no line breaks; e.g. id abc and secret xyz
    // give abc|xyz, encoded as YWJjfHh5eg==.
    String encodedCredentials = Base64.encodeToString(bytes, 2);
    connection.addRequestProperty("X-Synenia-Content-Client-Authorize", encodedCredentials);
    String deviceUuid = configuration.getDeviceUuidString();
    Objects.requireNonNull(deviceUuid, "value");
    connection.addRequestProperty("X-Synenia-Content-Device-Id", deviceUuid);
    String authorizationToken = configuration.getAuthorizationToken();
    Objects.requireNonNull(authorizationToken, "value");
    connection.addRequestProperty("Authorization", "Bearer ".concat(authorizationToken));
    String versionName = configuration.getVersionName();
    Objects.requireNonNull(versionName, "value");
    connection.addRequestProperty("X-Prenly-App-Version", versionName);
    // For foreground calls this header is left out entirely rather than sent as false.
    if (this.isBackgroundCall) {
      connection.addRequestProperty("X-Prenly-Background-Call", "true");
    }

  }
}
