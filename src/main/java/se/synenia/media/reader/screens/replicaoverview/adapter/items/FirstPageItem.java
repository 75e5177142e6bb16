/*
 * List entry for the first page of an issue in the replica overview, carrying its image, issue
 * identity, title, part name, page and spread numbers, bookmark and display flags. Fields are only
 * assigned in the constructors or on a fresh copy. showTitle(boolean), setLoading and
 * setIsExpanded each clone the item through the copy constructor and change one flag on the clone,
 * so an instance already handed to an adapter or a diff stays as it was. equals and hashCode cover
 * every field except spreadId.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.Objects;

import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.Media;

public final class FirstPageItem implements OverviewItem {

    private Media image;
    private IssueIdentifier issueIdentifier;
    private String name;
    private String partName;
    private int pageNumber;
    private int spreadId;

    private Bookmark bookmark;

    private boolean isSelected;
    private boolean isExpanded;
    private boolean isLoading;
    private boolean showTitle;


    /**
     * New items always start collapsed and not loading. issueTitle is stored as the name returned
     * by getName.
     */
    public FirstPageItem(
            Media image,
            IssueIdentifier issueIdentifier,
            String issueTitle,
            int pageNumber,
            Bookmark bookmark,
            boolean isSelected,
            int spreadId,
            boolean showTitle,
            String partName
    ) {
        this.image = image;
        this.isExpanded = false;
        this.issueIdentifier = issueIdentifier;
        this.name = issueTitle;
        this.pageNumber = pageNumber;
        this.bookmark = bookmark;
        this.isSelected = isSelected;
        this.isLoading = false;
        this.spreadId = spreadId;
        this.showTitle = showTitle;
        this.partName = partName;
    }

    // Copy constructor
    public FirstPageItem(FirstPageItem rhs) {
        this.image = rhs.image;
        this.isExpanded = rhs.isExpanded;
        this.issueIdentifier = rhs.issueIdentifier;
        this.name = rhs.name;
        this.pageNumber = rhs.pageNumber;
        this.bookmark = rhs.bookmark;
        this.isSelected = rhs.isSelected;
        this.isLoading = rhs.isLoading;
        this.spreadId = rhs.spreadId;
        this.showTitle = rhs.showTitle;
        this.partName = rhs.partName;
    }


    public boolean showTitle() {
        return showTitle;
    }

    /**
     * This overload looks like a setter but returns a modified copy and leaves this item
     * unchanged. Callers must use the return value.
     */
    public FirstPageItem showTitle(boolean showTitle) {
        FirstPageItem ret = new FirstPageItem(this);
        ret.showTitle = showTitle;
        return ret;
    }

    public boolean isExpanded() { return isExpanded; }

    public boolean isLoading() { return isLoading; }

    /**
     * Returns a copy. IssueDataManager swaps that copy into its list to show or hide the loading
     * state.
     */
    public FirstPageItem setLoading(boolean isLoading) {
        FirstPageItem ret = new FirstPageItem(this);
        ret.isLoading = isLoading;
        return ret;
    }

    /**
     * Also copy-on-write: if the returned item is ignored, the expansion state does not change.
     */
    public FirstPageItem setIsExpanded(boolean isExpanded) {
        FirstPageItem ret = new FirstPageItem(this);
        ret.isExpanded = isExpanded;
        return ret;
    }

    public Media getImage() {
        return image;
    }

    public IssueIdentifier getIssueIdentifier() { return this.issueIdentifier; }

    public String getName() {
        return name;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public Bookmark getBookmark() {
        return this.bookmark;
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
     * Requires the exact class, not a subclass. spreadId is left out, so two items that differ
     * only in spread id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FirstPageItem.class != o.getClass()) return false;
        FirstPageItem firstPageItem = (FirstPageItem) o;

        return (   (this.isExpanded == firstPageItem.isExpanded)
                && (this.isSelected == firstPageItem.isSelected)
                && (this.pageNumber == firstPageItem.pageNumber)
                && (this.isLoading == firstPageItem.isLoading)
                && (this.showTitle == firstPageItem.showTitle)
                && (Objects.equals(this.partName, firstPageItem.partName))
                && (Objects.equals(this.issueIdentifier, firstPageItem.issueIdentifier))
                && (Objects.equals(this.image, firstPageItem.image))
                && (Objects.equals(this.name, firstPageItem.name))
                && (Objects.equals(this.bookmark, firstPageItem.bookmark))
        );
    }

    /**
     * Hashes the same ten fields that equals compares, omitting spreadId, so equal items hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                issueIdentifier,
                showTitle,
                isLoading,
                image,
                isExpanded,
                isSelected,
                name,
                pageNumber,
                bookmark,
                partName
        );
    }
}
