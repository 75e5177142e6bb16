/*
 * Hosts the app's tabbed start page: a non-swipeable ViewPager2 whose pages come from the view
 * model's start page model, plus a splash screen, an audio player bar and an overlay container
 * shared by the instructions and the title picker. The view model drives the screen through Rx
 * streams that are subscribed in onResume and tied to the lifecycle scope. Results about issue
 * access, download and login arrive as event-bus callbacks while the activity is registered,
 * between onResume and onPause. The first successful model builds the tab bar and pager once;
 * later models only refresh colours and issue lists. Navigation requests (tabs, custom web tabs,
 * deep-link screens, replica issues) become tab switches or new activities, and back presses walk
 * a fixed priority chain before the exit prompt.
 */
package se.synenia.media.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.koin.android.compat.ViewModelCompat;
import org.koin.java.KoinJavaComponent;

import se.synenia.media.reader.apprating.AppRatingActivity;
import se.synenia.media.reader.appupdatemanager.AppUpgradeManager;
import se.synenia.media.reader.appupdatemanager.SyneniaUpgradeManager;
import se.synenia.media.reader.audio.AudioPlayerHost;
import se.synenia.media.reader.audio.AudioPlayerHostScrollListener;
import se.synenia.media.reader.audio.AudioPlayerVIewExtKt;
import se.synenia.media.reader.audio.AudioPlayerViewModel;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.base.generic.extension.TimeExtKt;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.billing.BillingManager;
import se.synenia.media.reader.billing.exception.PurchaseValidationException;
import se.synenia.media.reader.billing.model.PurchaseResult;
import se.synenia.media.reader.consentmanagement.CmpActivity;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.databinding.ActivityStartPageBinding;
import se.synenia.media.reader.dialog.AuthorizationHostActivity;
import se.synenia.media.reader.dialog.PurchaseModalDialog;
import se.synenia.media.reader.dialog.SubscriptionModalDialog;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.IssueBundleDownloadFailedEvent;
import se.synenia.media.reader.event.IssueFetchFailedEvent;
import se.synenia.media.reader.event.NotificationStatusChangedEvent;
import se.synenia.media.reader.event.OpenIssueEvent;
import se.synenia.media.reader.event.SubscriptionRequiredEvent;
import se.synenia.media.reader.event.TrialPeriodExpiredEvent;
import se.synenia.media.reader.event.UpdateComponentsEvent;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.event.net.InternetRestoredEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.fragment.WebFragment;
import se.synenia.media.reader.job.DeleteOldIssuesJob;
import se.synenia.media.reader.job.FetchCustomContentJob;
import se.synenia.media.reader.job.FetchIssueListsJob;
import se.synenia.media.reader.job.UserTokenValidJob;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.net.authorization.BaseAuthority;
import se.synenia.media.reader.net.authorization.OAuthAuthority;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.replica.ReplicaNavigationHelper;
import se.synenia.media.reader.replica.ReplicaSearchBoxes;
import se.synenia.media.reader.replica.screens.ReplicaActivity;
import se.synenia.media.reader.replica.screens.state.ReplicaSubDestination;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.instructions.CustomInstructionFragment;
import se.synenia.media.reader.screens.instructions.InstructionsFragment;
import se.synenia.media.reader.screens.login.OAuthActivity;
import se.synenia.media.reader.screens.podcastbrowserpage.PodcastBrowserActivity;
import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsActivity;
import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeActivity;
import se.synenia.media.reader.screens.startpage.ReselectableTab;
import se.synenia.media.reader.screens.startpage.StartPageDestination;
import se.synenia.media.reader.screens.titlepage.TitlePageFragment;
import se.synenia.media.reader.screens.startpage.StartPageModel;
import se.synenia.media.reader.screens.startpage.StartPageTabsController;
import se.synenia.media.reader.screens.startpage.StartPageViewModel;
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter;
import se.synenia.media.reader.screens.startpage.effects.ShowFavoritesEffect;
import se.synenia.media.reader.screens.startpage.model.TabPage;
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewFragment;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerDialog;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.utils.StartPageLayoutUtil;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.prenly.domain.model.Destination;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.IssuePart;
import se.synenia.prenly.domain.model.Repository;
import se.synenia.prenly.domain.model.ScreenDestination;
import se.synenia.prenly.domain.model.StartPageData;
import se.synenia.prenly.domain.model.startpage.StartPageComponentData;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import autodispose2.AutoDispose;
import autodispose2.AutoDisposeConverter;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.SingleSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.security.ProviderInstaller;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

import java.util.function.IntPredicate;

import kotlin.Lazy;
import kotlin.Unit;

import se.synenia.media.reader.pushmessages.PermissionProvider;
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider;
import unnamed.Logger;

/**
 * Implements several host interfaces so fragments, dialogs and helpers can call back into the
 * activity: provider install results, archive and title page callbacks, authorization launching,
 * audio player visibility and consent display.
 */
public class StartPageActivity extends BaseFragmentActivity 
	implements ProviderInstaller.ProviderInstallListener, ArchiveFragment.ArchiveFragmentListener, AuthorizationHostActivity, 
		AppRatingActivity, AudioPlayerHost, CmpActivity, TitlePageFragment.TitlePageFragmentHostActivity {

	private static final String TAG = "StartPageActivity";

	private static final String TAG_TITLE_PICKER = "title_picker";
	private static final String INSTRUCTIONS_FRAGMENT_TAG = "instructions";


	/**
	 * Resolved from Koin when the activity instance is constructed. It is read together with the
	 * permission provider below, because notifications count as enabled only when both agree.
	 */
	private final RepositoryStorageUtilsProvider storageUtilsProvider = KoinJavaComponent.get(RepositoryStorageUtilsProvider.class);
	private final PermissionProvider notificationsPermissionProvider =
			KoinJavaComponent.get(PermissionProvider.class);

	public static final String ARG_OPEN_TAB = "se.synenia.media.reader.activity.extra.ARG_OPEN_TAB";

	/**
	 * Copied into a new list each time start page issue lists are requested, so the layout util
	 * never holds this set itself.
	 */
	private final Set<Integer> loadedFavoriteTitles = new HashSet<>();

	/**
	 * Issue waiting to be opened; hosted fragments set it through setIssueIdentifierToOpen. It is
	 * cleared once openPendingIssue hands it to the download service, or when an OpenIssueEvent
	 * opens an issue.
	 */
	private IssueIdentifier issueIdentifierToOpen = null;
	/**
	 * The progress dialog currently showing, or null. showProgressDialog always hides the previous
	 * one first, so at most one exists at a time.
	 */
	private ProgressDialog downloadProgressDialog = null;
	/**
	 * Set once a successful start page model arrives. runSplashEnd reads it so the loading dialog
	 * is skipped when the config is already in.
	 */
	private boolean appConfigUpdated = false;
	/**
	 * Guards the one-time pager and tab bar setup in setupStartPage. It also decides whether a
	 * config error shows the full no-config view (not yet set) or only posts a no-internet event
	 * (already set).
	 */
	private boolean viewPagerIsSet = false;
	/**
	 * Set by hosted dialogs through setDialogIsOpen and by showPurchaseDialog. While true,
	 * progress dialogs, failure snackbars, access dialogs and further purchase dialogs are
	 * suppressed.
	 */
	private boolean dialogIsOpen = false;
	/**
	 * Stays true until every fetch job of one start page round has reported done. Until then
	 * fetchStartpageIssues does not post UpdateComponentsEvent.
	 */
	private boolean firstDownload = true;
	private AppUpgradeManager upgradeManager;

	private ActivityStartPageBinding viewBinding;

	/**
	 * Tab requested before the binding existed. setupStartPage applies and clears it right after
	 * the pager is first wired.
	 */
	private TabPage.TabPageType pendingOpenTabType = null;
	@Deprecated
	private StartPageModel.Success successStartPageModel;
	private StartPageTabsController startPageTabsController;
	private StartPageAdapter startPageFragmentsAdapter;
	private AudioPlayerViewModel audioPlayerViewModel;
	/**
	 * Filled by startAuthorityActivity, keyed by the caller's request id.
	 */
	private final SparseArray<BaseAuthority> authorityRequests = new SparseArray<>();
	/**
	 * Resolved through Koin on the first getValue(), then the same instance is returned for the
	 * activity's lifetime.
	 */
	private final Lazy<StartPageViewModel> viewModel =
			ViewModelCompat.viewModel(this, StartPageViewModel.class);
	/**
	 * Set when the Play services error dialog returns through onActivityResult. onPostResume
	 * retries the provider install once, then clears the flag.
	 */
	private boolean retryProviderInstall;

	private static final int ERROR_DIALOG_REQUEST_CODE = 14141;

	/**
	 * Activity result launchers have to be registered before the activity is created, which is why
	 * all three are field initialisers rather than being set up in onCreate.
	 */
	public ActivityResultLauncher login =
			registerForActivityResult(new OAuthActivity.LoginContract(), 
			this::onLoginResult);
	
	ActivityResultLauncher customLoginActivityContract =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> onAuthorityResult((ActivityResult) result));
	/**
	 * Shared by the direct request in syncNotificationPermissionStatus and by the rationale
	 * dialog's OK button; both outcomes reach onNotificationPermissionResult.
	 */
	private final ActivityResultLauncher requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), 
			isGranted -> onNotificationPermissionResult((Boolean) isGranted));
	/**
	 * Static, so jobs queued while no instance is resumed survive until some StartPageActivity
	 * instance resumes. Every access synchronizes on the list itself.
	 */
	private static final List<Runnable> onResumeJobs = new ArrayList<>();

	/**
	 * Add a job that will run when the activity `onResume` runs. The job is run as soon as the activity resumes.
	 * This method can safely be called when the activity is paused.
	 */
	public static void runWhenResumed(Runnable job) {
		synchronized (onResumeJobs) {
			onResumeJobs.add(job);
		}
	}

	/**
	 * A null side effect means there is nothing to do. Side effect types other than the two
	 * handled here are ignored.
	 */
	private void handleStartPageUiEvent(StartPageViewModel.StartPageUiEvent event) {
		StartPageViewModel.StartPageSideEffect sideEffect = event.getContentIfNotHandled();
		if (sideEffect != null) {
			if (sideEffect instanceof StartPageViewModel.ShowSubscriptionDialog) {
				showSubscriptionDialog();
			} else if (sideEffect instanceof StartPageViewModel.ShowPurchaseDialog) {
				StartPageViewModel.ShowPurchaseDialog purchaseDialog = (StartPageViewModel.ShowPurchaseDialog) sideEffect;
				showPurchaseDialog(purchaseDialog.getIssueInfo(), purchaseDialog.getRetryCallback());
			}
		}
	}

	public void fetchAppConfig(boolean renewThumbnails) {
		viewModel.getValue().fetchAppConfig(renewThumbnails);
	}

	@Override
	public void startOAuthActivity(Uri authorizationUri) {
		login.launch(authorizationUri);
	}

	/**
	 * Before the first successful model arrives, the app's primary colour is used as the tint.
	 */
	public int getTabBarTintColor() {
		if (successStartPageModel != null)
			return successStartPageModel.getTabPagesModel().getTabBarSelectedTextColor().resolveColor(this);
		else
			return ContextCompat.getColor(this, R.color.primary_color);
	}

	/**
	 * The requester is stored under its request id before the launch. replaceExtras makes the
	 * given bundle the intent's entire extras.
	 */
	@Override
	public void startAuthorityActivity(BaseAuthority requester, Class<? extends Activity> target, 
									   int requestID, Bundle bundle) {
		authorityRequests.put(requestID, requester);
		Intent intent = new Intent(this, target);
		intent.replaceExtras(bundle);
		customLoginActivityContract.launch(intent);
	}

	/**
	 * Only a status of 0 counts as available; every other status returns false. The required
	 * version passed is the one declared by the linked client library.
	 */
	public boolean isGooglePlayServicesAvailable(Context activity) {
		int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity,
			GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		return statusCode == 0;
	}

	/**
	 * The progress dialog is hidden before the finishing check, so it is dismissed even when no
	 * access dialog follows. The cached IssueInfo may be null and is passed on as it is.
	 */
	public void onEventMainThread(AccessDeniedEvent event) {
		hideProgressDialog();

		if (isFinishing())
			return;

		IssueInfo issueInfo = IssueInfoCache.get(event.mIssueIdentifier);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			if (issueInfo != null) {
				issueInfo.toString();
				Logger.debug();
				Logger.debug(viewModel.getValue().hasProducts());
			}
		}
		showAccessDialog(issueInfo, event.mOnRetry);
	}

	/**
	 * The snackbar is skipped while a modal dialog is open, so feedback does not pile up behind
	 * it.
	 */
	public void onEventMainThread(IssueFetchFailedEvent event) {
		hideProgressDialog();
		if (!dialogIsOpen) {
			SnackBarHelper.showSnackBar(getString(R.string.snackbar_open_issue_failed));
		}
	}

	public void onEventMainThread(IssueBundleDownloadFailedEvent event) {
		hideProgressDialog();

		if (!dialogIsOpen)
			SnackBarHelper.showSnackBar(getString(R.string.fetch_issue_all_failed));
	}

	public void onEventMainThread(NoInternetConnectionEvent event) {
		hideProgressDialog();
	}

	/**
	 * Clearing the pending identifier keeps openPendingIssue from opening the same issue again on
	 * the next resume.
	 */
	public synchronized void onEventMainThread(OpenIssueEvent event) {
		ReplicaNavigationHelper.INSTANCE.openIssue(
			event.mContextIssueIdentifier,
			event.mIssue,
			event.partId,
			event.articleId,
			event.pageNr,
			event.searchBoxes,
			this
		);
		issueIdentifierToOpen = null;
	}

	/**
	 * Removing the sticky event keeps it from being handled again after the activity registers on
	 * a later resume. Like the other access events, it ends in showAccessDialog with whatever the
	 * cache holds.
	 */
	public void onEventMainThread(SubscriptionRequiredEvent event) {
		hideProgressDialog();
		if (isFinishing())
			return;
		hideProgressDialog();
		EventBus.getDefault().removeStickyEvent(event);
		showAccessDialog(IssueInfoCache.get(event.mIssueIdentifier), event.mRetryCallback);
	}

	public void onEventMainThread(TrialPeriodExpiredEvent event) {
		hideProgressDialog();

		if (isFinishing())
			return;

		// The sticky event is removed only after the finishing check, so a finishing activity
		// leaves it in place.
		EventBus.getDefault().removeStickyEvent(event);
		IssueInfo issueInfo = IssueInfoCache.get(event.mIssueIdentifier);
		if (Log.isLoggable(TAG, Log.DEBUG) && issueInfo != null) {
			issueInfo.toString();
			Logger.debug();
			Logger.debug(viewModel.getValue().hasProducts());
		}
		showAccessDialog(issueInfo, event.mRetryCallback);
	}

	/**
	 * The title cache is refreshed with a callback that does nothing. An empty token shows the
	 * session-expired message; any other token shows the login success message.
	 */
	public void onEventMainThread(UserTokenUpdatedEvent callback) {
		hideProgressDialog();

		TitleCache.update(true, (firstList, secondList) -> {
			// Do nothing
		});
		String errorMessage = callback.getToken().isEmpty() ? getString(R.string.error_session_expired) : getString(R.string.login_success);
		SnackBarHelper.showSnackBar(errorMessage);
	}

	/**
	 * Only direct children of the root view are touched. Matching children become important for
	 * accessibility and focusable. The rest are hidden from accessibility along with their
	 * descendants; the blocking flag OR'ed with FOCUS_BEFORE_DESCENDANTS still equals
	 * FOCUS_BLOCK_DESCENDANTS, since that flag's bits already include it.
	 */
	private void enableFocusAndImportanceForAccessibility(IntPredicate idMatcher) {
		ViewGroup root = viewBinding.getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			boolean shouldBeFocusable = idMatcher.test(v.getId());
			if (shouldBeFocusable) {
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				if (v instanceof ViewGroup) {
					((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				} else {
					v.setFocusable(true);
				}
			} else {
				v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
				if (v instanceof ViewGroup) {
					((ViewGroup) v).setDescendantFocusability(
						ViewGroup.FOCUS_BLOCK_DESCENDANTS | ViewGroup.FOCUS_BEFORE_DESCENDANTS
					);
				} else {
					v.setFocusable(false);
				}
			}
		}
	}

	/**
	 * Nothing happens when an instructions fragment is already added, so repeated emissions of the
	 * show flow do not stack copies.
	 */
	public void showInstructionsFragment() {
		if (getSupportFragmentManager().findFragmentByTag(INSTRUCTIONS_FRAGMENT_TAG) == null) {
			// Custom instructions are used when the custom layout resource resolves to a value
			int layoutResId = se.synenia.media.reader.R.layout.layout_custom_instructions;
			boolean hasCustomInstructions;
			try {
				TypedValue typedValue = new TypedValue();
				// With resolveRefs false, a reference stays unresolved. The custom fragment is
				// chosen only when the value is not a reference and its data is positive; a
				// missing resource falls back to the standard instructions.
				getResources().getValue(layoutResId, typedValue, false);
				hasCustomInstructions = typedValue.type != TypedValue.TYPE_REFERENCE
					&& typedValue.data > 0;
			} catch (Resources.NotFoundException e) {
				Logger.warn();
				hasCustomInstructions = false;
			}
			// Before the overlay is added, every root child except its container is hidden from
			// accessibility and focus, so screen readers stay inside the instructions.
			enableFocusAndImportanceForAccessibility(id -> isInstructionsContainer(id));
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
            int fadeIn = androidx.appcompat.R.anim.abc_fade_in;
            // The same fade-in resource serves as both the enter and exit animation; the pop
            // animations are 0 because nothing is put on the back stack.
            transaction.setCustomAnimations(fadeIn, fadeIn, 0, 0);
			Fragment fragment;
			if (hasCustomInstructions) {
				fragment = new CustomInstructionFragment();
			} else {
				fragment = new InstructionsFragment();
			}
			transaction.add(se.synenia.media.reader.R.id.instructions_container,
				fragment, INSTRUCTIONS_FRAGMENT_TAG);
			transaction.commit();
		}
	}

	private static boolean isInstructionsContainer(Integer id) {
        return id == se.synenia.media.reader.R.id.instructions_container;
    }

	private static boolean isNotInstructionsContainer(Integer id) {
        return id != se.synenia.media.reader.R.id.instructions_container;
    }

	/**
	 * Only the activity's own fragment manager is scanned, not child managers. If several
	 * fragments match, the last one wins; with none the result is null.
	 */
	private TitlesOverviewFragment getTitleOverviewFragment() {
		TitlesOverviewFragment titleOverviewFragment = null;
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof TitlesOverviewFragment)
				titleOverviewFragment = (TitlesOverviewFragment) fragment;
		}
		return titleOverviewFragment;
	}

	/**
	 * The picker shares the instructions container and is not added to the back stack;
	 * onBackPressed finds it by its tag.
	 */
	public void showTitlePickerFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
        int fadeIn = androidx.appcompat.R.anim.abc_fade_in;
        transaction.setCustomAnimations(fadeIn, fadeIn, 0, 0);
		transaction.add(se.synenia.media.reader.R.id.instructions_container,
			new UserTitlePickerDialog(), TAG_TITLE_PICKER);
		transaction.commit();
	}

	@Override
    public void onOpenLoginPageButtonClicked() {
		openSettingsTab();
	}

	/**
	 * The binding has to be inflated and set as the content before the splash animation, the audio
	 * player and the pager adapter touch its views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewModelProvider viewModelProvider = 
			new ViewModelProvider(this); 

		upgradeManager = new SyneniaUpgradeManager(this);

		audioPlayerViewModel = viewModelProvider
			.get(AudioPlayerViewModel.class);

		// A null saved state marks a fresh start rather than a recreation. Only then does the
		// splash play and the launch intent get handled, so rotating the device does not replay a
		// deep link.
		boolean createdFirstTime = savedInstanceState == null;

		viewBinding = ActivityStartPageBinding.inflate(getLayoutInflater());
		setContentView(viewBinding.getRoot());

		// Up to ten pages on each side of the current one stay alive, so tab fragments keep their
		// state when switching. Swiping is disabled, so only code and the tab bar change pages.
		viewBinding.viewPager.setOffscreenPageLimit(10);
		viewBinding.viewPager.setUserInputEnabled(false);

		if (createdFirstTime) {
			animateSplashScreen();
		}

		viewModel.getValue()
			.registerDeviceAndPushNotification();

		viewModel.getValue()
			.uiEvents()
			.observe(this, event -> handleStartPageUiEvent((StartPageViewModel.StartPageUiEvent) event));

		TitleCache.initialize();
		// Updates the security provider in the background and reports back through
		// onProviderInstalled or onProviderInstallFailed on this activity.
		ProviderInstaller.installIfNeededAsync(this, this);

		if (createdFirstTime) {
			viewModel.getValue().handleIntent(getIntent());
		}

		AudioPlayerVIewExtKt.setupAudioPlayer(
			viewBinding.audioPlayer, this, this, audioPlayerViewModel
		);

		startPageFragmentsAdapter =
			new StartPageAdapter(this, new AudioPlayerHostScrollListener(viewBinding.audioPlayer));
		viewBinding.viewPager.setAdapter(startPageFragmentsAdapter);

		syncNotificationPermissionStatus();
		// For the app-open event, notifications count as enabled only when the user turned them on
		// in the app and the system permission is granted.
		boolean isNotificationsEnabled = storageUtilsProvider.getNotificationsActivatedByUser()
			&& notificationsPermissionProvider.hasNotificationsPermission();
		Analytics.sendAppOpen(isNotificationsEnabled);

		upgradeManager.registerAppUpdater();

	}

	/**
	 * Replacing the content view with an empty View detaches the bound hierarchy before the
	 * activity is torn down.
	 */
	@Override
	public void onDestroy() {
		BillingManager.getInstance().release();
		EventBus.getDefault().unregister(this);
		setContentView(new View(this));
		upgradeManager = null;
		super.onDestroy();
	}

	/**
	 * Acts only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission. It acts
	 * only when the user enabled notifications in the app but the permission is missing. It shows
	 * a rationale dialog when the system asks for one and the user has not declined it before; if
	 * declined, it only logs. Otherwise it requests the permission directly.
	 */
	private void syncNotificationPermissionStatus() {
		if (Build.VERSION.SDK_INT < 33) {
			return;
		}
		boolean permissionGranted = notificationsPermissionProvider.hasNotificationsPermission();
		boolean userMenuEnabled = storageUtilsProvider.getNotificationsActivatedByUser();
		if (!permissionGranted && userMenuEnabled) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
				if (Preferences.hasUserDeclinedNotificationRationale()) {
					Logger.info();
				} else {
					showNotificationPermissionRationaleDialog();
				}
			} else {
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	/**
	 * The system answer is mirrored to the backend, so the push provider follows the actual
	 * permission state.
	 */
	private void onNotificationPermissionResult(Boolean isGranted) {
		if (isGranted) {
			ensureNotificationsEnabledInPrenlyBackend();
		} else {
			ensureNotificationsDisabledInPrenlyBackend();
		}
	}

	/**
	 * The report is sent first, and only after it completes is the custom push provider enabled.
	 * Completion hops to the main thread before the event is posted, and the subscription ends
	 * with the lifecycle scope. Any error is only logged, so no status event is posted.
	 */
	private void ensureNotificationsEnabledInPrenlyBackend() {
		Repository repository = RepositoryFactory.INSTANCE.obtainRepo();
		Completable report = repository.sendReport();
		Completable enablePushProvider = Completable.fromAction(
			() -> PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(repository).enableCustomPushProvider());
		Completable reportThenEnable = report.andThen(enablePushProvider);
		Scheduler mainThread = AndroidSchedulers.mainThread();
		Completable onMainThread = reportThenEnable.observeOn(mainThread);
		AutoDisposeConverter<Object> scope = AutoDispose.autoDisposable(getLifecycleScopeProvider());
		onMainThread.to(scope).subscribe(
			() -> {
				Logger.debug();
				EventBus.getDefault().post(new NotificationStatusChangedEvent(true, false));
			},
			e -> Logger.warn()
		);
	}

	/**
	 * Mirror of the enabling path: the report goes first, then the push provider is disabled. An
	 * event saying disabled is posted only when both steps succeed.
	 */
	private void ensureNotificationsDisabledInPrenlyBackend() {
		Repository repository = RepositoryFactory.INSTANCE.obtainRepo();
		Completable report = repository.sendReport();
		Completable disablePushProvider = Completable.fromAction(
			() -> PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(repository).disableCustomPushProvider());
		Completable reportThenDisable = report.andThen(disablePushProvider);
		Scheduler mainThread = AndroidSchedulers.mainThread();
		Completable onMainThread = reportThenDisable.observeOn(mainThread);
		AutoDisposeConverter<Object> scope = AutoDispose.autoDisposable(getLifecycleScopeProvider());
		onMainThread.to(scope).subscribe(
			() -> {
				Logger.debug();
				EventBus.getDefault().post(new NotificationStatusChangedEvent(false, false));
			},
			e -> Logger.warn()
		);
	}

	/**
	 * Outstanding purchases are processed again each time the screen starts. The value passed to
	 * nanoDurationMillis is a System.nanoTime reading, so the log shows the elapsed milliseconds.
	 */
	@Override
	public void onStart() {
		super.onStart();

		long startMicroTime = System.nanoTime();
		Completable processPendingPurchases =
			BillingManager.getInstance().processOutstandingPurchases();
		AutoDisposeConverter<Object> scope = AutoDispose.autoDisposable(getLifecycleScopeProvider());
		processPendingPurchases.to(scope).subscribe(
			() -> Logger.debug(TimeExtKt.nanoDurationMillis(startMicroTime)),
			e -> Logger.warn()
		);
	}

	/**
	 * The Play services error dialog is offered only for error codes 1, 2, 3 and 9, and only when
	 * Play services report as available. Every other case goes straight to
	 * onProviderInstallerNotAvailable, which also serves as the dialog's cancel callback. A dialog
	 * result comes back through onActivityResult under ERROR_DIALOG_REQUEST_CODE.
	 */
	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

		if ((errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9) 
			&& isGooglePlayServicesAvailable(this)) {
			availability.showErrorDialogFragment(this,
				errorCode,
				ERROR_DIALOG_REQUEST_CODE,
				dialog -> onProviderInstallerNotAvailable());
		} else {
			onProviderInstallerNotAvailable();
		}
	}

	private void onProviderInstallerNotAvailable() {
	}

	/**
	 * Once the security provider is installed, the view model is asked to reload thumbnails if it
	 * needs to.
	 */
	@Override
	public void onProviderInstalled() {
		viewModel.getValue()
			.reloadThumbnailsIfNeeded();
	}

	/**
	 * Runs after the activity and its fragments have resumed. The retry flag is cleared whether or
	 * not a retry happened, so one dialog result causes at most one retry.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();

		if (retryProviderInstall) {
			// Retry the provider installation in the background
			// ProviderInstallTask must be started from the main thread. This check enforces that
			// before execute().
			Preconditions.checkMainThread("Must be called on the UI thread");
			ProviderInstaller.installIfNeededAsync(this, this);
		}
		retryProviderInstall = false;


	}

	public void openMyContentTab() {
		setStartPageFragmentFromTabType(TabPage.TabPageType.MY_CONTENT);
	}

	public void openSettingsTab() {
		setStartPageFragmentFromTabType(TabPage.TabPageType.SETTINGS);
	}

	/**
	 * Every view model stream is subscribed here, before super.onResume, through
	 * getLifecycleScopeProvider(), so each subscription ends with that scope; each resume creates
	 * a fresh set. The start page state stream feeds applyStartPageModel, which is where the pager
	 * is first built.
	 */
	@Override
	public void onResume() {
		Observable<Object> openSelectedTitlePickerFlow = viewModel.getValue().openSelectedTitlePickerFlow;
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(openSelectedTitlePickerFlow))
			.subscribe(success -> showTitlePickerFragment());

		Observable removeInstructionsPageFlow = viewModel.getValue().removeInstructionsPageFlow;
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(removeInstructionsPageFlow))
			.subscribe(pushTitlePicker -> removeInstructionsFragment((Boolean) pushTitlePicker));

		Observable<Object> openShowInstructionsFlow = viewModel.getValue().openShowInstructionsFlow;
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(openShowInstructionsFlow))
			.subscribe(success -> showInstructionsFragment());

		Observable showTransferFavoritesViewStream = viewModel.getValue().showTransferFavoritesViewStream;
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(showTransferFavoritesViewStream))
			.subscribe(effect -> showTransferFavoritesDialog((ShowFavoritesEffect) effect));

		Observable displayConsentIntroFlow = viewModel.getValue().displayConsentIntroFlow;
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(displayConsentIntroFlow))
			.subscribe(display -> showCmpIntro((Boolean) display));

		Observable startPageUiState = viewModel.getValue().startPageUiState;
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(startPageUiState))
			.subscribe(model -> applyStartPageModel((StartPageModel) model));

		Observable startPageDestination = viewModel.getValue().consumeStartPageDestination();
		((ObservableSubscribeProxy) AutoDispose.autoDisposable(getLifecycleScopeProvider())
			.apply(startPageDestination))
			.subscribe(destination -> runStartPageDestinationNow((StartPageDestination) destination));

		// Token validity is checked again on every resume.
		ApiRequestHandler.postRequest(new UserTokenValidJob());

		// The registration check avoids registering twice. onPause unregisters, so event handlers
		// run only while the activity is resumed.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		super.onResume();

		viewModel.getValue().onViewResume();
		ApiRequestHandler.postRequest(new FetchCustomContentJob());

		// Runs after onViewResume, so an issue set while the activity was away opens once it is
		// back.
		openPendingIssue();

		clearDownloadedTitles();

		// run (once) any jobs intended to run after this activity resumes.
		synchronized (StartPageActivity.onResumeJobs) {
			// Each job is removed before it runs, and the lock is held during the run. If a job
			// calls runWhenResumed on this thread, the reentrant lock lets it in, and the new job
			// runs in this same loop.
			while (!onResumeJobs.isEmpty()) {
				onResumeJobs.remove(0).run();
			}
		}

	}

	/**
	 * With pushTitlePicker, the picker replaces the instructions in the same container, so
	 * accessibility stays focused on that container. Otherwise the overlay is removed and every
	 * other root child regains accessibility and focus. With no overlay present, only the picker
	 * case does anything.
	 */
	private void removeInstructionsFragment(boolean pushTitlePicker) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(INSTRUCTIONS_FRAGMENT_TAG);

		if (fragment != null) {
			if (pushTitlePicker) {
				fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(se.synenia.media.reader.R.id.instructions_container,
					new UserTitlePickerDialog(), TAG_TITLE_PICKER);
				transaction.commit();
			} else {
				enableFocusAndImportanceForAccessibility(id -> isNotInstructionsContainer(id));
				fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		} else if (pushTitlePicker) {
			showTitlePickerFragment();
		}
	}

	/**
	 * Stores -1 as the downloaded-titles value on every resume.
	 */
	private void clearDownloadedTitles() {
		Preferences.setDownloadedTitles(-1);
	}

	/**
	 * The window flags have to be set before setStatusBarColor takes effect. The audio player view
	 * model is told the colour too, so it can follow it.
	 */
	private void setStatusBarColor(int color) {
		Window window = getWindow();
		// Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clear FLAG_TRANSLUCENT_STATUS to be able to change statusbar background color
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(color);
		audioPlayerViewModel.statusBarColorChanged(color);
	}

	private void closeApplication() {
		finish();
	}

	/**
	 * Does nothing before the binding exists. The page changes without a smooth scroll.
	 */
	public void selectTabInTabLayout(int index) {
		if (viewBinding == null)
			return;

		viewBinding.viewPager.setCurrentItem(index, false);
	}

	@Override
	public IssueIdentifier getIssueIdentifierToOpen() {
		return issueIdentifierToOpen;
	}

	@Override
	public void setIssueIdentifierToOpen(IssueIdentifier issueIdentifier) {
		issueIdentifierToOpen = issueIdentifier;
	}

	/**
	 * The identifier is cleared right after the download request starts, not when it finishes, so
	 * a later resume does not request it again. The issue opens through openPendingIssueNow when
	 * the service calls back.
	 */
	public void openPendingIssue() {
		if (issueIdentifierToOpen == null)
			return;

		IssueDownloadService.forIssue(issueIdentifierToOpen)
			.with(this::openPendingIssueNow)
			.open();
		issueIdentifierToOpen = null;
	}

	/**
	 * Before the binding exists, the request is parked in pendingOpenTabType. A tab type the
	 * adapter does not know gives a negative position and falls back to page 0.
	 */
	private void setStartPageFragmentFromTabType(TabPage.TabPageType tabType) {
		if (viewBinding == null) {
			pendingOpenTabType = tabType;
			return;
		}

		int position = startPageFragmentsAdapter.getPositionFromTabType(tabType);
		if (position < 0)
			position = 0;
		setCurrentStartPageFragmentItem(position);
	}

	/**
	 * An id the adapter does not know falls back to page 0, just as with tab types.
	 */
	private void setStartPageFragmentFromTabId(String tabId) {
		int position = startPageFragmentsAdapter.getPositionFromId(tabId);
		if (position < 0)
			position = 0;
		setCurrentStartPageFragmentItem(position);
	}

	private void setCurrentStartPageFragmentItem(int index) {
		viewBinding.viewPager.setCurrentItem(index, false);
	}

	/**
	 * The view model parses the intent; any resulting navigation arrives through the start page
	 * destination stream subscribed in onResume.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		viewModel.getValue()
			.handleIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * When a part id is given and the part has valid id links, the reader starts at the part's
	 * first article. Example: part 5 with valid links whose getFirstArticleId() is -1 goes to
	 * startReplicaActivity(id, issue, 5, 0, -1, -1, null). Without a part, or with invalid links,
	 * firstArticleId stays -1.
	 */
	private void startArticleActivity(IssueIdentifier issueIdentifier, Issue issue, int startPartId, int startArticleId) {
		int firstArticleId = -1;

		if (startPartId != -1) {
			IssuePart part = issue.getIssuePartById(startPartId);
			if (!part.hasNoValidIdLinks()) {
				firstArticleId = part.getFirstArticleId();
				if (firstArticleId == -1) {
					startReplicaActivity(issueIdentifier, issue, startPartId, 0, -1, -1, null);
					return;
				}
			}
		}

		// Uses request code 1, which onActivityResult passes to super.
		startActivityForResult(ArticleReaderActivity.buildActivityIntent(this, issueIdentifier,
			issue.getIdentifier(), firstArticleId, null, true), 1);
	}

	/**
	 * For a part with valid links, startSpread is replaced by the part's first spread; -1 there
	 * hands over to the article reader. Any startArticleId other than -1 opens the replica at that
	 * article and ignores the spread, page and search boxes.
	 */
	private void startReplicaActivity(IssueIdentifier issueIdentifier,
									  Issue issue,
									  int startPartId,
									  int startArticleId,
									  int startPage,
									  int startSpread,
									  ReplicaSearchBoxes searchBoxes) {
		int startSpreadId = startSpread;

		if (startPartId != -1) {
			IssuePart part = issue.getIssuePartById(startPartId);
			if (!part.hasNoValidIdLinks()) {
				startSpreadId = part.getFirstSpreadId();
				if (startSpreadId == -1) {
					startArticleActivity(issueIdentifier, issue, startPartId, startArticleId);
					return;
				}
			}
		}

		Intent replicaIntent;
		if (startArticleId != -1)
			replicaIntent = ReplicaActivity.startActivityWithDestinationIntent(this, issueIdentifier,
				issue.getIdentifier(), new ReplicaSubDestination.Article(startArticleId));
		else
			replicaIntent = ReplicaActivity.startActivityIntent(this, issueIdentifier,
				issue.getIdentifier(), startSpreadId, startPage, searchBoxes);

		startActivity(replicaIntent);
	}

	private boolean shouldRemoveInstructionsFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(INSTRUCTIONS_FRAGMENT_TAG);
		return fragment != null;
	}

	private boolean isTitlePickerShown() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(TAG_TITLE_PICKER);
		return fragment != null;
	}

	/**
	 * Back is handled in priority order: instructions overlay, title picker, a title page, audio
	 * player, web history in a custom tab, return to the first tab, and finally the exit prompt.
	 */
	@Override
	public void onBackPressed() {
		if (shouldRemoveInstructionsFragment()) {
			startRemoveInstructionsFragmentFlow();
			return;
		}

		if (isTitlePickerShown()) {
			Logger.debug();
			return;
		}

		// A title page opened over the tabs (TitlesOverviewFragment.openTitlePage) closes first.
		if (getSupportFragmentManager().popBackStackImmediate()) {
			return;
		}

		if (viewBinding.audioPlayer.onBackPressed()) {
			return;
		}


		if (isCurrentTabWebAndGoingBack()) {
			return;
		}

		if (switchToFirstTab()) {
			return;
		}

		showCloseApplicationDialog();
	}

	/**
	 * True only when the current page is a custom web tab whose WebFragment exists and could step
	 * back in its own history. A page whose fragment has not been created yet gives false.
	 */
	private boolean isCurrentTabWebAndGoingBack() {
		int pageNumber = viewBinding.viewPager
			.getCurrentItem();
		if (startPageFragmentsAdapter.isPositionACustomTab(pageNumber)) {
			WebFragment webFragment = getCustomTabFragment(pageNumber);
			return webFragment != null && webFragment.goBack();
		}
		return false;
	}

	/**
	 * Any page other than the first goes back to page 0 and consumes the press; on page 0 the
	 * chain moves on to the exit prompt.
	 */
	private boolean switchToFirstTab() {
		if (viewBinding.viewPager.getCurrentItem() != 0) {
			viewBinding.viewPager.setCurrentItem(0, false);
			return true;
		}
		return false;
	}

	private void showCloseApplicationDialog() {
		String title = getString(R.string.exit_app);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.button_yes, this::closeApplicationFromDialog);
		builder.setNegativeButton(R.string.button_no, StartPageActivity::ignoreCloseApplicationClick);
		builder.show();
	}

	private static void ignoreCloseApplicationClick(DialogInterface dialog, int which) {
	}

	private void closeApplicationFromDialog(DialogInterface dialog, int which) {
		closeApplication();
	}

	/**
	 * After a 1.5 s delay the splash fades to fully transparent over 0.5 s, and then runSplashEnd
	 * hides it. Nothing happens when the splash is already gone.
	 */
	private void animateSplashScreen() {
		if (viewBinding.splashScreen.getVisibility() != View.GONE) {
			viewBinding.splashScreen.animate()
				.setStartDelay(1500)
				.setDuration(500)
				.alpha(0f)
				.withEndAction(this::runSplashEnd);
		}
	}

	/**
	 * The loading dialog is shown only to returning users whose start page config has not arrived
	 * yet; applyStartPageModel hides it when the model comes in.
	 */
	private void runSplashEnd() {
		viewBinding.splashScreen.setVisibility(View.GONE);
		if (Preferences.hasAppStartedBefore() && !appConfigUpdated)
			showProgressDialog(getString(R.string.startpage_loading_dialog), null);
	}

	/**
	 * The dialog cannot be cancelled, so the user has to answer. OK launches the system request;
	 * No is remembered so syncNotificationPermissionStatus does not ask again.
	 */
	private void showNotificationPermissionRationaleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int transferFavoritesDialogMessageResId = R.string.notifications_permission_rationale_message;
        builder.setMessage(transferFavoritesDialogMessageResId);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.notifications_permission_rationale_ok_button_label, this::requestNotificationPermission);
		builder.setNegativeButton(R.string.notifications_permission_rationale_no_button_label, StartPageActivity::declineNotificationRationale);
		builder.show();
	}

	private void requestNotificationPermission(DialogInterface dialog, int which) {
		requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * The stored flag makes later syncs log instead of showing the rationale again.
	 */
	private static void declineNotificationRationale(DialogInterface dialog, int which) {
		Preferences.setUserDeclinedNotificationPermissionRationale();
		dialog.dismiss();
	}

	/**
	 * The message includes the count of new favourites from the effect. Yes asks the view model to
	 * transfer the titles; No does nothing.
	 */
	private void showTransferFavoritesDialog(ShowFavoritesEffect visibilityStatus) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.transfer_favorite_body, visibilityStatus.getNewFavoritesCount());
		String title = getString(R.string.transfer_favorite_title);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_yes, this::confirmTransferFavorites);
		builder.setNegativeButton(R.string.button_no, StartPageActivity::ignoreTransferFavoritesClick);
		builder.show();
	}

	private void confirmTransferFavorites(DialogInterface dialog, int which) {
		viewModel.getValue()
			.transferTitles();
	}

	private static void ignoreTransferFavoritesClick(DialogInterface dialog, int which) {
	}

	/**
	 * After the first round has fully finished, every call first posts UpdateComponentsEvent.
	 * Without a connection nothing is fetched and firstDownload stays unchanged. One job is posted
	 * per component; the counter is a one-element array so the anonymous job can increment it.
	 */
	private void fetchStartpageIssues(List<StartPageComponentData> componentDataList) {
		if (!firstDownload)
			EventBus.getDefault().post(new UpdateComponentsEvent());
		
		if (ConnectivityUtils.isConnectedToInternet()) {
			int finishedCounter[] = new int[]{0};
			int dataToFinish = componentDataList.size();
			for (StartPageComponentData componentData : componentDataList) {
				FetchIssueListsJob fetchTop3IssuesJob =
					new FetchIssueListsJob(componentData.getTitles(), componentData.getLimit(), componentData.getIssueIds(), true, true) {
						@Override
						public void onDone(List<Integer> doneIssueListIds, List<Integer> doneIssueIds, Map<List<Integer>, Throwable> listIdIssueIdListsOrIssueIdThatFailed) {
							for (Map.Entry<List<Integer>, Throwable> entry : listIdIssueIdListsOrIssueIdThatFailed.entrySet()) {
								Logger.error(entry.getKey());
								if (entry.getValue() instanceof IOException)
									Logger.warn();
							}
							// Example: with three components, the third onDone brings the counter
							// to 3 and clears firstDownload. An empty list posts no job, so the
							// flag is never cleared there.
							if (++finishedCounter[0] == dataToFinish)
								StartPageActivity.this.firstDownload = false;
						}
					};
				ApiRequestHandler.postRequest(fetchTop3IssuesJob);
			}
		}
	}

	/**
	 * A null StartPageData skips fetching entirely.
	 */
	private void checkTitlesToDownload(StartPageData data) {
		if (data != null) {
			fetchStartpageIssues(
				StartPageLayoutUtil.getStartPageTitlesAndLimit(
					data.getLayout(),
					new ArrayList<>(loadedFavoriteTitles)
				)
			);
		}
	}

	@Override
	public void setDialogIsOpen(boolean dialogIsOpen) {
		this.dialogIsOpen = dialogIsOpen;
	}

	/**
	 * Not shown while a modal dialog is open or the no-config view is visible. When an issue
	 * identifier is given, cancelling the dialog also cancels that issue's download job.
	 */
	public void showProgressDialog(String message, IssueIdentifier issueIdentifier) {
		hideProgressDialog();

		if (dialogIsOpen)
			return;

		if (viewBinding.noAppConfigView.getRoot().getVisibility() == View.VISIBLE)
			return;

		downloadProgressDialog = new ProgressDialog(this);
		downloadProgressDialog.setIndeterminate(true);
		downloadProgressDialog.setMessage(message);
		if (issueIdentifier != null) {
			downloadProgressDialog.setOnCancelListener(
				dialog -> StartPageActivity.cancelIssueDownload(issueIdentifier, dialog));
		}
		downloadProgressDialog.show();
	}

	private static void cancelIssueDownload(IssueIdentifier issueIdentifier, DialogInterface dialog) {
        IssueDownloadService.cancelJob(issueIdentifier);
    }

	/**
	 * Synchronized on the activity, like the OpenIssueEvent handler. It is safe to call
	 * repeatedly, because the field is nulled after dismissal.
	 */
	public synchronized void hideProgressDialog() {
		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
			downloadProgressDialog = null;
		}
	}

	/**
	 * The view model decides what to show; handleStartPageUiEvent is where subscription and
	 * purchase side effects become dialogs.
	 */
	private void showAccessDialog(IssueInfo issueIdentifier, Runnable onRetryCallback) {
		if (dialogIsOpen)
			return;

		viewModel.getValue().showAccessDialog(issueIdentifier, onRetryCallback);
	}

	public void showSubscriptionDialog() {
		SubscriptionModalDialog dialog = SubscriptionModalDialog.newInstance();
		dialog.show(this);
	}

	/**
	 * issueInfo must not be null here. The method sets dialogIsOpen itself before showing, and the
	 * flag is cleared only through setDialogIsOpen. Nothing opens while a billing purchase is
	 * already in progress.
	 */
	public void showPurchaseDialog(IssueInfo issueInfo, Runnable onRetryCallback) {
		if (dialogIsOpen || BillingManager.getInstance().isPurchaseInProgress())
			return;

		dialogIsOpen = true;
		PurchaseModalDialog dialog = PurchaseModalDialog.newInstance(
			issueInfo.getIdentifier(),
			issueInfo.thumbnail,
			issueInfo.name,
			onRetryCallback
		);
		dialog.show(this);
	}

	/**
	 * The scope ends at ON_STOP rather than the default, so a result is still delivered while the
	 * activity is only paused. The doFinally log runs on success, error or disposal.
	 */
	@Override
	public void initiatePurchaseFlow(ProductDetails product, String offer, IssueIdentifier issueIdentifier) {
		Single purchaseFlow = BillingManager.getInstance().initiatePurchaseFlow(this, issueIdentifier, product, offer);
		Scheduler mainThread = AndroidSchedulers.mainThread();
		Single onMainThread = purchaseFlow.observeOn(mainThread);
		Single loggedPurchaseFlow = onMainThread.doFinally(() -> Logger.debug());
		Lifecycle.Event untilEvent = Lifecycle.Event.ON_STOP;
		Lifecycle lifecycle = getLifecycle();
		AutoDisposeConverter<Object> scope = AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycle, untilEvent));
		((SingleSubscribeProxy) loggedPurchaseFlow.to(scope)).subscribe(
			result -> onPurchaseCompleted((PurchaseResult) result),
			e -> onPurchaseFlowError(product, (Throwable) e)
		);
	}

	/**
	 * A completed purchase opens the purchased issue through the download service.
	 */
	private static void onPurchaseCompleted(PurchaseResult result) {
		Logger.debug(result);
		IssueDownloadService.forIssue(result.getIssueIdentifier()).open();
	}

	/**
	 * Only validation failures show a snackbar and hide the progress dialog; other errors are only
	 * logged with the product id.
	 */
	private void onPurchaseFlowError(ProductDetails product, Throwable e) {
		Logger.warn(product.getProductId());
		if (e instanceof PurchaseValidationException) {
			SnackBarHelper.showSnackBar(getString(R.string.an_error_occurred));
			hideProgressDialog();
		}
	}

	/**
	 * Pairs with the registration in onResume, so event handlers never run while paused.
	 */
	@Override
	public void onPause() {
		hideProgressDialog();
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override public void hideAudioPlayer() {
		viewBinding.audioPlayer.animateHide();
	}

	@Override public void showAudioPlayer() {
		viewBinding.audioPlayer.animateAppear();
	}

	private void showCmpIntro(Boolean b) {
		if (b) {
			ConsentManagementModuleHolder.displayCmpIntroDialog(this);
		}
	}

	/**
	 * Every model, error or success, first hides the loading dialog opened by runSplashEnd or
	 * elsewhere.
	 */
	private void applyStartPageModel(StartPageModel startPageModel) {
		hideProgressDialog();
		setupStartPage(startPageModel);
	}

	/**
	 * Destination types not listed here are ignored.
	 */
	private void runStartPageDestinationNow(StartPageDestination startPageDestination) {
		if (startPageDestination instanceof StartPageDestination.Tab) {
			int index = ((StartPageDestination.Tab) startPageDestination).getIndex();
			selectTabInTabLayout(index);
		} else if (startPageDestination instanceof StartPageDestination.CustomTab) {
			StartPageDestination.CustomTab customTab = (StartPageDestination.CustomTab) startPageDestination;
			navigateToCustomTab(customTab.getIndex(), customTab.getLink());
		} else if (startPageDestination instanceof StartPageDestination.Screen) {
			StartPageDestination.Screen screen = (StartPageDestination.Screen) startPageDestination;
			navigateToDeeplink(screen.getDestination());
		} else if (startPageDestination instanceof StartPageDestination.Replica) {
			StartPageDestination.Replica replica = (StartPageDestination.Replica) startPageDestination;
			ReplicaNavigationHelper.INSTANCE.openIssue(
				replica.getContextIssueIdentifier(),
				replica.getIssue(),
				replica.getPartId(),
				replica.getPageNr(),
				replica.getSearchBoxes(),
				replica.getReplicaDestination(),
				this
			);
		}
	}

	private void openPendingIssueNow(
		IssueIdentifier issueIdentifier,
		Issue issue,
		int partId,
		int articleId,
		int pageNr
	) {
		ReplicaNavigationHelper.INSTANCE.openIssue(
			issueIdentifier,
			issue,
			partId,
			articleId,
			pageNr,
			this
		);
	}

	/**
	 * An out-of-range index is logged and ignored. After the tab is selected, the link loads
	 * straight away if the page's fragment exists. Otherwise a one-shot attach listener waits for
	 * a WebFragment with that page's tag, removes itself and loads the URL. A fragment that is not
	 * a WebFragment only gets logged.
	 */
	private void navigateToCustomTab(int tabIndex, Uri link) {
		if (viewBinding == null)
			return;

		if (tabIndex < 0 || tabIndex >= startPageFragmentsAdapter.getItemCount()) {
			Logger.error(tabIndex);
			return;
		}

		selectTabInTabLayout(tabIndex);
		if (link != null) {
			final Fragment fragmentByPosition =
				startPageFragmentsAdapter.getFragmentByPosition(tabIndex);
			if (fragmentByPosition != null) {
				if (fragmentByPosition instanceof WebFragment) {
					((WebFragment) fragmentByPosition).loadUrl(link.toString());
				} else {
					Logger.error(tabIndex);
				}
			} else {
				String fragmentTag = startPageFragmentsAdapter.getFragmentTagByPosition(tabIndex);
				FragmentManager fm = getSupportFragmentManager();
				fm.addFragmentOnAttachListener(new FragmentOnAttachListener() {
					@Override
					public void onAttachFragment(
						FragmentManager fragmentManager, Fragment fragment
					) {
						if (fragment instanceof WebFragment) {
							WebFragment webFragment = (WebFragment) fragment;
							if (webFragment.getTag() != null && webFragment.getTag().equals(fragmentTag)) {
								// Only do this once for first attached fragment!
								fragmentManager.removeFragmentOnAttachListener(this);
								webFragment.loadUrl(link.toString());
							}
						}
					}
				});
			}
		}
	}

	private void openTitlePickerDestination(Destination.ChooseTitle destination) {
		showTitlePickerFragment();
	}

	/**
	 * Switches to the title page tab first. A launch happens only if a TitlesOverviewFragment is
	 * already in the activity's fragment manager.
	 */
	private void openTitleNow(Destination.Title destination) {
		setStartPageFragmentFromTabType(TabPage.TabPageType.TITLE_PAGE);

		TitlesOverviewFragment titlesOverviewFragment = getTitleOverviewFragment();
		if (titlesOverviewFragment != null)
			titlesOverviewFragment.launchOpenTitle(destination.getTitleId());
	}

	/**
	 * Posting to the pager's queue runs the navigation on a later main-loop pass, after the
	 * current destination handling and anything already queued.
	 */
	private void openPodcastDestination(Destination.PodcastChannel destination) {
		viewBinding.viewPager.post(() -> {
			openPodcastNow(destination);
		});
	}

	private void navigateToDeeplink(ScreenDestination schemeDestination) {
		if (schemeDestination instanceof Destination.SectionPage) {
			openSectionPageDestination((Destination.SectionPage) schemeDestination);
		} else if (schemeDestination instanceof Destination.ChooseTitle) {
			openTitlePickerDestination((Destination.ChooseTitle) schemeDestination);
		} else if (schemeDestination instanceof Destination.Title) {
			openTitleDestination((Destination.Title) schemeDestination);
		} else if (schemeDestination instanceof Destination.PodcastChannel) {
			openPodcastDestination((Destination.PodcastChannel) schemeDestination);
		} else if (schemeDestination instanceof Destination.PodcastChannelEpisode) {
			openPodcastEpisodeDestination((Destination.PodcastChannelEpisode) schemeDestination);
		}
	}

	/**
	 * NOTE: not implemented
	 * @param schemeDestination
	 */
	private void openSectionPageDestination(Destination.SectionPage schemeDestination) {
	}

	private void openTitleDestination(Destination.Title schemeDestination) {
		viewBinding.viewPager.post(() -> {
			openTitleNow(schemeDestination);
		});
	}

	/**
	 * With a podcasts tab, the tab is selected and details open on top of it. Otherwise the
	 * browser and details are started as one stack, so back from details lands in the browser.
	 */
	private void openPodcastNow(Destination.PodcastChannel destination) {
		if (containsTab(TabPage.TabPageType.PODCASTS)) {
			setStartPageFragmentFromTabType(TabPage.TabPageType.PODCASTS);
			PodcastDetailsActivity.Companion.startPodcastDetailsActivity(this, destination.getChannelSlug());
		} else {
			startActivities(new Intent[]{
				PodcastBrowserActivity.Companion.podcastBrowserIntent(this),
				PodcastDetailsActivity.Companion.podcastDetailsIntent(this, destination.getChannelSlug())
			});
		}
	}

	private void openPodcastEpisodeDestination(Destination.PodcastChannelEpisode destination) {
		viewBinding.viewPager.post(() -> {
			openPodcastEpisodeNow(destination);
		});
	}

	/**
	 * Same split as openPodcastNow, with the episode screen on top; the two empty strings and the
	 * null are passed as they stand.
	 */
	private void openPodcastEpisodeNow(Destination.PodcastChannelEpisode destination) {
		if (containsTab(TabPage.TabPageType.PODCASTS)) {
			setStartPageFragmentFromTabType(TabPage.TabPageType.PODCASTS);

			Intent podcastDetailIntent =
				PodcastDetailsActivity.Companion.podcastDetailsIntent(this, destination.getChannelSlug());
			Intent podcastEpisodeActivity =
				PodcastEpisodeActivity.Companion.podcastEpisodeIntent(this, destination.getChannelSlug(), "", "", destination.getEpisodeSlug(), null);

			startActivities(new Intent[]{podcastDetailIntent, podcastEpisodeActivity});
		} else {
			Intent podcastBrowserActivity =
				PodcastBrowserActivity.Companion.podcastBrowserIntent(this);
			Intent podcastDetailIntent =
				PodcastDetailsActivity.Companion.podcastDetailsIntent(this, destination.getChannelSlug());
			Intent podcastEpisodeActivity =
				PodcastEpisodeActivity.Companion.podcastEpisodeIntent(this, destination.getChannelSlug(), "", "", destination.getEpisodeSlug(), null);

			startActivities(new Intent[]{podcastBrowserActivity, podcastDetailIntent, podcastEpisodeActivity});
		}
	}

	/**
	 * Only a position greater than 0 counts as present, so a negative "not found" position gives
	 * false, and so does a tab at position 0.
	 */
	private boolean containsTab(TabPage.TabPageType tabType) {
		return startPageFragmentsAdapter.getPositionFromTabType(tabType) > 0;
	}

	/**
	 * Uses the in-app podcasts tab when one counts as present; otherwise it starts the standalone
	 * browser.
	 */
	public void openPodcastBrowser() {
		if (containsTab(TabPage.TabPageType.PODCASTS)) {
			setStartPageFragmentFromTabType(TabPage.TabPageType.PODCASTS);
		} else {
			startActivity(PodcastBrowserActivity.Companion.podcastBrowserIntent(this));
		}
	}

	/**
	 * Removal goes through the view model, whose remove flow then reaches
	 * removeInstructionsFragment.
	 */
	public void startRemoveInstructionsFragmentFlow() {
		viewModel.getValue().removeInstructionsPage();
	}

	/**
	 * Uses the custom alert layout: the message gets the regular Lato face and the
	 * server-unavailable text, and the title is set to 10 sp converted to pixels. The OK button
	 * dismisses the dialog that show() returned.
	 */
	private void displayAudioErrorAlertDialog() {
		View customView = LayoutInflater.from(this).inflate(se.synenia.media.reader.R.layout
			.dialog_alert, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		TextView titleTextView = (TextView) customView.findViewById(se.synenia.media.reader.R.id.title_label);
		TextView message = (TextView) customView.findViewById(se.synenia.media.reader.R.id.message_label);
		Font latoFont = Font.LATO;
		message.setTypeface(latoFont.getTypeface(this, FontWeight.REGULAR));
		message.setText(R.string.connection_error_server_unavailable);
		titleTextView.setTextSize((float) ViewUtils.spToPx(10));
		dialogBuilder.setView(customView);
		AlertDialog alertDialog = dialogBuilder.show();
		customView.findViewById(se.synenia.media.reader.R.id.ok_button).setOnClickListener(
			v -> StartPageActivity.dismissAudioErrorDialog(alertDialog));
	}

	private static void dismissAudioErrorDialog(AlertDialog alertDialog) {
        alertDialog.dismiss();
    }

	/**
	 * An error model goes to handleStartPageConfigFetchingError and leaves the last success in
	 * place. A success is stored, marks the config as updated, recolours the status bar, prunes
	 * old issues, fetches issue lists, and on the first success wires the pager and tab bar.
	 */
	private void setupStartPage(StartPageModel startPageModel) {

		if (startPageModel.isError()) {
			handleStartPageConfigFetchingError();
			return;
		}

		this.successStartPageModel = (StartPageModel.Success) startPageModel;
		long startMicroTime = System.nanoTime();
		appConfigUpdated = true;
		// The status bar takes the resolved top bar colour darkened by a factor of 0.15.
		setStatusBarColor(
			ColorUtils.darken(
				successStartPageModel.getTopBarBackgroundColor().resolveColor(this),
				0.15
			)
		);

		StartPageData data = successStartPageModel.getStartPageData();

		if (data != null) {
			// Old issues are deleted on a background dispatch, with the title ids currently in the
			// cache.
			List<Integer> titleIds = TitleCache.getTitleIds();
			Dispatch.async.bg(new DeleteOldIssuesJob(titleIds));
		}


		checkTitlesToDownload(data);

		// Runs only once per activity instance; later successful models skip this block.
		if (!viewPagerIsSet) {
			// A connected device posts InternetRestoredEvent once, when the tabs are first built.
			if (ConnectivityUtils.isConnectedToInternet())
				InternetRestoredEvent.post();

			StartPageModel.Success.TabPagesModel tabPagesModel =
				successStartPageModel.getTabPagesModel();
			startPageFragmentsAdapter.setTabPages(tabPagesModel.getTabPages());
			// The callbacks return Unit because the controller takes Kotlin function types: tab
			// selection goes through selectTabById and reselection through reselectTab.
			startPageTabsController =
				new StartPageTabsController(this, viewBinding.tabBar,
					this::selectTabById,
					this::reselectTab
				);

			startPageTabsController.setupTabBar(tabPagesModel);

			// Only the selected page keeps its descendants focusable
			ViewPager2 viewPager = viewBinding.viewPager;
			// Only bound view holders are updated: the selected page lets its descendants take
			// focus, and the others block them. Any failure, such as the pager's first child not
			// being a RecyclerView, is logged, so the tab bar's checked item is still updated
			// afterwards.
			ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
				@Override
				public void onPageSelected(int position) {
					try {
						RecyclerView recyclerView = (RecyclerView) viewBinding.viewPager.getChildAt(0);
						RecyclerView.Adapter adapter = viewBinding.viewPager.getAdapter();
						if (recyclerView != null && adapter != null) {
							for (int i = 0; i < adapter.getItemCount(); ++i) {
								RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
								if (viewHolder == null) {
									continue;
								}
								boolean isSelectedPage = i == position;
								ViewGroup page = (ViewGroup) viewHolder.itemView;
								if (isSelectedPage) {
									page.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
								} else {
									page.setDescendantFocusability(
										ViewGroup.FOCUS_BLOCK_DESCENDANTS | ViewGroup.FOCUS_BEFORE_DESCENDANTS
									);
								}
							}
						}
					} catch (Exception e) {
						Logger.warn();
					}

					startPageTabsController.checkMenuItem(position);
				}
			};
			viewPager.registerOnPageChangeCallback(onPageChangeCallback);

			viewPagerIsSet = true;
			// A tab requested before setup is applied now that the adapter knows the tab pages.
			if (pendingOpenTabType != null) {
				setStartPageFragmentFromTabType(pendingOpenTabType);
				pendingOpenTabType = null;
			}
		}
		long stopMicroTime = System.nanoTime();
		// Elapsed nanoseconds go to microseconds and are then divided by 1000f, which gives
		// milliseconds as a float. Example: 2,500,000 ns becomes 2500 µs, logged as 2.5.
		Logger.debug(TimeUnit.NANOSECONDS.toMicros(stopMicroTime - startMicroTime) / 1000f);
	}

	private Unit selectTabById(String tabId) {
		setStartPageFragmentFromTabId(tabId);
		return Unit.INSTANCE;
	}

	private Unit reselectTab(String id) {
		handleTabReselected(id);
		return Unit.INSTANCE;
	}

	/**
	 * Only fragments implementing ReselectableTab react to a tap on the already selected tab.
	 */
	private void handleTabReselected(String id) {
		Fragment selectedFragment =
			startPageFragmentsAdapter.getFragmentById(id);
		if (selectedFragment instanceof ReselectableTab) {
			((ReselectableTab) selectedFragment).onReselected();
		}
	}

	/**
	 * Returns null when the page's fragment does not exist yet or is not a WebFragment.
	 */
	private WebFragment getCustomTabFragment(int position) {
		Fragment fragment =
			startPageFragmentsAdapter.getFragmentByPosition(position);
		if (fragment instanceof WebFragment) {
			return ((WebFragment) fragment);
		} else {
			return null;
		}
	}

	/**
	 * Once the tabs exist, a failed refresh keeps them and only posts a no-internet event. Before
	 * that, the full-screen no-config view is shown instead.
	 */
	private void handleStartPageConfigFetchingError() {
		if (viewPagerIsSet) {
			sendNoInternetEvent();
		} else {
			setupNoAppconfigView();
		}
	}

	private void sendNoInternetEvent() {
		EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
	}

	/**
	 * Making the view visible also blocks showProgressDialog until retryAppConfig hides it again.
	 */
	private void setupNoAppconfigView() {
		Font latoFont = Font.LATO;

		// NO INTERNET TEXT
		Typeface regularTypeFace = latoFont.getTypeface(this, FontWeight.REGULAR);
		Typeface boldTypeFace = latoFont.getTypeface(this, FontWeight.BOLD);
		viewBinding.noAppConfigView.noInternetText.setTypeface(boldTypeFace);

		// RETRY INSTRUCTION TEXT
		viewBinding.noAppConfigView.retryInstructionsText.setTypeface(regularTypeFace);
		viewBinding.noAppConfigView.getRoot().setVisibility(View.VISIBLE);
		
		// RETRY HYPERLINK
		viewBinding.noAppConfigView.retryText.setTypeface(latoFont.getTypeface(this, FontWeight.REGULAR));
		viewBinding.noAppConfigView.retryText.setOnClickListener(this::retryAppConfig);
		// Without a configuration there are no tabs for My content to open.
		viewBinding.noAppConfigView.myContentButton.setVisibility(View.GONE);
	}

	/**
	 * The view is hidden right away; if the retry fails, a new error model shows it again through
	 * setupStartPage.
	 */
	private void retryAppConfig(View v) {
		viewModel.getValue()
			.retryClicked();
		viewBinding.noAppConfigView.getRoot().setVisibility(View.GONE);
	}

	/**
	 * Only the Play services error dialog's request code is intercepted; every other code, such as
	 * the article reader's 1, goes to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
			retryProviderInstall = true;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Error code 101 shows the no-browser message and 100 the general failure message; any other
	 * code shows no snackbar. On every error, the current authority is told the login activity
	 * failed, provided it is an OAuthAuthority.
	 */
	private void onLoginResult(OAuthActivity.LoginResult result) {
		if (result instanceof OAuthActivity.LoginResult.Success) {
			Logger.info();
		} else if (result instanceof OAuthActivity.LoginResult.Error) {
			int errorMessageId = 0;
			int errorCode = ((OAuthActivity.LoginResult.Error) result).getErrorCode();
			Logger.error(errorCode);
			if (errorCode == 101) {
				errorMessageId = R.string.login_failed_no_browser;
				SnackBarHelper.showSnackBar(getString(errorMessageId));
			} else if (errorCode == 100) {
				errorMessageId = R.string.login_failed_general;
				SnackBarHelper.showSnackBar(getString(errorMessageId));
			}

			BaseAuthority latestRequestOAuthAuthority = AuthorityFactory.getAuthority();

			if (latestRequestOAuthAuthority instanceof OAuthAuthority)
				((OAuthAuthority) latestRequestOAuthAuthority).loginActivityError();
		}
	}

	/**
	 * The result goes to whatever authority AuthorityFactory currently returns, with request code
	 * 0 and the launcher's result code and data.
	 */
	private static void onAuthorityResult(ActivityResult result) {
		BaseAuthority authorityToExecuteResultOn = AuthorityFactory.getAuthority();
		authorityToExecuteResultOn.onResult(0,
			result.getResultCode(),
			result.getData()
		);
	}

}
