/*
 * invoke dispatches on kind. The alignment, composable, change-set and header bodies call helpers
 * that switch on kind again. owner is cast to a different type for each kind, so a kind paired
 * with the wrong owner fails with a ClassCastException. The bodies cover an exit-state check,
 * offsets from a packed size, scroll deltas, modifier folding, header copying, a flow context
 * check, snapshot change handling and a toggle flip.
 */
package unnamed

import androidx.compose.ui.platform.AbstractComposeView
import java.util.concurrent.atomic.AtomicReference

// kind selects which lambda body this instance runs; owner is the captured value
class LambdaAdapter(
    val owner: Any?,
    val kind: Int,
) : LambdaBase(2), BinaryFunction {

    /**
     * Copies one header name and its values by kind: 12 forwards to a listener function, 14 to a
     * request builder's headers, and any other kind to a ValuesBuilder.
     */
    fun appendValues(key: String, values: List<*>) {
        when (kind) {
            12 -> {
                // Kind 12 drops Content-Length and Content-Type. Allow-listed multi-value headers
                // reach the listener once per value, while others are joined into one string, with
                // "; " for Cookie and "," otherwise, so ["a", "b"] becomes "a; b" or "a,b".
                if (key != "Content-Length" && key != "Content-Type") {
                    if (HeaderRules.allowedMultiValueHeaders.contains(key)) {
                        val listener = owner as BinaryFunction
                        for (value in values) listener.invoke(key, value as String)
                    } else {
                        val separator = if (key == "Cookie") "; " else ","
                        (owner as BinaryFunction).invoke(key, CollectionHelpers.joinToString(values, separator, null, null, null, 62))
                    }
                }
                return
            }

            14 -> {
                (owner as RequestBuilder).headers.appendAll(key, values)
                return
            }

            else -> {
                (owner as ValuesBuilder).appendAll(key, values)
                return
            }
        }
    }

    /**
     * Takes a set of changed objects: kind 7 records invalidations in a recomposer, kind 8
     * notifies a composition, and other kinds queue the set on a state observer.
     */
    fun applyChanges(set: Set<*>) {
        var continuation: CoroutineContinuation? = null
        when (kind) {
            7 -> {
                val recomposer = owner as RecomposerCore
                synchronized(recomposer.stateLock) {
                    // Changes are recorded only while the recomposer's phase is Idle or later.
                    // Tracked state objects are kept only if isReadIn(1) is true, and any other
                    // object always is. An IdentitySet is walked over its backing array up to
                    // count.
                    if ((recomposer.stateFlow.getValue() as RecomposerPhase).compareTo(RecomposerPhase.Idle) >= 0) {
                        if (set is IdentitySet) {
                            val elements = set.elements
                            val count = set.count
                            for (index in 0 until count) {
                                val element = elements[index] as Any
                                if (element !is TrackedStateObject || element.isReadIn(1)) {
                                    recomposer.snapshotInvalidations.add(element)
                                }
                            }
                        } else {
                            for (element in set) {
                                if (element is TrackedStateObject && !element.isReadIn(1)) {
                                    continue
                                }
                                recomposer.snapshotInvalidations.add(element)
                            }
                        }
                        continuation = recomposer.nextWorkContinuation()
                    }
                }
                // Resumed after the synchronized block is left; it stays null when the phase check
                // failed or no continuation was returned.
                continuation?.resumeWith(UnitResult.INSTANCE)
                return
            }

            8 -> {
                // The whole set is forwarded if at least one element is not a tracked state object
                // or reports isReadIn(4).
                if (set.any { it !is TrackedStateObject || it.isReadIn(4) }) {
                    (owner as CompositionCore).onChangesApplied(set)
                }
                return
            }

            else -> {
                // Lock-free merge into pendingChanges: an empty slot takes the set itself, a
                // single pending Set becomes a list of both sets, and an existing list is combined
                // with the new set. Any other value fails.
                val observer = owner as StateObserver
                while (true) {
                    val pending: AtomicReference<Any?> = observer.pendingChanges
                    val old = pending.get()
                    val updated: Collection<*>
                    if (old == null) {
                        updated = set
                    } else if (old is Set<*>) {
                        updated = SharedHelpers.listOfAll(arrayOf(old, set)) as Collection<*>
                    } else {
                        if (old !is List<*>) {
                            RuntimeHelpers.fail("Unexpected notification")
                            throw NullPointerException()
                        }
                        updated = CollectionHelpers.plus(SharedHelpers.listOfOne(set) as Iterable<*>, old as Collection<*>)
                    }
                    // compareAndSet is retried only while the reference still holds old; if
                    // another thread replaced it, the outer loop rebuilds the merge from the new
                    // value. After a successful swap, a true result from drainChanges schedules
                    // the follow-up task on onChangedExecutor.
                    do {
                        if (pending.compareAndSet(old, updated)) {
                            if (StateObserver.drainChanges(observer)) {
                                val task = IndexedLambda(observer, 14)
                                observer.onChangedExecutor.invoke(task)
                            }
                            return
                        }
                    } while (pending.get() === old)
                }
            }
        }
    }

    /**
     * size packs two ints: the upper 32 bits feed the horizontal aligner and the lower 32 feed the
     * vertical one. For a width of 100 and a height of 40, kind 1 aligns 40 and returns (0, y),
     * kind 3 aligns 100 with the layout direction and returns (x, 0), and kind 2 passes the whole
     * packed size.
     */
    fun alignOffset(size: Long, layoutDirection: LayoutDirectionKind): Long {
        when (kind) {
            1 -> return RuntimeHelpers.intOffset(0, (owner as BiasedVerticalAligner).align(0, (size and 0xffffffffL).toInt()))
            2 -> return (owner as BiasedAligner).align(0L, size, layoutDirection)
            else -> return RuntimeHelpers.intOffset((owner as BiasedHorizontalAligner).align(0, (size shr 32).toInt(), layoutDirection), 0)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                // Kind 0 is true only when both states are PostExit and the owner's exit state is
                // no longer active.
                val initial = p1 as EnterExitStateKind
                val target = p2 as EnterExitStateKind
                val postExit = EnterExitStateKind.PostExit
                return initial == postExit && target == postExit && !(owner as ExitScope).state.isActive
            }

            1 -> return IntOffsetValue(alignOffset((p1 as IntSizeValue).packedValue, p2 as LayoutDirectionKind))
            2 -> return IntOffsetValue(alignOffset((p1 as IntSizeValue).packedValue, p2 as LayoutDirectionKind))
            3 -> return IntOffsetValue(alignOffset((p1 as IntSizeValue).packedValue, p2 as LayoutDirectionKind))
            4 -> {
                StateGuards.verify(owner)
                return null
            }

            5 -> {
                val delta = (p1 as Number).toFloat()
                (owner as ScrollOwner).scrollState.dispatchDelta(delta)
                return UnitResult.INSTANCE
            }

            6 -> {
                invoke(p1 as ComposerHandle, (p2 as Number).toInt())
                return UnitResult.INSTANCE
            }

            7 -> {
                applyChanges(p1 as Set<*>)
                return UnitResult.INSTANCE
            }

            8 -> {
                applyChanges(p1 as Set<*>)
                return UnitResult.INSTANCE
            }

            9 -> {
                applyChanges(p1 as Set<*>)
                return UnitResult.INSTANCE
            }

            10 -> {
                // Kind 10 is a fold step. A composed element is first built by calling its factory
                // with the empty modifier and the composer, and the result is materialized before
                // it is chained onto the accumulated modifier.
                val modifier = p1 as UiModifier
                var element: UiModifier = p2 as UiModifierElement
                if (element is ComposedModifierElement) {
                    val factory = element.factory
                    val composer = owner as ComposerHandle
                    element = ComposeUtils.materialize(composer, factory.invoke(EmptyModifier.INSTANCE, composer, 0) as UiModifier)
                }
                return modifier.then(element)
            }

            11 -> {
                invoke(p1 as ComposerHandle, (p2 as Number).toInt())
                return UnitResult.INSTANCE
            }

            12 -> {
                appendValues(p1 as String, p2 as List<*>)
                return UnitResult.INSTANCE
            }

            13 -> {
                val key = p1 as String
                val value = p2 as String
                if (key != "Content-Length") {
                    (owner as HeaderSink).append(key, value)
                }
                return UnitResult.INSTANCE
            }

            14 -> {
                appendValues(p1 as String, p2 as List<*>)
                return UnitResult.INSTANCE
            }

            15 -> {
                appendValues(p1 as String, p2 as List<*>)
                return UnitResult.INSTANCE
            }

            16 -> {
                // Kind 16 folds over an emission context, counting the elements that match the
                // collector's context.
                val count = (p1 as Number).toInt()
                val element = p2 as ContextElement
                val key = element.getKey()
                val collectElement = (owner as SafeCollectorCore).collectContext.get(key)
                // For the Job key, the emission's job chain is walked up past ScopeCoroutineBase
                // jobs. The first other job, or the collector's own job, must be that collector
                // job; otherwise emission from another coroutine throws. The count rises only when
                // the collector has a job.
                if (key === CoroutineKeys.job) {
                    val collectJob = collectElement as JobHandle?
                    var emissionParent: JobHandle? = null
                    var job = element as JobHandle?
                    while (job != null) {
                        if (job === collectJob || job !is ScopeCoroutineBase) {
                            emissionParent = job
                            break
                        }
                        job = job.getParent()
                    }
                    if (emissionParent !== collectJob) {
                        throw IllegalStateException(
                            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " +
                                emissionParent + ", expected child of " + collectJob +
                                ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                        )
                    }
                    return if (collectJob != null) count + 1 else count
                }
                // Any other element must be the same instance as in the collect context; a
                // mismatch returns Int.MIN_VALUE instead of a count.
                return if (element !== collectElement) Int.MIN_VALUE else count + 1
            }

            else -> {
                // Default kind: for each entry, the value under key p1 becomes enabled XOR
                // (current value is true). With enabled true, true turns false and false or
                // missing turns true; with enabled false, true stays true and missing becomes
                // false.
                val enabled = p2 as Boolean
                for (entry in (owner as ToggleRegistry).entries as Set<ToggleEntry>) {
                    val newValue = enabled != (entry.target.values.get(p1) == true)
                    entry.target.set(p1, newValue)
                }
                return UnitResult.INSTANCE
            }
        }
    }

    /**
     * Composable bodies for kinds 6 and 11. Both skip the whole body when the masked changed bits
     * equal 2 and the composer reports skipping; kind 6 masks with 3 and kind 11 with 0xb.
     */
    fun invoke(composer: ComposerHandle, changed: Int) {
        when (kind) {
            6 -> {
                if ((changed and 3) == 2) {
                    val state = composer as ComposerState
                    if (state.isSkipping()) {
                        state.skipToGroupEnd()
                        return
                    }
                }
                val content = owner as TernaryFunction
                val state = composer as ComposerState
                // Kind 6 emits a top-arranged column layout node. It opens replaceable groups,
                // creates the node while inserting or reuses it otherwise, and sets the measure
                // policy and composition locals.
                state.startReplaceableGroup(-483455358)
                val modifier = EmptyModifier.INSTANCE
                val measurePolicy = ColumnHelpers.columnMeasurePolicy(Arrangements.top, state)
                state.startReplaceableGroup(-1323940314)
                val keyHash = state.compoundKeyHash
                val locals = state.currentLocals()
                val factory = NodeSetters.constructor
                val materializer = androidx.compose.ui.layout.a.f(modifier)
                if (state.applier !is NodeApplier) {
                    ComposeErrors.invalidApplier()
                    throw NullPointerException()
                }
                state.startReusableNode()
                if (state.inserting) {
                    state.createNode(factory)
                } else {
                    state.useNode()
                }
                ComposeUtils.setNodeProperty(state, measurePolicy, NodeSetters.setMeasurePolicy)
                ComposeUtils.setNodeProperty(state, locals, NodeSetters.setLocals)
                val setKeyHash = NodeSetters.setCompositeKeyHash
                // The composite key hash is written when inserting or when the remembered value
                // differs from the current key hash.
                if (state.inserting || state.rememberedValue() != keyHash) {
                    GroupHelpers.updateCompositeKeyHash(keyHash, state, keyHash, setKeyHash)
                }
                GroupHelpers.invokeMaterializer(0, materializer, NodeUpdater(state), state, 2058660585)
                // Content runs in the column scope after the materializer. The four endGroup calls
                // then close the groups opened above, so an added or removed start needs a
                // matching end in the same order.
                content.invoke(ColumnScopeSingleton.INSTANCE, state, 6)
                state.endGroup(false)
                state.endGroup(true)
                state.endGroup(false)
                state.endGroup(false)
            }

            else -> {
                if ((changed and 0xb) == 2) {
                    val state = composer as ComposerState
                    if (state.isSkipping()) {
                        state.skipToGroupEnd()
                        return
                    }
                }
                (owner as AbstractComposeView).a(composer, 8)
            }
        }
    }
}
