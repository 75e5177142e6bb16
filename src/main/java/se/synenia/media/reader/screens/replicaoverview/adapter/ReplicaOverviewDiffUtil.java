/*
 * Tells RecyclerView's DiffUtil how two snapshots of overview items differ, so the adapter updates
 * only the rows that changed. Both lists are copied on construction, so later edits to the
 * caller's lists do not affect a diff in progress. DiffUtil first pairs old and new rows with
 * areItemsTheSame, then asks areContentsTheSame on each pair to decide whether the row must be
 * rebound. First-page items and spreads each have their own rules, and a pairing across the two
 * kinds never matches.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;

import androidx.recyclerview.widget.DiffUtil;

public class ReplicaOverviewDiffUtil extends DiffUtil.Callback {

    private List<OverviewItem> oldItems;
    private List<OverviewItem> newItems;

    /**
     * Takes the new list first and the old list second, the reverse of the field order. Swapping
     * them at a call site would turn inserts into removals.
     */
    public ReplicaOverviewDiffUtil(List<OverviewItem> newItems, List<OverviewItem> oldItems) {
        this.oldItems = new ArrayList<>(oldItems);
        this.newItems = new ArrayList<>(newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        OverviewItem itemOld = oldItems.get(oldItemPosition);
        OverviewItem itemNew = newItems.get(newItemPosition);

        if ((itemOld instanceof FirstPageItem) && (itemNew instanceof FirstPageItem) ) {
            FirstPageItem fiOld = (FirstPageItem) itemOld;
            FirstPageItem fiNew = (FirstPageItem) itemNew;

            // The image is compared by reference with ==, so a different Media instance counts as
            // changed even if it is equal. Selection and bookmark are not checked, so a change to
            // either alone does not rebind a first page.
            return (fiOld.getIssueIdentifier().equals(fiNew.getIssueIdentifier())
                    && (fiOld.getPageNumber() == fiNew.getPageNumber())
                    && (fiOld.getImage() == fiNew.getImage())
                    && (fiOld.isExpanded() == fiNew.isExpanded())
                    && (fiOld.showTitle() == fiNew.showTitle())
                    && (fiOld.isLoading() == fiNew.isLoading())
            );

        } else if ((itemOld instanceof SpreadItem) && (itemNew instanceof SpreadItem) ) {
            SpreadItem spOld = (SpreadItem) itemOld;
            SpreadItem spNew = (SpreadItem) itemNew;

            // Spread media use Objects.equals, so two null media match. Issue, selection, part
            // name and bookmark are left out of the content check.
            return (   (spOld.getLeftPageNumber() == spNew.getLeftPageNumber())
                    && (spOld.getRightPageNumber() == spNew.getRightPageNumber())
                    && (Objects.equals(spOld.getLeftMedia(), spNew.getLeftMedia()))
                    && (Objects.equals(spOld.getRightMedia(), spNew.getRightMedia()))
                    && (spOld.isLoading() == spNew.isLoading())
            );

        } else {
            // A first page facing a spread, or any other pairing, counts as changed content.
            return false;
        }

    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        OverviewItem itemOld = oldItems.get(oldItemPosition);
        OverviewItem itemNew = newItems.get(newItemPosition);

        if ((itemOld instanceof FirstPageItem) && (itemNew instanceof FirstPageItem) ) {
            FirstPageItem fiOld = (FirstPageItem) itemOld;
            FirstPageItem fiNew = (FirstPageItem) itemNew;

            // A first page keeps its identity while its issue and page number stay the same.
            // Toggling expansion, title or loading therefore shows as a change, not a move.
            return (fiOld.getIssueIdentifier().equals(fiNew.getIssueIdentifier())
                    && (fiOld.getPageNumber() == fiNew.getPageNumber())
            );

        } else if ((itemOld instanceof SpreadItem) && (itemNew instanceof SpreadItem) ) {
            SpreadItem spOld = (SpreadItem) itemOld;
            SpreadItem spNew = (SpreadItem) itemNew;

            // Spreads are identified by issue plus spread id, not by their page numbers.
            return (spOld.getIssueIdentifier().equals(spNew.getIssueIdentifier())
                    && (spOld.getSpreadId() == spNew.getSpreadId())
            );

        } else {
            // Items of different kinds are never the same item, so DiffUtil reports a removal and
            // an insertion.
            return false;
        }
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }
}
