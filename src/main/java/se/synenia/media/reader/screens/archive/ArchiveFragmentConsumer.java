/*
 * Dispatches each value to one archive-screen handler, picked by the type code fixed at
 * construction. Codes 0 to 14 cast the target to ArchiveFragment and call the matching static
 * ArchiveFragment handler. Any other code casts the target to ArchiveViewModel and passes the
 * value to onArchiveConfigurationReceived. Both the target and the value are cast to what the
 * chosen handler expects. A code paired with the wrong target or value type fails with a
 * ClassCastException when a value arrives.
 */
package se.synenia.media.reader.screens.archive;

import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.archive.models.ArchiveItemData;
import se.synenia.prenly.domain.configuration.model.ArchiveConfiguration;

import unnamed.ClickSignal;
import unnamed.SearchQueryEvent;
import unnamed.ValueConsumer;

public final class ArchiveFragmentConsumer implements ValueConsumer {
    /**
     * Selects the branch in accept for every value this consumer receives; it never changes after
     * construction.
     */
    public final int type;
    /**
     * Receiver passed as the first argument to the handler; its runtime class must match the
     * branch the type code selects.
     */
    public final Object target;

    public ArchiveFragmentConsumer(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        int type = this.type;
        Object receiver = this.target;
        // Example: with type 3, accepting Integer 2 calls
        // ArchiveFragment.onFilterItemClicked(fragment, 2).
        switch (type) {
            case 0:
                ArchiveFragment.onOpenTitleSelectorAction((ArchiveFragment) receiver, (ArchiveViewModel.OpenTitleSelectorAction) value);
                return;
            case 1:
                ArchiveFragment.setSearchViewVisible((ArchiveFragment) receiver, (Boolean) value);
                return;
            case 2:
                // Codes 2 and 14 take the same OpenDatePickerEvent type but go to different
                // handlers, to-date here and from-date in case 14, so swapping the codes swaps
                // which date picker reacts.
                ArchiveFragment.onOpenToDateEvent((ArchiveFragment) receiver, (ArchiveViewModel.OpenDatePickerEvent) value);
                return;
            case 3:
                ArchiveFragment.onFilterItemClicked((ArchiveFragment) receiver, (Integer) value);
                return;
            case 4:
                ArchiveFragment.onPreviewActionReceived((ArchiveFragment) receiver, (PublicationPreviewAdapter.PublicationPreviewActions) value);
                return;
            case 5:
                ArchiveFragment.onRetryClicked((ArchiveFragment) receiver,
                        (PublicationPreviewAdapter.PublicationPreviewActions.RetryClickAction) value);
                return;
            case 6:
                ArchiveFragment.onOpenMyContentClicked((ArchiveFragment) receiver,
                        (PublicationPreviewAdapter.PublicationPreviewActions.OpenMyContentClickAction) value);
                return;
            case 7:
                ArchiveFragment.onItemsUpdated((ArchiveFragment) receiver, (ArchiveItemData) value);
                return;
            case 8:
                ArchiveFragment.onStartPageUpdateEvent((ArchiveFragment) receiver, (Boolean) value);
                return;
            case 9:
                ArchiveFragment.onClearButtonVisibilityChanged((ArchiveFragment) receiver, (Boolean) value);
                return;
            case 10:
                ArchiveFragment.onClearSearchClicked((ArchiveFragment) receiver, (ClickSignal) value);
                return;
            case 11:
                ArchiveFragment.onSearchSubmitted((ArchiveFragment) receiver, (SearchQueryEvent) value);
                return;
            case 12:
                ArchiveFragment.onFiltersUpdated((ArchiveFragment) receiver, (ArchiveViewModel.DisplayFilters) value);
                return;
            case 13:
                ArchiveFragment.onShowLoginMessageEvent((ArchiveFragment) receiver, (ArchiveViewModel.ShowLoginMessageEvent) value);
                return;
            case 14:
                ArchiveFragment.onOpenFromDateEvent((ArchiveFragment) receiver, (ArchiveViewModel.OpenDatePickerEvent) value);
                return;
            // Reached by every code outside 0 to 14, negative ones included, so an unexpected code
            // is sent to the view-model handler instead of being ignored.
            default:
                ArchiveViewModel.onArchiveConfigurationReceived((ArchiveViewModel) receiver, (ArchiveConfiguration) value);
                return;
        }
    }
}
