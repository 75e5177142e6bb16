/*
 * Builder over one IssueInfo. Each setter changes that object in place and returns the writer for
 * chaining, and commit hands the same object to IssueInfoCache. The caller's object therefore
 * shows the changes at once, even before commit.
 */
package se.synenia.media.reader.database

import org.joda.time.DateTime
import se.synenia.prenly.domain.model.IssueInfo

/** Changes the device's facts about one issue; commit stores them. A writer over null does nothing. */
class IssueInfoWriter(private val issueInfo: IssueInfo?) {

    fun setAvailableOffline(availableOffline: Boolean) = apply { issueInfo?.availableOffline = availableOffline }

    fun setMediaDownloaded(mediaDownloaded: Boolean) = apply { issueInfo?.mediaDownloaded = mediaDownloaded }

    fun setTextDownloaded(textDownloaded: Boolean) = apply { issueInfo?.textDownloaded = textDownloaded }

    fun setRead(read: Boolean) = apply { issueInfo?.read = read }

    fun setDownloadedDate(downloadedDate: DateTime?) = apply { issueInfo?.downloadedDate = downloadedDate }

    fun setLastReadDate(lastReadDate: DateTime?) = apply { issueInfo?.lastReadDate = lastReadDate }

    fun commit() {
        IssueInfoCache.update(issueInfo)
    }
}
