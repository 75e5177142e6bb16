/*
 * Implements one Function1 whose invoke picks its behavior from the integer kind fixed at
 * construction, combining the single argument with the two stored objects first and second. Kinds
 * 0 to 5 hand all three to static methods in the player, consent, replica, podcast and custom-tab
 * code. Kinds 6 to 19 bind SQL statement parameters or turn cursor rows into objects through
 * column adapters, and kind 8 writes every row of a session request in turn. Kind 20 fills a log
 * builder, and kinds 21 and up add named parameters to analytics events. Side-effect kinds return
 * Unit; the others return what their delegate or mapper returns.
 */
package unnamed;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import se.synenia.media.reader.activity.AudioQueueAdapter;
import se.synenia.media.reader.audio.AudioMaxiPlayerView;
import se.synenia.media.reader.audio.AudioPlayerVIewExtKt;
import se.synenia.media.reader.audio.AudioPlayerView;
import se.synenia.media.reader.audio.AudioPlayerViewModel;
import se.synenia.media.reader.consentmanagement.PrenlyConsentStorage;
import se.synenia.media.reader.consentmanagement.ui.dialog.PrenlyCmpSettingsDialog;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessorImpl;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState;
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsViewModel;
import se.synenia.media.reader.screens.podcastdetails.PodcastEpisodeItem;
import se.synenia.media.reader.web.CustomTabsExtKt;
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp;

public final class LambdaDispatcher2 implements Function1 {
    /**
     * Selects the branch in invoke; values 0 to 28 have their own case, and any other value runs
     * the app-open branch under default.
     */
    public final int kind;
    /**
     * Value whose type depends on kind, for example a RowMapper for kind 6 or an AnalyticsTracker
     * for kinds 21 and up.
     */
    public final Object first;
    /**
     * Cast per kind: a BindingSet for the cursor kinds, a parameters object for the analytics
     * kinds, a UUID for kind 18.
     */
    public final Object second;

    /**
     * Stores the values without checks; nulls and wrong types surface only when invoke runs,
     * through that kind's not-null checks or a ClassCastException from its casts.
     */
    public LambdaDispatcher2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        // Shared return value for kinds that act only through side effects on a statement or
        // builder.
        Unit unit = Unit.INSTANCE;
        // Parameter index counter, used only by kind 9.
        int i = 0;
        // Stays null in kind 8 unless the request carries consent data; in that case it reaches
        // the event insert as a null consent id.
        UUID userConsentId = null;
        // Each kind runs the body of one captured lambda with the two captured values.
        switch (this.kind) {
            // Kinds 0 to 5 do no work of their own: they cast first, second and the argument and
            // return whatever the static method gives back, so their rules live in those methods.
            case 0:
                return AudioMaxiPlayerView.dispatchQueueItemSwiped((AudioQueueAdapter) this.first, (AudioMaxiPlayerView) this.second, (Integer) obj);
            case 1:
                return AudioPlayerVIewExtKt.handleUiEvent((Context) this.first, (AudioPlayerView) this.second, (AudioPlayerViewModel.AudioPlayerUiEvent) obj);
            case 2:
                return PrenlyCmpSettingsDialog.updateConsentStorage((PrenlyCmp) this.first, (List) this.second, (PrenlyConsentStorage) obj);
            case 3:
                return ReplicaScreenActionProcessorImpl.restoreLoadedState((ReplicaScreenActionProcessorImpl) this.first, (ReplicaScreenState.Loaded) this.second, (ReplicaScreenState.Loaded) obj);
            case 4:
                return PodcastDetailsViewModel.handleEpisodeSelected((PodcastEpisodeItem) this.first, (PodcastDetailsViewModel) this.second, (String) obj);
            case 5:
                return CustomTabsExtKt.combineConfigurators((Function1) this.first, (Function1) this.second, (CustomTabsSettings) obj);
            case 6:
                // Reads one row in fixed column order: 0 is an id string, 1 and 2 are longs, and 3
                // and 4 are plain strings. Every column must be non-null, since each checkNotNull
                // throws otherwise. The mapper receives the three decoded values followed by the
                // two raw strings.
                RowMapper rowMapper = (RowMapper) this.first;
                BindingSet bindingSet = (BindingSet) this.second;
                SqlCursor sqlCursor = (SqlCursor) obj;
                Intrinsics.checkNotNullParameter(rowMapper, "$mapper");
                Intrinsics.checkNotNullParameter(bindingSet, "this$0");
                Intrinsics.checkNotNullParameter(sqlCursor, "cursor");
                // The SELECT feeding this cursor must list its columns in the same order as these
                // getString and getLong calls, or values reach the wrong adapter.
                ColumnAdapters columnAdapters = (ColumnAdapters) bindingSet.adapters;
                String environmentIdText = sqlCursor.getString(0);
                Intrinsics.checkNotNull(environmentIdText);
                // decode turns the stored text back into the id object. Kind 7 binds ids through
                // the same idAdapter's encode, so the two directions must agree for a written id
                // to read back equal.
                Object decodedEnvironmentRowId = ((ColumnAdapter) columnAdapters.idAdapter).decode(environmentIdText);
                Long firstMetricValue = sqlCursor.getLong(1);
                Intrinsics.checkNotNull(firstMetricValue);
                Object decodedFirstMetric = ((ColumnAdapter) columnAdapters.firstMetricAdapter).decode(firstMetricValue);
                Long secondMetricValue = sqlCursor.getLong(2);
                Intrinsics.checkNotNull(secondMetricValue);
                Object decodedSecondMetric = ((ColumnAdapter) columnAdapters.secondMetricAdapter).decode(secondMetricValue);
                String rowOsVersion = sqlCursor.getString(3);
                Intrinsics.checkNotNull(rowOsVersion);
                String rowAppVersion = sqlCursor.getString(4);
                Intrinsics.checkNotNull(rowAppVersion);
                return rowMapper.map(decodedEnvironmentRowId, decodedFirstMetric, decodedSecondMetric, rowOsVersion, rowAppVersion);
            case 7:
                // Kinds 7, 14, 16 and 19 differ only in which holder type adapters is cast to.
                // Each encodes the parameters object's id to a string and binds it as parameter 0,
                // with no other parameter bound.
                BindingSet bindingSet2 = (BindingSet) this.first;
                BindingParams bindingParams = (BindingParams) this.second;
                SqlStatement sqlStatement = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(bindingSet2, "this$0");
                Intrinsics.checkNotNullParameter(bindingParams, "this$1");
                Intrinsics.checkNotNullParameter(sqlStatement, "$this$executeQuery");
                // The cast to String requires encode to produce text, the same form kind 6 reads
                // back with getString.
                sqlStatement.bindString(0, (String) ((ColumnAdapter) ((ColumnAdapters) bindingSet2.adapters).idAdapter).encode(bindingParams.id));
                return unit;
            case 8:
                // Writes one session request as several rows in a fixed order: environment, user
                // data, visit, optional consent, then the event. The event insert needs the ids
                // returned by the earlier steps, so this order cannot change without passing those
                // ids another way.
                SessionRequest sessionRequest = (SessionRequest) this.first;
                ServiceBundleHolder serviceBundleHolder = (ServiceBundleHolder) this.second;
                SessionContext sessionContext = (SessionContext) obj;
                ClientInfo clientInfo = sessionRequest.environment;
                BindingSet bindingSet3 = ((ServiceBundle) serviceBundleHolder.bundle).environmentQueries;
                // The environment query takes the client id, both metrics, and the OS and app
                // versions; the id and both versions are checked for null, while the two int
                // metrics cannot be null.
                UUID clientId = clientInfo.id;
                int clientFirstMetric = clientInfo.firstMetric;
                int clientSecondMetric = clientInfo.secondMetric;
                // Calling getClass() on the query set throws NullPointerException when it is null,
                // before any query object is built.
                bindingSet3.getClass();
                Intrinsics.checkNotNullParameter(clientId, "id");
                String clientOsVersion = clientInfo.osVersion;
                Intrinsics.checkNotNullParameter(clientOsVersion, "osVersion");
                String clientAppVersion = clientInfo.appVersion;
                Intrinsics.checkNotNullParameter(clientAppVersion, "appVersion");
                // executeAsOne returns the single UUID the environment query yields for these
                // client values; it becomes environment_id on the event row.
                UUID environmentId = (UUID) new Params(bindingSet3, clientId, clientFirstMetric, clientSecondMetric, clientOsVersion, clientAppVersion, new LambdaDispatcher(bindingSet3, 17)).executeAsOne();
                ServiceBundle serviceBundle = (ServiceBundle) serviceBundleHolder.bundle;
                BindingSet bindingSet4 = serviceBundle.userDataQueries;
                DeviceInfo deviceInfo = sessionRequest.userData;
                // Only the user data id is checked for null; its two values go to the query as
                // they are.
                UUID userDataRowId = deviceInfo.id;
                String userPrimaryValue = deviceInfo.primaryValue;
                String userSecondaryValue = deviceInfo.secondaryValue;
                bindingSet4.getClass();
                Intrinsics.checkNotNullParameter(userDataRowId, "id");
                // Same pattern as the environment step: the returned UUID is later stored as
                // user_data_id.
                UUID userDataId = (UUID) new UserDataQuery(bindingSet4, userDataRowId, userPrimaryValue, userSecondaryValue, new LambdaDispatcher(bindingSet4, 20)).executeAsOne();
                VisitData visitData = sessionRequest.visit;
                UUID visitId = visitData.id;
                VisitRepository visitRepository = serviceBundle.visitQueries;
                visitRepository.getClass();
                Intrinsics.checkNotNullParameter(visitId, "id");
                // Inserts the visit with updated_at set to the current time in Unix seconds; when
                // a row with this id already exists, the ON CONFLICT clause updates only its
                // updated_at instead of failing.
                String visitSql = "INSERT INTO visit(id, updated_at) VALUES (?, strftime('%s', 'now'))\n    ON CONFLICT(id) DO UPDATE SET updated_at = excluded.updated_at";
                ((QueryDriver) visitRepository.driver).execute(1731900955, visitSql, new LambdaDispatcher2(18, visitRepository, visitId));
                // notifyQueries receives the same identifier as the execute call just before it,
                // so the two numbers must change together.
                visitRepository.notifyQueries(1731900955, new IdCallback(16));
                ExtraInfo extraInfo = sessionRequest.userConsent;
                // The three payloads and the consent text go to the consent query as they are;
                // only the consent id and cmp are checked for null.
                if (extraInfo != null) {
                    EventPayload eventPayload = extraInfo.primaryData;
                    EventPayload eventPayload2 = extraInfo.secondaryData;
                    EventPayload eventPayload3 = extraInfo.extraData;
                    String consentText = extraInfo.consentText;
                    BindingSet bindingSet5 = serviceBundle.userConsentQueries;
                    bindingSet5.getClass();
                    UUID consentRowId = extraInfo.id;
                    Intrinsics.checkNotNullParameter(consentRowId, "id");
                    String consentCmp = extraInfo.cmp;
                    Intrinsics.checkNotNullParameter(consentCmp, "cmp");
                    // Replaces the null default with the id the consent query returns, which the
                    // event row stores as user_consent_id.
                    userConsentId = (UUID) new UserConsentQuery(bindingSet5, consentRowId, consentCmp, eventPayload, eventPayload2, eventPayload3, consentText, new LambdaDispatcher(bindingSet5, 19)).executeAsOne();
                }
                BindingSet bindingSet6 = serviceBundle.eventQueries;
                bindingSet6.getClass();
                UUID eventId = sessionRequest.id;
                Intrinsics.checkNotNullParameter(eventId, "id");
                String eventName = sessionRequest.name;
                Intrinsics.checkNotNullParameter(eventName, "name");
                EventPayload eventPayload4 = sessionRequest.data;
                Intrinsics.checkNotNullParameter(eventPayload4, "data");
                // Every event field except the consent id is checked for null before the binder is
                // built, so a missing name, data or protocol version throws before the event
                // insert runs.
                String protocolVersion = sessionRequest.protocolVersion;
                Intrinsics.checkNotNullParameter(protocolVersion, "protocolVersion");
                // The event refers to the same visit id that the visit insert above used.
                UUID eventVisitId = visitData.id;
                Intrinsics.checkNotNullParameter(eventVisitId, "visitId");
                // Constructor values follow the INSERT's column list below: eight values for eight
                // placeholders, in the same order.
                InsertEventBinder insertEventBinder = new InsertEventBinder(bindingSet6, eventId, eventName, eventPayload4, protocolVersion, environmentId, eventVisitId, userDataId, userConsentId);
                String eventSql = "INSERT INTO event(id, name, data, protocol_version, environment_id, visit_id, user_data_id, user_consent_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                ((QueryDriver) bindingSet6.driver).execute(54117546, eventSql, insertEventBinder);
                // Pairs with the execute call just before it by the same identifier, as at the
                // visit insert.
                bindingSet6.notifyQueries(54117546, new IdCallback(15));
                return unit;
            case 9:
                // Binds every id in the collection to consecutive parameters, starting at 0 and in
                // iteration order. Three ids fill parameters 0, 1 and 2, so the statement needs
                // one placeholder per element.
                Collection collection = (Collection) this.first;
                BindingSet bindingSet7 = (BindingSet) this.second;
                SqlStatement sqlStatement2 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(collection, "$id");
                Intrinsics.checkNotNullParameter(bindingSet7, "this$0");
                Intrinsics.checkNotNullParameter(sqlStatement2, "$this$execute");
                for (Object element : collection) {
                    int next = i + 1;
                    // i turns negative only when the count wraps past Integer.MAX_VALUE; that case
                    // goes to throwIndexOverflow before any further bind.
                    if (i < 0) {
                        ErrorHandling.throwIndexOverflow();
                        throw null;
                    }
                    // Each element is cast to UUID before encoding, so a non-UUID element fails
                    // with ClassCastException at that element, after the earlier ones are bound.
                    sqlStatement2.bindString(i, (String) ((ColumnAdapter) ((EventColumns) bindingSet7.adapters).idAdapter).encode((UUID) element));
                    i = next;
                }
                return unit;
            case 10:
                // Maps a nine-column event row: 0 id, 1 name, 2 data, 3 timestamp as a long, 4
                // protocol version, then the environment, visit, user data and user consent ids in
                // columns 5 to 8. Columns 0 to 7 must be non-null.
                EventMapper eventMapper = (EventMapper) this.first;
                BindingSet bindingSet8 = (BindingSet) this.second;
                SqlCursor sqlCursor2 = (SqlCursor) obj;
                Intrinsics.checkNotNullParameter(eventMapper, "$mapper");
                Intrinsics.checkNotNullParameter(bindingSet8, "this$0");
                Intrinsics.checkNotNullParameter(sqlCursor2, "cursor");
                EventColumns eventColumns = (EventColumns) bindingSet8.adapters;
                String eventIdText = sqlCursor2.getString(0);
                Intrinsics.checkNotNull(eventIdText);
                Object decodedEventId = ((ColumnAdapter) eventColumns.idAdapter).decode(eventIdText);
                String rowName = sqlCursor2.getString(1);
                Intrinsics.checkNotNull(rowName);
                String dataText = sqlCursor2.getString(2);
                Intrinsics.checkNotNull(dataText);
                // Data and timestamp also go through adapters, so the mapper receives decoded
                // objects for them, while name and protocol version arrive as raw strings.
                Object decodedData = ((ColumnAdapter) eventColumns.dataAdapter).decode(dataText);
                Long timestampValue = sqlCursor2.getLong(3);
                Intrinsics.checkNotNull(timestampValue);
                Object decodedTimestamp = ((ColumnAdapter) eventColumns.timestampAdapter).decode(timestampValue);
                String rowProtocolVersion = sqlCursor2.getString(4);
                Intrinsics.checkNotNull(rowProtocolVersion);
                String environmentText = sqlCursor2.getString(5);
                Intrinsics.checkNotNull(environmentText);
                Object decodedEnvironmentId = ((ColumnAdapter) eventColumns.environmentIdAdapter).decode(environmentText);
                String visitText = sqlCursor2.getString(6);
                Intrinsics.checkNotNull(visitText);
                Object decodedVisitId = ((ColumnAdapter) eventColumns.visitIdAdapter).decode(visitText);
                String userDataText = sqlCursor2.getString(7);
                Intrinsics.checkNotNull(userDataText);
                Object decodedUserDataId = ((ColumnAdapter) eventColumns.userDataIdAdapter).decode(userDataText);
                // Column 8 alone may be null; a null consent id is passed on as null instead of
                // going through the adapter.
                String userConsentText = sqlCursor2.getString(8);
                return eventMapper.map(decodedEventId, rowName, decodedData, decodedTimestamp, rowProtocolVersion, decodedEnvironmentId, decodedVisitId, decodedUserDataId, userConsentText != null ? (UUID) ((ColumnAdapter) eventColumns.userConsentIdAdapter).decode(userConsentText) : null);
            case 11:
                // Reads a six-column row in a different order from kind 10: id, environment,
                // visit, user data, nullable user consent, and the name last at column 5. Every
                // column except the consent id must be non-null.
                SelectMapper selectMapper = (SelectMapper) this.first;
                BindingSet bindingSet9 = (BindingSet) this.second;
                SqlCursor sqlCursor3 = (SqlCursor) obj;
                Intrinsics.checkNotNullParameter(selectMapper, "$mapper");
                Intrinsics.checkNotNullParameter(bindingSet9, "this$0");
                Intrinsics.checkNotNullParameter(sqlCursor3, "cursor");
                EventColumns eventColumns2 = (EventColumns) bindingSet9.adapters;
                String selectIdText = sqlCursor3.getString(0);
                Intrinsics.checkNotNull(selectIdText);
                Object selectId = ((ColumnAdapter) eventColumns2.idAdapter).decode(selectIdText);
                String selectEnvironmentText = sqlCursor3.getString(1);
                Intrinsics.checkNotNull(selectEnvironmentText);
                Object selectEnvironmentId = ((ColumnAdapter) eventColumns2.environmentIdAdapter).decode(selectEnvironmentText);
                String selectVisitText = sqlCursor3.getString(2);
                Intrinsics.checkNotNull(selectVisitText);
                Object selectVisitId = ((ColumnAdapter) eventColumns2.visitIdAdapter).decode(selectVisitText);
                String selectUserDataText = sqlCursor3.getString(3);
                Intrinsics.checkNotNull(selectUserDataText);
                Object selectUserDataId = ((ColumnAdapter) eventColumns2.userDataIdAdapter).decode(selectUserDataText);
                String selectUserConsentText = sqlCursor3.getString(4);
                UUID selectUserConsentId = selectUserConsentText != null ? (UUID) ((ColumnAdapter) eventColumns2.userConsentIdAdapter).decode(selectUserConsentText) : null;
                String selectName = sqlCursor3.getString(5);
                Intrinsics.checkNotNull(selectName);
                return selectMapper.map(selectId, selectEnvironmentId, selectVisitId, selectUserDataId, selectUserConsentId, selectName);
            case 12:
                // Fills seven parameters in order: 0 is the since value as a long, 1 to 4 are the
                // environment, visit, user data and user consent ids encoded by their adapters, 5
                // is the name and 6 is the limit.
                RecordParams recordParams = (RecordParams) this.first;
                BindingSet bindingSet10 = (BindingSet) this.second;
                SqlStatement sqlStatement3 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(recordParams, "this$0");
                Intrinsics.checkNotNullParameter(bindingSet10, "this$1");
                Intrinsics.checkNotNullParameter(sqlStatement3, "$this$executeQuery");
                sqlStatement3.bindLong(0, recordParams.since);
                EventColumns eventColumns3 = (EventColumns) bindingSet10.adapters;
                // Ids are bound as encoded strings, the same form that kinds 10 and 11 decode with
                // these adapters.
                sqlStatement3.bindString(1, (String) ((ColumnAdapter) eventColumns3.environmentIdAdapter).encode(recordParams.environmentId));
                sqlStatement3.bindString(2, (String) ((ColumnAdapter) eventColumns3.visitIdAdapter).encode(recordParams.visitId));
                sqlStatement3.bindString(3, (String) ((ColumnAdapter) eventColumns3.userDataIdAdapter).encode(recordParams.userDataId));
                UUID recordUserConsentId = recordParams.userConsentId;
                // A missing consent id binds null to parameter 4 rather than an encoded string.
                sqlStatement3.bindString(4, recordUserConsentId != null ? (String) ((ColumnAdapter) eventColumns3.userConsentIdAdapter).encode(recordUserConsentId) : null);
                sqlStatement3.bindString(5, recordParams.name);
                sqlStatement3.bindLong(6, recordParams.limit);
                return unit;
            case 13:
                // Reads six columns through the ArticleColumns adapters. Id and cmp must be
                // non-null; the payload columns 2 to 4 are decoded only when present and otherwise
                // become null; column 5 passes through unchecked, null included.
                SelectMapper selectMapper2 = (SelectMapper) this.first;
                BindingSet bindingSet11 = (BindingSet) this.second;
                SqlCursor sqlCursor4 = (SqlCursor) obj;
                Intrinsics.checkNotNullParameter(selectMapper2, "$mapper");
                Intrinsics.checkNotNullParameter(bindingSet11, "this$0");
                Intrinsics.checkNotNullParameter(sqlCursor4, "cursor");
                ArticleColumns articleColumns = (ArticleColumns) bindingSet11.adapters;
                String consentIdText = sqlCursor4.getString(0);
                Intrinsics.checkNotNull(consentIdText);
                Object decodedConsentId = ((ColumnAdapter) articleColumns.idAdapter).decode(consentIdText);
                String consentCmpValue = sqlCursor4.getString(1);
                Intrinsics.checkNotNull(consentCmpValue);
                String primaryText = sqlCursor4.getString(2);
                EventPayload primaryPayload = primaryText != null ? (EventPayload) ((ColumnAdapter) articleColumns.primaryDataAdapter).decode(primaryText) : null;
                String secondaryText = sqlCursor4.getString(3);
                EventPayload secondaryPayload = secondaryText != null ? (EventPayload) ((ColumnAdapter) articleColumns.secondaryDataAdapter).decode(secondaryText) : null;
                String extraText = sqlCursor4.getString(4);
                return selectMapper2.map(decodedConsentId, consentCmpValue, primaryPayload, secondaryPayload, extraText != null ? (EventPayload) ((ColumnAdapter) articleColumns.extraDataAdapter).decode(extraText) : null, sqlCursor4.getString(5));
            case 14:
                BindingSet bindingSet12 = (BindingSet) this.first;
                BindingParams bindingParams2 = (BindingParams) this.second;
                SqlStatement sqlStatement4 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(bindingSet12, "this$0");
                Intrinsics.checkNotNullParameter(bindingParams2, "this$1");
                Intrinsics.checkNotNullParameter(sqlStatement4, "$this$executeQuery");
                sqlStatement4.bindString(0, (String) ((ColumnAdapter) ((ArticleColumns) bindingSet12.adapters).idAdapter).encode(bindingParams2.id));
                return unit;
            case 15:
                // Only column 0 is required and decoded; columns 1 and 2 go to the three-argument
                // mapper as raw strings and may be null.
                Function3 function3 = (Function3) this.first;
                BindingSet bindingSet13 = (BindingSet) this.second;
                SqlCursor sqlCursor5 = (SqlCursor) obj;
                Intrinsics.checkNotNullParameter(function3, "$mapper");
                Intrinsics.checkNotNullParameter(bindingSet13, "this$0");
                Intrinsics.checkNotNullParameter(sqlCursor5, "cursor");
                ColumnAdapter userDataIdAdapter = (ColumnAdapter) ((TitleQueries) bindingSet13.adapters).idAdapter;
                String userDataIdText = sqlCursor5.getString(0);
                Intrinsics.checkNotNull(userDataIdText);
                return function3.invoke(userDataIdAdapter.decode(userDataIdText), sqlCursor5.getString(1), sqlCursor5.getString(2));
            case 16:
                BindingSet bindingSet14 = (BindingSet) this.first;
                BindingParams bindingParams3 = (BindingParams) this.second;
                SqlStatement sqlStatement5 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(bindingSet14, "this$0");
                Intrinsics.checkNotNullParameter(bindingParams3, "this$1");
                Intrinsics.checkNotNullParameter(sqlStatement5, "$this$executeQuery");
                sqlStatement5.bindString(0, (String) ((ColumnAdapter) ((TitleQueries) bindingSet14.adapters).idAdapter).encode(bindingParams3.id));
                return unit;
            case 17:
                // Binds the user data id, encoded by the idAdapter, as parameter 0, and its two
                // string values as given at 1 and 2.
                BindingSet bindingSet15 = (BindingSet) this.first;
                UserDataQuery userDataQuery = (UserDataQuery) this.second;
                SqlStatement sqlStatement6 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(bindingSet15, "this$0");
                Intrinsics.checkNotNullParameter(userDataQuery, "this$1");
                Intrinsics.checkNotNullParameter(sqlStatement6, "$this$execute");
                sqlStatement6.bindString(0, (String) ((ColumnAdapter) ((TitleQueries) bindingSet15.adapters).idAdapter).encode(userDataQuery.id));
                sqlStatement6.bindString(1, userDataQuery.primaryValue);
                sqlStatement6.bindString(2, userDataQuery.secondaryValue);
                return unit;
            case 18:
                // Kind 8 creates this kind with the visit id as second; the id is encoded and
                // bound as parameter 0.
                BindingSet bindingSet16 = (BindingSet) this.first;
                UUID visitRowId = (UUID) this.second;
                SqlStatement sqlStatement7 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(bindingSet16, "this$0");
                Intrinsics.checkNotNullParameter(visitRowId, "$id");
                Intrinsics.checkNotNullParameter(sqlStatement7, "$this$execute");
                sqlStatement7.bindString(0, (String) ((ColumnAdapter) ((PublicationQueries) bindingSet16.adapters).idAdapter).encode(visitRowId));
                return unit;
            case 19:
                BindingSet bindingSet17 = (BindingSet) this.first;
                BindingParams bindingParams4 = (BindingParams) this.second;
                SqlStatement sqlStatement8 = (SqlStatement) obj;
                Intrinsics.checkNotNullParameter(bindingSet17, "this$0");
                Intrinsics.checkNotNullParameter(bindingParams4, "this$1");
                Intrinsics.checkNotNullParameter(sqlStatement8, "$this$executeQuery");
                sqlStatement8.bindString(0, (String) ((ColumnAdapter) ((PublicationQueries) bindingSet17.adapters).idAdapter).encode(bindingParams4.id));
                return unit;
            case 20:
                // Prepares a log builder before handing it to the caller's function: global event
                // values first, then consent data, then function1 itself.
                CmpBuilder cmpBuilder = (CmpBuilder) this.first;
                Function1 function1 = (Function1) this.second;
                LogBuilder logBuilder = (LogBuilder) obj;
                Intrinsics.checkNotNullParameter(cmpBuilder, "this$0");
                Intrinsics.checkNotNullParameter(function1, "$data");
                Intrinsics.checkNotNullParameter(logBuilder, "$this$log");
                // Global values are copied only when the flag is on and both globalEventData and
                // the values it returns are non-null; otherwise the builder's fields keep what
                // they had.
                if (cmpBuilder.globalEventDataEnabled) {
                    GlobalEventData globalEventData = cmpBuilder.globalEventData;
                    if (globalEventData != null) {
                        GlobalEventDataValues globalEventData2 = globalEventData.getGlobalEventData();
                        if (globalEventData2 != null) {
                            logBuilder.globalPrimaryValue = globalEventData2.primaryValue;
                            logBuilder.globalSecondaryValue = globalEventData2.secondaryValue;
                        }
                    }
                }
                CmpInfo cmpInfo = cmpBuilder.cmpInfo;
                if (cmpInfo != null) {
                    // The configurator is created before the blank check but runs only for a
                    // non-blank cmp name.
                    CmpConfigurator cmpConfigurator = new CmpConfigurator(cmpInfo, 1);
                    String cmpName = cmpInfo.cmp;
                    Intrinsics.checkNotNullParameter(cmpName, "cmp");
                    // A blank cmp name leaves cmpData unset. Otherwise a fresh CmpBuilderState for
                    // that name is filled by the configurator, and its four parts are copied into
                    // a new CmpData.
                    if (!StringUtils.isBlank(cmpName)) {
                        CmpBuilderState cmpBuilderState = new CmpBuilderState(cmpName);
                        cmpConfigurator.invoke(cmpBuilderState);
                        logBuilder.cmpData = new CmpData(cmpName, cmpBuilderState.primaryData, cmpBuilderState.secondaryData, cmpBuilderState.extraData, cmpBuilderState.consentText);
                    }
                }
                // Runs last, so any field it sets on logBuilder replaces the values filled in
                // above.
                function1.invoke(logBuilder);
                return unit;
            case 21:
                // The link view and link click kinds add the same eight parameter names in the
                // same order, each read from its own parameters object; external_link_id is
                // skipped when null.
                AnalyticsTracker analyticsTracker = (AnalyticsTracker) this.first;
                ReplicaBoxLinkViewParams replicaBoxLinkViewParams = (ReplicaBoxLinkViewParams) this.second;
                EventBuilder eventBuilder = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker, "this$0");
                Intrinsics.checkNotNullParameter(replicaBoxLinkViewParams, "$replicaBoxLinkViewParams");
                Intrinsics.checkNotNullParameter(eventBuilder, "$this$sendEventWithGlobalEventData");
                AnalyticsTracker.addParam(eventBuilder, "destination_url", replicaBoxLinkViewParams.destinationUrl);
                String externalLinkId = replicaBoxLinkViewParams.externalLinkId;
                if (externalLinkId != null) {
                    AnalyticsTracker.addParam(eventBuilder, "external_link_id", externalLinkId);
                }
                AnalyticsTracker.addParam(eventBuilder, "title_slug", replicaBoxLinkViewParams.titleSlug);
                AnalyticsTracker.addParam(eventBuilder, "title_uid", replicaBoxLinkViewParams.titleUid);
                AnalyticsTracker.addParam(eventBuilder, "publication_date", replicaBoxLinkViewParams.publicationDate);
                AnalyticsTracker.addParam(eventBuilder, "publication_slug", replicaBoxLinkViewParams.publicationSlug);
                AnalyticsTracker.addParam(eventBuilder, "publication_uid", replicaBoxLinkViewParams.publicationUid);
                // The page number is sent as its decimal string, so page 12 becomes "12".
                AnalyticsTracker.addParam(eventBuilder, "page_number", String.valueOf(replicaBoxLinkViewParams.pageNumber));
                return unit;
            case 22:
                AnalyticsTracker analyticsTracker2 = (AnalyticsTracker) this.first;
                // Same parameters as kind 21, read from the click parameters object.
                ReplicaBoxLinkClickParams replicaBoxLinkClickParams = (ReplicaBoxLinkClickParams) this.second;
                EventBuilder eventBuilder2 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker2, "this$0");
                Intrinsics.checkNotNullParameter(replicaBoxLinkClickParams, "$replicaBoxLinkClickParams");
                Intrinsics.checkNotNullParameter(eventBuilder2, "$this$sendEventWithGlobalEventData");
                AnalyticsTracker.addParam(eventBuilder2, "destination_url", replicaBoxLinkClickParams.destinationUrl);
                String clickExternalLinkId = replicaBoxLinkClickParams.externalLinkId;
                if (clickExternalLinkId != null) {
                    AnalyticsTracker.addParam(eventBuilder2, "external_link_id", clickExternalLinkId);
                }
                AnalyticsTracker.addParam(eventBuilder2, "title_slug", replicaBoxLinkClickParams.titleSlug);
                AnalyticsTracker.addParam(eventBuilder2, "title_uid", replicaBoxLinkClickParams.titleUid);
                AnalyticsTracker.addParam(eventBuilder2, "publication_date", replicaBoxLinkClickParams.publicationDate);
                AnalyticsTracker.addParam(eventBuilder2, "publication_slug", replicaBoxLinkClickParams.publicationSlug);
                AnalyticsTracker.addParam(eventBuilder2, "publication_uid", replicaBoxLinkClickParams.publicationUid);
                AnalyticsTracker.addParam(eventBuilder2, "page_number", String.valueOf(replicaBoxLinkClickParams.pageNumber));
                return unit;
            case 23:
                // Adds seven plain parameters, then two more through addIdParam built from the
                // same title and publication uid values that title_uid and publication_uid already
                // carry.
                AnalyticsTracker analyticsTracker3 = (AnalyticsTracker) this.first;
                ReplicaPageOpenParams replicaPageOpenParams = (ReplicaPageOpenParams) this.second;
                EventBuilder eventBuilder3 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker3, "this$0");
                Intrinsics.checkNotNullParameter(replicaPageOpenParams, "$replicaPageOpenParams");
                Intrinsics.checkNotNullParameter(eventBuilder3, "$this$sendEventWithGlobalEventData");
                String pageTitleUid = replicaPageOpenParams.titleUid;
                AnalyticsTracker.addParam(eventBuilder3, "title_uid", pageTitleUid);
                AnalyticsTracker.addParam(eventBuilder3, "title_slug", replicaPageOpenParams.titleSlug);
                String pagePublicationUid = replicaPageOpenParams.publicationUid;
                AnalyticsTracker.addParam(eventBuilder3, "publication_uid", pagePublicationUid);
                AnalyticsTracker.addParam(eventBuilder3, "publication_slug", replicaPageOpenParams.publicationSlug);
                AnalyticsTracker.addParam(eventBuilder3, "page_number", String.valueOf(replicaPageOpenParams.pageNumber));
                AnalyticsTracker.addParam(eventBuilder3, "part_slug", replicaPageOpenParams.partSlug);
                AnalyticsTracker.addParam(eventBuilder3, "publication_date", replicaPageOpenParams.publicationDate);
                AnalyticsTracker.addIdParam(eventBuilder3, "title_id", pageTitleUid);
                AnalyticsTracker.addIdParam(eventBuilder3, "publication_id", pagePublicationUid);
                return unit;
            case 24:
                AnalyticsTracker analyticsTracker4 = (AnalyticsTracker) this.first;
                // Adds five publication fields as they are; publication_id here comes straight
                // from the parameters rather than through addIdParam.
                PublicationOpenParams publicationOpenParams = (PublicationOpenParams) this.second;
                EventBuilder eventBuilder4 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker4, "this$0");
                Intrinsics.checkNotNullParameter(publicationOpenParams, "$publicationOpenParams");
                Intrinsics.checkNotNullParameter(eventBuilder4, "$this$sendEventWithGlobalEventData");
                AnalyticsTracker.addParam(eventBuilder4, "publication_slug", publicationOpenParams.publicationSlug);
                AnalyticsTracker.addParam(eventBuilder4, "publication_id", publicationOpenParams.publicationId);
                AnalyticsTracker.addParam(eventBuilder4, "publication_date", publicationOpenParams.publicationDate);
                AnalyticsTracker.addParam(eventBuilder4, "title_slug", publicationOpenParams.titleSlug);
                AnalyticsTracker.addParam(eventBuilder4, "title_uid", publicationOpenParams.titleUid);
                return unit;
            case 25:
                AnalyticsTracker analyticsTracker5 = (AnalyticsTracker) this.first;
                // Banner clicks carry only the banner type and the destination URL.
                BannerClickParams bannerClickParams = (BannerClickParams) this.second;
                EventBuilder eventBuilder5 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker5, "this$0");
                Intrinsics.checkNotNullParameter(bannerClickParams, "$bannerClickParams");
                Intrinsics.checkNotNullParameter(eventBuilder5, "$this$sendEventWithGlobalEventData");
                AnalyticsTracker.addParam(eventBuilder5, "banner_type", bannerClickParams.bannerType);
                AnalyticsTracker.addParam(eventBuilder5, "destination_url", bannerClickParams.destinationUrl);
                return unit;
            case 26:
                AnalyticsTracker analyticsTracker6 = (AnalyticsTracker) this.first;
                // The title uid goes out twice: as title_uid and, through addIdParam, as title_id.
                TitleOpenParams titleOpenParams = (TitleOpenParams) this.second;
                EventBuilder eventBuilder6 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker6, "this$0");
                Intrinsics.checkNotNullParameter(titleOpenParams, "$titleOpenParams");
                Intrinsics.checkNotNullParameter(eventBuilder6, "$this$sendEventWithGlobalEventData");
                String titleUid = titleOpenParams.titleUid;
                AnalyticsTracker.addParam(eventBuilder6, "title_uid", titleUid);
                AnalyticsTracker.addParam(eventBuilder6, "title_slug", titleOpenParams.titleSlug);
                AnalyticsTracker.addIdParam(eventBuilder6, "title_id", titleUid);
                return unit;
            case 27:
                AnalyticsTracker analyticsTracker7 = (AnalyticsTracker) this.first;
                PushNotificationOpenParams pushNotificationOpenParams = (PushNotificationOpenParams) this.second;
                EventBuilder eventBuilder7 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker7, "this$0");
                Intrinsics.checkNotNullParameter(pushNotificationOpenParams, "$pushNotificationOpenParams");
                Intrinsics.checkNotNullParameter(eventBuilder7, "$this$sendEventWithGlobalEventData");
                AnalyticsTracker.addParam(eventBuilder7, "push_notification_uid", pushNotificationOpenParams.pushNotificationUid);
                AnalyticsTracker.addParam(eventBuilder7, "push_notification_sent_at", pushNotificationOpenParams.pushNotificationSentAt);
                String messageTitle = pushNotificationOpenParams.messageTitle;
                // A null message title is sent as the empty string, while the body goes through as
                // given.
                AnalyticsTracker.addParam(eventBuilder7, "message_title", messageTitle == null ? "" : messageTitle);
                AnalyticsTracker.addParam(eventBuilder7, "message_body", pushNotificationOpenParams.messageBody);
                return unit;
            case 28:
                AnalyticsTracker analyticsTracker8 = (AnalyticsTracker) this.first;
                // Adds the article uid, then article_name and article_external_id only when
                // non-null, then the publication, section and title fields; article_id and
                // publication_id come from addIdParam over the article and publication uids.
                ArticleOpenParams articleOpenParams = (ArticleOpenParams) this.second;
                EventBuilder eventBuilder8 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker8, "this$0");
                Intrinsics.checkNotNullParameter(articleOpenParams, "$articleOpenParams");
                Intrinsics.checkNotNullParameter(eventBuilder8, "$this$sendEventWithGlobalEventData");
                String articleUid = articleOpenParams.articleUid;
                AnalyticsTracker.addParam(eventBuilder8, "article_uid", articleUid);
                String articleName = articleOpenParams.articleName;
                if (articleName != null) {
                    AnalyticsTracker.addParam(eventBuilder8, "article_name", articleName);
                }
                AnalyticsTracker.addParam(eventBuilder8, "article_slug", articleOpenParams.articleSlug);
                String articleExternalId = articleOpenParams.articleExternalId;
                if (articleExternalId != null) {
                    AnalyticsTracker.addParam(eventBuilder8, "article_external_id", articleExternalId);
                }
                String articlePublicationUid = articleOpenParams.publicationUid;
                AnalyticsTracker.addParam(eventBuilder8, "publication_uid", articlePublicationUid);
                AnalyticsTracker.addParam(eventBuilder8, "publication_slug", articleOpenParams.publicationSlug);
                AnalyticsTracker.addParam(eventBuilder8, "publication_date", articleOpenParams.publicationDate);
                AnalyticsTracker.addParam(eventBuilder8, "section_slug", articleOpenParams.sectionSlug);
                AnalyticsTracker.addParam(eventBuilder8, "title_uid", articleOpenParams.titleUid);
                AnalyticsTracker.addParam(eventBuilder8, "title_slug", articleOpenParams.titleSlug);
                AnalyticsTracker.addIdParam(eventBuilder8, "article_id", articleUid);
                AnalyticsTracker.addIdParam(eventBuilder8, "publication_id", articlePublicationUid);
                return unit;
            default:
                // Reached for kind 29 and any other unlisted value; adds one parameter,
                // push_notifications_enabled, as "1" when enabled and "0" otherwise.
                AnalyticsTracker analyticsTracker9 = (AnalyticsTracker) this.first;
                AppOpenParams appOpenParams = (AppOpenParams) this.second;
                EventBuilder eventBuilder9 = (EventBuilder) obj;
                Intrinsics.checkNotNullParameter(analyticsTracker9, "this$0");
                Intrinsics.checkNotNullParameter(appOpenParams, "$appOpenParams");
                Intrinsics.checkNotNullParameter(eventBuilder9, "$this$sendEventWithGlobalEventData");
                AnalyticsTracker.addParam(eventBuilder9, "push_notifications_enabled", appOpenParams.pushNotificationsEnabled ? "1" : "0");
                return unit;
        }
    }
}
