/*
 * Acts as one callback object for many interfaces, where the kind number given at construction
 * picks which static handler or mapping each interface method calls. The same kind means different
 * things in different methods: kind 0 reports a stream error in accept but returns a title id in
 * convert. Every switch has a default branch, so a kind not listed in a method goes to that branch
 * instead of failing. measureChild, onEndOfText, recycle, subscribe and the one-argument apply do
 * not switch on kind at all.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader;
import se.synenia.media.reader.billing.model.PurchaseResult;
import se.synenia.media.reader.database.IssuesTable;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.job.DownloadIssueBundleJob;
import se.synenia.media.reader.job.FetchCompleteIssueJob;
import se.synenia.media.reader.job.SuccessStrategy;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.replica.ReplicaAttachmentsView;
import se.synenia.media.reader.replica.ReplicaPageView;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.archive.ArchiveViewModel;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewViewModel;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueData;
import se.synenia.media.reader.thread.WorkerThread;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.IndefiniteAnimator;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.widget.PrenlyScrollView;
import se.synenia.media.reader.widget.ReaderPageLayout;
import se.synenia.media.reader.widget.ZoomView;
import se.synenia.media.reader.widget.startpage.CarouselStartPageComponent;
import se.synenia.prenly.domain.model.Article;
import se.synenia.prenly.domain.model.InsertIssue;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.IssueMedia;
import se.synenia.prenly.domain.model.startpage.IssueFilter;

public final class CallbackAdapter implements ItemConsumer, ItemTransformer, ComponentCreator, PairFunction, ArrayUtils.Converter, ArrayUtils.Predicate, CustomBitmapDrawable.RecycleMethod, EmitterSubscriber, SuccessStrategy, Reader.EndOfTextListener, WorkerThread.OnJobRemovedListener, PrenlyScrollView.MeasureAdapter, ValuePredicate, ItemCallback {
    /**
     * Selector read by the switches below; it is final, so it stays fixed for the object's
     * lifetime.
     */
    public final int kind;

    public CallbackAdapter(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Object p) {
        switch (this.kind) {
            case 0:
                ArticleReaderActivity.onStreamError((Throwable) p);
                break;
            case 1:
                StartPageActivity.logEnableNotificationsError((Throwable) p);
                break;
            case 2:
                StartPageActivity.logDisableNotificationsError((Throwable) p);
                break;
            case 3:
                StartPageActivity.openPurchasedIssue((PurchaseResult) p);
                break;
            default:
                StartPageActivity.logStartError((Throwable) p);
                break;
        }
    }
    @Override
    public final Object transform(Object p) {
        // Kind is passed through unchanged, so the loader decides what it means for the list.
        return AppConfigHasAdsLoader.buildHasAdsResult(this.kind, (List) p);
    }
    @Override
    public final Object convert(Object p) {
        // Every branch casts p, so the input type must match the kind. Kind 5 and the default both
        // return an IssueInfo identifier, while kind 0 returns its title id.
        switch (this.kind) {
            case 0:
                return ((IssueInfo) p).getTitleId();
            case 9:
                return FetchCompleteIssueJob.mapIssueMedia((IssueMedia) p);
            case 13:
                return ((InsertIssue) p).getIssueIdentifier();
            case 1:
                return ((IssuesTable.Column) p).toString();
            case 14:
                return ReplicaOverviewViewModel.issueDataIdentifier((IssueData) p);
            case 5:
                return ((IssueInfo) p).getIdentifier();
            case 15:
                return ReplicaOverviewViewModel.attachmentIssueData((InsertIssue) p);
            case 16:
                return ReplicaOverviewViewModel.insertIssueIdentifier((InsertIssue) p);
            case 21:
                return CarouselStartPageComponent.mapIssueFilter((IssueFilter) p);
            default: {
                return ((IssueInfo) p).getIdentifier();
            }
        }
    }
    @Override
    public final void invoke(Object p) {
        // Kind 7 forwards a result of any type; every other kind expects a Void.
        switch (this.kind) {
            case 7:
                FetchCompleteIssueJob.onResult(p);
                break;
            default:
                FetchCompleteIssueJob.onVoidResult((Void) p);
                break;
        }
    }
    @Override
    public final void measureChild(PrenlyScrollView p, View view, int i, int i2, ViewUtils.Size size) {
        PrenlyScrollView.measureChildDefault(p, view, i, i2, size);
    }
    @Override
    public final Object create(ComponentLookup container) {
        // Kinds 0 to 2 return scheduled executors taken from the registrar's lazy holders and kind
        // 3 the main-thread executor. Kinds 4 to 7 and 9 onward delegate to registrar factory
        // methods with the container, and kind 8 builds a user-agent source.
        switch (this.kind) {
            case 0:
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            case 1:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 2:
                return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
            case 3: {
                LazyValue lazyExecutor = ExecutorsRegistrar.a;
                return MainThreadExecutor.INSTANCE;
            }
            case 4:
                return TransportRegistrar.b(container);
            case 5:
                return TransportRegistrar.c(container);
            case 6:
                return TransportRegistrar.a(container);
            case 7:
                return FirebaseInstallationsRegistrar.a(container);
            case 8: {
                // Collects every LibraryVersionEntry registered in the container.
                Set versions = container.getAll(LibraryVersionEntry.class);
                VersionRegistry registry = VersionRegistry.instance;
                // Double-checked creation of the shared VersionRegistry: the first read skips the
                // lock once an instance exists, and the second read under the class lock stops two
                // threads that both saw null from each creating one.
                if (registry == null) {
                    synchronized (VersionRegistry.class) {
                        registry = VersionRegistry.instance;
                        if (registry == null) {
                            registry = new VersionRegistry(0);
                            VersionRegistry.instance = registry;
                        }
                    }
                }
                return new UserAgentSource(versions, registry);
            }
            case 9:
                return FirebaseSessionsRegistrar.d(container);
            case 10:
                return FirebaseSessionsRegistrar.a(container);
            case 11:
                return FirebaseSessionsRegistrar.e(container);
            case 12:
                return FirebaseSessionsRegistrar.b(container);
            case 13:
                return FirebaseSessionsRegistrar.c(container);
            default:
                return FirebaseSessionsRegistrar.f(container);
        }
    }
    @Override
    public final void onEndOfText() {
        Reader.onEndOfTextReached();
    }
    @Override
    public final void onJobRemoved(Runnable p) {
        // Kind 11 goes to the attachments view and every other kind to the page view.
        switch (this.kind) {
            case 11:
                ReplicaAttachmentsView.onAttachmentJobRemoved(p);
                break;
            default:
                ReplicaPageView.onPageJobRemoved(p);
                break;
        }
    }
    @Override
    public final void recycle(Bitmap p) {
        // Frees the bitmap's pixel memory at once; the bitmap must not be drawn after this.
        p.recycle();
    }
    @Override
    public final void subscribe(ValueEmitter p) {
        int i = this.kind;

        // Every kind subscribes the emitter to the title cache, and p must be a CreateEmitter.
        TitleManagerImpl.subscribeToTitleCache((CreateEmitter) p);
    }
    @Override
    public final boolean test(Object p) {
        // Kinds 4 and 18 both test for a short article, 6 matches an issue identifier, and 2
        // checks offline availability. Any other kind tests for a standard article.
        switch (this.kind) {
            case 4:
                return ((Article) p).isShortArticle();
            case 18:
                return ((Article) p).isShortArticle();
            case 6:
                return DownloadIssueBundleJob.matchesIssue((IssueIdentifier) p);
            case 2:
                return ((IssueInfo) p).isAvailableOffline();
            default: {
                return ReaderPageLayout.isStandardArticle((Article) p);
            }
        }
    }
    @Override
    public final Object apply(Object p, Object p2) {
        // Kind 0 decides from a flag and the typed text whether search input is present; every
        // other kind combines filters.
        switch (this.kind) {
            case 0:
                return ArchiveFragment.hasSearchInput((Boolean) p, (CharSequence) p2);
            default:
                return ArchiveViewModel.combineFilters(p, (Filters) p2);
        }
    }
    @Override
    public final boolean apply(Object p) {
        return ZoomView.testAnimatorValue((IndefiniteAnimator.Value) p);
    }
}
