/*
 * A reading screen keeps the issue it shows in an IssueContainer. setState reads title and issue
 * ids from a bundle and loads that issue, with its articles, from storage. onSaveInstanceState
 * writes the ids back, so the same issue is reloaded after the screen is recreated. When the
 * bundle names no context issue, the shown issue serves as its own context.
 */
package se.synenia.media.reader.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueIdentifier;

/** An activity that shows one issue, opened from another (the context issue, such as a main issue for its insert). */
public abstract class ReadingModeActivity extends BaseFragmentActivity {

    /** The issue a reading screen shows, named in its intent or saved state and read from the device. */
    public static class IssueContainer {
        private static final String EXTRA_TITLE_ID = "title_id";
        private static final String EXTRA_ISSUE_ID = "issue_id";
        private static final String EXTRA_CONTEXT_TITLE_ID = "context_title_id";
        private static final String EXTRA_CONTEXT_ISSUE_ID = "context_issue_id";

        private IssueIdentifier contextIssueIdentifier;
        private Issue issue;

        /**
         * Stores both ids of each issue. setState reads nothing unless the issue id key is
         * present.
         */
        public static void putExtras(Bundle bundle, IssueIdentifier contextIssue, IssueIdentifier issue) {
            bundle.putInt(EXTRA_CONTEXT_TITLE_ID, contextIssue.getTitleId());
            bundle.putString(EXTRA_CONTEXT_ISSUE_ID, contextIssue.getIssueId());
            bundle.putInt(EXTRA_TITLE_ID, issue.getTitleId());
            bundle.putString(EXTRA_ISSUE_ID, issue.getIssueId());
        }

        /** Takes the issues the state names; a state that names none leaves them as they are. */
        public void setState(@Nullable Bundle state) {
            if (state == null || !state.containsKey(EXTRA_ISSUE_ID)) {
                return;
            }
            IssueIdentifier issueIdentifier =
                    new IssueIdentifier(state.getInt(EXTRA_TITLE_ID), state.getString(EXTRA_ISSUE_ID));
            contextIssueIdentifier = state.containsKey(EXTRA_CONTEXT_ISSUE_ID)
                    ? new IssueIdentifier(state.getInt(EXTRA_CONTEXT_TITLE_ID), state.getString(EXTRA_CONTEXT_ISSUE_ID))
                    : issueIdentifier;
            // Storage is read only when no issue is loaded or the state names a different one. For
            // the same identifier, the loaded issue and its articles are kept.
            if (issue == null || !issueIdentifier.equals(issue.getIdentifier())) {
                issue = StorageUtils.loadIssueFromDisk(issueIdentifier);
                // If the issue is not on disk, issue becomes null and its articles are not read.
                if (issue != null) {
                    issue.putArticles(StorageUtils.getArticlesFromDisk(issueIdentifier));
                }
            }
        }

        @Nullable
        public Issue getIssue() {
            return issue;
        }

        @Nullable
        public IssueIdentifier getContextIssueIdentifier() {
            return contextIssueIdentifier;
        }
    }

    private final IssueContainer issueContainer = new IssueContainer();

    public void setState(Bundle state) {
        issueContainer.setState(state);
    }

    @Nullable
    public Issue getIssue() {
        return issueContainer.getIssue();
    }

    @Nullable
    public IssueIdentifier getContextIssue() {
        return issueContainer.getContextIssueIdentifier();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With no issue loaded, nothing is saved, so a screen recreated from this state gets no
        // issue.
        if (getIssue() != null) {
            IssueContainer.putExtras(outState, getContextIssue(), getIssue().getIdentifier());
        }
        super.onSaveInstanceState(outState);
    }
}
