/*
 * Checks an input against a state source and emits the outcome to a channel. The outcome is a
 * keyed state holding the source's current key, or else the shared empty state.
 */
package unnamed;

public final class StateUpdater {
    public final StateSource source;
    public final StateSink sink;

    public StateUpdater(StateSource stateSource, StateSink stateSink) {
        this.source = stateSource;
        this.sink = stateSink;
    }

    public final void update(Object obj) {
        StateResult result;
        StateSource stateSource = this.source;
        if (stateSource.hasState(obj)) {
            result = new KeyedState(stateSource.currentKey());
        } else {
            result = EmptyState.INSTANCE;
        }
        // The sink must be a StateChannel; any other sink fails this cast.
        ChannelBase channel = (StateChannel) this.sink;
        channel.getClass();
        channel.emit(result);
    }
}
