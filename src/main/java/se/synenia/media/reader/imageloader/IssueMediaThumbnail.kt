package se.synenia.media.reader.imageloader

import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/** An issue's media image as an image-loading model. */
data class IssueMediaThumbnail(val issueIdentifier: IssueIdentifier, val media: Media)
