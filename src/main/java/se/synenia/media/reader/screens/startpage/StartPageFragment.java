/*
 * Fragment that shows the start page in a StartPageView and reacts to home page and start page
 * view model state. onAttach keeps the host only when it is a StartPageActivity. onCreate then
 * takes the activity-scoped HomePageViewModel, and onCreateView inflates the view and sets up
 * scroll forwarding. onViewCreated observes the home page data, which updateStartPage turns into
 * either page content or a connection error panel. onStart and onResume subscribe, through
 * AutoDispose and lifecycleScopeProvider, to title picker visibility, thumbnail reload signals and
 * throttled picker button clicks. Actions that need the host, such as retrying the config fetch,
 * are skipped while the activity field is null.
 */
package se.synenia.media.reader.screens.startpage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentManager;

import java.util.Objects;

import java.util.concurrent.TimeUnit;

import org.koin.android.compat.SharedViewModelCompat;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.databinding.DialogConnectionErrorBinding;
import se.synenia.media.reader.databinding.FragmentStartPageBinding;
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent;
import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.screens.ConnectionErrorViewUtil;
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter;
import se.synenia.media.reader.screens.startpage.model.HomePageModel;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerDialog;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.EventObserver;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.widget.startpage.StartPageView;
import se.synenia.prenly.domain.model.HttpError;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.StartPageData;

import androidx.lifecycle.ViewModelProvider;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;

import unnamed.Logger;

public class StartPageFragment extends BaseFragment {
    private static final String TAG = "StartPageFragment";

    FragmentStartPageBinding binding;

    /**
     * Shared instance from getInstance, used here only to delete a downloaded issue once the user
     * confirms.
     */
    private final IssueManager issueManager = PrenlyIssueManager.getInstance();

    private View userTitlePickerButton;
    private View buttonStartMargin;
    private StartPageView startPageView = null;
    /**
     * Kept from onCreate and passed to StartPageView.init so the view can restore its state after
     * recreation; it is null on a fresh start.
     */
    private Bundle savedInstanceState = null;
    private HomePageViewModel homePageViewModel;
    /**
     * Set in onAttach only for a StartPageActivity host and cleared in onDetach, so it is null
     * whenever the fragment is detached or hosted elsewhere.
     */
    private StartPageActivity activity;
    private StartPageAdapter.OnStarPageFragmentContentScrolled onStarPageFragmentContentScrolled;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    /**
     * Resolved lazily through Koin as a view model shared with the host activity; getValue is
     * first called in onStart.
     */
    private final Lazy<StartPageViewModel> startPageViewModel = SharedViewModelCompat.sharedViewModel(this, StartPageViewModel.class);

    public static StartPageFragment newInstance() {
        return new StartPageFragment();
    }

    /**
     * Precondition: the content must be the Content variant, otherwise the cast throws
     * ClassCastException. updateStartPage calls this only after ruling out Error.
     */
    private static StartPageData getStartPageData(HomePageModel it) {
        HomePageModel.StartPageContent.Content content = ((HomePageModel.StartPageContent.Content) it.getStartPageContent());
        return content.getStartPageData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host is only logged and leaves activity null, so onCreate skips the view model
        // setup and home page data is never observed.
        if (context instanceof StartPageActivity) {
            activity = (StartPageActivity) context;
        } else {
            Logger.error();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Dialogs recreated after a configuration change lose their lambda listener. This
        // reattaches it whenever a UserTitlePickerDialog is attached. Restored ones attach during
        // super.onCreate, so the listener goes in before it.
        fragmentManager.addFragmentOnAttachListener(
                (manager, fragment) -> {
                    if (fragment instanceof UserTitlePickerDialog) {
                        ((UserTitlePickerDialog) fragment).setOnTitleSelectedListener(getOnTitleSelectedListener());
                    }
                });
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        if (activity == null) {
            return;
        }

        // The provider is scoped to the activity, so a recreated fragment gets the same
        // HomePageViewModel for as long as the activity lives.
        this.homePageViewModel = (HomePageViewModel) new ViewModelProvider(activity).get(JvmClassMappingKt.getKotlinClass(HomePageViewModel.class));
        homePageViewModel.subscribeForHomePageUiState();

        // The fragment, not the view lifecycle, is the owner here because no view exists yet in
        // onCreate; the handler copes with a missing view.
        homePageViewModel.uiEvents().observe(this, new EventObserver<>(this::refreshStartPageView));
    }

    /**
     * Returns Unit so it can be used directly as the EventObserver's function.
     */
    Unit refreshStartPageView(Boolean ignored) {
        if (startPageView != null) {
            startPageView.viewRefreshed();
        }
        return Unit.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentStartPageBinding.inflate(inflater, container, false);
        startPageView = binding.getRoot();
        // Forwards the scroll offset only while the fragment is resumed and a listener is set, so
        // scrolls before setOnContentScrolledListener or outside the resumed state are dropped.
        this.onScrollChangedListener = () -> {
            int scrollY = binding.scrollView.getScrollY();
            if (onStarPageFragmentContentScrolled != null && isResumed()) {
                onStarPageFragmentContentScrolled.onScrolled(scrollY);
            }
        };
        // The scroll listener is added on every attach and removed on every detach, because a
        // view's ViewTreeObserver can differ between attachments.
        binding.scrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            }
        });
        return startPageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreateView having run; startPageView is never reset to null, so it still
        // refers to the last inflated view.
        startPageView.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        startPageView.onDetach();
        // Cleared so that later retry or open my content actions become no-ops instead of reaching
        // a detached activity.
        activity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view writes its own state into the same bundle, which comes back as
        // savedInstanceState in onCreate.
        startPageView.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupConnectionErrorView();
        if (homePageViewModel != null) {
            // Bound to the view lifecycle, so the observer goes away with the view. It is skipped
            // when the host was not a StartPageActivity.
            homePageViewModel.uiData().observe(getViewLifecycleOwner(), this::updateStartPage);
        }

        userTitlePickerButton = view.findViewById(se.synenia.media.reader.R.id.user_title_picker_button);
        buttonStartMargin = view.findViewById(se.synenia.media.reader.R.id.button_start_margin);
    }

    private void setupConnectionErrorView() {
    }

    public void reloadThumbnailsIfNeeded() {
        startPageView.reloadThumbnailsIfNeeded();
    }

    public void setOnContentScrolledListener(StartPageAdapter.OnStarPageFragmentContentScrolled listener) {
        this.onStarPageFragmentContentScrolled = listener;
    }

    @Override
    public void onResume() {
        Observable<Unit> userTitlePickerClicks = RxView.clicks(userTitlePickerButton);
        TimeUnit unit = TimeUnit.SECONDS;
        Scheduler scheduler = Schedulers.computation();
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");
        // Accept at most one click within three seconds
        Observable<Unit> timedClicks = userTitlePickerClicks.throttleFirst(3L, unit, scheduler);
        // The click subscription made on each resume ends according to lifecycleScopeProvider.
        ObservableSubscribeProxy<Unit> uiClicks = AutoDispose.<Unit>autoDisposable(lifecycleScopeProvider).apply(timedClicks);
        // Each accepted click opens a new UserTitlePickerDialog; the throttle keeps a quick burst
        // of taps from stacking several dialogs.
        uiClicks.subscribe(o -> showTitlePickerDialog());

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Observable<Boolean> titlePickerVisibility = startPageViewModel.getValue().showTitlePicker();
        ((ObservableSubscribeProxy<Boolean>) AutoDispose.<Boolean>autoDisposable(lifecycleScopeProvider).apply(titlePickerVisibility))
                .subscribe(visible -> updateTitlePickerVisibility((Boolean) visible));

        ((ObservableSubscribeProxy<Object>) AutoDispose.autoDisposable(lifecycleScopeProvider).apply(startPageViewModel.getValue().reloadThumbnailsIfNeededFlow))
                .subscribe(this::reloadThumbnailsSignal);
    }

    /**
     * Clears the page and shows the connection error panel for the event's cause.
     */
    @Deprecated
    public void onEventMainThread(NoInternetConnectionEvent event) {
        startPageView.viewRefreshed();
        if (startPageView != null) {
            startPageView.clearEntries();
        }
        showConnectionErrorView(event.cause, binding.noInternetHolder);
    }

    private void reloadThumbnailsSignal(Object ignored) {
        reloadThumbnailsIfNeeded();
    }

    /**
     * Called with each HomePageModel from uiData. Example: Error content holding a
     * ServerUnreachableError clears the entries and shows the panel with UNREACHABLE_SERVER.
     * Content with data and a non-null start page checksum initialises the view and hides the
     * panel. Content with null data or a null checksum changes nothing beyond viewRefreshed, so an
     * earlier error panel stays visible.
     */
    public void updateStartPage(HomePageModel it) {
        if (startPageView != null) {
            startPageView.viewRefreshed();

            if (it.getStartPageContent() instanceof HomePageModel.StartPageContent.Error) {
                if (startPageView != null) {
                    startPageView.clearEntries();
                }
                showConnectionErrorView(errorCause(
                        ((HomePageModel.StartPageContent.Error) it.getStartPageContent()).getThrowable()),
                        binding.noInternetHolder);
            } else {
                StartPageData startPageData = getStartPageData(it);
                String startPageChecksum = it.getStartPageChecksum();
                String startPageWithTitlesChecksum = it.getStartPageWithTitlesChecksum();
                // The titles checksum may be null; only the page data and the main checksum are
                // required before init.
                if (startPageData != null && startPageChecksum != null) {
                    startPageView.init(startPageChecksum, startPageWithTitlesChecksum, startPageData,
                            savedInstanceState, it.getUserPreferredTitle());

                    hideConnectionErrorView();

                }
            }
        }
    }

    private NoInternetCause errorCause(Throwable error) {
        // Only a ServerUnreachableError maps to UNREACHABLE_SERVER; any other throwable, such as
        // an IOException, maps to NO_INTERNET.
        return error instanceof HttpError.ServerUnreachableError ?
                NoInternetCause.UNREACHABLE_SERVER : NoInternetCause.NO_INTERNET;
    }

    private UserTitlePickerDialog.OnTitleSelectedListener getOnTitleSelectedListener() {
        // Also used by the attach listener in onCreate, so restored dialogs get the same handler
        // as new ones.
        return this::onTitleSelectedNotify;
    }

    private void onTitleSelectedNotify(int titleFrontendId, String titleName) {
        // A null or empty name shows no snackbar.
        if (!TextUtils.isEmpty(titleName)) {
            SnackBarHelper.showSnackBar(getString(R.string.snackbar_title_selected, titleName));
        }
    }

    private void openRemoveIssueDialog(IssueInfo issueInfo) {
        if (getContext() == null) {
            return;
        }

        // The positive action deletes the download and closes the dialog; the negative action only
        // closes it.
        new PrenlyDialogBuilder(
                activity,
                getString(R.string.archive_delete_issue),
                getString(R.string.archive_delete_issue_sub),
                dialog -> confirmRemoveIssue(issueInfo, dialog),
                dialog -> dialog.dismiss())
                .setOkButtonContentDescription(getString(R.string.ok_delete_download))
                .show();
    }

    private void confirmRemoveIssue(IssueInfo issueInfo, Dialog dialog) {
        issueManager.deleteDownloadedIssue(issueInfo.getIdentifier());
        dialog.dismiss();
    }

    public void onEventMainThread(StartPageAskRemoveIssueEvent event) {
        // Ignored until the view exists, so an event that arrives before onCreateView opens no
        // dialog.
        if (startPageView != null) {
            openRemoveIssueDialog(event.issueInfo);
        }
    }

    private void showConnectionErrorView(NoInternetCause cause, DialogConnectionErrorBinding connectionViewBinding) {
        // Returning when the panel is already visible keeps repeated errors from redisplaying it,
        // so the first cause shown stays until the panel is hidden.
        if (startPageView == null || connectionViewBinding.getRoot().getVisibility() == View.VISIBLE) {
            return;
        }

        Dispatch.async.main(() -> {
            displayConnectionError(cause, connectionViewBinding);
        });
    }

    private void hideConnectionErrorView() {
        if (startPageView == null) {
            return;
        }

        // Finds the holder by id inside startPageView instead of using the binding passed when the
        // panel was shown.
        Dispatch.async.main(() -> startPageView.findViewById(se.synenia.media.reader.R.id.no_internet_holder).setVisibility(View.GONE));
    }

    private void displayConnectionError(NoInternetCause cause, DialogConnectionErrorBinding noInternetLayoutBinding) {
        final int tabBarTintColor = activity != null ? activity.getTabBarTintColor() : 0;
        // The panel's buttons call back into this fragment: one opens the my content tab and the
        // other retries the config fetch. A tint of 0 is passed when no host is attached.
        ConnectionErrorViewUtil.INSTANCE.displayConnectionErrorView(
                cause,
                noInternetLayoutBinding,
                this::openMyContentFromErrorView,
                this::retryConnectionClicked,
                tabBarTintColor
        );
    }

    private void updateTitlePickerVisibility(Boolean userPreferredTitle) {
        // When the button is shown, the margin becomes INVISIBLE so it still takes up space. When
        // the button is hidden, both views are GONE.
        if (userPreferredTitle) {
            userTitlePickerButton.setVisibility(View.VISIBLE);
            buttonStartMargin.setVisibility(View.INVISIBLE);
        } else {
            userTitlePickerButton.setVisibility(View.GONE);
            buttonStartMargin.setVisibility(View.GONE);
        }
    }

    private void showTitlePickerDialog() {
        // Shown under the tag user_title in the child fragment manager, whose attach listener from
        // onCreate sets the dialog's selection listener.
        new UserTitlePickerDialog().show(getChildFragmentManager(), "user_title");
    }

    private void openMyContentFromErrorView(View ignored) {
        if (activity != null) {
            activity.openMyContentTab();
        }
    }

    private void retryConnectionClicked(View v) {
        // call runs the retry only while the fragment is attached, but the error panel is hidden
        // either way.
        call(new ConfigRetryCallback());
        hideConnectionErrorView();
    }

    /**
     * The callback runs with the current activity, or not at all when the activity is null.
     */
    private void call(ActivityVoidCallback callback) {
        if (activity != null) {
            callback.run(activity);
        }
    }

    /**
     * Static so ConfigRetryCallback can reach it with only the activity; it passes true to
     * fetchAppConfig.
     */
    public static void fetchAppConfigForced(StartPageActivity activity) {
        activity.fetchAppConfig(true);
    }

    /**
     * Action that needs the host activity; call invokes it only while a host is attached.
     */
    public interface ActivityVoidCallback {
        void run(StartPageActivity activity);
    }

}
