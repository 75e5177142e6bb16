/*
 * Acts as a three-argument function whose body is chosen by previousIndexOrIndex: 0 runs a
 * visibility-scoped body, and any other value runs an item body. The four object fields are cast
 * to different types in each branch. Branch 0 registers an effect, records the scope's transition
 * under a key, remembers a ContentScope and calls the content lambda. The other branch remembers
 * an ItemController and a DerivedValue built from it, optionally renders leading content,
 * remembers a callback and then lays out.
 */
package unnamed

/**
 * Two composable content lambdas merged into one class; [previousIndexOrIndex] selects
 * which body runs.
 */
public class VisibilityContentLambda(
    @JvmField val mutableTransitionState: Any?,
    @JvmField val updateMeasurePolicyOrBasicScope: Any?,
    @JvmField val lookaheadScopeLambda: Any?,
    @JvmField val additionalBrushInfoOrPagingConfig: Any?,
    @JvmField val previousIndexOrIndex: Int,
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any? =
        when (previousIndexOrIndex) {
            0 -> {
                val visibilityScope = p1 as VisibilityScope
                val composer = p2 as SlotComposer
                val changed = (p3 as Number).toInt()
                // When none of the 0xe bits of changed are set, 4 is added if the composer reports
                // visibilityScope as changed, and 2 otherwise. For example, changed = 0 with an
                // unchanged scope gives 2.
                val marked =
                    if ((changed and 0xe) == 0) {
                        changed or (if (composer.changed(visibilityScope)) 4 else 2)
                    } else {
                        changed
                    }
                // The body is skipped only when the masked bits equal 18 and the composer is
                // skipping. For example, changed = 18 keeps 18 and can skip, while 2 masks to 2
                // and runs.
                if ((marked and 0x5b) == 18 &&
                    composer.isSkipping()
                ) {
                    composer.skipToGroupEnd()
                } else {
                    val key = updateMeasurePolicyOrBasicScope
                    val visible = mutableTransitionState as ContentTransitionScope
                    ComposeEffects.effect(
                        visibilityScope,
                        EffectLambda(0, lookaheadScopeLambda as AnimationTransition<*>, key, visible),
                        composer,
                    )
                    val target = (visibilityScope as VisibilityScopeImpl).transition
                    // The scope's current transition is stored in stateTransitions under the key,
                    // replacing any earlier entry for that key.
                    visible.stateTransitions[key] = target
                    composer.startReplaceableGroup(-492369756)
                    var scope = composer.rememberedValue()
                    // The ContentScope is created only when the slot is still EMPTY and is reused
                    // on every later pass.
                    if (scope === ComposerDefaults.EMPTY) {
                        scope = ContentScope()
                        composer.updateRememberedValue(scope)
                    }
                    composer.endGroup(false)
                    @Suppress("UNCHECKED_CAST")
                    val content = additionalBrushInfoOrPagingConfig as (Any?, Any?, Any?, Any?) -> Any?
                    content.invoke(scope as ContentScope, key, composer, 0)
                }
                Unit
            }
            else -> {
                val stateHandling = p1 as ItemScope
                val scope = p2 as SlotComposer
                (p3 as Number).toInt()
                val valueState = additionalBrushInfoOrPagingConfig as ValueState<*>
                scope.startReplaceableGroup(-492369756)
                var transitionScope = scope.rememberedValue()
                if (transitionScope === ComposerDefaults.EMPTY) {
                    // The controller is built only once, from the first pass's stateHandling and
                    // valueState. Later passes reuse it even if those arguments differ.
                    val transition =
                        ItemController(stateHandling, StateLambda(valueState, 2))
                    scope.updateRememberedValue(transition)
                    transitionScope = transition
                }
                scope.endGroup(false)
                val modifier = transitionScope as ItemController
                scope.startReplaceableGroup(-492369756)
                var modifierState = scope.rememberedValue()
                if (modifierState === ComposerDefaults.EMPTY) {
                    val computed = DerivedValue(ControllerLambda(modifier))
                    scope.updateRememberedValue(computed)
                    modifierState = computed
                }
                scope.endGroup(false)
                val state = modifierState as DerivedValue
                val leadingContent = mutableTransitionState as ItemContent<*>?
                scope.startReplaceableGroup(-1523807258)
                // The replaceable group is started and ended even when the leading content is
                // null, so the group structure stays the same either way.
                if (leadingContent != null) {
                    CommonFunctions.itemContent(leadingContent, modifier, state, scope, 576)
                }
                scope.endGroup(false)
                val transitionSpec = updateMeasurePolicyOrBasicScope as ModifierSpec
                @Suppress("UNCHECKED_CAST")
                val targetOffset = lookaheadScopeLambda as (Any?, Any?) -> Any?
                scope.startReplaceableGroup(511388516)
                // A non-short-circuit or is used so that both changed calls always run. The
                // callback is rebuilt whenever the controller or targetOffset changed, or when the
                // slot is empty.
                val invalid = scope.changed(modifier) or scope.changed(targetOffset)
                var OffsetInterpolator = scope.rememberedValue()
                if (invalid || OffsetInterpolator === ComposerDefaults.EMPTY) {
                    OffsetInterpolator = ControllerCallback(5, modifier, targetOffset)
                    scope.updateRememberedValue(OffsetInterpolator)
                }
                scope.endGroup(false)
                @Suppress("UNCHECKED_CAST")
                LayoutFunctions.layout(state, transitionSpec, OffsetInterpolator as (Any?, Any?) -> Any?, scope, 8, 0)
                Unit
            }
        }
}
