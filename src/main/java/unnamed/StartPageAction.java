/*
 * Runnable that defers one of three start page actions, chosen by kind, each calling a static
 * method with the stored receiver and argument. The receiver and argument are cast only inside
 * run, so a wrong pairing fails when the action runs, not when it is created.
 */
package unnamed;

import android.content.Context;

import se.synenia.media.reader.widget.startpage.PodcastEpisodeItem;
import se.synenia.media.reader.widget.startpage.PodcastStartPageComponent;
import se.synenia.media.reader.widget.startpage.SingleIssueStartPageComponent;
import se.synenia.media.reader.widget.startpage.TitleGroupStartPageComponent;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.TitleGroup;

public final class StartPageAction implements Runnable {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public StartPageAction(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object receiver = this.receiver;
        switch (kind) {
            case 0:
                // For kind 0 the receiver is a Context, not a component.
                PodcastStartPageComponent.runEpisodeAction((Context) receiver, (PodcastEpisodeItem) argument);
                return;
            case 1:
                SingleIssueStartPageComponent.runIssueAction((SingleIssueStartPageComponent) receiver, (IssueInfo) argument);
                return;
            // Kind 2 and any value other than 0 or 1 run the title group action.
            default:
                TitleGroupStartPageComponent.runTitleGroupAction((TitleGroupStartPageComponent) receiver, (TitleGroup) argument);
                return;
        }
    }
}
