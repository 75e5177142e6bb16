/*
 * One Function1 type that stands for many small functions, chosen by the index given at
 * construction; invoke casts its argument to the type that index expects and runs that body. The
 * bodies either forward to a static helper and return its result, configure a passed-in settings
 * object and return Unit, feed fixed names to an emit callback, or decode a response body. Any
 * index above 28 falls to the default, which accepts only a SuccessResponse.
 */
package unnamed;

import java.util.List;

import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessorImpl;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenData;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.screens.replicaoverview.adapter.ReplicaOverviewAdapter;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem;
import se.synenia.media.reader.utils.serialization.JsonKt;
import se.synenia.prenly.domain.model.Article;
import se.synenia.prenly.domain.model.BundleResponse;
import se.synenia.prenlyapi.api.ContextTokenAwarePrenlyRestApi;
import se.synenia.prenlyapi.api.PrenlyRestApi;
import se.synenia.prenlyapi.api.PrenlyRestApiImpl;

public final class SwitchFunction1 implements Function1 {
  /**
   * Fixed per instance; an argument of the wrong type for this index fails with ClassCastException
   * in invoke.
   */
  public final int switching_field;

  public SwitchFunction1(int i) {
    this.switching_field = i;
  }

  @Override
  public final Object invoke(Object arg) {
    Unit unit = Unit.INSTANCE;
    Object result;
    switch (this.switching_field) {
      // Indexes 0 to 8 return whatever the named static helper returns for the cast argument.
      case 0:
        result = ReplicaScreenActionProcessorImpl.fetchPreviousIssueState$lambda$5((ReplicaScreenState.Loaded) arg);
        return result;
      case 1:
        result = ReplicaScreenActionProcessorImpl.describeIssueData$lambda$17((ReplicaScreenData.IssueData) arg);
        return result;
      case 2:
        result = Analytics.titlesOverviewOpenAction$lambda$20((AnalyticsTracker) arg);
        return result;
      case 3:
        result = ReplicaOverviewAdapter.handleInterstitialAdClick$lambda$2((InterstitialAdItem) arg);
        return result;
      case 4:
        result = ReplicaOverviewAdapter.handleInterstitialAdSet$lambda$1((InterstitialAdItem) arg);
        return result;
      case 5:
        result = JsonKt.configureJson$lambda$0((JsonConfigBuilder) arg);
        return result;
      case 6:
        result = se.synenia.prenly.domain.serialization.JsonKt.configureDefaultJson$lambda$0((JsonConfigBuilder) arg);
        return result;
      case 7:
        result = se.synenia.prenly.domain.serialization.JsonKt.bannerTargetSerializer$lambda$5((String) arg);
        return result;
      case 8:
        result = se.synenia.prenly.domain.serialization.JsonKt.startPagePartSerializer$lambda$7$lambda$6((String) arg);
        return result;
      case 9: {
        TimeoutSettings settings = (TimeoutSettings) arg;
        Intrinsics.checkNotNullParameter(settings, "$this$install");
        // 15000 ms is validated by checkTimeout before each assignment, and the same value sets
        // both the request and connect timeouts.
        Long timeout = 15000L;
        TimeoutSettings.checkTimeout(timeout);
        settings.requestTimeoutMillis = timeout;
        TimeoutSettings.checkTimeout(timeout);
        settings.connectTimeoutMillis = timeout;
        return unit;
      }
      case 10: {
        ResponseValidatorConfig config = (ResponseValidatorConfig) arg;
        Intrinsics.checkNotNullParameter(config, "$this$HttpResponseValidator");
        // The validator lambda is built with index 3 and wrapped before it is appended to the
        // config's list, so validators already there stay in place.
        IndexedSuspendLambda validation = new IndexedSuspendLambda(3, null);
        config.responseValidators.add(new ResponseValidator(validation));
        return unit;
      }
      case 11: {
        JsonConfigBuilder builder = (JsonConfigBuilder) arg;
        Intrinsics.checkNotNullParameter(builder, "$this$Json");
        builder.explicitNulls = false;
        return unit;
      }
      case 12: {
        Function1 emit = (Function1) arg;
        Intrinsics.checkNotNullParameter(emit, "emit");
        // Passes five names one at a time in this fixed order; index 14 repeats the same sequence,
        // while 15 and 16 emit a single name each.
        emit.invoke("environment");
        emit.invoke("event");
        emit.invoke("user_consent");
        emit.invoke("user_data");
        emit.invoke("visit");
        return unit;
      }
      case 13: {
        SqlCursor cursor = (SqlCursor) arg;
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        // Reads column 0 of the current row; a null there fails checkNotNull, otherwise the long
        // is returned boxed.
        Long value = cursor.getLong(0);
        Intrinsics.checkNotNull(value);
        return value.longValue();
      }
      case 14: {
        Function1 emit = (Function1) arg;
        Intrinsics.checkNotNullParameter(emit, "emit");
        emit.invoke("environment");
        emit.invoke("event");
        emit.invoke("user_consent");
        emit.invoke("user_data");
        emit.invoke("visit");
        return unit;
      }
      case 15: {
        Function1 emit = (Function1) arg;
        Intrinsics.checkNotNullParameter(emit, "emit");
        emit.invoke("event");
        return unit;
      }
      case 16: {
        Function1 emit = (Function1) arg;
        Intrinsics.checkNotNullParameter(emit, "emit");
        emit.invoke("visit");
        return unit;
      }
      case 17:
        // Only the null check runs here and in index 18; both return Unit.
        Intrinsics.checkNotNullParameter((LogoutTarget) arg, "<this>");
        return unit;
      case 18:
        Intrinsics.checkNotNullParameter((EventDataScope) arg, "$this$sendEventWithGlobalEventData");
        return unit;
      case 19: {
        JsonConfigBuilder builder = (JsonConfigBuilder) arg;
        SerializerRegistry registry = JsonDefaults.registry;
        Intrinsics.checkNotNullParameter(builder, "$this$Json");
        // Turns on both isLenient and ignoreUnknownKeys; other builder settings are left as they
        // were.
        builder.isLenient = true;
        builder.ignoreUnknownKeys = true;
        return unit;
      }
      case 20:
        // Indexes 20 to 26 each forward the API instance to a static helper of the REST
        // implementation and return its result unchanged.
        result = PrenlyRestApiImpl.requestPodcasts2((ContextTokenAwarePrenlyRestApi) arg);
        return result;
      case 21:
        result = PrenlyRestApiImpl.getUserDataJwt2((PrenlyRestApi) arg);
        return result;
      case 22:
        result = PrenlyRestApiImpl.authenticateToken2((PrenlyRestApi) arg);
        return result;
      case 23:
        result = PrenlyRestApiImpl.getUserDetails2((PrenlyRestApi) arg);
        return result;
      case 24:
        result = PrenlyRestApiImpl.transferFavorites2((PrenlyRestApi) arg);
        return result;
      case 25:
        result = PrenlyRestApiImpl.requestTitleTransferList2((PrenlyRestApi) arg);
        return result;
      case 26:
        result = PrenlyRestApiImpl.logout2((PrenlyRestApi) arg);
        return result;
      case 27: {
        SuccessResponse response = (SuccessResponse) arg;
        RequestType requestType = RequestTypes.current;
        Intrinsics.checkNotNullParameter(response, "successResponse");
        String data = (String) response.data;
        JsonFormat json = JsonFormats.derive(JsonFormat.DEFAULT);
        // The body must be non-null; it is decoded as a JSON array into a List of Article with a
        // format derived from the default one.
        Intrinsics.checkNotNull(data);
        return (List) json.decodeFromString(new CollectionSerializer(Article.Companion.serializer(), 0), data);
      }
      case 28: {
        SuccessResponse response = (SuccessResponse) arg;
        RequestType requestType = RequestTypes.current;
        Intrinsics.checkNotNullParameter(response, "successResponse");
        JsonFormat json = JsonFormats.derive(JsonFormat.DEFAULT);
        Object data = response.data;
        // Same flow as index 27, but the body decodes into a single BundleResponse.
        Intrinsics.checkNotNullExpressionValue(data, "data");
        String body = (String) data;
        return (BundleResponse) json.decodeFromString(BundleResponse.Companion.serializer(), body);
      }
      default: {
        SuccessResponse response = (SuccessResponse) arg;
        RequestType requestType = RequestTypes.current;
        Intrinsics.checkNotNullParameter(response, "it");
        return unit;
      }
    }
  }
}
