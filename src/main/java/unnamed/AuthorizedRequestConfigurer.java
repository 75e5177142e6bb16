package unnamed;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import se.synenia.prenlyapi.api.PrenlyApiConfiguration;

public final class AuthorizedRequestConfigurer implements RequestConfigurer {
  public final ApiConfigurationProvider apiConfigurationProvider;
  public final boolean isBackgroundCall;

  public AuthorizedRequestConfigurer(ApiConfigurationProvider apiConfigurationProvider, boolean isBackgroundCall) {
    NullChecks.requireParameter(apiConfigurationProvider, "apiConfigurationProvider");
    this.apiConfigurationProvider = apiConfigurationProvider;
    this.isBackgroundCall = isBackgroundCall;
  }

  @Override
  public void configure(HttpURLConnection connection) {
    ApiConfigurationProvider provider = this.apiConfigurationProvider;
    String clientId = provider.configuration.getClientId();
    NullChecks.requireParameter(clientId, "value");
    PrenlyApiConfiguration configuration = provider.configuration;
    String clientSecret = configuration.getClientSecret();
    NullChecks.requireParameter(clientSecret, "value");
    // Client id and secret are joined with "|" and Base64 encoded, e.g. "a|b" gives "YXxi".
    String credentials = clientId + "|" + clientSecret;
    Charset charset = TextCharsets.DEFAULT;
    byte[] bytes = credentials.getBytes(charset);
    NullChecks.requireValue(bytes, "getBytes(...)");
    // Flag 2 is Base64.NO_WRAP, which keeps line breaks out of the header value.
    String encodedCredentials = Base64.encodeToString(bytes, 2);
    connection.addRequestProperty("X-Synenia-Content-Client-Authorize", encodedCredentials);
    String deviceUuid = configuration.getDeviceUuidString();
    NullChecks.requireParameter(deviceUuid, "value");
    connection.addRequestProperty("X-Synenia-Content-Device-Id", deviceUuid);
    String authorizationToken = configuration.getAuthorizationToken();
    NullChecks.requireParameter(authorizationToken, "value");
    connection.addRequestProperty("Authorization", "Bearer ".concat(authorizationToken));
    String versionName = configuration.getVersionName();
    NullChecks.requireParameter(versionName, "value");
    connection.addRequestProperty("X-Prenly-App-Version", versionName);
    // The background header is sent only for background calls and is absent otherwise.
    if (this.isBackgroundCall) {
      connection.addRequestProperty("X-Prenly-Background-Call", "true");
    }

  }
}
