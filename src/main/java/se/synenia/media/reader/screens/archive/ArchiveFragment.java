/*
 * Shows a searchable archive of publication previews in a staggered grid, with a horizontal row of
 * filter chips for titles, from date, to date and clear. onCreate gets the activity-scoped
 * ArchiveViewModel and the preview adapter, onViewCreated binds views and layout managers, and
 * onStart subscribes to view model streams and to view and adapter click streams, each tied to the
 * lifecycle through AutoDispose. User input goes to the view model, and the view model's emissions
 * redraw filters, items, search visibility and dialogs. The paging flags hasDataLoaded, isFinished
 * and isOccupied are written by updateItems and read by the scroll listener that asks for the next
 * page. The view model and adapter are only created when the fragment is attached to a
 * StartPageActivity.
 */
package se.synenia.media.reader.screens.archive;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.koin.android.compat.SharedViewModelCompat;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.databinding.FragmentArchiveBinding;
import se.synenia.media.reader.event.net.InternetRestoredEvent;
import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.fragment.TopBarLabelFragment;
import se.synenia.media.reader.screens.ConnectionErrorViewUtil;
import se.synenia.media.reader.screens.adapter.GridItemWithPadding;
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.archive.datepickerdialog.DatePickerBottomDialog;
import se.synenia.media.reader.screens.archive.filteradapter.FilterAdapter;
import se.synenia.media.reader.screens.archive.models.ArchiveItemData;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.archive.titleselectordialog.ArchiveTitleFilterFragment;
import se.synenia.media.reader.screens.startpage.StartPageViewModel;
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter;
import se.synenia.media.reader.talkbackmanager.TalkbackManager;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.media.reader.utils.SnackBarHelper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.jakewharton.rxbinding4.widget.TextViewEditorActionEvent;
import io.reactivex.rxjava3.core.Observable;
import kotlin.Lazy;
import kotlin.Unit;

public class ArchiveFragment extends TopBarLabelFragment {
    /**
     * Dialog tags serve twice: to show each picker in the child FragmentManager, and in
     * onViewCreated to find restored pickers again so their listeners can be reattached.
     */
    private static final String DIALOG_TAG_TITLES = "archive_titles";
    private static final String DIALOG_TAG_FROM_DATE = "archive_from_date";
    private static final String DIALOG_TAG_TO_DATE = "archive_to_date";

    private static final int VISIBLE_THRESHOLD = 10; // Set this to where you want the loading to happen. Some number from bottom of the RecyclerView.
    /**
     * Filter ids are given to FilterAdapter items in updateFilters and come back through
     * filterAdapter.itemClickStream to filterItemClicked, so both places must use the same values.
     */
    private static final int FILTER_ID_TITLES = 1;
    private static final int FILTER_ID_FROM_DATE = 2;
    private static final int FILTER_ID_TO_DATE = 3;
    private static final int FILTER_ID_CLEAR = 4;

    private PublicationPreviewAdapter archiveAdapter = null;
    private FilterAdapter filterAdapter = null;
    /**
     * Obtained from the activity's ViewModelProvider, so archive state lives as long as the
     * activity, not this fragment or its view.
     */
    private ArchiveViewModel viewModel;
    // Start page view model is needed to update fragments with start page events.
    private final Lazy<StartPageViewModel> startPageViewModel =
            SharedViewModelCompat.sharedViewModel(this, StartPageViewModel.class);
    private StartPageActivity activity;
    private StartPageAdapter.OnStarPageFragmentContentScrolled onStarPageFragmentContentScrolled;
    /**
     * Paging flags copied from each ArchiveItemData in updateItems; the load-more listener reads
     * isOccupied and isFinished, and showConnectionErrorView reads hasDataLoaded.
     */
    private boolean hasDataLoaded = false;
    private boolean isFinished = false;
    private boolean isOccupied = false;
    private RecyclerView.OnScrollListener scrollListener;
    private StaggeredGridLayoutManager layoutManager;
    private FragmentArchiveBinding fragmentArchiveBinding = null;
    private final TalkbackManager talkbackManager = TalkbackManager.INSTANCE;
    /**
     * Id of the last request whose hit count was announced; starting at 0 lets the first loaded
     * request with another id be announced.
     */
    private long currentRequestId = 0L;

    /**
     * Passes the archive layout to the base class, which inflates it; onViewCreated then binds it.
     */
    public ArchiveFragment() {
        super(se.synenia.media.reader.R.layout.fragment_archive);
    }

    /**
     * Stores the label on the base class so setupTopBar can show it through getFragmentLabel
     * instead of the default tab title.
     */
    public static ArchiveFragment newInstance(String label) {
        ArchiveFragment fragment = new ArchiveFragment();
        fragment.setLabelParam(label);
        return fragment;
    }

    /**
     * Adds the paging listener; it reads layoutManager, so onViewCreated calls this only after the
     * grid's layout manager is set.
     */
    private void setUpLoadMoreListener() {
        if (fragmentArchiveBinding == null) {
            return;
        }
        fragmentArchiveBinding.archiveItemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = getLastVisibleItemPosition();

                // Example: with 40 items loaded and position 30 the last visible, 40 <= 30 + 10
                // holds, so the next page is requested. isOccupied is set right away so later
                // scroll events do not request again until updateItems resets it.
                if (!isOccupied && !isFinished && totalItemCount <= (lastVisibleItem + VISIBLE_THRESHOLD)) {
                    viewModel.loadNextPage();
                    isOccupied = true;
                }
            }
        });
    }

    /**
     * A staggered grid reports one last-visible position per span; the largest is taken, e.g. [17,
     * 19, 18] gives 19. Because max starts at 0, negative entries, as when nothing is visible,
     * give 0.
     */
    private int getLastVisibleItemPosition() {
        int[] lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
        int max = 0;
        for (int lastVisibleItemPosition:
                lastVisibleItemPositions) {
            if (lastVisibleItemPosition > max) {
                max = lastVisibleItemPosition;
            }
        }
        return max;
    }

    /**
     * When the connection returns, the stored archive status filter is reset to ALL.
     */
    public void onEventMainThread(InternetRestoredEvent event) {
        Preferences.setArchiveFilterSelected(Preferences.StatusFilter.ALL);
    }

    public void onEventMainThread(NoInternetConnectionEvent event) {
        showConnectionErrorView(event.cause);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fragmentArchiveBinding == null) {
            return;
        }

        Observable showSearchStream = viewModel.showSearchStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(showSearchStream))
                .subscribe(show -> showSearchView((Boolean) show));

        // combineLatest emits only once both sources have emitted; RxBinding's textChanges emits
        // the current text on subscription, so only the view model stream has to emit for the
        // first value.
        Observable showingClearFlow =
                Observable.combineLatest(
                        viewModel.showClearButtonStream,
                        RxTextView.textChanges(fragmentArchiveBinding.searchView),
                        (state, text) -> hasSearchInput((Boolean) state, (CharSequence) text)
                );
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(showingClearFlow))
                .subscribe(shouldBeShown -> onClearButtonVisibilityChanged((Boolean) shouldBeShown));

        Observable clearSearchClicks = RxView.clicks(fragmentArchiveBinding.clearSearchTextButton);
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(clearSearchClicks))
                .subscribe(unit -> onClearSearchClicked((Unit) unit));

        // Only editor actions that count as a submit reach onSearchSubmitted; other key and IME
        // events are dropped.
        Observable searchSubmits =
                RxTextView.editorActionEvents(fragmentArchiveBinding.searchView)
                        .filter(event -> isSearchSubmitKey((TextViewEditorActionEvent) event));
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(searchSubmits))
                .subscribe(event -> onSearchSubmitted((TextViewEditorActionEvent) event));

        Observable filters = viewModel.filters;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(filters))
                .subscribe(displayFilters -> updateFilters((ArchiveViewModel.DisplayFilters) displayFilters));

        Observable openTitleSelectorStream = viewModel.openTitleSelectorStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(openTitleSelectorStream))
                .subscribe(action -> openTitlesPicker((ArchiveViewModel.OpenTitleSelectorAction) action));

        Observable showLoginMessageEventStream = viewModel.showLoginMessageEventStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(showLoginMessageEventStream))
                .subscribe(event -> onShowLoginMessageEvent((ArchiveViewModel.ShowLoginMessageEvent) event));

        Observable openFromDateStream = viewModel.openFromDateStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(openFromDateStream))
                .subscribe(event -> onOpenFromDateEvent((ArchiveViewModel.OpenDatePickerEvent) event));

        Observable openToDateStream = viewModel.openToDateStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(openToDateStream))
                .subscribe(event -> onOpenToDateEvent((ArchiveViewModel.OpenDatePickerEvent) event));

        // Each click emits a filter id, dispatched in filterItemClicked.
        Observable itemClickStream = filterAdapter.itemClickStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(itemClickStream))
                .subscribe(filterId -> filterItemClicked((Integer) filterId));

        // Delete actions open a confirmation dialog; every other preview action goes straight to
        // the view model.
        Observable actionStream = archiveAdapter.getActionStream();
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(actionStream))
                .subscribe(action -> onPreviewActionReceived((PublicationPreviewAdapter.PublicationPreviewActions) action));

        Observable retryClickStream = archiveAdapter.retryClickStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(retryClickStream))
                .subscribe(action -> onRetryClickAction((PublicationPreviewAdapter.PublicationPreviewActions.RetryClickAction) action));

        Observable myContentStream = archiveAdapter.myContentStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(myContentStream))
                .subscribe(action -> onOpenMyContentClicked((PublicationPreviewAdapter.PublicationPreviewActions.OpenMyContentClickAction) action));

        Observable searchResultStream = viewModel.searchResultStream;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(searchResultStream))
                .subscribe(data -> updateItems((ArchiveItemData) data));

        // getValue resolves the lazily shared StartPageViewModel on first use; each emission
        // reapplies the top bar colours and label.
        Observable startPageViewUpdatedFlow = startPageViewModel.getValue().startPageViewUpdatedFlow;
        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(startPageViewUpdatedFlow))
                .subscribe(event -> onStartPageUpdateEvent((Boolean) event));
    }

    /**
     * Clear button shows when the view model asks for it or the field has text: false with "abc"
     * gives true, false with "" gives false.
     */
    private static Boolean hasSearchInput(Boolean state, CharSequence charSequence) throws Throwable {
        return state || !charSequence.toString().isEmpty();
    }

    /**
     * Emptying the field and then searching runs a search with an empty query, which also clears
     * focus and hides the keyboard.
     */
    private void onClearSearchClicked(Unit unit) throws Throwable {
        fragmentArchiveBinding.searchView.setText("");
        performSearch(fragmentArchiveBinding.searchView);
    }

    /**
     * INVISIBLE instead of GONE keeps the button's layout space, so toggling it does not move
     * neighbouring views.
     */
    private void onClearButtonVisibilityChanged(Boolean shouldBeShown) throws Throwable {
        fragmentArchiveBinding.clearSearchTextButton.setVisibility(shouldBeShown ? View.VISIBLE : View.INVISIBLE);
    }

    private void onSearchSubmitted(TextViewEditorActionEvent event) throws Throwable {
        performSearch(event.getView());
    }

    /**
     * A hardware Enter counts only on key down, so one press submits once and not again on key up;
     * the IME search and done actions count regardless of key event.
     */
    private static boolean isSearchSubmitKey(TextViewEditorActionEvent event) {
        KeyEvent keyEvent = event.getKeyEvent();
        return (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (event.getActionId() == EditorInfo.IME_ACTION_SEARCH || event.getActionId() == EditorInfo.IME_ACTION_DONE);
    }

    private void onOpenMyContentClicked(PublicationPreviewAdapter.PublicationPreviewActions.OpenMyContentClickAction action) throws Throwable {
        if (activity != null) { activity.openMyContentTab(); }
    }

    private void onStartPageUpdateEvent(Boolean event) throws Throwable { updateStartPage(); }

    /**
     * DeleteClickAction is handled here so the user confirms before the view model deletes
     * anything.
     */
    private void onPreviewActionReceived(PublicationPreviewAdapter.PublicationPreviewActions action) throws Throwable {
        if (action instanceof PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction) {
            openRemoveIssueDialog(((PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction) action).getItem());
        } else {
            viewModel.handleAction(action);
        }
    }

    private void onShowLoginMessageEvent(ArchiveViewModel.ShowLoginMessageEvent event) throws Throwable { showPromptLoginMessage();}

    private void onOpenFromDateEvent(ArchiveViewModel.OpenDatePickerEvent event) throws Throwable { showFromDateFrom(event.from, event.to, event.selected);}

    private void onOpenToDateEvent(ArchiveViewModel.OpenDatePickerEvent event) throws Throwable { showToDatePicker(event.from, event.to, event.selected);}

    private void onRetryClickAction(PublicationPreviewAdapter.PublicationPreviewActions.RetryClickAction action) throws Throwable {
        viewModel.loadNextPage();
    }

    /**
     * OK deletes the item then dismisses; the other button only dismisses.
     */
    private void openRemoveIssueDialog(final RemovableItem item) {
        (new PrenlyDialogBuilder(requireActivity(),
                getString(R.string.archive_delete_issue), getString(R.string.archive_delete_issue_sub),
                dialog -> onRemoveIssueConfirmed(item, dialog),
                Dialog::dismiss))
                .setOkButtonContentDescription(getString(R.string.ok_delete_download))
                .show();
    }

    private void onRemoveIssueConfirmed(RemovableItem item, Dialog dialog) {
        viewModel.deleteItemClicked(item);
        dialog.dismiss();
    }

    /**
     * Does nothing if the overlay is already shown or if any data has loaded, so the error view
     * only stands in for an empty archive. Tint falls back to 0 when not attached to
     * StartPageActivity.
     */
    private void showConnectionErrorView(NoInternetCause cause) {
        if (fragmentArchiveBinding == null) {
            return;
        }
        if (fragmentArchiveBinding.noInternetHolder.getRoot().getVisibility() == View.VISIBLE) {
            return;
        }
        if (!hasDataLoaded) {
            int tintColor = activity != null ? activity.getTabBarTintColor() : 0;
            ConnectionErrorViewUtil.INSTANCE.displayConnectionErrorView(cause,
                    this.fragmentArchiveBinding.noInternetHolder,
                    (v) -> onConnectionErrorMyContentClicked(v),
                    (v) -> onConnectionRetryClicked(v),
                    tintColor);
        }
    }

    private void onConnectionErrorMyContentClicked(View view) {
        if (activity != null) { activity.openMyContentTab(); }
    }

    /**
     * Hides the overlay first so the retried load's result can replace it, then asks for the next
     * page.
     */
    private void onConnectionRetryClicked(View view) {
        hideConnectionErrorView();
        viewModel.loadNextPage();
    }

    /**
     * Forwards only when the host activity implements ArchiveFragmentListener; otherwise the tap
     * does nothing.
     */
    private void onLoginButtonClicked(View unusedV) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ArchiveFragmentListener) {
            ((ArchiveFragmentListener) activity).onOpenLoginPageButtonClicked();
        }
    }

    private void hideConnectionErrorView() {
        if (this.fragmentArchiveBinding == null) {
            return;
        }
        fragmentArchiveBinding.noInternetHolder.getRoot().setVisibility(View.GONE);
    }


    public interface ArchiveFragmentListener {
        void onOpenLoginPageButtonClicked();
    }

    /**
     * Needs a context for the input method service and returns without searching if detached.
     * Focus is cleared and the keyboard hidden before the raw field text is handed to the view
     * model.
     */
    private void performSearch(TextView view) {
        if (getContext() == null) {
            return;
        }
        view.clearFocus();
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Search
        viewModel.searchQuery(view.getText().toString());
    }


    /**
     * Bounds come from the view model's event; a missing upper bound becomes today in the device's
     * time zone, and a missing lower bound or selection is left to the dialog's defaults.
     */
    private void showFromDateFrom(DisplayDate from, DisplayDate to, DisplayDate selected) {
        DatePickerBottomDialog.Builder builder = new DatePickerBottomDialog.Builder();
        if (selected.date != null) {
            builder.setSelectedDate(selected.date);
        }
        if (from.date != null) {
            builder.setStart(from.date);
        }
        if (to.date != null) {
            builder.setEnd(to.date);
        } else {
            builder.setEnd(LocalDate.now());
        }
        builder.setTitleText(R.string.from_date);

        final DatePickerBottomDialog dialog = builder.build();

        dialog.show(getChildFragmentManager(), DIALOG_TAG_FROM_DATE);
        // Listeners are set on the new dialog instance; after recreation they are set again from
        // onViewCreated.
        setupFromDatePickerListeners(dialog);
    }

    /**
     * Same bounds rules as the from-date picker, with the to-date title and listeners.
     */
    private void showToDatePicker(DisplayDate from, DisplayDate to, DisplayDate selected) {
        DatePickerBottomDialog.Builder builder = new DatePickerBottomDialog.Builder();
        if (selected.date != null) {
            builder.setSelectedDate(selected.date);
        }
        if (from.date != null) {
            builder.setStart(from.date);
        }
        if (to.date != null) {
            builder.setEnd(to.date);
        } else {
            builder.setEnd(LocalDate.now());
        }
        builder.setTitleText(R.string.to_date);

        final DatePickerBottomDialog fragment = builder.build();

        fragment.show(getChildFragmentManager(), DIALOG_TAG_TO_DATE);

        setupToDatePickerListeners(fragment);
    }

    /**
     * Mode is passed in arguments as 2 for searchable items only and 1 otherwise, so it survives
     * recreation; the listener does not and is reattached in onViewCreated.
     */
    private void openTitlesPicker(ArchiveViewModel.OpenTitleSelectorAction action) {
        ArchiveTitleFilterFragment fragment = new ArchiveTitleFilterFragment();
        boolean showOnlySearchableItems = action.showOnlySearchableItems;
        boolean isSingleTitleSelection = action.isSingleTitleSelection;
        Bundle args = new Bundle();
        args.putInt("filtermode", showOnlySearchableItems ? 2 : 1);
        args.putBoolean("singleTitleSelection", isSingleTitleSelection);
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(), DIALOG_TAG_TITLES);

        setupTitlesPickerListener(fragment);
    }

    private void onFromDatePicked(@NonNull LocalDate date) {
        viewModel.setFromDate(date);
    }

    private void onFromDateCleared() {
        viewModel.clearFromDate();
    }

    private void onTitlesSelectionChanged() {
        viewModel.notifyTitlesUpdated();
    }

    private void onToDatePicked(@NonNull LocalDate date) {
        viewModel.setToDate(date);
    }

    private void onToDateCleared() {
        viewModel.clearToDate();
    }

    /**
     * Lambdas capture this fragment instance, so a picker restored after recreation has none until
     * these are called again.
     */
    private void setupFromDatePickerListeners(DatePickerBottomDialog picker) {
        picker.setDatePickListener(date -> onFromDatePicked(date));
        picker.setClearListener(() -> onFromDateCleared());
    }

    private void setupTitlesPickerListener(ArchiveTitleFilterFragment titlesFragment) {
        titlesFragment.setTitlesSelectListener(() -> onTitlesSelectionChanged());
    }

    private void setupToDatePickerListeners(DatePickerBottomDialog picker) {
        picker.setDatePickListener(date -> onToDatePicked(date));
        picker.setClearListener(() -> onToDateCleared());
    }

    /**
     * Hit counts are only announced when this fragment is added, visible and resumed, not while it
     * is off screen.
     */
    private boolean isFragmentVisible() {
        return isAdded() && isVisible() && isResumed();
    }

    /**
     * Login taps go to onLoginButtonClicked, which needs a host implementing
     * ArchiveFragmentListener.
     */
    private void showPromptLoginMessage() {
        SnackBarHelper.showSnackBarWithAction(getString(R.string.login_or_register_to_search_archive), getString(R.string.login), (v) -> onLoginButtonClicked(v));
    }

    /**
     * Columns are screen width in dp over 180, truncated: 800dp gives 4, 300dp gives 1. Below
     * 180dp, or with no context, the result is 2.
     */
    private int getSpancount() {
        Context context = getContext();
        if (context == null) {
            return 2;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float desiredImageWidth = 180f;
        if (dpWidth < desiredImageWidth) {
            return 2;
        }
        return (int)(dpWidth / desiredImageWidth);
    }

    /**
     * Writes visibility only when it differs from the current state.
     */
    private void showSearchView(boolean show) {
        if (fragmentArchiveBinding == null) {
            return;
        }

        int viewState = show ? View.VISIBLE : View.GONE;
        if (fragmentArchiveBinding.searchHolder.getVisibility() != viewState) {
            fragmentArchiveBinding.searchHolder.setVisibility(viewState);
        }
    }

    private void toggleFiltersVisibility(boolean show) {
        if (fragmentArchiveBinding == null) {
            return;
        }

        int viewState = show ? View.VISIBLE : View.GONE;
        if (fragmentArchiveBinding.filterList.getVisibility() != viewState) {
            fragmentArchiveBinding.filterList.setVisibility(viewState);
        }
    }

    /**
     * Ids other than the four filter ids are ignored.
     */
    private void filterItemClicked(int filterId) {
        switch (filterId) {
            case FILTER_ID_TITLES: {
                viewModel.titlesClicked();
                break;
            }
            case FILTER_ID_FROM_DATE: {
                viewModel.fromDateClicked();
                break;
            }
            case FILTER_ID_TO_DATE: {
                viewModel.toDateClicked();
                break;
            }
            case FILTER_ID_CLEAR: {
                viewModel.clearFilterClicked();
                break;
            }
        }
    }

    /**
     * Rebuilds the whole chip list on each emission: an optional titles chip, from and to date
     * chips, and a clear chip that is enabled only when a non-query filter is set; otherwise it is
     * disabled and greyed.
     */
    private void updateFilters(ArchiveViewModel.DisplayFilters displayFilters) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Filters filters = displayFilters.filters;
        ArrayList<FilterAdapter.FilterItem> filterItems = new ArrayList<>();
        if (displayFilters.showTitleSelector) {
            String contentDescription;
            boolean isAllSelected = filters.titles.isAllSelected;
            FilterAdapter.FilterItem.Builder builder = new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_TITLES)
                    .setLabel(getString(R.string.action_titles));
            if (isAllSelected) {
                builder.setValue(getString(R.string.all_titles));
                contentDescription = getString(R.string.accessibility_title_filter_all_selected);
            } else {
                // Example: three enabled titles give the plural value for 3 and an accessibility
                // text with 3.
                int numberOfSelectedTitles = filters.titles.getEnabledTitles().size();
                builder.setValue(context.getResources().getQuantityString(R.plurals.x_selected_plural, numberOfSelectedTitles, numberOfSelectedTitles));
                contentDescription = getString(R.string.accessibility_title_filter, numberOfSelectedTitles);
            }
            builder.setContentDescription(contentDescription);
            filterItems.add(builder.build());
        }

        // The accessibility text names the current date when set, else a plain prompt; the chip
        // value is "" when unset, so the date format placeholder applies.
        String fromDateContentDescription;
        DisplayDate fromDate = filters.fromDate;
        if (fromDate != null && fromDate.date != null) {
            fromDateContentDescription = getString(R.string.accessibility_select_start_date_with_current, createDisplayString(fromDate));
        } else {
            fromDateContentDescription = getString(R.string.accessibility_select_start_date);
        }
        filterItems.add(new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_FROM_DATE)
                .setLabel(getString(R.string.from))
                .setValue(createDisplayString(filters.fromDate))
                .setContentDescription(fromDateContentDescription)
                .setPlaceholder(getString(R.string.medium_date_format))
                .build());

        String toDateContentDescritpion;
        DisplayDate toDate = filters.toDate;
        if (toDate != null && toDate.date != null) {
            toDateContentDescritpion = getString(R.string.accessibility_select_end_date_with_current, createDisplayString(toDate));
        } else {
            toDateContentDescritpion = getString(R.string.accessibility_select_end_date);
        }

        filterItems.add(new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_TO_DATE)
                .setLabel(getString(R.string.to))
                .setValue(createDisplayString(filters.toDate))
                .setContentDescription(toDateContentDescritpion)
                .setPlaceholder(getString(R.string.medium_date_format))
                .build());

        int labelColor;
        FilterAdapter.FilterItem.Builder disableButtonBuilder;
        // Both branches build the clear chip with the same id and label; only enablement and
        // colour differ.
        if (filters.isNonQueryFilterSet()) {
            labelColor = R.color.archivePageFilterClearText;
            disableButtonBuilder = new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_CLEAR)
                    .setLabel(getString(R.string.button_clear));
        } else {
            labelColor = se.synenia.media.reader.R.color.disabled_color;
            disableButtonBuilder = new FilterAdapter.FilterItem.Builder(getContext(), FILTER_ID_CLEAR)
                    .setLabel(getString(R.string.button_clear))
                    .setEnabled(false);
        }
        filterItems.add(disableButtonBuilder
                .setTextColor(ContextCompat.getColor(context, labelColor))
                .build());

        // Items are replaced as a whole, so every chip is redrawn.
        filterAdapter.setItems(filterItems);
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Null-safe: both a missing DisplayDate and one without a date give an empty string.
     */
    private String createDisplayString(DisplayDate displayDate) {
        if (displayDate != null && displayDate.date != null) {
            return DateUtils.toMediumDateStamp(displayDate.date);
        } else {
            return "";
        }
    }

    /**
     * Copies paging flags from the data; isOccupied stays true while loading and after an error,
     * so scrolling cannot request pages then, and retry goes through the retry action. Filters are
     * shown once any data arrives.
     */
    private void updateItems(ArchiveItemData data) {
        this.hasDataLoaded = data.getHasDataLoaded();
        this.isFinished = data.isFinished();
        this.isOccupied = data.isLoading() || data.isError();
        toggleFiltersVisibility(true);
        long previousRequestIdId = currentRequestId;
        // Example: currentRequestId 0, loaded request id 5 with 12 entries while visible,
        // announces the 12-hits plural and stores 5; later emissions for request 5, such as
        // further pages, are not announced again.
        if (data.getHasDataLoaded() && previousRequestIdId != data.getRequest().getId() && isFragmentVisible()) {
            currentRequestId = data.getRequest().getId();
            int numHits = data.getRequest().getTotalEntries();
            talkbackManager.talkback(getResources().getQuantityString(R.plurals.x_hits_plural, numHits, numHits));
        }
        archiveAdapter.setItems(data.getItems());
    }

    /**
     * Colours come from Preferences on each call, so updateStartPage can reapply them; the label
     * set via newInstance takes precedence over the tab title.
     */
    private void setupTopBar() {
        if (fragmentArchiveBinding == null) {
            return;
        }
        int topColor = Preferences.getTopbarColor(getContext());
        fragmentArchiveBinding.appBar.setBackgroundColor(topColor);
        fragmentArchiveBinding.titleArchiveLabel.setBackgroundColor(topColor);
        fragmentArchiveBinding.titleArchiveLabel.setText(getFragmentLabel(R.string.tab_title_archive));
        int topbarTextColor = Preferences.getTopbarTextColor(getContext());
        fragmentArchiveBinding.titleArchiveLabel.setTextColor(topbarTextColor);
    }

    /**
     * Kept only when the host is a StartPageActivity; onCreate, the tint colour and the My Content
     * actions depend on it, and onDetach clears it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof StartPageActivity) {
            this.activity = (StartPageActivity) context;
        }
    }

    /**
     * Recomputes the column count for the new width while the view and grid exist.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (fragmentArchiveBinding != null && layoutManager != null) {
            layoutManager.setSpanCount(getSpancount());
        }
    }

    /**
     * With no StartPageActivity host this returns early, leaving viewModel and archiveAdapter
     * unset. The adapter is made here, not with the view, so it keeps its items across view
     * recreation; stable ids let the grid match items across updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            return;
        }
        viewModel = new ViewModelProvider(activity).get(ArchiveViewModel.class);
        int color = activity != null ? activity.getTabBarTintColor() : 0;
        viewModel.setRetryTextColor(color);
        archiveAdapter = new PublicationPreviewAdapter();
        archiveAdapter.setHasStableIds(true);
    }

    /**
     * Removes the scroll-offset listener and drops the binding; methods that check for a null
     * binding then do nothing until a new view exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.fragmentArchiveBinding != null && scrollListener != null) {
            this.fragmentArchiveBinding.archiveItemsList.removeOnScrollListener(scrollListener);
        }
        this.fragmentArchiveBinding = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Tells the view model the page is shown and fully expands the app bar each time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.pageLoaded();
        if (fragmentArchiveBinding != null) {
            fragmentArchiveBinding.appBar.setExpanded(true);
        }
    }

    /**
     * Order matters: the binding must exist before anything touches views, and the grid's layout
     * manager before setUpLoadMoreListener.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.fragmentArchiveBinding = FragmentArchiveBinding.bind(view);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Offsets are forwarded only while resumed, so a fragment that is not resumed does
                // not drive the start page's scroll handling.
                if (onStarPageFragmentContentScrolled != null && isResumed()) {
                    int scrollY = recyclerView.computeVerticalScrollOffset();
                    onStarPageFragmentContentScrolled.onScrolled(scrollY);
                }
            }
        };
        fragmentArchiveBinding.archiveItemsList.addOnScrollListener(scrollListener);

        setupTopBar();

        this.filterAdapter = new FilterAdapter();
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        fragmentArchiveBinding.filterList.setLayoutManager(filterLayoutManager);
        fragmentArchiveBinding.filterList.setAdapter(filterAdapter);

        fragmentArchiveBinding.archiveItemsList.addItemDecoration(new GridItemWithPadding());
        layoutManager = new StaggeredGridLayoutManager(getSpancount(), StaggeredGridLayoutManager.VERTICAL);
        fragmentArchiveBinding.archiveItemsList.setLayoutManager(layoutManager);
        fragmentArchiveBinding.archiveItemsList.setItemAnimator(new PreviewItemAnimator());
        fragmentArchiveBinding.archiveItemsList.setAdapter(archiveAdapter);

        // A saved state means the child FragmentManager may have restored open pickers; each found
        // one gets its listeners back.
        if (savedInstanceState != null) {
            Fragment currentTitleFilter = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_TITLES);
            if (currentTitleFilter != null) {
                setupTitlesPickerListener((ArchiveTitleFilterFragment)currentTitleFilter);
            }
            Fragment currentToDatePicker = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_TO_DATE);
            if (currentToDatePicker != null) {
                setupToDatePickerListeners((DatePickerBottomDialog)currentToDatePicker);
            }
            Fragment currentFromDatePicker = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_FROM_DATE);
            if (currentFromDatePicker != null) {
                setupFromDatePickerListeners((DatePickerBottomDialog)currentFromDatePicker);
            }
        }
        setUpLoadMoreListener();
    }

    /**
     * Receives the start page's scroll callback, used by the scroll listener made in
     * onViewCreated.
     */
    public void setOnContentScrolledListener(StartPageAdapter.OnStarPageFragmentContentScrolled onScrolled) {
        this.onStarPageFragmentContentScrolled = onScrolled;
    }

    /**
     * Schedules setupTopBar through Dispatch.async.main instead of calling it inline; setupTopBar
     * returns early if the view is gone by the time it runs.
     */
    public void updateStartPage() {
        Dispatch.async.main(this::setupTopBar);
    }
}
