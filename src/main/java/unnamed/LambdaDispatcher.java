/*
 * Implements a one-argument function whose body is chosen by kind, with one captured object as
 * context. Cases 0 to 6 build or describe serialization descriptors and write JSON tree nodes, and
 * case 7 returns its captured result. Case 8 compares audio ids, and cases 9 to 16 forward to
 * application methods. Cases 17 to 21 read UUIDs from SQL cursors or bind query parameters, and
 * case 22 onward, default included, copies event fields into a log builder. Cases that only change
 * their inputs return UnitValue.INSTANCE; the rest return the value they compute.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.UUID;

import org.koin.core.KoinApplication;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.appupdatemanager.SyneniaUpgradeManager;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenActionProcessorImpl;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenState;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewActivity;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem;
import se.synenia.media.reader.screens.settings.SettingsFragment;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.ReplicaPage;
import se.synenia.prenly.domain.model.ReplicaPageBoxTO;

public final class LambdaDispatcher implements SingleArgFunction {
    /**
     * Picks the branch in invoke; any value outside 0 to 28 runs the default branch.
     */
    public final int kind;
    /**
     * Its real type depends on kind and is cast without a check, so a kind paired with the wrong
     * captured object fails with ClassCastException when invoked.
     */
    public final Object captured;

    public LambdaDispatcher(Object captured, int kind) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object argument) {
        // Serves as the "no result" return value for the branches that only mutate a builder,
        // holder or statement.
        UnitValue unit = UnitValue.INSTANCE;
        int selector = this.kind;
        Object target = this.captured;
        switch (selector) {
            case 0:
                PolymorphicTypeSerializer polymorphicSerializer = (PolymorphicTypeSerializer) target;
                DescriptorBuilder builder = (DescriptorBuilder) argument;
                RuntimeChecks.checkParameterNotNull(builder, "$this$buildSerialDescriptor");
                // The element order fixes the indexes: "type" is element 0 and "value" is element
                // 1.
                DescriptorBuilder.element(builder, "type", StringTypeSerializer.descriptor);
                // The value element gets a contextual descriptor with no type parameters, named
                // from the base class; for a simpleName of Shape the name is
                // "kotlinx.serialization.Polymorphic<Shape>".
                DescriptorBuilder.element(builder, "value", DescriptorFactory.buildSerialDescriptor("kotlinx.serialization.Polymorphic<" + polymorphicSerializer.baseClass.simpleName() + '>', ContextualKind.INSTANCE, new SerialTypeDescriptor[0]));
                EmptyAnnotationList annotations = polymorphicSerializer.annotations;
                RuntimeChecks.checkParameterNotNull(annotations, "<set-?>");
                // The serializer's annotations replace the builder's list rather than being added
                // to it.
                builder.annotations = annotations;
                return unit;
            case 1:
                IndexedDescriptor indexedDescriptor = (IndexedDescriptor) target;
                // The argument is an element index; an index outside elementNames throws
                // ArrayIndexOutOfBoundsException.
                int intValue = ((Integer) argument).intValue();
                // Formats one element as "name: serialName"; for index 1 with elementNames[1]
                // equal to "title", the result is "title: " followed by that element descriptor's
                // serial name.
                return indexedDescriptor.elementNames[intValue] + ": " + indexedDescriptor.elementDescriptors[intValue].serialName();
            case 2:
                SerializerWithAnnotations annotatedSerializer = (SerializerWithAnnotations) target;
                DescriptorBuilder builder2 = (DescriptorBuilder) argument;
                RuntimeChecks.checkParameterNotNull(builder2, "$this$buildSerialDescriptor");
                // This branch adds no elements and only carries the annotations over to the
                // builder.
                List list2 = (List) annotatedSerializer.annotations;
                RuntimeChecks.checkParameterNotNull(list2, "<set-?>");
                builder2.annotations = list2;
                return unit;
            case 3:
                GeneratedDescriptor generatedDescriptor = (GeneratedDescriptor) target;
                int intValue2 = ((Integer) argument).intValue();
                // Same "name: serialName" format as case 1, but the element descriptor comes
                // through getElementDescriptor instead of a direct array read.
                return generatedDescriptor.elementNames[intValue2] + ": " + generatedDescriptor.getElementDescriptor(intValue2).serialName();
            case 4:
                TripleTypeSerializer tripleSerializer = (TripleTypeSerializer) target;
                DescriptorBuilder builder3 = (DescriptorBuilder) argument;
                RuntimeChecks.checkParameterNotNull(builder3, "$this$buildClassSerialDescriptor");
                // The three elements are added in order, so first, second and third take indexes
                // 0, 1 and 2.
                DescriptorBuilder.element(builder3, "first", tripleSerializer.firstSerializer.getDescriptor());
                DescriptorBuilder.element(builder3, "second", tripleSerializer.secondSerializer.getDescriptor());
                DescriptorBuilder.element(builder3, "third", tripleSerializer.thirdSerializer.getDescriptor());
                return unit;
            case 5:
                JsonTreeWriter writer = (JsonTreeWriter) target;
                JsonValueNode node = (JsonValueNode) argument;
                RuntimeChecks.checkParameterNotNull(node, "node");
                // The node is stored under the tag at the end of writer.tagStack, so a tag must
                // already be pushed before this runs.
                writer.putElement((String) IterableToList.last(writer.tagStack), node);
                return unit;
            case 6:
                ObjectHolder holder = (ObjectHolder) target;
                JsonValueNode element = (JsonValueNode) argument;
                RuntimeChecks.checkParameterNotNull(element, "it");
                // Overwrites any earlier value, so after several calls the holder keeps only the
                // last node.
                holder.value = element;
                return unit;
            case 7:
                CapturedResult capturedResult = (CapturedResult) target;
                // The list is checked for null but otherwise ignored; the same captured result is
                // returned whatever the list holds.
                RuntimeChecks.checkParameterNotNull((List) argument, "it");
                return capturedResult;
            case 8:
                PlaylistAudio audioToBeRemoved = (PlaylistAudio) target;
                QueuedAudio queuedAudio = (QueuedAudio) argument;
                RuntimeChecks.checkParameterNotNull(audioToBeRemoved, "$audioToBeRemoved");
                RuntimeChecks.checkParameterNotNull(queuedAudio, "it");
                // Acts as a predicate over queue entries, yielding Boolean.TRUE only when the
                // entry's audio id equals the captured audio's id.
                return Boolean.valueOf(RuntimeChecks.areEqual(queuedAudio.audio.getId(), audioToBeRemoved.getId()));
            case 9:
                // Cases 9 to 16 pass the captured object as the first argument and the call
                // argument as the second, and return the callee's result unchanged.
                return SyneniaReaderApplication.configureKoin((SyneniaReaderApplication) target, (KoinApplication) argument);
            case 10:
                return SyneniaUpgradeManager.onUpdateResult((SyneniaUpgradeManager) target, (AppUpdateResult) argument);
            case 11:
                return ReplicaScreenActionProcessorImpl.handleLoadedState((ReplicaScreenActionProcessorImpl) target, (ReplicaScreenState.Loaded) argument);
            case 12:
                // Here the captured object is the page and not the processor.
                return ReplicaScreenActionProcessorImpl.mapPageBox((ReplicaPage) target, (ReplicaPageBoxTO) argument);
            case 13:
                return Analytics.logIssueEvent((Issue) target, (AnalyticsTracker) argument);
            case 14:
                return PublicationPreviewAdapter.onItemSelected((PublicationPreviewAdapter) target, (Integer) argument);
            case 15:
                return ReplicaOverviewActivity.onInterstitialAd((ReplicaOverviewActivity) target, (InterstitialAdItem) argument);
            case 16:
                // The captured object is a Context here.
                return SettingsFragment.applySetting((Context) target, (SettingsOption) argument);
            case 17:
                BindingSet replicaQueries = (BindingSet) target;
                SqlCursor cursor = (SqlCursor) argument;
                RuntimeChecks.checkParameterNotNull(replicaQueries, "this$0");
                RuntimeChecks.checkParameterNotNull(cursor, "cursor");
                // Cases 17, 19 and 20 share this shape and differ only in the adapter container
                // that the queries field is cast to.
                IdColumnAdapter idAdapter = (IdColumnAdapter) ((ColumnAdapters) replicaQueries.queries).idAdapter;
                // Column 0 must hold a non-null string; a null value fails checkNotNull before
                // decoding.
                String value = cursor.getString(0);
                RuntimeChecks.checkNotNull(value);
                // The id adapter turns the column text into a UUID that becomes the row's result.
                return (UUID) idAdapter.decode(value);
            case 18:
                FirstInBatchEventQuery firstInBatchQuery = (FirstInBatchEventQuery) target;
                SqlStatement statement = (SqlStatement) argument;
                RuntimeChecks.checkParameterNotNull(firstInBatchQuery, "this$0");
                RuntimeChecks.checkParameterNotNull(statement, "$this$executeQuery");
                // Binds the query's key to parameter index 0, which is the statement's only
                // parameter here.
                statement.bindParameter(0, firstInBatchQuery.key);
                return unit;
            case 19:
                BindingSet bindingSet2 = (BindingSet) target;
                SqlCursor cursor2 = (SqlCursor) argument;
                RuntimeChecks.checkParameterNotNull(bindingSet2, "this$0");
                RuntimeChecks.checkParameterNotNull(cursor2, "cursor");
                IdColumnAdapter idAdapter2 = (IdColumnAdapter) ((QueueAdapters) bindingSet2.queries).idAdapter;
                String value2 = cursor2.getString(0);
                RuntimeChecks.checkNotNull(value2);
                return (UUID) idAdapter2.decode(value2);
            case 20:
                BindingSet bindingSet3 = (BindingSet) target;
                SqlCursor cursor3 = (SqlCursor) argument;
                RuntimeChecks.checkParameterNotNull(bindingSet3, "this$0");
                RuntimeChecks.checkParameterNotNull(cursor3, "cursor");
                IdColumnAdapter idAdapter3 = (IdColumnAdapter) ((StoreAdapters) bindingSet3.queries).idAdapter;
                String value3 = cursor3.getString(0);
                RuntimeChecks.checkNotNull(value3);
                return (UUID) idAdapter3.decode(value3);
            case 21:
                PairedKeyQuery pairedQuery = (PairedKeyQuery) target;
                SqlStatement statement2 = (SqlStatement) argument;
                RuntimeChecks.checkParameterNotNull(pairedQuery, "this$0");
                RuntimeChecks.checkParameterNotNull(statement2, "$this$executeQuery");
                // The two keys go to parameter indexes 0 and 1 in that order; swapping them would
                // match the wrong columns.
                statement2.bindString(0, pairedQuery.firstKey);
                statement2.bindString(1, pairedQuery.secondKey);
                return unit;
            case 22:
                ReplicaBoxLinkClickParams replicaBoxLinkClickParams = (ReplicaBoxLinkClickParams) target;
                EventLogBuilder eventLog = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(replicaBoxLinkClickParams, "$replicaBoxLinkClickParams");
                RuntimeChecks.checkParameterNotNull(eventLog, "$this$log");
                // EventLogBuilder.put takes the value first and the key second; cases 22 to 28 and
                // default all follow this order.
                eventLog.put(replicaBoxLinkClickParams.destinationUrl, "destination_url");
                eventLog.put(replicaBoxLinkClickParams.externalLinkId, "external_link_id");
                eventLog.put(replicaBoxLinkClickParams.titleSlug, "title_slug");
                eventLog.put(replicaBoxLinkClickParams.titleUid, "title_uid");
                eventLog.put(replicaBoxLinkClickParams.publicationDate, "publication_date");
                eventLog.put(replicaBoxLinkClickParams.publicationSlug, "publication_slug");
                eventLog.put(replicaBoxLinkClickParams.publicationUid, "publication_uid");
                eventLog.put(replicaBoxLinkClickParams.pageNumber, "page_number");
                return unit;
            case 23:
                AppOpenParams appOpenParams = (AppOpenParams) target;
                EventLogBuilder eventLog2 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(appOpenParams, "$appOpenParams");
                RuntimeChecks.checkParameterNotNull(eventLog2, "$this$log");
                // Logs a single field for the app-open event.
                eventLog2.put(appOpenParams.pushNotificationsEnabled, "push_notifications_enabled");
                return unit;
            case 24:
                TitleOpenParams titleOpenParams = (TitleOpenParams) target;
                EventLogBuilder eventLog3 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(titleOpenParams, "$titleOpenParams");
                RuntimeChecks.checkParameterNotNull(eventLog3, "$this$log");
                eventLog3.put(titleOpenParams.titleSlug, "title_slug");
                eventLog3.put(titleOpenParams.titleUid, "title_uid");
                return unit;
            case 25:
                ReplicaPageOpenParams replicaPageOpenParams = (ReplicaPageOpenParams) target;
                EventLogBuilder eventLog4 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(replicaPageOpenParams, "$replicaPageOpenParams");
                RuntimeChecks.checkParameterNotNull(eventLog4, "$this$log");
                // Page-open events add part_slug, a field that the box-link events in case 22 and
                // default do not send.
                eventLog4.put(replicaPageOpenParams.titleSlug, "title_slug");
                eventLog4.put(replicaPageOpenParams.titleUid, "title_uid");
                eventLog4.put(replicaPageOpenParams.publicationDate, "publication_date");
                eventLog4.put(replicaPageOpenParams.publicationSlug, "publication_slug");
                eventLog4.put(replicaPageOpenParams.publicationUid, "publication_uid");
                eventLog4.put(replicaPageOpenParams.partSlug, "part_slug");
                eventLog4.put(replicaPageOpenParams.pageNumber, "page_number");
                return unit;
            case 26:
                PublicationOpenParams publicationOpenParams = (PublicationOpenParams) target;
                EventLogBuilder eventLog5 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(publicationOpenParams, "$publicationOpenParams");
                RuntimeChecks.checkParameterNotNull(eventLog5, "$this$log");
                // Logs the publication fields before the title fields; the key names match those
                // used by the page and box-link events.
                eventLog5.put(publicationOpenParams.publicationDate, "publication_date");
                eventLog5.put(publicationOpenParams.publicationSlug, "publication_slug");
                eventLog5.put(publicationOpenParams.publicationUid, "publication_uid");
                eventLog5.put(publicationOpenParams.titleSlug, "title_slug");
                eventLog5.put(publicationOpenParams.titleUid, "title_uid");
                return unit;
            case 27:
                BannerClickParams bannerClickParams = (BannerClickParams) target;
                EventLogBuilder eventLog6 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(bannerClickParams, "$bannerClickParams");
                RuntimeChecks.checkParameterNotNull(eventLog6, "$this$log");
                // Logs only the banner type and its destination URL.
                eventLog6.put(bannerClickParams.bannerType, "banner_type");
                eventLog6.put(bannerClickParams.destinationUrl, "destination_url");
                return unit;
            case 28:
                PushNotificationOpenParams pushNotificationOpenParams = (PushNotificationOpenParams) target;
                EventLogBuilder eventLog7 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(pushNotificationOpenParams, "$pushNotificationOpenParams");
                RuntimeChecks.checkParameterNotNull(eventLog7, "$this$log");
                // Copies the notification's id, sent time, title and body under four snake_case
                // keys.
                eventLog7.put(pushNotificationOpenParams.pushNotificationUid, "push_notification_uid");
                eventLog7.put(pushNotificationOpenParams.pushNotificationSentAt, "push_notification_sent_at");
                eventLog7.put(pushNotificationOpenParams.messageTitle, "message_title");
                eventLog7.put(pushNotificationOpenParams.messageBody, "message_body");
                return unit;
            default:
                // Kind 29 and every other unmatched value end here, logging the same eight fields
                // under the same keys as case 22.
                ReplicaBoxLinkViewParams replicaBoxLinkViewParams = (ReplicaBoxLinkViewParams) target;
                EventLogBuilder eventLog8 = (EventLogBuilder) argument;
                RuntimeChecks.checkParameterNotNull(replicaBoxLinkViewParams, "$replicaBoxLinkViewParams");
                RuntimeChecks.checkParameterNotNull(eventLog8, "$this$log");
                eventLog8.put(replicaBoxLinkViewParams.destinationUrl, "destination_url");
                eventLog8.put(replicaBoxLinkViewParams.externalLinkId, "external_link_id");
                eventLog8.put(replicaBoxLinkViewParams.titleSlug, "title_slug");
                eventLog8.put(replicaBoxLinkViewParams.titleUid, "title_uid");
                eventLog8.put(replicaBoxLinkViewParams.publicationDate, "publication_date");
                eventLog8.put(replicaBoxLinkViewParams.publicationSlug, "publication_slug");
                eventLog8.put(replicaBoxLinkViewParams.publicationUid, "publication_uid");
                eventLog8.put(replicaBoxLinkViewParams.pageNumber, "page_number");
                return unit;
        }
    }
}
