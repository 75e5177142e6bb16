package se.synenia.media.reader.screens.mycontent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;

public class MyContentIssueInfoSorter {
    private MyContentIssueInfoSorter() {
    }

    /**
     * Only parents with a non-empty insert list get an entry, so a date with no inserts maps to
     * nothing. Parents sharing one downloaded date overwrite each other, and only the last one's
     * inserts are kept.
     */
    private static Map<DateTime, List<IssueIdentifier>> mapInsertIssues(List<IssueInfo> issueInfoList) {
        Map<DateTime, List<IssueIdentifier>> result = new HashMap<>(); // Insert issues are grouped by the downloaded date of their parents

        for (IssueInfo parentIssue : issueInfoList) {
            List<IssueInfo> insertIssues = parentIssue.getInsertIssues();
            if (insertIssues != null && !insertIssues.isEmpty()) {
                List<IssueIdentifier> insertIdentifiers = ArrayUtils.convert(
                        insertIssues,
                        IssueInfo::getIdentifier
                );
                result.put(parentIssue.getDownloadedDate(), insertIdentifiers);
            }
        }

        return result;
    }

    /**
     * Sort a list of issues on their downloaded date, newest first. Any issues without a downloaded date are
     * placed first.
     *
     * Issues with the same downloaded date are sorted depending on if they are a parent or an insert.
     *
     * Parents keep their ordinary order. Then any inserts are added in after their parents.
     *
     * @param items IssueInfo items.
     * @return The same list, sorted.
     */
    public static List<IssueInfo> sortIssuesOnDownloadDate(List<IssueInfo> items) {
        // Built before sorting, because the comparator reads it for every equal-date comparison.
        Map<DateTime, List<IssueIdentifier>> insertMap = mapInsertIssues(items);

        // The list is sorted in place and must be mutable; the returned list is the argument
        // itself.
        Collections.sort(items, (issueA, issueB) -> {
            // Quick out:
            if (issueA == issueB) {
                return 0; // Same object or both null.
            }

            if (issueA == null) {
                return -1; // Null objects first.
            } else if (issueB == null) {
                return 1; // Null objects first.
            }

            DateTime dlDateA = issueA.getDownloadedDate();
            DateTime dlDateB = issueB.getDownloadedDate();

            // Two issues both missing a date compare equal and keep their order.
            if (dlDateA == null) {
                return dlDateB == null ? 0 : -1; // Missing date first.
            } else if (dlDateB == null) {
                return 1; // Missing date first.
            }

            // Sort the insert issues after their parents:
            if (dlDateA.equals(dlDateB)) {
                List<IssueIdentifier> insertIdentifiers = insertMap.get(dlDateA);
                if (insertIdentifiers == null) {
                    insertIdentifiers = Collections.emptyList();
                }

                // Issues not in the insert list get index -1, so any non-insert sorts before every
                // insert of that date. Two non-inserts compare equal and keep their order, since
                // the sort is stable. Inserts follow their list order, e.g. index 0 before index
                // 2.
                return insertIdentifiers.indexOf(issueA.getIdentifier()) - insertIdentifiers.indexOf(issueB.getIdentifier());
            } else {
                // Negated to put newer dates first; compareTo returns only -1, 0 or 1 here, so
                // negation cannot overflow.
                return -dlDateA.compareTo(dlDateB); // Newest first, reverse order.
            }
        });

        return items;
    }
}
