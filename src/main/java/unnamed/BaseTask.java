/*
 * Base for tasks, holding their owner, a retry count starting at zero, and a listener registry.
 */
package unnamed;

public abstract class BaseTask {
    public int retryCount = 0;
    public final TaskOwner owner;
    public final ListenerRegistry listeners = new ListenerRegistry();

    public BaseTask(TaskOwner owner) {
        this.owner = owner;
    }
}
