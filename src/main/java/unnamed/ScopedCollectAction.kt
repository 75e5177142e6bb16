/*
 * Suspend lambda that runs, through coroutineScope, a SubscriptionBlock wired to the target, the
 * source's channel and state, and an ActionBlock holding the source and action. It returns Unit
 * once that call completes. Label 1 marks the resume after coroutineScope suspends, and that
 * branch only rethrows a failure.
 */
package unnamed

class ScopedCollectAction(
    val source: SharedFlowOwner,
    val target: EmissionTarget,
    val action: BinaryFunction,
    completion: CoroutineContinuation?,
) : CoroutineLambdaBase(2, completion), BinaryFunction {
    var label = 0

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return ScopedCollectAction(this.source, this.target, this.action, completion)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScopeHandle, p2 as CoroutineContinuation) as ScopedCollectAction).invokeSuspend(UnitResult.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = SuspensionState.COROUTINE_SUSPENDED
        if (this.label != 0) {
            if (this.label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            RuntimeHelpers.throwOnFailure(result)
        } else {
            RuntimeHelpers.throwOnFailure(result)
            // The channel and state are read from the source once, when the lambda first runs.
            val subscription = this.source.channel
            val subscriptionState = this.source.state
            val actionBlock = ActionBlock(this.source, this.action, null)
            this.label = 1
            val subscribeBlock = SubscriptionBlock(this.target, subscription, actionBlock, subscriptionState, null)
            if (CoroutineHelpers.coroutineScope(subscribeBlock, this) === suspended) {
                return suspended
            }
        }
        return UnitResult.INSTANCE
    }
}
