package se.synenia.media.reader.replica.screens.state

import se.synenia.media.reader.replica.usecase.DownloadIssueUseCase

/** The replica screen could not load its issue. */
class ReplicaInitException(val error: DownloadIssueUseCase.Error) : Exception("Replica screen failed to load: $error")
