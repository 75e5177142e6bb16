/*
 * Shows an article as a vertical stack of fragment views inside a scroll view, followed by a
 * share/replica button bar, inline copies of its standard child articles and a panel of child
 * article cards. init stores the issue, article and reader, hooks a scroll listener, fills the
 * containers and then applies the reader settings. Attaching to a window queues another populate
 * and settings pass; detaching recycles fragments, cancels pending scrolling and empties the
 * containers so the next populate rebuilds them. applyValues walks the same fragment list to
 * restyle colors, margins and paragraph spacing, and articleHeaderView lets scrollToArticle
 * animate to a child article's first view.
 */
package se.synenia.media.reader.widget;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.databinding.ReaderArticleBottomButtonsBinding;
import se.synenia.media.reader.databinding.ReaderPageLayoutContentBinding;
import se.synenia.media.reader.dialog.ReaderSettingsDialog;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentContainer;
import se.synenia.media.reader.model.articlereader.FragmentMediaContainer;
import se.synenia.media.reader.model.articlereader.Presentation;
import se.synenia.media.reader.model.articlereader.RecyclableFragment;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.replica.screens.ReplicaActivity;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ArticleUtil;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DeviceUtils;
import se.synenia.media.reader.utils.IssueUtil;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.prenly.domain.model.Article;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.ReadingMode;

import androidx.collection.SparseArrayCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/** Layout showing an article's fragments in a vertically scrollable view */
public class ReaderPageLayout extends LinearLayout implements Iterable<View> {
    /**
     * Despite the parameter name, the listener installed by addOnPageScrolled passes the text
     * scroll view's current scrollY on every scroll change reported by the window's view tree.
     */
    public interface ReaderPageScrolled {
        void onPageScrolled(int contentBottom);
    }

    private final LayoutInflater layoutInflater;
    private final ReaderPageLayoutContentBinding viewBinding;
    /**
     * Inflated lazily on the first populate and then reused; detaching removes only its root view,
     * so later populates add the same root again.
     */
    private ReaderArticleBottomButtonsBinding bottomButtonsBinding = null;
    /**
     * Passed to the replica screen together with the issue's own identifier.
     */
    private IssueIdentifier contextIssueIdentifier = null;
    private Issue issue = null;
    private Article article = null;
    private Reader reader = null;
    boolean ttsEnabled = true;
    /**
     * True after the first full build. Detaching resets it, so the next populate rebuilds every
     * view instead of restoring recycled fragments.
     */
    private boolean populated = false;
    /**
     * The current listener is stored so that re-init and detach can remove exactly the one that
     * was added.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = null;

    /**
     * Running cursor for doLayout. childTop is the top of the next child, and heightMod is extra
     * height given to the next visible child; once any child (visible or gone) consumes it, it
     * drops to 0.
     */
    private static class LayoutContext {
        int childTop = 0;
        int heightMod = 0;
    }

    /**
     * Scratch rect returned by makeLayoutRect and overwritten by each call, so callers must use or
     * copy it before the next call.
     */
    private final Rect rect = new Rect();
    private final LayoutContext layoutContext = new LayoutContext();
    /**
     * Maps an article id to the first fragment view added for that article.
     */
    private final SparseArrayCompat<View> articleHeaderView = new SparseArrayCompat<>(0);
    /**
     * Kept so that applyValues can recolor the separators; cleared on each rebuild of the child
     * article fragments.
     */
    private final List<View> separatorViews = new ArrayList<>();
    /**
     * Kept only so detaching can cancel a running scroll animation.
     */
    private ValueAnimator scrollAnimator = null;
    private final TimeInterpolator scrollInterpolator = new FastOutSlowInInterpolator();
    /**
     * At most one delayed retry of scrollToView is pending; a newer retry removes the older one.
     */
    private Runnable postArticleScrolling = null;

    public ReaderPageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReaderPageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        layoutInflater = LayoutInflater.from(context);
        // Inflates the content layout with this view as its parent, which provides the scroll
        // view, the containers, the divider and the part-articles text.
        viewBinding = ReaderPageLayoutContentBinding.inflate(layoutInflater, this);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Adds a full-width 10dp bar with a 40dp bottom margin before each child article. Its color is
     * set later in applyValues, not here.
     */
    private void addArticleSeparatorView() {
        final View view = new View(getContext());
        final int marginHeightPx = ViewUtils.dpToPx(40);
        final int heightPx = ViewUtils.dpToPx(10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightPx);
        params.bottomMargin = marginHeightPx;
        view.setLayoutParams(params);
        separatorViews.add(view);
        viewBinding.fragmentContainer.addView(view);
    }

    private void addBottomButtons() {
        initializeBottomButtons();
        viewBinding.fragmentContainer.addView(bottomButtonsBinding.getRoot());
    }

    /**
     * The window's observer is reachable only while attached, so the listener follows attach and
     * detach, and a later init replaces it.
     */
    private void addOnPageScrolled(final ReaderPageScrolled onPageScrolled) {
        // Removing the old listener first keeps a second init from leaving two listeners firing.
        // While detached, nothing is registered, and onAttachedToWindow adds whichever listener is
        // stored by then.
        if (isAttachedToWindow()) getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        onScrollChangedListener = () -> onPageScrolled.onPageScrolled(viewBinding.textScrollView.getScrollY());
        if (isAttachedToWindow()) getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
    }

    /**
     * Stacks fragmentContainer and then childArticleLayout from the top padding down, bounded on
     * the right by the width minus the right padding. The callback only receives the rects and
     * decides what to do with them. For example, with top padding 8, a container measured at 1000,
     * heightMod 50 and no margins, the container spans 8 to 1058 and the child article layout
     * starts at 1058.
     */
    private void doLayout(final ChildLayoutCallback callback, final int heightMod,
                          final int l, final int t, final int r, final int b) {
        final int pl = this.getPaddingLeft();                     // Padding Left
        final int pr = r - l - getPaddingRight();                 // Right bound
        final int pt = this.getPaddingTop();                      // Padding Top

        layoutContext.childTop = pt;
        layoutContext.heightMod = heightMod;
        Rect rect = makeLayoutRect(viewBinding.fragmentContainer, layoutContext, pl, pr);
        if (rect != null) {
            callback.doLayout(viewBinding.fragmentContainer, rect.left, rect.top, rect.right, rect.bottom);
        }

        rect = makeLayoutRect(viewBinding.childArticleLayout, layoutContext, pl, pr);
        if (rect != null) {
            callback.doLayout(viewBinding.childArticleLayout, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    private List<RecyclableFragment> getRecyclableFragments() {
        final List<RecyclableFragment> fragments = new ArrayList<>();
        // Without an article there is nothing to recycle or restore.
        if (null == article) {
            return fragments;
        }
        // Uses the same list as applyValues, so child article fragments are recycled and restored
        // along with the main ones.
        final List<DocumentFragment> articleFragments = ArticleUtil.INSTANCE.getFragmentsWithChildArticles(article, issue);
        for (final DocumentFragment fragment : articleFragments) {
            if (fragment instanceof RecyclableFragment) {
                fragments.add((RecyclableFragment) fragment);
            }
        }
        return fragments;
    }

    /**
     * Splits the unused share of the width evenly between both sides. For example, width 1000 and
     * line width 0.8 give 100px per side. Before the first layout, getWidth is 0, so the margin is
     * 0 until onConfigurationChanged or a later settings pass recomputes it.
     */
    private int getTextViewMargin(final ReaderSettingsValues readerSettingsValues) {
        final float width = getWidth();
        return (int) ((1.0f - readerSettingsValues.getLineWidth()) * width / 2.0f);
    }

    /**
     * Needs a non-null issue, because hasReplica is called on it.
     */
    private void initializeBottomButtons() {
        bottomButtonsBinding = ReaderArticleBottomButtonsBinding.inflate(layoutInflater);

        int viewVisibility = View.VISIBLE;
        int shareVisibility = View.VISIBLE;
        final Typeface textOpenSansRegular =
                Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);
        bottomButtonsBinding.shareButton.setTypeface(textOpenSansRegular);
        bottomButtonsBinding.shareButton.setOnClickListener(this::triggerShareClick);
        // Sharing permission comes from the hosting activity.
        if (!isSharingAllowed()) {
            bottomButtonsBinding.shareButton.setVisibility(View.GONE);
            shareVisibility = View.GONE;
        }

        bottomButtonsBinding.replicaButton.setTypeface(textOpenSansRegular);
        bottomButtonsBinding.replicaButton.setOnClickListener(this::triggerReplicaClick);
        // The replica button is pointless when the issue is already read as replica or has no
        // replica.
        if (IssueUtil.INSTANCE.getReadingMode(issue) == ReadingMode.REPLICA || !issue.hasReplica()) {
            bottomButtonsBinding.replicaButton.setVisibility(View.GONE);
            // Hide the whole bar only when both buttons are hidden
            viewVisibility = shareVisibility;
        }

        bottomButtonsBinding.getRoot().setVisibility(viewVisibility);
    }

    /**
     * True only for a FragmentMediaContainer whose presentation is INLINE.
     */
    private boolean isInlineMediaContainer(final DocumentFragment documentFragment) {
        return documentFragment instanceof FragmentMediaContainer
                && Presentation.INLINE == ((FragmentMediaContainer) documentFragment).getPresentation();
    }

    private boolean isSharingAllowed() {
        // Requires the view's context to be an ArticleReaderActivity; with any other context the
        // cast throws.
        return ((ArticleReaderActivity) getContext()).isSharingAllowed();
    }

    private Rect makeLayoutRect(final View childView, final LayoutContext layoutContext,
                                final int paddingLeft, final int paddingRight) {
        // A gone child takes no space, but any pending height change is moved into childTop so the
        // next child still receives it.
        if (childView.getVisibility() == View.GONE) {
            layoutContext.childTop += layoutContext.heightMod;
            layoutContext.heightMod = 0;
            return null;
        }

        final int childWidth = childView.getMeasuredWidth();
        final int childHeight = childView.getMeasuredHeight();
        int top = layoutContext.childTop;
        // The bottom margin is subtracted from this height instead of being added below the child.
        int height = childHeight + layoutContext.heightMod;
        int left = paddingLeft;
        int right = paddingRight;

        final ViewGroup.LayoutParams childLp = childView.getLayoutParams();
        if (childLp instanceof MarginLayoutParams) {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) childLp;
            left += marginLayoutParams.leftMargin;
            top += marginLayoutParams.topMargin;
            right -= marginLayoutParams.rightMargin;
            height -= marginLayoutParams.bottomMargin;
        }

        // When the changes drive the height negative, the top moves up by the shortfall. For
        // example, childHeight 20 with heightMod -50 gives -30, so the top rises by 30 and the
        // height becomes 0.
        if (height < 0) {
            top += height;
            height = 0;
        }

        final int bottom = height + top;
        // The right edge is the smaller of the measured width plus left and the right bound, so a
        // child never extends past the padding.
        rect.set(left, top, Math.min(childWidth + left, right), bottom);

        layoutContext.childTop = bottom;
        layoutContext.heightMod = 0;

        return rect;
    }

    /**
     * The first call builds every view. Later calls while still attached, such as the one queued
     * by onAttachedToWindow after init, only restore the recyclable fragments.
     */
    private void populate() {
        if (!populated) {
            populateFragmentContainer();
            populateChildArticleContainer();
            populated = true;
        } else {
            for (RecyclableFragment fragment : getRecyclableFragments()) {
                fragment.restore();
            }
        }
    }

    private void populateChildArticleContainer() {
        // Only child articles of type "standard" with subtype "default" become cards.
        final List<Article> otherArticles = issue.getChildArticles(article.getId(), ReaderPageLayout::isStandardArticle);
        if (otherArticles.isEmpty()) {
            viewBinding.childArticleLayout.setVisibility(GONE);
        } else {
            viewBinding.childArticleLayout.setVisibility(VISIBLE);
            final IssueIdentifier issueIdentifier = issue.getIdentifier();
            // Cards from an earlier build are removed so that cards are not duplicated.
            viewBinding.childArticleContainer.removeAllViews();
            for (final Article otherArticle : otherArticles) {
                final ReaderChildArticleView view = (ReaderChildArticleView)layoutInflater.inflate(R.layout.fragment_reader_childarticle_card, viewBinding.childArticleContainer, false);
                viewBinding.childArticleContainer.addView(view);
                view.init(issueIdentifier, issue, otherArticle);
            }
            // When cards follow, the button bar loses its padding. populateFragmentContainer runs
            // first, so the binding already exists on the normal path.
            if (bottomButtonsBinding != null) {
                bottomButtonsBinding.getRoot().setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Order inside the container: main article fragments, the button bar, then a separator plus
     * fragments for each child article. The main fragment count becomes the paragraph offset for
     * the child articles.
     */
    private void populateFragmentContainer() {
        viewBinding.fragmentContainer.removeAllViews();
        int numParagraphs = addFragmentsToContainer(article, true, 0);
        if (null == bottomButtonsBinding) {
            addBottomButtons();
        } else {
            viewBinding.fragmentContainer.addView(bottomButtonsBinding.getRoot());
        }
        addChildArticleFragmentsToContainer(numParagraphs);
    }

    private void scrollToView(final View view) {
        // Only direct children of fragmentContainer are handled, because the scroll target is the
        // view's top inside that container.
        if (view.getParent() != viewBinding.fragmentContainer) {
            return;
        }

        // A view without a layout has no usable top yet. The one-shot listener waits for a layout
        // and then posts a retry, so the retry runs after the current layout pass.
        if (!view.isLaidOut()) {
            view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    if (v.isLaidOut()) {
                        v.removeOnLayoutChangeListener(this);
                        if (postArticleScrolling != null) removeCallbacks(postArticleScrolling);
                        postArticleScrolling = () -> scrollToView(v);
                        post(postArticleScrolling);
                    }
                }
            });
        } else {
            startScrollingAnimator(view.getTop());
        }
    }

    private void setFragmentParagraphSpacing(final DocumentFragment fragment,
                                             final DocumentFragment previousFragment,
                                             final boolean isFirstParagraphInArticle,
                                             final int paragraphSpacing) {
        // Only the first fragment of the whole list gets paragraphSpacing for both values, unless
        // it is a container that is not shown inline. Every other fragment gets 0 as the first
        // value. For example, with spacing 12 a leading text fragment gets (12, 12) and the next
        // gets (0, 12).
        if (previousFragment == null &&    // At top of page
            (!(fragment instanceof FragmentContainer)    // But not a container, unless shown inline
            || shouldDisplayFragmentInline(getContext(), fragment))) {
            fragment.setParagraphSpacing(getContext(), paragraphSpacing, paragraphSpacing);
        } else {
            fragment.setParagraphSpacing(getContext(), 0, paragraphSpacing);
        }
    }

    private void shareArticle() {
        ((ArticleReaderActivity)getContext()).shareArticle(article);
    }

    private boolean shouldDisplayFragmentInline(final Context context, final DocumentFragment documentFragment) {
        // Inline display is turned off on small screens even for INLINE media.
        return !DeviceUtils.deviceHasSmallScreen(context) && isInlineMediaContainer(documentFragment);
    }

    private void startScrollingAnimator(int top) {
        // Animates the scroll view's scrollY over 600ms. With auto-cancel, a newer animator on the
        // same target and property cancels this one, so repeated requests don't fight.
        ObjectAnimator animator = ObjectAnimator.ofInt(viewBinding.textScrollView, "scrollY", top).setDuration(600);
        animator.setAutoCancel(true);
        animator.setInterpolator(scrollInterpolator);
        scrollAnimator = animator;
        animator.start();
    }

    private void updateMargins(final View view, final int textViewMargin) {
        final MarginLayoutParams layoutParams = ((MarginLayoutParams) view.getLayoutParams());

        // Layout params are rewritten only when a side margin really changes, so an unchanged
        // settings pass does not request layout for every view.
        if (layoutParams.leftMargin != textViewMargin || layoutParams.rightMargin != textViewMargin) {
            layoutParams.setMargins(textViewMargin, layoutParams.topMargin,
                    textViewMargin, layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
        }
    }

    private void updatePartArticlesText(final ReaderSettingsValues readerSettingsValues) {
        viewBinding.partArticles.setTextColor(
                readerSettingsValues.getDisplayMode().getColor(
                        DisplayMode.ColorType.foregroundColor, getContext()));
        viewBinding.partArticles.setTypeface(readerSettingsValues.getTypeface(), Typeface.NORMAL);
    }

    /// Update all sub views to reflect the given reader settings (TTS excluded)
    public void applyValues(ReaderSettingsValues readerSettingsValues) {
        final int fullColor = readerSettingsValues.getDisplayMode()
                .getColor(DisplayMode.ColorType.backgroundColor, getContext());
        setBackgroundColor(fullColor);

        // With text-to-speech off, every fragment's selection is cleared.
        boolean isTtsEnabled = readerSettingsValues.isTtsEnabled();
        final int textViewMargin = getTextViewMargin(readerSettingsValues);

        final List<DocumentFragment> articleFragments = ArticleUtil.INSTANCE
                .getFragmentsWithChildArticles(article, issue);
        // previousFragment is null only for the first fragment of the combined list, so child
        // articles don't get the top spacing.
        DocumentFragment previousFragment = null;
        boolean isFirstParagraphInArticle = true;
        for (final DocumentFragment documentFragment : articleFragments) {
            documentFragment.applyValues(getContext(), readerSettingsValues);

            if (!isTtsEnabled) {
                documentFragment.clearSelection(getContext());
            }

            // Each fragment reports the views that take side margins, and all of them get the same
            // computed margin.
            documentFragment.forEachMarginView(getContext(),
                    (index, view) -> updateMargins(view, textViewMargin));

            setFragmentParagraphSpacing(documentFragment, previousFragment,
                    isFirstParagraphInArticle, Math.round(readerSettingsValues.paragraphSpacing()));
            previousFragment = documentFragment;

            // A heading turns the flag false, and it stays false for the rest of the loop.
            isFirstParagraphInArticle = !documentFragment.isHeading() && isFirstParagraphInArticle;
        }

        for (int index = 0; index < viewBinding.childArticleContainer.getChildCount(); ++index) {
            if (viewBinding.childArticleContainer.getChildAt(index) instanceof ReaderChildArticleView) {
                ((ReaderChildArticleView)viewBinding.childArticleContainer.getChildAt(index)).applyValues(readerSettingsValues);
            }
        }

        // Requires populate to have created the button bar; init and onAttachedToWindow both
        // populate before applying values.
        updateMargins(bottomButtonsBinding.getRoot(), textViewMargin);

        final int foregroundColor = readerSettingsValues.getDisplayMode()
                .getColor(DisplayMode.ColorType.foregroundColor, getContext());
        // A faint tint of the foreground color over the background, shared by the child panel, the
        // divider and the separators so they follow the display mode.
        final float alpha = ColorUtils.calculateGammaCorrectAlpha(foregroundColor, fullColor, 0.06, 1.4);
        final int childBackgroundColor = ColorUtils.setAlpha(foregroundColor, alpha);
        viewBinding.childArticleLayout.setBackgroundColor(childBackgroundColor);
        viewBinding.divider.setBackgroundColor(childBackgroundColor);
        for (final View separatorView : separatorViews) {
            separatorView.setBackgroundColor(childBackgroundColor);
        }

        updatePartArticlesText(readerSettingsValues);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params are replaced through generateLayoutParams when a child is added, so
        // makeLayoutRect can always read margins.
        return p instanceof MarginLayoutParams;
    }

    public void init(final IssueIdentifier contextIssueIdentifier,
                     final Issue issue,
                     final Article article,
                     final Reader reader,
                     final ReaderPageScrolled readerPageScrolled) {
        // All fields are set before populate and applyValues, which both read them.
        this.contextIssueIdentifier = contextIssueIdentifier;
        this.issue = issue;
        this.article = article;
        this.reader = reader;

        addOnPageScrolled(readerPageScrolled);
        populate();
        applyValues(ReaderSettingsDialog.getValues(getContext()));
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    @Override
    public Iterator<View> iterator() {
        return new ChildIterator(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-adds the listener that detaching removed.
        if (onScrollChangedListener != null) getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);

        // The queued block does nothing until init has supplied an article.
        Dispatch.async.main(() -> {
            if (article != null) {
                populate();
                applyValues(ReaderSettingsDialog.getValues(getContext()));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Settings are reapplied only after the next layout, so getWidth reflects the new size
        // when margins are computed. The listener removes itself and therefore runs once.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);

                final ReaderSettingsValues readerSettingsValues = ReaderSettingsDialog.getValues(getContext());
                applyValues(readerSettingsValues);
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach steps: remove the listener, recycle fragments while their views still exist, stop
        // scrolling work, then empty both containers and clear populated so the next populate
        // rebuilds.
        getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        for (final RecyclableFragment recyclableFragment : getRecyclableFragments()) {
            recyclableFragment.recycle();
        }

        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        if (postArticleScrolling != null) {
            removeCallbacks(postArticleScrolling);
            postArticleScrolling = null;
        }

        viewBinding.fragmentContainer.removeAllViews();
        viewBinding.childArticleContainer.removeAllViews();
        populated = false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event is fed to this view's own onTouchEvent, and returning false lets the
        // children still receive it.
        onTouchEvent(ev);
        return false;                // Allow further processing of the touch event
    }

    /**
     * Query the current rect of the view on its translated location when laid out with layout data
     * @param view the view to query rect
     * @return the translated rect of the view
     */
    public Rect queryLayoutRect(final View view, int childHeightMod) {
        // Runs the layout math with a callback that records only fragmentContainer's rect;
        // childHeightMod becomes the container's height change. The view's frame is then offset by
        // that rect. For example, a container top of 8 and a view spanning 200 to 300 give 208 to
        // 308.
        Rect fragmentContainerRect = new Rect();
        doLayout((childView, childLeft, childTop, childRight, childBottom) -> {
            if (childView == viewBinding.fragmentContainer) {
                fragmentContainerRect.set(childLeft, childTop, childRight, childBottom);
            }
        }, childHeightMod, getLeft(), getTop(), getRight(), getBottom());

        // Translate
        return new Rect(fragmentContainerRect.left + view.getLeft(),
                fragmentContainerRect.top + view.getTop(),
                fragmentContainerRect.left + view.getRight(),
                fragmentContainerRect.top + view.getBottom());
    }

    public void scrollToArticle(final int childArticleId) {
        // The header map is cleared after the main article's fragments are added, so it holds only
        // child article ids. The main article's id falls through to scrolling to the top, and any
        // other unknown id does nothing.
        final View childArticleHeaderView = articleHeaderView.get(childArticleId);
        if (null != childArticleHeaderView) {
            scrollToView(childArticleHeaderView);
        } else if (childArticleId == article.getId()) {
            startScrollingAnimator(0);
        }
    }

    public void smoothScrollTo(final int top) {
        // Uses the scroll view's own smooth scroll, which is not tracked by scrollAnimator.
        viewBinding.textScrollView.smoothScrollTo(0, top);
    }

    private static boolean isStandardArticle(final Article article) {

        // A null type or subtype yields false because the literals are the receivers.
        return "standard".equals(article.getType()) &&
                "default".equals(article.getSubType());
    }

    /**
     * The header map is emptied before child articles are added again. Each child article is preceded by a
     * separator, and its paragraph indices continue from the running total.
     */
    private void addChildArticleFragmentsToContainer(int numParagraphs) {
        // Only separators created by this pass are kept for recoloring.
        separatorViews.clear();
        // Clear the article header views
        articleHeaderView.clear();
        // Without an issue or article, no child articles are added, and the maps stay empty.
        if (null == issue || null == article) {
            return;
        }
        final List<Article> articlesToAdd = issue.getChildArticles(article.getId(), ReaderPageLayout::isStandardArticle);
        for (final Article articleToAdd : articlesToAdd) {
            addArticleSeparatorView();
            // The offset counts fragments. For example, a main article with 5 fragments starts
            // child A at 5; if A has 3 fragments, child B starts at 8.
            final int numFragments = addFragmentsToContainer(articleToAdd, false, numParagraphs);
            numParagraphs += numFragments;
        }
    }

    private int addFragmentsToContainer(final Article articleToAdd, final boolean isMainArticle, final int startParagraph) {
        // A null article adds nothing and shifts no paragraph indices.
        if (null == articleToAdd) {
            return 0;
        }
        final List<DocumentFragment> fragments = ArticleUtil.INSTANCE.getFragments(articleToAdd, issue);
        for (final DocumentFragment fragment : fragments) {
            // Indices continue across articles so that paragraph numbering is unique within the
            // page.
            fragment.setParagraphIndex(fragment.getOriginalParagraphIndex() + startParagraph);
            final View fragmentView = fragment.getView(getContext());
            // A fragment view left in a fragment container by an earlier build is detached first,
            // because addView throws for a view that still has a parent.
            if (null != fragmentView.getParent()
                    && ((View)fragmentView.getParent()).getId() == R.id.fragment_container) {
                (((ViewGroup) fragmentView.getParent())).removeView(fragmentView);
            }
            viewBinding.fragmentContainer.addView(fragmentView);
            // Only the first fragment view of each article id is kept as its header view
            if (articleHeaderView.indexOfKey(articleToAdd.getId()) < 0) {
                articleHeaderView.append(articleToAdd.getId(), fragmentView);
            }

            // Text views are initialized with the reader only after the view is in the container.
            fragment.initTextViews(getContext(), reader);
        }
        return fragments.size();
    }

    private void triggerReplicaClick(View view) {
        // Opens the replica screen at the spread that holds this article.
        int spreadId = issue.getReplicaSpreadIdByArticlId(article.getId());
        getContext().startActivity(ReplicaActivity.startActivityIntent(
                getContext(), contextIssueIdentifier, issue.getIdentifier(), spreadId
        ));
    }

    private void triggerShareClick(View view) {
        shareArticle();
    }
}
