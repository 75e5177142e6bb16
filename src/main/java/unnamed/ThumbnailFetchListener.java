/*
 * Forwards both thumbnail job callbacks to static handlers on the thumbnail service, adding the
 * media and issue identifier it was built with. It keeps no other state. One instance can
 * therefore serve every callback for that media and issue.
 */
package unnamed;

import android.graphics.Bitmap;

import se.synenia.media.reader.job.FetchThumbnailJob;
import se.synenia.media.reader.service.ThumbnailFetchService;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.Media;

public final class ThumbnailFetchListener implements FetchThumbnailJob.BitmapListener, FetchThumbnailJob.ThumbnailAvailableListener {
    public final Media media;
    public final IssueIdentifier issueIdentifier;

    /**
     * The parameters take the issue first and the media second, the reverse of the field order.
     */
    public ThumbnailFetchListener(IssueIdentifier issueIdentifier, Media media) {
        this.media = media;
        this.issueIdentifier = issueIdentifier;
    }

    @Override
    public final void onThumbnailAvailable(String str) {
        ThumbnailFetchService.handleThumbnailAvailable(this.media, this.issueIdentifier, str);
    }

    @Override
    public final void onThumbnailFetched(String str, Bitmap bitmap) {
        ThumbnailFetchService.handleThumbnailFetched(this.media, this.issueIdentifier, str, bitmap);
    }
}
