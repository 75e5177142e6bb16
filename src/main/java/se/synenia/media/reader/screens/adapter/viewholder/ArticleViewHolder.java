/*
 * Binds one search-result article to its list row: title, optional date, excerpt, headline and
 * footer, a loading overlay, a thumbnail and a click handler. Each optional part is filled and
 * shown or hidden on every bind, since a recycled row still carries the previous article's state.
 * Thumbnails load through Glide in two posted steps and are skipped when the URL matches the one
 * already applied; articles without media get the placeholder and a hidden image.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import se.synenia.media.reader.R;
import se.synenia.media.reader.base.generic.extension.HtmlKt;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.talkbackmanager.TalkbackManagerKt;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.Media;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

public class ArticleViewHolder extends RecyclerView.ViewHolder {
    final private View rootView;
    final private ImageView thumbnailView;
    final private TextView headlineText;
    final private TextView excerptText;
    final private TextView titleText;
    final private TextView issueText;
    final private TextView footerText;
    final private View loadingView;
    /**
     * URL of the last thumbnail handed to Glide for this row; null after hideThumbnail, so the
     * next non-null URL is loaded even if it repeats an earlier one.
     */
    private String currentlyLoadedThumbnailUrl = null;

    public ArticleViewHolder(View view) {
        super(view);
        rootView = view.findViewById(R.id.archive_article_cell_inner_holder);
        thumbnailView = view.findViewById(R.id.issue_item_image);
        titleText = view.findViewById(R.id.issue_item_title_text);
        excerptText = view.findViewById(R.id.issue_item_excerpt);
        headlineText = view.findViewById(R.id.issue_item_headline);
        footerText = view.findViewById(R.id.issue_item_page_footer);
        issueText = view.findViewById(R.id.issue_item_date);
        loadingView = view.findViewById(R.id.archive_cell_loading_holder);
        TalkbackManagerKt.applyButtonRole(itemView);
    }


    /**
     * Loading the placeholder into the view replaces any earlier or pending request on it before
     * it is hidden, so a stale thumbnail cannot show up later on a recycled row.
     */
    private void hideThumbnail() {
        currentlyLoadedThumbnailUrl = null;
        RequestManager requestManager = Glide.with(thumbnailView);
        RequestBuilder<Drawable> requestBuilder = requestManager.load(R.drawable.placeholder_article);
        requestBuilder
                .into(thumbnailView);
        thumbnailView.setVisibility(View.GONE);
    }

    private void applyThumbnail(GlideUrl thumbnailGlideUrl) {
        // Recorded before the request starts, so a rebind with the same URL skips reloading even
        // while this load is still running.
        currentlyLoadedThumbnailUrl = thumbnailGlideUrl.toStringUrl();
        Glide.with(thumbnailView)
                .load(thumbnailGlideUrl)
                .apply(((RequestOptions) new RequestOptions().placeholder(R.drawable.placeholder_article)).error(R.drawable.placeholder_article))
                .into(thumbnailView);
    }

    /**
     * Builds the URL from the title id, the media and the row's current width; the check skips the
     * request when that URL is already applied, yet the image is made visible either way because
     * hideThumbnail may have set it to GONE.
     */
    private void loadThumbnailIfChanged(IssueIdentifier issueIdentifier, Media thumbnailMedia) {
        GlideUrl thumbnailGlideUrl = GlideUtils.getMediaThumbnailGlideUrl(issueIdentifier.getTitleId(), thumbnailMedia, itemView.getWidth());
        if(thumbnailGlideUrl != null && !thumbnailGlideUrl.toStringUrl().equals(currentlyLoadedThumbnailUrl)) {
            thumbnailView.post(() -> applyThumbnail(thumbnailGlideUrl));

        }
        thumbnailView.setVisibility(View.VISIBLE);
    }

    /**
     * Deferred with post so the row width used for the thumbnail URL is read later on the UI
     * thread, after bind returns, rather than during bind.
     */
    private void loadThumbnail(IssueIdentifier issueIdentifier, Media thumbnailMedia) {
        itemView.post(() ->  loadThumbnailIfChanged(issueIdentifier, thumbnailMedia));
    }

    private static void handleArticleClick(final ItemClickListener<SearchArticleItem> listener, final SearchArticleItem item, View view) {
        listener.onClick(item);
    }

    public void bind(final SearchArticleItem item, final ItemClickListener<SearchArticleItem> listener) {
        titleText.setText(item.getTitleName());

        if (item.getIssuePublicationDate() != null) {
            String dateStamp = DateUtils.toMediumDateStamp(item.getIssuePublicationDate());
            issueText.setText(dateStamp);
            issueText.setVisibility(View.VISIBLE);
        } else {
            issueText.setVisibility(View.GONE);
        }

        if (item.isLoading()) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }

        String excerpt = item.getExcerpt();
        if (excerpt != null && !excerpt.isEmpty()) {
            excerptText.setVisibility(View.VISIBLE);
            // Excerpt and headline both go through cleanHtml before fromHtml builds the displayed
            // text.
            String cleanExcerpt = HtmlKt.cleanHtml(excerpt);
            excerptText.setText(HtmlKt.fromHtml(cleanExcerpt));
        } else {
            excerptText.setVisibility(View.GONE);
        }

        String headline = item.getHeadline();
        if (headline != null && !headline.isEmpty()) {
            headlineText.setVisibility(View.VISIBLE);
            String cleanHeadline = HtmlKt.cleanHtml(headline);
            headlineText.setText(HtmlKt.fromHtml(cleanHeadline));
        } else {
            headlineText.setVisibility(View.GONE);
        }

        String footer = item.getFooter();
        if (footer != null && !footer.isEmpty()) {
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(footer);
        } else {
            footerText.setVisibility(View.GONE);
        }

        if(item.hasMedia()) {
            loadThumbnail(item.getIssueIdentifier(), item.getMedia());
        } else {
            hideThumbnail();
        }

        // Set again on every bind so a click reports the item bound last, not one from an earlier
        // use of the recycled row.
        this.rootView.setOnClickListener((view) -> handleArticleClick(listener, item, view));
    }
}
