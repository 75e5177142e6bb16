package se.synenia.media.reader.replica.screens.state

/** A position in the replica pager's adapter. */
@JvmInline
value class ReplicaScreenAdapterPos(val value: Int)
