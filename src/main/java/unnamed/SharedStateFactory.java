/*
 * Remembers three Boolean states, each kept current by its own launched collector for press, hover
 * or focus, and returns them together as one InteractionStates. Each state is created once per
 * slot with the value false and survives recomposition; each collector is rebuilt and relaunched
 * when the scope or its state reports a change. The start and end group calls must stay paired and
 * in this order, because the composer matches remembered slots by their position inside the keyed
 * groups.
 */
package unnamed;

public final class SharedStateFactory implements ComposeStateFactory {
    public static final SharedStateFactory INSTANCE = new SharedStateFactory();

    @Override
    public final ComposeState rememberInstance(ComposeScope scope, ComposeComposer composer) {
        ComposeComposerImpl impl = (ComposeComposerImpl) composer;
        impl.startGroup(1683566979);
        impl.startGroup(-1692965168);
        impl.startGroup(-492369756);
        Object value = impl.rememberedValue();
        // EMPTY marks a slot with nothing stored yet, so the state is created only on first
        // composition.
        if (value == ComposerSlots.EMPTY) {
            value = SnapshotStates.mutableStateOf(Boolean.FALSE, EqualityPolicy.INSTANCE);
            impl.updateRememberedValue(value);
        }
        impl.endGroup(false);
        MutableValueState state = (MutableValueState) value;
        impl.startGroup(727844388);
        // The non-short-circuit | evaluates both changed calls, so each records its input in the
        // slot table even when the first already reports a change.
        boolean changed = impl.changed(scope) | impl.changed(state);
        Object value2 = impl.rememberedValue();
        if (changed || value2 == ComposerSlots.EMPTY) {
            value2 = new PressStateCollector(scope, state, null);
            impl.updateRememberedValue(value2);
        }
        SuspendBlock effect = (SuspendBlock) value2;
        impl.endGroup(false);
        // The effect is launched with the scope as its key, inside the group that holds its state.
        EffectLauncher.launch(scope, effect, impl);
        impl.endGroup(false);
        impl.startGroup(1206586544);
        // Hover uses the same pattern as press: a remembered false state, then a collector rebuilt
        // on change and launched.
        impl.startGroup(-492369756);
        Object value3 = impl.rememberedValue();
        if (value3 == ComposerSlots.EMPTY) {
            value3 = SnapshotStates.mutableStateOf(Boolean.FALSE, EqualityPolicy.INSTANCE);
            impl.updateRememberedValue(value3);
        }
        impl.endGroup(false);
        MutableValueState state2 = (MutableValueState) value3;
        impl.startGroup(1135049322);
        boolean changed2 = impl.changed(scope) | impl.changed(state2);
        Object value4 = impl.rememberedValue();
        if (changed2 || value4 == ComposerSlots.EMPTY) {
            value4 = new HoverStateCollector(scope, state2, null);
            impl.updateRememberedValue(value4);
        }
        SuspendBlock effect2 = (SuspendBlock) value4;
        impl.endGroup(false);
        EffectLauncher.launch(scope, effect2, impl);
        impl.endGroup(false);
        impl.startGroup(-1805515472);
        // Focus repeats the pattern a third time with its own group keys.
        impl.startGroup(-492369756);
        Object value5 = impl.rememberedValue();
        if (value5 == ComposerSlots.EMPTY) {
            value5 = SnapshotStates.mutableStateOf(Boolean.FALSE, EqualityPolicy.INSTANCE);
            impl.updateRememberedValue(value5);
        }
        impl.endGroup(false);
        MutableValueState state3 = (MutableValueState) value5;
        impl.startGroup(2084875410);
        boolean changed3 = impl.changed(scope) | impl.changed(state3);
        Object value6 = impl.rememberedValue();
        if (changed3 || value6 == ComposerSlots.EMPTY) {
            value6 = new FocusStateCollector(scope, state3, null);
            impl.updateRememberedValue(value6);
        }
        SuspendBlock effect3 = (SuspendBlock) value6;
        impl.endGroup(false);
        EffectLauncher.launch(scope, effect3, impl);
        impl.endGroup(false);
        impl.startGroup(1157296644);
        // Only scope is compared, because the three state objects come from remembered slots and
        // stay the same across recompositions.
        boolean scopeChanged = impl.changed(scope);
        Object value7 = impl.rememberedValue();
        if (scopeChanged || value7 == ComposerSlots.EMPTY) {
            value7 = new InteractionStates(state, state2, state3);
            impl.updateRememberedValue(value7);
        }
        impl.endGroup(false);
        InteractionStates states = (InteractionStates) value7;
        // Closes the outermost group opened at the start, so every startGroup call has a matching
        // end.
        impl.endGroup(false);
        return states;
    }
}
