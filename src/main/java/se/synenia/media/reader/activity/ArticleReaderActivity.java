/*
 * Hosts the article reader: a pager over an issue's pages, a second pager overlaid for one
 * article, top and bottom bars, an article list, a mini audio player and text-to-speech controls.
 * onCreate restores state from the saved bundle or the intent extras, then creates the view
 * models, the reader and the issue's pages, builds the views, and subscribes to the title,
 * article-list and selection streams under the lifecycle scope. The current reader settings sit in
 * an atomic reference that is set at start and replaced on each settings-changed event, and
 * theming, nav bar visibility and media-button handling all read it. Play/pause state is taken
 * from which button is visible, and the buttons, media-button events and key events all lead to
 * the reader's start and stop calls.
 */
package se.synenia.media.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.articlereader.AnimateBetweenPagers;
import se.synenia.media.reader.activity.articlereader.OnArticlePageChangeListener;
import se.synenia.media.reader.adapter.ReaderPagerAdapter;
import se.synenia.media.reader.audio.AudioPlayerHostScrollListener;
import se.synenia.media.reader.audio.AudioPlayerVIewExtKt;
import se.synenia.media.reader.audio.AudioPlayerView;
import se.synenia.media.reader.audio.AudioPlayerViewModel;
import se.synenia.media.reader.base.service.MediaButtonAnnouncer;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.databinding.ActivityReaderBinding;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.event.MediaButtonEvent;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.fragment.HtmlViewPageFragment;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.job.ShareArticleJob;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.screens.articlereader.ArticleReaderViewModel;
import se.synenia.media.reader.talkbackmanager.TalkbackManagerKt;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.ColorMapperKt;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.IssueTitleFinder;
import se.synenia.media.reader.utils.IssueUtil;
import se.synenia.media.reader.utils.ParametrizedRunnable;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.media.reader.widget.DotIndicator;
import se.synenia.media.reader.widget.ReaderPager;
import se.synenia.media.reader.widget.TtsSpeedSelector;
import se.synenia.prenly.domain.model.Article;
import se.synenia.prenly.domain.model.HttpError;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.PageInfo;
import se.synenia.prenly.domain.model.ReadingMode;
import se.synenia.prenly.domain.model.Section;
import se.synenia.prenly.domain.model.TemplateInfo;
import se.synenia.prenly.domain.model.Title;
import se.synenia.prenly.domain.model.net.DataResult;
import se.synenia.tts.TtsService;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

/**
 * Builds on the template reading-mode base class, using its init, setState, setCurrentPage,
 * getIssue and getContextIssue, and assigning its viewPager field in setUpViews.
 */
public class ArticleReaderActivity extends TemplateReadingModeActivity {
    /**
     * Title and issue ids are written in onSaveInstanceState only when an issue is present.
     */
    private static final String STATE_TITLE_ID = "title_id";
    private static final String STATE_ISSUE_ID = "issue_id";
    /**
     * Article id to show
     */
    private static final String STATE_ARTICLE_ID = "article_id";
    /**
     * Article page item to show
     */
    private static final String STATE_CURRENT_ITEM = "current_item";
    /**
     * The id of the subArticle to scroll to
     */
    private static final String STATE_SUB_ARTICLE_ID = "sub_article_id";
    /**
     * Boolean intent extra. It is passed on to the view model only on a fresh start, so a
     * recreated activity does not request it again.
     */
    private static final String STATE_LOG_PUBLICATION_OPEN = "log_publication_open";

    /**
     * Registered for media button events in initVariables and unregistered in onDestroy, so both
     * fields must stay set for the activity's lifetime.
     */
    private AudioManager mAudioManager;
    private ComponentName mReceiverComponent;

    /**
     * Lifecycle scope for AutoDispose. Each subscription is disposed at the lifecycle event
     * matching the one it was made in: onCreate subscriptions end at onDestroy, and onStart ones
     * end at onStop.
     */
    protected AndroidLifecycleScopeProvider scope;
    private TitleManager titleManager;
    private ActivityReaderBinding binding;
    private ArticleReaderViewModel articleReaderViewModel;
    private AudioPlayerViewModel audioPlayerViewModel;
    /**
     * Drives the crossfade between the main pager and the secondary single-article pager. A value
     * of 1.0 means the single article is shown and 0.0 means it is hidden.
     */
    private AnimatedValue pagerAnimator;
    /**
     * Stays null until setUpViews runs. setState and onResume check for null before using it.
     */
    private ReaderPagerAdapter adapter = null;
    private Reader reader = null;
    private TtsSpeedSelector ttsSpeedSelector = null;
    /**
     * Set in onDestroy so that showSingleArticle stops making fragment transactions after
     * destruction.
     */
    private boolean destroyed = false;

    /**
     * The reader settings currently applied
     */
    private final AtomicReference<ReaderSettingsValues> settings =
            new AtomicReference<>(null);

    /**
     * The scope is built in the constructor so that it already exists when onCreate starts
     * subscribing.
     */
    public ArticleReaderActivity() {
        this.scope = AndroidLifecycleScopeProvider.from(this);
    }

    private Issue issue;

    /**
     * Works as a one-shot flag. onCreate sets it from the issue, and onTitleListFetched resets it
     * to -1 once the TTS language is set, so later title emissions do nothing.
     */
    private int titleId = -1;

    /**
     * ID of the article to scroll to when the view is opened.
     */
    private int articleId = -1;
    /**
     * The item to show.
     */
    private int currentItem = -1;

    /**
     * Starts a title reload. The loaded titles themselves arrive through the observeTitles
     * subscription in onCreate, so this subscriber only looks at the result's error, on the main
     * thread.
     */
    private void fetchTitles() {
        Observable titlesStream = titleManager.loadTitles()
                .observeOn(AndroidSchedulers.mainThread());

        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(scope)
                .apply(titlesStream))
                .subscribe(result -> {
                    Throwable error = ((DataResult) result).error;
                    if (error != null) {
                        handleError(error);
                    }
                });
    }

    /**
     * Access-denied errors become an event on the bus and I/O errors are logged as warnings. Any
     * other error type is dropped without a trace.
     */
    private void handleError(Throwable t) {
        if (t instanceof HttpError.AccessDeniedError) {
            EventBus.getDefault().post(new AccessDeniedEvent(null, t.getMessage(), null));
        } else if (t instanceof IOException) {
            Timber.w(t);
        }
    }

    /**
     * Error callback for the media button stream, so a stream failure is logged instead of being
     * thrown.
     */
    private static void onStreamError(Throwable e) {
        Timber.e(e);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityReaderBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Saved state takes priority over the launch extras, so after recreation the saved current
        // item and article are restored rather than the ones first requested.
        if (savedInstanceState != null) {
            setState(savedInstanceState);
        } else {
            setState(getIntent().getExtras());
        }

        // Only on a fresh launch with a sub article in the extras, so a recreated activity does
        // not scroll to the sub article again.
        if (getIntent().hasExtra(STATE_SUB_ARTICLE_ID) && savedInstanceState == null) {
            // Scroll right away to the sub article
            int subArticleId = getIntent().getIntExtra(STATE_SUB_ARTICLE_ID, -1);
            if (subArticleId != -1) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                // Waits until the page fragment for the target article has a view, because
                // scrollToArticle needs it. The articleId field is read when the callback fires,
                // so the value that setUpViews resolves is the one compared.
                FragmentManager.FragmentLifecycleCallbacks callbacks = new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(
                            FragmentManager fm,
                            Fragment f,
                            View v,
                            Bundle savedInstanceState
                    ) {
                        if (f instanceof ReaderPageFragment) {
                            ReaderPageFragment fragment = (ReaderPageFragment) f;
                            if (fragment.getArticleId() == articleId) {
                                // Unregisters before scrolling, so the scroll happens once even if
                                // the fragment's view is created again later.
                                fm.unregisterFragmentLifecycleCallbacks(this);
                                // The fragment's view exists now, scroll to the sub article
                                fragment.scrollToArticle(subArticleId);
                            }
                        }
                    }
                };

                // Not recursive: only fragments attached directly to this activity's fragment
                // manager are observed.
                supportFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false);
            }
        }

        super.init();

        // freshStart is true only when there is no saved state. It controls both the
        // publication-open flag and whether this is a first launch.
        initVariables(savedInstanceState == null);

        // Settings are stored before any media button subscription exists, because the handlers
        // call settings.get() without a null check.
        final ReaderSettingsValues startingValues = ReaderSettingsDialog.getValues(this);
        settings.set(startingValues);

        Observable titlesStream = titleManager.observeTitles();

        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(scope)
                .apply(titlesStream))
                .subscribe(titles -> onTitleListFetched((List<Title>) titles));

        // The issue is resolved in initVariables, so this must come after it. It arms the one-shot
        // language lookup in onTitleListFetched.
        titleId = issue.getTitleId();

        fetchTitles();

        // Template info is attached to the issue before createPages, and pages are created before
        // setUpViews builds the adapter over them.
        List<TemplateInfo> templateInfoList =
                TemplateInfoDataSource.getTemplateInfoList(issue.getTitleId());
        issue.setTemplateInfoList(templateInfoList);
        issue.createPages();

        setUpViews();

        // Must run after setUpViews, because it uses ttsSpeedSelector and the adapter, and both
        // are created there.
        applyReaderThemeAttributes(startingValues);

        if (reader != null && isReading()) {
            // start TTS again if we have been reading
            reader.startReading();
        }

        // Observe article list & currently selected article
        Observable articleListState = articleReaderViewModel.getArticleListState();
        // This local name shadows the articleId field. From here to the end of onCreate, articleId
        // means the selection stream, not the int field.
        Observable articleId = articleReaderViewModel.getCurrentlySelectedArticleId();

        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(scope)
                .apply(articleListState))
                .subscribe(state -> binding.articleList.listState((ArticleReaderViewModel.ArticleListState) state));

        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(scope)
                .apply(articleId))
                .subscribe(selectedArticleId -> onArticleSelected((Integer) selectedArticleId));
    }

    /**
     * Ignored while TTS is disabled. Otherwise the toggle is posted to the main thread, and the
     * event is then removed as a sticky event so it is not handled again.
     */
    public void onEventMainThread(MediaButtonEvent event) {
        if (!settings.get().isTtsEnabled()) {
            return;
        }

        Dispatch.async.main(() -> {
            handleMediaButtonToggle();
            EventBus.getDefault().removeStickyEvent(event);
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribed on each start and disposed at the matching stop. Every emission is turned
        // into a MediaButtonEvent, so it goes through the same TTS check and toggle as bus events.
        Observable mediaButtonStream = MediaButtonAnnouncer.INSTANCE.getEventsStream()
                .observeOn(AndroidSchedulers.mainThread());

        ((ObservableSubscribeProxy) AutoDispose.autoDisposable(scope)
                .apply(mediaButtonStream))
                .subscribe(it -> {
                    onEventMainThread(new MediaButtonEvent());
                }, error -> onStreamError((Throwable) error));
    }

    /**
     * The new values are stored before re-theming, so later media-button and nav bar checks see
     * the current TTS setting.
     */
    public void onEventMainThread(ReaderTextSettingsChangedEvent event) {
        settings.set(event.values);
        applyReaderThemeAttributes(event.values);
    }

    /**
     * Only the controls change here; the reader itself is not told to stop.
     */
    public void onEventMainThread(Reader.UrlSpanClickedEvent event) {
        // Reset the controls to the play state
        showPlayButton();
    }

    /**
     * Resolves the foreground and bar background colors from the display mode and applies them to
     * every bar control, to the TTS speed popup, to the article list and to the mini player.
     * Dividers use the foreground color with alpha 0.2. It needs ttsSpeedSelector and the adapter,
     * so it must not run before setUpViews.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void applyReaderThemeAttributes(@NonNull ReaderSettingsValues values) {
        int foregroundColor = values.getDisplayMode()
                .getColor(DisplayMode.ColorType.foregroundColor, this);
        findViewById(R.id.bottom_bar_divider)
                .setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));

        int backgroundColor = values.getDisplayMode()
                .getColor(DisplayMode.ColorType.barBackgroundColor,
                        this);
        binding.topBar.setBackgroundColor(backgroundColor);
        binding.navigationBar.setBackgroundColor(backgroundColor);

        binding.closeButton.setColor(foregroundColor);
        binding.articleListOpenButton.setColor(foregroundColor);
        binding.fontSettings.setColor(foregroundColor);
        binding.playButton.setColorFilter(foregroundColor);
        binding.pauseButton.setColorFilter(foregroundColor);
        binding.forwardButton.setColorFilter(foregroundColor);
        binding.rewindButton.setColorFilter(foregroundColor);
        binding.sectionNameLabel.setTextColor(foregroundColor);
        binding.ttsSpeedIndicator.setTextColor(foregroundColor);
        binding.dotIndicator.setDefaultColor(foregroundColor);
        binding.topBarDivider.setBackgroundColor(ColorUtils.setAlpha(foregroundColor, 0.2f));

        ttsSpeedSelector.setBackgroundColor(
                ResourcesCompat.getColor(getResources(),
                        values.getDisplayMode().getTtsSpeedPopupBackground(),
                        null));
        ttsSpeedSelector.setDividerColor(
                ResourcesCompat.getColor(getResources(),
                        values.getDisplayMode().getTtsSpeedPopupDividerColor(),
                        null));
        ttsSpeedSelector.setTextColor(
                ResourcesCompat.getColor(getResources(),
                        values.getDisplayMode().getTtsSpeedPopupTextColor(), null));
        // The nav bar with the TTS controls shows only when TTS is enabled and the current page is
        // not an HTML page. Hiding it also pauses reading, through setNavbarVisible.
        setNavbarVisible(values.isTtsEnabled() && !isShowingHtmlPage());

        binding.articleList.setColorsForReaderSettings(values);
        applyThemeOnMiniAudioPlayer(values.getDisplayMode());
    }

    /**
     * Passes color resource ids, not resolved colors, to the player for the normal, inverted and
     * sepia modes. Any other display mode returns early and leaves the player's colors as they
     * were.
     */
    private void applyThemeOnMiniAudioPlayer(@NonNull DisplayMode displayMode) {
        AudioPlayerView view;
        int bgColor;
        int fgColor;
        if (displayMode == DisplayMode.NORMAL) {
            view = binding.audioPlayer;
            bgColor = R.color.normal_theme_mini_audio_player_background;
            fgColor = R.color.normal_theme_mini_audio_player_foreground;
        } else if (displayMode == DisplayMode.INVERTED) {
            view = binding.audioPlayer;
            bgColor = R.color.inverted_theme_mini_audio_player_background;
            fgColor = R.color.inverted_theme_mini_audio_player_foreground;
        } else if (displayMode == DisplayMode.SEPIA) {
            view = binding.audioPlayer;
            bgColor = R.color.sepia_theme_mini_audio_player_background;
            fgColor = R.color.sepia_theme_mini_audio_player_foreground;
        } else {
            return;
        }
        view.applyThemeColor(bgColor, fgColor);
    }

    /**
     * replaceExtras makes the bundle the intent's only extras. The sub-article id is written only
     * when non-null, so onCreate's hasExtra check tells whether one was requested.
     */
    public static Intent buildActivityIntent(Context context,
                                             IssueIdentifier contextIssue,
                                             IssueIdentifier issue,
                                             int articleId,
                                             Integer subArticleId,
                                             Boolean logPublicationOpen) {
        Bundle bundle = new Bundle();
        IssueContainer.putExtras(bundle, contextIssue, issue);
        bundle.putInt(STATE_ARTICLE_ID, articleId);
        bundle.putBoolean(STATE_LOG_PUBLICATION_OPEN, logPublicationOpen);
        if (subArticleId != null) {
            bundle.putInt(STATE_SUB_ARTICLE_ID, subArticleId);
        }
        return new Intent(context, ArticleReaderActivity.class).replaceExtras(bundle);
    }

    /**
     * Restores the list button and the dot indicator, then animates the pager crossfade from 1.0
     * back to 0.0 over 0.6.
     */
    private void hideSingleArticleViews() {
        binding.articleListOpenButton.setVisibility(View.VISIBLE);
        binding.dotIndicator.setVisibility(View.VISIBLE);
        pagerAnimator.from(1.0)
                .to(0.0, 0.6)
                .animate();
    }

    /**
     * The view models come from ViewModelProvider, so they survive recreation. The issue is read
     * from the base class after setState has run. The publication-open flag is passed as true only
     * on a fresh start when the intent asked for it.
     */
    private void initVariables(boolean freshStart) {
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        articleReaderViewModel = viewModelProvider.get(ArticleReaderViewModel.class);
        audioPlayerViewModel = viewModelProvider.get(AudioPlayerViewModel.class);

        titleManager = TitleManagerImpl.getInstance();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mReceiverComponent);

        reader = new Reader(this);
        issue = getIssue();
        articleReaderViewModel.setInitialData(issue, articleId,
                freshStart && getIntent().getBooleanExtra(STATE_LOG_PUBLICATION_OPEN, false));
        audioPlayerViewModel.startObservingAudioState();
    }

    /**
     * Requires a non-null adapter. It looks up the fragment at the pager's current position.
     */
    private boolean isShowingHtmlPage() {
        final BaseFragment fragment = adapter.getItem(binding.viewPager.getCurrentItem());
        return fragment instanceof HtmlViewPageFragment;
    }

    /**
     * Jumps without animation, so the page-position updates are done here directly: nav bar and
     * font-settings visibility follow the page type.
     */
    private void onArticleSelected(int articleId) {
        binding.articleList.hideArticleList();

        int articlePageIndex = adapter.getItemPositionByArticleId(articleId);
        binding.viewPager.setCurrentItem(articlePageIndex, false);
        updateViewsForPagePosition(articlePageIndex);
    }

    /**
     * Sets the TTS language from the locale of the first title whose id matches the issue's title.
     * Once titleId is reset to -1, later lists are skipped entirely.
     */
    private synchronized void onTitleListFetched(@NonNull List<Title> titles) {
        if (titleId != -1) {
            for (Title title : titles) {
                if (title.getId() == titleId) {
                    TtsService.setLanguage(title.getLocale());
                    titleId = -1; // Don't set language again
                    break;
                }
            }
        }
    }

    /**
     * Creates a new animator on each call, and each frame requests a layout of the reader layout
     * so the content follows the bar. Hiding slides the bar down by its measured height and then
     * sets it GONE. For example, with height 120 and translation 0 it animates 0 to 120; a second
     * hide sees 120 == 120 and does nothing.
     */
    private void setNavbarVisible(boolean visible) {
        AnimatedValue animatedValue = new AnimatedValue() {
            @Override
            public void onValueUpdated(float value) {
                binding.navigationBar.setTranslationY(value);
                findViewById(R.id.fragment_reader_layout).requestLayout();
            }
        };

        final float translationY = binding.navigationBar.getTranslationY();
        if (visible) {
            binding.navigationBar.setVisibility(View.VISIBLE);
            animatedValue.from(translationY)
                    .to(0.0, 0.2)
                    .animate();
        } else if (translationY != binding.navigationBar.getMeasuredHeight()) {
            animatedValue.from(translationY)
                    .to(binding.navigationBar.getMeasuredHeight(), 0.2)
                    .addEndAction(() -> binding.navigationBar.setVisibility(View.GONE))
                    .animate();
            // Trigger the pause button's click listener, which stops the reader
            binding.pauseButton.callOnClick();
        }
    }

    private void setSectionName(String name) {
        // Upper-cases the name itself, so callers may pass it in any case.
        binding.sectionNameLabel.setText(name.toUpperCase());
    }

    /**
     * Set up TTS buttons
     */
    private void setUpTtsControls() {
        binding.forwardButton.setColorFilter(Color.rgb(72, 72, 72));
        binding.rewindButton.setColorFilter(Color.rgb(72, 72, 72));

        ttsSpeedSelector = new TtsSpeedSelector(this);
        ttsSpeedSelector.setAnchorView(binding.ttsSpeedIndicator);
        // A chosen speed updates the label and its accessibility description, sets the TTS rate,
        // resets the reader's position so reading starts over at the new speed, and stores the
        // rate in preferences.
        ttsSpeedSelector.setOnTtsSpeedSelectedListener(speed -> {
            binding.ttsSpeedIndicator.setText(TtsSpeedSelector.formatTtsSpeedLabel(speed));
            binding.ttsSpeedIndicator.setContentDescription(
                    getString(se.synenia.media.reader.base.R.string.current_speech_rate_open_accessibility_text,
                            TtsSpeedSelector.formatTtsSpeedLabelShort(speed)));
            TtsService.setSpeechRate(speed);
            reader.resetPos(); // Start over with new speed
            Preferences.setSpeechRate(speed);
        });
        binding.ttsSpeedIndicator.setOnClickListener(v -> ttsSpeedSelector.show());
        TalkbackManagerKt.applyButtonRole(binding.ttsSpeedIndicator);

        ttsSpeedSelector.setSelection(Preferences.getSpeechRate());

        binding.playButton.setOnClickListener(view -> {
            showPauseButton();
            reader.startReading();
        });

        // The pause button starts hidden, so isReading() is false until play is pressed.
        binding.pauseButton.setVisibility(View.GONE);
        binding.pauseButton.setOnClickListener(view -> {
            showPlayButton();
            reader.stopReading();
        });

        binding.rewindButton.setOnClickListener(v -> {
            final int currentItem = binding.viewPager.getCurrentItem();
            // Stops at the first page: from item 0 nothing happens.
            if (currentItem > 0) {
                binding.viewPager.setCurrentItem(currentItem - 1, true);
            }
        });

        binding.forwardButton.setOnClickListener(v -> {
            final int currentItem = binding.viewPager.getCurrentItem();
            if (currentItem < adapter.getCount()) {
                binding.viewPager.setCurrentItem(currentItem + 1, true);
            }
        });
    }

    private void setUpViews() {
        // Hands the binding's pager to the base-class viewPager field, so base-class paging works
        // on the same pager.
        viewPager = binding.viewPager;
        pagerAnimator = new AnimateBetweenPagers((ReaderPager) viewPager, binding.secondaryViewPager);

        // Assign the adapter to render the items
        AudioPlayerHostScrollListener audioPlayerHostScrollListener =
                new AudioPlayerHostScrollListener(binding.audioPlayer);
        binding.secondaryViewPager
                .setAdapter(new SingleFragmentAdapter(getSupportFragmentManager(),
                        audioPlayerHostScrollListener));
        adapter = new ReaderPagerAdapter(this, getSupportFragmentManager(), getContextIssue(), issue, reader, audioPlayerHostScrollListener);

        // Update current item index or article ID, depending on which is available
        if (currentItem == -1 && articleId != -1) {
            currentItem = adapter.getItemPositionByArticleId(articleId);
        } else if (currentItem != -1 && articleId == -1) {
            articleId = adapter.getArticleIdByItemPosition(currentItem);
        } else {
            // Sections are included in the page list unless the issue's reading mode is replica.
            final List<PageInfo> allPages = issue.getPages(shouldIncludeSections());
            if (allPages.size() > 0) {
                final Article firstArticle = allPages.get(0).getPage().getArticle();
                if (firstArticle != null) {
                    articleId = firstArticle.getId();
                }
            }
        }

        binding.dotIndicator.setNumberOfDots(adapter.getCount());
        // Keeps two pages on each side of the current one alive in the pager.
        binding.viewPager.setOffscreenPageLimit(2);
        binding.viewPager.addOnPageChangeListener(
                new OnArticlePageChangeListener(this, binding.viewPager));

        // If setting the adapter throws IllegalStateException, the pager is left without it.
        // onResume later sees that the pager's adapter differs from this one and sets it again.
        try {
            binding.viewPager.setAdapter(adapter);
            updateCurrentViewPagerItem(); // Scrolls to correct article or page
        } catch (IllegalStateException e) {
            // Ignored: setting the adapter may fail with an IllegalStateException
        }

        binding.articleListOpenButton.setOnClickListener(v -> binding.articleList.displayList());

        binding.closeButton.setOnClickListener(v -> onBackPressed());

        setUpTtsControls();

        // Display chevron as close button in secondary reading mode
        if (isSecondaryReadingMode()) {
            final int imagePadding = (int) getResources().getDimension(R.dimen.close_button_chevron_padding);
            binding.closeButton.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            binding.closeButton.setImageResource(R.drawable.ic_chevron);
        }

        binding.fontSettings.setOnClickListener(v -> {
            // The tag lookup stops repeated taps from stacking several settings dialogs.
            if (getSupportFragmentManager().findFragmentByTag(ReaderSettingsDialog.TAG) == null) {
                new ReaderSettingsDialog()
                        .show(getSupportFragmentManager(), ReaderSettingsDialog.TAG);
            }
        });

        AudioPlayerVIewExtKt.setupAudioPlayer(binding.audioPlayer, this, audioPlayerViewModel);
    }

    private boolean shouldIncludeSections() {
        // Only the replica reading mode excludes sections from the page list.
        return IssueUtil.INSTANCE.getReadingMode(issue) != ReadingMode.REPLICA;
    }

    private void showPauseButton() {
        binding.playButton.setVisibility(View.GONE);
        binding.pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        binding.playButton.setVisibility(View.VISIBLE);
        binding.pauseButton.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay pager and hides the controls that only apply to the article pager, then
     * animates the crossfade from 0.0 to 1.0 over 0.6.
     */
    private void showSingleArticleViews() {
        binding.secondaryViewPager.setVisibility(View.VISIBLE);
        binding.dotIndicator.setVisibility(View.GONE);
        binding.articleListOpenButton.setVisibility(View.GONE);
        pagerAnimator.from(0.0)
                .to(1.0, 0.6)
                .animate();
    }

    private void updateCurrentViewPagerItem() {
        // -1 is clamped to 0. For example, currentItem -1 shows page 0 and selects dot 0.
        int item = Math.max(currentItem, 0);
        binding.viewPager.setCurrentItem(item, false);
        binding.dotIndicator.setCurrentDot(item, true);
        updateViewsForPagePosition(item);
    }

    /**
     * Other fragment types leave the nav bar and font settings as they are.
     */
    private void updateViewsForPagePosition(int item) {
        final BaseFragment fragment = adapter.getItem(item);

        if (fragment instanceof HtmlViewPageFragment) {
            onHtmlPageDisplayed();
        } else if (fragment instanceof ReaderPageFragment) {
            onReaderPageDisplayed();
        }
    }

    /**
     * Advances one page with animation, with the same bound as the forward button.
     */
    public void autoStep() {
        int currentItem = binding.viewPager.getCurrentItem();
        if (currentItem < adapter.getCount()) {
            binding.viewPager.setCurrentItem(currentItem + 1, true);
        }
    }

    public void currentlyDisplayedArticleChanged(int articleId) {
        articleReaderViewModel.articleDisplayed(articleId);
    }

    public DotIndicator dotIndicator() {
        return binding.dotIndicator;
    }

    /**
     * Returns -1 when the pager or adapter is missing, when there is no page at the current
     * position, or when that page has no article.
     */
    @Override
    public int getCurrentArticleId() {
        if (binding.viewPager == null || adapter == null) {
            return -1;
        }
        final PageInfo pageInfo =
                adapter.getPage(binding.viewPager.getCurrentItem());
        if (pageInfo == null) {
            return -1;
        }
        final Article article = pageInfo.getPage().getArticle();
        if (article == null) {
            return -1;
        }
        return article.getId();
    }

    /**
     * Returns false when TTS is disabled, so onKeyUp passes the key to the base class. The branch
     * follows the reader's own isReading, not the button state, and the buttons are updated to
     * match.
     */
    public boolean handleMediaButtonToggle() {
        if (!settings.get().isTtsEnabled()) {
            return false;
        }

        if (reader.isReading()) {
            showPlayButton();
            reader.stopReading();
        } else {
            showPauseButton();
            reader.startReading();
        }
        return true;
    }

    /**
     * Based only on the UI: true while the pause button is visible.
     */
    public boolean isReading() {
        return binding.pauseButton.getVisibility() == View.VISIBLE;
    }

    /**
     * True only when the issue's default view is replica and the issue actually has a replica.
     * setUpViews then shows the chevron as the close button.
     */
    public boolean isSecondaryReadingMode() {
        return IssueUtil.INSTANCE.determineDefaultView(getIssue()) == ReadingMode.REPLICA
                && getIssue().hasReplica();
    }

    /**
     * Requires a non-null issue, the base-class check, a shareable issue, and a title that allows
     * article sharing.
     */
    @Override
    public boolean isSharingAllowed() {
        Issue issue = getIssue();
        if (issue == null) {
            return false;
        } else if (super.isSharingAllowed() &&
                issue.isShareable() &&
                IssueTitleFinder.INSTANCE.getAndSaveTitleForIssue(issue).isArticleSharingAllowed()) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in this order: close the single-article overlay, close the
        // article list, let the audio player handle it, and otherwise finish with a result.
        if (binding.secondaryViewPager.getVisibility() == View.VISIBLE) {
            // A single article is shown on top, go back to the article pager
            hideSingleArticleViews();
        } else {
            ReaderPagerAdapter adapter = (ReaderPagerAdapter) binding.viewPager.getAdapter();
            PageInfo pageInfo = null;
            if (adapter != null) {
                pageInfo = adapter.getPage(binding.viewPager.getCurrentItem());
            }

            if (binding.articleList.isOpen()) {
                // Close the articleList if it is open instead of close activity
                binding.articleList.hideArticleList();
            } else if (binding.audioPlayer.onBackPressed()) {
                // onBackPressed was handled in AudioPlayerView
            } else {
                // The result carries "articleId" only when the current page is an article page, so
                // callers can return to the article last shown.
                Intent resultIntent = new Intent();
                if (pageInfo != null && pageInfo.getPage().isArticle()) {
                    Article article = pageInfo.getPage()
                            .getArticle();
                    resultIntent.putExtra("articleId", article.getId());
                }
                setResult(RESULT_OK, resultIntent);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // The media button receiver is unregistered first. If a reader exists it stops reading;
        // otherwise TTS is stopped directly.
        mAudioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        if (reader != null) {
            reader.stopReading();
        } else {
            TtsService.stopTtsOnly();
        }
    }

    /**
     * Hides the nav bar, which also pauses reading, then fades out font settings and disables them
     * once the fade ends, so an invisible button cannot be tapped.
     */
    public void onHtmlPageDisplayed() {
        setNavbarVisible(false);
        binding.fontSettings.animate().alpha(0.0f).withEndAction(() -> {
            binding.fontSettings.setEnabled(false);
            binding.fontSettings.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the two key codes handled in onKeyUp, the down event counts as handled only when TTS
        // is enabled. It never reaches the base class.
        if (keyCode == 79 || keyCode == 85) {
            return settings.get().isTtsEnabled();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With TTS disabled, the toggle returns false and the key goes on to the base class.
        if ((keyCode == 79 || keyCode == 85) && handleMediaButtonToggle()) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With an adapter already built, a new article id in the extras jumps the pager at once,
        // through setState.
        setState(intent.getExtras());
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pager position is remembered so onResume and recreation can restore the same page.
        currentItem = binding.viewPager.getCurrentItem();
    }

    public void onReaderPageDisplayed() {
        // The nav bar follows the TTS setting. Font settings are enabled at the start of the
        // fade-in, so they can be tapped right away.
        setNavbarVisible(settings.get().isTtsEnabled());
        // Now we can display font settings
        binding.fontSettings.animate().alpha(1.0f).withStartAction(() -> {
            binding.fontSettings.setEnabled(true);
            binding.fontSettings.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure the pager has its adapter and the section info is up to date
        Dispatch.after(100).main(() -> {
            try {
                if (adapter == null && reader != null) {
                    adapter = new ReaderPagerAdapter(this, getSupportFragmentManager(), getContextIssue(), getIssue(), reader, new AudioPlayerHostScrollListener(binding.audioPlayer));
                }

                if (adapter != null && binding.viewPager != null) {
                    if (binding.viewPager.getAdapter() != adapter) {
                        binding.viewPager.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        updateCurrentViewPagerItem();
                    }
                }

                if (binding.viewPager != null) {
                    int i = binding.viewPager.getCurrentItem();

                    updateSectionInfo(i);

                    binding.dotIndicator.setCurrentDot(i, true);
                }
            } catch (IllegalStateException ignore) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pager's current item is read when saving, so the saved position is always the one on
        // screen. The article id is saved only when known.
        if (getIssue() != null) {
            outState.putInt(STATE_TITLE_ID, getIssue().getTitleId());
            outState.putString(STATE_ISSUE_ID, getIssue().getId());
        }
        if (articleId != -1) {
            outState.putInt(STATE_ARTICLE_ID, articleId);
        }
        currentItem = binding.viewPager.getCurrentItem();
        outState.putInt(STATE_CURRENT_ITEM, currentItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setCurrentArticleId(int articleId) {
        // Uses the position of the article's first page as the pager index. An article with no
        // pages leaves the pager where it is.
        final List<PageInfo> articlePage = getIssue().getArticlePages(articleId);
        if (articlePage.isEmpty()) {
            return;
        }
        binding.viewPager.setCurrentItem(articlePage.get(0).getPosition());
    }

    @Override
    public void setCurrentPage(int currentPage, boolean smoothScroll) {
        super.setCurrentPage(currentPage, smoothScroll);
        // After the base class moves the page, the nav bar and font settings are updated for the
        // new page's type.
        updateViewsForPagePosition(currentPage);
    }

    @Override
    public void setState(Bundle state) {
        // A null bundle, such as an intent with no extras, changes nothing.
        if (state == null) {
            return;
        }

        super.setState(state);

        if (state.containsKey(STATE_ARTICLE_ID)) {
            articleId = state.getInt(STATE_ARTICLE_ID);
            // The pager jumps at once only when the adapter exists, as with onNewIntent. During
            // onCreate the adapter is null, so setUpViews resolves the position later.
            if (articleId != -1 && adapter != null) {
                currentItem = adapter.getItemPositionByArticleId(articleId);
                updateCurrentViewPagerItem();
            }
        }

        // A saved current item is read after the article id, so it wins over a position computed
        // from the article. For example, saved item 5 and article 42 leave currentItem at 5.
        if (state.containsKey(STATE_CURRENT_ITEM)) {
            currentItem = state.getInt(STATE_CURRENT_ITEM);
        }
    }

    public void shareArticle(Article article) {
        // Shows an indeterminate progress dialog. The share job gets the dialog's setMax as its
        // progress callback and a runnable that dismisses the dialog and, if the job passed a
        // message, shows it in a snackbar for 3000.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(se.synenia.media.reader.base.R.string.retrieving_share_url));
        dialog.show();

        final ParametrizedRunnable<String> onShareFinished = new ParametrizedRunnable<String>() {
            @Override
            public void run() {
                dialog.dismiss();
                if (hasArgs()) {
                    SnackBarHelper.showSnackBar(getArgs(), 3000);
                }
            }
        };

        ApiRequestHandler.postRequest(new ShareArticleJob(this,
                getIssue().getId(),
                article.getId(),
                dialog::setMax,
                onShareFinished));
    }

    public void showSingleArticle(Article article) {
        if (destroyed) {
            // No fragment transactions once the activity is destroyed
            return;
        }
        // The overlay starts fully transparent, and the crossfade started in
        // showSingleArticleViews brings it in. Each call builds a new single-article adapter.
        binding.secondaryViewPager.setAlpha(0.0f);
        SingleFragmentAdapter adapter = new SingleFragmentAdapter(getSupportFragmentManager(), new AudioPlayerHostScrollListener(binding.audioPlayer));
        adapter.setArticle(getContextIssue(), getIssue(), article, reader, this);
        showSingleArticleViews();
        binding.secondaryViewPager.setAdapter(adapter);
        binding.secondaryViewPager.invalidate();
    }

    public void stopPlayback() {
        // Brings the controls back to the play state and stops the reader.
        showPlayButton();
        reader.stopReading();
    }

    public void updateSectionInfo(int position) {
        // Does nothing when there is no page at the position or the page has no section. Otherwise
        // it sets the section label and the dot indicator's selected color from the section.
        final PageInfo page = adapter.getPage(position);
        if (page == null) {
            return;
        }

        final Section section = page.getPage().getSection();
        if (section == null) {
            return;
        }

        setSectionName(section.getName().toUpperCase());
        binding.dotIndicator.setSelectedColor(ColorMapperKt.getPrimaryColor(section));
    }
}
