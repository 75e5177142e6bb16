package se.synenia.media.reader.replica.screens.state

/** Handles the replica screen's actions on its container. */
interface ReplicaScreenActionProcessor {
    /**
     * Called by ReplicaViewModel.sendAction for every action, including the Init sent on creation.
     */
    operator fun invoke(action: ReplicaScreenAction)
}
