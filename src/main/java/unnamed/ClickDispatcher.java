/*
 * Routes clicks from one listener class to one of many handlers, chosen by an integer opcode fixed
 * at construction. Each branch casts the stored receiver and target to the types its handler
 * takes, then passes them with the clicked view to a static method. Only the sheet branch does its
 * own work. The opcode and both objects are set once and never change, so an instance always runs
 * the same branch. A receiver or target of the wrong type fails with a ClassCastException when the
 * view is clicked, not when the instance is built.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import io.didomi.sdk.D2;
import io.didomi.sdk.F6;
import io.didomi.sdk.L4;
import io.didomi.sdk.M4;
import io.didomi.sdk.M6;
import io.didomi.sdk.Q4;
import io.didomi.sdk.R6;
import io.didomi.sdk.S4;
import io.didomi.sdk.S7;
import io.didomi.sdk.T6;
import io.didomi.sdk.T7;
import io.didomi.sdk.W5;
import io.didomi.sdk.W7;
import io.didomi.sdk.X7;
import io.didomi.sdk.Z8;
import io.didomi.sdk.n9;

import java.net.URL;

import se.synenia.media.reader.activity.ArticleListAdapter;
import se.synenia.media.reader.activity.ArticleListItem;
import se.synenia.media.reader.activity.AudioQueueAdapter;
import se.synenia.media.reader.audio.AudioMaxiPlayerView;
import se.synenia.media.reader.audio.AudioPlayerView;
import se.synenia.media.reader.dialog.LoginModalDialog;
import se.synenia.media.reader.dialog.SubscriptionModalDialog;
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem;
import se.synenia.media.reader.screens.adapter.items.SearchReplicaItem;
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem;
import se.synenia.media.reader.screens.adapter.viewholder.ArticleViewHolder;
import se.synenia.media.reader.screens.adapter.viewholder.ReplicaViewHolder;
import se.synenia.media.reader.screens.adapter.viewholder.listeners.ItemClickListener;
import se.synenia.media.reader.screens.instructions.InstructionsFragment;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.InterstitialAdViewHolder;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.PageClickListener;
import se.synenia.media.reader.screens.replicaoverview.adapter.viewholder.ReplicaOverviewViewHolder;
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewItemViewHolder;
import se.synenia.media.reader.screens.usertitlepicker.adapter.TitleAdapter;

/**
 * Lets many click sites share one listener class: the creator picks the handler by opcode and
 * supplies its two arguments.
 */
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Branch selector: 0 to 24 pick an explicit case, and any other value, negative ones included,
     * falls to the default branch.
     */
    public final int opcode;
    /**
     * First argument handed to the chosen handler; the type it must have depends on the opcode.
     */
    public final Object receiver;
    /**
     * Second argument handed to the chosen handler, typed per opcode like the receiver.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        // No branch checks its casts beforehand; for example, opcode 18 with a target that is not
        // a URL throws only when the view is clicked.
        switch (this.opcode) {
            case 0:
                SheetBase sheet = (ActionSheet) this.receiver;
                View.OnClickListener onClickListener = (View.OnClickListener) this.target;
                // Dereferences the sheet before anything else runs, so a null receiver throws
                // NullPointerException before the wrapped listener is called.
                sheet.getClass();
                // The wrapped listener runs first, and the sheet state is set to 1 only after it
                // returns; if the listener throws, the state is left as it was.
                onClickListener.onClick(view);
                sheet.setState(1);
                return;
            case 1:
                // Cases 1 to 12 call static handlers from the imported library package, passing
                // the two stored objects and the view unchanged.
                M6.v((D2) this.receiver, (M6) this.target, view);
                return;
            case 2:
                Q4.c((L4) this.receiver, (Q4) this.target, view);
                return;
            case 3:
                S4.c((S4) this.receiver, (M4) this.target, view);
                return;
            case 4:
                T6.p((T6) this.receiver, (R6.b) this.target, view);
                return;
            case 5:
                T7.b((io.didomi.sdk.d8.a) this.receiver, (S7.a) this.target, view);
                return;
            case 6:
                W5.c((W5) this.receiver, (io.didomi.sdk.h4) this.target, view);
                return;
            case 7:
                W7.c((S7.a) this.receiver, (io.didomi.sdk.d8.d) this.target, view);
                return;
            case 8:
                X7.b((S7.a) this.receiver, (io.didomi.sdk.d8.e) this.target, view);
                return;
            case 9:
                Z8.w((Z8) this.receiver, (AppCompatButton) this.target, view);
                return;
            case 10:
                n9.d((io.didomi.sdk.g9.a) this.receiver, (io.didomi.sdk.c9.c) this.target, view);
                return;
            case 11:
                io.didomi.sdk.p7.c((io.didomi.sdk.j7.a) this.receiver, (F6.f) this.target, view);
                return;
            case 12:
                io.didomi.sdk.s8.v((D2) this.receiver, (io.didomi.sdk.s8) this.target, view);
                return;
            case 13:
                // Cases 13 to 24 call the application's own list, player, dialog and screen
                // handlers in the same way.
                ArticleListAdapter.ItemViewHolder.ArticleViewHolder.onBindItemClick((ArticleListItem.ArticleListItemArticle) this.receiver, (ArticleListAdapter.ItemViewHolder.ArticleViewHolder) this.target, view);
                return;
            case 14:
                AudioQueueAdapter.ItemViewHolder.onQueueItemClick((ItemCallback) this.receiver, (AudioPlayerView.AudioQueueItemModel) this.target, view);
                return;
            case 15:
                AudioMaxiPlayerView.handleCloseClick((AudioMaxiPlayerView) this.receiver, (ActionCallback) this.target, view);
                return;
            case 16:
                AudioPlayerView.forwardControlButtonClick((AudioPlayerView) this.receiver, (ActionCallback) this.target, view);
                return;
            case 17:
                LoginModalDialog.onPasswordInputClick((LoginModalDialog) this.receiver, (Context) this.target, view);
                return;
            case 18:
                SubscriptionModalDialog.onSubscriptionLinkClick((SubscriptionModalDialog) this.receiver, (URL) this.target, view);
                return;
            case 19:
                ArticleViewHolder.onArticleClicked((ItemClickListener) this.receiver, (SearchArticleItem) this.target, view);
                return;
            case 20:
                ReplicaViewHolder.onReplicaClicked((ItemClickListener) this.receiver, (SearchReplicaItem) this.target, view);
                return;
            case 21:
                InstructionsFragment.onInstructionViewClick((InstructionsFragment) this.receiver, (View) this.target, view);
                return;
            case 22:
                InterstitialAdViewHolder.onAdClick((ItemCallback) this.receiver, (InterstitialAdItem) this.target, view);
                return;
            case 23:
                ReplicaOverviewViewHolder.onFirstPageClick((PageClickListener) this.receiver, (FirstPageItem) this.target, view);
                return;
            case 24:
                TitlesOverviewItemViewHolder.onTitleClick((ItemCallback) this.receiver, (TitleOverviewItem) this.target, view);
                return;
            default:
                // Reached for opcode 25 and for any value no case matches, so a mistyped opcode
                // runs the title handler unless its casts fail.
                TitleAdapter.TitleViewHolder.handleItemClick((TitleAdapter.TitleViewHolder) this.receiver, (TitleAdapter.TitleClickListener) this.target, view);
                return;
        }
    }

    /**
     * Stores the three values as given, with no range or null check; the switch decides later
     * whether they fit.
     */
    public ClickDispatcher(int i, Object obj, Object obj2) {
        this.opcode = i;
        this.receiver = obj;
        this.target = obj2;
    }
}
