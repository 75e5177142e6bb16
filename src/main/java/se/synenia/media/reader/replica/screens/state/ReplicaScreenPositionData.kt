package se.synenia.media.reader.replica.screens.state

/** A mode's pager position and the one before it; equal when no move is pending. */
data class ReplicaScreenPositionData(
    val position: ReplicaScreenAdapterPos = ReplicaScreenAdapterPos(0),
    val prevPosition: ReplicaScreenAdapterPos = position,
)
