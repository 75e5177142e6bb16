/*
 * Suspends until the owner's update stream yields its first value and returns it, written as a
 * resumable state machine. invoke makes a fresh copy for each call, so label starts at 0.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class RefreshSuspendLambda(val owner: RefreshTarget, completion: Continuation<*>?) :
    CoroutineLambdaBase(2, completion), Function2<Any?, Any?, Any?>
{
    /**
     * 0 before the await and 1 after it; invokeSuspend branches on it when resumed.
     */
    var label: Int = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> =
        RefreshSuspendLambda(this.owner, completion)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1 as CoroutineScope, p2 as Continuation<*>) as RefreshSuspendLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val suspended: Any = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                val updates = this.owner.updates()
                label = 1
                // label is set before awaiting so a resumption lands in branch 1; if the await
                // suspends, the marker is returned and the value arrives later as result.
                val first: Any? = SharedHelpers.awaitFirst(updates, this)
                if (first === suspended) return suspended
                return first
            }
            // On resumption a failed result is rethrown; otherwise result holds the first value
            // and is returned below.
            1 -> ResultChecks.throwOnFailure(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return result
    }
}
