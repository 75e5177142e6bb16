/*
 * Two-argument function that replays a call to the host's composable with three stored arguments.
 * The composer is taken from the first argument, and the stored flags are passed through
 * updateChangedFlags with the low bit set.
 */
package unnamed;

public final class ComposeCallWrapper extends ArityLambda implements BinaryFunction {
    public final ComposableBody host;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final int flags;

    public ComposeCallWrapper(ComposableBody host, Object arg1, Object arg2, Object arg3, int flags) {
        super(2);
        this.host = host;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerObj, Object intVal) {
        ComposeComposer composer = (ComposeComposer) composerObj;
        ((Number) intVal).intValue();
        this.host.invokeComposable(this.arg1, this.arg2, this.arg3, composer, ComposeFlags.updateChangedFlags(this.flags) | 1);
        return UnitValue.INSTANCE;
    }
}
