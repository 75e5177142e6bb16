/*
 * Receives the download-finished callback for one page of a replica spread and passes the media,
 * together with the spread's view binding, to the spread fragment's handler for that page.
 */
package se.synenia.media.reader.replica.screens;

import se.synenia.media.reader.databinding.FragmentReplicaSpreadBinding;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.prenly.domain.model.Media;

public final class ReplicaSpreadMediaListener implements IssueDownloadService.MediaDownloadedListener {

    public final int index;
    public final FragmentReplicaSpreadBinding binding;

    public ReplicaSpreadMediaListener(FragmentReplicaSpreadBinding fragmentReplicaSpreadBinding, int index) {
        this.index = index;
        this.binding = fragmentReplicaSpreadBinding;
    }

    @Override
    public final void onMediaDownloaded(Media media) {
        // Index 0 handles the left page of the spread, any other index the right page.
        switch (index) {
            case 0:
                // The handlers are static calls, so this listener holds only the binding and the
                // index, not a fragment instance.
                ReplicaSpreadFragment.onLeftPageMediaDownloaded(binding, media);
                return;
            default:
                ReplicaSpreadFragment.onRightPageMediaDownloaded(binding, media);
                return;
        }
    }
}
