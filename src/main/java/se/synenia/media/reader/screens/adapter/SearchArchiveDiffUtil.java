/*
 * Tells DiffUtil how two snapshots of publication preview items differ, matching items by id and
 * treating any difference under equals as a content change.
 */
package se.synenia.media.reader.screens.adapter;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;

import androidx.recyclerview.widget.DiffUtil;

public class SearchArchiveDiffUtil extends DiffUtil.Callback {

    private final List<PublicationPreviewAdapterItem> oldItems;
    private final List<PublicationPreviewAdapterItem> newItems;

    /**
     * The new list comes first in the parameters; both are copied into fresh lists, so later
     * changes to the caller's lists do not affect a diff in progress.
     */
    public SearchArchiveDiffUtil(List<PublicationPreviewAdapterItem> newItems, List<PublicationPreviewAdapterItem> oldItems) {
        this.oldItems = new ArrayList<>(oldItems);
        this.newItems = new ArrayList<>(newItems);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        PublicationPreviewAdapterItem oldItem = oldItems.get(oldItemPosition);
        PublicationPreviewAdapterItem newItem = newItems.get(newItemPosition);

        return Objects.equals(oldItem.getId(), newItem.getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        PublicationPreviewAdapterItem oldItem = oldItems.get(oldItemPosition);
        PublicationPreviewAdapterItem newItem = newItems.get(newItemPosition);

        // DiffUtil asks this for pairs whose ids already match; the same id with any field that
        // equals compares changed fails here and is reported as a change, not as a remove and an
        // insert.
        return Objects.equals(oldItem, newItem);
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }
}
