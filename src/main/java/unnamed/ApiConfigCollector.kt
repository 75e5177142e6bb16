/*
 * Suspend lambda that turns the owner's API config flow into a state flow held in the given scope.
 * The first run maps the provider's flow through MappedFlow, bound to the owner, and passes it to
 * stateIn. When stateIn suspends, the resume at label 1 returns the resumed result unchanged.
 */
package unnamed

class ApiConfigCollector(
    val owner: ConfigSource,
    val scope: CoroutineScopeHandle,
    completion: CoroutineContinuation?,
) : CoroutineLambdaBase(2, completion), BinaryFunction {
    var label = 0

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return ApiConfigCollector(this.owner, this.scope, completion)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScopeHandle, p2 as CoroutineContinuation) as ApiConfigCollector).invokeSuspend(UnitResult.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (this.label != 0) {
            if (this.label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            RuntimeHelpers.throwOnFailure(result)
            return result
        }
        RuntimeHelpers.throwOnFailure(result)
        val apiConfigSates = this.owner.configProvider.getApiConfigFlow()
        val configFor = MappedFlow(apiConfigSates, this.owner, 4)
        // Set before stateIn so that a suspended call resumes in the label 1 branch above.
        this.label = 1
        return SharedHelpers.stateIn(configFor, this.scope, this)
    }
}
