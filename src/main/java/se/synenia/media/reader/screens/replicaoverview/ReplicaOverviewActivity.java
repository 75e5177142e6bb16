/*
 * Shows a grid of page thumbnails for one or more issues and returns the user's choice to the
 * caller as an activity result. The launch intents carry issue identifiers plus either a spread
 * position or an interstitial ad id and page number. setState reads these from the intent or from
 * saved state, and init passes the selection on to the view model. The view model then drives the
 * screen through streams subscribed in onResume: item lists fill the adapter and trigger
 * scrolling, bookmark state updates the part label and arrows, and page or ad effects end the
 * activity with RESULT_OK. Manual scrolling reports the bookmark of the centred item back to the
 * view model, and the layout width sets the grid's column count.
 */
package se.synenia.media.reader.screens.replicaoverview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

import org.koin.android.compat.ViewModelCompat;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.activity.ReadingModeActivity.IssueContainer;
import se.synenia.media.reader.layout.CenterSmoothScroller;
import se.synenia.media.reader.replica.interstitials.InterstitialAdViewModel;
import se.synenia.media.reader.screens.replicaoverview.adapter.ReplicaOverviewAdapter;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.effect.ErrorMessageEffect;
import se.synenia.media.reader.screens.replicaoverview.effect.OpenInterstitialAdEffect;
import se.synenia.media.reader.screens.replicaoverview.effect.OpenPageEffect;
import se.synenia.media.reader.screens.replicaoverview.state.BookmarkNavigatorState;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueIdentifier;

/**
 * Registers with two event buses. The "replica" bus is held from onCreate to onDestroy, and the
 * default bus only between onResume and onPause.
 */
public class ReplicaOverviewActivity extends BaseFragmentActivity {

    /**
     * Keys for the result Intent extras. Both page and interstitial results write
     * RESULT_PAGE_NUMBER and RESULT_ISSUE_IDENTIFIER. Only page results write RESULT_SPREAD_ID,
     * and only ad results write RESULT_INTERSTITIAL_AD.
     */
    public static final String RESULT_PAGE_NUMBER = "pageId";
    public static final String RESULT_SPREAD_ID = "spreadId";
    public static final String RESULT_INTERSTITIAL_AD = "interstitialAd";
    public static final String RESULT_ISSUE_IDENTIFIER = "IssueIdentifier";

    public static final int PAGETHUMB_WIDTH_DP = 180;
    /**
     * Alpha values for the bookmark arrow images; a disabled arrow is drawn at half opacity.
     */
    public static final float ENABLED_ALPHA_BUTTON = 1.0f;
    public static final float DISABLED_ALPHA_BUTTON = 0.5f;

    /**
     * Bundle keys shared by the launch intents and the saved instance state, so setState reads
     * either source the same way.
     */
    private static final String STATE_SPREAD_POS = "spread_pos";
    private static final String STATE_INTERSTITIAL_AD_ID = "interstitial_ad_id";
    private static final String STATE_INTERSTITIAL_AD_PAGE_NUMBER = "interstitial_ad_index";
    public static final int REQUEST_SPREAD_POS = 2;

    public static class Part {
        final String name;
        final int startPos;
        public Part(String name, int startPos) {
            this.name = name;
            this.startPos = startPos;
        }
    }

    private RecyclerView recyclerView = null;
    /**
     * Set when a programmatic smooth scroll starts and cleared when the list goes idle. While it
     * is true, onScrolled does not update the hovered bookmark.
     */
    private Boolean automaticScroll = false;
    private ReplicaOverviewViewModel viewModel;
    private InterstitialAdViewModel interstitialAdViewModel;
    /**
     * setState fills this from a bundle. onSaveInstanceState and getIssueIdentifier read it back
     * and handle a null issue.
     */
    private final IssueContainer issueContainer = new IssueContainer();
    private ReplicaOverviewAdapter adapter;
    /**
     * Stays -1 until setState reads a bundle. A bundle without the key sets it to 0; for example,
     * an interstitial launch writes no spread key, so it becomes 0. init only scrolls to values of
     * 0 or more.
     */
    public int spreadPos = -1;
    /**
     * A non-null value makes init select the interstitial instead of the spread;
     * interstitialAdPageNumber is only used in that case.
     */
    public String interstitialAdId = null;
    public int interstitialAdPageNumber = 0;
    private View backButton;
    private View nextBookmarkButton;
    private View previousBookmarkButton;
    private View browseButton;
    private View nextBookmarkImage;
    private View previousBookmarkImage;
    private TextView partLabel;

    /**
     * replaceExtras makes the bundle the whole set of extras, so only the issue identifiers and
     * the spread position travel. No ad key is written, so setState leaves the interstitial fields
     * as they are.
     */
    public static Intent startActivityIntent(Context context, IssueIdentifier currentIssueId, IssueIdentifier tappedIssueId, int spreadPos) {
        Intent intent = new Intent(context, ReplicaOverviewActivity.class);
        Bundle data = new Bundle();
        IssueContainer.putExtras(data, currentIssueId, tappedIssueId);
        data.putInt(STATE_SPREAD_POS, spreadPos);
        return intent.replaceExtras(data);
    }



    /**
     * Writes an ad id and a page number but no spread key, so setState falls back to spread
     * position 0.
     */
    public static Intent startActivityWithInterstitialAd(Context context, IssueIdentifier currentIssueId, IssueIdentifier tappedIssueId, String interstitialAdId, int pageNumberWhenClosingInterstitialAd) {
        Intent intent = new Intent(context, ReplicaOverviewActivity.class);
        Bundle data = new Bundle();
        IssueContainer.putExtras(data, currentIssueId, tappedIssueId);
        data.putString(STATE_INTERSTITIAL_AD_ID, interstitialAdId);
        data.putInt(STATE_INTERSTITIAL_AD_PAGE_NUMBER, pageNumberWhenClosingInterstitialAd);
        return intent.replaceExtras(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ReplicaOverviewViewModel.class);
        interstitialAdViewModel = ViewModelCompat.getViewModel(this, InterstitialAdViewModel.class);

        setContentView(R.layout.activity_replica_overview);
        // A fresh launch reads the launch extras and a recreation reads the saved bundle, both
        // with the same keys. This must run before init, which builds the selection from these
        // fields.
        setState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        recyclerView = findViewById(R.id.replica_overview_recyclerview);
        // Creates the adapter and the layout manager that the scroll listener and init depend on.
        setupOverviewList();

        backButton = findViewById(R.id.back_button);
        partLabel = findViewById(R.id.part_name_label);
        nextBookmarkButton = findViewById(R.id.nextSpreadView);
        previousBookmarkButton = findViewById(R.id.prevSpreadView);
        browseButton = findViewById(R.id.replica_overview_browse_holder);
        nextBookmarkImage = findViewById(R.id.icSpreadNext);
        previousBookmarkImage = findViewById(R.id.icSpreadPrev);

        previousBookmarkButton.setOnClickListener(v -> onPreviousBookmarkClicked(v));
        nextBookmarkButton.setOnClickListener(v -> onNextBookmarkClicked(v));

        // Recomputes the column count whenever the root layout's bounds change, so the grid
        // follows the real width rather than the screen width.
        findViewById(R.id.replica_overview_layout).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        // Held for the activity's whole lifetime and released in onDestroy, separately from the
        // default bus handled in onResume and onPause.
        EventBus.get("replica").register(this);

        // Runs last because it uses backButton and recyclerView, which are assigned above.
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Issue issue = issueContainer.getIssue();
        // The identifiers are saved only when an issue is loaded; otherwise the restored bundle
        // carries none.
        if (issue != null) {
            IssueContainer.putExtras(outState, issueContainer.getContextIssueIdentifier(), issue.getIdentifier());
        }
        // The spread position is always saved, but the ad fields only when an ad id is set. A
        // restore without an ad therefore takes the spread path in init.
        outState.putInt(STATE_SPREAD_POS, spreadPos);
        if (interstitialAdId != null) {
            outState.putString(STATE_INTERSTITIAL_AD_ID, interstitialAdId);
            outState.putInt(STATE_INTERSTITIAL_AD_PAGE_NUMBER, interstitialAdPageNumber);
        }
        super.onSaveInstanceState(outState);
    }

    public IssueIdentifier getIssueIdentifier() {
        Issue issue = issueContainer.getIssue();
        return (issue != null) ? issue.getIdentifier() : null;
    }

    /**
     * Tells the view model which page to select: the interstitial when an ad id is set, otherwise
     * the spread. onNewIntent also calls this, so the back listener is bound again each time.
     */
    private void init() {
        ReplicaOverviewViewModel.SelectedPage selectedPage;
        if (interstitialAdId != null) {
            selectedPage = new ReplicaOverviewViewModel.SelectedPage.Interstitial(interstitialAdId, interstitialAdPageNumber);
        } else {
            selectedPage = new ReplicaOverviewViewModel.SelectedPage.Spread(spreadPos);
        }

        viewModel.setPrimaryIssue(issueContainer, selectedPage);
        backButton.setOnClickListener(this::onBackClicked);
        // A negative position, the -1 default when no bundle was read, is not scrolled to.
        if (spreadPos >= 0) {
            recyclerView.smoothScrollToPosition(spreadPos);
        }
    }

    private void setState(Bundle savedInstanceState) {
        // A null bundle, such as an intent with no extras, leaves every field unchanged.
        if (savedInstanceState == null) {
            return;
        }
        issueContainer.setState(savedInstanceState);
        // A missing key maps to 0, not -1, so any bundle read here leads init to scroll to
        // position 0 at least.
        spreadPos = savedInstanceState.containsKey(STATE_SPREAD_POS) ? savedInstanceState.getInt(STATE_SPREAD_POS) : 0;
        // The ad fields are overwritten only when the key is present, so an earlier ad selection
        // remains after a later bundle that lacks one.
        if (savedInstanceState.containsKey(STATE_INTERSTITIAL_AD_ID)) {
            interstitialAdId = savedInstanceState.getString(STATE_INTERSTITIAL_AD_ID);
            interstitialAdPageNumber = savedInstanceState.getInt(STATE_INTERSTITIAL_AD_PAGE_NUMBER);
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onPreviousBookmarkClicked(View v) {
        viewModel.previousBookmarkClicked();
    }

    private void onNextBookmarkClicked(View v) {
        viewModel.nextBookmarkClicked();
    }

    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Uses the new width of the root layout, not the screen width that setupOverviewList
        // started from.
        int columnCount = getColumnCount(right - left);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.setSpanCount(columnCount);
        }
    }

    private void setupOverviewList() {
        // Gives every item 10 px on each side, so adjacent thumbnails end up 20 px apart.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int gutter = 10;
                outRect.left = gutter;
                outRect.top = gutter;
                outRect.right = gutter;
                outRect.bottom = gutter;
            }
        });
        recyclerView.setFocusable(false);
        // The starting column count comes from the full screen width; onLayoutChanged replaces it
        // once the layout has its actual width.
        int columnCount = getColumnCount(getResources().getDisplayMetrics().widthPixels);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                CenterSmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
                smoothScroller.setTargetPosition(position);
                automaticScroll = true;
                // adapter is assigned later in this method, before the layout manager can be asked
                // to scroll.
                final OverviewItem item = adapter.getItemAt(position);
                if (item != null && item.getBookmark() != null) {
                    viewModel.updateBookmarkHovered(item.getBookmark());
                }
                startSmoothScroll(smoothScroller);
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, items that setItems updates in place are redrawn without a
        // cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        adapter = new ReplicaOverviewAdapter(interstitialAdViewModel);
        // Expanding an issue asks the view model to fetch it if needed; collapsing only hides its
        // pages.
        adapter.setIssueHandlerListener(new ReplicaOverviewAdapter.IssueHandlerListener() {
            @Override
            public void showIssues(IssueIdentifier issueIdentifier) {
                viewModel.expandIssueAndFetchIfNeeded(issueIdentifier);
            }

            @Override
            public void hideIssues(IssueIdentifier issueIdentifier) {
                viewModel.collapseIssue(issueIdentifier);
            }
        });
        adapter.setPageClickListener(this::onPageClicked);
        adapter.setInterstitialAdClickListener(this::onInterstitialAdClicked);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns Unit because the adapter's listener is a Kotlin function type.
     */
    private Unit onInterstitialAdClicked(InterstitialAdItem interstitialAdItem) {
        viewModel.interstitialAdClicked(interstitialAdItem);
        return Unit.INSTANCE;
    }

    /**
     * Allows one column for each full 360 dp of width and never fewer than one. If pxToDp gives
     * 720, the count is 2; any width under 360 dp gives 0, which is raised to 1.
     */
    private int getColumnCount(int widthPx) {
        int columnCount = (int) (ViewUtils.pxToDp(widthPx) / 360.0);
        if (columnCount <= 0) {
            columnCount = 1;
        }
        return columnCount;
    }

    private RecyclerView.OnScrollListener createScrollListener(GridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Going idle ends any programmatic scroll, so later user scrolling reports hovered
                // bookmarks again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    automaticScroll = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (automaticScroll) {
                    return;
                }
                // Picks one representative item. It is the first item when position 0 is fully
                // visible, the last when the end is fully visible, and otherwise the midpoint of
                // the partly visible range. For example, with 4 to 15 partly visible and 5 to 14
                // fully visible, it is (4 + 15) / 2 = 9.
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                int firstTotalVisible = layoutManager.findFirstVisibleItemPosition();
                int lastTotalVisible = layoutManager.findLastVisibleItemPosition();

                int visibleItem = 0;
                if (firstVisibleItem != lastVisibleItem) {
                    if (firstVisibleItem == 0) visibleItem = 0;
                    else if (lastVisibleItem == adapter.getItemCount() - 1) visibleItem = lastVisibleItem;
                    else visibleItem = (firstTotalVisible + lastTotalVisible) / 2;
                } else {
                    // This branch also covers the case where no item is fully visible: both
                    // positions are then -1 (RecyclerView.NO_POSITION), and the check below skips
                    // the update.
                    visibleItem = firstVisibleItem;
                }

                if (visibleItem >= 0) {
                    final OverviewItem item = adapter.getItemAt(visibleItem);
                    if (item != null && item.getBookmark() != null) {
                        viewModel.updateBookmarkHovered(item.getBookmark());
                    }
                }
            }
        };
    }

    /**
     * Each stream is tied to the lifecycle scope provider through AutoDispose. Items arrive
     * through two subscriptions: an immediate one that updates the adapter and a debounced one
     * that scrolls.
     */
    @Override
    public void onResume() {
        super.onResume();
        recyclerView.invalidate();

        // The check prevents registering twice when the activity resumes without a matching pause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Only the scrolling subscription is throttled, so the list content still updates on every
        // emission. Scrolling waits for emissions to settle over 250 ms, on the main thread.
        Observable<List<OverviewItem>> throttledItems = viewModel.itemsStream.debounce(250L, TimeUnit.MILLISECONDS,
                AndroidSchedulers.mainThread());
        ((ObservableSubscribeProxy<List<OverviewItem>>) AutoDispose.<List<OverviewItem>>autoDisposable(getLifecycleScopeProvider())
                .apply(throttledItems))
                .subscribe(this::scrollToSelectedItem);

        ((ObservableSubscribeProxy<List<OverviewItem>>) AutoDispose.<List<OverviewItem>>autoDisposable(getLifecycleScopeProvider())
                .apply(viewModel.itemsStream))
                .subscribe(this::updateItems);

        ((ObservableSubscribeProxy<BookmarkNavigatorState>) AutoDispose.<BookmarkNavigatorState>autoDisposable(getLifecycleScopeProvider())
                .apply(viewModel.bookmarkStream))
                .subscribe(this::updatePartLabel);

        ((ObservableSubscribeProxy<Integer>) AutoDispose.<Integer>autoDisposable(getLifecycleScopeProvider())
                .apply(viewModel.goToBookmarkEventStream))
                .subscribe(position -> recyclerView.smoothScrollToPosition(position));

        ((ObservableSubscribeProxy<OpenPageEffect>) AutoDispose.<OpenPageEffect>autoDisposable(getLifecycleScopeProvider())
                .apply(viewModel.openReplicaPageStream))
                .subscribe(this::openReplicaPageEffect);

        ((ObservableSubscribeProxy<OpenInterstitialAdEffect>) AutoDispose.<OpenInterstitialAdEffect>autoDisposable(getLifecycleScopeProvider())
                .apply(viewModel.openInterstitialAdStream))
                .subscribe(this::openInterstitialAdEffect);

        ((ObservableSubscribeProxy<ErrorMessageEffect>) AutoDispose.<ErrorMessageEffect>autoDisposable(getLifecycleScopeProvider())
                .apply(viewModel.errorMessageStream))
                .subscribe(this::showErrorEffect);
    }

    private void scrollToSelectedItem(List<OverviewItem> overviewItems) {
        // Scroll to the first selected item that the adapter already holds.
        for (int i = 0; i < overviewItems.size(); ++i) {
            if (overviewItems.get(i).isSelected()) {
                // A selected index at or beyond the adapter's count is skipped and the loop keeps
                // looking. If no selected item qualifies, nothing scrolls.
                if (i < adapter.getItemCount()) {
                    recyclerView.smoothScrollToPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the launch path for a new intent delivered to this activity. Ad fields missing
        // from the new extras keep their old values, while a missing spread position becomes 0.
        setState(intent.getExtras());
        init();
    }

    private void onPageClicked(IssueIdentifier issueIdentifier, int spreadId, int pageId) {
        viewModel.pageClicked(issueIdentifier, spreadId, pageId);
    }

    /**
     * Returns the ad's page number, ad id and issue with RESULT_OK and closes the screen. No
     * spread id is set in this result.
     */
    private void openReplicaInterstitialAd(InterstitialAdItem interstitialAdItem) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_PAGE_NUMBER, interstitialAdItem.getPageNumber());
        returnIntent.putExtra(RESULT_INTERSTITIAL_AD, interstitialAdItem.getAdvertisement().getId());
        returnIntent.putExtra(RESULT_ISSUE_IDENTIFIER, interstitialAdItem.getIssueIdentifier());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns the chosen spread, page and issue with RESULT_OK and closes the screen.
     */
    private void openReplicaPage(IssueIdentifier issueIdentifier, int spreadId, int page) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ReplicaOverviewActivity.RESULT_SPREAD_ID, spreadId);
        returnIntent.putExtra(ReplicaOverviewActivity.RESULT_PAGE_NUMBER, page);
        returnIntent.putExtra(ReplicaOverviewActivity.RESULT_ISSUE_IDENTIFIER, issueIdentifier);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        EventBus.get("replica").unregister(this);
    }

    private void updateItems(List<OverviewItem> items) {
        adapter.setItems(items);
    }

    /**
     * The enabled state and the alpha change together, so a disabled arrow is both dimmed and
     * unclickable. updateNextButton does the same for the other arrow.
     */
    private void updatePreviousButton(BookmarkNavigatorState state) {
        if (state.hasPrevious) {
            previousBookmarkImage.setAlpha(ENABLED_ALPHA_BUTTON);
            previousBookmarkButton.setEnabled(true);
        } else {
            previousBookmarkImage.setAlpha(DISABLED_ALPHA_BUTTON);
            previousBookmarkButton.setEnabled(false);
        }
    }

    private void updateNextButton(BookmarkNavigatorState state) {
        if (state.hasNext) {
            nextBookmarkImage.setAlpha(ENABLED_ALPHA_BUTTON);
            nextBookmarkButton.setEnabled(true);
        } else {
            nextBookmarkImage.setAlpha(DISABLED_ALPHA_BUTTON);
            nextBookmarkButton.setEnabled(false);
        }
    }

    public void updatePartLabel(BookmarkNavigatorState state) {
        // Hides the whole browse holder, including both arrows and the label, when the state
        // reports empty.
        if (state.isEmpty()) {
            browseButton.setVisibility(View.GONE);
        } else {
            browseButton.setVisibility(View.VISIBLE);
        }

        // The text is set only when it differs, so repeated emissions with the same label do not
        // call setText again.
        if (!partLabel.getText().equals(state.label)) {
            partLabel.setText(state.label);
        }

        updatePreviousButton(state);
        updateNextButton(state);
    }

    private void openReplicaPageEffect(OpenPageEffect lastEffect) {
        openReplicaPage(lastEffect.issueIdentifier, lastEffect.spreadId, lastEffect.pageId);
    }

    private void openInterstitialAdEffect(OpenInterstitialAdEffect openInterstitialAdEffect) {
        // component1 is the first component of the effect, which is the ad item passed to
        // openReplicaInterstitialAd.
        openReplicaInterstitialAd(openInterstitialAdEffect.component1());
    }

    private void showErrorEffect(ErrorMessageEffect errorMessageEffect) {
        showErrorMessage(errorMessageEffect.message);
    }

    private void showErrorMessage(String message) {
        // Shows the error text as a long toast.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

}
