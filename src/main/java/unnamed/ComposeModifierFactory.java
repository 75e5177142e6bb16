/*
 * Produces a UI modifier during composition. It passes the captured enabled flag, tag, role and
 * no-argument function, together with the current indication and a remembered interaction source,
 * to a foundation helper.
 */
package unnamed;

public final class ComposeModifierFactory extends FunctionBase implements ThreeArgFunction {
    public final SemanticRole $shape;
    public final String $tag;
    public final boolean $enabled;
    public final NoArgFunction $colorProvider;

    public ComposeModifierFactory(boolean enabled, String tag, SemanticRole shape, NoArgFunction colorProvider) {
        super(3);
        this.$enabled = enabled;
        this.$tag = tag;
        this.$shape = shape;
        this.$colorProvider = colorProvider;
    }

    @Override
    public final Object invoke(Object modifierArg, Object composerArg, Object changedArg) {
        UiModifier modifier = (UiModifier) modifierArg;
        ComposerApi composer = (ComposerApi) composerArg;
        ((Number) changedArg).intValue();
        ComposerImplementation composerImpl = (ComposerImplementation) composer;
        composerImpl.startReplaceableGroup(-756081143);
        EmptyModifier companion = EmptyModifier.INSTANCE;
        IndicationEffect indication = (IndicationEffect) composerImpl.consume(IndicationLocals.LOCAL_INDICATION);
        composerImpl.startReplaceableGroup(-492369756);
        // On first composition the slot holds the EMPTY marker, so a new interaction source is
        // created and stored. Later recompositions get the same instance back, which keeps
        // interaction state between recompositions.
        Object remembered = composerImpl.rememberedValue();
        if (remembered == ComposerConstants.EMPTY) {
            InteractionSourceImpl created = new InteractionSourceImpl();
            composerImpl.updateRememberedValue(created);
            remembered = created;
        }
        // Closes the inner group opened for the remembered value; the outer group is closed after
        // the modifier is built, so each start has a matching end.
        composerImpl.end(false);
        boolean enabled = this.$enabled;
        String tag = this.$tag;
        SemanticRole shape = this.$shape;

        UiModifier result = androidx.compose.foundation.a.f(companion, (InteractionSourceImpl) remembered, indication, enabled, tag, shape, this.$colorProvider);
        composerImpl.end(false);
        return result;
    }
}
