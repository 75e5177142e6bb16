/*
 * Suspend lambda run on a producer scope. Its first run passes EmitBlock, bound to the owner, to
 * the producer's awaitWith, and it returns Unit once that call finishes, either directly or on the
 * resume at label 1.
 */
package unnamed

class FlowEmitter(
    val owner: EmitterOwner,
    completion: CoroutineContinuation?,
) : CoroutineLambdaBase(2, completion), BinaryFunction {
    var label = 0
    var value: Any? = null

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        val emitter = FlowEmitter(this.owner, completion)
        // The producer scope argument is kept in value for invokeSuspend to read.
        emitter.value = value
        return emitter
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as ProducerScopeHandle, p2 as CoroutineContinuation) as FlowEmitter).invokeSuspend(UnitResult.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (this.label != 0) {
            if (this.label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            RuntimeHelpers.throwOnFailure(result)
        } else {
            RuntimeHelpers.throwOnFailure(result)
            val producer = this.value as ProducerScopeHandle?
            val block = EmitBlock(this.owner, null)
            // The label is set before the call so that a suspension resumes into the label 1
            // branch, which only rethrows a failed result.
            this.label = 1
            if ((producer as ProducerCoroutine).awaitWith(block, this) === SuspensionState.COROUTINE_SUSPENDED) {
                return SuspensionState.COROUTINE_SUSPENDED
            }
        }
        return UnitResult.INSTANCE
    }
}
