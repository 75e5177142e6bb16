/*
 * Binds one archive issue to its list row: title and issue name, a loading overlay, a cover
 * thumbnail, and a download button whose icon, action and accessibility text follow the issue's
 * download status. A row click opens the issue's articles; the button downloads an issue not yet
 * downloaded or removes a downloaded one, and while a download runs it is hidden behind a progress
 * bar or spinner. The cover is loaded in two posted steps and skipped when its URL is unchanged.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import se.synenia.media.reader.R;
import se.synenia.media.reader.databinding.ItemArchiveIssueBinding;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.talkbackmanager.TalkbackManagerKt;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.Media;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

public class IssueViewHolder extends RecyclerView.ViewHolder {

    private final ItemArchiveIssueBinding viewBinding;
    /**
     * URL last handed to Glide for the cover; null after hideThumbnail, so the next cover is
     * loaded even if its URL repeats.
     */
    private String currentlyLoadedThumbnailUrl = null;

    public IssueViewHolder(View itemView) {
        super(itemView);
        viewBinding = ItemArchiveIssueBinding.bind(itemView);
        TalkbackManagerKt.applyButtonRole(itemView);
    }

    /**
     * Posted so the row width, which sizes the thumbnail URL, is read after bind returns rather
     * than during it.
     */
    private void loadThumbnail(IssueIdentifier issueIdentifier, Media coverMedia) {
        itemView.post(() -> loadThumbnailIfChanged(issueIdentifier, coverMedia));
    }

    /**
     * The image stays visible here showing the placeholder cover, and loading that placeholder
     * replaces any pending request for a previous cover.
     */
    private void hideThumbnail() {
        currentlyLoadedThumbnailUrl = null;
        RequestManager requestManager = Glide.with(viewBinding.issueItemImage);
        RequestBuilder<Drawable> requestBuilder = requestManager.load(R.drawable.placeholder_issue);
        requestBuilder
                .into(viewBinding.issueItemImage);
    }

    private void applyThumbnail(GlideUrl thumbnailGlideUrl) {
        currentlyLoadedThumbnailUrl = thumbnailGlideUrl.toStringUrl();
        Glide.with(viewBinding.issueItemImage)
                .load(thumbnailGlideUrl)
                .apply(((RequestOptions) new RequestOptions().placeholder(R.drawable.placeholder_issue)).error(R.drawable.placeholder_issue))
                .into(viewBinding.issueItemImage);
    }

    private void loadThumbnailIfChanged(IssueIdentifier issueIdentifier, Media thumbnailMedia) {
        GlideUrl thumbnailGlideUrl = GlideUtils.getMediaThumbnailGlideUrl(issueIdentifier.getTitleId(), thumbnailMedia, itemView.getWidth());
        // When the URL equals the one last applied, the current image is kept and no request is
        // made; otherwise the apply step is posted once more, on the image view itself.
        if(thumbnailGlideUrl != null && !thumbnailGlideUrl.toStringUrl().equals(currentlyLoadedThumbnailUrl)) {
            viewBinding.issueItemImage.post(() -> applyThumbnail(thumbnailGlideUrl));
        }

        if(viewBinding.issueItemImage.getVisibility() != View.VISIBLE) {
            viewBinding.issueItemImage.setVisibility(View.VISIBLE);
        }
    }

    public void bind(final IssueArchiveItem item, final ItemClickListener<PublicationPreviewBrowsableItem> openArticlesListener, final ItemClickListener<PublicationPreviewBrowsableItem> downloadListener, final ItemClickListener<RemovableItem> deleteListener) {
        final String issueName = item.getIssueName();
        final String titleName = item.getTitleName();
        // Joined as "title, issue" for the accessibility text set in the downloaded and
        // not-downloaded states.
        final String titleAndIssue = titleName + ", " + issueName;

        viewBinding.issueItemTitleText.setText(titleName);
        viewBinding.issueName.setText(issueName);
        if (viewBinding.issueName.getVisibility() != View.VISIBLE) {
            viewBinding.issueName.setVisibility(View.VISIBLE);
        }

        if(item.isLoading()) {
            if (viewBinding.archiveCellLoadingHolder.getVisibility() != View.VISIBLE) {
                viewBinding.archiveCellLoadingHolder.setVisibility(View.VISIBLE);
            }
        } else if(viewBinding.archiveCellLoadingHolder.getVisibility() != View.GONE) {
            viewBinding.archiveCellLoadingHolder.setVisibility(View.GONE);
        }

        // Built here from the separate title and issue ids for the thumbnail, while the click
        // handlers use the item's own getIssueIdentifier.
        IssueIdentifier issueIdentifier = new IssueIdentifier(item.getTitleId(), item.getIssueId());
        if(item.hasMedia()) {
            loadThumbnail(issueIdentifier, item.getThumbnailMedia());
        } else {
            hideThumbnail();
        }

        // A missing download progress counts as not downloaded, so such an item shows the download
        // button.
        IssueManager.DownloadStatus downloadStatus = item.getDownloadProgress() != null ? item.getDownloadProgress().downloadStatus : IssueManager.DownloadStatus.NOT_DOWNLOADED;
        switch (downloadStatus) {
            // A downloaded issue gets the remove icon, and its button sends the delete listener a
            // RemovableItem holding only the issue identifier.
            case DOWNLOADED -> {
                itemView.setNextFocusDownId(viewBinding.downloadButton.getId());
                viewBinding.downloadButton.setImageResource(R.drawable.ic_issue_remove_download);
                viewBinding.downloadButton.setContentDescription(viewBinding.downloadButton.getContext().getString(se.synenia.media.reader.base.R.string.delete_x, item.getContentDescriptionName()));
                viewBinding.downloadButton.setVisibility(View.VISIBLE);
                viewBinding.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewBinding.downloadSpinner.setVisibility(View.INVISIBLE);
                viewBinding.downloadButton.setOnClickListener((view) -> handleRemoveClick(deleteListener, item, view));
                itemView.setContentDescription(itemView.getContext().getString(se.synenia.media.reader.base.R.string.accessibility_open_issue, titleAndIssue));
            }

            case DOWNLOAD_IN_PROGRESS -> {
                // Clears the down-focus target, which points at the button in the other two
                // states.
                itemView.setNextFocusDownId(View.NO_ID);
                // Moves focus from the download button to the row because the button is hidden
                // while a download runs.
                if (viewBinding.downloadButton.hasFocus()) {
                    itemView.requestFocus();
                }
                viewBinding.downloadButton.setVisibility(View.INVISIBLE);
                final int progress = item.getDownloadProgress().progress;
                // A positive progress shows the determinate bar at that value, so 35 sets it to
                // 35; zero or less shows the indeterminate spinner instead.
                if (progress > 0) {
                    viewBinding.downloadProgressBar.setVisibility(View.VISIBLE);
                    viewBinding.downloadSpinner.setVisibility(View.INVISIBLE);
                    viewBinding.downloadProgressBar.setProgress(progress);
                } else {
                    viewBinding.downloadProgressBar.setVisibility(View.INVISIBLE);
                    viewBinding.downloadSpinner.setVisibility(View.VISIBLE);
                }
            }

            case NOT_DOWNLOADED -> {
                itemView.setNextFocusDownId(viewBinding.downloadButton.getId());
                viewBinding.downloadButton.setImageResource(R.drawable.ic_issue_download);
                viewBinding.downloadButton.setContentDescription(viewBinding.downloadButton.getContext().getString(se.synenia.media.reader.base.R.string.download_x, item.getContentDescriptionName()));
                viewBinding.downloadButton.setVisibility(View.VISIBLE);
                viewBinding.downloadProgressBar.setVisibility(View.INVISIBLE);
                viewBinding.downloadSpinner.setVisibility(View.INVISIBLE);
                // The download click sends a preview item whose name holds the issue name, whereas
                // a row click sends the title name.
                viewBinding.downloadButton.setOnClickListener((view) -> handleIssueOpened(downloadListener, item, issueName, view));
                itemView.setContentDescription(itemView.getContext().getString(se.synenia.media.reader.base.R.string.accessibility_open_issue, titleAndIssue));
            }

            // Other statuses change none of the download views.
            default -> {
            }
        }


        // The row itself opens the issue's articles in every download state.
        itemView.setOnClickListener((view) -> handleIssueClick(openArticlesListener, item, view));

        // Runs after the switch, so this is the description the row ends with; with a null issue
        // name it holds the title name alone.
        String contentDescription = issueName != null ? titleName + " " + issueName : titleName;
        itemView.setContentDescription(itemView.getContext().getString(se.synenia.media.reader.base.R.string.accessibility_open_issue, contentDescription));
    }

    /**
     * Builds a fresh preview item from the bound item on each row click, carrying its identifier,
     * cover media and title name.
     */
    private static void handleIssueClick(final ItemClickListener<PublicationPreviewBrowsableItem> listener, final IssueArchiveItem item, View view) {
        listener.onClick(new PublicationPreviewBrowsableItem(item.getIssueIdentifier(), item.getThumbnailMedia(), item.getTitleName()));
    }

    private static void handleIssueOpened(final ItemClickListener<PublicationPreviewBrowsableItem> listener, final IssueArchiveItem item, String titleName, View view) {
        listener.onClick(new PublicationPreviewBrowsableItem(item.getIssueIdentifier(), item.getThumbnailMedia(), titleName));
    }

    private static void handleRemoveClick(final ItemClickListener<RemovableItem> listener, final IssueArchiveItem item, View view) {
        listener.onClick(new RemovableItem(item.getIssueIdentifier()));
    }
}
