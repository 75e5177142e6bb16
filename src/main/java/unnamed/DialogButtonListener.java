/*
 * Handles the confirm button of a removal dialog. Kind chooses which fragment's removal handler
 * receives the stored fragment, the stored target and the dialog.
 */
package unnamed;

import android.app.Dialog;

import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.startpage.StartPageFragment;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.prenly.domain.model.IssueInfo;

public final class DialogButtonListener implements PrenlyDialogBuilder.ButtonPressedListener {
    public final BaseFragment fragment;
    public final int kind;
    public final Object target;

    /**
     * The int selector is the last argument even though it is stored first.
     */
    public DialogButtonListener(BaseFragment baseFragment, Object obj, int i) {
        this.kind = i;
        this.fragment = baseFragment;
        this.target = obj;
    }

    @Override
    public final void onButtonPressed(Dialog dialog) {
        int i = this.kind;
        Object obj = this.target;
        BaseFragment baseFragment = this.fragment;
        // Kind 0 expects an ArchiveFragment and a RemovableItem, and any other kind a
        // StartPageFragment and an IssueInfo. A mismatch throws ClassCastException only when the
        // button is pressed.
        switch (i) {
            case 0:
                ArchiveFragment.onRemoveIssueConfirmed((ArchiveFragment) baseFragment, (RemovableItem) obj, dialog);
                break;
            default:
                StartPageFragment.confirmRemoveIssue((StartPageFragment) baseFragment, (IssueInfo) obj, dialog);
                break;
        }
    }
}
