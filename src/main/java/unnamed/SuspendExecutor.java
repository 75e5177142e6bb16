/*
 * Contract for running a block with a continuation and returning its result.
 */
package unnamed;

public interface SuspendExecutor extends g51 {
    int DEFAULT_FLAG = 0;

    Object execute(ok2 block, f41 continuation);
}
