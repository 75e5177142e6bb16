/*
 * List entry for a two-page spread of an issue in the replica overview, holding the left and right
 * media and page numbers, spread id, part name, bookmark, and selection and loading flags. Only
 * setLoading changes state, and it does so on a copy made by the copy constructor, leaving the
 * original as it was. The diff callback identifies a spread by issue and spread id, and compares
 * page numbers, media and the loading flag for content. equals and hashCode cover all ten fields.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.Objects;

import java.util.Set;

import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.Media;

public final class SpreadItem implements OverviewItem {

    private Media leftMedia;
    private Media rightMedia;
    private IssueIdentifier issueIdentifier;
    private String partName;
    private int leftPageNumber;
    private int rightPageNumber;
    private int spreadId;

    private Bookmark bookmark;

    private boolean isSelected;
    private boolean isLoading;

    /**
     * The parameter order differs from the field order, so callers must match arguments carefully.
     * New spreads always start not loading.
     */
    public SpreadItem(
            String partName,
            int spreadId,
            int leftPageNumber,
            int rightPageNumber,
            Media leftMedia,
            Media rightMedia,
            IssueIdentifier issueIdentifier,
            Bookmark bookmark,
            boolean isSelected
    ) {
        this.partName = partName;
        this.issueIdentifier = issueIdentifier;
        this.spreadId = spreadId;
        this.leftMedia = leftMedia;
        this.rightMedia = rightMedia;
        this.leftPageNumber = leftPageNumber;
        this.rightPageNumber = rightPageNumber;
        this.isSelected = isSelected;
        this.bookmark = bookmark;
        this.isLoading = false;
    }

    /**
     * Copies each field by reference. A new field must be added here, or setLoading will lose it.
     */
    public SpreadItem(SpreadItem rhs) {
        this.partName = rhs.partName;
        this.issueIdentifier = rhs.issueIdentifier;
        this.spreadId = rhs.spreadId;
        this.leftMedia = rhs.leftMedia;
        this.rightMedia = rhs.rightMedia;
        this.leftPageNumber = rhs.leftPageNumber;
        this.rightPageNumber = rhs.rightPageNumber;
        this.isSelected = rhs.isSelected;
        this.bookmark = rhs.bookmark;
        this.isLoading = rhs.isLoading;
    }

    /**
     * Returns a copy with the flag changed and leaves this item as it is.
     */
    public SpreadItem setLoading(boolean isLoading) {
        SpreadItem ret = new SpreadItem(this);
        ret.isLoading = isLoading;
        return ret;
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    public Media getLeftMedia() {
        return leftMedia;
    }

    public Media getRightMedia() {
        return rightMedia;
    }

    @Override
    public Bookmark getBookmark() {
        return this.bookmark;
    }

    public int getLeftPageNumber() {
        return leftPageNumber;
    }

    public int getRightPageNumber() {
        return rightPageNumber;
    }

    /**
     * Set.of rejects duplicate elements, so a spread whose left and right page numbers are equal
     * makes this throw IllegalArgumentException. The returned set is immutable and has no defined
     * order.
     */
    public Set<Integer> getPageNumbers() {
        return Set.of(leftPageNumber, rightPageNumber);
    }

    public IssueIdentifier getIssueIdentifier() {
        return issueIdentifier;
    }

    public String getPartName() {
        return partName;
    }

    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    public int getSpreadId() {
        return spreadId;
    }

    /**
     * Requires the exact class. Unlike the diff content check, selection, part name, issue and
     * bookmark count here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SpreadItem.class != o.getClass()) return false;
        SpreadItem spreadItem = (SpreadItem) o;

        return ((this.spreadId == spreadItem.spreadId)
                && (this.leftPageNumber == spreadItem.leftPageNumber)
                && (this.rightPageNumber == spreadItem.rightPageNumber)
                && (this.isSelected == spreadItem.isSelected)
                && (Objects.equals(this.partName, spreadItem.partName))
                && (this.isLoading == spreadItem.isLoading)
                && (Objects.equals(this.issueIdentifier, spreadItem.issueIdentifier))
                && (Objects.equals(this.leftMedia, spreadItem.leftMedia))
                && (Objects.equals(this.rightMedia, spreadItem.rightMedia))
                && (Objects.equals(this.bookmark, spreadItem.bookmark))
        );
    }

    /**
     * Hashes the same ten fields that equals compares, so equal spreads hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                issueIdentifier,
                spreadId,
                isLoading,
                leftMedia,
                rightMedia,
                leftPageNumber,
                rightPageNumber,
                partName,
                isSelected,
                bookmark
        );
    }

}
